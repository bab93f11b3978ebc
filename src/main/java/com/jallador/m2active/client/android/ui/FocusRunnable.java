/*
 * Gives one view focus when run; ScrollHandler posts it after scrolling to that view.
 */
package com.jallador.m2active.client.android.ui;

import android.view.View;

/*
 * Requests the focus for the given view.
 */
class FocusRunnable implements Runnable
{
    final ScrollHandler owner;
    final View	view;

    FocusRunnable(ScrollHandler owner, View view)
    {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run()
    {
        view.requestFocus();
    }
}
