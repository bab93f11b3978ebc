/*
 * Shows a horizontal progress bar whose script-facing "progress" property is a fraction, kept
 * internally as a whole percent against a bar maximum of 100. register() declares the script class
 * with its one property, createView() builds the bar inside a vertically centred layout, and the
 * set and lookup handlers convert between fraction and percent.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.d.widgets.ProgressBarView;
import com.jallador.m2active.client.bridge.ScriptModule;

public class ProgressView extends BaseView {
		
	private ProgressBar progressBar;
		
	private int progressPercent = 0;
	
	public static final void register() {
		BaseView.registerClass("ProgressBar", ProgressView.class);
		BaseView.inheritClass("View");

		registerName("progress");
		
		sharedInstance = new ProgressView();
		BaseView.finishClassValue(sharedInstance);
	}
	
	@Override
	protected boolean handleDoubleSet(String key, double value) {
		if("progress" == key) {
			// The cast truncates toward zero, so 0.456 becomes 45 and reads back as 0.45;
			// progressPercent keeps whatever value results, even outside 0 to 100.
			progressPercent = (int)(value * 100);
			// progressBar is only assigned in createView, so this setter needs the view to exist
			// first.
			progressBar.setProgress(progressPercent);
			return true;
		}
		else
			return super.handleDoubleSet(key, value);
	}
	
	@Override
	protected Object lookupSpecial(String key) {
		if("progress" == key) {
			return Double.valueOf(progressPercent / 100.0);
		}
		else
			return super.lookupSpecial(key);
	}

	@Override
	protected String getModuleName() {
		return "ProgressBar";
	}
	
	@Override
	protected View createView(Context context) {
    	LinearLayout layout = new LinearLayout(M2ActiveClient.getInstance().getApplicationContext());
    	progressBar = new ProgressBarView(M2ActiveClient.getInstance().getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal, this);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ScriptModule.toScaledInt(1.5)));
		progressBar.setMax(100);
		
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(progressBar);
		
		return layout;
	}
	
	private static ProgressView sharedInstance;
}
