// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import java.util.ArrayList;
import java.util.List;
import org.luaj.vm2.LuaValue;

/** The call stack as Kahlua callers see it, built from LuaJ's debug information. */
public class LuaThread {
    public LuaState state;

    /** Frames of the JavaFunction calls in progress, innermost last. */
    final List<LuaCallFrame> javaFrames = new ArrayList<>();
    private final LuaValue getinfo;

    LuaThread(LuaState state, LuaValue getinfo) {
        this.state = state;
        this.getinfo = getinfo;
    }

    public LuaCallFrame currentCallFrame() {
        return getParent(0);
    }

    /** The frame {@code level} calls up from the innermost one (0), or null past the outermost. */
    public LuaCallFrame getParent(int level) {
        int javaAbove = 0;
        for (int i = 0; ; i++) {
            // level 0 of debug.getinfo is getinfo itself
            LuaValue info = getinfo.call(LuaValue.valueOf(i + 1), LuaValue.valueOf("fl"));
            if (info.isnil()) {
                return null;
            }
            LuaValue fn = info.get("func");
            if (i < level) {
                javaAbove += fn instanceof JavaFunctionAdapter ? 1 : 0;
            } else if (fn instanceof JavaFunctionAdapter) {
                int index = javaFrames.size() - 1 - javaAbove;
                return index >= 0 ? javaFrames.get(index) : null;
            } else {
                return luaFrame(fn, info.get("currentline").toint());
            }
        }
    }

    private LuaCallFrame luaFrame(LuaValue fn, int line) {
        if (!(fn instanceof org.luaj.vm2.LuaClosure)) {
            return new LuaCallFrame(this, null, Converter.toJava(fn)); // a LuaJ library function
        }
        LuaClosure closure = (LuaClosure) Converter.toJava(fn);
        LuaCallFrame frame = new LuaCallFrame(this, closure, closure);
        int[] lines = closure.prototype.lines;
        for (int pc = 1; pc <= lines.length && frame.pc == 0; pc++) {
            frame.pc = lines[pc - 1] == line ? pc : 0;
        }
        return frame;
    }
}
