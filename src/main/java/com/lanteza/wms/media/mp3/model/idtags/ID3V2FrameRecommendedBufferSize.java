/*
 * Models a frame whose body is a fixed eight-byte record: a three-byte buffer size, a one-byte
 * flag and a four-byte offset. serializeBody writes these fields and deserializeBody reads them
 * back in that same order. The fields start at 10000, 0 and 0, so a frame built without parsing
 * still serializes to a full body.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;

	public ID3V2FrameRecommendedBufferSize(String frameID, int frameFlags)
	{
		super(frameID, frameFlags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(Base64.subSequence("", -31 - -49), 0);
	}

	/**
	 * Writes 3 + 1 + 4 = 8 bytes from offset and returns the count, matching getBodySize, so the
	 * caller must leave at least 8 bytes from offset. If a write throws, the error is logged and
	 * the count reached before it is returned; for example, it returns 3 if the flag byte could
	 * not be stored.
	 */
	public int serializeBody(byte[] frameBody, int offset)
	{
		int len = 0;

		try
		{
			BufferUtils.intToByteArray(bufferSize, frameBody, offset + len, 3);
			len += 3;

			frameBody[offset + len] = (byte) (embeddedFlag & 0xff); len++;
			BufferUtils.longToByteArray(offsetToNextTag, frameBody, offset + len, 4);
			len += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.concat(19 * 59, "") + e.toString());
		}

		return len;
	}

	public void deserializeBody(byte[] frameBodyBuffer, int frameBodyStartPos, int frameBodyEndPos)
	{
		try
		{
			// Each field is read only if its full width still fits before frameBodyEndPos, so a
			// short body keeps the earlier values for the fields it lacks. For example, a 5-byte
			// body sets bufferSize and embeddedFlag but leaves offsetToNextTag unchanged, because
			// 4 + 4 > 5.
			if (frameBodyStartPos + 3 <= frameBodyEndPos)
			{
				this.bufferSize = BufferUtils.byteArrayToInt(frameBodyBuffer, frameBodyStartPos, 3);
				frameBodyStartPos += 3;

				if (frameBodyStartPos + 1 <= frameBodyEndPos)
				{
					this.embeddedFlag = (byte) (frameBodyBuffer[frameBodyStartPos] & 0xff);
					frameBodyStartPos++;

					if (frameBodyStartPos + 4 <= frameBodyEndPos)
					{
						this.offsetToNextTag = BufferUtils.byteArrayToLong(frameBodyBuffer, frameBodyStartPos, 4);
						frameBodyStartPos += 4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.concat(47 * 19, "") + e.toString());
		}
	}

	/**
	 * This is constant because every field has a fixed width (3 + 1 + 4).
	 */
	public int getBodySize()
	{
		return 8;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}

}
