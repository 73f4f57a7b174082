/*
 * Keeps a per-second table of long values for a media stream in a growable array. Each slot covers
 * one second of media, and only the first length slots are valid. indexFileSet writes a slot and
 * grows the array in steps of 3600. indexFileShrink trims the spare capacity, and indexFileGet
 * turns a millisecond timecode into a slot. hitEnd is a flag stored for callers.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long[] index = null;
	private int length = 0;
	private boolean hitEnd = false;
	
	public MediaStreamIndex()
	{
	}
	
	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	@Override
	public MediaStreamIndex clone()
	{
		MediaStreamIndex clone = new MediaStreamIndex();
		
		// Length is copied only when an array exists, so cloning an empty index gives length 0.
		// The array is copied rather than shared.
		clone.length = 0;
		clone.hitEnd = hitEnd;
		if (index != null)
		{
			clone.index = new long[index.length];
			System.arraycopy(index, 0, clone.index, 0, clone.index.length);
			clone.length = length;
		}
		
		return clone;
	}

	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.subSequence("", 3) + length);
		for (int i = 0; i < length; i++)
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.concat(81, "") + i + FileChunk.concat(-44, "") + index[i]);
	}

	/**
	 * The array only ever grows. If newLength is not larger than the current capacity, nothing
	 * changes. Existing entries are copied over and the new slots start at zero.
	 */
	public void indexFileIncSize(int newLength)
	{
		int startLength = 0;
		if (index != null)
			startLength = index.length;
		if (newLength > startLength)
		{
			long[] newIndex = new long[newLength];

			if (index != null)
				System.arraycopy(index, 0, newIndex, 0, index.length);

			index = newIndex;
		}
	}

	public void indexFileShrink()
	{

		if (index == null)
			return;

		if (length == 0)
		{
			index = null;
			return;
		}

		if (length == index.length)
			return;

		long[] newIndex = new long[length];

		System.arraycopy(index, 0, newIndex, 0, length);

		index = newIndex;
	}

	public void indexFileSet(int i, long pos)
	{
		int startLength = 0;
		if (index != null)
			startLength = index.length;

		// Growth adds 3600 slots to the current capacity. For example, if capacity is 0 and i is
		// 5000, the array grows to 3600 and the check below then skips the write.
		if (i >= startLength)
		{
			startLength += 3600;
			indexFileIncSize(startLength);
		}

		if (i < index.length)
		{
			index[i] = pos;
			// length becomes i+1 even when i is below the old length. For example, with 10
			// entries, setting slot 3 leaves length 4.
			length = i + 1;
		}
	}

	public long indexFileGet(long timecode)
	{
		// Negative timecodes are read as 0.
		if (timecode < 0)
			timecode = 0;

		// one index entry per second of media
		int index2 = (int)(timecode / 1000L);

		// Slots past the end are clamped to the last written one. For example, a timecode of 4500
		// gives slot 4, but with length 3 it reads slot 2.
		if (index != null)
		{
			if (index2 >= length)
				index2 = length - 1;

			return index[index2];
		}

		return -1L;
	}

	public long indexFileLast()
	{
		if (index != null)
			return index[length - 1];
		else
			return -1L;
	}
	
	public long get(int i)
	{
		return index[i];
	}
	
	public boolean isHitEnd()
	{
		return hitEnd;
	}
	
	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
	
	public long[] getIndex()
	{
		return index;
	}
	
	public void setIndex(long[] index)
	{
		this.index = index;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public void setLength(int length)
	{
		this.length = length;
	}
	
}
