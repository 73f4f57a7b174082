package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

// random access writing to a media file
public interface IRandomAccessWriter2
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	/**
	 * Unlike IRandomAccessReader.read, write returns no count.
	 */
	public void write(byte[] buf, int off, int size);

	public long getFilePointer();

	public void seek(long pos);

	public long length();

	public String getPath();
}
