/*
 * Receives fixes, state changes and one-shot results from LocationService's listener list.
 */
package com.jallador.m2active.client.android.location;

public interface LocationCallback {

	void onLocationUpdated(LocationData data);

	void onStateChanged(int newState);

	void onLocationFound(LocationData data);

}
