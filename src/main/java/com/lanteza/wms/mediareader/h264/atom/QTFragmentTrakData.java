package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;

/**
 * Sample tables of one track gathered from the track runs of all movie fragments, turned into the
 * track's sample table when the file is parsed.
 */
public class QTFragmentTrakData
{
	int trakId = 0;
	long currentSample = 0;
	ByteArrayOutputStream timeToSample = new ByteArrayOutputStream();
	int lastDuration = -1;
	int lastDurationCount = 0;
	ByteArrayOutputStream sampleSizes = new ByteArrayOutputStream();
	ByteArrayOutputStream syncSamples = new ByteArrayOutputStream();
	ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	boolean hasCtts = false;
	ByteArrayOutputStream sampleToChunk = new ByteArrayOutputStream();
	int chunkCount = 0;
	ByteArrayOutputStream chunkOffsets = new ByteArrayOutputStream();

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	/**
	 * Writes the low len bytes big-endian. For example, 0x1234 with len 4 gives 00 00 12 34.
	 */
	private static void write(ByteArrayOutputStream out, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((value >> (8 * i)) & 0xff));
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		// Equal consecutive durations merge into one (count, duration) entry, written when the
		// duration changes. flush writes the last run. For example, 1000, 1000, 2000 gives (2,
		// 1000) and (1, 2000).
		if (duration != lastDuration && lastDurationCount > 0)
		{
			write(timeToSample, lastDurationCount, 4);
			write(timeToSample, lastDuration, 4);
			lastDurationCount = 0;
		}
		lastDuration = duration;
		lastDurationCount++;
	}

	public void addSampleSize(int size)
	{
		write(sampleSizes, size, 4);
	}

	/**
	 * @param sample sample number counted from 0
	 */
	public void addSyncSample(long sample)
	{
		// Sync sample numbers in stss count from 1.
		write(syncSamples, sample + 1, 4);
	}

	public void addCTTS(int offset)
	{
		if (offset != 0)
			hasCtts = true;
		// One entry per sample with count 1. The table is used only if some offset is nonzero.
		write(ctts, 1, 4);
		write(ctts, offset, 4);
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		// Chunk numbers start at 1, with one stsc entry per chunk.
		chunkCount++;
		write(sampleToChunk, chunkCount, 4);
		write(sampleToChunk, sampleCount, 4);
		// An index of 0 or below becomes 1.
		write(sampleToChunk, sampleDescriptionIndex <= 0 ? 1 : sampleDescriptionIndex, 4);
	}

	public void addChunkFileOffset(long fileOffset)
	{
		// Offsets are 8 bytes each, matching the co64 table built in flush.
		write(chunkOffsets, fileOffset, 8);
	}

	private static IFastIntBuffer intBuffer(byte[] data, int entrySize, String name)
	{
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setName(name);
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(4);
		buffer.setData(data);
		return buffer;
	}

	private static IFastLongBuffer longBuffer(byte[] data, int entrySize, String name)
	{
		IFastLongBuffer buffer = new FastLongDirect();
		buffer.setName(name);
		buffer.setEntrySize(entrySize);
		// The data size equals the entry size: 4 bytes for stss, 8 for co64.
		buffer.setDataSize(entrySize);
		buffer.setData(data);
		return buffer;
	}

	/**
	 * Sets the gathered tables on the track's sample table.
	 */
	public void flush(QTAtomstbl stbl)
	{
		// With no samples the sample table is left untouched.
		if (currentSample <= 0 || stbl == null)
			return;
		// Writes the pending duration run. Clearing the count keeps a second flush from writing it
		// again.
		if (lastDurationCount > 0)
		{
			write(timeToSample, lastDurationCount, 4);
			write(timeToSample, lastDuration, 4);
			lastDurationCount = 0;
		}
		stbl.setTimeToSample(intBuffer(timeToSample.toByteArray(), 8, "stts"));
		// Sample size 0 means sizes come from the per-sample table.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intBuffer(sampleSizes.toByteArray(), 4, "stsz"));
		// Without sync entries no stss is set.
		if (syncSamples.size() > 0)
			stbl.setSyncSamples(longBuffer(syncSamples.toByteArray(), 4, "stss"));
		if (hasCtts)
			stbl.setCttsValues(intBuffer(ctts.toByteArray(), 8, "ctts"));
		stbl.setSampleToChunk(intBuffer(sampleToChunk.toByteArray(), 12, "stsc"));
		stbl.setChunkOffsets(longBuffer(chunkOffsets.toByteArray(), 8, "co64"));
	}
}
