/*
 * Handles taps on map markers: it resolves the tapped marker to its POI, updates MapView's shared
 * selection, and animates the camera to the marker.
 */
package com.jallador.m2active.client.android.d.markers;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
    final MapView mapView;

    MarkerClickListener( MapView mapView ) {
        this.mapView = mapView;
    }

    @Override
    public boolean onMarkerClick( Marker marker ) {
        // True is returned for every tap, even on an unregistered marker, which consumes the event
        // so the map's default info window and camera move do not run.
        boolean result = true;
        PoiMarker poiMarker = (PoiMarker) this.mapView.markers.get( marker );
        if ( poiMarker != null ) {
            if ( this.mapView.selectedPoi == null ) {
                poiMarker.showInfoWindow( true );
                this.mapView.selectedPoi = poiMarker;
            } else {
                // Tapping the selected POI again hides and reshows its window with false instead
                // of true, and keeps it selected.
                if ( this.mapView.selectedPoi.equals( poiMarker ) ) {
                    this.mapView.selectedPoi.hideInfoWindow( false );
                    poiMarker.showInfoWindow( false );
                } else {
                    this.mapView.selectedPoi.hideInfoWindow( true );
                    poiMarker.showInfoWindow( true );
                    this.mapView.selectedPoi = poiMarker;
                }
            }
            this.mapView.googleMap.animateCamera( CameraUpdateFactory.newLatLng( marker.getPosition( ) ) );
        }
        return result;
    }
}
