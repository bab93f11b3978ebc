/*
 * Lays out visible children in one left-to-right row and splits any width their declared widths
 * and margins leave unused equally among them. measure first computes that equal share. It then
 * measures each child at its declared width plus the share, summing widths and keeping the tallest
 * height. layout places the children in the same order, each centred vertically. Gone children are
 * skipped in both passes and take no space.
 */
package com.jallador.m2active.client.android.layout;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.d.widgets.ContainerView.ContainerLayoutParams;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.MeasureSpecs;
import com.jallador.m2active.client.android.ui.ViewRegistry;

public class DistributedHorizontalBoxLayout implements LayoutManager
{
	
	@Override
	public void measure(ContainerView parent, int widthMeasureSpec, int heightMeasureSpec) {
		
		
		int width, height;
		int childCount = parent.getChildCount();
		width=0;
		height=0;
		
		int wantedWidth = MeasureSpec.getSize(widthMeasureSpec);
		int wantedHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Uses the offered width, so the share reflects the size given to this measure pass.
		int childWidth = computeChildWidth(parent, wantedWidth);		
		boolean widthUnknown = MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.UNSPECIFIED;
		boolean heightUnknown = MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.UNSPECIFIED;
		
		for(int x=0;x<childCount;x++) {
			View v = parent.getChildAt(x);
			if(v.getVisibility()!=View.GONE) {
				ContainerLayoutParams par = (ContainerLayoutParams)v.getLayoutParams();
				
				int childHeight = par.height;
				// A MATCH_PARENT child that does not resize to content fills the offered height
				// minus its vertical margins; when the height spec is UNSPECIFIED the raw
				// par.height is kept.
				if (!ViewRegistry.getWidget(v).isResizeToContent() && par.height==ViewGroup.LayoutParams.MATCH_PARENT && !heightUnknown) {
					childHeight = wantedHeight-par.topMargin-par.bottomMargin;
				}
				
				if (par.width>0 && par.width+par.leftMargin+par.rightMargin<wantedWidth) {
					int paddedWidth = par.width+par.leftMargin+par.rightMargin;
				}
				
				// Example: offered width 300 and two children each 100 wide with no margins gives
				// a share of (300-200)/2 = 50, so each child is measured 150 wide.
				v.measure(MeasureSpecs.clampedMeasureSpec(par.width+childWidth, MeasureSpec.EXACTLY), 
						MeasureSpecs.clampedMeasureSpec(childHeight, MeasureSpec.EXACTLY));
				
				// Width accumulates along the row, while height keeps the tallest child including
				// its margins.
				width+=v.getMeasuredWidth()+par.leftMargin+par.rightMargin;
				if (height<v.getMeasuredHeight()+par.bottomMargin+par.topMargin)
					height = v.getMeasuredHeight()+par.bottomMargin+par.topMargin;
			}
		}
		// An explicit positive size on the container replaces the totals taken from its children.
		if (parent.getLayoutParams().width>0) {
			width = parent.getLayoutParams().width;
		}
		if (parent.getLayoutParams().height>0) {
			height = parent.getLayoutParams().height;
		}
		// Only dimensions whose spec was UNSPECIFIED get computed values; when both were bounded,
		// the parent is not measured again here.
		if (widthUnknown && heightUnknown) {
			parent.measure(MeasureSpecs.clampedMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(height, MeasureSpec.EXACTLY));
		} else if (widthUnknown) {
			parent.measure(MeasureSpecs.clampedMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(wantedHeight, MeasureSpec.EXACTLY));			
		} else if (heightUnknown) {
			parent.measure(MeasureSpecs.clampedMeasureSpec(wantedWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(height, MeasureSpec.EXACTLY));						
		}
		
	}

	@Override
	public void layout(ContainerView parent, BaseView widget, boolean changed, int l, int t, int r,
			int b) {
		int childCount = parent.getChildCount();
		int currentWidth=0;
		for(int x=0;x<childCount;x++) {
			View v = parent.getChildAt(x);
			if(v.getVisibility()!=View.GONE) {
				ContainerLayoutParams par = (ContainerLayoutParams)v.getLayoutParams();
				int cw = v.getMeasuredWidth(), ch = v.getMeasuredHeight();
				
				// Each child starts after the previous child's right margin, because currentWidth
				// advances by both margins plus the measured width.
				int cl = currentWidth+par.leftMargin, ct = computeVerticalOffset(parent,par,ch)+par.topMargin;
				int cb = ct+ch, cr = cl+cw;
				
				currentWidth+=par.leftMargin+cw+par.rightMargin;				
				v.layout(cl, ct,cr, cb);
			}
		}
	}
	
	/**
	 * Returns the unused width divided equally by the visible children, or 0 when nothing is left
	 * over or no child is visible, which also avoids a division by zero. Integer division drops
	 * remainder pixels, so offering 100 to three children gives 33 each.
	 */
	private int computeChildWidth(ContainerView parent, int availableWidth) {
		int x, childCount = parent.getChildCount();
		int visibleCount=0,visibleWidth=0;
		for(x=0;x<childCount;x++) {
			View v = parent.getChildAt(x);
			if (v.getVisibility() != View.GONE) {
				ContainerLayoutParams par = (ContainerLayoutParams)v.getLayoutParams();
				visibleWidth+=par.width+par.leftMargin+par.rightMargin;
				visibleCount++;
			}
		}
		int childWidth = (visibleWidth < availableWidth && visibleCount>0) ?
				(availableWidth-visibleWidth)/visibleCount : 0;
		return childWidth;
	}
	
	private int computeVerticalOffset(ContainerView parent, ContainerLayoutParams par, int height) {
		// Centres the child in the parent's measured height. A parent 100 high and a child 60 high
		// with no margins give (100-60)/2 = 20. If the child and its margins do not fit, the
		// offset is 0.
		return (par.topMargin+height+par.bottomMargin < parent.getMeasuredHeight() ? (parent.getMeasuredHeight()-(par.topMargin+height+par.bottomMargin))/2 : 0);
	}

}
