// Stand-in for Google Maps' GoogleMapOptions: holds the options given to a MapView.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    private boolean zoomControlsEnabled = true;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        return this;
    }
}
