package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the properties of a store's main manifest.
 */
public class DvrManifestHolder
{
	private String id;
	/**
	 * Values are boxed Boolean, Integer or Long. The number getters read Integer and Long alike,
	 * but never a Boolean.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public void setProperty(String name, boolean value)
	{
		properties.put(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		properties.put(name, Integer.valueOf(value));
	}

	public void setProperty(String name, long value)
	{
		properties.put(name, Long.valueOf(value));
	}

	/**
	 * Returns defaultValue when the name is missing or holds a number.
	 */
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : defaultValue;
	}

	/**
	 * A stored long is narrowed by intValue, so values past the int range wrap; for example,
	 * 2^32+5 reads as 5.
	 */
	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		return value instanceof Number ? ((Number)value).intValue() : defaultValue;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = properties.get(name);
		return value instanceof Number ? ((Number)value).longValue() : defaultValue;
	}
}
