/*
 * A Google Maps MapView that stops its parent views from taking over drag gestures, lets the Back
 * key clear focus outside touch mode, and reports each layout pass to DisposableRegistry. From
 * ACTION_DOWN through ACTION_MOVE it asks its parent not to intercept touches, and it withdraws
 * that request on ACTION_UP or ACTION_CANCEL, so an enclosing scroller cannot take over while the
 * map is being panned.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.layout.DisposableRegistry;

public class GoogleMapView extends MapView
{
	@SuppressWarnings("unused")
	private static final String TAG = GoogleMapView.class.getSimpleName();
	
	private BaseView owner = null;
	
	public GoogleMapView(Context context, GoogleMapOptions options, BaseView owner) {
		super(context, options);
		this.owner = owner;
		setupTouch();
	}

	/**
	 * Clickable and focusable are both set once, from the constructor.
	 */
	private void setupTouch(){
		//for display keyboard
		setClickable(true);
		setFocusable(true);
	}
	 
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		 
		// Down, move, up and cancel always report the event as handled, whatever the MapView
		// returns; only other actions pass the superclass result through.
		boolean handled = true;
		switch ((event.getAction() & MotionEvent.ACTION_MASK)) {
		 
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			if (getParent() != null) {
			 getParent().requestDisallowInterceptTouchEvent(false);
			}
			super.dispatchTouchEvent(event);
			break;
			 
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			if (getParent() != null) {
			 getParent().requestDisallowInterceptTouchEvent(true);
			}
			super.dispatchTouchEvent(event);		 
			break;
		 
			default:
			handled = super.dispatchTouchEvent(event);
			break;
		}
		 
		return handled;
	}
	
	@Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        
        if ( keyCode == KeyEvent.KEYCODE_BACK ) // intercept only
        {
            // In touch mode Back is left to the superclass; outside it, clearing focus consumes
            // the key.
            if ( !isInTouchMode() )
            {
                clearFocus();
                handled = true;
            }
        }
        
        if (!handled)
        {
            handled = super.onKeyPreIme(keyCode, event);
        }
        
        return handled;
    }
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after every layout pass, once the superclass has placed the map.
		DisposableRegistry.getInstance().dispose(this);
	}
}
