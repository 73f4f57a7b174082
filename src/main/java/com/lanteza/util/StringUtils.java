package com.lanteza.util;

public class StringUtils
{
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	public static int length(String str)
	{
		return str == null ? 0 : str.length();
	}

	public static String valueOf(String str)
	{
		return str == null ? "null" : str;
	}

	// decimal, padded to width with leading spaces
	public static String intToStr(int value, int width)
	{
		return pad(Integer.toString(value), width, ' ');
	}

	// hex, padded to width with leading zeros
	public static String intToHexStr(int value, int width)
	{
		return pad(Integer.toHexString(value), width, '0');
	}

	/**
	 * A string already at least width long comes back unchanged, not cut.
	 */
	private static String pad(String str, int width, char fill)
	{
		StringBuffer ret = new StringBuffer();
		for (int i = str.length(); i < width; i++)
			ret.append(fill);
		return ret.append(str).toString();
	}

	// a duration in milliseconds as [days ]hh:mm:ss
	public static String stampToString(long millis)
	{
		// Days are added as a prefix only when there is at least one. 90061000 ms gives "1
		// 01:01:01".
		long secs = millis / 1000;
		long days = secs / 86400;
		String ret = pad(Long.toString((secs / 3600) % 24), 2, '0') + ":" + pad(Long.toString((secs / 60) % 60), 2, '0') + ":" + pad(Long.toString(secs % 60), 2, '0');
		return days > 0 ? days + " " + ret : ret;
	}
}
