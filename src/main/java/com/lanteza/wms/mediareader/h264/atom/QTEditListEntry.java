/*
 * Holds one edit list entry of a track: how long the edit lasts in track time, where it starts in
 * media time, and its playback rate. It offers plain accessors and a toString that prints all
 * three fields.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry
{
    public long trackDuration = 0;
    public int mediaTime = 0;
    public double mediaRate = 0;
    
	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	@Override
	public String toString()
	{
		// Fields appear in the order duration, media time, rate, followed by a closing brace.
		return Base64.subSequence("~WSMmc\u007f@d}{U\u007ffam/6cjxypXhl~thmm>", 171 / 31) + trackDuration + FileChunk.concat(1 - 28, "ifg%,.\"-\u0019'\"5k") + mediaTime + FileChunk.concat(31 * 29, "/$hccahXjxh4") + mediaRate + "}";
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}

}
