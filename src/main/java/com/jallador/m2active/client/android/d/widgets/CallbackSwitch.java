/*
 * A Switch that keeps a reference to the BaseView passed at construction and otherwise behaves as
 * the platform Switch.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.Switch;

import com.jallador.m2active.client.android.ui.BaseView;

@TargetApi(14)
public class CallbackSwitch extends Switch
{
	private BaseView owner = null;

	public CallbackSwitch(Context context, BaseView owner) {
		super(context);
		this.owner = owner;
		
    }
}
