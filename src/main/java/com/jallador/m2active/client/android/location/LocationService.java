/*
 * Wraps Android's LocationManager GPS provider as a lazily created singleton that passes results
 * to LocationCallback listeners. requestUpdates subscribes this object for GPS fixes and replays
 * the last known fix. Each fix from Android becomes a LocationData, sent either as a continuous
 * update or, when oneShot is set, as a single found event after updates are removed. Provider
 * enable, disable and status callbacks are reduced to states 0, 1 and 2 and broadcast to the same
 * listeners. The context comes from M2ActiveClient.initializedClient, which must be set before any
 * method that touches the system service.
 */
package com.jallador.m2active.client.android.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.jallador.m2active.client.android.M2ActiveClient;

import java.util.ArrayList;
import java.util.Iterator;

public class LocationService implements LocationListener {

	private static LocationService instance;
	/**
	 * Last state received or broadcast; onLocationChanged uses it to send a state 2 event only on
	 * the first fix after some other state.
	 */
	private int state;
	/**
	 * Cached only by removeUpdates; requestUpdates looks the manager up again on every call.
	 */
	private LocationManager locationManager;
	/**
	 * Set by LocationProvider.requestLocationOnce, then consumed and cleared by the next fix.
	 */
	public boolean oneShot = false;

	private LocationService() {

	}

	/**
	 * LocationCallback instances in registration order. The notify loops iterate this list
	 * directly, so a listener must not add listeners from inside a callback, or the iterator
	 * throws ConcurrentModificationException.
	 */
	private ArrayList listeners = new ArrayList();

	public static LocationService getInstance() {
		if (instance == null) {
			instance = new LocationService();
		}
		return instance;
	}

	public void addListener(LocationCallback listener) {
		listeners.add(listener);
	}

	/**
	 * As with this requestLocationUpdates overload, the calling thread needs a Looper for fixes to
	 * be delivered.
	 */
	public boolean requestUpdates() {
		boolean isAvailable = false;
		LocationManager lmm = (LocationManager) M2ActiveClient.initializedClient.getSystemService(Context.LOCATION_SERVICE);
		// The return value only reports whether GPS was enabled at this moment; registration below
		// happens regardless.
		if (lmm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			isAvailable = true;
		}

		LocationManager locMan = (LocationManager) M2ActiveClient.initializedClient.getSystemService(Context.LOCATION_SERVICE);
		// Asks for GPS fixes at most every 5000 ms with no minimum distance, delivered to
		// onLocationChanged on this singleton.
		locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, getInstance());
		Location lastLocation = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastLocation != null) {
			// Replays the cached fix synchronously, so listeners or a pending one-shot may be
			// notified before this method returns.
			onLocationChanged(lastLocation);
		}
		return isAvailable;
	}

	public void removeUpdates() {
		if (locationManager == null) {
			// Looked up lazily because nothing else stores the manager in this field.
			locationManager = ((LocationManager) M2ActiveClient.initializedClient.getSystemService(Context.LOCATION_SERVICE));
		}
		if (locationManager != null) {
			locationManager.removeUpdates(instance);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are ignored and send no notification.
		if (location != null) {
			LocationData data = new LocationData();
			data.setValid(true);
			data.setLongitude(location.getLongitude());
			data.setLatitude(location.getLatitude());
			data.setSpeed(location.getSpeed());
			data.setSpeedValid(location.hasSpeed());
			data.setAccuracy(location.getAccuracy());
			data.setDirection(location.getBearing());
			data.setDirectionValid(location.hasBearing());
			// Converts milliseconds to whole seconds, for example 1500 ms becomes 1.
			data.setTimestamp(location.getTime() / 1000);
			data.setAltitude(location.getAltitude());
			data.setAltitudeValid(location.hasAltitude());
			// A one-shot request stops GPS before notifying, so the found event fires once and
			// continuous listeners get no update for this fix.
			if (oneShot) {
				oneShot = false;
				removeUpdates();
				notifyLocationFound(data);
			} else {
				// The location goes out before the state change, so listeners see the fix first.
				notifyLocation(data);
				if (state != 2) {
					state = 2;
					notifyState(state);
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		state = 0;
		notifyState(state);
	}

	@Override
	public void onProviderEnabled(String provider) {
		state = 2;
		notifyState(state);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Android's status values 0, 1 and 2 are OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE and
		// AVAILABLE; other values are stored but not broadcast.
		state = status;
		switch (status) {
		case 0:
			notifyState(0);
			break;
		case 1:
			notifyState(1);
			break;
		case 2:
			notifyState(2);
			break;
		default: // Ignore for other values
			break;

		}
	}

	private void notifyState(int newState) {
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			LocationCallback listener = (LocationCallback) iter.next();
			listener.onStateChanged(newState);
		}
	}

	private void notifyLocation(LocationData data) {
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			LocationCallback listener = (LocationCallback) iter.next();
			listener.onLocationUpdated(data);
		}
	}

	private void notifyLocationFound(LocationData data) {
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			LocationCallback listener = (LocationCallback) iter.next();
			listener.onLocationFound(data);
		}
	}

	/**
	 * States 2 and 1 both count, so this is true whenever the provider query returned, whether GPS
	 * is enabled or not.
	 */
	public boolean isAvailable() {
		int currentState = getProviderState();
		return currentState == 2 || currentState == 1;
	}

	public boolean openSettings() {
		// Opens the system location source settings screen through the client context; the result
		// is true regardless of what the user does there.
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		M2ActiveClient.initializedClient.startActivity(intent);
		return true;
	}

	/**
	 * Returns 2 when GPS is enabled, 1 when it is disabled, and 0 when the query throws
	 * IllegalArgumentException.
	 */
	public int getProviderState() {
		int currentState = 0;
		LocationManager lmm = (LocationManager) M2ActiveClient.initializedClient.getSystemService(Context.LOCATION_SERVICE);		
		try {
		if (lmm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			currentState = 2;
		} else {
			currentState = 1;
		}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return currentState;
	}

}
