package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

// tracks how much of one response written to a client (RTMP, or RTSP through RTPResponseTracker) has gone out, with the players' info about it
public class ClientResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Both times stay -1 until set.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Adds to both total and remaining: after incTotalSize(1000) and decRemaingSize(400),
	 * getSent() is 400 and getRemaining() is 600.
	 */
	public long incTotalSize(long size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public long getRemaining()
	{
		return remaining;
	}

	public long getSize()
	{
		return totalSize;
	}

	public long getSent()
	{
		return totalSize - remaining;
	}

	public void incPacketCount()
	{
		packetCount++;
	}

	public void decPacketCount()
	{
		packetCount--;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public Object getInfo(String key)
	{
		return info.get(key);
	}

	public void putInfo(String key, Object value)
	{
		info.put(key, value);
	}
}
