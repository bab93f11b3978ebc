package com.jallador.m2active.client.android;

/**
 * Fragments registered with the activity to follow its pause, resume and destroy.
 */
public interface LifecycleListener {

    /**
     * Pause the fragment.
     */
    public void pause();

    /**
     * Resume the fragment from a paused state.
     */
    public void resume();

    /**
     * Destroy the fragment.
     */
    public void destroy();
}
