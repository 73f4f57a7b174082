/*
 * Models a link frame whose body is just the URL's bytes, with no encoding byte or terminator.
 * serializeBody writes those bytes, getBodySize reports byteStringLen of the same field, and
 * deserializeBody takes the whole byte range as the URL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	/**
	 * Held and exposed through its accessors, but not written or read by the body methods.
	 */
	private int textEncoding = 3;
	private String url = null;

	public ID3V2FrameURLLink(String frameID, int frameFlags)
	{
		super(frameID, frameFlags);
	}

	public ID3V2FrameURLLink(String frameID)
	{
		super(frameID, 0);
	}

	public int serializeBody(byte[] frameBody, int offset)
	{
		int len = 0;

		try
		{
			// A null URL writes nothing and returns 0.
			if (this.url != null)
			{
				byte[] valueBytes = this.url.getBytes(FileChunk.concat(29 + 59, ""));
				System.arraycopy(valueBytes, 0, frameBody, offset + len, valueBytes.length); len += valueBytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.concat(59 * 53, "") + e.toString());
		}

		return len;
	}

	public void deserializeBody(byte[] frameBodyBuffer, int offset, int endOffset)
	{
		try
		{
			int frameLen = endOffset - offset;
			// An empty or inverted range leaves the previous URL unchanged.
			if (frameLen > 0)
			{
				this.url = BufferUtils.byteArrayToString(frameBodyBuffer, offset, frameLen);
				offset += frameLen;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.concat(-31 - 16, "") + e.toString());
		}
	}

	public int getBodySize()
	{
		return byteStringLen(this.url);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

}
