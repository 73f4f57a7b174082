package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.security.SecureRandom;

/**
 * Writes EBML elements: the id (its value already holds the length marker), the size as a
 * variable length integer, then the data.
 */
public class WebMWriterUtils
{
	private static final SecureRandom random = new SecureRandom();

	public static void writeId(WebMWriterOutputStream out, long id)
	{
		int len = 1;
		// Writes the fewest bytes, 1 to 4, that hold the id, big-endian. 0x4286 writes 2 bytes,
		// and id 0 writes a single zero byte.
		while (len < 4 && (id >> (8 * len)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((id >> (8 * i)) & 0xff));
	}

	/**
	 * Size as a variable length integer of the fewest bytes (or exactly len bytes when len > 0).
	 */
	public static byte[] encodeSize(long size, int len)
	{
		if (len <= 0)
		{
			len = 1;
			// The all-ones value of a length is avoided because EBML reserves it for unknown size.
			// Size 126 takes 1 byte and 127 takes 2.
			while (len < 8 && size >= (1L << (7 * len)) - 1)
				len++;
		}
		byte[] b = new byte[len];
		// The marker bit sits at bit 7*len. With len 1 it is 0x80, so size 5 becomes 0x85. With
		// len 8 the first byte is 0x01.
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
		{
			b[i] = (byte)(value & 0xff);
			value >>= 8;
		}
		return b;
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] data)
	{
		writeId(out, id);
		byte[] size = encodeSize(data.length, 0);
		out.write(size, 0, size.length);
		out.write(data, 0, data.length);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		int len = 1;
		// At least one byte is written, so 0 becomes 0x00 and 256 becomes 0x01 0x00. A negative
		// long takes all 8 bytes.
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		byte[] b = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			b[i] = (byte)(value & 0xff);
			value >>>= 8;
		}
		writeBytes(out, id, b);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		// The mask reads the int as unsigned, so -1 is written as 0xFFFFFFFF in 4 bytes.
		writeUnsignedLong(out, id, value & 0xFFFFFFFFL);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		// Always 8 big-endian bytes, matching readFloat's double path.
		long bits = Double.doubleToLongBits(value);
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--)
		{
			b[i] = (byte)(bits & 0xff);
			bits >>>= 8;
		}
		writeBytes(out, id, b);
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		try
		{
			writeBytes(out, id, value.getBytes("UTF-8"));
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			writeBytes(out, id, value.getBytes());
		}
	}

	/**
	 * Starts a master element with the given size written as an 8 byte variable length integer.
	 */
	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		byte[] b = encodeSize(size, 8);
		out.write(b, 0, b.length);
	}

	/**
	 * Starts a master element whose size is set by popGroupStart.
	 */
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		// Taken after the id is written, so it points at the size field. The fixed 8 byte field
		// lets popGroupStart overwrite it in place without shifting content.
		int sizeIndex = out.size();
		byte[] b = encodeSize(0, 8);
		out.write(b, 0, b.length);
		return new WebMWriterGroupItem(id, sizeIndex, out.size());
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem item)
	{
		// Call this only after all of the group's content is written. The size is every byte
		// written since contentIndex.
		out.overwrite(item.sizeIndex, encodeSize(out.size() - item.contentIndex, 8));
	}

	public static byte[] generateUUID(int len)
	{
		byte[] b = new byte[len];
		random.nextBytes(b);
		// The high bit of the first byte is always cleared. len must be at least 1.
		b[0] &= 0x7f;
		return b;
	}

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}
}
