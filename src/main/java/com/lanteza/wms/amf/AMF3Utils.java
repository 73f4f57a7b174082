package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class AMF3Utils
{
	// writes an AMF3 variable length unsigned 29-bit integer
	public static void serializeInt(DataOutputStream stream, int value) throws IOException
	{
		// Bits above 29 are dropped. The first three bytes carry 7 bits each, with the high bit
		// set to mean more bytes follow. A fourth byte carries a full 8 bits. Example: 300 writes
		// 0x82 0x2C.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			stream.write(value);
		else if (value < 0x4000)
		{
			stream.write(value >> 7 & 0x7F | 0x80);
			stream.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			stream.write(value >> 14 & 0x7F | 0x80);
			stream.write(value >> 7 & 0x7F | 0x80);
			stream.write(value & 0x7F);
		}
		else
		{
			stream.write(value >> 22 & 0x7F | 0x80);
			stream.write(value >> 15 & 0x7F | 0x80);
			stream.write(value >> 8 & 0x7F | 0x80);
			stream.write(value & 0xFF);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream stream) throws IOException
	{
		stream.write(1);
	}

	public static int deserializeInt(ByteBuffer buffer)
	{
		int value = 0;
		for (int i = 0; i < 4; i++)
		{
			int b = buffer.get() & 0xFF;
			// A fourth byte is never a continuation, so all 8 of its bits are value bits.
			if (i == 3)
				return value << 8 | b;
			value = value << 7 | (b & 0x7F);
			if ((b & 0x80) == 0)
				break;
		}
		return value;
	}

	public static int deserializeSignedInt(ByteBuffer buffer)
	{
		int value = deserializeInt(buffer);
		// Bit 28 is the sign of the 29-bit value, so 0x1FFFFFFF reads as -1.
		return (value & 0x10000000) != 0 ? value - 0x20000000 : value;
	}

	public static String deserializeString(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		int header = deserializeInt(buffer);
		// A low bit of 0 means header >> 1 is an index into the string table. The empty string is
		// never added to that table.
		if ((header & 1) == 0)
			return context.getString(header >> 1);
		String value = readUTF(buffer, header >> 1);
		if (value.length() > 0)
			context.addString(value);
		return value;
	}

	/**
	 * Reads exactly len bytes. If fewer remain, ByteBuffer throws BufferUnderflowException.
	 */
	public static String readUTF(ByteBuffer buffer, int len)
	{
		byte bytes[] = new byte[len];
		buffer.get(bytes);
		try
		{
			return new String(bytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(bytes);
		}
	}
}
