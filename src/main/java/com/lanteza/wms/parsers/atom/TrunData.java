/*
 * Holds a parsed track run: version, flags, an optional data offset, optional first-sample flags
 * and one TrunDataRecord per sample. toString prints the header and then appends each record's
 * text in list order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records= new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// Copies the caller's list into this object's own list, so later changes to that list do
		// not affect this object; the record objects themselves are shared.
		this.records.addAll(records);
	}
	
	@Override
	public String toString()
	{
		// The sample count comes from the record list rather than from a stored field.
		int sampleCount=records.size();
		
		// As in the fragment header, a -1 offset or first-sample flags value adds an empty string
		// instead of a labelled value.
		String ret=String.format(FileChunk.concat(121 + 71, ""), 
				version,  flags, sampleCount, 
				dataOffset==-1?"":FileChunk.concat(-14 - 2, "")+dataOffset+" ",
				firstSampleFlags==-1?"":String.format(FileChunk.concat(74 - 52, ""), firstSampleFlags));
		
		for(int i=0;i<sampleCount;i++)
			ret+=records.get(i).toString()+Base64.subSequence("", 31 - -43);
		return ret;
	}
}
