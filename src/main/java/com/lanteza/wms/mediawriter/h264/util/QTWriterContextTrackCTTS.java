/*
 * Run-length encodes per-sample composition offsets: an equal consecutive offset extends the open
 * run, and a changed offset writes the finished run as an 8-byte row of run length then offset.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 0x1000;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";
	private boolean startNewRun = true;
	private long currentOffset = 0;
	private long runLength = 0;
	
	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void flush()
	{
		// Writes the open run. A track whose offsets are all 0 never writes a row, so count stays
		// 0 and isAllZero reports true.
		if (count>0 || currentOffset != 0)
		{
			BufferUtils. longToByteArray(runLength, block, currRow*bytesPerRow+0, 4);	
			BufferUtils. longToByteArray(currentOffset, block, currRow*bytesPerRow+4, 4);	
			currRow++;
			count++;

			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, FileChunk.concat(31 + 30, ""), currRow*bytesPerRow);
				currRow=0;
			}
			
			// Makes the next addOffset start a fresh run instead of extending the one just
			// written.
			startNewRun = true;
		}
	}
	
	// true when the table holds no non-zero composition offsets
	public boolean isAllZero()
	{
		if (count<=0)
			return true;

		if (count == 1 && currentOffset == 0)
			return true;
		
		return false;
	}
	
	public void addOffset(long offset)
	{
		if (startNewRun)
		{
			this.currentOffset  = offset;
			this.runLength = 1;
			startNewRun = false;
		}
		else
		{
			if (offset != this.currentOffset)
			{
				// Example: offsets 0, 0, 500 write the row (2, 0) when 500 arrives, then open a
				// run of 1 at 500.
				BufferUtils. longToByteArray(runLength, block, currRow*bytesPerRow+0, 4);	
				BufferUtils. longToByteArray(this.currentOffset, block, currRow*bytesPerRow+4, 4);	
				currRow++;
				count++;
				
				if (currRow >= rowsPerBlock)
				{
					flushBlock(block, FileChunk.concat(27 * 43, ""), currRow*bytesPerRow);
					currRow=0;
				}

				this.currentOffset  = offset;
				this.runLength = 1;
			}
			else
			{
				runLength++;
			}
		}
	}
}
