package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPDePacketizerList
{
	private List<String> names = new ArrayList<String>();
	private Map<String, RTPDePacketizerItem> items = new HashMap<String, RTPDePacketizerItem>();

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		// A replaced name keeps its first position; names holds the order the map lacks.
		if (!items.containsKey(name))
			names.add(name);
		items.put(name, item);
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// Returns a copy, so callers can iterate while others put.
		return new ArrayList<String>(names);
	}
}
