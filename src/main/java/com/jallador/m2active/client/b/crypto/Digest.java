/*
 * Wraps a java.security.MessageDigest chosen by algorithm name: bytes are fed in through update,
 * then digestInto copies the hash out and resets the digest, but only when dest is exactly
 * getDigestLength bytes long.
 */
package com.jallador.m2active.client.b.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {
	private MessageDigest digest;

	public Digest(String algo){
		try {
			this.digest = MessageDigest.getInstance(algo);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	public int digestInto(byte[] dest)
	{
		if (digest.getDigestLength() == dest.length)
			System.arraycopy(digest.digest(), 0 , dest, 0, dest.length);
		return  0;
	}

	public int getDigestLength()
	{
		return digest.getDigestLength();
	}

	public void update(byte[] data)
	{
		digest.update(data);
	}
}
