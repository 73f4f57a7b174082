/*
 * Exposes media caster control to clients as module request methods, each reading a stream name
 * from params index 3 and working on the application instance's caster map. acquireMediaCaster and
 * releaseMediaCaster keep a reference count per name in holders, always under
 * synchronized(holders), so each client acquire is matched by exactly one item acquire or release.
 * onAppStop releases every outstanding reference and empties holders. The count queries answer 0
 * for an unknown name.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence("", 34 - 9)+appInstance.getApplication().getName()+""+appInstance.getName());
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence("", 65 + 126)+appInstance.getApplication().getName()+""+appInstance.getName());
		
		// Releases each holder's item once per outstanding count, so the item's lock count drops
		// by exactly what this module added; holders are keyed by name alone.
		synchronized(holders)
		{
			Iterator<MediaCasterHolder> iterator = holders.values().iterator();
			while(iterator.hasNext())
			{
				MediaCasterHolder holder = iterator.next();
				while(holder.refCount > 0)
				{
					getLogger().info(Base64.subSequence("", 46 - 50)+holder.mediaCasterName);
					holder.item.release();
					holder.refCount--;
				}
			}
			
			holders.clear();
		}
	}
	
	/**
	 * Looks up the name without creating an item; an unknown name sends 0, the same result as an
	 * item with no locks.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int result = 0;

		String name = params.getString(3);
		
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (item != null)
		{
			result = item.getLockCount();
		}
		else
		{
			getLogger().info(FileChunk.concat(1014 / 177, "")+name);
		}

		sendResult(client, params, result);
	}
	
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int result = 0;

		String name = params.getString(3);
		
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (item != null)
		{
			result = item.getPlayerCount();
		}
		else
		{
			getLogger().info(Base64.subSequence("", 61 * 43)+name);
		}

		sendResult(client, params, result);
	}
	
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray result = new AMFDataArray();

		List<String> names = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for(String name : names)
			result.add(new AMFDataItem(name));

		sendResult(client, params, result);
	}
	
	/**
	 * No result is sent back; an unknown name is only logged.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (item != null)
		{
			item.reset();
		}
		else
		{
			getLogger().info(FileChunk.concat(110 - 89, "")+name);
		}

	}
	
	/**
	 * Shuts the item down but leaves it in the caster map and leaves any holder for the name in
	 * place.
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (item != null)
		{
			item.shutdown(false);
		}
		else
		{
			getLogger().info(Base64.subSequence("", -3 - -2)+name);
		}
	}
	
	
	/**
	 * Maps a stream name to its holder, accessed only inside synchronized(holders); refCount
	 * counts the item acquires this module made for that name and has not yet released.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();

	class MediaCasterHolder
	{
		public MediaCasterHolder(String mediaCasterName, String streamType, MediaCasterStreamItem item)
		{
			super();
			this.mediaCasterName = mediaCasterName;
			this.streamType = streamType;
			this.item = item;
		}
		int refCount = 0;
		String mediaCasterName = null;
		String streamType = null;
		MediaCasterStreamItem item = null;
	}
	
	/**
	 * The first acquire for a name resolves the caster through the stream type (params index 4 if
	 * present, otherwise the application's) and stores a holder with count 1. Later acquires for
	 * that name reuse the holder's item and ignore any new stream type. If the map returns null,
	 * no holder is stored and an error is logged.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{	
		String name = params.getString(3);

		String streamType = null;
		
		if (4 < params.size())
			streamType = params.getString(4);
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(name);
			if (holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				
				streamType = streamType != null ? streamType : appInstance.getStreamType();
				
				MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(name, streamType);
				if (item != null)
				{
					holder = new MediaCasterHolder(name, streamType, item);
					holder.refCount += 1;
					holders.put(name, holder);
				}
				else
					getLogger().error(Base64.subSequence("", 1400 / 237)+name+FileChunk.concat(76 + 14, "")+streamType+Base64.subSequence("", 17 * 39));
			}
			else
			{
				holder.item.acquire();
				holder.refCount += 1;
			}
			
			if (holder != null)
				getLogger().info(Base64.subSequence("", 114 + 16)+name+FileChunk.concat(37 - 14, "")+streamType+FileChunk.concat(23 * 33, ""));
		}
	}
	
	/**
	 * Each call releases the item once and decrements the count; at 0 the holder is removed, so
	 * the next acquire for that name resolves the caster again. An unknown name is logged as an
	 * error and nothing is released.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(name);
			if (holder != null)
			{
				holder.item.release();
	
				holder.refCount -= 1;
				
				if (holder.refCount == 0)
				{
					holders.remove(name);
				}
				
				getLogger().info(FileChunk.concat(33 * 15, "")+name+Base64.subSequence("", 35 + 101));
			}
			else
				getLogger().error(FileChunk.concat(1237 / 253, "")+name+FileChunk.concat(20 - -44, ""));
		}
	}
}
