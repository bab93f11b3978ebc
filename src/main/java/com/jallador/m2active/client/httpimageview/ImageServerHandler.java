package com.jallador.m2active.client.httpimageview;

/**
 * One pending image-server load, driven by CleanupTask under this object's monitor: each
 * runPending() is one attempt (counted in retries); once an attempt has completed, isReady() is
 * true and finishLoad() ends the load. A failed attempt keeps the task for the next run.
 */
class ImageServerHandler {
    /** The load still to be done, or null when there is none. */
    Runnable pendingTask;

    /** Attempts since the last finished load. */
    int retries;

    private boolean ready;

    /**
     * Does nothing while there is no task. Otherwise every call counts as an attempt: a task that
     * fails twice and then succeeds leaves retries at 3.
     */
    synchronized void runPending() {
        Runnable task = pendingTask;
        if (task == null) {
            return;
        }
        retries++;
        try {
            task.run();
            // Only reached when run() returns normally. A RuntimeException leaves pendingTask set
            // for the next run.
            ready = true;
        } catch (RuntimeException e) {
            ready = false;
        }
    }

    synchronized boolean isReady() {
        return ready;
    }

    synchronized void finishLoad() {
        pendingTask = null;
        ready = false;
    }
}
