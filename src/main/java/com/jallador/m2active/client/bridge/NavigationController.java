package com.jallador.m2active.client.bridge;

/**
 * Told by AbstractRequest.reset when a request's state has been cleared. Requests are neither
 * pooled nor tracked, so nothing more happens. Package-private, so that it does not clash with the
 * view class android.ui.NavigationController.
 */
final class NavigationController {

	private NavigationController() {
	}

	/**
	 * Does nothing and keeps no reference to the request.
	 */
	static void onRequestReset(AbstractRequest request) {
	}
}
