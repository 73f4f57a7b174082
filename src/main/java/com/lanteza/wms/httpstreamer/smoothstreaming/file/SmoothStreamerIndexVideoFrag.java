package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * Video fragment of an index. It adds nothing to the base.
 */
public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	public SmoothStreamerIndexVideoFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
