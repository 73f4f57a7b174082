package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.vhost.IVHost;

/**
 * Writes the atoms of a movie fragment (moof with mfhd and a traf holding tfhd, trun, sdtp and the
 * Smooth Streaming uuid atoms, then the mdat header) into a byte array. Each write method takes
 * the position to write at and returns the position after what it wrote.
 */
public class MP4FragmentWriter
{
	public static final int TRACKID = 1;
	public static final int TRUN_FLAGS = 0x000B00; // sample duration, size and composition offset

	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString("6D1D9B0542D544E680E2141DAFF757B2");
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString("D4807EF2CA3946958E5426CB9E46A79F");
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString("A2394F525A9B4F14A2446C427C648DF4");

	public static int startAtom(byte[] data, int offset, MP4FragmentWriterContext ctx)
	{
		return offset + 8;
	}

	/**
	 * Writes the size and type of the atom whose payload starts at atomStart.
	 */
	public static void stopAtom(byte[] data, int offset, MP4FragmentWriterContext ctx, String type, int atomStart)
	{
		writeHeader(data, atomStart - 8, offset - (atomStart - 8), type);
	}

	private static void writeHeader(byte[] data, int pos, int size, String type)
	{
		BufferUtils.intToByteArray(size, data, pos, 4);
		System.arraycopy(type.getBytes(), 0, data, pos + 4, 4);
	}

	private static int writeVersionFlags(byte[] data, int pos, int version, int flags)
	{
		data[pos] = (byte)version;
		BufferUtils.intToByteArray(flags, data, pos + 1, 3);
		return pos + 4;
	}

	private static int packetCount(MP4FragmentWriterMedia media)
	{
		return media.packets == null ? 0 : media.packets.size();
	}

	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		for (int i = 0; i < packetCount(media); i++)
			size += media.packets.get(i).getSize();
		return size;
	}

	public static int getPlayReadySize(PlayReadySampleData sampleData)
	{
		return 8 + 16 + 4 + sampleData.getData().length;
	}

	protected static int getUUIDSize(MP4FragmentWriterMedia media)
	{
		if (!media.writeUUID)
			return 0;
		int size = 8 + 16 + 4 + 16;
		if (media.readAheadStartTimes != null)
			size += 8 + 16 + 4 + 1 + 16 * media.readAheadStartTimes.length;
		return size;
	}

	/**
	 * Size of the moof atom and the mdat header, without the media data.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean tracksEncrypted)
	{
		int count = packetCount(media);
		int size = 8 + 16 + 8 + 16;
		size += 8 + 4 + 4 + 12 * count;
		size += 8 + 4 + count;
		size += getUUIDSize(media);
		if (media.playReadySampleData != null)
			size += getPlayReadySize(media.playReadySampleData);
		return size + 8;
	}

	/**
	 * Size of the whole fragment, media data included.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, false) + getMediaSize(media);
	}

	public static int writeStartMOOF(byte[] data, int offset, MP4FragmentWriterContext ctx)
	{
		ctx.moofStart = offset;
		return offset + 8;
	}

	public static int writeStopMOOF(byte[] data, int offset, MP4FragmentWriterContext ctx)
	{
		writeHeader(data, ctx.moofStart, offset - ctx.moofStart, "moof");
		return offset;
	}

	public static int writeStartTRAF(byte[] data, int offset, MP4FragmentWriterContext ctx)
	{
		ctx.trafStart = offset;
		return offset + 8;
	}

	public static int writeStopTRAF(byte[] data, int offset, MP4FragmentWriterContext ctx)
	{
		writeHeader(data, ctx.trafStart, offset - ctx.trafStart, "traf");
		return offset;
	}

	public static int writeStartMDAT(byte[] data, int offset, MP4FragmentWriterContext ctx)
	{
		ctx.mdatStart = offset;
		return offset + 8;
	}

	/**
	 * Closes an mdat whose media data was written into the array up to offset.
	 */
	public static int writeStopMDAT(byte[] data, int offset, MP4FragmentWriterContext ctx)
	{
		writeHeader(data, ctx.mdatStart, offset - ctx.mdatStart, "mdat");
		return offset;
	}

	/**
	 * Closes an mdat whose mediaSize bytes of media data follow elsewhere.
	 */
	public static int writeStopMDAT(byte[] data, int offset, MP4FragmentWriterContext ctx, int mediaSize)
	{
		writeHeader(data, ctx.mdatStart, 8 + mediaSize, "mdat");
		return offset;
	}

	public static int writeAtomMFHD(byte[] data, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int pos = writeVersionFlags(data, offset + 8, 0, 0);
		BufferUtils.intToByteArray((int)media.sequenceNumber, data, pos, 4);
		pos += 4;
		writeHeader(data, offset, pos - offset, "mfhd");
		return pos;
	}

	public static int writeAtomTFHD(byte[] data, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int pos = writeVersionFlags(data, offset + 8, 0, 0);
		BufferUtils.intToByteArray(TRACKID, data, pos, 4);
		pos += 4;
		writeHeader(data, offset, pos - offset, "tfhd");
		return pos;
	}

	/**
	 * One entry per packet: duration up to the next packet (the last one up to lastTimecode),
	 * size and composition offset.
	 */
	public static int writeAtomTRUN(byte[] data, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int count = packetCount(media);
		int pos = writeVersionFlags(data, offset + 8, 0, TRUN_FLAGS);
		BufferUtils.intToByteArray(count, data, pos, 4);
		pos += 4;
		for (int i = 0; i < count; i++)
		{
			IMP4MediaPacket packet = media.packets.get(i);
			long next = i + 1 < count ? media.packets.get(i + 1).getTimecode() : media.lastTimecode;
			long duration = Math.max(0, next - packet.getTimecode()) * media.timescaleAdjust;
			BufferUtils.intToByteArray((int)duration, data, pos, 4);
			BufferUtils.intToByteArray(packet.getSize(), data, pos + 4, 4);
			BufferUtils.intToByteArray((int)(packet.getCTTS() * media.timescaleAdjust), data, pos + 8, 4);
			pos += 12;
		}
		writeHeader(data, offset, pos - offset, "trun");
		return pos;
	}

	/**
	 * Sample dependency flags: key frames depend on no other sample, disposable frames are not
	 * depended on.
	 */
	public static int writeAtomSDTP(byte[] data, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int count = packetCount(media);
		int pos = writeVersionFlags(data, offset + 8, 0, 0);
		for (int i = 0; i < count; i++)
		{
			IMP4MediaPacket packet = media.packets.get(i);
			int flags;
			if (packet.getType() != IVHost.CONTENTTYPE_VIDEO || packet.getFrameType() == FLVUtils.FLV_KFRAME)
				flags = 0x20;
			else if (packet.getFrameType() == FLVUtils.FLV_DFRAME)
				flags = 0x18;
			else
				flags = 0x10;
			data[pos++] = (byte)flags;
		}
		writeHeader(data, offset, pos - offset, "sdtp");
		return pos;
	}

	/**
	 * The fragment's absolute time and duration and, when given, the times of the fragments that
	 * follow.
	 */
	public static int writeAtomUUID(byte[] data, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		if (!media.writeUUID)
			return offset;
		int pos = offset + 8;
		System.arraycopy(DURATION_GUID_BYTES, 0, data, pos, 16);
		pos = writeVersionFlags(data, pos + 16, 1, 0);
		BufferUtils.longToByteArray(media.startTimecode, data, pos, 8);
		BufferUtils.longToByteArray(media.duration, data, pos + 8, 8);
		pos += 16;
		writeHeader(data, offset, pos - offset, "uuid");
		if (media.readAheadStartTimes != null)
			pos = writeAtomUUIDReadAhead(data, pos, ctx, media);
		return pos;
	}

	public static int writeAtomUUIDReadAhead(byte[] data, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int pos = offset + 8;
		System.arraycopy(READ_AHEAD_GUID_BYTES, 0, data, pos, 16);
		pos = writeVersionFlags(data, pos + 16, 1, 0);
		int count = media.readAheadStartTimes.length;
		data[pos++] = (byte)count;
		for (int i = 0; i < count; i++)
		{
			BufferUtils.longToByteArray(media.readAheadStartTimes[i], data, pos, 8);
			BufferUtils.longToByteArray(media.readAheadDurations[i], data, pos + 8, 8);
			pos += 16;
		}
		writeHeader(data, offset, pos - offset, "uuid");
		return pos;
	}

	/**
	 * The sample encryption box: IV and clear/encrypted ranges of each sample.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] data, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		PlayReadySampleData sampleData = media.playReadySampleData;
		int pos = offset + 8;
		System.arraycopy(PLAYREADY_GUID_BYTES, 0, data, pos, 16);
		pos = writeVersionFlags(data, pos + 16, 0, sampleData.getFlags());
		byte[] entries = sampleData.getData();
		System.arraycopy(entries, 0, data, pos, entries.length);
		pos += entries.length;
		writeHeader(data, offset, pos - offset, "uuid");
		return pos;
	}
}
