// Stand-in for Google's InstanceIDListenerService: a plain Service whose subclass is told in
// onTokenRefresh that the token changed. No push connection exists, so nothing calls it except a
// test or the app itself.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    public abstract void onTokenRefresh();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
