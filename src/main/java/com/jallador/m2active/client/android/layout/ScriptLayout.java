/*
 * Leaves sizing and positioning of children to script code. layout first invokes the widget's
 * layoutSubViews script function. It then places each visible child at the posX and posY in its
 * layout params, at its declared width and height. measure does nothing.
 */
package com.jallador.m2active.client.android.layout;

import android.view.View;
import android.view.View.MeasureSpec;

import com.jallador.m2active.client.android.d.widgets.ContainerView;
import com.jallador.m2active.client.android.d.widgets.ContainerView.ContainerLayoutParams;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.MeasureSpecs;
import com.jallador.m2active.client.bridge.ScriptModule;

public class ScriptLayout extends ScriptModule implements LayoutManager
{

	public static final void registerScriptLayout() {
		registerClass("ScriptLayout",ScriptLayout.class);
		commitClass();
	}
	
	@Override
	public void measure(ContainerView parent, int widthMeasureSpec, int heightMeasureSpec) {
		
	}

	@Override
	public void layout(ContainerView parent, BaseView base, boolean changed,int l, int t, int r, int b) {
		// Called before any params are read, so params the script changes are used in this same
		// pass.
		invokeScriptFunction(base,"layoutSubViews",null);
		
		int childCount = parent.getChildCount();
		for(int x=0;x<childCount;x++) {
			View v = parent.getChildAt(x);
			if (v.getVisibility()!=View.GONE) {
				ContainerLayoutParams params = (ContainerLayoutParams)v.getLayoutParams();
				// Children are measured here rather than in measure, which is empty.
				v.measure(MeasureSpecs.clampedMeasureSpec(params.width, MeasureSpec.EXACTLY), 
						MeasureSpecs.clampedMeasureSpec(params.height, MeasureSpec.EXACTLY));
				int left = params.posX;
				int top = params.posY;
				int right = left+v.getMeasuredWidth();
				int bottom = top+v.getMeasuredHeight();
				v.layout(left, top, right, bottom);
			}
		}
	}

	@Override
	protected String getModuleName() {
		return "ScriptLayout";
	}

}
