package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a chunk file into the file system of a store.
 */
public class DvrDefaultChunkWriter implements IDvrChunkWriter
{
	protected File file;
	protected FileOutputStream out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.file = new File(fileSystem.getAbsolutePath(mediaName));
	}

	public void open() throws IOException
	{
		// Closing first keeps a repeated open from leaking the earlier stream.
		close();
		// FileOutputStream truncates an existing file.
		out = new FileOutputStream(file);
	}

	public void write(byte[] buffer, int offset, int len) throws IOException
	{
		// open must come first; out is null before it and after close.
		out.write(buffer, offset, len);
	}

	public void close() throws IOException
	{
		if (out != null)
			out.close();
		out = null;
	}
}
