package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord
{
	
	
	/**
	 * Timemap entry time in DVR time base.
	 */
	public long dvrTime = 0; 

	/**
	 * Timemap entry time in packet offset time base.
	 */
	public long packetTimecode = 0; 

	/**
	 * Auxiliary timecode; serialized and compared but not exposed.
	 */
	private long auxTimecode = 0;
	
	/**
	 * UTC timestamp/timecode value for timeline entry
	 */
	public long utcTimecode = 0;

	/**
	 * Optional name used by timemap entry
	 */
	public String name = null;
	
	/**
	 * Timemap entry constructor
	 */
	public TimeMapRecord()
	{
		
	}

	/**
	 * Timemap record constructor
	 */
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	/**
	 * Timemap record constructor
	 */
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime,packetTimecode,utcTimecode);
		this.name = name;
	}

	public boolean equals(TimeMapRecord trec)
	{
		 return (dvrTime == trec.dvrTime &&
				 packetTimecode == trec.packetTimecode &&  
				 auxTimecode == trec.auxTimecode &&
				 utcTimecode == trec.utcTimecode );
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int hash = super.hashCode();
		hash = prime * hash + (int)dvrTime;
		hash = prime * hash + (int)packetTimecode;
		hash = prime * hash + (int)auxTimecode;
		hash = prime * hash + (int)utcTimecode;
		hash = prime * hash + (name == null ? 0 : name.hashCode());
		return hash;
	}
	
	/**
	 * @return the dvrTime
	 */
	public long getDvrTime()
	{
		return dvrTime;
	}

	/**
	 * @return the packetTimecode
	 */
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	/**
	 * @return the utcTimecode
	 */
	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	/**
	 * @return TimeMap record entry name
	 */
	public String getName()
	{
		return name;
	}
	
	public int getSerializeSize()
	{
		int size = (1+4+(8*4));

		size += (name != null)?name.length():0;
		
		return size;
	}
	
	/**
	 * Serializes the record into the buffer
	 * @param buffer
	 * @param offset
	 * @return result offset position following write
	 */
	public int serialize(byte buffer[], int offset)
	{
		int pos = offset;
		
		buffer[pos++]=1; // version

		BufferUtils.longToByteArray(dvrTime, buffer, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(packetTimecode, buffer, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(auxTimecode, buffer, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(utcTimecode, buffer, pos, 8);
		pos += 8;

		int nameLength = (name != null)?name.length():0;
		
		BufferUtils.intToByteArray(nameLength, buffer, pos, 4);
		pos += 4;
		if (name != null)
		{
			System.arraycopy(name.getBytes(), 0, buffer, pos, nameLength);
			pos+=nameLength;
		}
		
		return pos;

	}

	/**
	 * Deserializes the record from byte array
	 * @param buffer array for deserialization 
	 * @param offset into buffer
	 * @param serializeLength of the byte buffer
	 * @return result offset position following read
	 */
	public int deserialize(byte buffer[], int offset, int serializeLength)
	{
		int pos = offset;
		
		byte version = buffer[pos++];
		
		dvrTime = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;
		packetTimecode = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;
		auxTimecode = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;
		utcTimecode = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;

		int nameLength = BufferUtils.byteArrayToInt(buffer, pos, 4);
		pos += 4;
		if (nameLength > 0)
		{
			byte[] nbuf = new byte[nameLength];
			System.arraycopy(buffer, pos, nbuf, 0, nameLength);
			name = new String(nbuf);
			pos += nameLength;
		}
		return pos;

	}
	

	@Override
	public String toString()
	{ 
		return String.format(Base64.subSequence("", 7 + 16), dvrTime, utcTimecode, packetTimecode);
	}
}
