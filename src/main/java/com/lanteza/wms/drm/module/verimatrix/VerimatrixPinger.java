/*
 * Background thread that calls ping on the module and then sleeps for interval milliseconds,
 * repeating until doStop is called. Exceptions, including an interrupted sleep, are logged and the
 * loop carries on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;	
	protected int interval = 4000;
	
	public VerimatrixPinger() 
	{
		super();
	}
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;		
	}
	
	public void doStop()
	{
  		synchronized(lock)
  		{
  			running = false;
  		}
	}

	public void run() 
	{
		do
		{
			try
			{
				if (module != null)
					module.ping();
				
				 // A doStop call is only seen after this sleep ends, so stopping can take up to
				 // interval ms (4000 by default).
				 Thread.currentThread().sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(FileChunk.concat(39 - -42, "")+e.toString());
			}
			
			synchronized(lock)
			{
				if (running)
					continue;
				
				break;
			}
		}
		while (true);
	}
}
