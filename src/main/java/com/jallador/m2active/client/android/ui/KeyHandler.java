/*
 * Routes key presses on the video view: Back stops playback, D-pad centre shows the controls for
 * 30 seconds, and other keys fall through unhandled.
 */
package com.jallador.m2active.client.android.ui;

import android.view.KeyEvent;
import android.view.View;

class KeyHandler implements View.OnKeyListener {
	final VideoWidget owner;
	KeyHandler(VideoWidget o) { owner = o; }
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			owner.stopVideo();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			owner.mediaController.show(30000);
		} else {
			handled = false;
		}
		return handled;
	}
}
