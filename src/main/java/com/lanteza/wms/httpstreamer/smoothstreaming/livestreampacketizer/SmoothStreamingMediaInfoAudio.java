package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * Audio properties of one track. The repeater header sends every field here except
 * audioTrackDuration.
 */
public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = 0;
	private int audioSamplingRate = 0;
	private int audioChannels = 0;
	/**
	 * Defaults to 16 rather than 0, so an unset value is sent as 16.
	 */
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 0;
	/**
	 * A null fourCC or tag is sent as an empty string.
	 */
	private String audioFourCC = null;
	private String audioTag = null;
	/**
	 * The array is held as given. Null is sent with length 0 and no bytes after it.
	 */
	private byte[] audioWaveFormatEx = null;
	private long audioTrackDuration = 0;

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
}
