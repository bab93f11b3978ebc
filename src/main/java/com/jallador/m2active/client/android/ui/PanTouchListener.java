package com.jallador.m2active.client.android.ui;

import android.view.MotionEvent;
import android.view.View;

import com.jallador.m2active.client.bridge.ScriptModule;

/**
 * Touch for LayoutView that intercepts the up touch for pan handling
 */
class PanTouchListener implements View.OnTouchListener {

	final LayoutView owner;
	PanTouchListener(final LayoutView owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean onTouch(View v, android.view.MotionEvent event) {
		boolean consumed = false;
		// A pan ends on ACTION_UP, so the final offset and velocity are reported here.
		if (owner.panEnabled && event.getAction() == MotionEvent.ACTION_UP) {
			if (owner.panning) {			
				owner.panning = false;			
				if (owner.gestureListener != null) {
					// A gesture listener takes precedence, and the panCallback is only used when
					// none is set.
					LayoutView.invokeScriptFunction(owner.gestureListener, "panDetected", 
						new Object[] { owner,
							         Double.valueOf(3.0),
									 ScriptModule.toScaledDouble((int)(event.getX()-owner.downX)),
									 ScriptModule.toScaledDouble((int)(event.getY()-owner.downY)),
									 owner.lastVelocityX, owner.lastVelocityY,
									 ScriptModule.toScaledDouble((int)event.getRawX()),
									 ScriptModule.toScaledDouble((int)event.getRawY()) });
				}
				else {
					if (owner.panCallback != null) {
						owner.postClosureWithArgs(owner.panCallback, 
	                             new Object[] { Double.valueOf(3.0), 
				                 ScriptModule.toScaledDouble((int)(event.getX()-owner.downX)),
				                 ScriptModule.toScaledDouble((int)(event.getY()-owner.downY)),
				                 owner.lastVelocityX, owner.lastVelocityY,
				                 ScriptModule.toScaledDouble((int)event.getRawX()),
				         ScriptModule.toScaledDouble((int)event.getRawY()) });
					}
				}
			}		
			// we've got to run the up event through or it will count as a failure on the
			// pan detector and never fire again
			consumed = owner.gestureDetector.onTouchEvent(event);
		} else if (owner.swipeLeftEnabled || owner.swipeRightEnabled || owner.swipeUpEnabled || owner.swipeDownEnabled || owner.panEnabled ||
		    owner.doubleTapEnabled || owner.singleTapEnabled || owner.longPressEnabled) {
			// Capture all of the rest of the gestures.
			consumed = owner.gestureDetector.onTouchEvent(event);
		}	
						
		return consumed;
	}
}
