/*
 * Handles the end of a screen's slide-out animation: ScreenManager.pop attaches it to the hide
 * animation of the popped screen. When the animation ends it recomputes which screens are visible,
 * unloads the screen, and posts a RemoveViewRunnable so the view leaves the root ViewGroup after
 * this callback returns. The start and repeat callbacks do nothing.
 */
package com.jallador.m2active.client.android.ui;

import android.view.ViewGroup;
import android.view.animation.Animation;

import com.jallador.m2active.client.android.M2ActiveClient;

final class ScreenAnimationListener implements Animation.AnimationListener
{
    final ControllerView screen;
    ScreenAnimationListener(final ControllerView screen)
    {
        this.screen = screen;
    }
    /**
     * Once the slide-out has finished, unload the screen and remove its view
     */
    @Override
    public void onAnimationEnd(Animation animation)
    {
        ViewGroup rootViewGroup = (ViewGroup)M2ActiveClient.getInstance().getRootView().getView();
        ScreenManager.updateScreenVisibility();
        this.screen.postUnload();
        rootViewGroup.post(new RemoveViewRunnable(this, rootViewGroup));
    }
    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
    @Override
    public void onAnimationStart(Animation animation)
    {
    }
}
