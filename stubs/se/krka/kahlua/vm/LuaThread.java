// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import com.jallador.m2active.debug.DebugHook;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.TwoArgFunction;

/** The call stack as Kahlua callers see it, built from LuaJ's debug information. */
public class LuaThread {
    public LuaState state;

    /**
     * The frames the debugger follows, outermost first, up to callFrameTop: the Lua functions called since the debug
     * hook was set (LuaJ's call and return hooks keep it), each keeping its step mode and last pc between steps.
     */
    public LuaCallFrame[] callFrameStack = new LuaCallFrame[16];
    public int callFrameTop;
    /**
     * The values of the active locals of those frames while the debugger looks at a step: the frame's active local n
     * (counted from 0) at objectStack[localBase + n]. What the debugger writes there is set in the locals after the step.
     */
    public Object[] objectStack = new Object[0];

    /** Frames of the JavaFunction calls in progress, innermost last. */
    final List<LuaCallFrame> javaFrames = new ArrayList<>();
    private final LuaValue getinfo;
    private final LuaValue debugLib;
    /** Set by {@link #interrupt}: the thread runs on, stopping only at breakpoints, until {@link #restore}. */
    private volatile boolean interrupted;

    LuaThread(LuaState state, LuaValue debugLib) {
        this.state = state;
        this.debugLib = debugLib;
        this.getinfo = debugLib.get("getinfo");
    }

    /** The innermost frame: while the debugger follows the thread its current Lua frame, else as getParent(0). */
    public LuaCallFrame currentCallFrame() {
        return callFrameTop > 0 ? callFrameStack[callFrameTop - 1] : getParent(0);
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

    /** Lets the thread run on: every frame, and every frame called until {@link #restore}, stops only at breakpoints. */
    public void interrupt() {
        interrupted = true;
        for (int i = 0; i < callFrameTop; i++) {
            callFrameStack[i].stepMode = LuaCallFrame.STEP_INTO;
        }
    }

    /** Ends {@link #interrupt} (the debugger stopped): frames called from now on step again as their caller says. */
    public void restore() {
        interrupted = false;
    }

    /** Has LuaJ report calls, returns and new lines of the running Lua thread to {@link StepHook} (debug.sethook). */
    void followSteps() {
        callFrameTop = 0;
        debugLib.get("sethook").call(new StepHook(), LuaValue.valueOf("crl"));
    }

    /** LuaJ's hook: keeps callFrameStack and reports each new line of a Lua frame to the debug hook. */
    private final class StepHook extends TwoArgFunction {
        @Override
        public LuaValue call(LuaValue event, LuaValue line) {
            DebugHook hook = LuaState.debugHook;
            if (hook == null || state != Converter.state) {
                debugLib.get("sethook").call(); // the debugger is gone, or this VM was replaced
                callFrameTop = 0;
            } else if (event.tojstring().equals("call")) {
                called(org.luaj.vm2.LuaThread.getCallstackFunction(1));
            } else if (event.tojstring().endsWith("return")) {
                returned();
            } else if (event.tojstring().equals("line") && callFrameTop > 0 && callFrameStack[callFrameTop - 1].isLua()) {
                step(hook, callFrameStack[callFrameTop - 1], line.toint());
            }
            return NONE;
        }
    }

    private void called(LuaValue function) {
        Object callee = Converter.toJava(function);
        LuaCallFrame frame = new LuaCallFrame(this, callee instanceof LuaClosure ? (LuaClosure) callee : null, callee);
        frame.pc = -1; // no step yet
        LuaCallFrame caller = callFrameTop > 0 ? callFrameStack[callFrameTop - 1] : null;
        frame.stepMode = interrupted || caller != null && caller.stepMode != 0 ? LuaCallFrame.STEP_INTO : 0;
        if (callFrameTop == callFrameStack.length) {
            callFrameStack = Arrays.copyOf(callFrameStack, 2 * callFrameTop);
        }
        callFrameStack[callFrameTop++] = frame;
    }

    private void returned() {
        if (callFrameTop == 0) {
            return;
        }
        LuaCallFrame frame = callFrameStack[--callFrameTop];
        callFrameStack[callFrameTop] = null;
        if (callFrameTop > 0 && (frame.stepMode == LuaCallFrame.STEP_OVER || frame.stepMode == LuaCallFrame.STEP_OUT)) {
            callFrameStack[callFrameTop - 1].stepMode = LuaCallFrame.STEP_OVER; // the step ends in the caller
        }
    }

    /** Reports a new line of the innermost frame, with the locals of every frame in objectStack. */
    private void step(DebugHook hook, LuaCallFrame frame, int line) {
        // LuaJ gives the line, not the pc: take the line's first instruction after the last step, else its first one.
        int[] lines = frame.closure.prototype.lines;
        int pc = -1;
        for (int i = frame.pc + 1; i < lines.length && pc < 0; i++) {
            pc = lines[i] == line ? i : -1;
        }
        for (int i = 0; i < lines.length && pc < 0; i++) {
            pc = lines[i] == line ? i : -1;
        }
        frame.pc = Math.max(pc, 0);

        int size = 0;
        for (int i = 0; i < callFrameTop; i++) {
            callFrameStack[i].localBase = size;
            size += localCount(callFrameStack[i]);
        }
        objectStack = new Object[size];
        LuaValue getlocal = debugLib.get("getlocal");
        for (int i = 0; i < callFrameTop; i++) {
            // level 1 is this hook, level 2 the innermost frame
            LuaValue level = LuaValue.valueOf(1 + callFrameTop - i);
            for (int n = 1; n <= localCount(callFrameStack[i]); n++) {
                Varargs local = getlocal.invoke(level, LuaValue.valueOf(n));
                if (local.arg1().isnil()) {
                    break;
                }
                objectStack[callFrameStack[i].localBase + n - 1] = Converter.toJava(local.arg(2));
            }
        }
        Object[] seen = objectStack.clone();

        hook.onStep(state);

        LuaValue setlocal = debugLib.get("setlocal");
        for (int i = 0; i < callFrameTop; i++) {
            int base = callFrameStack[i].localBase;
            for (int n = 1; n <= localCount(callFrameStack[i]); n++) {
                if (objectStack[base + n - 1] != seen[base + n - 1]) {
                    setlocal.call(LuaValue.valueOf(1 + callFrameTop - i), LuaValue.valueOf(n),
                            Converter.toLua(objectStack[base + n - 1]));
                }
            }
        }
    }

    /** The slots a frame takes in objectStack: as many as its function has locals (no more are active at once). */
    private static int localCount(LuaCallFrame frame) {
        return frame.isLua() ? frame.closure.prototype.localNames.length : 0;
    }
}
