package com.lanteza.wms.application;

import java.util.HashMap;
import java.util.Map;

/**
 * Name/value properties of a server part (from the <Properties> of its configuration). Values are kept as loaded
 * (String, Boolean, Integer, Long, Double ...) and converted by the typed getters.
 */
public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null src or dst does nothing. Holding src's lock keeps the synchronized setters on src out
	 * during the copy. Keys already in dst are overwritten; other keys in dst are kept.
	 */
	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		if (src == null || dst == null)
			return;
		synchronized(src)
		{
			dst.putAll(src);
		}
	}

	public synchronized Object getProperty(String name)
	{
		return get(name);
	}

	public synchronized void setProperty(String name, Object value)
	{
		put(name, value);
	}

	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public synchronized String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		// Values that are not strings go through toString: Integer 5 gives "5".
		return value == null ? defaultValue : value.toString();
	}

	public synchronized boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value != null)
		{
			// Only "true" or "false", in any case and after trimming, are recognised. "yes" or "1"
			// give the default.
			String str = value.toString().trim();
			if (str.equalsIgnoreCase("true"))
				return true;
			if (str.equalsIgnoreCase("false"))
				return false;
		}
		return defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Number value = getNumber(name);
		// Conversion follows Number: 2.9 gives 2, and a long outside the int range keeps only its
		// low 32 bits.
		return value == null ? defaultValue : value.intValue();
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Number value = getNumber(name);
		return value == null ? defaultValue : value.longValue();
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		Number value = getNumber(name);
		return value == null ? defaultValue : value.doubleValue();
	}

	private synchronized Number getNumber(String name)
	{
		Object value = get(name);
		if (value instanceof Number)
			return (Number)value;
		if (value == null)
			return null;
		try
		{
			String str = value.toString().trim();
			// A dot selects Double, otherwise Long: "5" gives 5L and "5.0" gives 5.0. "1e3" fails
			// as a Long, so it gives the default.
			return str.indexOf('.') >= 0 ? (Number)Double.valueOf(str) : (Number)Long.valueOf(str);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	public synchronized void putAll(Map<? extends String, ? extends Object> map)
	{
		super.putAll(map);
	}
}
