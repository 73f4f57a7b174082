package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

/**
 * Parses the track entries of WebM (Matroska) data and tells the context's listener about each.
 */
public class WebMReaderParser
{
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
			// The element end is clamped to the buffer end, so an oversized size cannot move the
			// position past it.
			int next = (int)Math.min(end, buffer.getPosition() + size);
			// Tracks is a master element. Reading goes on into its children rather than skipping
			// its payload.
			if (id == WebMConstants.MATROSKA_ID_TRACKS)
				continue;
			if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(buffer, context, next);
			// Other elements are skipped to their end. A track entry is also set to its end here
			// once parsed.
			buffer.setPosition(next);
		}
	}

	/**
	 * The null branch is not reached in practice, since every Java platform supports UTF-8.
	 */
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

	/**
	 * Reads the children of one track entry up to end. It then reports the track, followed by
	 * video and audio details if their elements were seen.
	 */
	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int end)
	{
		long trackNumber = 0, trackUid = 0, defaultDuration = 0;
		byte[] type = null;
		String name = null, codecId = null;
		byte[] codecPrivate = null;
		// These values stand when an element is absent: the default flag is true, channels is 1,
		// and the sampling frequency is 8000 Hz.
		boolean defaulted = true;
		boolean hasVideo = false, hasAudio = false;
		long width = 0, height = 0, displayWidth = 0, displayHeight = 0, channels = 1, bitDepth = 0;
		double frameRate = 0, samplingFrequency = 8000.0, outputSamplingFrequency = 0;

		while (buffer.getPosition() < end)
		{
			long id = buffer.readVInt(true);
			int size = (int)buffer.readVInt(false);
			int next = buffer.getPosition() + size;
			// Video and Audio are master elements. They are only flagged, and their children
			// (pixel size, sampling frequency and so on) are read by this same loop.
			if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
			{
				hasVideo = true;
				continue;
			}
			if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
			{
				hasAudio = true;
				continue;
			}
			if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
				trackNumber = buffer.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
				trackUid = buffer.readUnsigned(Math.min(size, 8));
			else if (id == WebMConstants.MATROSKA_ID_TRACKTYPE)
				type = buffer.readBytes(size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKFLAGDEFAULT)
				defaulted = buffer.readUnsigned(size) != 0;
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				defaultDuration = buffer.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKNAME)
				name = readString(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECID)
				codecId = readString(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				codecPrivate = buffer.readBytes(size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
				width = buffer.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
				height = buffer.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH)
				displayWidth = buffer.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT)
				displayHeight = buffer.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
				frameRate = buffer.readFloat(size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
				samplingFrequency = buffer.readFloat(size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
				outputSamplingFrequency = buffer.readFloat(size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
				channels = buffer.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
				bitDepth = buffer.readUnsigned(size);
			// Jumps to the element's end whatever was read, so unknown ids and partly read values
			// are passed over.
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
