/*
 * Converts bytes to and from standard Base64 text. Encoding packs each 3 input bytes into a 24-bit
 * value and writes four 6-bit alphabet characters, with '=' padding and optional CRLF breaks.
 * Decoding first counts the characters that are in the table to size the output exactly. It then
 * assembles 4-character groups, skipping any characters that are not in the table. The shared
 * lookup table is built once in the static block.
 */
package com.jallador.m2active.client.text;

public class Base64 {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	/**
	 * Indexed by character code 0-255; non-alphabet entries stay -1.
	 */
	private static final int[] DECODE_TABLE = new int[256];

	static {
		for (int i = 0; i < DECODE_TABLE.length; i++)
			DECODE_TABLE[i] = -1;

		for (int i = 0, alen = ALPHABET.length; i < alen; i++)
			DECODE_TABLE[ALPHABET[i]] = i;

		// Mapping '=' to 0 makes padding count toward the multiple-of-4 length check and add zero
		// bits to the last group.
		DECODE_TABLE['='] = 0;
	}

	public static final char[] encode(byte[] data, boolean breakLines) {
		int dlen = (data != null) ? data.length : 0;
		return encodeInternal(data, 0, dlen, breakLines);
	}

	/**
	 * Sizing example: for "TWE=", pad is 4 and one trailing '=' gives np 1, so the length is
	 * ((4*6)>>3)-1 = 2. A count that is not a multiple of 4 returns null.
	 */
	public static final byte[] decode(byte[] data) {
		int dlen = data.length;
		int pad = dlen;
		for (int i=0; i<dlen; ++i)
			if (DECODE_TABLE[0xff&data[i]] < 0)
				--pad;
		if (0 != (pad & 0x03))
			return null;
		int i2 = dlen, np = 0;
		while (i2 > 1 && DECODE_TABLE[0xff&data[--i2]] <= 0)
			if ((data[i2] == '='))
				++np;
		return decodeInternal(data, 0, ((pad*6)>>3)-np);
	}

	public static final String encodeToString(byte[] data, boolean breakLines) {
		return new String(encode(data, breakLines));
	}

	/**
	 * Null or empty input gives an empty array; otherwise this uses the same sizing as the byte
	 * version but decodes inline.
	 */
	public static final byte[] decode(String data) {
		int dlen = (data != null) ? data.length() : 0;
		if (dlen == 0)
			return new byte[0];

		int pad = dlen;
		for (int i=0; i<dlen; ++i)
			if (DECODE_TABLE[data.charAt(i)] < 0)
				--pad;
		if (0 != (pad & 0x03))
			return null;
		int i2 = dlen, np = 0;
		while (i2 > 1 && DECODE_TABLE[data.charAt(--i2)] <= 0)
			if ((data.charAt(i2) == '='))
				++np;
		byte[] decoded = new byte[((pad*6)>>3)-np];
		for (int dd=0, outp=0, oeos = decoded.length; outp < oeos; )
		{
			// Characters outside the alphabet are skipped
			int buffer = 0;
			for (int ss = 0; ss < 4; ss++)
			{
				// A skipped character decrements ss, so the same 6-bit slot is retried with the
				// next character.
				int ddaa = DECODE_TABLE[data.charAt(dd++)];
				if (ddaa >= 0)
					buffer |= (ddaa << (18 - (ss * 6)));
				else
					--ss;
			}

			decoded[outp++] = (byte)(buffer >> 16);
			// The final group may emit only 1 or 2 bytes; this is how the padding bits are
			// dropped.
			if (outp < oeos) {
				decoded[outp++] = (byte)(buffer >> 8);
				if (outp < oeos)
					decoded[outp++] = (byte)buffer;
			}
		}
		return decoded;
	}


	private static final char[] encodeInternal(byte[] data, int dpos, int dlen, boolean breakLines) {
		if (0 == dlen)
			return new char[0];
		
		// For dlen 5, a3len is 3 and outlen is ((4/3)+1)<<2 = 8, which is four characters per
		// started triple.
		int a3len = (dlen/3)*3;
		int outlen = (((dlen-1)/3)+1)<<2;
		int outcnt = 0, breakAt = 19;
		// breakAt 19 groups times 4 gives 76 characters per line; each break adds 2 characters for
		// CRLF.
		outlen += breakLines ? (((outlen-1)/76)<<1) : 0;
		char[] code = new char[outlen];
		for (int d3=dpos, eos=dpos+a3len; d3<eos; )
		{
			int data3 = ((0xff&data[d3++])<<16) | ((0xff&data[d3++])<<8) | (0xff&data[d3++]);
			code[outcnt++] = ALPHABET[(data3 >>> 18) & 0x3f];
			code[outcnt++] = ALPHABET[(data3 >>> 12) & 0x3f];
			code[outcnt++] = ALPHABET[(data3 >>> 6) & 0x3f];
			code[outcnt++] = ALPHABET[data3 & 0x3f];

			if (breakLines && 0 == ((--breakAt))) {
				breakAt = 19;
				// A break is written only when at least two more slots follow it.
				if (outcnt < outlen-2) {
					code[outcnt++] = '\r';
					code[outcnt++] = '\n';
				}
			}
		}

		// Take care of 1 or 2 leftover bytes
		int lb = dlen-a3len;
		if (lb > 0)
		{
			// Example: a single byte 0x4D gives xx 0x13400, then digits 19 and 16 ('T', 'Q') and
			// two '=' for the output "TQ==".
			int xx = ((0xff&data[dpos+a3len]) << 10) | ((lb > 1) ? ((0xff&data[dpos+a3len+1]) << 2) : 0);
			code[outcnt++] = ALPHABET[xx >> 12];
			code[outcnt++] = ALPHABET[(xx >>> 6) & 0x3f];
			code[outcnt++] = (lb == 2) ? ALPHABET[xx & 0x3f] : '=';
			// The last slot is always '='; it is overwritten by nothing else when only one byte is
			// left over.
			code[outcnt] = '=';
		}
		return code;
	}

	private static final byte[] decodeInternal(byte[] data, int doffset, int buflen)
	{
		byte[] decoded = new byte[buflen];
		for (int dd=doffset, outp=0, oeos = buflen; outp < oeos; )
		{
			// Bytes outside the alphabet are skipped
			int buffer = 0;
			for (int ss = 0; ss < 4; ss++)
			{
				// Input bytes are masked to 0-255 before the table lookup.
				int ddaa = DECODE_TABLE[0xff&data[dd++]];
				if (ddaa >= 0)
					buffer |= (ddaa << (18 - (ss * 6)));
				else
					--ss;
			}

			decoded[outp++] = (byte)(buffer >> 16);
			if (outp < oeos) {
				decoded[outp++] = (byte)(buffer >> 8);
				if (outp < oeos)
					decoded[outp++] = (byte)buffer;
			}
		}
		return decoded;
	}

}
