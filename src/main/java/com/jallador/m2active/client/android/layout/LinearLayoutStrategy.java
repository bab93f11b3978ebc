/*
 * Places each visible child at the fixed position in its layout params and gives it exactly the
 * width and height those params hold. measure() sizes every visible child from its params and
 * tracks the furthest right and bottom edge they reach. The container takes that extent, or its
 * own params size if larger, but only when it is expandable or shrinkable. layout() then puts each
 * visible child at its stored position with the size found in measure().
 */
package com.jallador.m2active.client.android.layout;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.MeasureSpecs;
import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.d.widgets.ContainerView.ContainerLayoutParams;

public class LinearLayoutStrategy implements LayoutManager
{

	@Override
	public void measure(ContainerView container, int widthMeasureSpec, int heightMeasureSpec)
	{
		int actualWidth = 0;
		int actualHeight = 0;
		int count = container.getChildCount();
		// GONE children are neither measured nor counted toward the extent.
		for (int i = 0; i < count; i++) { // ignore gone views
			View child = container.getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			ContainerLayoutParams lp = (ContainerLayoutParams) child.getLayoutParams();
			// MATCH_PARENT is overwritten with 0 in the child's own params, so every later pass
			// sees 0 and not MATCH_PARENT.
			if (lp.width == LayoutParams.MATCH_PARENT) {
				lp.width = 0;
			}
			if (lp.height == LayoutParams.MATCH_PARENT) {
				lp.height = 0;
			}
			// cause this container's children to go through measure passes
			child.measure(MeasureSpecs.clampedMeasureSpec(lp.width, MeasureSpec.EXACTLY),
				MeasureSpecs.clampedMeasureSpec(lp.height, MeasureSpec.EXACTLY));
			// Extent is position plus size, e.g. a child at posX 10 with width 100 reaches 110.
			actualWidth = Math.max(actualWidth, child.getMeasuredWidth() + lp.posX);
			int childHeight = child.getMeasuredHeight();
			actualHeight = Math.max(actualHeight, childHeight + lp.posY);
		}

		// With a params width of 80 and an extent of 110, the container measures 110 wide. When it
		// is neither expandable nor shrinkable, no measured size is set here.
		if (container.isExpandable() || container.isShrinkable()) {
			container.setMeasuredSize(Math.max(container.getLayoutParams().width, actualWidth),
				Math.max(container.getLayoutParams().height, actualHeight));
		}
	}

	/**
	 * Uses the sizes from measure(), so measure() must run first.
	 */
	@Override
	public void layout(ContainerView container, BaseView node, boolean changed, int l, int t, int r,
		int b)
	{
		int childCount = container.getChildCount();
		// for the moment, just iterate over the children, ignoring anything and force
		// it's size
		for (int i = 0; i < childCount; ++i) { // ignore gone views
			View child = container.getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// forward into a child layout
			ContainerLayoutParams lp = (ContainerLayoutParams) child.getLayoutParams();
			// Positions come straight from the params, relative to the container, with no margins
			// or alignment applied.
			int x = lp.posX;
			int y = lp.posY;
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}

}
