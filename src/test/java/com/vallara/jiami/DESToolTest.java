/*
 * Checks the DES helpers: DESTool.main must print two passing round-trip checks, DES.encrypt pads
 * to whole 8-byte blocks, and checkKeySize cuts or zero-fills a hex key to sixteen digits.
 */
package com.vallara.jiami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class DESToolTest {
	@Test
	public void bothRoundTripsCheckTrue() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			DESTool.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals(2, out.toString().split("\\[DesCheck\\]=\\[True\\]", -1).length - 1);
	}

	@Test
	public void blocksArePaddedAndKeysCutToEightBytes() {
		byte[] key = DES.hex2byte(DES.getKeyDef());
		assertEquals(8, DES.encrypt(new byte[0], key).length);
		// A full 8-byte block still gains a block of padding, giving 16 bytes.
		assertEquals(16, DES.encrypt(new byte[8], key).length);
		assertEquals("0123456789ABCDEF", DES.checkKeySize("0123456789ABCDEF01"));
		assertEquals("0123450000000000", DES.checkKeySize("012345"));
		assertArrayEquals(new byte[] { 1, 2 }, DES.decrypt(DES.encrypt(new byte[] { 1, 2 }, key), key));
	}
}
