/*
 * Android ImageView that keeps the BaseView passed at construction.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.widget.ImageView;

import com.jallador.m2active.client.android.ui.BaseView;

public class ImageWidget extends ImageView {
	
	private BaseView owner = null;	
	
	public ImageWidget(Context context, BaseView owner) {
		super(context);

		this.owner = owner;
	}
}
