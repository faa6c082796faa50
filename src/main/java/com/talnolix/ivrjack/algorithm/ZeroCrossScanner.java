/*
 * Splits samples into energetic spans in whole 24-sample windows, as PeriodScanner does, and reads
 * bits at a fixed 24.5-sample spacing inside each span of at least 500 samples. Each zero-crossing
 * pattern from crossings adds a false bit and resynchronizes the position. invert selects the
 * half-cycle sign that crossings accepts. Every other bit compares ToneFilter.tone magnitudes at 1
 * and 2.
 */
package com.talnolix.ivrjack.algorithm;

import java.util.ArrayList;
import java.util.List;

public class ZeroCrossScanner extends SegmentScanner
{
	private static final int windowSize = 24;
	private static final long energyThreshold = 5368381L;	// ≈ Short.MAX_VALUE² × 5.0e-3
	
	private boolean invert;
	private short[] samples;
	private short[] window = new short[windowSize];
	
	/**
	 * Mean square minus squared mean, both truncated by long division. A ±2317 square wave gives
	 * 5,368,489, just over energyThreshold.
	 */
	private long energy( short[] data, int offset, int size )
	{
		long sum = 0;
		long sumSqr = 0;
		for ( int i = 0; i < size; i += 1 ) {
			sum += data[offset + i];
			sumSqr += data[offset + i] * data[offset + i];
		}
		
		return sumSqr / size - sum * sum / (size * size);
	}
	
	class Span
	{
		public int start;
		public int finish;
		
		public int length()
		{
			return finish - start;
		}
	}
	
	private Span findSegment( int pos )
	{
		while ( pos < samples.length - windowSize )
		{
			long power = energy( samples, pos, windowSize );
			if ( power < energyThreshold )
			{
				pos += windowSize;
			}
			else
			{
				break;
			}
		}
		
		int start = pos < samples.length - windowSize ? pos : -1;
		while ( pos < samples.length - windowSize )
		{
			long power = energy( samples, pos, windowSize );
			if ( power >= energyThreshold )
			{
				pos += windowSize;
			}
			else
			{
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
	
	public ZeroCrossScanner( boolean invert )
	{
		this.invert = invert;
	}
	
	/**
	 * Uses the same pattern test as PeriodScanner.crossings but stores only the earlier crossing
	 * index as an Integer.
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
							edges.add( prevEdge );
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
	 * Places the first bit on a 24.5-sample grid aligned to the first edge. From start 1000 with
	 * an edge at 1060, 60 % 24.5 = 11 gives 1011, then 1035.5, then 1060 falls within 12 of the
	 * edge. pos snaps to 1060, a false bit is added, and stepping resumes at 1084.5.
	 */
	private List collectBits( int start, int limit )
	{
		List edges = crossings( samples, start, limit, invert );
		
		List bits = new ArrayList();
		int idxEdge = 0;
		double pos = start;
		if ( edges.size() > 0 )
		{
			pos += ((int)edges.get( 0 ) - start) % 24.5;
		}
		
		while ( pos < limit )
		{
			if ( idxEdge < edges.size() && pos >= (int)edges.get( idxEdge ) - 12 )
			{
				if ( log != null && (int)pos != (int)edges.get( idxEdge ) )
				{
					log.write( "adjust index: %d -> %d", (int)pos, edges.get( idxEdge ) );
				}
				
				pos = (int)edges.get( idxEdge );
				idxEdge += 1;
				bits.add( false );
				pos += 24.5;
				continue;
			}
			
			// pos stays below limit, and findSegment keeps finish below samples.length −
			// windowSize, so the copy stays inside samples.
			System.arraycopy( samples, (int)pos, window, 0, windowSize );
			double mag0 = ToneFilter.tone( window, 1 ).magnitude();
			double mag1 = ToneFilter.tone( window, 2 ).magnitude();
			bits.add( mag1 > mag0 );
			pos += 24.5;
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
			
			pos = span.finish + windowSize;
		}
		
		return segments;
	}
}
