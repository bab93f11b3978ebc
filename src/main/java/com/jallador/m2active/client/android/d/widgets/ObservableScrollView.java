/*
 * A ScrollView that passes each scroll change to at most one ScrollListener. On every change it
 * also calls ClickThrottle.markTriggered, whether or not a listener is set.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.widget.ScrollView;

import com.jallador.m2active.client.android.ui.ClickThrottle;

public class ObservableScrollView extends ScrollView {

	ScrollListener listener = null;

	public ObservableScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (null != listener) {
			listener.onScrollChanged(l, t, oldl, oldt);
		}

		ClickThrottle.markTriggered();
	}

	/**
	 * Replaces any earlier listener, and null stops forwarding.
	 */
	public void setScrollListener(ScrollListener listener) {
		this.listener = listener;
	}

}
