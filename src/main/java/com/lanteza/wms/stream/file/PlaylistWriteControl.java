package com.lanteza.wms.stream.file;

/**
 * Limits of one write pass of a media reader: the timecode to write up to, the chunk size, and which video frame
 * types (bit 0 key, bit 1 inter, bit 2 disposable inter) and whether audio are sent.
 */
public class PlaylistWriteControl
{
	private long maxTC = 0;
	private int chunkSize = 128;
	/**
	 * 7 sets all three bits, so every video frame type passes.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;

	/**
	 * chunkSize is not reset and keeps any value set earlier.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	/**
	 * Returns true when the video frame whose first (FLV frame type/codec) byte is given passes the video filter.
	 */
	public boolean testVideoFrame(int frameByte)
	{
		// Reads bits 4 and 5 only. 0x17 gives 0 (key), 0x27 gives 1 (inter), 0x37 gives 2
		// (disposable), and 0x07 gives -1, which always passes.
		int frameType = ((frameByte & 0x30) >> 4) - 1;
		return frameType < 0 || (videoFilter & (1 << frameType)) != 0;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}
}
