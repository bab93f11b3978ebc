// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import java.io.IOException;
import java.io.InputStream;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LocVars;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.Prototype;

/** Debug view of a Lua function's prototype: chunk name, line of each instruction and its local variables. */
public class LuaPrototype {
    public int[] lines;
    /** The chunk's source name without a leading '@'. */
    public String name;
    /** Whether the chunk keeps its line numbers (not stripped by luac -s), so a debugger can follow it. */
    public boolean debuggable;
    /** The local variables in declaration order, each live from its start pc up to (not including) its end pc. */
    public String[] localNames;
    public int[] localStartPc;
    public int[] localEndPc;

    LuaPrototype(Prototype p) {
        String source = p == null || p.source == null ? "[Java]" : p.source.tojstring();
        name = source.startsWith("@") ? source.substring(1) : source;
        lines = p == null || p.lineinfo == null ? new int[0] : p.lineinfo;
        debuggable = lines.length > 0;
        LocVars[] locals = p == null || p.locvars == null ? new LocVars[0] : p.locvars;
        localNames = new String[locals.length];
        localStartPc = new int[locals.length];
        localEndPc = new int[locals.length];
        for (int i = 0; i < locals.length; i++) {
            localNames[i] = locals[i].varname.tojstring();
            localStartPc[i] = locals[i].startpc;
            localEndPc[i] = locals[i].endpc;
        }
    }

    /** Loads a Lua 5.1 chunk (binary as luac5.1 writes it, or source) as a function over {@code env}. */
    public static LuaClosure loadByteCode(InputStream in, LuaTable env) throws IOException {
        LuaFunction fn = LoadState.load(in, "@?", Converter.toLua(env));
        return (LuaClosure) Converter.toJava(fn);
    }
}
