package com.jallador.m2active.client.android.media.audio;

import java.util.TimerTask;

/**
 * Timer task that tears down the engine and reports a track finish with reason code 4 when it
 * fires.
 */
class CacheTimerTask extends TimerTask {

   /**
    * Holds the engine it acts on; the task keeps no other state.
    */
   CacheTimerTask(AudioPlaybackEngine self) {
      this.self = self;
   }

   final AudioPlaybackEngine self;

   @Override
   public void run() {
      self.release();
      self.onTrackFinished(4);
   }
}
