// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

/** A Java function callable from Lua: arguments are frame.get(0..n-1); returns how many results (the top slots of the frame). */
public interface JavaFunction {
    int call(LuaCallFrame callFrame, int nArguments);
}
