package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a chunk file of the file system of a store.
 */
public class DvrDefaultChunkReader implements IDvrChunkReader
{
	protected String mediaName;
	protected File file;
	protected FileInputStream in = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.mediaName = mediaName;
		this.file = new File(fileSystem.getAbsolutePath(mediaName));
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public void open() throws IOException
	{
		// Closing first keeps a repeated open from leaking the earlier stream.
		close();
		in = new FileInputStream(file);
	}

	public long length()
	{
		// File.length gives 0 for a missing file, and works without open.
		return file.length();
	}

	public int read(byte[] buffer, int offset, int len) throws IOException
	{
		int total = 0;
		// Loops because one read may return fewer bytes. It stops at end of file, so a short total
		// means the end was reached; it returns 0 when not open.
		while (in != null && total < len)
		{
			int count = in.read(buffer, offset + total, len - total);
			if (count < 0)
				break;
			total += count;
		}
		return total;
	}

	public void close() throws IOException
	{
		if (in != null)
			in.close();
		in = null;
	}
}
