/*
 * Decodes two-tone audio into bit segments. A fixed window slides over 16-bit samples, and a
 * subclass-supplied measure is compared at lowBin and highBin. scan alternates findStart, which
 * skips quiet or weak audio, and collectSegment, which reads one bit per window until power drops
 * below minPower. The samples, pos and window fields are shared state, so scan must set them
 * before the helpers run, and one instance handles one scan at a time. Segments shorter than 22
 * bits are dropped.
 */
package com.talnolix.ivrjack.algorithm;

import java.util.ArrayList;
import java.util.List;

abstract public class AdaptiveScanner extends SegmentScanner
{
	protected final int windowSize;
	/**
	 * Fraction of a sample added to each bit step beyond windowSize; collectSegment accumulates it
	 * and turns whole samples into extra advances.
	 */
	protected final double hop;
	protected final int searchRadius;
	protected final int lowBin;
	protected final int highBin;
	
	public AdaptiveScanner( int windowSize, double hop, int searchRadius,
			int lowBin, int highBin )
	{
		this.windowSize = windowSize;
		this.hop = hop;
		this.searchRadius = searchRadius;
		this.lowBin = lowBin;
		this.highBin = highBin;
		
		ratioLimit = 0.60;
		// Thresholds scale with windowSize: for 24, minPower = 24 × 32767² × 1e-3 ≈ 2.58e7 and
		// silenceThreshold is five times that, ≈ 1.29e8.
		minPower = windowSize * Math.pow( Short.MAX_VALUE, 2 ) * 1.0e-3;
		silenceThreshold = windowSize *  Math.pow( Short.MAX_VALUE, 2 ) * 5.0e-3;
		amplitudeThreshold = Short.MAX_VALUE * 0.1;
		
		window = new short[windowSize];
	}
	
	protected short[] samples;
	protected short[] window;
	protected int pos;						// 操作指针

	protected final double ratioLimit;		// 频率幅度比率限制
	protected final double minPower;		// 能量阈值
	protected final double silenceThreshold;// 低能（沉默）阈值
	protected final double amplitudeThreshold;
	
	// 测定器
	abstract protected double measure( short[] samples, int freq );
	
	/**
	 * Tries every offset within searchRadius of index, stopping before the window would run past
	 * the samples. It keeps the offset whose normalized magnitude gap beats bestRatio. Each
	 * improvement also overwrites the last bit with that offset's decision, so the final bit
	 * always matches the returned index. It returns index unchanged when no offset does better.
	 */
	private int refineIndex( int index, List bits, double bestRatio )
	{
		int bestIndex = index;
		for ( int i = index - searchRadius;
			  i <= index + searchRadius && i < samples.length - windowSize;
			  i += 1 ) {
			if ( i == index ) {
				continue;
			}
			
			System.arraycopy( this.samples, i, window, 0, windowSize );
			
			double mag0 = measure( window, this.lowBin );
			double mag1 = measure( window, this.highBin );
			// Ratio runs from 0 to 1; for example, mag0 3 and mag1 1 give 2/4 = 0.5.
			double ratio = Math.abs( mag0 - mag1 ) / ( mag0 + mag1 );
			if ( ratio > bestRatio ) {
				bits.set( bits.size() - 1, mag1 > mag0 );
				bestRatio = ratio;
				bestIndex = i;
			}
		}
		
		return bestIndex;
	}
	
	/**
	 * Returns windowSize times the sample variance, as sum of squares minus sum²/windowSize, using
	 * long math so the division truncates.
	 */
	private double variance( short[] window, int offset )
	{
		long sum = 0;
		long sqrSum = 0;
		for ( int i = 0; i < windowSize; i += 1 ) {
			sum += window[offset + i];
			sqrSum += window[offset + i] * window[offset + i];
		}
		
		return sqrSum - sum * sum / windowSize;
	}
	
	/**
	 * Moves pos forward by 1 past samples below amplitudeThreshold, by 20 past low-variance
	 * windows and by 3 past low-power windows. It returns pos at the first window passing all
	 * three tests, or -1 once fewer than windowSize samples remain.
	 */
	private int findStart()
	{
		while ( pos < this.samples.length - windowSize ) {
			// 是否已满足采样条件
			if ( Math.abs( this.samples[pos] ) < amplitudeThreshold ) {
				pos += 1;
				continue;
			}
			
			// 打开窗口
			System.arraycopy( this.samples, pos, window, 0, windowSize );
			
			// 判定方差：噪点比较陡 --> 方差大
			if ( variance( window, 0 ) < silenceThreshold ) {

				// 本窗口数据跳过
				pos += 20;
				continue;
			}
			
			// 判定能量：计算功率谱 --> 能量大
			double mag0 = measure( window, lowBin );
			double mag1 = measure( window, highBin );
			double power = ( mag0 * mag0 + mag1 * mag1 ) / windowSize;
			if ( power < minPower ) {

				// 本窗口数据跳过
				pos += 3;
				continue;
			}

			break;
		}
		
		if ( pos < this.samples.length - windowSize ) {
			return pos;
		} else {
			return -1;
		}
	}
	
	/**
	 * Starts at the pos left by findStart and reads one bit per window until power falls below
	 * minPower or the samples run out; pos is left after the last window for the next findStart.
	 */
	private List collectSegment()
	{
		// 比特数据缓冲区
		List bits = new ArrayList();
		
		// Starting at hop staggers the extra steps; with hop 0.5, remainder goes 1.0, 1.5→0.5,
		// 1.0, 1.5→0.5, adding one sample on every second bit.
		double remainder = hop;
		while ( pos < this.samples.length - windowSize ) {

			// 打开采样窗口
			System.arraycopy( this.samples, pos, window, 0, windowSize );
			
			// 比较频率，判定比特
			double mag0 = measure( window, lowBin );
			double mag1 = measure( window, highBin );

			// 判定能量（够大）
			double power = ( mag0 * mag0 + mag1 * mag1 ) / windowSize;
			if ( power < minPower ) {
				break;
			}
			
			// 比较频率幅度
			boolean bit = mag1 > mag0;
			bits.add( bit );
			
			double ratio = Math.abs( mag0 - mag1 ) / ( mag0 + mag1 );
			// The first bit is never refined. Only low-confidence bits trigger a search, and that
			// search may move pos and rewrite the bit just added.
			if ( bits.size() > 1 && ratio < ratioLimit ) {

				// 调整采样时机
				int newIndex = refineIndex( pos, bits, ratio );
				if ( newIndex != pos ) {
					if ( log != null ) {
						log.write( "adjust: %d -> %d", pos, newIndex );
					}
					pos = newIndex;
				}
			}
			
			// 处理多余的误差
			pos += windowSize;
			remainder += hop;
			while ( remainder > 1 ) {
				remainder -= 1;
				pos += 1;
			}
		}
		
		return bits;
	}
	
	@Override
	public List scan( short[] samples )
	{
		this.samples = samples;
		pos = 0;

		List result = new ArrayList();
 		while ( pos < this.samples.length - windowSize )
		{
			// 确定采样原点
			int startIndex = findStart();
			if ( startIndex == -1 ) {
				break;
			}
			
			if ( log != null ) {
				log.write( "startIndex: " + startIndex );
			}

			// 过滤数据
			List segment = this.collectSegment();
			if ( segment.size() >= 22 ) {
				result.add( segment );
			}
		}
		
		return result;
	}
}
