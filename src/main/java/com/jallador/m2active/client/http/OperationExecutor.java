package com.jallador.m2active.client.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs HTTP operations on background threads. A RequestTask is created and started for each
 * HttpOperation added, and it is kept so the operation can be stopped later.
 */
public class OperationExecutor
    {
    /**
     * Keyed by operation; guarded by its own monitor because starts and stops come from different
     * threads.
     */
    private static Map runningOperations = new HashMap();

    public static void start(final HttpOperation operation)
        {
        // The task is registered before its thread starts, so a stop issued right away can find
        // it.
        final RequestTask task = new RequestTask(operation);
        synchronized (runningOperations)
            {
            runningOperations.put(operation, task);
            }
        new Thread(task).start();
        }

    public static void stop(final HttpOperation operation, final boolean abort)
        {
        synchronized (runningOperations)
            {
            final RequestTask task = (RequestTask)runningOperations.get(operation);
            if (null != task)
                {
                task.abort(abort);
                // Entries are removed only here; an operation that finishes and is never stopped
                // stays in the map.
                runningOperations.remove(operation);
                }
            }
        }
    }
