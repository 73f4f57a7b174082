package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

// the modules of an application instance by name, in their load order
public class ModuleList
{
	/**
	 * Keeps load order. Putting an existing name replaces its item but keeps its original place.
	 */
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}

	/**
	 * Returns the live map without locking, so iterating callers should synchronize on this list
	 * to match the other methods.
	 */
	public Map<String, ModuleItem> getModuleItems()
	{
		return moduleItems;
	}
}
