package com.lanteza.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugUtils
{
	public static String formatBytes(byte[] b)
	{
		return b == null ? "null" : formatBytes(b, 0, b.length);
	}

	// a hex dump: 16 bytes a line, with the offset in front and the printable characters behind
	public static String formatBytes(byte[] b, int offset, int len)
	{
		StringBuffer ret = new StringBuffer();
		// The printed offset counts from the start of the range, not of the array.
		for (int line = 0; line < len; line += 16)
		{
			ret.append(StringUtils.intToHexStr(line, 8)).append(": ");
			StringBuffer chars = new StringBuffer();
			for (int i = line; i < line + 16; i++)
			{
				// Missing bytes on the last line are padded with three spaces each, so its
				// character column lines up with the lines above.
				if (i < len)
				{
					int v = b[offset + i] & 0xff;
					ret.append(StringUtils.intToHexStr(v, 2)).append(' ');
					// Only 0x20 to 0x7E print as themselves; other bytes, including those above
					// 0x7F, show as a dot.
					chars.append(v >= 0x20 && v < 0x7f ? (char)v : '.');
				}
				else
					ret.append("   ");
			}
			ret.append(' ').append(chars).append('\n');
		}
		return ret.toString();
	}

	public static String formatBytesShort(byte[] b)
	{
		return b == null ? "null" : formatBytesShort(b, 0, b.length);
	}

	// the bytes as hex pairs on one line
	public static String formatBytesShort(byte[] b, int offset, int len)
	{
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				ret.append(' ');
			ret.append(StringUtils.intToHexStr(b[offset + i] & 0xff, 2));
		}
		return ret.toString();
	}

	public static String formatUtcTime(long utcTime)
	{
		// A new SimpleDateFormat is made on each call, as the class is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z", SystemUtils.defaultLocale);
		// The time is formatted in GMT whatever the server's zone.
		format.setTimeZone(SystemUtils.gmtTimeZone);
		return format.format(new Date(utcTime));
	}
}
