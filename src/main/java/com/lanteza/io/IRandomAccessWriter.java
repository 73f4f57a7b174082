package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

// a source that writes its bytes on into an output stream
public interface IRandomAccessWriter
{
	// writes byteCount bytes from the current position, with pad in front of every align bytes of the body
	// (bufferOffset bytes of it already written); returns the bytes written, -1 at the end
	public int write(IFasterByteArrayOutputStream buffer, int bufferOffset, int byteCount, int pad, int align);
}
