package com.jallador.m2active.client.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Base64Test {

	@Test
	public void encodesAndDecodesWithPadding() {
		byte[] data = "AB".getBytes(StandardCharsets.US_ASCII);
		assertEquals("QUI=", Base64.encodeToString(data, false));
		assertArrayEquals(data, Base64.decode("QUI="));
		assertArrayEquals(data, Base64.decode("QUI=".getBytes(StandardCharsets.US_ASCII)));
		byte[] binary = {0, -1, 10, 127, -128, 65, 0};
		assertArrayEquals(binary, Base64.decode(Base64.encodeToString(binary, false)));
	}

	@Test
	public void rejectsInputOfWrongLength() {
		assertNull(Base64.decode("QUI".getBytes(StandardCharsets.US_ASCII)));
	}
}
