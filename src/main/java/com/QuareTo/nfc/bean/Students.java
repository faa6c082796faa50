/*
 * Holds the one-byte type that marks a student card result and the spaced hex format used to print
 * card images.
 */
package com.QuareTo.nfc.bean;

import com.QuareTo.nfc.msgparse.NfcVReadParse;

public class Students {
	/** The result type of a student card read. */
	public static final byte[] Msg_Type = new byte[] { NfcVReadParse.TYPESTUDENTS };

	/**
	 * Hex digits, a space between bytes: {0x07,0xA1} gives "07 A1".
	 */
	public static String bytetoString(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			// The & 0xFF keeps negative bytes to two digits.
			s.append(s.length() == 0 ? "" : " ").append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}
}
