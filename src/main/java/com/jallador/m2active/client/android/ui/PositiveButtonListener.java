/*
 * Handles a click on the positive button. If a listener exists, it calls alertDismissed with the
 * alert, this button's title and 1, the negated BUTTON_POSITIVE. Otherwise it simply dismisses the
 * alert.
 */
package com.jallador.m2active.client.android.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class PositiveButtonListener implements OnClickListener {
	final AlertWidget alert;
	final String buttonText;
	PositiveButtonListener(AlertWidget alert, String buttonText) {
		this.alert = alert;
		this.buttonText = buttonText;
	}
    public void onClick(DialogInterface dialog, int button) {
    	if (alert.listener != null) {
    		Object[] eventArgs = { alert, this.buttonText, new Double(-button) };
    		AlertWidget.invokeScriptFunction(alert.listener, "alertDismissed", eventArgs);
    	} else {
    		alert.dismiss();
    	}
    }
}
