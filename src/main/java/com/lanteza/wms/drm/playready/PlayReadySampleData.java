package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The per-sample encryption entries of one fragment (IV and clear/encrypted ranges), collected
 * while the fragment is built and flushed into the body of a sample encryption box.
 */
public class PlayReadySampleData
{
	private List<byte[]> ivs = new ArrayList<byte[]>();
	private List<List<PlayReadySubSampleInfo>> subSamples = new ArrayList<List<PlayReadySubSampleInfo>>();
	private boolean hasSubSamples = false;
	private byte[] data = null;

	public void add(PlayReadyEncryptionResult result)
	{
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		add(result.getIv(), segments);
	}

	public void add(IRandomAccessReader reader, QTAtomtrak trak, long sampleNumber)
	{
		// A sample without encryption info adds no entry, so the entry count can be lower than the
		// sample count.
		PlayReadySampleInfo info = trak.getPlayReadySampleInfo(reader, sampleNumber);
		if (info == null)
			return;
		List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();
		if (info.subSample != null)
		{
			for (int i = 0; i < info.subSample.length; i++)
				segments.add(info.subSample[i]);
		}
		add(info.iv, segments);
	}

	private void add(byte[] iv, List<PlayReadySubSampleInfo> segments)
	{
		// A null IV is written as no bytes.
		ivs.add(iv == null ? new byte[0] : iv);
		subSamples.add(segments);
		// One sample with ranges makes every sample carry a range count, 0 where it has none.
		if (segments.size() > 0)
			hasSubSamples = true;
		// Drops the built bytes; getData rebuilds them.
		data = null;
	}

	/**
	 * Builds the entries: sample count, then for each sample its IV and, when any sample has
	 * ranges, the range count and (2 byte clear, 4 byte encrypted) pairs.
	 */
	public void flush()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Sample count, 4 bytes big-endian.
		writeInt(out, ivs.size(), 4);
		for (int i = 0; i < ivs.size(); i++)
		{
			byte[] iv = ivs.get(i);
			out.write(iv, 0, iv.length);
			if (hasSubSamples)
			{
				List<PlayReadySubSampleInfo> segments = subSamples.get(i);
				writeInt(out, segments.size(), 2);
				for (PlayReadySubSampleInfo segment : segments)
				{
					writeInt(out, segment.bytesClear, 2);
					writeInt(out, segment.bytesEncrypted, 4);
				}
			}
		}
		data = out.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int value, int len)
	{
		// Big-endian, bits above len bytes dropped: 0x1234 with len 2 gives 12 34, so clear counts
		// over 65535 do not fit.
		for (int i = len - 1; i >= 0; i--)
			out.write((value >> (8 * i)) & 0xff);
	}

	/**
	 * Box flags: 0x02 when the entries carry clear/encrypted ranges.
	 */
	public int getFlags()
	{
		return hasSubSamples ? 0x02 : 0;
	}

	public int getSampleCount()
	{
		return ivs.size();
	}

	public byte[] getData()
	{
		if (data == null)
			flush();
		return data;
	}
}
