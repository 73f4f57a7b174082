package com.lanteza.wms.logging;

// lets a repeated message through at most once a second
public class WMSLoggingThrottle
{
	private static final long INTERVAL = 1000;

	private long lastLogTime = 0;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// The first call passes because lastLogTime starts at 0. A clock set back blocks output
		// until it catches up.
		if (now - lastLogTime < INTERVAL)
			return false;
		lastLogTime = now;
		return true;
	}
}
