package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

/**
 * Parses the track entries of WebM (Matroska) data and tells the context's listener about each.
 */
public class WebMReaderParser
{
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAEL;
	public static final long ID_TRACKNUMBER = 0xD7L;
	public static final long ID_TRACKUID = 0x73C5L;
	public static final long ID_TRACKTYPE = 0x83L;
	public static final long ID_FLAGDEFAULT = 0x88L;
	public static final long ID_DEFAULTDURATION = 0x23E383L;
	public static final long ID_NAME = 0x536EL;
	public static final long ID_CODECID = 0x86L;
	public static final long ID_CODECPRIVATE = 0x63A2L;
	public static final long ID_VIDEO = 0xE0L;
	public static final long ID_PIXELWIDTH = 0xB0L;
	public static final long ID_PIXELHEIGHT = 0xBAL;
	public static final long ID_DISPLAYWIDTH = 0x54B0L;
	public static final long ID_DISPLAYHEIGHT = 0x54BAL;
	public static final long ID_FRAMERATE = 0x2383E3L;
	public static final long ID_AUDIO = 0xE1L;
	public static final long ID_SAMPLINGFREQUENCY = 0xB5L;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78B5L;
	public static final long ID_CHANNELS = 0x9FL;
	public static final long ID_BITDEPTH = 0x6264L;

	/**
	 * Parses the Tracks element or the track entries from the buffer's position to its end; the
	 * buffer's range, not length, bounds what is read.
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, long length)
	{
		int end = buffer.getEnd();
		while (buffer.getPosition() < end)
		{
			long id = buffer.readVInt(true);
			long size = buffer.readVInt(false);
			int next = (int)Math.min(end, buffer.getPosition() + size);
			if (id == ID_TRACKS)
				continue;
			if (id == ID_TRACKENTRY)
				parseTrackEntry(buffer, context, next);
			buffer.setPosition(next);
		}
	}

	private static String readString(WebMRandomAccessReaderBuffer buffer, int len)
	{
		try
		{
			return new String(buffer.readBytes(len), "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return null;
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int end)
	{
		long trackNumber = 0, trackUid = 0, defaultDuration = 0;
		byte[] type = null;
		String name = null, codecId = null;
		byte[] codecPrivate = null;
		boolean defaulted = true;
		boolean hasVideo = false, hasAudio = false;
		long width = 0, height = 0, displayWidth = 0, displayHeight = 0, channels = 1, bitDepth = 0;
		double frameRate = 0, samplingFrequency = 8000.0, outputSamplingFrequency = 0;

		while (buffer.getPosition() < end)
		{
			long id = buffer.readVInt(true);
			int size = (int)buffer.readVInt(false);
			int next = buffer.getPosition() + size;
			if (id == ID_VIDEO)
			{
				hasVideo = true;
				continue;
			}
			if (id == ID_AUDIO)
			{
				hasAudio = true;
				continue;
			}
			if (id == ID_TRACKNUMBER)
				trackNumber = buffer.readUnsigned(size);
			else if (id == ID_TRACKUID)
				trackUid = buffer.readUnsigned(Math.min(size, 8));
			else if (id == ID_TRACKTYPE)
				type = buffer.readBytes(size);
			else if (id == ID_FLAGDEFAULT)
				defaulted = buffer.readUnsigned(size) != 0;
			else if (id == ID_DEFAULTDURATION)
				defaultDuration = buffer.readUnsigned(size);
			else if (id == ID_NAME)
				name = readString(buffer, size);
			else if (id == ID_CODECID)
				codecId = readString(buffer, size);
			else if (id == ID_CODECPRIVATE)
				codecPrivate = buffer.readBytes(size);
			else if (id == ID_PIXELWIDTH)
				width = buffer.readUnsigned(size);
			else if (id == ID_PIXELHEIGHT)
				height = buffer.readUnsigned(size);
			else if (id == ID_DISPLAYWIDTH)
				displayWidth = buffer.readUnsigned(size);
			else if (id == ID_DISPLAYHEIGHT)
				displayHeight = buffer.readUnsigned(size);
			else if (id == ID_FRAMERATE)
				frameRate = buffer.readFloat(size);
			else if (id == ID_SAMPLINGFREQUENCY)
				samplingFrequency = buffer.readFloat(size);
			else if (id == ID_OUTPUTSAMPLINGFREQUENCY)
				outputSamplingFrequency = buffer.readFloat(size);
			else if (id == ID_CHANNELS)
				channels = buffer.readUnsigned(size);
			else if (id == ID_BITDEPTH)
				bitDepth = buffer.readUnsigned(size);
			buffer.setPosition(next);
		}

		WebMReaderParserNotifyBase listener = context.getParserListener();
		listener.onTrack(trackNumber, trackUid, type, defaultDuration, name, codecId, codecPrivate);
		if (hasVideo)
			listener.onTrackVideo(trackNumber, trackUid, width, height, new long[]{displayWidth > 0 ? displayWidth : width, displayHeight > 0 ? displayHeight : height}, frameRate, defaulted);
		if (hasAudio)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency > 0 ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);
	}
}
