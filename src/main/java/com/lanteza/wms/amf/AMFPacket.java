package com.lanteza.wms.amf;

import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;

// one RTMP media or data message: type (8 audio, 9 video, 0x12 data...), stream id, timecodes and payload
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private int level = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte data[] = new byte[0];

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	/**
	 * The copy gets its own array. level and seq are copied along with the rest.
	 */
	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket(type, src, size);
		System.arraycopy(data, 0, packet.data, 0, Math.min(size, data.length));
		packet.level = level;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		// The array only grows, and existing bytes are kept. A smaller size leaves the array as it
		// is.
		if (size > data.length)
		{
			byte newData[] = new byte[size];
			System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
		}
		this.size = size;
	}

	public void truncatePacket(int size)
	{
		// The size only shrinks here, and level is clamped so getMissing never goes negative.
		if (size < this.size)
		{
			this.size = size;
			if (level > size)
				level = size;
		}
	}

	public int getMissing()
	{
		// The number of bytes still expected: 0 once level reaches size.
		return size - level;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		byte bytes[] = new byte[buffer.remaining()];
		// duplicate leaves the caller's buffer position unchanged. Only the remaining bytes are
		// copied.
		buffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public void setDataBuffer(byte buffer[])
	{
		// The array is used as given, not copied. A null array gives an empty, complete packet.
		data = buffer == null ? new byte[0] : buffer;
		size = data.length;
		level = size;
	}

	// appends len bytes of buffer from offset, no more than are missing; returns the count added
	public int addData(byte buffer[], int offset, int len)
	{
		// Example: with size 100, level 90 and len 30, 10 bytes are copied and 10 is returned.
		int count = Math.min(len, getMissing());
		if (count > 0)
		{
			System.arraycopy(buffer, offset, data, level, count);
			level += count;
		}
		return count;
	}

	// copies len bytes of buffer from offset to the position dataOffset of the payload
	public int addDataEx(byte buffer[], int offset, int dataOffset, int len)
	{
		// The payload is written at dataOffset. level only moves forward, so a write below level
		// leaves it unchanged.
		int count = Math.min(len, size - dataOffset);
		if (count > 0 && buffer != null)
		{
			System.arraycopy(buffer, offset, data, dataOffset, count);
			if (dataOffset + count > level)
				level = dataOffset + count;
		}
		return count;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isAudio()
	{
		return type == IVHost.CONTENTTYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return type == IVHost.CONTENTTYPE_VIDEO;
	}

	public ByteBuffer getDataBuffer()
	{
		// This view shares the array and shows only the first size bytes.
		return ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		// The array may be longer than size.
		return data;
	}

	public int getFirstByte()
	{
		// Returns -1 for an empty payload, so that case is never confused with a 0 byte.
		return size > 0 ? data[0] & 0xff : -1;
	}

	public int getSecondByte()
	{
		return size > 1 ? data[1] & 0xff : -1;
	}

	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " seq:" + seq + " timecode:" + timecode + " absTimecode:" + absTimecode + "]";
	}
}
