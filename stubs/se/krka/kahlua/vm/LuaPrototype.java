// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import java.io.IOException;
import java.io.InputStream;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.Prototype;

/** Debug view of a Lua function's prototype: chunk name and line of each instruction. */
public class LuaPrototype {
    public int[] lines;
    /** The chunk's source name without a leading '@'. */
    public String name;

    LuaPrototype(Prototype p) {
        String source = p == null || p.source == null ? "[Java]" : p.source.tojstring();
        name = source.startsWith("@") ? source.substring(1) : source;
        lines = p == null || p.lineinfo == null ? new int[0] : p.lineinfo;
    }

    /** Loads a Lua 5.1 chunk (binary as luac5.1 writes it, or source) as a function over {@code env}. */
    public static LuaClosure loadByteCode(InputStream in, LuaTable env) throws IOException {
        LuaFunction fn = LoadState.load(in, "@?", Converter.toLua(env));
        return (LuaClosure) Converter.toJava(fn);
    }
}
