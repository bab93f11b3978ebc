/*
 * Contract for layout strategies: measure sizes a container's children for the given specs, and
 * layout positions them within the given bounds.
 */
package com.jallador.m2active.client.android.layout;

import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.ui.BaseView;

public interface LayoutManager
{
	void measure(ContainerView parent,int widthMeasureSpec, int heightMeasureSpec);
	void layout(ContainerView container, BaseView view, boolean changed, int l, int t, int r, int b);
}
