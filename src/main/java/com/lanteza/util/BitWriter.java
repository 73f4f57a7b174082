package com.lanteza.util;

// writes values into a byte array bit by bit, most significant bit first
public class BitWriter
{
	private byte[] buffer;
	private int position = 0;

	/**
	 * Writing starts at the top bit of the first byte.
	 */
	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	// writes the lowest bits of value
	public void putInt(int bits, int value)
	{
		// Each bit is set or cleared, so the buffer need not start zeroed. putInt(3, 5) writes
		// 101. The array must hold every bit written, as there is no bounds check.
		for (int i = bits - 1; i >= 0; i--)
		{
			int mask = 0x80 >> (position & 7);
			if (((value >> i) & 1) != 0)
				buffer[position >> 3] |= mask;
			else
				buffer[position >> 3] &= ~mask;
			position++;
		}
	}

	// bits written so far
	public int count()
	{
		return position;
	}
}
