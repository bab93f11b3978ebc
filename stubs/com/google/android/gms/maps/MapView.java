// Stand-in for Google Maps' MapView: an empty FrameLayout, no map is drawn. getMap() gives the one
// GoogleMap object of this view, which holds markers, camera, listeners and settings.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMapOptions options;
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        this.options = options;
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * These lifecycle calls do nothing here, unlike the real MapView.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
