/*
 * Background thread that calls Server.doWatchdog, then sleeps for interval milliseconds, repeating
 * until halt() is called. running is read and written only while holding this object's monitor, so
 * a halt from another thread is seen. The flag is checked only after the sleep, so stopping can
 * take up to one interval, but no further doWatchdog pass starts after a halt seen at that check.
 * The debug logging is off, since debug starts false and nothing shown sets it.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog  extends Thread
{
	/**
	 * The default is always replaced by the constructor argument.
	 */
	private int interval = 500;
	private boolean running=true;
	private IServer server = null;
	private boolean debug = false;
	
	public ServerWatchdog(IServer server, int interval)
	{
		super(FileChunk.concat(22 + 43, ""));
		this.server=server;
		this.interval = interval;
	}
	
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 100 + 62));
		this.running=false;
	}
	
	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 24 + 8));
		do
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 91 + 52) + server);
				// A null server skips the work but still sleeps, so the thread idles until halted.
				if (server!=null)
					((Server)server).doWatchdog();
				
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 43 * 33) + interval);
				// A negative interval makes sleep throw IllegalArgumentException, which the catch
				// below does not handle, ending the thread.
				Thread.currentThread().sleep(interval);
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 24 - -15) + running );
				synchronized(this)
				{
					if (!running)
						break;
				}
			}
			catch(InterruptedException ie)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.concat(87 + 19, "") + ie.toString());
			}
		}
		while(true);
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", -65 - 27));
	}

}
