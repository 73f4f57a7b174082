package com.lanteza.wms.mediawriter.webm;

import java.io.ByteArrayOutputStream;

/**
 * Buffer that EBML elements are written to, after leading bytes that the caller fills in itself.
 */
public class WebMWriterOutputStream extends ByteArrayOutputStream
{
	public WebMWriterOutputStream(int size)
	{
		super(size);
	}

	/**
	 * Reserves the buffer's first position bytes, so that elements are written after them.
	 */
	public void setPosition(int position)
	{
		while (count < position)
			write(0);
	}

	/**
	 * Output position of the next byte written.
	 */
	public int getPosition()
	{
		return count;
	}

	/**
	 * Overwrites bytes already written, at an index into this buffer.
	 */
	public void overwrite(int index, byte[] b)
	{
		System.arraycopy(b, 0, buf, index, b.length);
	}

	/**
	 * The bytes written; trimmed to their count, or else the internal buffer itself.
	 */
	public byte[] getBuffer(boolean trim)
	{
		return trim ? toByteArray() : buf;
	}
}
