/*
 * Backs a map view that Lua (Kahlua) scripts can use: registerTypes exposes a constructor and POI
 * functions, and each instance wraps a GoogleMapView in a frame with a transparent overlay on top.
 * POIs are placed as Google map markers and recorded in markers, keyed by Marker with the
 * PoiMarker as value, so the click listeners and the info-window adapter can map any marker back
 * to its POI. selectedPoi is the one shared selection; the Lua selection functions and the marker
 * and map click listeners all read and change it. Map lifecycle calls are forwarded by hand from
 * attach, show, pause, resume, detach, destroy and releaseResources. The resumed and destroyed
 * flags let show, detach and releaseResources call onResume, onPause and onDestroy only when
 * needed.
 */
package com.jallador.m2active.client.android.d.markers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.LifecycleListener;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.layout.DisposableRegistry;
import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.ui.LabelView;
import com.jallador.m2active.client.android.d.widgets.GoogleMapView;
import com.jallador.m2active.client.bridge.ImageManager;
import com.jallador.m2active.client.b.errors.ArgumentCountException;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.JavaFunction;

import java.util.HashMap;

/**
 * Implementation of the maps view.
 */
public class MapView extends BaseView implements LifecycleListener {
    private static final String TAG = MapView.class.getSimpleName( );

    /**
     * A POI with highlight options has two entries here, its main and its auxiliary marker, and
     * both point to the same PoiMarker.
     */
    HashMap markers = null;
    private GoogleMapView mapView;
    private boolean currentLocationVisible = false;
    private String currentLocationImage = null;
    /**
     * POI whose info window is open through selection, or null. It is package-visible so
     * MapClickListener and MarkerClickListener can change it.
     */
    PoiMarker selectedPoi = null;
    GoogleMap googleMap = null;
    /**
     * Point that show centres the camera on; moveTo replaces it.
     */
    private LatLng center = null;
    /**
     * Half the side, in metres, of the square that computeBounds builds around the camera target.
     */
    private double radius = 0.;
    /**
     * Set once onDestroy has been forwarded; attach then calls onCreate again before the view is
     * used.
     */
    private boolean destroyed = false;
    /**
     * True between a forwarded onResume and the next onPause or onDestroy; show and detach check
     * it so neither call is repeated.
     */
    private boolean resumed = false;

    private MapView( Coordinate center, double radius ) {
        this.center = new LatLng( center.latitude, center.longitude );
        this.radius = radius;
        this.markers = new HashMap( );
        // When no map is available at first, the Maps SDK is initialized and the map is fetched
        // again.
        if ( mapView.getMap( ) != null )
            googleMap = mapView.getMap( );
        else {
            MapsInitializer.initialize( M2ActiveClient.getInstance() );
            googleMap = mapView.getMap( );
        }
        if ( googleMap == null )
            LogDispatcher.logError( TAG, "Google Play Services is not available. Maps cannot be initialized." );
        // The adapter and the three listeners all work on this instance's markers and selectedPoi.
        this.googleMap.setInfoWindowAdapter( new InfoWindowAdapter( ) );
        this.googleMap.setOnMapClickListener( new MapClickListener( this ) );
        this.googleMap.setOnMarkerClickListener( new MarkerClickListener( this ) );
        this.googleMap.setOnInfoWindowClickListener( new InfoWindowClickListener( this ) );
    }

    /**
     * Calls between registerClass and commitClass define the script class: "new" through
     * "deselectPOI" are bound to the JavaFunction classes below. The two registered names become
     * properties served by lookupSpecial, handleBooleanSet and handleStringSet.
     */
    public static final void registerTypes( ) {
        registerClass( "MapView", LabelView.class );
        inheritClass( "View" );
        defineFunction( "new", new CreateMap( ) );
        defineFunction( "moveTo", new MoveTo( ) );
        defineFunction( "addPOI", new AddPoi( ) );
        defineFunction( "removePOI", new RemovePoi( ) );
        defineFunction( "selectPOI", new SelectPoi( ) );
        defineFunction( "deselectPOI", new DeselectPoi( ) );
        registerName( "showCurrentLocation" );
        registerName( "currentLocationImage" );
        MapsInitializer.initialize( M2ActiveClient.getInstance() );
        commitClass( );
    }

    @Override
    protected android.view.View createView( Context context ) {
        GoogleMapOptions options = new GoogleMapOptions( );
        options.zoomControlsEnabled( false );
        mapView = new GoogleMapView( M2ActiveClient.getInstance(), options, this );
        mapView.requestDisallowInterceptTouchEvent( true );
        // First lifecycle call forwarded to the map view; show later supplies onResume.
        mapView.onCreate( null );
        DisposableRegistry.getInstance( ).addDisposable( mapView, this );
        FrameLayout result = new FrameLayout( context );
        result.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        // transparent overlay placed on top of the map
        android.view.View eventTarget = new android.view.View( context );
        eventTarget.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        eventTarget.setBackgroundColor( Color.TRANSPARENT );
        // The overlay is added after the map so it lies above it in the frame.
        result.addView( mapView );
        result.addView( eventTarget );
        return result;
    }

    @Override
    protected String getModuleName( ) {
        return "MapView";
    }

    @Override
    protected Object lookupSpecial( String name ) {
        // showCurrentLocation returns the flag boxed as a Boolean; currentLocationImage is only
        // stored and returned, after a deprecation log.
        if ( name == "showCurrentLocation" )
            return this.currentLocationVisible;
        else if ( name == "currentLocationImage" ) {
            LogDispatcher.logDeprecated( name, LogDispatcher.Kinds.kindProperty, null );
            return this.currentLocationImage;
        } else
            return super.lookupSpecial( name );
    }

    @Override
    protected boolean handleBooleanSet( String key, boolean value ) {
        if ( key == "showCurrentLocation" ) {
            // Only a change of value is acted on here: true turns on the compass and the
            // my-location layer, false turns both off, and true reports the key as handled.
            // Setting the current value again falls through to the superclass.
            if ( value != this.currentLocationVisible ) {
                this.currentLocationVisible = value;
                if ( this.currentLocationVisible )
                    enableCurrentLocation( );
                else
                    disableCurrentLocation( );
                return true;
            } else
                return super.handleBooleanSet( key, value );
        } else {
            return super.handleBooleanSet( key, value );
        }
    }

    @Override
    protected boolean handleStringSet( String key, String value ) {
        if ( key == "currentLocationImage" ) {
            LogDispatcher.logDeprecated( key, LogDispatcher.Kinds.kindProperty, null );
            // The value is only stored for lookupSpecial; nothing in this class draws it.
            this.currentLocationImage = value;
            return true;
        } else
            return super.handleStringSet( key, value );
    }

    /**
     * The compass and the my-location layer are always switched together, here and in
     * disableCurrentLocation.
     */
    private void enableCurrentLocation( ) {
        googleMap.getUiSettings( ).setCompassEnabled( true );
        this.googleMap.setMyLocationEnabled( true );
    }

    private void disableCurrentLocation( ) {
        googleMap.getUiSettings( ).setCompassEnabled( false );
        this.googleMap.setMyLocationEnabled( false );
    }

    @Override
    public void pause( ) {
        this.mapView.onPause( );
        // The layer is turned off while currentLocationVisible keeps its value, so resume can turn
        // it back on.
        disableCurrentLocation( );
    }

    @Override
    public void resume( ) {
        this.mapView.onResume( );
        resumed = true;
        destroyed = false;
        if ( this.currentLocationVisible )
            enableCurrentLocation( );
    }

    @Override
    public void destroy( ) {
        this.mapView.onDestroy( );
        // Marks the view destroyed so attach calls onCreate again and releaseResources does not
        // call onDestroy a second time.
        destroyed = true;
        resumed = false;
    }

    @Override
    public void attach( ) {
        // Re-applies the location setting and re-creates a destroyed map view. It then subscribes
        // to app lifecycle events, so pause, resume and destroy reach this view only while it is
        // attached.
        if ( this.currentLocationVisible )
            enableCurrentLocation( );
        if ( destroyed ) {
            mapView.onCreate( null );
            destroyed = false;
        }
        M2ActiveClient.getInstance( ).addLifecycleListener( this );
        super.attach( );
    }

    @Override
    public void show( ) {
        // The camera moves only once the map view has a non-zero width, because a bounds-based
        // camera update needs the map's laid-out size; moveTo uses the same check.
        if ( mapView.getWidth( ) != 0 )
            moveCamera( center.latitude, center.longitude );
        if ( !resumed ) {
            mapView.onResume( );
            resumed = true;
        }
        super.show( );
    }

    @Override
    public void detach( ) {
        // Pauses only a resumed map, so a detach after pause or destroy does not pause it twice.
        if ( resumed ) {
            this.disableCurrentLocation( );
            this.mapView.onPause( );
            resumed = false;
        }
        M2ActiveClient.getInstance( ).removeLifecycleListener( this );
        super.detach( );
    }

    private static final class CreateMap implements JavaFunction {

        @Override
        public int call( LuaCallFrame args, int nArgs ) {
            // Lua "new(center, radius)" takes its arguments at 0 and 1 with no receiver. It pushes
            // one result: the new view, or nil when Play services is unavailable. Fewer than two
            // arguments throw.
            if ( nArgs >= 2 ) {
                int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable( M2ActiveClient.getInstance() );
                if ( playServicesStatus == ConnectionResult.SUCCESS ) {
                    Coordinate center = (Coordinate) args.get( 0 );
                    Double radius = (Double) args.get( 1 );
                    args.push( new MapView( center, radius ) );
                } else {
                    LogDispatcher.logWarning( TAG, "Google Play services is not available: connection result = " + playServicesStatus );
                    args.push( null );
                }
                return 1;
            } else {
                throw new ArgumentCountException( 2, nArgs, "center, radius" );
            }
        }
    }

    private static final class MoveTo implements JavaFunction {

        @Override
        public int call( LuaCallFrame args, int nArgs ) {
            if ( nArgs < 2 ) {
                throw new ArgumentCountException( 2, nArgs, "location, radius" );
            } else {
                // Receiver at 0, location at 1, radius at 2. While the map has zero width the
                // whole call is ignored, so center and radius keep their old values.
                MapView receiver = (MapView) args.get( 0 );
                if ( receiver.mapView.getWidth( ) != 0 ) {
                    Coordinate loc = (Coordinate) args.get( 1 );
                    Double radius = (Double) args.get( 2 );
                    receiver.center = new LatLng( loc.latitude, loc.longitude );
                    receiver.radius = radius;
                    receiver.moveCamera( loc.latitude, loc.longitude );
                }
                return 0;
            }
        }
    }

    private void moveCamera( double latitude, double longitude ) {
        // Uses the current radius field, so callers that change the radius must set it before this
        // call, as moveTo does.
        LatLngBounds bounds = computeBounds( latitude, longitude );
        googleMap.animateCamera( CameraUpdateFactory.newLatLngBounds( bounds, -1 ) );
    }

    /**
     * Builds a square of 2*radius metres in UTM around the point. With radius 500, southwest is
     * (easting-500, northing-500) and northeast is (easting+500, northing+500), in the point's
     * zone.
     */
    private LatLngBounds computeBounds( double lat, double lng ) {
        Object[] utmData = UtmConverter.toUtm( lat, lng );
        double northing = (Double) utmData[0];
        double easting = (Double) utmData[1];
        String zone = (String) utmData[2];

        // Both corners are converted back with the centre's zone, even when the square reaches
        // past that zone's edge.
        LatLng southwest = UtmConverter.toLatLng( zone, easting - radius, northing - radius );
        LatLng northeast = UtmConverter.toLatLng( zone, easting + radius, northing + radius );

        return new LatLngBounds( southwest, northeast );
    }

    private static final class AddPoi implements JavaFunction {

        @Override
        public int call( LuaCallFrame args, int nArgs ) {
            // nArgs counts the receiver, so two means the map view plus one POI.
            if ( nArgs != 2 ) {
                throw new ArgumentCountException( 1, nArgs, "POI" );
            } else {
                MapView mapView = (MapView) args.get( 0 );
                PoiMarker poi = (PoiMarker) args.get( 1 );
                Marker marker = mapView.googleMap.addMarker( poi.getOptions( ) );
                poi.setMarker( marker );
                mapView.markers.put( marker, poi );
                // The highlight marker is added hidden and registered to the same POI, so clicks
                // and info windows on either marker resolve to it.
                if ( poi.getHighlightOptions( ) != null ) {
                    Marker auxMarker = mapView.googleMap.addMarker( poi.getHighlightOptions( ) );
                    auxMarker.setVisible( false );
                    poi.setAuxMarker( auxMarker );
                    mapView.markers.put( auxMarker, poi );
                }
                return 0;
            }
        }
    }

    private static final class RemovePoi implements JavaFunction {

        @Override
        public int call( LuaCallFrame args, int nArgs ) {
            if ( nArgs != 2 ) {
                throw new ArgumentCountException( 1, nArgs, "POI" );
            } else {
                MapView mapView = (MapView) args.get( 0 );
                PoiMarker poi = (PoiMarker) args.get( 1 );
                // A null POI, or one whose markers are not registered here, is ignored, so
                // removing a POI twice does nothing.
                if ( poi != null ) {
                    Marker marker = poi.getMarker( );
                    Marker auxMarker = poi.getAuxMarker( );
                    if ( mapView.markers.containsKey( marker ) || mapView.markers.containsKey( auxMarker ) ) {
                        // The selection is cleared first so selectedPoi never refers to a removed
                        // POI.
                        if ( mapView.selectedPoi != null && mapView.selectedPoi.equals( poi ) ) {
                            poi.hideInfoWindow( true );
                            mapView.selectedPoi = null;
                        }
                        // Both keys leave markers before the map markers are removed, and the
                        // POI's main marker reference is then set to null.
                        if ( auxMarker != null ) {
                            mapView.markers.remove( auxMarker );
                            auxMarker.remove( );
                        }
                        mapView.markers.remove( marker );
                        marker.remove( );
                        poi.setMarker( null );
                    }
                }
                return 0;
            }
        }
    }

    private static final class SelectPoi implements JavaFunction {

        @Override
        public int call( LuaCallFrame args, int nArgs ) {
            if ( nArgs != 2 ) {
                throw new ArgumentCountException( 1, nArgs, "POI" );
            } else {
                MapView mapView = (MapView) args.get( 0 );
                PoiMarker poi = (PoiMarker) args.get( 1 );
                // The POI must have been added, because the position is read from its marker.
                LatLng location = poi.getMarker( ).getPosition( );
                if ( mapView.selectedPoi != null ) {
                    // Selecting the POI that is already selected does nothing, not even a camera
                    // move. When switching, the previous POI gets notifyStateChanged(0) and the
                    // new one shows its window; the camera then centres on it using the current
                    // radius.
                    if ( !mapView.selectedPoi.equals( poi ) ) {
                        mapView.selectedPoi.notifyStateChanged( 0 );
                        poi.showInfoWindow( true );
                        mapView.selectedPoi = poi;
                        mapView.moveCamera( location.latitude, location.longitude );
                    }
                } else {
                    poi.showInfoWindow( true );
                    mapView.selectedPoi = poi;
                    mapView.moveCamera( location.latitude, location.longitude );
                }
                return 0;
            }
        }
    }

    private static final class DeselectPoi implements JavaFunction {

        @Override
        public int call( LuaCallFrame args, int nArgs ) {
            if ( nArgs != 2 ) {
                throw new ArgumentCountException( 1, nArgs, "POI" );
            } else {
                MapView mapView = (MapView) args.get( 0 );
                PoiMarker poi = (PoiMarker) args.get( 1 );
                // The window is hidden whatever the selection is; the selection is cleared only
                // when it is this POI.
                poi.hideInfoWindow( true );
                if ( mapView.selectedPoi != null && mapView.selectedPoi.equals( poi ) )
                    mapView.selectedPoi = null;
                return 0;
            }
        }
    }

    @Override
    public void releaseResources( ) {
        // releaseImages runs once per map entry, so twice for a POI with an auxiliary marker; the
        // static bitmap cache in PoiMarker is cleared after.
        for ( Object item : markers.values( ) ) {
            PoiMarker poi = (PoiMarker) item;
            poi.releaseImages( );
        }
        PoiMarker.clearBitmapCache( );
        // onDestroy is skipped when destroy already forwarded it.
        if ( !destroyed ) {
            mapView.onDestroy( );
            destroyed = true;
            resumed = false;
        }
        super.releaseResources( );
    }

    /**
     * Inner class, so it reads the enclosing view's markers. Returning null from getInfoWindow
     * keeps the map's default frame and makes the map ask getInfoContents for the contents.
     */
    private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow( Marker marker ) {
            return null;
        }

        @Override
        public View getInfoContents( Marker marker ) {
            LinearLayout result = null;
            // A marker not in markers yields null, and the map then shows its default contents.
            PoiMarker poiMarker = (PoiMarker) markers.get( marker );
            if ( poiMarker != null ) {
                DisplayMetrics metrics = M2ActiveClient.getInstance( ).getResources( ).getDisplayMetrics( );
                // The 5 dp padding and 50 dp row height are converted to pixels and truncated: at
                // density 1.5 that gives 7 px (from 7.5) and 75 px.
                int padding = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, metrics );
                int height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 50, metrics );
                MarkerOptions options;
                // When an auxiliary marker exists, the title and snippet come from the highlight
                // options, whichever of the POI's two markers was tapped.
                if ( poiMarker.getAuxMarker( ) != null )
                    options = poiMarker.getHighlightOptions( );
                else
                    options = poiMarker.getOptions( );
                result = new LinearLayout( M2ActiveClient.getInstance() );
                result.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, height ) );
                // Left to right the row holds the optional auxiliary image, the label column with
                // weight 1 taking the remaining width, and the optional info image.
                result.setOrientation( LinearLayout.HORIZONTAL );
                LinearLayout labelLayout = new LinearLayout( M2ActiveClient.getInstance() );
                labelLayout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.f ) );
                labelLayout.setOrientation( LinearLayout.VERTICAL );
                // Title and snippet each take one line, cut at the end with an ellipsis. Either is
                // left out when null, so the column can be empty.
                if ( options.getTitle( ) != null ) {
                    SpannableString string = new SpannableString( options.getTitle( ) );
                    string.setSpan( new StyleSpan( Typeface.BOLD ), 0, string.length( ), 0 );
                    TextView title = new TextView( M2ActiveClient.getInstance() );
                    title.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.f ) );
                    title.setText( string );
                    title.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 18.f );
                    title.setTextColor( Color.BLACK );
                    title.setGravity( Gravity.CENTER_VERTICAL );
                    title.setEllipsize( TextUtils.TruncateAt.END );
                    title.setMaxLines( 1 );
                    labelLayout.addView( title );
                }
                if ( options.getSnippet( ) != null ) {
                    TextView detail = new TextView( M2ActiveClient.getInstance() );
                    detail.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.f ) );
                    detail.setText( options.getSnippet( ) );
                    detail.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 14.f );
                    detail.setTextColor( 0xFF999999 );
                    detail.setGravity( Gravity.CENTER_VERTICAL );
                    detail.setEllipsize( TextUtils.TruncateAt.END );
                    detail.setMaxLines( 1 );
                    labelLayout.addView( detail );
                }
                if ( poiMarker.getAuxiliaryInfoImageKey( ) != null ) {
                    ImageView auxiliaryInfo = new ImageView( M2ActiveClient.getInstance() );
                    auxiliaryInfo.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
                    auxiliaryInfo.setAdjustViewBounds( true );
                    auxiliaryInfo.setImageDrawable( ImageManager.getInstance( ).getDrawable( poiMarker.getAuxiliaryInfoImageKey( ) ) );
                    // Each image is padded only on its side facing the labels, giving 5 dp between
                    // image and text.
                    auxiliaryInfo.setPadding( 0, 0, padding, 0 );
                    result.addView( auxiliaryInfo, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
                }
                result.addView( labelLayout );
                if ( poiMarker.getInfoImageKey( ) != null ) {
                    ImageView infoImage = new ImageView( M2ActiveClient.getInstance() );
                    infoImage.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
                    infoImage.setAdjustViewBounds( true );
                    infoImage.setImageDrawable( ImageManager.getInstance( ).getDrawable( poiMarker.getInfoImageKey( ) ) );
                    infoImage.setPadding( padding, 0, 0, 0 );
                    result.addView( infoImage, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
                }
            }
            return result;
        }
    }
}
