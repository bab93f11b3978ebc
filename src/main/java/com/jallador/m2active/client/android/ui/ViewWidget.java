/*
 * Plain container widget exposed to scripts as the View module, backed by a ContainerView given
 * this widget.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.view.View;

import com.jallador.m2active.client.android.d.widgets.ContainerView;

public class ViewWidget extends BaseView {
	@Override
	protected String getModuleName() { return "View"; }

	@Override
	protected View createView(Context context) {
		return new ContainerView(context, this);
	}
}
