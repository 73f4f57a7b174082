package com.lanteza.wms.server;

/**
 * Bytes of a partly received message that are kept until the rest arrives.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
