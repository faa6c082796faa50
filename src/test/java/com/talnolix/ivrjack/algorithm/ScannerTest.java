/*
 * Checks the audio decoding chain: AudioReader.modulate turns a frame into samples, PulseScanner
 * cuts a sample stream into bit segments and BitDecoder turns a segment back into bytes.
 * ZeroCrossScanner and PeriodScanner get sine signals built from one fixed 40-bit pattern and must
 * return it as their only segment, and PeriodScanner's logged period is read back through
 * Robolectric's ShadowLog.
 */
package com.talnolix.ivrjack.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.talnolix.ivrjack.audio.AudioReader;
import com.talnolix.ivrjack.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith( RobolectricTestRunner.class )
public class ScannerTest
{
	private static final boolean[] BITS = bits( "1010011011100101101100111000010111100100" );

	private static boolean[] bits( String text )
	{
		boolean[] bits = new boolean[text.length()];
		for ( int i = 0; i < bits.length; i += 1 ) {
			bits[i] = text.charAt( i ) == '1';
		}
		return bits;
	}

	private static List list( boolean[] bits )
	{
		List list = new ArrayList();
		for ( boolean bit : bits ) {
			list.add( bit );
		}
		return list;
	}

	/** Each bit is bitLength samples of a sine: zeroCycles cycles for 0, oneCycles for 1. */
	private static short[] signal( double bitLength, int lead, int zeroCycles, int oneCycles )
	{
		// The pattern plus lead samples of silence on each side: 24.5 samples a bit with lead 245
		// gives (int)(40 * 24.5) + 490 = 1470 samples.
		short[] samples = new short[(int)( BITS.length * bitLength ) + 2 * lead];
		for ( int i = 0; i < BITS.length; i += 1 ) {
			int cycles = BITS[i] ? oneCycles : zeroCycles;
			// Bit edges are rounded, so 24.5-sample bits alternate between 25 and 24 samples,
			// while the sine phase restarts at the unrounded start i * bitLength.
			for ( int n = lead + (int)Math.round( i * bitLength ); n < lead + Math.round( ( i + 1 ) * bitLength ); n += 1 ) {
				samples[n] = (short)( 20000 * Math.sin( 2 * Math.PI * cycles * ( n - lead - i * bitLength ) / bitLength ) );
			}
		}
		return samples;
	}

	private static void assertDecodes( List segments )
	{
		assertEquals( 1, segments.size() );
		// Only the first 40 bits must match, so a segment may run on past them.
		assertEquals( list( BITS ), ( (List)segments.get( 0 ) ).subList( 0, BITS.length ) );
	}

	@Test
	public void pulseScannerAndBitDecoderGiveBackTheFrameThatSendPlays()
	{
		byte[] frame = { 0x01, 0x0c, 0x07, 0x00, 0x00, (byte)0xff, 0x55, (byte)0xaa, 0x12, (byte)0x80, 0x7f, 0x3c, 0x01, (byte)0xe4, 0x2b };
		short[] sound = AudioReader.modulate( frame );
		// 333 samples of silence come first, then two copies back to back, so the scanner must
		// find a late start and split two touching frames.
		short[] samples = new short[sound.length * 2 + 333];
		System.arraycopy( sound, 0, samples, 333, sound.length );
		System.arraycopy( sound, 0, samples, 333 + sound.length, sound.length );

		List segments = new PulseScanner().scan( samples );
		assertEquals( 2, segments.size() );
		for ( Object segment : segments ) {
			assertArrayEquals( frame, new BitDecoder().decode( (List)segment ) );
		}
	}

	@Test
	public void bitDecoderStopsAtABadStartParityOrStopBit()
	{
		// 0x5a then 0x3c: start, data least significant first, even parity, stop.
		boolean[] good = bits( "0010110100100011110001" );
		assertArrayEquals( new byte[] { 0x5a, 0x3c }, new BitDecoder().decode( list( good ) ) );
		// Bits 11, 20 and 21 are the second byte's start, parity and stop bits, and flipping any
		// one of them must leave only the first byte.
		for ( int bad : new int[] { 11, 20, 21 } ) {
			List bits = list( good );
			bits.set( bad, !good[bad] );
			assertArrayEquals( new byte[] { 0x5a }, new BitDecoder().decode( bits ) );
		}
	}

	@Test
	public void zeroCrossScannerReadsBins1And2Of24AndAHalfSampleBits()
	{
		assertDecodes( new ZeroCrossScanner( true ).scan( signal( 24.5, 245, 1, 2 ) ) );
	}

	@Test
	public void periodScannerReadsBin3PresentOrAbsent()
	{
		assertDecodes( new PeriodScanner().scan( signal( 73.5, 730, 3, 6 ) ) );
		// The logged period must be the same whether 730 or 7300 samples of silence come first.
		assertEquals( loggedPeriod( 730 ), loggedPeriod( 7300 ) );
	}

	/** The period that PeriodScanner logs for the signal after lead samples of silence. */
	private static String loggedPeriod( int lead )
	{
		PeriodScanner scanner = new PeriodScanner();
		// The messages are read back under this same tag, so the two runs' lines stay apart.
		scanner.log = Logger.getLogger( "lead " + lead );
		scanner.scan( signal( 73.5, lead, 3, 6 ) );
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "lead " + lead ) ) {
			if ( item.msg.startsWith( "period" ) ) {
				return item.msg;
			}
		}
		return null;
	}
}
