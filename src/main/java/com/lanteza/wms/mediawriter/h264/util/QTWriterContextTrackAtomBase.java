/*
 * Base for the sample-table builders. Fixed-width rows are packed into an in-memory block. Each
 * full block is appended to the context's temp file and remembered by its offset and size. Saved
 * blocks are read back from the temp file, and the partly filled block counts as the last block.
 * Subclasses fill rows, advance currRow and count, and override flush to write any pending row.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		block = new byte[this.rowsPerBlock * this.bytesPerRow];
	}
	
	public void insertBlock(int blockCount, String type, long offset, int size)
	{
		QTWriterTmpItem ti = new QTWriterTmpItem(type,offset,size);
		
		// Inserts at a position, shifting later saved blocks up by one; List.add throws if the
		// position exceeds the current saved count.
		savedBlocks.add(blockCount, ti);
	}
	
	protected void flushBlock(byte[] data, String type, int valid)
	{
		try
		{
			// The 8-byte header goes into the temp file, but the saved item points past it, so
			// getSavedBlock returns only row bytes.
			byte[] header = new byte[8];
			// copy the 4 byte atom tag
			System.arraycopy(type.getBytes(), 0, header, 0, 4);
			// copy the atom size
			int valuesize = 4;
			// The size field holds the data length only, without the 8 header bytes.
			BufferUtils.intToByteArray(valid, header, 4, valuesize);
			
			long offset = 0;
			RandomAccessFile tmpFile = track.getContext().getTmpOut();
			// Locks the shared temp file so the seek to the end, the writes and the offset read
			// stay together when several tables write to it; sync forces the bytes to disk before
			// the offset is kept.
			synchronized (tmpFile)
			{
				tmpFile.seek(tmpFile.length());
				tmpFile.write(header);
				offset = tmpFile.getFilePointer();
				tmpFile.write(data, 0, valid);
				tmpFile.getFD().sync();
			}
			QTWriterTmpItem ti = new QTWriterTmpItem(type,offset,valid);

			savedBlocks.add(ti);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.concat(3 * 37, "")+e.toString());
		}
	}
	
	protected byte[] getSavedBlock(int savedIndex)
	{
		byte[] b = null;

		// Returns null for an index past the saved blocks, or when the read throws.
		if (savedIndex < savedBlocks.size())
		{
			QTWriterTmpItem ti = savedBlocks.get(savedIndex);
			try
			{
				b = new byte[ti.getSize()];
				RandomAccessFile tmpFile = track.getContext().getTmpOut();
				synchronized (tmpFile)
				{
					tmpFile.seek(ti.getOffset());
					tmpFile.readFully(b);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.concat(15 - 35, "")+e.toString());
			}
		}

		return b;

	}
	
	public byte[] getBlock(int blockCount)
	{
		byte[] buff = null;

		if (blockCount < savedBlocks.size())
		{
			buff = getSavedBlock(blockCount);
		}
		else
		{
			// Any index at or past the saved count yields a copy of the filled rows of the current
			// block, or null if it is empty; 3 rows of 8 bytes give a 24-byte copy.
			if (currRow > 0)
			{
				buff = new byte[currRow*bytesPerRow];
				System.arraycopy(block, 0, buff, 0, currRow*bytesPerRow);
			}
		}

		return buff;
	}
	
	public int getBlockCount()
	{
		// The partial block counts as one more block only while it holds rows.
		int blockCount = currRow>0 ? 1 : 0;
		blockCount += savedBlocks.size();
		return blockCount;
	}
	
	public int getItemCount()
	{
		return count;
	}
	
	public void flush()
	{
		
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount) 
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount() 
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
