/*
 * Wraps a card image whose first byte is the student type, and prints the whole image, type byte
 * included, as spaced hex.
 */
package com.QuareTo.nfc.bean;

import com.QuareTo.nfc.msgparse.NfcVReadParse;

/**
 * A student card's image: its type byte, the 142-byte record and the rest of its memory.
 */
public class Student {
	private final byte[] data;

	private Student(byte[] data) {
		this.data = data;
	}

	/**
	 * Null unless the first byte marks a student card.
	 */
	public static Student parse(byte[] data) {
		// An empty array is rejected before data[0] is read.
		if (data.length == 0 || data[0] != NfcVReadParse.TYPESTUDENTS) {
			return null;
		}
		return new Student(data);
	}

	@Override
	public String toString() {
		return Students.bytetoString(data);
	}
}
