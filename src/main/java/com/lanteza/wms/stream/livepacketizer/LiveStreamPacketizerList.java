/*
 * Maps packetizer names to their definitions in a HashMap, so the order of names from
 * getLiveStreamPacketizerNames is unspecified.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container class for Live Stream Packetizer Configurations.
 */
public class LiveStreamPacketizerList 
{
	/**
	 * getLiveStreamPacketizerDefs hands out this live map, which is how definitions are added.
	 */
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs() 
	{
		return liveStreamPacketizerDefs;
	}

	/**
	 * Returns a new list, so changing it does not affect the map.
	 */
	public List<String> getLiveStreamPacketizerNames() 
	{
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}

	/**
	 * Returns null when no definition has that name.
	 */
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String id) 
	{
		return liveStreamPacketizerDefs.get(id);
	}
	
	public boolean containsLiveStreamPacketizerDef(String id) 
	{
		return liveStreamPacketizerDefs.containsKey(id);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", 33 * 21), liveStreamPacketizerDefs);
	}

}
