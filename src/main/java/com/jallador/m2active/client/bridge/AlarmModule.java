/*
 * Exposes alarm scheduling to Lua scripts as the "AlarmManager" module, with setAlarm and
 * cancelAlarm. Scheduling builds a broadcast intent for AlarmBroadcastReceiver whose action is the
 * alarm identifier, with extras for sound, notification id, content and the app label as title. It
 * wraps the intent in a PendingIntent and hands it to the system AlarmManager. When an alarm comes
 * back through trigger or dismissAlarm, the closure the script assigned to its "alarm" field is
 * posted with the identifier. init must run before getInstance returns anything but null.
 */
package com.jallador.m2active.client.bridge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jallador.m2active.client.android.AlarmBroadcastReceiver;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.logging.LogDispatcher;

import java.util.Calendar;
import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

public class AlarmModule extends ScriptModule {

	private static final String TAG = AlarmModule.class.getSimpleName();

	private LuaClosure callback;

	private static AlarmModule instance = null;

	@Override
	protected String getModuleName() {
		return "AlarmManager";
	}

	public static AlarmModule getInstance() {
		return instance;
	}

	@Override
	protected boolean handleFunctionSet(String key, LuaClosure value) {

		// Keeps the closure assigned to the script's alarm field for trigger, and still hands the
		// assignment on to the base class.
		if ("alarm" == key) {
			callback = value;
		}

		return super.handleFunctionSet(key, value);
	}

	/**
	 * Order matters here: the class, names and functions are registered first, then the single
	 * instance is created and finished as the class value.
	 */
	public static final void init() {
		registerClass("AlarmManager", AlarmModule.class);
		registerName("alarm");
		defineFunction("setAlarm", new SetAlarmFunction());
		defineFunction("cancelAlarm", new CancelAlarmFunction());


		instance = new AlarmModule();
		finishClassValue(instance);
	}

	/**
	 * Schedules an alarm broadcast.
	 *
	 * @param identifier action of the alarm intent
	 * @param utcTime in milli seconds
	 * @param content notification content
	 */
	public static void scheduleAlarm(String identifier, long utcTime, String content, LuaTable config) {
		Context ctx = M2ActiveClient.getInstance().getApplicationContext();

		Intent broadcast = new Intent(ctx, AlarmBroadcastReceiver.class);

		// -- prepare sound for notification:
		putSoundExtra(broadcast, config);

		PackageManager pm = M2ActiveClient.getInstance().getPackageManager();
		ApplicationInfo ai = null;
	    try {
	    	ai = pm.getApplicationInfo(M2ActiveClient.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        CharSequence applicationName =ai.loadLabel(pm);

		broadcast.setAction(identifier);
		// Each scheduled alarm takes the next value of an in-memory static counter, so the first
		// alarm in a process gets 1.
		broadcast.putExtra("notificationID", ++notificationId);
		broadcast.putExtra("content", content);
		broadcast.putExtra("title", applicationName);

		// Request code 0 and FLAG_UPDATE_CURRENT make PendingIntents for the same receiver and
		// action match, since extras take no part in the match. Rescheduling an identifier
		// therefore replaces its extras instead of adding a second alarm.
		PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, broadcast, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(utcTime);

		AlarmManager alarmMan = (AlarmManager) M2ActiveClient.getInstance().getSystemService(Context.ALARM_SERVICE);
		// Any alarm already set for this identifier is cancelled before the new time is set.
		alarmMan.cancel(sender);

		// RTC_WAKEUP reads the time as wall-clock epoch milliseconds and wakes the device when it
		// fires.
		alarmMan.set(
				AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(),
				sender);
	}

	/**
	 * Cancels the alarm with the given identifier.
	 *
	 * @param identifier action of the alarm intent
	 */
	public static void cancelAlarm(String identifier) {
		Context ctx = M2ActiveClient.getInstance().getApplicationContext();

		Intent broadcast = new Intent(ctx, AlarmBroadcastReceiver.class);

		broadcast.setAction(identifier);

		// The intent matches the one built when scheduling (same receiver and action), so cancel
		// removes that identifier's pending alarm.
		PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, broadcast, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmMan = (AlarmManager) M2ActiveClient.getInstance().getSystemService(Context.ALARM_SERVICE);
		alarmMan.cancel(sender);
	}

	private static int notificationId = 0;

	public void trigger(String identifier) {

		LogDispatcher.logDebug(TAG, "Triggered Alarm with "+identifier);
		// The script's callback receives the alarm identifier as its single argument.
		postClosureWithArg(callback, identifier);
	}

	/**
	 * The user opened the notification of a fired alarm: the alarm reaches the script now.
	 */
	public void dismissAlarm(String identifier) {
		trigger(identifier);
	}

	// -- preparation of notification extras:
	private static void putSoundExtra(Intent intent, LuaTable config) {

		// With no config the extra is the literal string "null". A config without ANDROID_SOUND
		// adds no sound extra at all.
		if (null == config) {
			intent.putExtra("ANDROID_SOUND", "null");
		}
		else {
			Object obj = config.rawget("ANDROID_SOUND");
			if (null != obj) {
				intent.putExtra("ANDROID_SOUND", BaseLib.rawTostring(obj));
			}
		}
	}

	private static class SetAlarmFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			// Takes three or four arguments. The fourth, the config table, is optional.
			if (count != 3 && count != 4) {
				throw new RuntimeException("Incorrect number of arguments, expecting identifier, utcTime, content ( optional: config)");
			}
			final String identifier = (String) args.get(0);
			final Double utctime = (Double) args.get(1);
			final String content = (String) args.get(2);


			if (count == 4) {
				LuaTable config = (LuaTable) args.get(3);

				// The script passes seconds and they are converted to milliseconds, for example
				// 1.5 becomes 1500. The cast drops any fraction of a millisecond.
				scheduleAlarm(identifier, (long) (utctime * 1000.0), content, config);
			}
			else if (count == 3) {
				scheduleAlarm(identifier, (long) (utctime * 1000.0), content, null);
			}
			// Returns no values to Lua.
			return 0;
		}
	}

	private static class CancelAlarmFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int count) {
			if (count != 1) {
				throw new RuntimeException("Incorrect number of arguments, expecting identifier");
			}
			final String identifier = (String) args.get(0);

			AlarmModule.cancelAlarm(identifier);
			return 0;
		}
	}

}
