package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

// writes a text file of a stream
public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public void write(byte[] buf, int offset, int len);

	/**
	 * Only this write, open and close declare IOException; the byte write declares none.
	 */
	public void write(String str) throws IOException;

	public boolean isAppend();

	public void setAppend(boolean append);

	public boolean exists();

	public long length();

	public String getPath();
}
