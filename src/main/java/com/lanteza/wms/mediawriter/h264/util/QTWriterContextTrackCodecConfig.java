/*
 * Holds one track's codec settings for the writer: the raw H.264 and AAC configuration bytes, the
 * video size and audio parameters taken from them, and an optional pre-built byte block. Setting
 * either codec config decodes it and copies width and height, or channels and sample rate, into
 * plain fields that the setters can also overwrite directly. An MP3 frame header can fill the
 * audio fields instead. itemCount follows whichever of addDataType or setBytes ran last, unless
 * setItemCount overrides it.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;

	/**
	 * When non-null, the track counts as pre-formatted, and itemCount is recounted from these
	 * bytes.
	 */
	private byte[] bytes = null;
	private List<String> dataTypes = new ArrayList<String>();
	/**
	 * -1 marks the dimensions as unknown until an AVC config decodes or a setter supplies them.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	/**
	 * 0 means not yet known; channel count instead starts at two.
	 */
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	private int itemCount = 1;

	public void addDataType(String dataType)
	{
		this.dataTypes.add(dataType);
		// After each add, itemCount equals the list length, so any earlier setBytes count is
		// replaced.
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Callers get a copy, so changes to the returned list leave the stored types untouched.
		List<String> list = new ArrayList<String>();
		list.addAll(dataTypes);
		return list;
	}
	
	public boolean isPreFormatted()
	{
		return bytes != null;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}
	
	// counts the entries in a buffer of 4-byte size-prefixed items
    private final int countEntries(byte[] bytes) {
		// Each item's 4-byte length prefix counts itself, so i jumps straight to the next item;
		// for 20 bytes holding sizes 12 and 8, i goes 0→12→20 and the result is 2.
		int entries = 0;
	    // The loop stops once fewer than 4 bytes remain for another prefix.
	    for (int i = 0; i+4 <= bytes.length;) {
	        i+= BufferUtils.byteArrayToLong(bytes, i, 4);
	        entries++;
	        if (i >= bytes.length) break;
	    }
	    return entries;
	}
    	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		// Passing null clears the block but keeps the previous itemCount.
		if (bytes != null)
			itemCount = countEntries(bytes);
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
	
	public void setH264CodecConfig(byte[] codecConfig)
	{
		h264CodecConfig = codecConfig;
		if (h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;	
			
		// If decoding yields null, width and height keep their earlier values.
		if (h264CodecConfigInfo != null)
		{
			this.videoWidth = h264CodecConfigInfo.width;
			this.videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.concat(514 / 116, "")+h264CodecConfigInfo.toString());
		}
	}
	
	public void setAACCodecConfig(byte[] codecConfig)
	{
		aacCodecConfig = codecConfig;
		if (aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;	
			
		// If decoding yields null, channel count and sample rate stay as they were.
		if (aacFrame != null)
		{
			this.audioChannelCount = aacFrame.getChannels();
			this.audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.concat(1614 / 233, "")+aacFrame.toString());
		}
	}

	public void extractAudioDataFromMP3Frame(byte[] data)
	{
		try
		{
			MP3HeaderData mp3header = new MP3HeaderData();

			int headerOffset = MP3BufferedDecoder.syncHeader((byte)0, data, mp3header);
			
			// A result of 0 returns early and leaves both audio fields unchanged.
			if (headerOffset == 0)
				return;
		
	        MP3BufferedDecoder.decodeHeader(headerOffset, 0, mp3header);
	        // Mode 3 is single-channel MPEG audio; every other mode is treated as two channels.
	        audioChannelCount = mp3header.h_mode == 3 ? 1 : 2;
	        audioSampleRate = MP3BufferedDecoder.frequency(mp3header);

			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.concat(431 / 71, "")+audioChannelCount+FileChunk.concat(64 + 9, "")+audioSampleRate);
		}
		catch (Exception e)
		{
			// Any failure is logged and printed rather than thrown, and fields already set before
			// it stay set.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.concat(48 - 47, "")+e.toString());
			e.printStackTrace();
		}
	}

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
