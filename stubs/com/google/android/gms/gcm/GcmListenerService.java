// Stand-in for Google Cloud Messaging's GcmListenerService: a plain Service whose subclass receives
// push messages in onMessageReceived. No push connection exists, so nothing calls it except a test
// or the app itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
