/*
 * Stacks visible children top to bottom, each centred horizontally, and measures them in order
 * only until their declared heights and top margins exceed the offered height. The child that
 * crosses that limit is measured with its height reduced by the overflow, and measuring stops
 * there. layout still walks every visible child and uses each child's last measured size. The
 * container's own size is not set here.
 */
package com.jallador.m2active.client.android.layout;

import android.view.View;
import android.view.View.MeasureSpec;

import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.d.widgets.ContainerView.ContainerLayoutParams;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.MeasureSpecs;

public class LimitedVerticalBoxLayout implements LayoutManager {

	@Override
	public void measure(ContainerView parent, int widthMeasureSpec,
			int heightMeasureSpec) {
		int childCount = parent.getChildCount();
		boolean fullMeasure = false;
		
		int wantedWidth = MeasureSpec.getSize(widthMeasureSpec);
		int wantedHeight = MeasureSpec.getSize(heightMeasureSpec);
		int remainingHeight=0;
		int usedHeight=0;
		
		for(int x=0;x<childCount;x++) {
			View v = parent.getChildAt(x);
			if (v.getVisibility()!=View.GONE) {
				ContainerLayoutParams par = (ContainerLayoutParams)v.getLayoutParams();
				
				int childWidth = wantedWidth;
				// A positive width that fits with its margins narrows the child. Otherwise the
				// child takes the full offered width, and the margins are subtracted when it is
				// measured.
				if (par.width>0 && par.width+par.leftMargin+par.rightMargin<wantedWidth) {
					childWidth = par.width+par.leftMargin+par.rightMargin;
				}
				
				usedHeight+=par.height+par.topMargin;
				
				// Example: offered height 500 and 450 already used, then a child 100 high with top
				// margin 0 brings the total to 550, so remainingHeight is -50 and that child is
				// measured 50 high.
				if (usedHeight>wantedHeight) {
					remainingHeight = wantedHeight-usedHeight;
					fullMeasure = true;
				}
				v.measure(MeasureSpecs.clampedMeasureSpec(childWidth-(par.leftMargin+par.rightMargin), 
						MeasureSpec.EXACTLY), 
						MeasureSpecs.clampedMeasureSpec(par.height+remainingHeight, MeasureSpec.EXACTLY));
			}
			// This test sits outside the visibility check, so the loop stops right after the child
			// that crossed the limit.
			if (fullMeasure)
				break;
		}
		
	}

	@Override
	public void layout(ContainerView parent, BaseView widget, boolean changed,
			int l, int t, int r, int b) {
		int childCount = parent.getChildCount();
		int currentHeight=0;
		for(int x=0;x<childCount;x++) {
			View v = parent.getChildAt(x);
			if(v.getVisibility()!=View.GONE) {
				ContainerLayoutParams par = (ContainerLayoutParams)v.getLayoutParams();
				int cw = v.getMeasuredWidth(), ch = v.getMeasuredHeight();
				int cl = computeHorizontalCenter(parent,par)+par.leftMargin, ct = currentHeight+par.topMargin;
				int cb = ct+ch, cr = cl+cw;
				currentHeight+=par.bottomMargin+ch+par.topMargin;
				v.layout(cl, ct,cr, cb);
			}
		}
		
	}

	/**
	 * Only children with a positive declared width narrower than the parent are centred, using
	 * that declared width rather than the measured one; the others start at 0.
	 */
	private int computeHorizontalCenter(ContainerView parent, ContainerLayoutParams par) {
		return par.width>0 && par.width+par.leftMargin+par.rightMargin < parent.getMeasuredWidth() ? 
				(parent.getMeasuredWidth()-(par.width+par.leftMargin+par.rightMargin))/2 : 0;
	}
}
