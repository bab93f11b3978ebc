// Stand-in for Google Maps' UiSettings: holds the map's UI switches.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
    }
}
