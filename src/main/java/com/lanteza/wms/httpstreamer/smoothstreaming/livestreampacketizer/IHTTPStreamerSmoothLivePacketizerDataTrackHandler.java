package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	/**
	 * The track's data for the given timecode, as a string.
	 */
	public String getTrackData(long timecode);

	public SmoothStreamingDataTrack getTrackInfo();
}
