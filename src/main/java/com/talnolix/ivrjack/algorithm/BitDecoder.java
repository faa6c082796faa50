/*
 * Decodes a segment's Boolean bits into bytes; AudioReader.decode runs it on each segment the
 * scanner finds.
 */
package com.talnolix.ivrjack.algorithm;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Reads 11-bit characters from a segment: start 0, eight data bits least significant first, even
 * parity, stop 1. Decoding stops at the first character whose start, parity or stop bit is wrong.
 */
public class BitDecoder
{
	public byte[] decode( List bits )
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for ( int i = 0; i + 11 <= bits.size(); i += 11 ) {
			int value = 0;
			int ones = 0;
			// Bits 1 to 9 fill value bits 0 to 8, so the parity bit lands in bit 8, is counted in
			// ones, and is masked off on write. For example, 0x07 has three ones plus parity 1,
			// making four.
			for ( int b = 0; b < 9; b += 1 ) {
				if ( (Boolean)bits.get( i + 1 + b ) ) {
					ones += 1;
					value |= 1 << b;
				}
			}
			
			if ( (Boolean)bits.get( i ) || ones % 2 != 0 || !(Boolean)bits.get( i + 10 ) ) {
				break;
			}
			
			bytes.write( value & 0xff );
		}
		
		return bytes.toByteArray();
	}
}
