// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/** Lets Lua call a Kahlua {@link JavaFunction}. */
final class JavaFunctionAdapter extends VarArgFunction {
    final JavaFunction function;

    JavaFunctionAdapter(JavaFunction function) {
        this.function = function;
    }

    @Override
    public Varargs onInvoke(Varargs args) {
        LuaThread thread = Converter.state.currentThread;
        LuaCallFrame frame = new LuaCallFrame(thread, null, function);
        frame.nArguments = args.narg();
        for (int i = 1; i <= frame.nArguments; i++) {
            frame.push(Converter.toJava(args.arg(i)));
        }
        thread.javaFrames.add(frame);
        // LuaJ runs a tail call without putting the callee on its call stack; do it here so frame levels hold.
        boolean tailCall = org.luaj.vm2.LuaThread.getCallstackFunction(1) != this;
        org.luaj.vm2.LuaThread.CallStack stack = tailCall ? org.luaj.vm2.LuaThread.onCall(this) : null;
        try {
            return Converter.toVarargs(frame.results(function.call(frame, frame.nArguments)));
        } catch (LuaError e) {
            throw e;
        } catch (RuntimeException e) {
            throw new Failure(e);
        } finally {
            if (stack != null) {
                stack.onReturn();
            }
            thread.javaFrames.remove(thread.javaFrames.size() - 1);
        }
    }

    /** A Lua error raised by an exception from a JavaFunction: carries its message (no position) and the exception. */
    static final class Failure extends LuaError {
        private final RuntimeException exception;

        Failure(RuntimeException exception) {
            super(exception instanceof LuaException
                    ? String.valueOf(((LuaException) exception).errorMessage) : String.valueOf(exception.getMessage()), 0);
            this.exception = exception;
        }

        @Override
        public RuntimeException getCause() {
            return exception;
        }
    }
}
