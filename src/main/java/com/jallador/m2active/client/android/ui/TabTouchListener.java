/*
 * Makes a release on the tab that is already current pop a navigation controller shown in that tab
 * back to its root. Touches on other tabs, and tabs holding other widgets, get no extra handling.
 */
package com.jallador.m2active.client.android.ui;

import android.view.MotionEvent;
import android.view.View;

class TabTouchListener implements View.OnTouchListener {
    final TabControllerView owner;

    TabTouchListener(TabControllerView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the TabHost still handle the touch.
        if (event.getAction() == MotionEvent.ACTION_UP && v.equals(this.owner.tabHost.getCurrentTabView()) && this.owner.currentItem != null && (this.owner.currentItem instanceof NavigationController)) {
            ((NavigationController) this.owner.currentItem).popToRootController();
        }
        return false;
    }
}
