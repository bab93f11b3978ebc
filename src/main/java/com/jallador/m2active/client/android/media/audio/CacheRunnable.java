package com.jallador.m2active.client.android.media.audio;

/**
 * Runs the fill loop of a StreamPlayer on the worker thread.
 */
class CacheRunnable implements Runnable {

   CacheRunnable(StreamPlayer streamPlayer) {
      outer = streamPlayer;
   }

   final StreamPlayer outer;

   @Override
   public void run() {
      outer.fillCache();
   }
}
