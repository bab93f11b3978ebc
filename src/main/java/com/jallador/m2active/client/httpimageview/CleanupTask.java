/*
 * Runs under the handler's lock: if a task is pending, it executes it, and once the handler
 * reports ready, it finishes the load and resets the retry count to zero.
 */
package com.jallador.m2active.client.httpimageview;

import java.util.concurrent.Callable;

class CleanupTask implements Callable {
    final ImageServerHandler target;

    CleanupTask(ImageServerHandler handler) {
        super();
        target = handler;
    }

    public Object call() {
        return cleanup();
    }

    public Void cleanup() {
        synchronized (target) {
            if (target.pendingTask != null) {
                target.runPending();
                if (target.isReady()) {
                    target.finishLoad();
                    target.retries = 0;
                }
            }
        }
        return null;
    }
}
