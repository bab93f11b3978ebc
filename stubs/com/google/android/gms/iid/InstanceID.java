// Stand-in for Google's InstanceID: no registration server is asked. getToken gives a stand-in
// token made from the app's package name and the sender id, so it is the same on every call for
// the same app and sender.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class InstanceID {
    private final String packageName;

    private InstanceID(String packageName) {
        this.packageName = packageName;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getPackageName());
    }

    /**
     * Scope and options are ignored here, unlike the real InstanceID, which issues a token per
     * sender and scope.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        return "stand-in-token:" + packageName + ":" + authorizedEntity;
    }
}
