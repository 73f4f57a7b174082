/*
 * Keeps one process-wide registry that shares a single multicast authorizer thread among all
 * subscribers of the same group address. acquireAuthorizer hands out a fresh numeric id per call,
 * creating and starting an authorizer only for the first subscriber of an address.
 * releaseAuthorizer drops an id, and when the last id for an address is gone it removes the entry
 * and shuts its thread down. Both maps are guarded by one lock, while init and shutdown run
 * outside it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	public static Object staticLock = new Object();
	/**
	 * Created lazily by getInstance under staticLock, so concurrent first calls still share one
	 * registry.
	 */
	public static SmoothStreamingMulticastAuthorizers instance = null;

	/**
	 * Ids start at 1 and only grow, so no acquire ever returns -1, and an id is never reused while
	 * this registry exists.
	 */
	private long nextId = 1;
		
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByAddress = new HashMap<String, AuthorizerEntry>();
	
	private Object lock = new Object();
	
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();	
			return instance;
		}
	}
	
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		
		Long keyId = new Long(id);
		
		synchronized(lock)
		{
			AuthorizerEntry authorizerEntry = entriesById.get(keyId);
			
			if (authorizerEntry != null)
			{
				authorizer = authorizerEntry.authorizer;
			}
		}
		
		return authorizer;
	}
	
	/**
	 * Example: two acquires for one address yield ids 1 and 2; releasing 1 leaves the thread
	 * running, releasing 2 removes the address and shuts it down. Releasing an unknown or already
	 * released id returns false.
	 */
	public boolean releaseAuthorizer(long id)
	{
		boolean success = false;
		
		Long keyId = new Long(id);
		boolean removeInstance = false;
		AuthorizerEntry entry = null;
		
		synchronized(lock)
		{
			entry = entriesById.remove(keyId);
			
			if (entry != null)
			{
				success = true;
				
				entry.subscriberIds.remove(keyId);
				if (entry.subscriberIds.size() <= 0)
				{
					entriesByAddress.remove(entry.address);
					removeInstance = true;
				}
			}
		}

		// shutdown is called after leaving the lock, so a slow stop does not block other acquire
		// or release calls.
		if (removeInstance)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.subSequence("", 43 - 30) + e.toString());
			}
		}
		
		return success;
	}
	
	public long acquireAuthorizer(String address)
	{
		return acquireAuthorizer(address, 0);
	}
	
	public long acquireAuthorizer(String address, int trackId)
	{
		long id = -1;
		
		boolean initInstance = false;
		AuthorizerEntry entry = null;
		
		synchronized(lock)
		{
			// A later caller for an address that already has an entry reuses it, even while the
			// first caller is still running init.
			entry = entriesByAddress.get(address);
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.address = address;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(address);
				initInstance = true;
				entriesByAddress.put(address, entry);
			}

			id = nextId;
			Long keyId = new Long(nextId);
			entry.subscriberIds.add(keyId);
			entriesById.put(keyId, entry);
			nextId++;
		}
		
		// init runs outside the lock; it catches its own setup errors, so the id is returned
		// whether or not the thread started.
		if (initInstance)
		{
			try
			{
				entry.authorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.subSequence("", -2 - -45) + e.toString());
			}
		}
		
		
		return id;
	}
	
	/**
	 * One shared authorizer per address, with the ids of every subscriber currently holding it;
	 * the entry exists only while that set is non-empty.
	 */
	class AuthorizerEntry
	{
		Set<Long> subscriberIds = new HashSet<Long>();;
		String address = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
}
