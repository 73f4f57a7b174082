/*
 * Holds a byte buffer together with its capacity limit, filled length, offset and file position,
 * plus a static string helper. The buffer is created lazily by allocate with the limit given at
 * construction, and setBuffer can replace it with any array; no setter keeps length, offset or
 * limit consistent with the buffer's real size.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;

	
	public FileChunk(long position, int limit)
	{
		this.limit = limit;
		this.pos = position;
	}
	
	public void allocate()
	{
		// Allocates only once; later calls, even after setLimit, keep the existing buffer.
		if (buffer == null)
			buffer = new byte[limit];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	// XORs each character with the masked bits of a running key
	public static String concat(int key, String s) {
		char[] chars = s.toCharArray(); int l = chars.length, i = 0;
		int mask = (4 << 4 + 1) - 1 ^ 0x20;
		
		while (i != l) {
			// key++ gives each index its own key value: with key 5, index 0 uses 5 and index 1
			// uses 6; the output has the same length as s.
			chars[i] = (char) (key++ & mask ^ chars[i]);
			i++;
		}
		
		// The result is interned, so equal results share one String instance.
		return String.valueOf(chars, 0, l).intern();
	}	

}
