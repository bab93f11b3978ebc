// Stand-in for Google Maps' MapsInitializer: records that initialisation was asked for; there is
// no map renderer to start.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static boolean initialized;

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
