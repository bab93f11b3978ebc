/*
 * Android Button that keeps the BaseView passed at construction.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.widget.Button;

import com.jallador.m2active.client.android.ui.BaseView;

public class ButtonWidget extends Button {

	private BaseView owner = null;

	public ButtonWidget(Context context, BaseView owner) {
		super(context);
		
		this.owner = owner;
	}
}
