/*
 * Applies the activity's allowScreenTimeout field to its window on the UI thread. It clears
 * FLAG_KEEP_SCREEN_ON when timeout is allowed and sets it otherwise, reading the field only when
 * it runs.
 */
package com.jallador.m2active.client.android;

import android.view.WindowManager;

class ScreenFlagRunnable implements Runnable {

    final M2ActiveClient activity;

    ScreenFlagRunnable(M2ActiveClient activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.allowScreenTimeout)
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
