/*
 * Reads the asset "m2active.key" and builds a key from it. Two header bytes give an offset and a
 * length, and each key byte is XORed with a constant. The method logs an error and returns null
 * when the asset is missing or the read fails.
 */
package com.jallador.m2active.client.security;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.bridge.AssetLoader;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

public class KeyLoader {
  private static final String tag = KeyLoader.class.getSimpleName();
  private static SecureRandom random = new SecureRandom();
  
  public byte[] loadKey() {
      byte[] key = null;
      InputStream keyStream = AssetLoader.openAsset("m2active.key");
      if (keyStream != null) {
          try {
              byte[] buffer = new byte[4096];
              keyStream.read(buffer);
              
              // read aei index
              int aeiOffset = 0xff & buffer[13];
              
              // read key length
              int keyLen = 0xff & buffer[26];
              
              // reconstruct key
              key = new byte[keyLen];
              for (int i = 0; i < keyLen; i++) {
                  // Both header bytes are unsigned and at most 255, so the highest index read is
                  // 1533, within the 4096-byte buffer. For example, offset 5 and length 16 read
                  // indices 1029 to 1044.
                  key[i] = (byte)(buffer[1024+aeiOffset+i] ^ 0xaa);
              }
          } catch (IOException e) {
              e.printStackTrace();
          }
      }

      if (key == null) {
          LogDispatcher.logError(tag, "Failed to load m2active.key");
      }

      return key;
  }
}
