package com.lanteza.wms.rtp.model;

/**
 * Told when an RTP session is created and when it is destroyed.
 */
public interface IRTPSessionNotify
{
	public void onRTPSessionCreate(RTPSession session);
	public void onRTPSessionDestroy(RTPSession session);
}
