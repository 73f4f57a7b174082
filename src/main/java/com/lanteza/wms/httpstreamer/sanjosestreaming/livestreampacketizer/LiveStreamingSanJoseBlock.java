package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;

/**
 * A Cupertino block over buffer from offset for len bytes, with nothing added.
 */
public class LiveStreamingSanJoseBlock extends LiveStreamingCupertinoBlock
{
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
