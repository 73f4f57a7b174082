package com.lanteza.wms.mediawriter.webm;

/**
 * An open EBML master element: where its 8 byte size field and its content start in the buffer.
 */
public class WebMWriterGroupItem
{
	public long id = 0;
	/**
	 * Both are indices into the output buffer (its size() at the time), not output positions.
	 */
	public int sizeIndex = 0;
	public int contentIndex = 0;

	public WebMWriterGroupItem(long id, int sizeIndex, int contentIndex)
	{
		this.id = id;
		this.sizeIndex = sizeIndex;
		this.contentIndex = contentIndex;
	}
}
