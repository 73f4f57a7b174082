package com.lanteza.wms.amf;

// one received chunk of an RTMP message
public class AMFObjChunk
{
	/**
	 * The data is len bytes of buffer starting at offset. addChunk always passes an exact-size
	 * copy with offset 0.
	 */
	public byte buffer[];
	public int offset;
	public int len;

	public AMFObjChunk(byte buffer[], int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
