/*
 * Holds one data entry of a hint sample, which describes one piece of an outgoing packet, and
 * copies that piece into a packet buffer. The dataSource byte selects which group of fields
 * counts, using the DATAMODE constants in QTHintEntry. Immediate entries carry up to 14 inline
 * bytes. Sample entries point at a byte range inside a media sample reached through a
 * QTMediaCursor. Sample-description entries are parsed but cannot be filled.
 * QTHintEntries.parseEntry sets the fields, and QTHintEntry sums getPacketSize and calls
 * fillPacket for each entry in order.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{

	/**
	 * Compared against QTHintEntry's DATAMODE constants; any other value makes the size getters
	 * return 0 and fillPacket write nothing.
	 */
	public byte dataSource = 0; // 1=Immediate,2=Data in mdat,3=Data in Sample Description
	public int dataSize = 0; // Immediate
	/**
	 * Fixed at 14 bytes, matching the 14 bytes copied per immediate entry during parsing; dataSize
	 * says how many of them count.
	 */
	public byte[] data = new byte[14]; // Immediate
	public byte trackRefIndex = 0; // Data in mdat, Data in Sample Description
	public int length = 0; // Data in mdat, Data in Sample Description
	/**
	 * Stored 0-based, because parsing lowers a positive 1-based number by one.
	 */
	public int sampleNumber = 0; // Data in mdat
	public int offset = 0; // Data in mdat, Data in Sample Description
	public int bytesPerCompressionBlock = 0; // Data in mdat
	public int samplesPerCompressionBlock = 0; // Data in mdat
	public int sampleDescriptionIndex = 0; // Data in Sample Description
	public int reserved = 0; // Data in Sample Description

	/**
	 * Returns the bytes this entry adds to a packet: dataSize for immediate data, length for both
	 * referenced modes.
	 */
	public int getPacketSize()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return dataSize;
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
			default:
				return 0;
		}
	}

	/**
	 * Unlike getPacketSize, immediate data counts as 0 here, so only bytes referenced outside the
	 * hint sample are reported.
	 */
	public int getDataSize()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
			default:
				return 0;
		}
	}

	/**
	 * QTHintEntry.getPacketOffset takes the first positive value returned here across its entries.
	 */
	public int getPacketOffset()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				return offset;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return offset;
			default:
				return 0;
		}
	}
	
	/**
	 * Writes this entry's bytes at packet[position] and returns the count so the caller can
	 * advance; the packet must have room or arraycopy throws.
	 */
	public int fillPacket(byte[] packet, byte[] samples, int position, RandomAccessFile file, QTMediaCursor cursor) throws Exception
	{
		int packetSize = 0;
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				// A dataSize above 14, e.g. 20, makes arraycopy throw IndexOutOfBoundsException
				// out of this method.
				System.arraycopy(data, 0, packet, position, dataSize);
				packetSize += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				try
				{
					// A negative track reference index takes the bytes from the in-memory samples
					// array instead of reading the file.
					if(trackRefIndex < 0)
					{
						System.arraycopy(samples, offset, packet, position, length);
					}
					else
					{
						// The cursor is moved first so that getFileLoc and getSize describe the
						// target sample; the seek happens before the checks below.
						boolean movedToSample = cursor.moveToSample(sampleNumber);
						file.seek(cursor.getFileLoc() + offset);
						int sampleSize = (int) cursor.getSize();
						if (!movedToSample)
							throw new Exception(Base64.subSequence("", 62 + 47));
						// Rejects a range longer than the whole sample, e.g. length 1500 against a
						// 1200-byte sample.
						if (length > sampleSize)
							throw new Exception(Base64.subSequence("", 6) + length + "" + sampleSize);
						file.read(packet, position, length);
					}
				}
				catch(Exception e)
				{
					// Errors from the cursor, file or copy are printed here and not rethrown.
					System.out.println(FileChunk.concat(70 + 81, "") + e.toString());
				}
				// Counted after the try, so the returned size is length whether or not the copy
				// succeeded, and later entries keep fixed positions.
				packetSize += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				// This exception reaches QTHintEntry.fillPacket, which prints it and does not
				// advance its position.
				throw new Exception(FileChunk.concat(57 * 49, ""));
			default:
				break;
		}
		return packetSize;
	}
	
	/**
	 * Prints dataSource, then only the fields of the group it selects, one per line.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.subSequence("", 46 - -26) + dataSource + "\n");
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_IMMEDIATE:
			sb.append(Base64.subSequence("", 41 * 53) + dataSize + "\n");
			sb.append(FileChunk.concat(27 - -2, "") + DebugUtils.formatBytesShort(data) + "\n");			
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			sb.append(Base64.subSequence("", -56 - 16) + trackRefIndex + "\n");
			sb.append(FileChunk.concat(116 - 85, "") + length + "\n");
			sb.append(Base64.subSequence("", 1127 / 236) + sampleNumber + "\n");
			sb.append(FileChunk.concat(17 - 15, "") + offset + "\n");
			sb.append(Base64.subSequence("", 108 + 39) + bytesPerCompressionBlock + "\n");
			sb.append(FileChunk.concat(-44 - 43, "") + samplesPerCompressionBlock + "\n");
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			sb.append(FileChunk.concat(-49 + 50, "") + trackRefIndex + "\n");
			sb.append(Base64.subSequence("", 37 - 18) + length + "\n");
			sb.append(FileChunk.concat(33 * 31, "") + sampleDescriptionIndex + "\n");
			sb.append(FileChunk.concat(881 / 177, "") + offset + "\n");
			sb.append(Base64.subSequence("", 41 * 37) + reserved + "\n");
			break;
		default:
			break;
		}
		
		return sb.toString();
	}
	
}
