package com.lanteza.wms.mediareader.h264;

/**
 * One sample of a read-ahead block: where it lies in the file and, once read, in the buffer.
 */
public class H264ReadAheadPacket implements Cloneable
{
	long foffset = 0;
	long size = 0;
	long sampleDesc = 0;
	/**
	 * boffset is where this sample's bytes begin in buffer.
	 */
	int boffset = 0;
	byte[] buffer = null;
	boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	/**
	 * The copy shares the same buffer array with this packet.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, sampleDesc);
		packet.boffset = boffset;
		packet.buffer = buffer;
		packet.isAfterTrigger = isAfterTrigger;
		return packet;
	}
}
