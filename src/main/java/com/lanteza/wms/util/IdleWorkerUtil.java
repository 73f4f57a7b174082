/*
 * Runs a background thread that repeatedly calls onIdle on every registered IIdleNotify client,
 * then sleeps for what remains of the poll interval. Registration and removal synchronize on the
 * worker, and each cycle copies the client list under the same lock, so clients can change while a
 * cycle runs without disturbing its iteration. halt clears the running flag, which the loop checks
 * after each client, before sleeping and after sleeping.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	/**
	 * pollFreq is the target cycle length in milliseconds, as passed to sleep, and minimumWaitTime
	 * is the floor on the sleep between cycles.
	 */
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleNotifyClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	/**
	 * Counts cycles whose work left less than minimumWaitTime of the poll interval.
	 */
	private int fellBehindCount = 0;
	private int index = 0;
	
	public IdleWorkerUtil(int index, int pollFreq, int defaultModuleCount)
	{
		super(FileChunk.concat(-21-24, "") + index);
		this.index = index;
		this.pollFreq = pollFreq;
	}
	
	public synchronized void halt()
	{
		this.running = false;
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleNotifyClients.add(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleNotifyClients.remove(client);
	}
	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}
	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
	public int getIndex()
	{
		return index;
	}
	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}
	public boolean isRunning()
	{
		return running;
	}
	
	public int getFellBehindCount()
	{
		return fellBehindCount;
	}
	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}
	public int getPollFreq()
	{
		return pollFreq;
	}
	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}
	@Override
	@NoMBean
	public void run()
	{
		for(;;)
		{
			List<IIdleNotify> clientList = new ArrayList<IIdleNotify>();
			
			try
			{
				long timestamp = 0L;
				
				// Make a private list
				clientList.clear();
				
				synchronized(this)
				{
					clientList.addAll(idleNotifyClients);
				}
			
				timestamp = System.currentTimeMillis();
			
				for(IIdleNotify client : clientList)
				{
					if (client==null)
						continue;
					
					try
					{
						// A failing client is logged and passed over, so the remaining clients
						// still get their onIdle call in this cycle.
						client.onIdle(timestamp);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.concat(3-(-34), "") + e.toString());
					}

					if (!running)
						break;
				}
				
				lastProcessingTime = (int)(System.currentTimeMillis() - timestamp);
				
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;				
				
				// determine how long to sleep, we need to catch up if we have fallen behind
				int waitTime = pollFreq-lastProcessingTime;
				
				int minimumWaitTime = getMinimumWaitTime();
				
				if (waitTime < minimumWaitTime)
				{
					fellBehindCount++;
					waitTime = minimumWaitTime;
				}
								
				if (!running)
					break;	
								
				// blow away the client list
				clientList.clear();
				
				// If minimumWaitTime is zero or less, waitTime can end up non-positive, and the
				// next cycle then starts at once.
				if (waitTime > 0)
					sleep(waitTime);

				if (!running)
					break;	
			}
			catch (InterruptedException e)
			{
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.subSequence("", 88+117) + e.toString());
			}
		}
	}
}
