/*
 * Gives scripts date, time and date-then-time pickers through one shared instance created at
 * registration. Each script function turns its seconds argument into calendar fields and opens a
 * dialog, keeping the callback table, limits and title in fields. Confirmed choices build up in
 * currentDate and reach the callback as one datePicked event carrying epoch seconds, hour and
 * minute. pickDateTime opens the date dialog with timePending set, so OK on it opens a time dialog
 * instead of reporting. Every show replaces the shared dialog field, so dismiss closes whichever
 * dialog was shown last.
 */
package com.jallador.m2active.client.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.text.BidiText;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerHandler extends ScriptModule implements TimePickerDialog.OnTimeSetListener
{
    /**
     * The function objects reach the handler through the static instance, so they need this to
     * have run first.
     */
    static public void register()
    {
        registerClass("DatePicker", DatePickerHandler.class);

        // FUNCTION_DECL_START
        defineFunction("pickDate", new PickDateFunction());
        defineFunction("pickTime", new PickTimeFunction());
        defineFunction("pickDateTime", new PickDateTimeFunction());
        defineFunction("dismiss", new DismissFunction());
        // FUNCTION_DECL_END

        instance = new DatePickerHandler();
        finishClassValue(instance);
    }

    @Override
    public String getModuleName()
    {
        return "DatePicker";
    }

    static private DatePickerHandler instance;

    /**
     * Holds the last dialog shown, date or time; the click listeners and dismissDialog act on
     * whatever it holds now.
     */
    Dialog dialog;
    /**
     * Created anew for each date dialog; the OK listener reads its fields and enforceLimits moves
     * it.
     */
    DatePicker datePicker;

    private LuaTable callback = null;
    private boolean timePending = false; // determine if a time picker should follow a date picker
    /**
     * Date parts come from setCurrentDate or showTimePicker, time parts from onTimeSet;
     * notifyDatePicked reads the result.
     */
    private final GregorianCalendar currentDate = new GregorianCalendar();
    /**
     * Only read when the matching enforce flag is on; with the flag off they hold the epoch.
     */
    private final GregorianCalendar minDate = new GregorianCalendar();
    private final GregorianCalendar maxDate = new GregorianCalendar();
    private String title = "";
    private boolean enforceMin = false;
    private boolean enforceMax = false;
    /**
     * Shared with DateChangeListener, which sets it while it adjusts the date.
     */
    boolean updating = false;

    static private class PickDateFunction implements JavaFunction
    {
        @Override
        public int call(LuaCallFrame args, int argCount)
        {
            // A sixth argument is accepted but never read; the error reports 6 as the expected
            // count.
            if (argCount != 5 && argCount != 6)
                throw new ArgumentCountException(6, argCount, "currentDate, minDate, maxDate, title, delegate, [view]");

            // Script numbers arrive as Double holding seconds since the epoch and are truncated to
            // int.
            int currentDate = ((Double)args.get(0)).intValue();

            // when min and max values are negative, the dates should not be enforced
            int minDate;
            boolean enforceMin;
            Double rawMinDate = (Double)args.get(1);
            // Example: -1 turns the lower bound off and stores 0, while exactly 0 still counts as
            // a bound at the epoch.
            if (rawMinDate >= 0)
            {
                minDate = rawMinDate.intValue();
                enforceMin = true;
            }
            else
            {
                minDate = 0;
                enforceMin = false;
            }
            
            int maxDate;
            boolean enforceMax;
            Double rawMaxDate = (Double)args.get(2);
            if (rawMaxDate >= 0)
            {
                maxDate = rawMaxDate.intValue();
                enforceMax = true;
            }
            else
            {
                maxDate = 0;
                enforceMax = false;
            }

            String title = (String)args.get(3);
            LuaTable callback = (LuaTable)args.get(4);
            DatePickerHandler.instance.showDatePicker(currentDate, minDate, enforceMin, maxDate, enforceMax, title, callback);
            return 0;
        }
    }

    static private class PickTimeFunction implements JavaFunction
    {
        @Override
        public int call(LuaCallFrame args, int argCount)
        {
            // A fifth argument is accepted but not read.
            if (argCount != 4 && argCount != 5)
                throw new ArgumentCountException(5, argCount, "currentDate, title, minuteInterval, delegate, [view]");

            int currentDate = ((Double)args.get(0)).intValue();
            String title = (String)args.get(1);
            int minuteInterval = ((Double)args.get(2)).intValue();
            LuaTable callback = (LuaTable)args.get(3);
            // fixedDate false makes the time dialog also take its date from the given seconds.
            DatePickerHandler.instance.showTimePicker(currentDate, title, minuteInterval, callback, false);
            return 0;
        }
    }

    static private class PickDateTimeFunction implements JavaFunction
    {
        @Override
        public int call(LuaCallFrame args, int argCount)
        {
            if (argCount != 6 && argCount != 7)
                throw new ArgumentCountException(7, argCount, "currentDate, minDate, maxDate, title, minuteInterval, delegate, [view]");

            int currentDate = ((Double)args.get(0)).intValue();

            // when min and max values are negative, the dates should not be enforced
            int minDate;
            boolean enforceMin;
            Double rawMinDate = (Double)args.get(1);
            if (rawMinDate >= 0)
            {
                minDate = rawMinDate.intValue();
                enforceMin = true;
            }
            else
            {
                minDate = 0;
                enforceMin = false;
            }
            
            int maxDate;
            boolean enforceMax;
            Double rawMaxDate = (Double)args.get(2);
            // Here a maximum of exactly 0 also leaves the upper bound off, unlike the minimum
            // check.
            if (rawMaxDate > 0)
            {
                maxDate = rawMaxDate.intValue();
                enforceMax = true;
            }
            else
            {
                maxDate = 0;
                enforceMax = false;
            }

            String title = (String)args.get(3);
            int minuteInterval = ((Double)args.get(4)).intValue();
            LuaTable callback = (LuaTable)args.get(5);
            // The callback gets a single datePicked event, and only once the time dialog that
            // follows is confirmed.
            DatePickerHandler.instance.showDateTimePicker(currentDate, minDate, enforceMin, maxDate, enforceMax, title, minuteInterval, callback);
            return 0;
        }
    }

    static private class DismissFunction implements JavaFunction
    {
        @Override
        public int call(LuaCallFrame args, int argCount) {
            if (argCount != 0)
                throw new ArgumentCountException(0, argCount);
            DatePickerHandler.instance.dismissDialog();
            return 0;
        }
    }

	public void showDatePicker(
        int currentDate, int minDate, boolean enforceMin, int maxDate, boolean enforceMax,
        String title, LuaTable callback)
	{
		GregorianCalendar calendar = new GregorianCalendar();
		// Widening to long before multiplying keeps the product from overflowing int: 1500000000 s
		// becomes 1500000000000 ms.
		calendar.setTimeInMillis((long)currentDate * 1000);
        this.minDate.setTimeInMillis((long)minDate * 1000);
        this.maxDate.setTimeInMillis((long)maxDate * 1000);

        this.enforceMin = enforceMin;
        this.enforceMax = enforceMax;
        // Cleared so a plain pickDate never chains into a time dialog; showDateTimePicker sets it
        // again after this returns.
        this.timePending = false;
		this.callback = callback;
        this.title = title;

        // The listener fires only on changes, so currentDate is first set when the user moves the
        // picker or presses OK.
        datePicker = new DatePicker(M2ActiveClient.getInstance());
        datePicker.init(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
            new DateChangeListener(this));
        // block focus for the picker's child views
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        // instantiate the main dialog with the picker and custom listeners
        AlertDialog.Builder builder = new AlertDialog.Builder(M2ActiveClient.getInstance());
        // Cancelling with the back key closes the dialog with no callback, as the Cancel button
        // does.
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new OkClickListener(this));
        builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
        LinearLayout layout = new LinearLayout(M2ActiveClient.getInstance());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        builder.setView(layout);
        builder.setTitle(BidiText.toDisplayText(title));

        // display the dialog
        this.dialog = builder.create();
        dialog.show();
    }

    // ensure the new date is within the configured limits
    public void enforceLimits()
    {
        // currentDate sits at midnight, so a minimum of 14:00 on the picked day still counts as
        // later; the clamp then sets that same day, again at midnight, and stops. updateDate's
        // change event is ignored because updating is set.
        if (enforceMin && (currentDate.getTimeInMillis() < minDate.getTimeInMillis()))
        {
            int year = minDate.get(Calendar.YEAR);
            int month = minDate.get(Calendar.MONTH);
            int day = minDate.get(Calendar.DAY_OF_MONTH);
            datePicker.updateDate(year, month, day);
            setCurrentDate(year, month, day);
        }
        
        // Checked after the minimum, so if the bounds cross the maximum's day wins.
        if (enforceMax && (currentDate.getTimeInMillis() > maxDate.getTimeInMillis()))
        {
            int year = maxDate.get(Calendar.YEAR);
            int month = maxDate.get(Calendar.MONTH);
            int day = maxDate.get(Calendar.DAY_OF_MONTH);
            datePicker.updateDate(year, month, day);
            setCurrentDate(year, month, day);
        }
    }

    /*
     * Triggered by the Ok button on the date picker dialog
     * If we have a pending time picker, activate it.
     * Otherwise dismiss the dialog and report the picked date.
     */
    public void onDateConfirmed(DatePicker datePicker, int year, int month, int day)
    {
        // calendar holds the moment of confirmation and only feeds the time dialog's starting hour
        // and minute.
        GregorianCalendar calendar = new GregorianCalendar();
        // store the picked date, the time picker keeps it
        setCurrentDate(year, month, day);
        if (timePending)
            showTimePicker((int)(calendar.getTimeInMillis()/1000), title, 1, callback, true);
        else
        {
            // Dismissed before posting so the script's handler runs after the dialog is gone.
            dialog.dismiss();
            notifyDatePicked();
        }
    }

    /*
     * Call this to always have a "clean" currentDate instance
     * with only the date changed and time set at midnight
     */
    void setCurrentDate(int year, int month, int dayOfMonth)
    {
        currentDate.set(Calendar.YEAR, year);
        currentDate.set(Calendar.MONTH, month);
        currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        // MILLISECOND keeps its old value; notifyDatePicked's division by 1000 drops it.
        currentDate.set(Calendar.SECOND, 0);
    }

    public void showTimePicker(int currentValue, String title, int minuteInterval, LuaTable callback, boolean fixedDate)
    {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis((long)currentValue * 1000);

        // carry over the date unless already set
        if (!fixedDate)
        {
            currentDate.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            currentDate.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            currentDate.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        }

        // TimePickerDialog already handles its own OK/cancel buttons, it also has an onTimeSet() callback
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // true selects 24-hour mode; this handler is the OnTimeSetListener, so OK leads to
        // onTimeSet.
        dialog = new TimePickerDialog(M2ActiveClient.getInstance(), this, hour, minute, true);
        dialog.setTitle(title);
        // Replaces the callback, so a standalone pickTime reports to its own table.
        this.callback = callback;
        dialog.show();
    }

    // callback from the time picker dialog
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute)
    {
        // The time dialog closes itself on its button, so no dismiss is needed before reporting.
        currentDate.set(Calendar.HOUR_OF_DAY, hour);
        currentDate.set(Calendar.MINUTE, minute);
        currentDate.set(Calendar.SECOND, 0);
        timePending = false;
        notifyDatePicked();
    }

    public void showDateTimePicker(
        int currentDate, int minDate, boolean enforceMin, int maxDate, boolean enforceMax,
        String title, int minuteInterval, LuaTable callback)
    {
        showDatePicker(currentDate, minDate, enforceMin, maxDate, enforceMax, title, callback);
        // Must follow showDatePicker, which clears the flag; it is only read when OK is pressed,
        // so setting it after the dialog shows is enough.
        timePending = true;
    }

    public void dismissDialog()
    {
        // dialog stays null until the first picker is shown, so dismiss before that does nothing.
        if (dialog != null)
            dialog.dismiss();
    }

    private void notifyDatePicked()
    {
        // Sends three doubles, matching how script numbers arrive as Double: epoch seconds, hour
        // and minute; after pickDate alone hour and minute are both 0.
        postScriptEventArgs(callback, "datePicked", new Object[] {
            (double)(currentDate.getTimeInMillis() / 1000),
            (double)currentDate.get(Calendar.HOUR_OF_DAY),
            (double)currentDate.get(Calendar.MINUTE)
        });
    }

}
