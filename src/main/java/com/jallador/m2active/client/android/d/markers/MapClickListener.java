/*
 * Clears the POI selection when empty map area is tapped: the selected POI's info window is hidden
 * with true and MapView.selectedPoi is reset, so the next marker tap starts a fresh selection.
 */
package com.jallador.m2active.client.android.d.markers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class MapClickListener implements GoogleMap.OnMapClickListener {
    final MapView mapView;

    MapClickListener( MapView mapView ) {
        this.mapView = mapView;
    }

    @Override
    public void onMapClick( LatLng latLng ) {
        if ( this.mapView.selectedPoi != null ) {
            this.mapView.selectedPoi.hideInfoWindow( true );
            this.mapView.selectedPoi = null;
        }
    }
}
