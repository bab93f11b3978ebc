/*
 * Callback that ObservableScrollView calls with the new and previous scroll offsets.
 */
package com.jallador.m2active.client.android.d.widgets;

public abstract class ScrollListener {

    abstract public void onScrollChanged(int l, int t, int oldl, int oldt);

}
