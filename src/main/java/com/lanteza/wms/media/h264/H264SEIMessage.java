/*
 * Holds one SEI message as a payload type plus a window (array, offset, length) onto its payload,
 * and sizes it in SEI syntax. In that syntax, type and length are each a run of 0xFF bytes ended
 * by a byte below 0xFF. H264SEIMessages uses the static helpers to size and serialize message
 * lists.
 */
package com.lanteza.wms.media.h264;

public class H264SEIMessage
{
	private long payloadType = -1;
	private int payloadOffset = 0;
	private byte[] payloadBuffer = null;
	private int payloadLen = 0;
	
	public H264SEIMessage()
	{
	}
	
	/**
	 * Keeps the caller's array, not a copy, so its bytes must stay unchanged until the message is
	 * serialized.
	 */
	public H264SEIMessage(int payloadType, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		this.payloadType = payloadType;
		this.payloadBuffer = payloadBuffer;
		this.payloadOffset = payloadOffset;
		this.payloadLen = payloadLen;
	}

	public long getPayloadType()
	{
		return payloadType;
	}

	public void setPayloadType(long payloadType)
	{
		this.payloadType = payloadType;
	}

	public int getPayloadOffset()
	{
		return payloadOffset;
	}

	public void setPayloadOffset(int payloadOffset)
	{
		this.payloadOffset = payloadOffset;
	}

	public byte[] getPayloadBuffer()
	{
		return payloadBuffer;
	}

	public void setPayloadBuffer(byte[] payloadBuffer)
	{
		this.payloadBuffer = payloadBuffer;
	}

	public int getPayloadLen()
	{
		return payloadLen;
	}

	public void setPayloadLen(int payloadLen)
	{
		this.payloadLen = payloadLen;
	}
	
	/**
	 * One byte per full 255 plus a final byte: 300 takes 2 (0xFF, 45), 255 also takes 2 (0xFF,
	 * 0x00), and 0 takes 1.
	 */
	static int encodedLength(long payload)
	{
		int encodedLength = 0;
		do
		{
			payload -= 0xff;
			encodedLength++;
		}
		while (payload >= 0);
		
		return encodedLength;
	}
	
	/**
	 * Writes the bytes encodedLength counts and returns that count; the buffer must have room for
	 * them.
	 */
	static int writeEncodedLength(long payload, byte[] payloadBuffer, int payloadOffset)
	{
		int encodedLength = 0;
		do
		{
			if (payload >= 0xff)
				payloadBuffer[payloadOffset + encodedLength] = (byte)0xff;
			else
				payloadBuffer[payloadOffset + encodedLength] = (byte)(payload & 0xff);
			payload -= 0xff;
			encodedLength++;
		}
		while (payload >= 0);
		
		return encodedLength;
	}
	
	public int getSize()
	{
		int size = 0;

		size += encodedLength(payloadType);
		size += encodedLength(payloadLen);
		size += payloadLen;

		return size;
	}

}
