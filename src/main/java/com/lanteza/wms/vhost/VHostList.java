/*
 * Keeps the configured virtual hosts in a map keyed by name and tells registered listeners when
 * items are created, updated or destroyed. reloadConfig runs a mark and sweep: it clears every
 * visited flag, loads the config file through VHostListUtils, then destroys and removes each item
 * still unvisited. The map and the listener list each serve as their own lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vHostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public VHostList()
	{
	}

	public void loadConfig()
	{
		String configFilePath = Bootstrap.getVHostsXMLURL();
		// With no config path the load is skipped and only a message is printed, so a reloadConfig
		// in that state finds nothing visited and destroys every item.
		if (configFilePath != null)
			VHostListUtils.loadConfigFile(this, configFilePath);
		else
			System.out.println(Base64.subSequence("",59-13));
	}

	/**
	 * The map lock is taken separately inside each step, not held across the whole reload.
	 */
	public void reloadConfig()
	{
		clearVisitedFlags();
		loadConfig();
		removeUnvisitedItems();
	}
	
	private final void clearVisitedFlags()
	{
		synchronized(vHostMap)
		{
			Collection<VHostItem> vhItems = vHostMap.values();
			for(VHostItem vhItem : vhItems)
			{
				vhItem.setVisited(false);
			}			
		}		
	}

	private final void removeUnvisitedItems()
	{
		synchronized(vHostMap)
		{
			// Keys are copied first so entries can be removed during the loop, and listeners hear
			// of each destroy before its entry leaves the map.
			ArrayList<String> vHostKeys = new ArrayList<String>(vHostMap.keySet());
			for(String vHostName : vHostKeys)
			{
				VHostItem vhItem = vHostMap.get(vHostName);
				if (!vhItem.isVisited())
				{
					notifyVHostItemDestroy(vhItem);
					vHostMap.remove(vHostName);
				}
			}
		}		
	}
	
	/**
	 * This returns the live map, not a copy, so callers iterating it should lock on it as the
	 * methods here do.
	 */
	public Map<String, VHostItem> getVHostMap()
	{
		return vHostMap;
	}
	
	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	public void notifyVHostItemCreate(VHostItem vhItem)
	{
		ArrayList<IVHostItemNotify> listenersCopy = null;
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during a callback.
		synchronized(listeners)
		{
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener : listenersCopy)
		{
			listener.onVHostItemCreate(vhItem);
		}
	}
	
	public void notifyVHostItemUpdate(VHostItem vhItem)
	{
		ArrayList<IVHostItemNotify> listenersCopy = null;
		synchronized(listeners)
		{
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener : listenersCopy)
		{
			listener.onVHostItemUpdate(vhItem);
		}
	}
	
	public void notifyVHostItemDestroy(VHostItem vhItem)
	{
		ArrayList<IVHostItemNotify> listenersCopy = null;
		synchronized(listeners)
		{
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener : listenersCopy)
		{
			listener.onVHostItemDestroy(vhItem);
		}
	}
	
	public List<String> getVHostNames()
	{
		synchronized(vHostMap)
		{
			return new ArrayList<String>(vHostMap.keySet());
		}
	}
	
	public List<VHostItem> getVHostItems()
	{
		synchronized(vHostMap)
		{
			return new ArrayList<VHostItem>(vHostMap.values());
		}
	}
}
