/*
 * Tracks the device's connection type from Android connectivity broadcasts and pushes each change
 * to ConnectionTypeMonitor. Constructing it registers it for CONNECTIVITY_CHANGE on the
 * initialized client and as a lifecycle listener; destroy unregisters the broadcast receiver.
 * onReceive maps the broadcast to a code, 1 for no connection, 2 for mobile, 3 for WiFi and 0 for
 * other connected types, then asks the monitor to check every watched URL.
 */
package com.jallador.m2active.client.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jallador.m2active.client.android.LifecycleListener;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.logging.LogDispatcher;

public class ConnectivityReceiver extends BroadcastReceiver implements LifecycleListener {
	private static final String TAG = ConnectivityReceiver.class.getSimpleName();
	
	private final ConnectivityManager connectivityManager = ((ConnectivityManager)M2ActiveClient.initializedClient.getSystemService(
			Context.CONNECTIVITY_SERVICE));
	/**
	 * Starts at 0 (unknown) until the first broadcast is received.
	 */
	private int connectionType = 0;
	private final IntentFilter intentFilter = new IntentFilter();
	
	public ConnectivityReceiver() {
		this.intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		M2ActiveClient.initializedClient.registerReceiver(this, this.intentFilter);
		M2ActiveClient.getInstance().addLifecycleListener(this);
	}

	public int getConnectionType() {
		return this.connectionType;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (intentAction.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			// The noConnectivity extra decides first; otherwise the active network is queried, and
			// a missing or not yet connected network also counts as 1.
			boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
			if (noConnectivity) {
				this.connectionType = 1;
				ConnectionTypeMonitor.getInstance().checkConnectionChanges();
			} else {
				NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
				if ((networkInfo != null) && (networkInfo.isConnected())) {
					LogDispatcher.logWarning(TAG, "Connected");
					switch (networkInfo.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						connectionType = 3;
						break;
					case ConnectivityManager.TYPE_MOBILE:
						connectionType = 2;
						break;
					default:
						this.connectionType = 0;
					}
					ConnectionTypeMonitor.getInstance().checkConnectionChanges();
				} else {
					if (networkInfo != null) {
						LogDispatcher.logWarning(TAG, "The connection changed, but it seems the current connection is not yet fully connected ?\n Please report to with Appcore team if you see this warning.");
					}
					this.connectionType = 1;
					ConnectionTypeMonitor.getInstance().checkConnectionChanges();
				}
			}
		}
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void destroy() {
		M2ActiveClient.initializedClient.unregisterReceiver(this);
	}

	@Override
	protected void finalize() throws Throwable {
		M2ActiveClient.getInstance().removeLifecycleListener(this);
		super.finalize();
	}
}
