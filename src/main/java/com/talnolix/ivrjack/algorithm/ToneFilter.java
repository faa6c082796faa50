/*
 * Correlates samples with cosine and sine at one bin. level keeps the real part as a float, and
 * magnitude combines it with the imaginary part.
 */
package com.talnolix.ivrjack.algorithm;

/**
 * One bin of a discrete Fourier transform over a window of samples.
 */
public class ToneFilter
{
	public final float level;		// real part
	private final double imaginary;
	
	private ToneFilter( double real, double imaginary )
	{
		this.level = (float)real;
		this.imaginary = imaginary;
	}
	
	public double magnitude()
	{
		return Math.hypot( level, imaginary );
	}
	
	public static ToneFilter tone( short[] window, int bin )
	{
		return filter( window, 0, window.length, bin );
	}
	
	public static ToneFilter toneAt( short[] samples, int pos, int bin )
	{
		// Reads PeriodScanner.windowSize samples from pos, which must fit inside the array.
		return filter( samples, pos, PeriodScanner.windowSize, bin );
	}
	
	private static ToneFilter filter( short[] samples, int pos, int size, int bin )
	{
		double real = 0;
		double imaginary = 0;
		for ( int i = 0; i < size; i += 1 ) {
			// bin counts whole cycles across the window: with 20 samples, bin 1 is one cycle every
			// 20 samples, and bin 0 reduces to a plain sum.
			double angle = 2 * Math.PI * bin * i / size;
			real += samples[pos + i] * Math.cos( angle );
			imaginary -= samples[pos + i] * Math.sin( angle );
		}
		
		return new ToneFilter( real, imaginary );
	}
}
