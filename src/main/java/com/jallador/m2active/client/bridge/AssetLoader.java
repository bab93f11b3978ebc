package com.jallador.m2active.client.bridge;

import com.jallador.m2active.client.android.M2ActiveClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens files packaged in the application's assets.
 */
public final class AssetLoader {

	private AssetLoader() {
	}

	/**
	 * Opens the asset with the given name. A leading "/" is ignored, so "/config.properties" and
	 * "config.properties" are the same asset. Returns null when there is no such asset, or no
	 * activity to read it from yet.
	 */
	public static InputStream openAsset(String name) {
		// Null until the client instance exists, so an asset cannot be opened that early.
		M2ActiveClient client = M2ActiveClient.getInstance();
		if (client == null) {
			return null;
		}
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		try {
			// The caller owns the returned stream and must close it.
			return client.getAssets().open(name);
		} catch (IOException e) {
			return null;
		}
	}
}
