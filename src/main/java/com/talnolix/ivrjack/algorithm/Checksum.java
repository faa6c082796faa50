/*
 * Sums signed bytes, which gives the same low byte as unsigned: {0x01,0xFF} sums to 0, and 256
 * would too.
 */
package com.talnolix.ivrjack.algorithm;

public class Checksum
{
	/**
	 * The low byte of the sum of count bytes from offset.
	 */
	public static byte calculate( byte[] bytes, int offset, int count )
	{
		int sum = 0;
		for ( int i = offset; i < offset + count; i += 1 ) {
			sum += bytes[i];
		}
		
		return (byte)sum;
	}
}
