// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaFunction;

/** A Lua function as Java sees it; wraps the LuaJ function (the same wrapper while Java holds it). */
public class LuaClosure {
    public LuaPrototype prototype;

    final LuaFunction fn;

    LuaClosure(LuaFunction fn) {
        this.fn = fn;
        this.prototype = new LuaPrototype(fn instanceof org.luaj.vm2.LuaClosure ? ((org.luaj.vm2.LuaClosure) fn).p : null);
    }

    @Override
    public String toString() {
        return "function " + prototype.name;
    }
}
