/*
 * Records outstanding pings per id, each with its start time and callback. add stores an entry.
 * handleResult removes it, runs its callback and returns the start time. checkPingTimeout fails
 * any ping older than 12 seconds through the same handleResult path.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetConnectionPingResult
{
	private Map pings = new HashMap();

	public synchronized boolean exists(int pingId)
	{
		if (pings.get(new Integer(pingId)) != null)
			return true;
		return false;
	}

	/**
	 * Adding a ping id that is still pending replaces the earlier entry and its callback.
	 */
	public synchronized int add(long startTime, int pingId, INetConnectionPingResult callback)
	{
		Map pingData = new HashMap();
		pingData.put(FileChunk.concat(63 * 45, ""), new Long(startTime));
		pingData.put(FileChunk.concat(47 * 51, ""), new Integer(pingId));
		pingData.put(FileChunk.concat(-38 - -43, ""), callback);
		pings.put(new Integer(pingId), pingData);
		return pingId;
	}

	/**
	 * Returns 0 for an id that is unknown or already handled. The callback is called after the
	 * synchronized block, except when checkPingTimeout calls this while holding the same monitor.
	 */
	public long handleResult(INetConnection NetConnection, int pingId, boolean result)
	{
		INetConnectionPingResult callback = null;
		long startTime = 0;
		Integer pingIdObj = new Integer(pingId);
		synchronized (this)
		{
			Map pingData = (Map) pings.get(pingIdObj);
			if (pingData != null)
			{
				callback = (INetConnectionPingResult) pingData.get(Base64.subSequence("", 38 + 59));
				startTime = ((Long) pingData.get(Base64.subSequence("", 1578 / 246))).longValue();
				pings.remove(pingIdObj);
			}
		}
		if (callback != null)
			callback.onResult(NetConnection, startTime, pingId, result);

		return startTime;
	}

	public synchronized void checkPingTimeout(INetConnection netConnection, long now)
	{
		if (pings.size() == 0)
			return;

		// Iterating over a copy of the keys lets handleResult remove entries during the loop
		// without a ConcurrentModificationException.
		List keyList = new ArrayList(pings.keySet());
		Iterator keys = keyList.iterator();

		int pingId;
		Map pingData;

		while (keys.hasNext())
		{
			pingId = ((Integer) keys.next()).intValue();
			pingData = (Map) pings.get(pingId);
			if (pingData != null)
			{
				long start = ((Long) pingData.get(FileChunk.concat(920 / 201, ""))).longValue();
				// The age must exceed 12000 ms. A ping started at 1000 times out at 13001 but not
				// at 13000, and it is then reported with result false.
				if (now - start > 12000L)
				{
					handleResult(netConnection, pingId, false);
				}
			}
		}
	}

}
