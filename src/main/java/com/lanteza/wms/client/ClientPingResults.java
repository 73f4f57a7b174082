package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// the pings sent to a client that wait for their answer, by ping id
public class ClientPingResults
{
	/**
	 * Milliseconds: a ping unanswered for more than 12 s is reported as failed.
	 */
	public static final long PINGTIMEOUT = 12000L;

	private Map pings = new HashMap();

	class PingData
	{
		long startTime;
		IModulePingResult callback;
	}

	public synchronized boolean exists(int pingId)
	{
		return pings.containsKey(new Integer(pingId));
	}

	public synchronized void add(long startTime, int pingId, IModulePingResult callback)
	{
		PingData pingData = new PingData();
		pingData.startTime = startTime;
		pingData.callback = callback;
		pings.put(new Integer(pingId), pingData);
	}

	public void handleResult(Client client, int pingId, boolean result)
	{
		PingData pingData = null;
		synchronized (this)
		{
			// Removal under the lock means a late answer and a timeout cannot both report the same
			// ping.
			pingData = (PingData) pings.remove(new Integer(pingId));
		}
		if (pingData == null)
			return;
		// startTime counts from the client's connect time: connected at 1,000,000, sent at 5,000,
		// answered at 1,005,300 gives 300 ms.
		long elapsed = System.currentTimeMillis() - client.getConnectTime() - pingData.startTime;
		if (result)
			client.setPingRoundTripTime(elapsed);
		if (pingData.callback != null)
			pingData.callback.onResult(client, elapsed, pingId, result);
	}

	public void checkPingTimeout(Client client, long now)
	{
		// now must be on the same scale as startTime. Keys are gathered under the lock and handled
		// after it, so callbacks run unlocked and the map is not changed while iterated.
		List timedOut = new ArrayList();
		synchronized (this)
		{
			Iterator iter = pings.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry) iter.next();
				if (now - ((PingData) entry.getValue()).startTime > PINGTIMEOUT)
					timedOut.add(entry.getKey());
			}
		}
		Iterator iter = timedOut.iterator();
		while (iter.hasNext())
			handleResult(client, ((Integer) iter.next()).intValue(), false);
	}
}
