package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * Authentication methods by name. put replaces an existing method of the same name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem authItem)
	{
		items.put(name, authItem);
	}

	public synchronized AuthenticationItem get(String name)
	{
		return items.get(name);
	}
}
