/*
 * Linked-information body: a four-byte identifier through BufferUtils.longToByteArray, a
 * null-terminated url string, then any remaining raw bytes. getDescription/setDescription and
 * getURL/setURL read and write the same url field.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	/**
	 * Held as a long but read and written as four bytes.
	 */
	private long frameIdentifier = 0;
	private String url = null;
	private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(Base64.subSequence("", 63 * 53), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] data, int start)
	{
		int n = 0;
		try
		{
			BufferUtils.longToByteArray(frameIdentifier, data, start + n, 4);
			n += 4;
			
			n += serializeString(url, data, start + n);
			
			// The parameter shadows the field, so this.data is needed to copy the frame's own
			// bytes.
			if (this.data != null)
			{
				System.arraycopy(this.data, 0, data, start + n, this.data.length);
				n += this.data.length;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.concat(20 - -12, "") + e.toString());
		}
		
		return n;
	}

	@Override
	public void deserializeBody(byte[] data, int start, int end)
	{
		try
		{
			// More than four bytes are required; a body of four or fewer bytes changes nothing.
			if ((start + 4) < end)
			{
				this.frameIdentifier = BufferUtils.byteArrayToLong(data, start, 4);
				start += 4;

				String url = deserializeString(data, start, end);
				// Without a zero byte after the identifier, only frameIdentifier is updated.
				if (url != null)
				{
					this.url = url;
					start += (url.length() + 1);

					int len = end - start;
					if (len > 0)
					{
						this.data = new byte[len];
						// The trailing bytes are copied into a new array, so later changes to the
						// source buffer do not reach the frame.
						System.arraycopy(data, start, this.data, 0, len);
						start += len;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", 41 * 47) + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// For url "ab" and three data bytes: 4 + 3 + 3 = 10.
		int len = 4; // frame identifier
		len += serializeStringLen(url);
		len += (this.data == null ? 0 : this.data.length);
		return len;
	}

	public String getDescription()
	{
		return url;
	}

	public void setDescription(String url)
	{
		this.url = url;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	/**
	 * Returns the stored array itself, and setData keeps the passed array, so changes by the
	 * caller change what is serialized.
	 */
	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
