/*
 * Holds the version and raw payload bytes of an sdtp atom for debug printing.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public int version = -1;
	public byte[] data = null;
	
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}
	
	@Override
	public String toString()
	{
		// Prints version, byte count and a short byte dump with its newlines stripped, so the
		// output stays on one line; data must be non-null because data.length is read directly.
		return String.format(FileChunk.concat(47 - -23, ""), version,  data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
