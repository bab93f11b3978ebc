/*
 * A ProgressBar built from the given attributes and default style that also keeps a reference to
 * the BaseView passed in.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.jallador.m2active.client.android.ui.BaseView;

public class ProgressBarView extends ProgressBar
{
	private BaseView owner = null;
	
	public ProgressBarView(Context context, AttributeSet attrs, int defStyle,
			BaseView owner) {
		super(context, attrs, defStyle);
		this.owner = owner;
	}
}
