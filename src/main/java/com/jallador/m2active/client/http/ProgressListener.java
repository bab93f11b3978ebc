package com.jallador.m2active.client.http;

/**
 * An interface for objects which wish to be informed of the progress of HTTP operations.
 */
public interface ProgressListener
    {
    /**
     * Callback method called when the progress is updated.
     * @param progress the current progress.
     */
    public void onProgress(float progress);
    }
