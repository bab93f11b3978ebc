/*
 * Runnable for the worker thread started by StreamPlayer.play; it runs that player's fillCache.
 */
package com.jallador.m2active.client.android.media.audio;

class CacheRunnable implements Runnable {

   CacheRunnable(StreamPlayer streamPlayer) {
      player = streamPlayer;
   }

   final StreamPlayer player;

   @Override
   public void run() {
      player.fillCache();
   }
}
