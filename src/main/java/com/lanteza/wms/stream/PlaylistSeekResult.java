package com.lanteza.wms.stream;

/**
 * Result of a media reader seek: the timecode searched for, the stream position and timecode found, and the
 * position and timecode of the video key frame to start from.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private long resultTimecode = 0;
	private int resultType = 0;
	private int resultFlags = 0;
	private IMediaReaderStreamPosition videoStreamPos = null;
	/**
	 * -1 until a video key frame timecode is set, so 0 remains a valid timecode.
	 */
	private long resultVideoTimecode = -1;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	/**
	 * Sets the four results together; the search timecode and the video key frame fields are left
	 * as they are.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultFlags = resultFlags;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}
}
