/*
 * Converts between bytes and upper-case hex text with no separators.
 */
package com.vallara.client.util;

/**
 * Hex text and bytes: two upper-case digits a byte. An odd last digit is dropped, so "0" gives
 * an empty array.
 */
public class HexToString {
	public static String Bytes2HexString(byte[] b) {
		StringBuilder ret = new StringBuilder();
		for (byte x : b) {
			ret.append(String.format("%02X", x & 0xFF));
		}
		return ret.toString();
	}

	public static byte[] HexString2Bytes(String src) {
		byte[] ret = new byte[src.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			// A non-hex pair throws NumberFormatException; lower-case digits parse too.
			ret[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}
}
