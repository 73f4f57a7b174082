package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.List;

/**
 * The samples and times of one fragment (times in 100ns units).
 */
public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;
	public long sequenceNumber = 0;
	public long startTimecode = 0;
	public long duration = 0;
	public long lastTimecode = 0;
	public long timescaleAdjust = 1;
	public boolean writeUUID = true;
	public long[] readAheadStartTimes = null;
	public long[] readAheadDurations = null;
	public PlayReadySampleData playReadySampleData = null;
}
