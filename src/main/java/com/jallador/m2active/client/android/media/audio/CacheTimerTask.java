/*
 * A timer task that releases the given playback engine when it fires, then reports the track as
 * finished with the timeout stop reason.
 */
package com.jallador.m2active.client.android.media.audio;

import java.util.TimerTask;

class CacheTimerTask extends TimerTask {

   CacheTimerTask(AudioPlaybackEngine engine) {
      this.engine = engine;
   }

   final AudioPlaybackEngine engine;

   @Override
   public void run() {
      engine.release();
      engine.onTrackFinished(AudioPlaybackEngine.AUDIO_STOPREASON_TIMEOUT);
   }
}
