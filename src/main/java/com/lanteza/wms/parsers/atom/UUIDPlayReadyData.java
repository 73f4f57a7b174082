package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

/**
 * Holds the key header values and payload bytes of a uuid atom for debug printing.
 */
public class UUIDPlayReadyData
{
	/**
	 * The header ints are private and set only by the constructor, so they stay fixed after
	 * construction.
	 */
	private int systemVersion=0;
	private int keyLength=0;
	private int keyCount=0;
	private int keyIndex=0;
	private int algorithmId=0;	
	public byte[] data = null;
	
	public UUIDPlayReadyData(int systemVersion, int keyLength, int keyCount, int keyIndex, int algorithmId, byte[] data)
	{
		this.systemVersion=systemVersion;
		this.keyLength=keyLength;
		this.keyCount=keyCount;
		this.keyIndex=keyIndex;
		this.algorithmId=algorithmId;
		this.data = data;
	}
	
	@Override
	public String toString()
	{
		// Prints keyLength, keyCount, keyIndex and algorithmId, followed by a short dump of the
		// payload bytes.
		return String.format(FileChunk.concat(17 + 27, ""), keyLength,  keyCount, keyIndex, algorithmId, DebugUtils.formatBytesShort(data));		
	}
}
