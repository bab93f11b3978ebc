/*
 * Forwards each alarm broadcast's action to AlarmModule while M2ActiveClient.resumed is true;
 * otherwise it posts a system notification that reopens M2ActiveClient with the action in the
 * "alarmAlertID" extra. The title, text, notification id and sound are all read from the
 * broadcast's extras.
 */
package com.jallador.m2active.client.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.jallador.m2active.client.bridge.AlarmModule;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String tag = AlarmBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
        if (M2ActiveClient.resumed) {
            AlarmModule.getInstance().trigger(intent.getAction());
        } else {
			Intent notificationIntent = new Intent(context, M2ActiveClient.class);
            notificationIntent.putExtra("alarmAlertID", intent.getAction());
			// Each notification intent gets a distinct action, so PendingIntent.getActivity with
			// request code 0 and flags 0 does not match an earlier pending intent and hand back
			// its stale extras.
			notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			final int iconID = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());

		long when = System.currentTimeMillis();
		final String content = intent.getExtras().getString("content");
		String title = intent.getExtras().getString("title");
		final int notificationID = intent.getExtras().getInt("notificationID");
		final String sound = intent.getExtras().getString("ANDROID_SOUND");
		Notification notification;

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setContentIntent(contentIntent)
			.setSmallIcon(iconID)
			.setTicker(content)		//tickerText
			.setWhen(when)
			.setAutoCancel(true)
			.setContentTitle(title)
			.setContentText(content);

		notification = builder.build();
		// The sound extra is compared with the literal text "null"; that value skips
		// NotificationDefaults.
		if(!sound.equals("null")){
			NotificationDefaults.applyDefaults(context, notification, sound);
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Posting again with an existing notificationID replaces that notification.
		manager.notify(notificationID, notification);
    }
  }
}
