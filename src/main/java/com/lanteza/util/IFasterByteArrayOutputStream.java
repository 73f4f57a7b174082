package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// the response body stream that the RTMP and HTTP code writes to; callers hand it on as an OutputStream,
// so it is an abstract OutputStream rather than an interface
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract void write(byte[] b, int off, int len);

	public abstract void write(byte[] b);

	// writes len bytes, putting skipByte in front of every skipCount bytes of the body (RTMP chunk headers);
	// skipBytes is how far into the body the data starts; returns the bytes written
	public abstract int write(byte[] b, int off, int len, int skipBytes, int skipByte, int skipCount);

	/**
	 * Includes bytes held by reference.
	 */
	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	/**
	 * FasterByteArrayOutputStream returns one buffer per non-empty fragment, in output order.
	 */
	public abstract List<ByteBuffer> getBuffers();

	// runs the stream's bytes through the cipher when isEncrypt is set
	public abstract void encrypt(IRTMPEncrypt encrypt, boolean isEncrypt);
}
