/*
 * Starts the owning widget's playback when its thumbnail is tapped.
 */
package com.jallador.m2active.client.android.ui;

import android.view.View;

class ClickHandler implements View.OnClickListener {
	final VideoWidget owner;
	ClickHandler(VideoWidget o) { owner = o; }

	@Override
	public void onClick(View view) {
		owner.startPlayback();
	}
}
