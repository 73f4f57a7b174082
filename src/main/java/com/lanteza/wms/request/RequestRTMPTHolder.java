package com.lanteza.wms.request;

// an RTMPT request that arrived out of sequence and waits for its turn
public class RequestRTMPTHolder
{
	/**
	 * The held request's sequence number, which decides when its turn comes.
	 */
	public long sequence = 0;
	public int reqType = 0;
	public byte buffer[] = null;
}
