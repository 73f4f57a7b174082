package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

/**
 * Holds the raw bytes of a metadata uuid atom for debug printing.
 */
public class UUIDMetadataData
{
	public byte[] data = null;
	
	public UUIDMetadataData( byte[] data)
	{
		this.data = data;
	}
	
	@Override
	public String toString()
	{
		// Reports length 0 when data is null instead of reading data.length.
		return String.format(FileChunk.concat(53 - 41, ""), data == null?0:data.length, DebugUtils.formatBytesShort(data));		
	}

}
