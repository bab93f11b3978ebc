/*
 * A TabHost that ignores touch-mode changes and, after each layout pass, hands itself to
 * DisposableRegistry's dispose.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

import com.jallador.m2active.client.android.layout.DisposableRegistry;

public class LayoutAwareTabHost extends TabHost
{
	public LayoutAwareTabHost(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	/**
	 * Super is not called, so TabHost's own handling of touch-mode changes never runs.
	 */
	@Override
	public void onTouchModeChanged(boolean isInTouchMode)
	{
		// intentionally does nothing
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		super.onLayout(changed, l, t, r, b);
		
		DisposableRegistry.getInstance().dispose(this);
	}
}
