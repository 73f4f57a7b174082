/*
 * Parses a packed hint sample into a reusable table of QTHintEntry objects, one per packet.
 * parseEntry reads a count, then for each packet a fixed header, an optional TLV block scanned for
 * a timecode offset, and the listed data entries, filling QTHintDataEntry objects in place. Both
 * entry arrays only grow, so one instance can be reused across samples. Slots past entryCount keep
 * data from earlier parses. All reads go through BufferUtils with one running position.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{

	/**
	 * Number of valid slots in hintEntries; it may be smaller than the array.
	 */
	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;
	
	/**
	 * Bit masks tested against the second flags byte of each packet header.
	 */
	public static final int FLAG_ISRFRAME =		0x001;
	public static final int FLAG_ISBFRAME =		0x002;
	public static final int FLAG_HASTLV =		0x004;
	
	/**
	 * Starts with eight preallocated entries, which later parses reuse.
	 */
	public QTHintEntries()
	{
		int arraySize = 8;
		hintEntries = new QTHintEntry[arraySize];
		for(int i=0; i<hintEntries.length; i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}
	
	/**
	 * Enlarges the array to exactly entryCount, keeping existing objects and creating new ones for
	 * the added slots; it never shrinks, e.g. a count of 10 gives 10 slots and a later count of 3
	 * leaves all 10.
	 */
	private final void growEntries()
	{
		if(entryCount > hintEntries.length)
		{
			QTHintEntry[] growedArray = new QTHintEntry[entryCount];
			for(int i=0; i<growedArray.length; i++)
			{
				if(i<hintEntries.length)
					growedArray[i] = hintEntries[i];
				else
					growedArray[i] = new QTHintEntry();
			}
			hintEntries = growedArray;
		}
	}
	
	/**
	 * Must run before entries are indexed, because the loop in parseEntry reads hintEntries from 0
	 * to entryCount-1.
	 */
	public void setEntryCount(int newEntryCount)
	{
		entryCount = newEntryCount;
		growEntries();		
	}
	
	public void parseEntry(byte[] entry, int offset, int entrySize)
	{
		int pos = offset;
		
		// The count is read from 2 bytes but 4 are skipped, so the first packet starts at
		// offset+4.
		int newEntryCount = BufferUtils.byteArrayToInt(entry, offset, 2);
		pos+=4;
		setEntryCount(newEntryCount);
		for(int i=0; i<entryCount; i++)
		{
			QTHintEntry hintEntry = hintEntries[i];
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(entry, pos, 4);
			pos+=4;
			System.arraycopy(entry, pos, hintEntry.headerInfo, 0, 2);
			pos+=2;
			// Forces the top bit of the first header byte on before this header is copied into
			// packets.
			hintEntry.headerInfo[0] |= 0x80;
			hintEntry.seqNum = BufferUtils.byteArrayToInt(entry, pos, 2);
			pos+=2;
			System.arraycopy(entry, pos, hintEntry.flags, 0, 2);
			pos+=2;
			
			// setDataCount grows dataEntries before the loop below indexes it.
			int entryDataCount = BufferUtils.byteArrayToInt(entry, pos, 2);
			pos+=2;
			hintEntry.setDataCount(entryDataCount);
			// Only flags[1] is tested; flags[0] is kept but not examined here.
			hintEntry.hasTLV = (hintEntry.flags[1]&FLAG_HASTLV) == FLAG_HASTLV;
			hintEntry.isBFrame = (hintEntry.flags[1]&FLAG_ISBFRAME) == FLAG_ISBFRAME;
			hintEntry.isRFrame = (hintEntry.flags[1]&FLAG_ISRFRAME) == FLAG_ISRFRAME;
			
			hintEntry.timecodeOffset = 0;
			// The TLV block starts with its total size, which includes those 4 size bytes,
			// followed by parts made of a size, a 4-byte ID and a payload.
			if(hintEntry.hasTLV) 
			{
				// Get the TLV header
				int tlvStart = pos;
				int tlvHeaderSize = BufferUtils.byteArrayToInt(entry, pos, 4);
				pos+=4;
				byte[] headerID = new byte[4];
				int remaining =4; // common header size
				while (remaining < tlvHeaderSize)
				{
					int partSize = BufferUtils.byteArrayToInt(entry, pos, 4);
					// A part smaller than its own 8-byte header, or larger than what is left,
					// stops the scan and jumps pos to the end of the whole TLV block.
					if (partSize < 8 || partSize > tlvHeaderSize - remaining)
					{
						pos = tlvStart + tlvHeaderSize;
						break;
					}
					pos+=4;
					remaining+=4;
					System.arraycopy(entry, pos, headerID, 0, 4);
					pos+=4;	// skip the ID
					remaining+=4;
					String id = new String(headerID);
					// Only a matching ID sets timecodeOffset, from the first 4 payload bytes;
					// other parts are skipped.
					if (id.equals(Base64.subSequence("", 43 - 37)))
					{
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(entry, pos, 4);
					}
					// Skips the payload, e.g. a 12-byte part advances 4 more bytes after its
					// 8-byte header.
					remaining+=partSize-8;
					pos+=partSize-8; // skip
				}
			}
			
			for(int j=0; j<entryDataCount; j++)
			{
				// get the data
				QTHintDataEntry hintDataEntry = hintEntry.dataEntries[j];
				hintDataEntry.dataSource = entry[pos];
				pos++;

				int entrySizeRemaining = 0;
				switch(hintDataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_IMMEDIATE:
						// Immediate entries always use 16 bytes after the source byte, a length
						// byte and 14 data bytes, whatever the length says.
						hintDataEntry.dataSize = BufferUtils.byteArrayToShort(entry, pos, 1);
						pos++;
						System.arraycopy(entry, pos, hintDataEntry.data, 0, 14);
						entrySizeRemaining = 14;
						pos += entrySizeRemaining;
						break;
					// Sample-description entries use 15 bytes: 1 track ref, 2 length, 4 index, 4
					// offset and 4 reserved.
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
						hintDataEntry.trackRefIndex = entry[pos];
						pos++;
						hintDataEntry.length = BufferUtils.byteArrayToInt(entry, pos, 2);
						pos+=2;
						hintDataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(entry, pos, 4);
						pos+=4;
						hintDataEntry.offset = BufferUtils.byteArrayToInt(entry, pos, 4);
						pos+=4;
						hintDataEntry.reserved = BufferUtils.byteArrayToInt(entry, pos, 4);
						pos+=4;
						break;
					// Sample entries use 15 bytes: 1 track ref, 2 length, 4 sample number, 4
					// offset, then 2 and 2 for the compression block fields.
					case QTHintEntry.DATAMODE_SAMPLE:
						hintDataEntry.trackRefIndex = entry[pos];
						pos++;
						hintDataEntry.length = BufferUtils.byteArrayToInt(entry, pos, 2);
						pos+=2;
						hintDataEntry.sampleNumber = BufferUtils.byteArrayToInt(entry, pos, 4);
						pos+=4;
						// convert 1-based sample numbers to 0-based
						if(hintDataEntry.sampleNumber > 0)
							hintDataEntry.sampleNumber--;
						hintDataEntry.offset = BufferUtils.byteArrayToInt(entry, pos, 4);
						pos+=4;
						hintDataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(entry, pos, 2);
						pos+=2;
						hintDataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(entry, pos, 2);
						pos+=2;
						break;
					// Any other source byte, including DATAMODE_NOOP, advances pos by that one
					// byte only.
					default:
						break;
				}
			}
			
		}
	}
	
	/**
	 * Lists the count, then each valid entry with its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.concat(59 * 31, "") + entryCount + "\n");
		for(int i=0; i<entryCount; i++)
		{
			sb.append(Base64.subSequence("", 20 - 47) + i + "\n");			
			sb.append(hintEntries[i].toString());
		}
		
		return sb.toString();
	}
	
}
