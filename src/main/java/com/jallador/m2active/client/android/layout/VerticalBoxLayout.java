/*
 * Stacks visible children top to bottom, each centred horizontally in the parent. measure picks
 * each child's size from its params and from whether its widget resizes to content or is a
 * container. It re-measures a child to fit when it is larger than a bounded spec, while summing
 * heights and tracking the widest child. Those totals then size the container for unspecified
 * dimensions. layout places the children in order and, in debug builds, logs any child left with
 * zero width or height.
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
import com.jallador.m2active.client.bridge.AppConfig;
import com.jallador.m2active.logging.LogDispatcher;

public class VerticalBoxLayout implements LayoutManager
{

	@Override
	public void measure(ContainerView parent, int widthMeasureSpec,
			int heightMeasureSpec) {
		
		int width, height;
		int childCount = parent.getChildCount();
		width=0;
		height=0;
		
		int wantedWidth = MeasureSpec.getSize(widthMeasureSpec);
		int wantedHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		boolean widthUnknown = MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.UNSPECIFIED;
		boolean heightUnknown = MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.UNSPECIFIED;
		
		for(int x=0;x<childCount;x++) {
			View v = parent.getChildAt(x);
			if(v.getVisibility()!=View.GONE) {
				ContainerLayoutParams par = (ContainerLayoutParams)v.getLayoutParams();
				int childWidth = wantedWidth;
				int childHeight = par.height;
				
				// Content-resizing widgets span the offered width minus margins at their declared
				// height. Containers among them keep a positive or WRAP_CONTENT width and get
				// WRAP_CONTENT height, which leaves their own size to their contents.
				if (ViewRegistry.getWidget(v).isResizeToContent()) {
					childWidth = wantedWidth-par.leftMargin-par.rightMargin;
					childHeight = par.height;
					if (ViewRegistry.getWidget(v).isContainer()) {
						childWidth = par.width>0 || par.width==ViewGroup.LayoutParams.WRAP_CONTENT?par.width:wantedWidth-par.leftMargin-par.rightMargin;
						childHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
					}
				} else {
					// For other widgets, MATCH_PARENT fills the width minus margins, and a
					// positive width is used only when it fits with its margins. In any other case
					// childWidth stays at the full offered width.
					if (par.width==ViewGroup.LayoutParams.MATCH_PARENT) {
						childWidth = wantedWidth-par.leftMargin-par.rightMargin;
					}
					if (par.width>0 && par.width+par.leftMargin+par.rightMargin<wantedWidth) {
						childWidth = par.width;
					}
					childHeight = par.height;
				}
				
				v.measure(MeasureSpecs.clampedMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(childHeight, MeasureSpec.EXACTLY));
				
				// The totals come from this first measurement, before either re-measure below.
				if (width<v.getMeasuredWidth()+par.leftMargin+par.rightMargin)
					width = v.getMeasuredWidth()+par.leftMargin+par.rightMargin;
				height+=v.getMeasuredHeight()+par.bottomMargin+par.topMargin;
				
				// A child wider than a bounded width is measured again at the offered width minus
				// its margins. Example: offered 300, margins 10 and 10, measured 320, so the
				// second measure is at 280.
				if (!widthUnknown && v.getMeasuredWidth()+par.leftMargin+par.rightMargin>wantedWidth) {
					v.measure(MeasureSpecs.clampedMeasureSpec(wantedWidth-par.leftMargin-par.rightMargin, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(childHeight, MeasureSpec.EXACTLY));
				}
				
				// The same is done for height. This re-measure passes childWidth as the width.
				if (!heightUnknown && v.getMeasuredHeight()+par.topMargin+par.bottomMargin>wantedHeight) {
					v.measure(MeasureSpecs.clampedMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(wantedHeight-par.topMargin-par.bottomMargin, MeasureSpec.EXACTLY));
				}
			}
		}
		// A parent that resizes to content ignores its own explicit size and keeps the totals from
		// its children.
		boolean shouldWrapContents = ViewRegistry.getWidget(parent).isResizeToContent();
		ViewGroup.LayoutParams pars = parent.getLayoutParams();
		if (pars.width>0 && !shouldWrapContents) {
			width = pars.width;
		}
		if (pars.height>0 && !shouldWrapContents) {
			height = pars.height;
		}
		// Unspecified dimensions take the computed totals and bounded ones take the offered size.
		// When both are bounded, only a content-resizing parent is sized, to the offered width and
		// the summed height.
		if (widthUnknown && heightUnknown) {
			parent.measure(MeasureSpecs.clampedMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(height, MeasureSpec.EXACTLY));
		} else if (widthUnknown) {
			parent.measure(MeasureSpecs.clampedMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(wantedHeight, MeasureSpec.EXACTLY));			
		} else if (heightUnknown) {
			parent.measure(MeasureSpecs.clampedMeasureSpec(wantedWidth, MeasureSpec.EXACTLY), MeasureSpecs.clampedMeasureSpec(height, MeasureSpec.EXACTLY));						
		} else if(shouldWrapContents) {
			parent.setMeasuredSize(wantedWidth, height);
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
				// Each child starts below the previous child's bottom margin, because
				// currentHeight adds both margins plus the measured height.
				int cl = computeCenteredOffset(parent,par,cw)+par.leftMargin, ct = currentHeight+par.topMargin;
				int cb = ct+ch, cr = cl+cw;
				currentHeight+=par.bottomMargin+ch+par.topMargin;
				v.layout(cl, ct,cr, cb);
			}
		}
		
		// This check runs after the children are laid out, so getWidth and getHeight reflect the
		// bounds just assigned.
		if (AppConfig.getInstance().isDebugBuild()) {
			for(int x=0;x<childCount;x++) {
				View v = parent.getChildAt(x);
				if(v.getVisibility()!=View.GONE) {
					BaseView childView = ViewRegistry.getWidget(v);
					if (childView!=null) {
						if (v.getWidth()==0)
							LogDispatcher.logDebug("LayoutError", "View "+childView+" has 0 width and won't be visible");
						if (v.getHeight()==0)
							LogDispatcher.logDebug("LayoutError", "View "+childView+" has 0 height and won't be visible");
						
					}
				}
			}
		}
		
	}
	/**
	 * Compute the left side of this widget so it is horizontally centered
	 */
	private int computeCenteredOffset(ContainerView parent,
			ContainerLayoutParams cvp, int cw) {
		// Example: a parent 200 wide and a child 100 wide with margins 10 and 10 give (200-120)/2
		// = 40, and the caller then adds leftMargin.
		return (cvp.leftMargin+cw+cvp.rightMargin<parent.getMeasuredWidth() ? (parent.getMeasuredWidth()-(cvp.leftMargin+cw+cvp.rightMargin))/2 : 0);
	}

}
