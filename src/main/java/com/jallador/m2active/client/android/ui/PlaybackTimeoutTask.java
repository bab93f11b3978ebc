/*
 * Delayed check that reports a start timeout and logs an error when the widget's video still isn't
 * playing.
 */
package com.jallador.m2active.client.android.ui;

import com.jallador.m2active.logging.LogDispatcher;

class PlaybackTimeoutTask implements Runnable {
	final VideoWidget owner;
	PlaybackTimeoutTask(VideoWidget o) { owner = o; }
	
	@Override
	public void run() {
		if (!owner.videoView.isPlaying()) {
			owner.sendResult(4); // VIDEO_START_TIMEOUT
			LogDispatcher.logError(VideoWidget.TAG, "Video playback timeout");
		}
	}
}
