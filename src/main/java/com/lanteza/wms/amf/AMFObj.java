package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// the state of one RTMP chunk stream: the last message header and the chunks of the message being received
public class AMFObj
{
	public static final boolean AMFDEBUGHEADERSIZE = false;

	private int id;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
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

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	// a 24 bit absolute timecode keeps the upper bits of the current one, and counts them up when it wraps around
	public void setAbsTimecodeShort(long absTimecode)
	{
		// Example: the current value is 0x01FFFFF0 and a 24-bit 0x000010 arrives. The low parts
		// fall by 0xFFFFE0, which is more than 0x800000, so this is a wrap and the result is
		// 0x02000010.
		long upper = this.absTimecode & 0xFFFFFFFFFF000000L;
		// If the new low part is ahead, or behind by less than half the 24-bit range, the
		// difference stays at or below 0x800000 and the upper bits are kept: 0x01000100 followed
		// by 0x0000F0 gives 0x010000F0.
		if ((this.absTimecode & 0x00FFFFFFL) - (absTimecode & 0x00FFFFFFL) > 0x00800000L)
			upper += 0x01000000L;
		this.absTimecode = upper | (absTimecode & 0x00FFFFFFL);
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	// the chunk is copied: the read buffer is reused
	public void addChunk(byte buffer[], int offset, int len)
	{
		// Each chunk owns its own array, starting at offset 0.
		byte copy[] = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		// len is the number of payload bytes just received.
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// The container counts as full once the received bytes reach the message size, including
		// when they go past it.
		return byteContainerLevel >= size;
	}

	public void clearByteContainer()
	{
		// A new list is created, so a list already returned by getChunks keeps its chunks.
		chunks = new ArrayList<AMFObjChunk>();
		byteContainerLevel = 0;
	}

	public String toString()
	{
		return "AMFObj[id:" + id + " type:" + type + " size:" + size + " src:" + src + " timecode:" + timecode + " absTimecode:" + absTimecode + "]";
	}
}
