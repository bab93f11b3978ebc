/*
 * Fills in a notification's defaults: vibration when the audio manager says notifications should
 * vibrate, lights always, and a sound only when soundFile is given. The file name minus its
 * extension, such as "alert.mp3" giving "alert", is looked up as a raw resource. If it is found,
 * its android.resource URI is used; a missing resource or a name whose only dot is at the start
 * falls back to the default sound.
 */
package com.jallador.m2active.client.android;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

public class NotificationDefaults {

    public static void applyDefaults(Context ctx, Notification notify, String soundFile) {

        AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);

        // VIBRATE
        if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION)) {
            notify.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // LIGHTS
        notify.flags |= Notification.FLAG_SHOW_LIGHTS;
        notify.defaults |= Notification.DEFAULT_LIGHTS;

        // SOUND
        if (soundFile != null) {
            int lastDotPos = soundFile.lastIndexOf(".");
            int resId = 0;
            String resName = "";
            String packageName = ctx.getPackageName();
            if (lastDotPos > 0) {
                resName = soundFile.substring(0, lastDotPos);
                resId = ctx.getResources().getIdentifier(resName, "raw", packageName);
            }
            if (resId > 0) {
                notify.sound = Uri.parse("android.resource://" + packageName + "/raw/" + resName);
            } else {
                notify.defaults |= Notification.DEFAULT_SOUND;
            }
        }

    }

}
