package com.jallador.m2active.client.android.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Simple onTouchListener that consumes touch events unless ignoreUserEvents is true.
 */
class TouchBlockListener implements View.OnTouchListener {
	
	final ImageComponent owner;
	
	TouchBlockListener(final ImageComponent owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning true consumes the event, so touches reach the view's own handlers only while
		// ignoreUserEvents is false.
		return !owner.ignoreUserEvents;
	}

}
