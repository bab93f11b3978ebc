/*
 * FrameLayout that, after normal measuring, reports the sizes from the incoming measure specs to
 * an optional listener on every measure pass.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.widget.FrameLayout;

public class MeasureFrameLayout extends FrameLayout {

	public static interface SizeListener {
		public void onSizeChanged(int width, int height);
	}

	private SizeListener sizeListener = null;
	
	public MeasureFrameLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (sizeListener != null) {
			// Reports the sizes from the specs, not the measured ones. For example, an AT_MOST 500
			// width is reported as 500 even when the content is narrower.
			sizeListener.onSizeChanged(
					MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec));
		}
	}
	
	public void setSizeListener(SizeListener listener) {
		sizeListener = listener;
	}
}
