package com.lanteza.util;

// reads a byte array bit by bit, most significant bit first
public class BitReader
{
	private byte[] buffer;
	private int length;
	private int position = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, buffer.length);
	}

	// reads the first length bytes
	public BitReader(byte[] buffer, int length)
	{
		this.buffer = buffer;
		// length is kept in bits. getBit checks neither this limit nor the array's, so callers use
		// remaining() before reading.
		this.length = length * 8;
	}

	public int getBit()
	{
		// Position 10 reads byte 1 shifted right by 5, which is its third bit from the top.
		int bit = (buffer[position >> 3] >> (7 - (position & 7))) & 1;
		position++;
		return bit;
	}

	public int getInt(int bits)
	{
		// bits runs from 0, which returns 0, to 32; at 32 the top bit lands in the sign.
		int value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	// a two's complement value of that many bits
	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// 4 bits 1110 read as 14 with the sign bit 8 set, so the result is 14 - 16 = -2. At 32
		// bits the int already carries the sign.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= 1 << bits;
		return value;
	}

	// an unsigned Exp-Golomb code (H.264 ue(v))
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		// The 1 that ends the run of zeros is consumed by this condition and is not part of the
		// suffix.
		while (remaining() > 0 && getBit() == 0)
			leadingZeros++;
		// Bits 00111 give two zeros and then suffix 11 = 3, so the result is (1 << 2) - 1 + 3 = 6.
		return (1 << leadingZeros) - 1 + getInt(leadingZeros);
	}

	public void skip(int bits)
	{
		// There is no bounds check, and a negative count moves back.
		position += bits;
	}

	// bits left to read
	public int remaining()
	{
		return length - position;
	}

	// bits read so far
	public int count()
	{
		return position;
	}
}
