package com.lanteza.util;

public class Base64
{
	/**
	 * Option bit: when set, the encoding stays on one line whatever its length.
	 */
	public static final int DONT_BREAK_LINES = 8;
	/**
	 * Encoded output is cut into lines of 76 characters, the MIME line length.
	 */
	private static final int MAX_LINE_LENGTH = 76;

	// the code's hidden literals stand as subSequence(s, n): the string is handed back as it is
	public static String subSequence(String s, int key)
	{
		return s;
	}

	/**
	 * A null source throws NullPointerException.
	 */
	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] part = source;
		// The bytes are copied only when a sub-range is asked for; the whole array is encoded in
		// place.
		if (off != 0 || len != source.length)
		{
			part = new byte[len];
			System.arraycopy(source, off, part, 0, len);
		}
		String encoded = java.util.Base64.getEncoder().encodeToString(part);
		// 57 bytes encode to 76 characters and stay on one line. 60 bytes give 80 characters,
		// split as 76, a newline and 4. No newline follows the last line.
		if ((options & DONT_BREAK_LINES) != 0 || encoded.length() <= MAX_LINE_LENGTH)
			return encoded;
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < encoded.length(); i += MAX_LINE_LENGTH)
		{
			if (i > 0)
				ret.append('\n');
			ret.append(encoded, i, Math.min(encoded.length(), i + MAX_LINE_LENGTH));
		}
		return ret.toString();
	}

	// decodes, skipping white space and other characters outside the alphabet; null if the data is not Base64
	public static byte[] decode(String s)
	{
		try
		{
			// A null string throws NullPointerException rather than returning null.
			return java.util.Base64.getMimeDecoder().decode(s);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
