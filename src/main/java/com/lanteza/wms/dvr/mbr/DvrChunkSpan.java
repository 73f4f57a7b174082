/*
 * Holds one span of DVR chunks, from startIndex to endIndex with its duration, on top of the time
 * map record it extends. It prints the span as one line with start and end values on the packet,
 * UTC and DVR time scales.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord 
{
	public long startIndex;
	public long endIndex;
	public long duration;
	
	public DvrChunkSpan()
	{
		
	}
	
	public DvrChunkSpan(long startIndex, long endIndex, long duration, long utcTimecode, long packetTimecode, long dvrTime)
	{
		super(utcTimecode, packetTimecode, dvrTime);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}
	
	public static DvrChunkSpan create(TimeMapRecord tmr)
	{
		// Copies only the four inherited fields, so startIndex, endIndex and duration stay zero
		// until the caller sets them.
		DvrChunkSpan dcs = new DvrChunkSpan();
		dcs.dvrTime = tmr.dvrTime;
		dcs.packetTimecode = tmr.packetTimecode;
		dcs.utcTimecode = tmr.utcTimecode;
		dcs.name = tmr.name;
		return dcs;
	}

	@Override
	public String toString()
	{		
		// Each end value is its start plus duration, and each time is divided by 1000.0, so packet
		// timecode 12500 with duration 2000 prints 12.5 and 14.5.
		long v4Duration  = duration;
		
		String utcStart = formatTime(this.utcTimecode);
		String utcEnd = formatTime(this.utcTimecode + v4Duration);
		
		return String.format(FileChunk.concat(15 * 17, ""),
				startIndex, endIndex, v4Duration,
				this.packetTimecode/1000.0, (this.packetTimecode + v4Duration)/1000.0,
				utcStart, utcEnd,
				this.dvrTime/1000.0, (this.dvrTime + v4Duration)/1000.0);
	}

	private final String formatTime(long time) {
		// Only the formatted text from its eleventh character on is kept.
		return String.format(Base64.subSequence("", 55 * 17), time/1000.0).substring(10);
	}
}
