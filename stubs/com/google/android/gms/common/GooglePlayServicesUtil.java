// Stand-in for Google Play services' availability check: the stand-in services are always there,
// so the answer is ConnectionResult.SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
