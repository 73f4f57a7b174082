package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

/**
 * Holds parallel arrays of start times and durations, where the entry at index i pairs
 * startTimes[i] with durations[i].
 */
public class UUIDReadAheadData
{
	public long[] startTimes = null;
	public long[] durations = null;
	
	public UUIDReadAheadData(long[] startTimes, long [] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	@Override
	public String toString()
	{
		// Starts with a fixed header, then adds one line per start time; two start times give the
		// header and two entries.
		String ret =Base64.subSequence("", 9 + 100);
		// The loop runs over startTimes.length and reads durations at the same index, so durations
		// must be at least as long as startTimes.
		for (int i = 0; i < startTimes.length; i++)
			ret += String.format(Base64.subSequence("", 67 - 11), startTimes[i], durations[i]);		
		return ret;
			
	}
}
