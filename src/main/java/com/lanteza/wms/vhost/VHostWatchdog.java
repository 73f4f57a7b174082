/*
 * Runs a virtual host's periodic maintenance on its own thread: each pass bumps a counter, calls
 * doWatchdog on the host, then sleeps for the configured number of milliseconds. halt clears a
 * flag that the loop reads under the same monitor only after each sleep, so a stop takes effect at
 * the end of the current interval and at least one pass always runs. Exceptions inside a pass,
 * including an interrupted sleep, are caught and the loop simply starts the next pass.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{

	private VHost vHost = null;
	private int sleepInterval = 1000;
	private boolean running = true;
	private boolean debug = false;
	private long runCount = 0;
	
	/**
	 * The host is also handed to the worker base class, so when it is non-null it stays fixed
	 * there rather than following a client.
	 */
	public VHostWatchdog(VHost vHost, int sleepInterval)
	{
		super(vHost);		
		this.vHost = vHost;
		this.sleepInterval = sleepInterval;
	}
	
	synchronized public void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.concat(0x32-0x17, ""));
		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}
	
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 0x2A-(-0x1B)));
		while(true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.concat(0x409/0xC0, "")+vHost);
				// Counted before the host call, so a pass whose doWatchdog throws is still
				// counted.
				runCount++;
				if (vHost != null)
					vHost.doWatchdog();
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.concat(0x101/0x4C, "")+sleepInterval);
				Thread.currentThread().sleep(sleepInterval);
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 0x23E/0x56)+running);
				synchronized(this)
				{
					if (!running)
						break;
				}
			}
			catch(Exception e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.subSequence("", 0xD*0xB)+e.toString());
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.concat(0x39+0x33, ""));
	}
}
