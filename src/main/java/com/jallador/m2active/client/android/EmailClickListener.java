/*
 * Dialog click handler that passes the e-mail address at the tapped index of items to
 * ContactManager. M2ActiveClient uses it when a picked contact has several addresses.
 */
package com.jallador.m2active.client.android;

import android.content.DialogInterface;

import com.jallador.m2active.client.android.ui.ContactManager;

class EmailClickListener implements DialogInterface.OnClickListener {
    final M2ActiveClient client;
    final CharSequence[] items;
    
    EmailClickListener(M2ActiveClient client, CharSequence[] items) {
        this.client = client;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int pickedItem) {
        ContactManager.getInstance().notifyEmailPicked(
                (String) items[pickedItem], null);
        }
}
