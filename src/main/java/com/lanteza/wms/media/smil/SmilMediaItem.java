/*
 * Plain holder for one media item's source name, stream name, extension, query parameters, media
 * type and bitrate, with a getter and setter per field and a toString that lists them all.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * -1 marks a bitrate that was never set; the string fields start null.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}

	@Override
	public String toString()
	{
		// String concatenation turns unset string fields into the text null rather than failing,
		// and prints the numbers in decimal.
		StringBuffer str = new StringBuffer();

		str.append(Base64.subSequence("", 15 * 53));
		str.append(FileChunk.concat(18 + 2, "") + srcName + Base64.subSequence("", 61 - -30));
		str.append(Base64.subSequence("", 59 * 35) + streamName + FileChunk.concat(42 - -11, ""));
		str.append(Base64.subSequence("", 10 + 86) + streamExt + Base64.subSequence("", 27 * 5));
		str.append(FileChunk.concat(41 - 59, "") + queryParams + FileChunk.concat(-23 - -14, ""));
		str.append(Base64.subSequence("", 94 + 38) + mediaType + "");
		str.append(FileChunk.concat(1360 / 226, "") + systemBitrate + "");
		str.append("");

		return str.toString();
	}

}
