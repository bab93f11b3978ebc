/*
 * Keeps the handler's currentDate in step with every date the user scrolls to, and pulls it back
 * inside the configured limits.
 */
package com.jallador.m2active.client.android.ui;

import android.widget.DatePicker;

class DateChangeListener implements DatePicker.OnDateChangedListener
{
    final DatePickerHandler owner;
    DateChangeListener(DatePickerHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public void onDateChanged(DatePicker picker, int year, int month, int day)
    {
        // enforceLimits calls updateDate on the picker, which can fire this listener again; the
        // flag makes that nested call do nothing.
        if (!owner.updating)
        {
            owner.updating = true;
            owner.setCurrentDate(year, month, day);
            owner.enforceLimits();
            owner.updating = false;
        }
    }
}
