package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.vhost.IVHost;

// one received RTMP message (a command, data or shared object message), filled chunk by chunk
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte data[] = new byte[0];
	private int level = 0;
	private AMFDataList message = null;

	public void setSize(int size)
	{
		this.size = size;
		byte newData[] = new byte[size];
		// Resizing keeps the bytes received so far, cut to the new size; level is not lowered, so
		// shrinking below it ends isPartial.
		System.arraycopy(data, 0, newData, 0, Math.min(level, size));
		data = newData;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void addData(byte buffer[], int offset, int len)
	{
		// Bytes past the declared size are dropped; with no room left the call does nothing.
		len = Math.min(len, size - level);
		if (len <= 0)
			return;
		System.arraycopy(buffer, offset, data, level, len);
		level += len;
		// New bytes invalidate the parsed message so getMessage parses again.
		message = null;
	}

	// true while chunks of the message are still missing
	public boolean isPartial()
	{
		return level < size;
	}

	public byte[] getData()
	{
		return data;
	}

	// the message's AMF values; AMF3 commands (17) and data (15) start with a format byte
	public AMFDataList getMessage()
	{
		// Parsed only once all bytes are in; returns null while partial.
		if (message == null && !isPartial())
		{
			// The size test keeps an empty message from skipping a byte it doesn't have.
			int offset = (type == IVHost.CONTENTTYPE_FUNCTION3 || type == IVHost.CONTENTTYPE_DATA3) && size > 0 ? 1 : 0;
			message = new AMFDataList(data, offset, size - offset);
		}
		return message;
	}
}
