package com.lanteza.wms.stream;

import java.util.List;

/**
 * Adds data (metadata) packets to the start of a stream.
 */
public interface IMediaStreamMetaDataProvider
{
	/**
	 * Packets added to metaDataPacketList go out at stream start; absTimecode is that start's
	 * timecode.
	 */
	public void onStreamStart(List metaDataPacketList, long absTimecode);
}
