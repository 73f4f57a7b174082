/*
 * Holds a named group of stream names, with an id, an optional media list and optional properties.
 * Every read or write of the name set locks on the set itself. Every change to the set clears the
 * cached hash string. toHashString builds a canonical string from the group name and the sorted
 * names, and keeps it until the set changes again.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup 
{
	private Set<String> names = new HashSet<String>();
	private String name = FileChunk.concat(23 - 31, "-7153*0");
	/**
	 * -1 stands for "not set" until setId is called.
	 */
	private long id = -1;
	/**
	 * Null means the cache must be rebuilt. add, addAll and remove reset it while holding the
	 * lock.
	 */
	private String hashCache = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;

	public boolean add(String name)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.add(name);
		}
	}

	public boolean addAll(Collection<String> c)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.addAll(c);
		}
	}
	
	public boolean remove(String name)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.remove(name);
		}
	}

	public boolean contains(String name)
	{
		synchronized(names)
		{
			return names.contains(name);
		}
	}

	/**
	 * Copies the names into the caller's set while holding the lock, so the set cannot change
	 * during the copy.
	 */
	public void addNamesToSet(Set<String> set)
	{
		synchronized(names)
		{
			set.addAll(names);
		}
	}
	
	public Set<String> getNames() {
		// Returns a copy, so callers can iterate it without holding the lock.
		Set<String> retSet = new HashSet<String>();
		synchronized(names)
		{
			retSet.addAll(names);
		}
		return retSet;
	}

	/**
	 * For a group named "g" with names {"b","a"}, this returns "|g|a|b|". Sorting makes the result
	 * the same whatever order the names were added in.
	 */
	public String toHashString()
	{
		synchronized(names)
		{
			if(hashCache != null)
				return hashCache;
		}
		String ret = "|"+name+"|";
		List<String> namesList = new ArrayList<String>();
		// The check and the rebuild use separate locks. The rebuild always reads the current set
		// under the lock, so the cached value matches the set at that moment.
		synchronized(names)
		{						
			namesList.addAll(names);
			Collections.sort(namesList);
			for (String name : namesList) {
				ret += name + "|";	
			}
			hashCache = ret;
		}
		return ret;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	/**
	 * May return null. Use getProperties(true) to create the bag if it is missing.
	 */
	public WMSProperties getProperties()
	{
	    return properties;
	}

	public WMSProperties getProperties(boolean create)
	{
		if(create && properties == null)
			properties = new WMSProperties();
	    return properties;
	}
}
