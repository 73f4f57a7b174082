/*
 * Holds the sequence number of a fragment header and prints it through a pattern from
 * FileChunk.concat.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class MfhdData
{
	public int sequence = 0;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.concat(17 * 45, ""), sequence);
	}
}
