/*
 * Records each sample size as a 4-byte row and tracks whether every size matches the first one.
 * isAllSameSize is false until a size arrives; sizes 100, 100 give true with fixed size 100, and a
 * later 120 makes it false.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 1024*4;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	private boolean allSameSize = true;
	/**
	 * -1 means no size has been added yet.
	 */
	private long fixedSize = -1;
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;

	public QTWriterContextTrackSTSZ(QTWriterContextTrack context)
	{
		super(context, ROWSPERBLOCK,BYTESPERROW);
	}

	public boolean isAllSameSize()
	{
		return this.allSameSize && this.fixedSize != -1;
	}

	public long getFixedSize()
	{
		return fixedSize;
	}

	public void addSize(long size)
	{
		// The first size sets the reference; any later mismatch clears allSameSize, and only
		// setIsAllSameSize can set it back.
		if (fixedSize == -1)
			fixedSize = size;
		else if (fixedSize != size)
			allSameSize = false;
		
		// Sizes are written even while they all match, so the full table exists if a later size
		// differs.
		BufferUtils.longToByteArray(size, block,currRow*bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		
		if (currRow >= rowsPerBlock)
		{
	    	flushBlock(block, FileChunk.concat(13 - -50, ""), currRow*bytesPerRow);
			currRow = 0;
		}
	}

	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}

}
