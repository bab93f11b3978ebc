// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import java.util.Arrays;

/**
 * A call frame. For a JavaFunction call the stack holds the arguments followed by whatever the function pushes;
 * for a Lua function (see {@link LuaThread#getParent}) only {@code closure} and {@code pc} are meaningful.
 */
public class LuaCallFrame {
    /**
     * Step modes of a frame on the debugger's stack ({@link LuaThread#callFrameStack}). At 0 the debugger stops at
     * each new line; at STEP_INTO only at breakpoints, as a frame runs when the thread runs on or when its caller is
     * being stepped. The debugger sets STEP_OVER or STEP_OUT on the frame it stopped in; that mode passes to the
     * caller when the frame returns.
     */
    public static final int STEP_INTO = 1;
    public static final int STEP_OVER = 2;
    public static final int STEP_OUT = 3;

    public LuaThread thread;
    /** The running Lua function, or null for a Java frame. */
    public LuaClosure closure;
    /** For a Lua frame, the index of its next instruction: one past the current one during a call. */
    public int pc;
    public int localBase;
    public int nArguments;
    /** Debugger state of a frame on {@link LuaThread#callFrameStack}: the pc of its last step, and its step mode. */
    public int lastPc;
    public int stepMode;

    private final Object callee;
    private Object[] stack = new Object[8];
    private int top;

    LuaCallFrame(LuaThread thread, LuaClosure closure, Object callee) {
        this.thread = thread;
        this.closure = closure;
        this.callee = callee;
    }

    /** The value at {@code index} (arguments are 0..nArguments-1), or null past the top. */
    public Object get(int index) {
        return index >= 0 && index < top ? stack[index] : null;
    }

    public int push(Object o) {
        setTop(top + 1);
        stack[top - 1] = o;
        return 1;
    }

    public void setTop(int n) {
        if (n > stack.length) {
            stack = Arrays.copyOf(stack, Math.max(n, 2 * stack.length));
        }
        Arrays.fill(stack, Math.min(n, top), Math.max(n, top), null);
        top = n;
    }

    public boolean isLua() {
        return closure != null;
    }

    /** The top n slots, as Kahlua returns them; the slot just below the arguments holds the callee. */
    Object[] results(int n) {
        Object[] results = new Object[Math.max(n, 0)];
        for (int i = 0; i < results.length; i++) {
            int slot = top - results.length + i;
            results[i] = slot >= 0 ? stack[slot] : slot == -1 ? callee : null;
        }
        return results;
    }
}
