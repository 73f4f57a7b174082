package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * A fragment of an indexed file: its start time (100ns units), the first sample it holds and, once known, its end time.
 */
public abstract class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	/**
	 * -1 until the end time is known.
	 */
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
