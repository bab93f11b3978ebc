package com.jallador.m2active.client.android.ui;

import android.content.DialogInterface;

/**
 * Handles OK on the date dialog, passing the widget's current date on.
 */
class OkClickListener implements DialogInterface.OnClickListener
{
    final DatePickerHandler owner;

    OkClickListener(DatePickerHandler owner)
    {
        this.owner = owner;
    }

    /*
     * Ok button on dialog pressed, time to process the Date:
     * - activate pending time picker if any, passing current date
     * - otherwise notify the script of the date picked
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // clear the focus from the picker's children
        owner.datePicker.clearChildFocus(owner.dialog.getCurrentFocus());
        owner.onDateConfirmed(
            owner.datePicker,
            owner.datePicker.getYear(),
            owner.datePicker.getMonth(),
            owner.datePicker.getDayOfMonth());
    }
}
