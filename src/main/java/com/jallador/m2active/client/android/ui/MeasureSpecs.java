/*
 * Builds a view measure spec, turning a negative size into zero with UNSPECIFIED mode.
 */
package com.jallador.m2active.client.android.ui;

import android.view.View;

public class MeasureSpecs {
	public static int clampedMeasureSpec(int size, int mode) {
		if (size < 0) {
			size = 0;
			mode = View.MeasureSpec.UNSPECIFIED;
		}
		return View.MeasureSpec.makeMeasureSpec(size, mode);
	}
}
