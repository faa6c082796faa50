/*
 * Computes variance-like measures of a sample window from one pass of sums of values and squares.
 */
package com.talnolix.ivrjack.algorithm;

public class WindowEnergy
{
	/**
	 * The per-sample variance, in integer arithmetic.
	 */
	public static long power( short[] samples, int pos, int size )
	{
		long[] sums = sums( samples, pos, size );
		// Each division truncates: {0,2} gives 4/2 - 4/4 = 1, while energy gives 4 - 4/2 = 2.
		return sums[1] / size - sums[0] * sums[0] / (size * size);
	}
	
	/**
	 * The sum of squared deviations, which is size times the variance.
	 */
	public static double energy( short[] samples, int pos, int size )
	{
		long[] sums = sums( samples, pos, size );
		return sums[1] - sums[0] * sums[0] / (double)size;
	}
	
	private static long[] sums( short[] samples, int pos, int size )
	{
		long[] sums = new long[2];
		for ( int i = pos; i < pos + size; i += 1 ) {
			sums[0] += samples[i];
			// A squared short is at most 2^30, so the int product fits before it is widened.
			sums[1] += samples[i] * samples[i];
		}
		
		return sums;
	}
}
