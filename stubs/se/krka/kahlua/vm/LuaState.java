// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import com.jallador.m2active.debug.DebugHook;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.OsLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseMathLib;

/**
 * A Lua VM: a fresh global table with the base, package, table, string, coroutine, math and a trimmed os
 * library. LuaJ keeps process-wide state, so creating a LuaState replaces the previous one.
 */
public class LuaState {
    private static final String[] OS_FUNCTIONS = {"clock", "difftime"};

    /** The debugger the VM reports each new line of a Lua function to, or null (see {@link #setDebugHook}). */
    static DebugHook debugHook;

    public LuaThread currentThread;

    private final LuaTableImpl environment = new LuaTableImpl();
    /** The traceback of the latest Lua error, recorded by LuaJ's error hook while the stack is intact. */
    private String lastTraceback;

    public LuaState(PrintStream out) {
        org.luaj.vm2.LuaTable g = environment.t;
        JseBaseLib base = new JseBaseLib(); // becomes LuaJ's static BaseLib.instance, which print() uses
        base.STDOUT = out;
        g.load(base);
        g.load(new PackageLib());
        g.load(new TableLib());
        g.load(new StringLib());
        g.load(new CoroutineLib());
        g.load(new JseMathLib());
        g.load(new DebugLib()); // line numbers for stack frames and "file:line:" error prefixes
        g.load(new OsLib());
        LuaValue os = new org.luaj.vm2.LuaTable(); // keep only the harmless os functions
        for (String name : OS_FUNCTIONS) {
            os.rawset(name, g.get("os").get(name));
        }
        os.rawset("date", new OsTime(true));
        os.rawset("time", new OsTime(false));
        g.rawset("os", os);
        g.get("string").rawset("format", new StringFormat(g.get("string").get("format")));
        PackageLib.instance.LOADED.rawset("os", os);
        // LuaJ's globals are process-wide, unlike Kahlua, where each LuaState keeps its own
        // environment and thread.
        org.luaj.vm2.LuaThread.setGlobals(g);
        Converter.state = this;
        Converter.toLua(environment); // so that _G comes back to Java as environment
        debugHook = null; // a debugger of an earlier VM
        currentThread = new LuaThread(this, g.get("debug"));
    }

    /**
     * Attaches a debugger (null detaches it): from now on LuaJ's debug hooks (call, return and line) report each new
     * line of a Lua function on the calling Lua thread to hook.onStep, which may hold the thread there.
     */
    public static void setDebugHook(DebugHook hook) {
        debugHook = hook;
        if (hook != null && Converter.state != null) {
            Converter.state.currentThread.followSteps();
        }
    }

    public LuaTable getEnvironment() {
        return environment;
    }

    public Object[] pcall(Object fn) {
        return pcall(fn, null);
    }

    /** Calls fn: {TRUE, results...} on success, {FALSE, message, stack trace, Throwable} on any failure. */
    public Object[] pcall(Object fn, Object[] args) {
        lastTraceback = null;
        LuaValue previousHook = org.luaj.vm2.LuaThread.setErrorFunc(new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue message) {
                lastTraceback = DebugLib.traceback(0);
                return message;
            }
        });
        try {
            Object[] results = call(fn, args);
            Object[] status = new Object[results.length + 1];
            status[0] = Boolean.TRUE;
            System.arraycopy(results, 0, status, 1, results.length);
            return status;
        } catch (Throwable e) {
            String message = e instanceof LuaException ? String.valueOf(((LuaException) e).errorMessage)
                    : e.getMessage() != null ? e.getMessage() : e.toString();
            String trace = lastTraceback;
            if (trace == null) {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                trace = writer.toString();
            }
            return new Object[] {Boolean.FALSE, message, trace, e};
        } finally {
            org.luaj.vm2.LuaThread.setErrorFunc(previousHook);
        }
    }

    /** Calls fn and returns all its results; a Lua error is thrown as LuaException, a JavaFunction's exception as itself. */
    public Object[] call(Object fn, Object[] args) {
        LuaValue function = Converter.toLua(fn);
        boolean outermost = org.luaj.vm2.LuaThread.getCallstackFunction(1) == null;
        try {
            return Converter.toArray(function.invoke(Converter.toVarargs(args)));
        } catch (JavaFunctionAdapter.Failure e) {
            throw e.getCause();
        } catch (LuaError e) {
            LuaException exception = new LuaException(e.getMessage());
            exception.initCause(e);
            throw exception;
        } finally {
            if (outermost && function.isfunction()) {
                emptyCallStack((LuaFunction) function);
            }
        }
    }

    /** LuaJ 2.0.3 leaves its call depth one too high after a call nests past its 256 limit; this undoes that. */
    private static void emptyCallStack(LuaFunction any) {
        if (org.luaj.vm2.LuaThread.getCallstackFunction(1) != null) {
            org.luaj.vm2.LuaThread.CallStack stack = org.luaj.vm2.LuaThread.onCall(any);
            do {
                stack.onReturn();
            } while (org.luaj.vm2.LuaThread.getCallstackFunction(1) != null);
        }
    }

    /** table[key], honouring __index. */
    public Object tableGet(Object table, Object key) {
        return Converter.toJava(Converter.toLua(table).get(Converter.toLua(key)));
    }

    /** table[key] = value, honouring __newindex. */
    public void tableSet(Object table, Object key, Object value) {
        Converter.toLua(table).set(Converter.toLua(key), Converter.toLua(value));
    }
}
