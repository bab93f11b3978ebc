package com.jallador.m2active.client.android.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Simple onTouchListener that consumes touch events unless ignoreUserEvents is true.
 */
class LabelTouchListener implements View.OnTouchListener {
	
	final LabelView owner;
	
	LabelTouchListener(final LabelView owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning true consumes the event, so labels pass touches through while ignoreUserEvents
		// is true.
		return !owner.ignoreUserEvents;
	}

}
