/*
 * Exposes a Google Maps marker to Lua scripts as the "POI" class, with the constants, property
 * names and "new" factory that registerType sets up. The factory builds MarkerOptions from a
 * Coordinate, a title and optional image and focus-image references, and decodes icons through a
 * static BitmapDescriptor cache that all instances share. Script reads and writes of title,
 * subtitle and anchors go to highlightOptions when a focus image was given, otherwise to options.
 * showInfoWindow and hideInfoWindow dereference marker, so setMarker must be called before them;
 * auxMarker is optional and, when set, is swapped in and out with marker. The handlers post
 * poiInfoImageClicked and poiStateChanged events to the script listener, and releaseImages drops
 * the image keys held by the instance.
 */
package com.jallador.m2active.client.android.d.markers;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.bridge.ImageManager;
import com.jallador.m2active.client.bridge.ScriptModule;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaTable;

import java.util.HashMap;

/**
 * A Lua-scriptable map marker
 * @see ScriptModule
 */
public class PoiMarker extends ScriptModule {

	private static final String TAG = PoiMarker.class.getSimpleName();
	
	/**
	 * Script anchors are stored inverted, so these are 1 - 0.5 = 0.5 and 1 - 0 = 1. With Maps'
	 * anchor convention this puts the icon's horizontal centre and bottom edge on the position.
	 */
	private static final float ANCHOR_CENTER = invertAnchor(0.5f);
	private static final float ANCHOR_EDGE = invertAnchor(0f);

	/**
	 * Maps ImageManager keys to decoded BitmapDescriptors and is shared by every PoiMarker.
	 * Entries stay until clearBitmapCache, because releaseImages drops keys only from
	 * ImageManager.
	 */
	private static HashMap bitmapCache = new HashMap();
	
	// key: ImageManager asset key
	private String iconKey = null;
	private String focusIconKey = null;

	/**
	 * Script table that receives poiInfoImageClicked and poiStateChanged events; null means
	 * notifyClicked does nothing.
	 */
	private LuaTable listener = null;
	
	private String auxiliaryInfoImageKey = null;
	private String infoImageKey = null;

	/**
	 * Created in the constructor, so it is never null afterwards. It always holds the position and
	 * carries the title only when no focus image was given.
	 */
	private MarkerOptions options = null;
	
	// only present if a focus image was given
	private MarkerOptions highlightOptions = null;
	
	/**
	 * Attached through setMarker; showInfoWindow and hideInfoWindow call it without a null check.
	 */
	private Marker marker = null;
	
	/**
	 * Optional second marker whose visibility toggleMarkerVisibility keeps opposite to marker's.
	 */
	private Marker auxMarker = null;
	
	/**
	 * Registers all script-callable methods and constants
	 */
	public static final void registerType() {
		
		registerClass("POI", PoiMarker.class);
		// These three numbers are the states that notifyStateChanged posts: 0 on hide, then 1 and
		// 2 on show.
		defineValue("UNSELECTED", Double.valueOf(0.0));
		defineValue("HIGHLIGHTED", Double.valueOf(1.0));
		defineValue("SELECTED", Double.valueOf(2.0));
		
		registerName("title");
		registerName("delegate");
		registerName("poiListener");
		registerName("anchorX");
		registerName("anchorY");
		
		registerName("leftCalloutImage");
		registerName("rightCalloutImage");
		
		registerName("infoImage");
		registerName("auxiliaryInfoImage");
		registerName("coordinate");
		

		defineFunction("new", new PoiFactory());

		commitClass();
	}
	

	/**
	 * Lua constructor taking coordinate, title and optional image and focusImage references. For
	 * example, three arguments give imageKey = frame.get(2) and focusImageKey = null, and two
	 * arguments give no icon at all.
	 */
	private static final class PoiFactory implements JavaFunction {
		@Override
		public int call(LuaCallFrame frame, int argCount) {
			if (argCount != 2 && argCount != 3 && argCount != 4) {
				// The expected count is reported as 4 for any rejected count, such as 1 or 5.
				throw new ArgumentCountException(4, argCount, "coordinate, title, [image [, focusImage]]");
			}
			
			// If Play services is unavailable, the script receives nil and a warning is logged, so
			// callers must check the result.
			int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(M2ActiveClient.initializedClient);
			
			if (playServicesStatus == ConnectionResult.SUCCESS) {
				// Arguments are cast directly, so a wrong type raises ClassCastException.
				Coordinate coordinate = (Coordinate) frame.get(0);
			
				LatLng position = new LatLng(coordinate.latitude, coordinate.longitude);
				String title = (String) frame.get(1);
				
				String focusImageKey = argCount == 4 ? (String) frame.get(3) : null;
				
				String imageKey = argCount > 2 ? (String) frame.get(2) : null;
				
				PoiMarker instance = new PoiMarker(position, title, imageKey, focusImageKey);
				
				frame.push(instance);
			} else {
				LogDispatcher.logWarning(TAG, "Google Play services is not available: connection result = " + playServicesStatus);
				
				frame.push(null);
			}
			
			// Exactly one value, the instance or nil, is left on the frame.
			return 1;
		}
	}
	
	/**
	 * Constructor
	 * @param position
	 * @param title
	 * @param image An image reference, resolved to a key by ImageManager
	 * @param focusImage An image reference, resolved to a key by ImageManager
	 */
	public PoiMarker(LatLng position, String title, Object image, Object focusImage) {
		// Only the position is set here. The icon, anchor and title are added below depending on
		// which images were passed.
		options = new MarkerOptions().position(position);
		
		if (image != null) {
			// cache the key for use in releaseImages();
			iconKey = ImageManager.getInstance().getKey(image);
			
			// A cache miss decodes the bitmap cached by ImageManager and stores it, so later
			// markers with the same key reuse one descriptor.
			BitmapDescriptor icon = (BitmapDescriptor) bitmapCache.get(iconKey);
			
			if (icon == null) {				
				icon = BitmapDescriptorFactory.fromBitmap(
					ImageManager.getInstance().getCachedImage(iconKey).getBitmap());
				
				bitmapCache.put(iconKey, icon);
			}
			
			// set the icon and anchor
			options.icon(icon).anchor(ANCHOR_CENTER, ANCHOR_EDGE);
		}
		
		if (focusImage != null) {
			focusIconKey = ImageManager.getInstance().getKey(focusImage);
		
			BitmapDescriptor focusIcon = (BitmapDescriptor) bitmapCache.get(focusIconKey);
			
			if (focusIcon == null) {
				focusIcon = BitmapDescriptorFactory.fromBitmap(
					ImageManager.getInstance().getCachedImage(focusIconKey).getBitmap());
			
				bitmapCache.put(focusIconKey, focusIcon);
			}
			
			// The focus marker starts hidden and takes the title, and subtitle and anchor writes
			// go here too, so these properties live on one options object.
			highlightOptions = new MarkerOptions().title(title).position(position)
					.anchor(ANCHOR_CENTER, ANCHOR_EDGE)
					.icon(focusIcon)
					.visible(false);
		} else {
			// Without a focus image the title belongs on the main options, which then serve all
			// property reads and writes.
			options.title(title);
		}
	}

	@Override
	protected String getModuleName() {
		return "POI";
	}
	
	@Override
	protected Object lookupSpecial(String name) {
		Object value;
		// Title, subtitle and anchor are read from the options that handleStringSet and
		// handleDoubleSet write them to.
		MarkerOptions opt = (highlightOptions != null ? highlightOptions : options);
		
		if (name == "title") {
			value = opt.getTitle();
		} else if (name == "delegate") {
			LogDispatcher.logDeprecated(name, LogDispatcher.Kinds.kindProperty, "poiListener");
			value = listener;
		} else if (name == "poiListener") {
			value = listener;
		} else if (name == "anchorX") {
			// The stored anchor is inverted back to the script's value. The default bottom anchor
			// V = 1.0 therefore reads as anchorY 0.0.
			value = (double)(invertAnchor(opt.getAnchorU()));
		} else if (name == "anchorY") {
			value = (double)(invertAnchor(opt.getAnchorV()));
		} else if (name == "leftCalloutImage") {
			LogDispatcher.logDeprecated(name, LogDispatcher.Kinds.kindProperty, "auxiliaryInfoImage");
			value = auxiliaryInfoImageKey;
		} else if (name == "rightCalloutImage") {
			LogDispatcher.logDeprecated(name, LogDispatcher.Kinds.kindProperty, "infoImage");
			value = infoImageKey;
		 } else if (name == "mainImage") {
			// Read-only alias that returns the same key as infoImage.
			value = infoImageKey;
		} else if (name == "auxiliaryInfoImage") {
			value = auxiliaryInfoImageKey;
		} else if (name == "coordinate") {
			// Position always comes from options. The new Coordinate is a copy, so changing it in
			// a script does not move the marker.
			LatLng position = options.getPosition();
			Coordinate coordinate = new Coordinate();
			coordinate.latitude = position.latitude;
			coordinate.longitude = position.longitude;
			value = coordinate;
		} else if (name == "subtitle") {
			value = opt.getSnippet();
		} else {
			value = super.lookupSpecial(name);
		}
		
		return value;
	}
	
	@Override
	protected boolean handleDoubleSet(String key, double value) {
		boolean handled = true;
		
		MarkerOptions opt = (highlightOptions != null ? highlightOptions : options);
		
		// Each axis is inverted and the other axis is kept. For example, anchorX = 0.25 stores U =
		// 0.75.
		if (key == "anchorX") {
			opt.anchor(invertAnchor((float) value), opt.getAnchorV());
		} else if (key == "anchorY") {
			opt.anchor(opt.getAnchorU(), invertAnchor((float) value));
		} else {
			handled = super.handleDoubleSet(key, value);
		}
		
		return handled;
	}
	
	@Override
	protected boolean handleStringSet(String key, String value) {
		boolean handled = true;
		
		MarkerOptions opt = (highlightOptions != null ? highlightOptions : options);
		
		if (key == "title") {
			opt.title(value);
		} else if (key == "subtitle") {
			opt.snippet(value);
		} else if (key == "rightCalloutImage") {
			LogDispatcher.logDeprecated(key, LogDispatcher.Kinds.kindProperty, "infoImage");
			infoImageKey = ImageManager.getInstance().getKey(value);
		} else if (key == "leftCalloutImage") {
			LogDispatcher.logDeprecated(key, LogDispatcher.Kinds.kindProperty, "auxiliaryInfoImage");
			auxiliaryInfoImageKey = ImageManager.getInstance().getKey(value);
		} else if (key == "infoImage") {
			infoImageKey = ImageManager.getInstance().getKey(value);
		} else if (key == "auxiliaryInfoImage") {
			auxiliaryInfoImageKey = ImageManager.getInstance().getKey(value);
		} else {
			handled = super.handleStringSet(key, value);
		}
		
		return handled;
	}
	
	@Override
	protected boolean handleObjectSet(String key, Object value) {
		boolean handled = true;
		
		if (key == "delegate") {
			LogDispatcher.logDeprecated(key, LogDispatcher.Kinds.kindProperty, "poiListener");
			// Any non-table value raises ClassCastException.
			listener = (LuaTable) value;
		} else if (key == "poiListener") {
			listener = (LuaTable) value;
		} else {
			handled = super.handleObjectSet(key, value);
		}
		
		return handled;
	}
	
	/**
	 * Only fires when a listener is set. The listener's __index table, when present, is searched
	 * for the deprecated callback name.
	 */
	public void notifyClicked() {						
		if (listener != null) {
			Object[] arguments = { this };			
			
			/*
			 * Work-around for apps still using deprecated function callback name,
			 * we query for the deprecated function name and if it exists we dispatch
			 * using the deprecated name and log deprecation error...
			 */
			
			LuaTable meta = (LuaTable) listener.rawget("__index");
			
			// With no __index table the loop is skipped and only the current callback name is
			// posted.
			Object[] keys = meta != null ? meta.keys() : new Object[0];
			
			for (int i = 0; i < keys.length; i++) {
				if (keys[i].equals("poiRightCalloutImageClicked")) {
					LogDispatcher.logDeprecated((String) keys[i], LogDispatcher.Kinds.kindCallback, "poiInfoImageClicked");
					
					// When the deprecated name exists, both events are posted: this one and
					// poiInfoImageClicked below.
					postScriptEventArgs(listener, "poiRightCalloutImageClicked", arguments);
				}
			}
			
			postScriptEventArgs(listener, "poiInfoImageClicked", arguments);
		}
	}

	public void setMarker(Marker value) {
		marker = value;
	}
	
	public void setAuxMarker(Marker value) {
		auxMarker = value;
	}
	
	public MarkerOptions getOptions() {
		return options;
	}

	public MarkerOptions getHighlightOptions() {
		return highlightOptions;
	}

	public Marker getMarker() {
		return marker;
	}
	
	public Marker getAuxMarker() {
		return auxMarker;
	}
	
	public String getInfoImageKey() {
		return infoImageKey;
	}
	
	public String getAuxiliaryInfoImageKey() {
		return auxiliaryInfoImageKey;
	}
	
	public void notifyStateChanged(int newState) {
		// The state is boxed as a Double because Lua numbers are doubles; the values match the
		// constants from registerType.
		Object[] arguments = { this, Double.valueOf(newState) };			
		postScriptEventArgs(listener, "poiStateChanged", arguments);
	}
	
	public void showInfoWindow(boolean notifyStateChanged) {
		// Visibility is swapped before the window is shown, so the window opens on whichever
		// marker is now visible.
		toggleMarkerVisibility();
		
		if (auxMarker != null) {
			// need to hide and show aux marker to get the info window to show...
			marker.hideInfoWindow();
			
			auxMarker.showInfoWindow();
		} else {
			marker.showInfoWindow();
		}
		
		if (notifyStateChanged) {
			// highlighted (1), then selected (2)
			notifyStateChanged(1);
			notifyStateChanged(2);
		}
	}
	
	public void hideInfoWindow(boolean notifyStateChanged) {
		// A second toggle restores the visibility state from before showInfoWindow, so show and
		// hide calls must stay paired.
		toggleMarkerVisibility();
		
		if (auxMarker != null) {
			auxMarker.hideInfoWindow();
		}
		
		marker.hideInfoWindow();
		
		if (notifyStateChanged) {
			// unselected
			notifyStateChanged(0);
		}
	}
	
	/**
	 * Does nothing without auxMarker; otherwise it swaps which of the two is visible. For example,
	 * a hidden aux marker becomes visible and marker is hidden.
	 */
	private void toggleMarkerVisibility() {
		if (auxMarker != null) {
			if (auxMarker.isVisible()) {
				marker.setVisible(true);
				auxMarker.setVisible(false);
			} else {
				auxMarker.setVisible(true);
				marker.setVisible(false);
			}
		}
	}
	
	/**
	 * Inverting twice returns the original value, so one function serves both writing and reading
	 * anchors.
	 */
	private static float invertAnchor(float anchor) {
		return 1.f - anchor;
	}
	
	
	/**
	 * Any of these keys may be null when the matching image was never set. Entries in bitmapCache
	 * are not removed.
	 */
	public void releaseImages() {
		ImageManager images = ImageManager.getInstance();

		// remove references to generated map images
		images.dropImage(iconKey);
		images.dropImage(focusIconKey);
				
		// and remove references to info window images cached in ImageManager
		images.dropImage(auxiliaryInfoImageKey);
		images.dropImage(infoImageKey);
	}


	/**
	 * Empties the cache for all markers, so the next constructor decodes icons again.
	 */
	static void clearBitmapCache() {
		bitmapCache.clear();
	}
}
