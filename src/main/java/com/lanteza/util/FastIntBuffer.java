package com.lanteza.util;

// a table of int entries read from a random access reader one chunk at a time
public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public int get(int position)
	{
		// Only the low 32 bits are kept, so a 4-byte value of 0x80000000 or more comes back
		// negative.
		return (int)getValue(position, 0);
	}

	// the number in the given column of the entry
	public int get(int position, int column)
	{
		return (int)getValue(position, column);
	}

	public int binarySearch(int value)
	{
		// With dataSize 4 the stored numbers are compared as unsigned longs, so a negative value
		// matches no entry.
		return binarySearchValue(value, 0);
	}

	public int binarySearch(int value, int startPos)
	{
		return binarySearchValue(value, startPos);
	}
}
