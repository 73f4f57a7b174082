package com.lanteza.util;

import java.nio.ByteBuffer;

public class BufferUtils
{
	public static final char[] alphas = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
	private static final char[] HEXCHARS = "0123456789abcdef".toCharArray();

	// the first (up to) 4 bytes
	public static int byteArrayToInt(byte[] b)
	{
		// Arrays shorter than 4 read as fewer bytes: {0x01, 0x02} gives 0x0102 = 258.
		return byteArrayToInt(b, 0, Math.min(4, b.length), false);
	}

	public static int byteArrayToInt(byte[] b, int offset)
	{
		return byteArrayToInt(b, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len)
	{
		return byteArrayToInt(b, offset, len, false);
	}

	// big endian unless reverse is set (then little endian)
	public static int byteArrayToInt(byte[] b, int offset, int len, boolean reverse)
	{
		// The long is cut to its low 32 bits, so FF FF FF FF reads as 4294967295 and comes back as
		// -1. With len above 4 only the last 4 big endian bytes count.
		return (int)byteArrayToLong(b, offset, len, reverse);
	}

	// the first (up to) 8 bytes
	public static long byteArrayToLong(byte[] b)
	{
		return byteArrayToLong(b, 0, Math.min(8, b.length), false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len)
	{
		return byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len, boolean reverse)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// len must be 8 or less, as a long shift of 64 wraps to 0 in Java. Bytes are not
			// sign-extended: 01 02 03 gives 0x010203, or 0x030201 with reverse.
			int shift = (reverse ? i : len - 1 - i) * 8;
			value |= ((long)(b[offset + i] & 0xff)) << shift;
		}
		return value;
	}

	public static short byteArrayToShort(byte[] b, int offset, int len)
	{
		// Only the low 16 bits are kept, so FF FF gives -1.
		return (short)byteArrayToLong(b, offset, len, false);
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] b = new byte[len];
		intToByteArray(value, b, 0, len, false);
		return b;
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len)
	{
		intToByteArray(value, b, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len, boolean reverse)
	{
		// The mask keeps a negative int from sign-extending: -1 with len 8 gives 00 00 00 00 FF FF
		// FF FF.
		longToByteArray(value & 0xffffffffL, b, offset, len, reverse);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] b = new byte[len];
		longToByteArray(value, b, 0, len);
		return b;
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len, false);
	}

	private static void longToByteArray(long value, byte[] b, int offset, int len, boolean reverse)
	{
		for (int i = 0; i < len; i++)
		{
			int shift = (reverse ? i : len - 1 - i) * 8;
			// With len above 8, bytes beyond 64 bits are written as 0: leading in big endian,
			// trailing with reverse. With len below the value's size, the high bytes are dropped.
			b[offset + i] = (byte)(shift < 64 ? (value >>> shift) & 0xff : 0);
		}
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// This advances the buffer by 2; 0xFFFF comes back as 65535, not -1.
		return buffer.getShort() & 0xffff;
	}

	public static String byteArrayToString(byte[] b)
	{
		return byteArrayToString(b, 0, b.length);
	}

	public static String byteArrayToString(byte[] b, int offset, int len)
	{
		// ISO-8859-1 maps each byte to the char of the same value, so the string holds exactly len
		// chars and converts back byte for byte.
		return new String(b, offset, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// null on either side gives false, and an empty prefix gives true.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] b)
	{
		return encodeHexString(b, 0, b.length);
	}

	public static String encodeHexString(byte[] b, int offset, int len)
	{
		char[] ret = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			// The output is lowercase, two chars a byte: {0x0A, 0xFF} gives 0aff.
			ret[i * 2] = HEXCHARS[(b[offset + i] >> 4) & 0x0f];
			ret[i * 2 + 1] = HEXCHARS[b[offset + i] & 0x0f];
		}
		return new String(ret);
	}

	public static byte[] decodeHexString(String hex)
	{
		// An odd last character is dropped, and a non-hex pair throws NumberFormatException. ff
		// parses as 255 and is stored as the byte -1.
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}

	// MPEG-2 CRC32 (polynomial 0x04C11DB7, no reflection) over len bytes; the result comes back byte-swapped,
	// as the callers write it out lowest byte first
	public static int doCRC32(int crc, byte[] b, int offset, int len)
	{
		for (int i = 0; i < len; i++)
		{
			// Each byte enters the top 8 bits, unreflected.
			crc ^= (b[offset + i] & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		// To continue a CRC in another call, pass the previous result byte-swapped back. MPEG-2
		// sections start with crc = -1 (0xFFFFFFFF).
		return Integer.reverseBytes(crc);
	}
}
