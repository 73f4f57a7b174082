package com.lanteza.util;

// a stream that can keep a reference to the caller's array instead of copying it
public interface IFasterByteArrayWriteReference
{
	/**
	 * FasterByteArrayOutputStream copies when isReference is false and otherwise keeps the array,
	 * whose bytes must then stay unchanged until the stream is sent or reset.
	 */
	public void write(byte[] b, int off, int len, boolean isReference);
}
