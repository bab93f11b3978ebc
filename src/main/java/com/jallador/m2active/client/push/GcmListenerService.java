/*
 * Turns incoming push messages into UI. onMessageReceived takes the "payload" string, and
 * processPushMessage parses it as JSON. When "aps" holds an "alert", showPushNotification either
 * starts M2ActiveClient directly or posts a status-bar notification whose tap starts it. Both
 * paths put the raw payload in the "pushMessagePayload" extra, and the static requestCode counter
 * is shared across every message.
 */
package com.jallador.m2active.client.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.NotificationDefaults;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    
    /**
     * Before the increment it serves as the pending-intent request code and after it as the
     * notification id, so the first notification uses code 0 with id 1 and the second uses code 1
     * with id 2.
     */
    private static int requestCode = 0;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Messages without a "payload" key are ignored.
        if (data.containsKey("payload")){
            String payload = data.getString("payload");
            processPushMessage(payload, this);
        }
    }

    /**
     * Public and given a context, so a payload string can also be processed from outside this
     * service; only an aps object that has an alert leads to display.
     */
    public void processPushMessage(String pushMessagePayload, Context context){
        try {
            JSONObject message = new JSONObject(pushMessagePayload);
            if(message.has("aps")){
                JSONObject aps = message.getJSONObject("aps");
                if(aps.has("alert")){
                    String sound = null;
                    if (aps.has("sound")) {
                        sound = aps.getString("sound");
                    }
                    // The alert is passed as a raw value because it may be a string or an object;
                    // sound stays null when absent.
                    showPushNotification(aps.get("alert"), pushMessagePayload, context, sound);
                }
                // The badge count is checked but not used.
                aps.has("badge");
            }
        } catch (JSONException e) {
            // Invalid JSON data, do nothing
        }

    }

    private void showPushNotification(Object alert, String pushMessagePayload, Context context, String sound) {

        try {
            String alertText;
            if(alert instanceof String){
                alertText = (String) alert;
            }else if (alert instanceof JSONObject){
                JSONObject jsonAlert = (JSONObject)alert;
                // An object alert must carry "body"; otherwise getString throws and the catch
                // below skips the notification.
                alertText = jsonAlert.getString("body");
            }else{
                alertText = "";
            }

            Intent intent = new Intent(this, M2ActiveClient.class);
            intent.putExtra("pushMessagePayload", pushMessagePayload);

            // While the activity is resumed the payload goes straight to it; NEW_TASK is required
            // to start an activity from a service context.
            if (M2ActiveClient.resumed) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                // Looks up the drawable named "icon" in the app package; getIdentifier returns 0
                // when no such resource exists.
                int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());

                long when = System.currentTimeMillis();
                PackageManager pm = this.getPackageManager();
                ApplicationInfo applicationInfo = null;
                try {
                    String packageName = this.getPackageName();
                    applicationInfo = pm.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }
               CharSequence contentTitle = applicationInfo.loadLabel(pm);
               // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so
               // the tap carries this payload.
               PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                Notification notification = new NotificationCompat.Builder(context)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(icon).setTicker(alertText)
                        .setWhen(when)
                        .setAutoCancel(true)
                        .setContentTitle(contentTitle)
                        .setContentText(alertText)
                        .build();

                // The sound name, possibly null, is handed to NotificationDefaults after the
                // notification is built.
                NotificationDefaults.applyDefaults(context, notification, sound);

                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                requestCode += 1;
                notificationManager.notify(requestCode, notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
