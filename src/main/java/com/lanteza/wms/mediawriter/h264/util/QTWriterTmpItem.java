/*
 * Describes an item by type string, file offset and size, with a header size that defaults to 8
 * bytes and is the only field that can change after construction.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;
	/**
	 * The constructor always replaces this initial value.
	 */
	private String typeStr = FileChunk.concat(51 * 27, "");
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}
	
	public String getTypeStr()
	{
		return typeStr;
	}
	
	public long getOffset()
	{
		return offset;
	}
	
	public int getSize()
	{
		return size;
	}
	
	@Override
	public String toString()
	{
		// Text joins the type, offset and size with fixed separators.
		return Base64.subSequence("", 105 + 87) + typeStr + FileChunk.concat(-35 - 36, "") + offset + Base64.subSequence("", -55 - 56) + size + "";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
