package com.jallador.m2active.client.android.media;

/**
 * Empty class kept for the package.
 */
class PackageMarker {
	// Intentionally empty.
}
