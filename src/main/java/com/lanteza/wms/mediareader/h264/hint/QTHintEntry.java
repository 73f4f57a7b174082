/*
 * Describes one outgoing packet: a header built from parsed hint fields plus an ordered list of
 * QTHintDataEntry pieces. QTHintEntries.parseEntry fills the fields and calls setDataCount before
 * writing dataEntries; getPacketSize and fillPacket then walk the first dataCount entries in
 * order. fillPacket writes a 12-byte header (two header bytes, sequence number, timestamp, SSRC)
 * and appends each entry's bytes after it. The DATAMODE constants are the values of
 * QTHintDataEntry's dataSource byte.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Only the first dataCount slots are valid; later slots keep objects from earlier parses.
	 */
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;

	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	/**
	 * Copied unchanged as the first two packet bytes; parsing sets the top bit of byte 0.
	 */
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;
	
	/**
	 * NOOP entries add nothing to the size or to the packet.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
	
	public QTHintEntry()
	{
		int arraySize = 8;
		dataEntries = new QTHintDataEntry[arraySize];
		for(int i=0; i<dataEntries.length; i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}
	
	/**
	 * Grows to exactly dataCount and never shrinks, reusing existing objects; e.g. 8 slots and a
	 * count of 11 give 11 slots, 3 of them new.
	 */
	private final void growDataEntries()
	{
		if(dataCount > dataEntries.length)
		{
			QTHintDataEntry[] growedArray = new QTHintDataEntry[dataCount];
			for(int i=0; i<growedArray.length; i++)
			{
				if(i<dataEntries.length)
					growedArray[i] = dataEntries[i];
				else
					growedArray[i] = new QTHintDataEntry();
			}
			dataEntries = growedArray;
		}
	}
	
	public void setDataCount(int newDataCount)
	{
		dataCount= newDataCount;
		growDataEntries();
	}
	
	/**
	 * The 12 header bytes plus each entry's share, e.g. a 10-byte immediate entry and a 1000-byte
	 * sample entry give 1022.
	 */
	public int getPacketSize()
	{
		int entryHeaderSize = 12;
		int packetSize = entryHeaderSize;
		for(int j=0; j<dataCount; j++)
		{
			QTHintDataEntry hintDataEntry = dataEntries[j];
			packetSize += hintDataEntry.getPacketSize();
		}
		return packetSize;
	}
	
	/**
	 * Returns the offset of the first entry whose offset is positive, or 0 if none has one.
	 */
	public int getPacketOffset()
	{
		for(int j=0; j<dataCount; j++)
		{
			QTHintDataEntry hintDataEntry = dataEntries[j];
			int offset = hintDataEntry.getPacketOffset();
			if(offset > 0)
			{
				return offset;
			}
		}
		return 0;
	}
	
	/**
	 * The timestamp and SSRC come from the caller rather than from parsed fields; packet must hold
	 * getPacketSize() bytes past position.
	 */
	public void fillPacket(byte[] packet, byte[] samples, int position, long timestamp, int audioSSRC, RandomAccessFile file, QTMediaCursor cursor)
	{
		int pos = position;

		System.arraycopy(headerInfo, 0, packet, pos, headerInfo.length);
		pos+=headerInfo.length;

		
		// Sequence number, timestamp and SSRC are written most significant byte first; only the
		// low 32 bits of timestamp are used.
		packet[pos + 0] = (byte)((seqNum >> 8) & 0xff);
		packet[pos + 1] = (byte)(seqNum & 0xff);
		pos+=2;
		
		packet[pos + 0] = (byte)((timestamp >> 24) & 0xff);
		packet[pos + 1] = (byte)((timestamp >> 16) & 0xff);
		packet[pos + 2] = (byte)((timestamp >> 8) & 0xff);
		packet[pos + 3] = (byte)((timestamp) & 0xff);
		pos+=4;

		packet[pos + 0] = (byte)((audioSSRC >> 24) & 0xff);
		packet[pos + 1] = (byte)((audioSSRC >> 16) & 0xff);
		packet[pos + 2] = (byte)((audioSSRC >> 8) & 0xff);
		packet[pos + 3] = (byte)((audioSSRC >> 0) & 0xff);
		pos+=4;
		
		for(int j=0; j<dataCount; j++)
		{
			try
			{
				// Each entry writes at the position left by the previous one.
				int packetSize = dataEntries[j].fillPacket(packet, samples, pos, file, cursor);
				pos+=packetSize;	
			}
			catch(Exception e)
			{
				// A failing entry is printed and skipped without advancing pos, so the next entry
				// is written where it would have gone.
				System.out.println(Base64.subSequence("", 244 / 62) + e.toString());
			}
		}
		
	}

	/**
	 * Prints the header fields, then each valid data entry with its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();		
		
		sb.append(FileChunk.concat(55 * 3, "") + relativeTransmissionTime + "\n");
		sb.append(Base64.subSequence("", 257 / 46) + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(FileChunk.concat(116 + 107, "") + seqNum + "\n");
		sb.append(FileChunk.concat(376 / 59, "") + DebugUtils.formatBytesShort(flags) + "\n");
		sb.append(FileChunk.concat(51 * 9, "") + hasTLV + "\n");
		sb.append(FileChunk.concat(164 / 43, "") + isBFrame + "\n");
		sb.append(Base64.subSequence("", 49 + 43) + isRFrame + "\n");
		sb.append(Base64.subSequence("", -10 - -50) + timecodeOffset + "\n");
		sb.append(Base64.subSequence("", 43 * 37) + dataCount + "\n");
		for(int j=0; j<dataCount; j++)
		{
			sb.append(Base64.subSequence("", 21 * 21) + j + "\n");
			QTHintDataEntry hintDataEntry = dataEntries[j];
			sb.append(hintDataEntry.toString());
		}

		return sb.toString();
	}
	
}
