package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.BufferUtils;

/**
 * Fragment writer for a text track: one sample that lasts the whole fragment, whose payload size
 * is only known when the mdat is closed.
 */
public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	/**
	 * Size of the fragment without the text payload.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return 8 + 16 + 8 + 16 + (8 + 4 + 4 + 12) + (8 + 4 + 1) + getUUIDSize(media) + 8;
	}

	public static int writeAtomTRUN(byte[] data, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int pos = offset + 8;
		data[pos] = 0;
		BufferUtils.intToByteArray(TRUN_FLAGS, data, pos + 1, 3);
		BufferUtils.intToByteArray(1, data, pos + 4, 4);
		pos += 8;
		BufferUtils.intToByteArray((int)(media.duration * media.timescaleAdjust), data, pos, 4);
		ctx.trunSampleSizePos = pos + 4;
		BufferUtils.intToByteArray(0, data, pos + 4, 4);
		BufferUtils.intToByteArray(0, data, pos + 8, 4);
		pos += 12;
		BufferUtils.intToByteArray(pos - offset, data, offset, 4);
		System.arraycopy("trun".getBytes(), 0, data, offset + 4, 4);
		return pos;
	}

	public static int writeAtomSDTP(byte[] data, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		BufferUtils.intToByteArray(13, data, offset, 4);
		System.arraycopy("sdtp".getBytes(), 0, data, offset + 4, 4);
		BufferUtils.intToByteArray(0, data, offset + 8, 4);
		data[offset + 12] = 0x20;
		return offset + 13;
	}

	/**
	 * Closes the mdat and sets the payload size as the size of the track run's sample.
	 */
	public static int writeStopMDAT(byte[] data, int offset, MP4FragmentWriterContext ctx, int mediaSize)
	{
		if (ctx.trunSampleSizePos >= 0)
			BufferUtils.intToByteArray(mediaSize, data, ctx.trunSampleSizePos, 4);
		return MP4FragmentWriter.writeStopMDAT(data, offset, ctx, mediaSize);
	}
}
