/*
 * Forwards taps on a marker's info window to the PoiMarker registered for that marker, whether
 * main or auxiliary, through notifyClicked; taps on markers that are not in MapView.markers are
 * ignored.
 */
package com.jallador.m2active.client.android.d.markers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
    final MapView mapView;

    InfoWindowClickListener( MapView mapView ) {
        this.mapView = mapView;
    }

    @Override
    public void onInfoWindowClick( Marker marker ) {
        PoiMarker poiMarker = (PoiMarker) this.mapView.markers.get( marker );
        if ( poiMarker != null )
            poiMarker.notifyClicked( );
    }
}
