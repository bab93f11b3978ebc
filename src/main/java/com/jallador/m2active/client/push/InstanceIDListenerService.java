/*
 * On a token refresh the stored token is blanked, and registration reruns with the configured
 * service name right away only while the client activity is resumed.
 */
package com.jallador.m2active.client.push;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.AppConfig;

public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        PushRegistrar.clearToken(getApplicationContext());
        if (M2ActiveClient.resumed) {
            PushRegistrar.getInstance().register(AppConfig.getInstance().getServiceName());
        }
    }

}
