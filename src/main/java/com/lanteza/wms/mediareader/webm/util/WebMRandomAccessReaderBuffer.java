package com.lanteza.wms.mediareader.webm.util;

/**
 * Reads EBML data from a range of a byte array.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] data;
	private int position;
	private int end;

	public WebMRandomAccessReaderBuffer(byte[] data, int offset, int end)
	{
		this.data = data;
		this.position = offset;
		// End is clamped to the array length, so reads checked against end stay within the data.
		this.end = Math.min(end, data.length);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getEnd()
	{
		return end;
	}

	/**
	 * A variable length integer; the id form keeps the length marker, the size form drops it.
	 */
	public long readVInt(boolean keepMarker)
	{
		int first = data[position] & 0xff;
		int len = 1;
		// Length is one more than the number of leading zero bits in the first byte. 0x81 is 1
		// byte and 0x40 0x02 is 2 bytes. A first byte of 0 gives 9 and is rejected.
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		if (len > 8 || position + len > end)
			throw new IndexOutOfBoundsException("bad EBML variable length integer");
		// The bytes 0x40 0x02 read as an id give 0x4002. Read as a size, the marker is masked off
		// and they give 2.
		long value = keepMarker ? first : first & (0xff >> len);
		for (int i = 1; i < len; i++)
			value = (value << 8) | (data[position + i] & 0xff);
		position += len;
		return value;
	}

	/**
	 * Big-endian. len 0 returns 0. Only the array bound, not end, limits how far this reads.
	 */
	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[position + i] & 0xff);
		position += len;
		return value;
	}

	public double readFloat(int len)
	{
		long bits = readUnsigned(len);
		// Exactly 4 bytes are a float. Any other length is taken as the bits of a double.
		return len == 4 ? Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
	}

	public byte[] readBytes(int len)
	{
		byte[] b = new byte[len];
		System.arraycopy(data, position, b, 0, len);
		position += len;
		return b;
	}
}
