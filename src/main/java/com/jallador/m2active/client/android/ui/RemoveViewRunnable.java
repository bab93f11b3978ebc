/*
 * A Runnable that, when run, detaches a screen's view from a root ViewGroup, so the removal can be
 * posted to run later instead of happening inline.
 */
package com.jallador.m2active.client.android.ui;

import android.view.ViewGroup;

class RemoveViewRunnable implements Runnable
{
    final ScreenAnimationListener animationListener;
    final ViewGroup rootViewGroup;
    RemoveViewRunnable(final ScreenAnimationListener animationListener, final ViewGroup rootViewGroup)
    {
        this.animationListener = animationListener;
        this.rootViewGroup = rootViewGroup;
    }
    @Override
    public void run()
    {
        // The view is read through the listener's screen when this runs, not when the runnable is
        // built.
        this.rootViewGroup.removeView(this.animationListener.screen.getView());
    }
}
