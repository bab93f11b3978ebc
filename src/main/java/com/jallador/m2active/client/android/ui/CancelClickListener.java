/*
 * Closes the handler's current dialog when its negative button is pressed, so a date is neither
 * confirmed nor reported to the script callback.
 */
package com.jallador.m2active.client.android.ui;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener
{
    final DatePickerHandler owner;

    CancelClickListener(DatePickerHandler owner)
    {
        this.owner = owner;
    }

    /*
     * Cancel button dismisses the dialog
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        owner.dialog.dismiss();
    }

}
