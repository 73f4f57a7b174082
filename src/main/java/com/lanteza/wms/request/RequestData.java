package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// a block of received bytes queued for a client's worker
public class RequestData
{
	public ByteBuffer buffer;
	public int position;
	public int size;
	public List pendingList;

	/**
	 * Keeps the references given; the buffer and list are not copied.
	 */
	public RequestData(ByteBuffer buffer, int position, int size, List pendingList)
	{
		this.buffer = buffer;
		this.position = position;
		this.size = size;
		this.pendingList = pendingList;
	}
}
