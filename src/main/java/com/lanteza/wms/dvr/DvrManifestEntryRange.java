/*
 * Pairs an entry type with an index range and writes it as a fixed 13-byte record: version byte 1,
 * type, start index and end index. DvrManifestEntryRangeGroup stores these records length-prefixed
 * and rebuilds each through the no-argument constructor and deserialize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;
	
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	/**
	 * Used before deserialize fills in type and range.
	 */
	DvrManifestEntryRange() {}	
	DvrManifestEntryRange(int type) {
		// Both bounds at -1 mark a range with no indexes chosen yet.
		this(type, -1, -1);
	}	
	DvrManifestEntryRange(int type, int start, int stop) {
		this.type = type;
		// A reversed pair collapses to one index, e.g. start 5 and stop 2 become 5 to 5.
		if ( stop < start )
			stop = start;
		this.range = new IndexRange(start, stop);
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public IndexRange getRange() {
		return this.range;
	}
	
	public void setRange(IndexRange range)
	{
		this.range = range;
	}
	
	public int getStartIndex() {
		return range.getStartIndex();
	}
	
	public int getEndIndex() {
		return range.getEndIndex();
	}
	
	public boolean isInRange(int index) {
		return range.isInRange(index);
	}
	
	private final void writeRange(DataOutputStream out)
	{
		try {
			// version
			out.writeByte(1);
			
			// type
			out.writeInt(type);
			
			// start index
			out.writeInt(range.getStartIndex());
			
			// end index
			out.writeInt(range.getEndIndex());
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 734/239) + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    writeRange(new DataOutputStream(bos));
	    byte[] serializedBuf = bos.toByteArray();
	    return serializedBuf;
	}
	
	public void deserialize(byte[] buf)
	{
		ByteBuffer reader = ByteBuffer.wrap(buf);
		readRange(reader);
	}
	
	/**
	 * The version byte is skipped unchecked, and bounds are taken as stored, without the reversal
	 * check the constructor applies. On failure the log includes buffer capacity and position, and
	 * type may already be replaced while range keeps its old value.
	 */
	private final void readRange(ByteBuffer reader)
	{
		try {
			// version
			reader.get();
			
			// type
			type = reader.getInt();
			
			// start index
			int startIndex = reader.getInt();
			
			// end index
			int endIndex = reader.getInt();
			range = new IndexRange(startIndex, endIndex);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 11*3) + reader.capacity() + "" + reader.position() + FileChunk.concat(-25+127, "")  + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isEmpty()
	{
		return range.isEmpty();
	}
	public String toString() {
		return String.format(Base64.subSequence("",88-2), Base64.subSequence("", 16+125), type, range.getStartIndex(), range.getEndIndex());
	}
}
