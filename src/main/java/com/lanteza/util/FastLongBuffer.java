package com.lanteza.util;

// a table of long entries read from a random access reader one chunk at a time
public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	public long get(int position)
	{
		// An 8-byte entry reads as a signed long; shorter entries are never negative.
		return getValue(position, 0);
	}

	// the number in the given column of the entry
	public long get(int position, int column)
	{
		return getValue(position, column);
	}

	public int binarySearch(long value)
	{
		return binarySearchValue(value, 0);
	}

	public int binarySearch(long value, int startPos)
	{
		return binarySearchValue(value, startPos);
	}
}
