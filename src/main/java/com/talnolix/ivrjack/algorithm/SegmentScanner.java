/*
 * Abstract first stage of AudioReader's pipeline; decode feeds each returned segment to
 * BitDecoder.
 */
package com.talnolix.ivrjack.algorithm;

import com.talnolix.ivrjack.log.Logger;

import java.util.List;

/**
 * Turns recorded samples into bit segments: a List of Lists of Boolean, one per loud stretch.
 */
abstract public class SegmentScanner
{
	public Logger log;
	
	abstract public List scan( short[] samples );
}
