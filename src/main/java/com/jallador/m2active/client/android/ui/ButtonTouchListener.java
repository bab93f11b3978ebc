/*
 * Turns raw touches on the owner's button into buttonPressed, buttonReleased and
 * buttonReleasedOutside script calls, doing nothing while the owner ignores user events. It always
 * returns false, so the touch is not consumed and the view's own click handling still runs.
 */
package com.jallador.m2active.client.android.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

class ButtonTouchListener implements View.OnTouchListener
{
	final ButtonView owner;

	ButtonTouchListener (ButtonView owner) 
	{
		this.owner = owner;
	}
	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
		if (!owner.ignoreUserEvents) {
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				ButtonView.invokeScriptFunction(owner.buttonListener, "buttonPressed", owner);
				break;
			case MotionEvent.ACTION_UP:
				Rect r = new Rect();
				r.set(0, 0, v.getWidth(), v.getHeight());
				// A release counts as inside only if the up point lies in the view's own bounds,
				// from (0,0) to its width and height; on a 100x40 view, an up at x=120 reports
				// buttonReleasedOutside.
				if (!r.contains((int)e.getX(), (int)e.getY())) {
					ButtonView.invokeScriptFunction(owner.buttonListener, "buttonReleasedOutside", owner);
				} else {
					ButtonView.invokeScriptFunction(owner.buttonListener, "buttonReleased", owner);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				ButtonView.invokeScriptFunction(owner.buttonListener, "buttonReleasedOutside", owner);
				break;
			}
		}
		return false;
	}
}
