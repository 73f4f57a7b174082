package com.lanteza.wms.mediawriter.webm;

import java.io.ByteArrayOutputStream;

/**
 * Buffer that EBML elements are written to; position is where its first byte lies in the output.
 */
public class WebMWriterOutputStream extends ByteArrayOutputStream
{
	private int position = 0;

	public WebMWriterOutputStream(int size)
	{
		super(size);
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	/**
	 * Output position of the next byte written.
	 */
	public int getPosition()
	{
		// Example: with position 1000 and 24 bytes written, this returns 1024.
		return position + count;
	}

	/**
	 * Overwrites bytes already written, at an index into this buffer.
	 */
	public void overwrite(int index, byte[] b)
	{
		// index is a buffer index, not an output position. The range should lie within the bytes
		// already written.
		System.arraycopy(b, 0, buf, index, b.length);
	}

	/**
	 * The bytes written; trimmed to their count, or else the internal buffer itself.
	 */
	public byte[] getBuffer(boolean trim)
	{
		// The untrimmed array is shared and may be longer than size(); only its first size() bytes
		// are data.
		return trim ? toByteArray() : buf;
	}
}
