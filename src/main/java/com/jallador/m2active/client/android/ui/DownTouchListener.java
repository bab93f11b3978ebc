/*
 * Stops the owning table's auto-scroller as soon as a finger touches down, returning false so the
 * touch still reaches the view.
 */
package com.jallador.m2active.client.android.ui;

import android.view.MotionEvent;
import android.view.View;

class DownTouchListener implements View.OnTouchListener {
    final TableView owner;

    DownTouchListener(TableView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.owner.autoScroller.stop();
        }
        return false;
    }
}
