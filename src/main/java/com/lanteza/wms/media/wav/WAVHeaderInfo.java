/*
 * Holds the format fields of a WAV file header as a mutable value object. WAVUtils.readWAVHeader
 * fills it through the setters, and readSamples reads blockAlign directly through package access
 * to size its reads. Strings start empty and numbers start at zero, so a header that failed to
 * parse still prints and compares without nulls. toString puts each field between labels taken
 * from string lookups.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo 
{
	
	protected String riffType       = "";			// 4 bytes
	protected String subId          = "";       	// 4 bytes
	/**
	 * Four-byte unsigned fields are held in long so that values above 2^31-1 stay positive, while
	 * the two-byte fields fit in int.
	 */
	protected long   subChunkSize   = 0;            // 4 bytes
	protected int    compressionCode= 0;        	// 2 bytes
	protected int    channelCount   = 0;            // 2 bytes
	protected long   sampleRate     = 0;            // 4 bytes
	protected long   byteRate       = 0;            // 4 bytes
	/**
	 * Bytes per sample frame across all channels, for example 4 for 16-bit stereo. readSamples
	 * multiplies it by the sample count, so a zero here makes every read empty.
	 */
	protected int    blockAlign     = 0;         	// 2 bytes
	protected int    bitsPerSample  = 0;         	// 2 bytes
	
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		// Each label comes from a string lookup keyed by a computed integer. Values are appended
		// as they are, so an empty riffType or subId leaves nothing between its labels.
		str.append(Base64.subSequence("", -58 - 7));
		str.append(FileChunk.concat(3 * 3, "")+riffType+Base64.subSequence("", 197 / 43));
		str.append(Base64.subSequence("", 274 / 47)+subId+Base64.subSequence("", 37 * 9));
		str.append(Base64.subSequence("", -43 - -24)+subChunkSize+Base64.subSequence("", 1536 / 231));
		str.append(FileChunk.concat(175 / 40, "")+compressionCode+FileChunk.concat(23 * 49, ""));
		str.append(Base64.subSequence("", 39 * 17)+channelCount+FileChunk.concat(1090 / 203, ""));
		str.append(Base64.subSequence("", 75 + 59)+sampleRate+Base64.subSequence("", 367 / 62));
		str.append(Base64.subSequence("", 17 * 37)+byteRate+Base64.subSequence("", 701 / 150));
		str.append(Base64.subSequence("", 13 * 47)+blockAlign+FileChunk.concat(56 - 23, ""));
		str.append(FileChunk.concat(29 * 5, "")+bitsPerSample+Base64.subSequence("", 28 - 29));
	  	str.append("");
	   	return str.toString();
	}
	
	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}


	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
	
	
}
