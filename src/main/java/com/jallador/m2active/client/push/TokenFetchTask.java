/*
 * Fetches an instance ID token for the registrar's senderId off the main thread, stores it,
 * deletes the saved registration file and hands the token to onTokenChanged. Any exception on that
 * path, including ones onTokenChanged throws, becomes a register-token failure. senderId must be
 * loaded first, as register does.
 */
package com.jallador.m2active.client.push;

import android.os.AsyncTask;

import com.google.android.gms.iid.InstanceID;
import com.jallador.m2active.client.android.M2ActiveClient;

class TokenFetchTask extends AsyncTask<Void, Void, Void> {

    final PushRegistrar owner;

    TokenFetchTask(PushRegistrar owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            InstanceID instanceID = InstanceID.getInstance(M2ActiveClient.initializedClient);

            String token = instanceID.getToken(owner.senderId, "GCM", null);

            PushRegistrar.storeToken(M2ActiveClient.initializedClient, token);
            owner.deleteRegistration();
            owner.onTokenChanged(token);

        } catch (Exception e) {
            PushBridge.getInstance().notifyRegisterTokenFailed("Unexpected exception while retrieving google instanceID");
        }

        return null;
    }

}
