/*
 * Application subclass that loads the AsyncTask class before the base onCreate, logs lifecycle
 * callbacks to standard output, and reacts to low-memory and trim-memory callbacks by asking the
 * HttpImageView service to release memory. The release happens only while an M2ActiveClient
 * instance exists.
 */
package com.jallador.m2active.client.httpimageview;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

import com.jallador.m2active.client.android.M2ActiveClient;

public class M2ActiveApp extends Application {

	@Override
	public void onCreate() {
		// Class.forName initializes the class, so its static setup runs here on the main thread; a
		// missing class is ignored and startup continues.
		try {
			// Loads the AsyncTask class before the rest of the application starts.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}
		super.onCreate();
		System.out.println("======> onCreate!!!!!!!");
	}

    @Override
    public void onLowMemory() {
    	super.onLowMemory();
		System.out.println("======> onLowMemory!!!!!!!");
    	// The release is skipped when no client instance exists.
    	if (M2ActiveClient.getInstance() != null)
    		HttpImageView.getService().releaseMemory();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
    public void onTrimMemory(int level) {
    	// Memory is released at every trim level, not just at the severe ones.
    	super.onTrimMemory(level);
		System.out.println("======> onTrimMemory(" + level + ")!!!!!!!");
    	if (M2ActiveClient.getInstance() != null)
    		HttpImageView.getService().releaseMemory();
    }

}
