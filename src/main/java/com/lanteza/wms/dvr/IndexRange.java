package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;

/**
 * For working with ranges of chunk indexes in the manifest
 * 
 *
 */
public class IndexRange
{
	private static final Class<IndexRange> thisClass = IndexRange.class;
	private int startIndex = -1;
	private int endIndex = -1;
	
	/**
	 * Default constructor -- sets range to empty value which is invalid
	 */
	public IndexRange()
	{
		startIndex = -1;
		endIndex = -1;
	}
	
	/**
	 * For checking if an index is within the range
	 * @param chunkIndex to check
	 * @return true if the index is within range.
	 */
	public boolean isInRange(int chunkIndex)
	{
		if (isEmpty())
			return false;
		if (chunkIndex < startIndex)
			return false;
		if (chunkIndex > endIndex)
			return false;
		return true;
	}

	public IndexRange(int start, int end)
	{
		this.startIndex = start;
		if (end < start)
			end = start;
		this.endIndex = end;
	}

	/**
	 * Returns calculated intersection of two index ranges
	 * @param r1 first index range
	 * @param r2 second index range
	 * @return resulting intersected IndexRange
	 */
	public static IndexRange intersection(IndexRange r1, IndexRange r2)
	{
		IndexRange r;
		if (r1.isEmpty() || r2.isEmpty())
		{
			r = new IndexRange(); // empty instance
		}
		else
		{
			int intersectStart = Math.max(r1.getStartIndex(), r2.getStartIndex());
			int intersectEnd = Math.min(r1.getEndIndex(), r2.getEndIndex());

			r = intersectStart <= intersectEnd ? new IndexRange(intersectStart, intersectEnd) : new IndexRange(); // no overlap: empty
		}
		return r;
	}

	/**
	 * Returns true if the range is empty or invalid
	 * @return true if the range is empty or invalid.
	 */
	public boolean isEmpty()
	{
		return ((startIndex < 0) || (startIndex > endIndex));
	}

	/**
	 * Returns the start index for the range
	 * @return start index
	 */
	public int getStartIndex()
	{
		return startIndex;
	}

	/**
	 * Returns the end index for the range
	 * @return end index
	 */
	public int getEndIndex()
	{
		return endIndex;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.concat(36 - -19, ""), FileChunk.concat(-59 - -40, ""), startIndex, endIndex);
	}

}
