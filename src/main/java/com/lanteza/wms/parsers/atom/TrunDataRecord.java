package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

/**
 * Holds one sample of a track run: duration, size, sample flags and ctts.
 */
public class TrunDataRecord
{
	public int duration;
	public int size;
	public int ctts;
	public int sampleFlags;
	
	/**
	 * The parameter order puts sampleFlags before ctts, which differs from the field order, so
	 * callers must pass the flags third.
	 */
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", 560 / 136), duration, size, sampleFlags, ctts);
	}

}
