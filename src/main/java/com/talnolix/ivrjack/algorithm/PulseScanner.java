/*
 * Slides a 24-sample window one sample at a time and records a ToneFilter level for each position.
 * classifyRuns then groups consecutive same-sign levels into runs and classifies the high runs by
 * strength into bits. scan alternates findStart and collectSegment over the shared pos and window
 * state, and segments with fewer than 22 bits are dropped.
 */
package com.talnolix.ivrjack.algorithm;

import java.util.ArrayList;
import java.util.List;

public class PulseScanner extends SegmentScanner
{
	private static final int windowSize = 24;
	/**
	 * 24 × 32767² ≈ 2.58e10; silenceEnergy is 0.5% of that, ≈ 1.29e8, and is the only one used for
	 * gating.
	 */
	private static final double energyThreshold = windowSize * Math.pow( Short.MAX_VALUE, 2 );
	private static final double silenceEnergy = energyThreshold * 5.0e-3;
	private static final double amplitudeThreshold = Short.MAX_VALUE * 0.1;
	
	private short[] samples;
	private short[] window = new short[windowSize];
	private int pos = 0;

	static class Run
	{
		public int start;
		public int width;
		public boolean high;
		public float value;
		
		@Override
		public String toString() 
		{
			return String.format( "width: %s value: %s", width, value );
		}
	}
	
	/**
	 * Returns windowSize times the variance. The mean correction is divided as a double, so it is
	 * not truncated.
	 */
	private double energy( short[] data, int offset )
	{
		long sum = 0;
		long sumSqr = 0;
		for ( int i = 0; i < windowSize; i += 1 ) {
			sum += data[offset + i];
			sumSqr += data[offset + i] * data[offset + i];
		}

		return sumSqr - sum * sum / (double)windowSize;
	}
	
	/**
	 * Counts how many levels from start share its sign (> 0 or not). It returns that run's start
	 * and width, and the largest level times the width. For example, levels 0.2, 0.5, 0.3, -0.1
	 * from index 0 give width 3, high, value 0.5 × 3 = 1.5. A non-positive run keeps value 0.
	 */
	private Run readRun( List levels, int start )
	{
		boolean isHigh = (Float)levels.get( start ) > 0;

		// 游标前移：统计同符号的连续长度
		int i = 1;
		while ( ++start < levels.size() &&
				!( isHigh ^ (Float)levels.get( start ) > 0 ) )
		{
			i += 1;
		}
		
		Run run = new Run();
		run.start = start - i;
		run.high = isHigh;
		run.width = i;
		run.value = 0;
		for ( i = start - run.width; i < start; i += 1 )
		{
			if ( (Float)levels.get( i ) > run.value )
			{
				run.value = (Float)levels.get( i );
			}
		}
		
		run.value *= run.width;
		
		return run;
	}
	
	/**
	 * Any one-sample run has its level negated so it joins its neighbours, and the runs are then
	 * rebuilt from the changed levels. Bits come only from high runs: true when a run's value is
	 * under 40% of the largest.
	 */
	private List classifyRuns( List levels )
	{
		List runs = new ArrayList();
		boolean mergeAdj = true;
		for ( int i = 0; i < levels.size(); )
		{
			Run run = readRun( levels, i );
			if ( run.width == 1 )
			{
				levels.set( i, -(Float)levels.get( i ) );
				mergeAdj = false;
			}
			
			if ( run.high )
			{
				runs.add( run );
			}
			
			i += run.width;
		}
		
		if ( !mergeAdj )
		{
			runs.clear();
			for ( int i = 0; i < levels.size(); )
			{
				Run run = readRun( levels, i );
				if ( run.high )
				{
					runs.add( run );
				}
				
				i += run.width;
			}
		}

		double avgValue = 0;
		for ( Object obj: runs )
		{
			Run run = (Run)obj;
			if ( run.value > avgValue )
				avgValue = run.value;
		}
		
		final double lowLimit = 0.40;
		// avgValue now holds 40% of the strongest high run's value, not a mean.
		avgValue *= lowLimit;
		
		for ( int i = 0; i < runs.size() - 1; i += 1 )
		{
			if ( ((Run)runs.get( i )).value < avgValue )
			{
				// A weak run followed by a gap of n half-windows (12 samples) gets n−1 weak copies
				// inserted before it. For example, starts 100 and 160 give n = 5 and four copies,
				// so five true bits cover the gap.
				int n = ( ((Run)runs.get( i + 1 )).start -
						 ((Run)runs.get( i )).start ) / ( windowSize / 2 );
				for ( ; n > 1; n -= 1 )
				{
					Run run = new Run();
					run.start = ((Run)runs.get( i )).start + windowSize / 2 + 1;
					run.high = true;
					run.value = ((Run)runs.get( i )).value;
					run.width = windowSize / 2 + 1;
					runs.add( i, run );
					// The insert shifts the weak run up one, so incrementing i keeps it pointing
					// at that run; the loop bound grows with the list.
					i += 1;
				}
			}
		}

		List bits = new ArrayList();
		for ( Object obj: runs )
		{
			Run run = (Run)obj;
			bits.add( run.value < avgValue );
		}
		
		return bits;
	}

	/**
	 * Skips samples below amplitudeThreshold one at a time and low-energy windows 20 at a time. It
	 * returns the first position passing both tests, or -1 near the end.
	 */
	private int findStart()
	{
		while ( pos < this.samples.length - windowSize ) {

			// 是否已达到采样阈值
			if ( Math.abs( this.samples[pos] ) < amplitudeThreshold ) {
				pos += 1;
				continue;
			}
			
			// 打开采样窗口
			System.arraycopy( this.samples, pos, window, 0, windowSize );
			
			// 判定信号能量
			double power = energy( window, 0 );
			if ( power < silenceEnergy ) {
				pos += 20;
			} else {
				break;
			}
		}

		return pos < this.samples.length - windowSize ? pos : -1;
	}
	
	/**
	 * Keeps one level per sample offset while window energy stays at or above silenceEnergy, then
	 * moves pos a full window past the quiet window so the next findStart begins beyond it.
	 */
	private List collectSegment()
	{
		List levels = new ArrayList();
		while ( pos < this.samples.length - windowSize ) {
			
			// 打开采样窗口
			System.arraycopy( this.samples, pos, window, 0, windowSize );
			
			// 判定信号能量
			double power = energy( window, 0 );
			if ( power < silenceEnergy ) {
				break;
			}

			levels.add( ToneFilter.tone( window, 1 ).level );
			
			// 窗口前移
			pos += 1;
		}
		
		// 跳过
		pos += windowSize;
		
		// 由幅值序列判定比特
		return classifyRuns( levels );
	}

	@Override
	public List scan( short[] samples )
	{
		pos = 0;
		this.samples = samples;
		
		List result = new ArrayList();
		while ( pos < this.samples.length - windowSize )
		{
			int startIndex = findStart();
			if ( startIndex == -1 ) {
				break;
			}
			
			if ( log != null ) {
				log.write( "startIndex: " + startIndex );
			}
			
			List bits = collectSegment();
			if ( bits.size() >= 22 ) {
				result.add( bits );
			}
		}
		
		return result;
	}
}
