package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

/**
 * A growing byte buffer written front to back, in which a box's size is filled in once the box is written.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// At least 16 bytes, even for a zero or negative size.
		buffer = new byte[Math.max(16, initialSize)];
	}

	private final void ensure(int len)
	{
		if (position + len > buffer.length)
		{
			// Doubles, or grows to fit if that is more: 16 bytes with 10 written and 40 more
			// needed gives 50.
			byte[] newBuffer = new byte[Math.max(buffer.length * 2, position + len)];
			System.arraycopy(buffer, 0, newBuffer, 0, position);
			buffer = newBuffer;
		}
	}

	public long getFilePointer()
	{
		return position;
	}

	public void write(byte[] bytes)
	{
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int len)
	{
		ensure(len);
		System.arraycopy(bytes, offset, buffer, position, len);
		position += len;
	}

	public void write(int value)
	{
		ensure(1);
		buffer[position++] = (byte)value;
	}

	/**
	 * Writes the size of the box that starts at atomPos (from there to the current end) into its first four bytes.
	 */
	public void writeAtomSize(long atomPos)
	{
		// atomPos must lie in the written part. A box at 8 with position 48 gets size 40.
		BufferUtils.intToByteArray((int)(position - atomPos), buffer, (int)atomPos, 4);
	}

	public void close()
	{
		// Trims the array to the written length. A later write grows it again.
		if (buffer.length != position)
		{
			byte[] newBuffer = new byte[position];
			System.arraycopy(buffer, 0, newBuffer, 0, position);
			buffer = newBuffer;
		}
	}

	public byte[] toArray()
	{
		close();
		// The array returned is this buffer's own array, not a copy.
		return buffer;
	}
}
