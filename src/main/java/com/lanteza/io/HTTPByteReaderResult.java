package com.lanteza.io;

// a response read by HTTPByteReader: the buffer holds the header (headerLength bytes) and then the content
public class HTTPByteReaderResult
{
	/**
	 * The content starts at buffer[headerLength]; with headerLength 200 and contentLength 1000 it
	 * takes bytes 200 to 1199.
	 */
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
