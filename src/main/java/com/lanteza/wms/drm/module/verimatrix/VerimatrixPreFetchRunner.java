/*
 * Caches Verimatrix keys by position id and fills the cache in two ways. getKey fetches from the
 * key server on the caller's thread when the cache misses. preFetchKey queues a resource for a
 * single pooled task, started by runIfNeeded, which fetches it in the background. The cache, the
 * queue and the isRunning and active flags are all read and written under lock. init must come
 * first, because both paths use the module's server settings and the background path needs the
 * thread pool. deactivate stops new tasks, ends a running task at its next queue check and turns
 * trim into a no-op.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
    /**
     * True while a run task is queued or executing. runIfNeeded sets it and run clears it, so at
     * most one task drains the queue at a time.
     */
    protected boolean isRunning = false;
    protected boolean active = true;
    protected Object lock = new Object();
    protected ThreadPool threadPool = null;
    protected ModuleDRMVerimatrix module = null;
    
    /**
     * Resources waiting for a background fetch, in arrival order; run takes them from the front.
     */
    protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
    /**
     * Fetched keys by position id, such as "src:5:3" for source src, resource 5 and position 3.
     */
    protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
    /**
     * Milliseconds since lastAccess after which trim drops an entry: 1000 * 60 * 10 = 600000.
     */
    protected int trimTimeout = 1000 * 60 * 10; // 10 minutes
    
    public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
    {
        this.threadPool = threadPool;
        this.module = module;
    }

    /**
     * Returns the cached key for this position, or fetches it from the server and caches it. It
     * returns null when the server is unavailable, the key is not good or the request throws. A
     * cache hit does not update lastAccess, so only preFetchKey calls keep an entry from ageing
     * out in trim. If two callers miss at the same time, both fetch, and the later put replaces
     * the earlier entry.
     */
    public VerimatrixResource getKey(long resourceId, long position, String positionStr) // sync
    {
        VerimatrixResource vResource = null;
        
        String positionId = VerimatrixResource.getPositionId(resourceId, position, positionStr);
        if (vResource == null)
        {
            synchronized(lock)
            {
                vResource = resourceList.get(positionId);
            }
           
            if (vResource != null)
            {
            	if (module.debugLog)
            		WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.concat(5 * 9, "")+positionId);
            }
        }
        if (vResource == null)
        {
            try
            {
                // The server request runs without holding lock, so the blocking call does not hold
                // up other users of the cache.
                if (module.isServerAvailable())
                {
                    VerimatrixKeyResponse vResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, positionStr, position);
                    if (vResponse.isGoodKey())
                    {
                        vResource = new VerimatrixResource(resourceId, position, positionStr);
                        vResource.key = vResponse.key;
                        vResource.location = vResponse.location;
                        vResource.locationBase = vResponse.locationBase;
                        vResource.lastAccess = System.currentTimeMillis();
                        
                        synchronized(lock)
                        {
                            resourceList.put(positionId, vResource);
                        }                       
                    }
                }
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.subSequence("", 47 - 32)+e.toString());
            }
            if (vResource != null)
            {
            	if (module.debugLog)
            		WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.subSequence("", 85 + 80)+positionId);
            }
        }
        
        {
        	if (vResource == null && module.debugLog)
        		WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.subSequence("", 34 + 98)+positionId);
        }

        return vResource;
    }
       
	/**
	 * Wraps the three values in a new resource, with sFrag as its source.
	 */
	public void preFetchKey(long resourceId, long position, String sFrag)
	{
		preFetchKey(new VerimatrixResource(resourceId, position, sFrag));
	}
	
	// sync
	public void preFetchKey(VerimatrixResource resource)
	{
		String positionId = resource.getPositionId();
		long currentTime = System.currentTimeMillis();

		synchronized(lock)
		{
			VerimatrixResource vRes = resourceList.get(positionId);
			
			if (vRes != null)
				vRes.lastAccess = currentTime;
			else if (!fetchQueue.contains(resource))
				fetchQueue.add(resource);	
			
			runIfNeeded();
		}
	}
	
	// sync
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}
	
	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}
	
	// sync
    public boolean isRunning() 
    {
        synchronized (lock) 
        {
            return isRunning;
        }
    }

    /**
     * Starts a task only if the runner is active, no task is running and the queue is not empty.
     * isRunning is set before execute, so a second call cannot start another task. The lock is
     * reentrant, so callers that already hold it can call this.
     */
    protected void runIfNeeded() // sync
    {
        synchronized (lock) 
        {
            if (active)
            {
                if (!isRunning)
                {
                    if (isWorkWaiting())
                    {
                        isRunning = true;
                        threadPool.execute(this);
                    }
                }
            }
        }
    }
    

	public boolean isWorkWaiting()
	{
		boolean queueHasWorkWaiting = false;
		synchronized(lock)
		{
			queueHasWorkWaiting = fetchQueue.size() > 0;
		}
		return queueHasWorkWaiting;
	}

	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}

//  Check in cache to see if something is old
//  Loop through the whole list and remove items that need to be taken out
// sync for each access to list
	public void trim()
	{
	    // Copies the values under lock and then re-takes the lock for each item, so lookups and
	    // queueing are not blocked for the whole scan. With the default 600000 ms, an entry last
	    // accessed 700000 ms ago is removed, while one accessed 500000 ms ago stays.
	    List<VerimatrixResource> vResources = new ArrayList<VerimatrixResource>();
				
		synchronized(lock)
		{
			if (!active)
				return;				
			
			vResources.addAll(resourceList.values());
		}

		// A single timestamp is used for the whole pass, so every entry is judged against the time
		// the scan began.
		long currentTime = System.currentTimeMillis();
		for(VerimatrixResource vResource : vResources)
		{
			String positionId = vResource.getPositionId();
		    
			boolean removed = false;
			synchronized(lock)
			{
				if (currentTime-vResource.lastAccess > trimTimeout)
				{
				    resourceList.remove(positionId);
				    removed = true;
				}
				if (!active)
					return;
			}
			
			if (removed && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.concat(19 * 33, "") + positionId);
		}
	}
	
	/**
	 * Each pass fetches the resource taken on the previous pass, so the first pass only dequeues.
	 * A failed or bad-key fetch drops the resource without a retry; a later preFetchKey can queue
	 * it again. Only key, location and lastAccess are filled in here.
	 */
	public void run() 
	{
		VerimatrixResource resource = null;
		do
		{
			//Do I have an item?
			if (resource != null)
			{
			    try
			    {
			        if (module.isServerAvailable())
			        {
	                    VerimatrixKeyResponse vResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resource.id, resource.source, resource.position);
	                    
	                    if (vResponse.isGoodKey())
	                    {
	                    	String positionId = resource.getPositionId();
	                        resource.key = vResponse.key;
	                        resource.location = vResponse.location;
	                        resource.lastAccess = System.currentTimeMillis();
	                       
	                        synchronized(lock)
	                        {
	                            resourceList.put(positionId, resource);
	                        }
	                    }
			        }
			    }
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.concat(214 / 33, "")+e.toString());
				}
			}
			
			synchronized (lock)
			{
				// isRunning is cleared in the same locked block that finds the queue empty. A
				// preFetchKey that queues after this point therefore sees isRunning as false and
				// starts a new task, so no queued item is left waiting.
				if (!active || fetchQueue.size() <= 0)
				{
					isRunning = false;
					break;
				}
				
				resource = fetchQueue.remove(0);
			}
		}
		while(true);
	}		
}
