/*
 * Handles a click on the dialog's negative button. If a listener table is set, it calls
 * alertDismissed with the alert, the button title and the negated button constant, which is 2 for
 * BUTTON_NEGATIVE. Without a listener it dismisses the alert.
 */
package com.jallador.m2active.client.android.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class NegativeButtonListener implements OnClickListener {
	final AlertWidget alert;
	final String buttonText;
	NegativeButtonListener(AlertWidget alert, String buttonText) {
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
