/*
 * Same contract as IFastIntBuffer, but the entries are longs. get still takes an int position, and
 * binarySearch takes a long value and returns an int position. Setters configure the byte array or
 * random-access reader source and its sizes.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastLongBuffer
{
	public long get(int position);
	public long get(int position, int defaultValue);
	public int binarySearch(long value);
	public int binarySearch(long value, int startPos);
	public void generateIndex();
	public void generateIndex(int maxChunks);
	public int length();
	public void allocateBuffer();
	
	public void setBufferSize(int value);
	public void setRandomAccessReaderStartPos(long value);
	public void setRandomAccessReader(IRandomAccessReader value);
	public void setEntrySize(int value);
	public void setDataSize(int value);
	public void setData(byte[] value);
	public void setTotalSize(int value);
	public String getName();
	public void setName(String value);
	
	public int itemsPerChunk();
	public int chunkCount();
}
