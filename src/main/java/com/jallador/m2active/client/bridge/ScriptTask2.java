/*
 * Pairs a script name with its compiled closure; run executes it, then marks the module loaded
 * with that closure, or marks it failed and logs the errors.
 */
package com.jallador.m2active.client.bridge;

import se.krka.kahlua.vm.LuaClosure;

import com.jallador.m2active.logging.LogDispatcher;

/**
 * Runs a compiled script function synchronously and reports its success or failure to
 * ModuleRegistry.
 */
public class ScriptTask2 extends AbstractRequest implements Runnable {
    private static final String TAG = ScriptTask2.class.getSimpleName();

    String scriptName;
    LuaClosure function;

    public ScriptTask2(String scriptName, LuaClosure function) {
        this.scriptName = scriptName;
        this.function = function;
    }

    public LuaClosure getFunction() {
        return this.function;
    }

    @Override
    public void run() {
        // Run script synchronously
        Object[] ret = Bootstrap.console.pcall(function);
        // pcall returns a status Boolean first, followed by results or error details; an empty
        // array or a non-Boolean first element reports nothing to ModuleRegistry.
        if ((ret.length > 0) && (ret[0] instanceof Boolean)) {
            if (((Boolean) ret[0]).booleanValue()) {
                ModuleRegistry.markModuleLoaded(scriptName, getFunction());
            } else {
                ModuleRegistry.markModuleFailed(scriptName);
                LogDispatcher.logError(TAG, "Error executing script!" + scriptName);
                // Print error messages
                for (int i = 1; i < ret.length; ++i) {
                    // Error entries start at index 1: strings are logged as stack traces,
                    // Throwables are printed, and entries of other types are skipped.
                    Object o = ret[i];
                    if (o instanceof String) {
                        LogDispatcher.logError(TAG, "Stacktrace:\n" + (String) o);
                    }
                    if (o instanceof Throwable) {
                        ((Throwable) o).printStackTrace();
                    }
                }
            }
        }
    }
}
