/*
 * HorizontalScrollView that forwards each scroll change to an optional ScrollListener and marks
 * ClickThrottle as triggered.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.widget.HorizontalScrollView;

import com.jallador.m2active.client.android.ui.ClickThrottle;

public class ScrollViewWidget extends HorizontalScrollView {

	ScrollListener scrollListener = null;
	
	public ScrollViewWidget(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (scrollListener != null) {
			scrollListener.onScrollChanged(l, t, oldl, oldt);
		}
		
		// Runs on every scroll change, whether or not a listener is set.
		ClickThrottle.markTriggered();
	}
	
	public void setScrollListener(ScrollListener listener) {
		scrollListener = listener;
	}
}
