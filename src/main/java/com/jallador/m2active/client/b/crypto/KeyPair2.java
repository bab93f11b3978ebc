package com.jallador.m2active.client.b.crypto;

/**
 * Holds the private and public key bytes by reference; neither is copied or checked.
 */
public class KeyPair2 {
		byte[] privateKey;
		byte[] publicKey;

		public KeyPair2( byte[] privateKey, byte[] publicKey ) {
		this.privateKey = privateKey;
		this.publicKey  = publicKey;
	}
}
