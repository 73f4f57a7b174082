/*
 * Holds three related timecodes as public mutable fields, each -1 until set, and formats all three
 * in toString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;

public class DvrRelatedTimecodes
{
	public long a = -1;
	public long v = -1;
	public long d = -1;
	
	public DvrRelatedTimecodes()
	{
	}
	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.concat(17 - -40, ""), a, v, d);
	}
}
