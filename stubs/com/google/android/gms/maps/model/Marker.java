// Stand-in for Google Maps' Marker: a marker on the stand-in GoogleMap, holding a copy of the
// options it was added with, its visibility and whether its info window is open; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> holder;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private boolean visible;
    private boolean infoWindowShown;

    /**
     * Used by the stand-in GoogleMap.addMarker; the marker adds itself to, and on remove() leaves,
     * the map's marker list.
     */
    public Marker(MarkerOptions options, List<Marker> holder) {
        this.holder = holder;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.visible = options.visible;
        holder.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void remove() {
        infoWindowShown = false;
        holder.remove(this);
    }
}
