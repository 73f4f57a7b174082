package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * DvrChunkUtcDelegateFactory calls init with the store before handing it out.
 */
public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);
	public long determineUtcTime(long baseUtcTime, long audioUtcTime, long audioAmfUtcTime, AMFPacket audioPacket, long videoUtcTime, long videoAmfUtcTime, AMFPacket videoPacket);
}
