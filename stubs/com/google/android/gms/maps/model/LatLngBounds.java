// Stand-in for Google Maps' LatLngBounds: holds the south-west and north-east corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    /**
     * There is no check here; the real LatLngBounds rejects a south-west latitude above the
     * north-east one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
