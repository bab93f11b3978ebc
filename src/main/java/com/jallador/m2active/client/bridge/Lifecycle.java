package com.jallador.m2active.client.bridge;

/**
 * A soft keyboard observer registered with M2ActiveClient.registerSoftKeyboardObserver: onPause is
 * called when the keyboard shows and onResume when it hides.
 */
public interface Lifecycle {

	/**
	 * Called when the soft keyboard shows.
	 */
	void onPause();

	/**
	 * Called when the soft keyboard hides.
	 */
	void onResume();
}
