package com.jallador.m2active.client.b.crypto;

/**
 * Holds key and IV byte arrays by reference; neither is copied or checked.
 */
public class KeyPair2 {
		byte[] keyBytes;
		byte[] ivBytes;

		public KeyPair2( byte[] keyBytes, byte[] ivBytes ) {
		this.keyBytes = keyBytes;
		this.ivBytes  = ivBytes;
	}
}
