/*
 * Plays an InputStream by copying it in chunks into two cache files that take turns, each played
 * by its own MediaPlayer. play stores the stream and starts a worker thread that runs fillCache.
 * Each fillCache pass fills the idle file and prepares the idle player on it. It starts that
 * player when the current one is near its end, then swaps files and players and calls itself again
 * until the stream runs out or playing is cleared. stop ends playback and deletes both files, and
 * onCompletion passes the end on once the stream is finished.
 */
package com.jallador.m2active.client.android.media.audio;

import android.media.MediaPlayer;

import com.jallador.m2active.client.android.M2ActiveClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamPlayer implements MediaPlayer.OnCompletionListener {

   /**
    * Stores the stream for fillCache and starts the worker thread; a second call while playing
    * throws IllegalStateException.
    */
   public void play(InputStream inputStream) {
      assert inputStream != null;

      source = inputStream;
      if (playing) {
         throw new IllegalStateException("Already playing");
      }

      playing = true;

      worker = new Thread(new CacheRunnable(this));
      worker.start();
   }

   /**
    * Runs on the worker thread. Each call fills and hands over one file, and the recursive call at
    * the end handles the next chunk of the stream.
    */
   final void fillCache() {
      try {
         int read = 0;

         long startTime = System.currentTimeMillis();

         OutputStream streamToNext = new FileOutputStream(secondFile);

         // Almost no time has passed since startTime here, so this begins equal to fastStart. The
         // first pass then stops at prebufferLimit bytes so playback can begin early, and later
         // passes go up to maxCacheSize.
         boolean fastInitialLoad = fastStart && System.currentTimeMillis() - startTime < 20000;
         int howFar = fastInitialLoad ? prebufferLimit : maxCacheSize;

         int howMuchToGoUntilFill = 30;

         if (playing) {
            // While fastInitialLoad is true, the short-circuit skips querying currentPlayer, which
            // has no data on the first pass. Otherwise filling stops once the current track has no
            // more than howMuchToGoUntilFill ms left, or the file reaches howFar.
            while ((fastInitialLoad || currentPlayer.getDuration() - currentPlayer.getCurrentPosition() > howMuchToGoUntilFill) && secondFile.length() < howFar) {
               byte[] bytes = new byte[bufferSize];
               read = source.read(bytes);

               int bytesInBuffer;
               if (read > 0) {
                  bytesInBuffer = read;

                  // Keeps reading until the buffer is full or the stream returns nothing more, so
                  // a short read does not end the pass.
                  while (bytes.length > bytesInBuffer && read > 0) {
                     read = source.read(bytes, bytesInBuffer, bytes.length - bytesInBuffer);
                     if (read > 0) bytesInBuffer += read;
                  }
               }
               else bytesInBuffer = read;

               read = bytesInBuffer;
               if (read <= 0) break;
               streamToNext.write(bytes);
               fastInitialLoad = fastStart && System.currentTimeMillis() - startTime < 20000;

               // The threshold grows with the file size; at 200000 bytes it is 200000 / 5000 + 30
               // = 70 ms of remaining time.
               howMuchToGoUntilFill = (int) (secondFile.length() / 5000) + 30;
            }

            streamToNext.close();

            FileInputStream newSource = new FileInputStream(secondFile);

            nextPlayer.reset();
            nextPlayer.setDataSource(newSource.getFD());
            nextPlayer.prepare();

            // If we had a fast start, then we can start immediately, otherwise wait until the current track has a little left.
            if (!fastStart) {
               // Sleeps until about 2 ms before the current track ends. stop interrupts the
               // worker, which cuts this sleep short.
               try {
                  int millisecondsUntilStart = currentPlayer.getDuration() - currentPlayer.getCurrentPosition() - 2;
                  if (millisecondsUntilStart > 1) {
                     Thread.sleep(millisecondsUntilStart);
                  }
               } catch (InterruptedException e) {
               }
            }

            if (playing) nextPlayer.start();
            fastStart = false;

            // After the swap, the next pass writes into the file the previous player used, and
            // currentPlayer is the one now playing.
            File tempFileName = secondFile;
            secondFile = firstFile;
            firstFile = tempFileName;

            MediaPlayer temp = nextPlayer;
            nextPlayer = currentPlayer;
            currentPlayer = temp;
         }

         // A read of zero or less means the stream ended, which lets onCompletion report the end.
         // If playing was already false, read stays 0 and this path is taken too.
         if (read <= 0) {
            finished = true;
         }
         else if (playing) {
            fillCache();
         }
      }
      catch (IOException e) {
         // An I/O failure is reported as a completion with a null player.
         if (listener != null) listener.onCompletion(null);
      }
   }

   public void stop() {
      // Cleared first so that the fill loop and the start check in fillCache stop acting.
      playing = false;
      currentPlayer.stop();
      worker.interrupt();
      firstFile.delete();
      secondFile.delete();
   }

   public StreamPlayer() {
      // The cache files have fixed names in the app cache dir, so leftovers from an earlier run
      // are deleted below. Both players report completion to this object.
      firstFile = new File(M2ActiveClient.getInstance().getCacheDir(), "first");
      firstFile.deleteOnExit();

      secondFile = new File(M2ActiveClient.getInstance().getCacheDir(), "second");
      secondFile.deleteOnExit();

      currentPlayer = new MediaPlayer();
      nextPlayer = new MediaPlayer();
      currentPlayer.setOnCompletionListener(this);
      nextPlayer.setOnCompletionListener(this);
      if (firstFile.exists()) firstFile.delete();
      if (secondFile.exists()) secondFile.delete();
   }

   @Override
   public void onCompletion(MediaPlayer mediaPlayer) {
      // Completion reaches the listener only after fillCache has marked the stream as finished.
      if (finished && listener != null) {
         playing = false;
         listener.onCompletion(null);
         firstFile.delete();
         secondFile.delete();
      }

      // After the latest swap, firstFile names the file given to the player most recently started.
      firstFile.delete();
   }

   private File firstFile;
   private File secondFile;

   private MediaPlayer currentPlayer;
   private MediaPlayer nextPlayer;

   private MediaPlayer.OnCompletionListener listener;
   private InputStream source;
   private Thread worker;
   private int bufferSize = 512;

   private int prebufferLimit = 200000;
   private int maxCacheSize = 1000000;

   private boolean fastStart = true;
   private boolean finished = false;
   private boolean playing = false;
}
