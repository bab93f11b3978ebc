/*
 * Clears LayoutView's static relayoutPending flag first, then runs relayoutView on the client's
 * root view with true as its second argument.
 */
package com.jallador.m2active.client.android.ui;

import com.jallador.m2active.client.android.M2ActiveClient;

/*
 * Reset the relayout pending flag runnable
 */
final class ResetFlagRunnable implements Runnable {	
	@Override
	public void run() {
		LayoutView.relayoutPending = false;
		LayoutView.relayoutView(M2ActiveClient.getInstance().getRootView().getView(), true);
	}
}
