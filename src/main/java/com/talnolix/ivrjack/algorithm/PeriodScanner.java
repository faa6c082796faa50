/*
 * Splits samples into energetic spans measured in whole 73-sample windows, then decodes each span
 * of at least 500 samples into bits. crossings finds pairs of 9–15-sample half-cycles.
 * estimatePeriod turns their spacing into a bit period. collectBits compares a ToneFilter
 * magnitude with window energy at each period step. The samples field is set by scan and read by
 * the other methods.
 */
package com.talnolix.ivrjack.algorithm;

import java.util.ArrayList;
import java.util.List;

public class PeriodScanner extends SegmentScanner
{
	public static final int windowSize = 73;
	public static final long energyThreshold = 5368381L;	// ≈ Short.MAX_VALUE² × 5.0e-3
	public static final double ratioThreshold = 0.25;
	
	private short[] samples;
	
	class Span
	{
		public int start;
		public int finish;
		
		public int length()
		{
			return finish - start;
		}
	}
	
	/**
	 * Steps window by window from pos to the first loud window, then on to the first quiet one.
	 * For example, windows at 0 and 73 quiet, 146–365 loud and 438 quiet give start 146 and finish
	 * 438. If the loud run reaches the end, finish is pulled back one window. It returns null when
	 * no loud window exists or the span is empty.
	 */
	private Span findSegment( int pos )
	{
		while ( pos < samples.length - windowSize )
		{
			long power = WindowEnergy.power( samples, pos, windowSize );
			if ( power < energyThreshold )
			{
				pos += windowSize;
			}
			else
			{
				if ( log != null ) {
					log.write( "start ac power: " + power );
				}
				
				break;
			}
		}
		
		int start = pos < samples.length - windowSize ? pos : -1;
		while ( pos < samples.length - windowSize )
		{
			long power = WindowEnergy.power( samples, pos, windowSize );
			if ( power >= energyThreshold )
			{
				pos += windowSize;
			}
			else
			{
				if ( log != null ) {
					log.write( "finish ac power: " + power );
				}
				
				break;
			}
		}

		pos = pos < samples.length - windowSize ? pos : pos - windowSize;
		if ( start == -1 || pos <= start )
		{
			return null;
		}
		
		if ( log != null ) {
			log.write( "start: %d; finish: %d", start, pos );
		}
		
		Span span = new Span();
		span.start = start;
		span.finish = pos;
		
		return span;
	}
	
	/**
	 * At each sign change it measures the half-cycle just ended. When that half-cycle and the one
	 * before it both last 9–15 samples, together span at least 23, and the ended half-cycle's sign
	 * matches even, it records a Span between the two crossings. For example, crossings at 100,
	 * 112 and 124 give [100, 124].
	 */
	private List crossings( short[] samples, int start, int limit, boolean even )
	{
		List edges = new ArrayList();
		boolean aboveZero = samples[0] > 0;
		int idxEdge = 0;
		int prevEdge = 0;
		boolean peak = false;
		
		for ( int i = start; i < limit; i += 1 )
		{
			if ( aboveZero ^ (samples[i] > 0) )
			{
				int width = i - idxEdge;
				if ( width < 9 || width > 15 )
				{
					peak = false;
				}
				else
				{
					if ( peak && !aboveZero ==even )
					{
						width = i - prevEdge;
						if ( width >= 23 )
						{
							Span span = new Span();
							span.start = prevEdge;
							span.finish = i;
							edges.add( span );
						}
					}

					peak = true;
				}

				aboveZero = !aboveZero;
				prevEdge = idxEdge;
				idxEdge = i;
			}
		}
		
		return edges;
	}

	/**
	 * Returns 73.5 when no edges were found. Otherwise it walks from an aligned origin in steps of
	 * the mean span length, snapping to each span start once within 12 samples (73/6) of it. It
	 * returns the mean step times 3 as the bit period for collectBits.
	 */
	private double estimatePeriod( List edges, int from, int limit )
	{
		if ( edges.size() == 0 )
		{
			return 24.5 * 3;
		}
		
		// 估算平均周期
		int totalWidth = 0;
		for ( Object e: edges )
		{
			totalWidth += ((Span)e).length();
		}
		double stdWidth = (double)totalWidth / edges.size();

		// Aligns the origin to the first span on a 24.5-sample grid; from 1000 with a first span
		// at 1100, 100 % 24.5 = 2 gives origin 1002.
		int origin = from + (int)((((Span)edges.get( 0 )).start - from) % 24.5);
		double pos = origin;
		
		int idxEdge = 0;
		int n = 0;
		while ( pos < limit )
		{
			if ( idxEdge < edges.size() && pos >= ((Span)edges.get( idxEdge )).start - windowSize / 6 )
			{
				pos = ((Span)edges.get( idxEdge )).start;
				idxEdge += 1;
			}
			
			n += 1;
			pos += stdWidth;
		}
		
		return (pos - origin) / n * 3;			// 周期倍乘
	}

	private List collectBits( int start, int limit )
	{
		// 定位边界
		List edges = crossings( samples, start, limit, true );
		
		// 估算平均周期，统计比较频率
		double period = estimatePeriod( edges, start, limit );
		if ( log != null ) {
			log.write( "period: %.4f", period );
		}
		
		List bits = new ArrayList();
		double pos = start;
		while ( pos < 0 )
		{
			pos += period;
		}
		
		if ( log != null ) {
			log.write( "index: %.4f", pos );
		}
		
		while ( pos < limit )
		{
			double mag = ToneFilter.toneAt( samples, (int)pos, 3 ).magnitude();
			double ac = Math.sqrt( WindowEnergy.energy( samples, (int)pos, windowSize ) * windowSize );
			// Bit is true when the tone magnitude is under 0.25 of sqrt(energy × windowSize) for
			// the window starting at pos.
			bits.add( mag / ac < ratioThreshold );
			pos += period;
		}
		
		if ( log != null ) {
			log.write( "index: %.4f", pos );
		}
		
		return bits;
	}

	@Override
	public List scan( short[] samples )
	{
		this.samples = samples;
		List segments = new ArrayList();
		for ( int pos = 0; pos < samples.length - windowSize; )
		{
			Span span = findSegment( pos );
			if ( span == null )
			{
				break;
			}
			
			if ( span.length() >= 500 )
			{
				List bits = collectBits( span.start, span.finish );
				if ( bits.size() >= 22 )
				{
					segments.add( bits );
				}
			}
			
			// Spans under 500 samples are skipped; the next search resumes one window past the
			// finish.
			pos = span.finish + windowSize;
		}
		
		return segments;
	}
}
