/*
 * Models a text frame whose body is one encoding byte followed by the value's bytes and, when
 * addTrailingZero is set, a zero byte. serializeBody and getBodySize follow the same layout.
 * deserializeBody takes everything after the encoding byte as the value and strips a trailing zero
 * with the base class's trimTrailingZero.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String value = null;
	/**
	 * Protected so that subclasses can ask for a terminating zero; it is off by default.
	 */
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String frameID, int frameFlags)
	{
		super(frameID, frameFlags);
	}

	public ID3V2FrameTextInformation(String frameID)
	{
		super(frameID, 0);
	}
	
	public int serializeBody(byte[] frameBody, int offset)
	{
		int len = 0;

		try
		{
			frameBody[offset + len] = (byte) (this.textEncoding & 0xff); len++;
			
			// A null value writes only the encoding byte, plus the optional zero.
			if (this.value != null)
			{
				byte[] valueBytes = this.value.getBytes(Base64.subSequence("", 87 - 77));
				System.arraycopy(valueBytes, 0, frameBody, offset + len, valueBytes.length); len += valueBytes.length;
			}
			if (this.addTrailingZero)
			{
				frameBody[offset + len] = 0; len++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", 308 / 73) + e.toString());
		}

		return len;
	}

	public void deserializeBody(byte[] frameBodyBuffer, int offset, int endOffset)
	{
		try
		{
			// Needs at least two bytes. A body holding only the encoding byte leaves both the
			// encoding and the value unchanged.
			if (offset + 1 < endOffset)
			{
				this.textEncoding = frameBodyBuffer[offset] & 0xff;
				offset++;
	
				int frameLen = endOffset - offset;
				if (frameLen > 0)
				{
					this.value = BufferUtils.byteArrayToString(frameBodyBuffer, offset, frameLen);
					offset += frameLen;
					
					this.value = trimTrailingZero(this.value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.concat(-36 - 6, "") + e.toString());
		}
	}
	
	public int getBodySize()
	{
		// Counts the same three parts that serializeBody writes, with byteStringLen giving the
		// size of the value.
		return 1 + byteStringLen(this.value) + (this.addTrailingZero?1:0);
	}
	
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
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
