/*
 * Holds the fields of one AAC frame header or codec config as a plain mutable bean.
 * AACUtils.decodeFrame and decodeAACCodecConfig fill it, and frameToDTSBuffer and
 * encodeAACCodecConfig read it back. Table indexes and the values they map to are stored
 * separately, and no setter keeps them in step, so callers set both.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACFrame
{
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int size = 0;
	private int channelIndex = 0;
	private int channels = 0;
	/**
	 * The raw data block field as stored in the header, which is one less than the block count.
	 */
	private int rdb = 0;
	/**
	 * Defaults to 2, the AAC LC object type, for frames built without decoding.
	 */
	private int profileObjectType = 2;
	private boolean errorBitsAbsent = true;
	
	public int getSampleRate()
	{
		return sampleRate;
	}
	public void setSampleRate(int sample_rate)
	{
		this.sampleRate = sample_rate;
	}
	public int getSize()
	{
		return size;
	}
	public void setSize(int size)
	{
		this.size = size;
	}
	public int getChannels()
	{
		return channels;
	}
	public void setChannels(int channels)
	{
		this.channels = channels;
	}
	public int getRdb()
	{
		return rdb;
	}
	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}
	public int getSampleCount()
	{
		// Each block holds 1024 samples, so rdb 0 gives 1024 and rdb 3 gives 4096.
		return (rdb+1)<<10;
	}
	public int getRateIndex()
	{
		return rateIndex;
	}
	public void setRateIndex(int rate_index)
	{
		this.rateIndex = rate_index;
	}
	public int getChannelIndex()
	{
		return channelIndex;
	}
	public void setChannelIndex(int channel_index)
	{
		this.channelIndex = channel_index;
	}
	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}
	public void setErrorBitsAbsent(boolean error_bit_absent)
	{
		this.errorBitsAbsent = error_bit_absent;
	}
	public int getProfileObjectType()
	{
		return profileObjectType;
	}
	public void setProfileObjectType(int profile_object_type)
	{
		this.profileObjectType = profile_object_type;
	}

	public String toString()
	{
		String ret = FileChunk.concat(-21 - 63, "")+channels+Base64.subSequence("", 37 * 29)+sampleRate+Base64.subSequence("", 63 * 61)+getSampleCount()+Base64.subSequence("", 1296 / 202)+AACUtils.profileObjectTypeToString(profileObjectType);
		// A size of 0 means no length is known, so it is left out of the text.
		if(size > 0)
			ret += Base64.subSequence("", 49 * 17)+size;
		ret += "";
		return ret;
	}
}
