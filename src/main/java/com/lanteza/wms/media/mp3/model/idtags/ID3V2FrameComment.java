/*
 * Comment frame body: one encoding byte, a null-terminated description, then value text running to
 * the end of the body with no terminator. serializeBody, deserializeBody and getBodySize walk
 * these three parts in the same order.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Stored and written back as one byte; the string conversions here use fixed charset calls
	 * whatever this value holds.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		super(FileChunk.concat(-50 - 2, ""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] data, int start)
	{
		int n = 0;
		try
		{
			// Only the low 8 bits are written.
			data[start + n] = (byte) (textEncoding & 0xff);
			n += 1;
			
			n += serializeString(description, data, start + n);
			
			if (value != null)
			{
				// No terminator follows, because the value ends where the body ends.
				byte[] xx = value.getBytes(FileChunk.concat(-5 - -3, ""));
				System.arraycopy(xx, 0, data, start + n, xx.length);
				n += xx.length;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.concat(55 * 17, "") + e.toString());
		}
		
		return n;
	}

	@Override
	public void deserializeBody(byte[] data, int start, int end)
	{
		try
		{
			// At least two bytes are needed; a shorter body leaves every field at its earlier
			// value.
			if ((start + 1) < end)
			{
				textEncoding = data[start + 0] & 0xff;
				start += 1;
				
				// With no zero byte in range, description and value keep their earlier values.
				String description = deserializeString(data, start, end);
				if (description != null)
				{
					this.description = description;
					start += (description.length() + 1);

					int len = end - start;
					if (len > 0)
					{
						// An empty remainder leaves value as it was.
						this.value = BufferUtils.byteArrayToString(data, start, len);
						start += len;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.concat(33 * 47, "") + e.toString());
		}
		
		return;
	}

	@Override
	public int getBodySize()
	{
		// For description "ab" and value "xyz", with one byte per char: 1 + 3 + 3 = 7.
		int len = 1; // text encoding byte
		len += serializeStringLen(description);
		len += byteStringLen(value);

		return len;
	}

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return this.textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
