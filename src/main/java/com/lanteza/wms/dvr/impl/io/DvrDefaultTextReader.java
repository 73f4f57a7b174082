package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a manifest text file (UTF-8) of the DVR file system.
 */
public class DvrDefaultTextReader implements IDvrTextReader
{
	protected File file;
	protected Reader reader = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName)
	{
		this.file = new File(fileSystem.getAbsolutePath(fileName));
	}

	public boolean exists()
	{
		return file.exists();
	}

	public void open() throws IOException
	{
		// Closes any reader left open first, so calling open twice does not leak the first stream.
		close();
		reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
	}

	public long length()
	{
		return file.length();
	}

	/**
	 * Keeps reading until len chars arrive or the file ends. A short count therefore means end of
	 * file. It returns 0, never -1, when nothing is left or the reader is not open.
	 */
	public int read(char[] buffer, int offset, int len) throws IOException
	{
		int total = 0;
		while (reader != null && total < len)
		{
			int count = reader.read(buffer, offset + total, len - total);
			if (count < 0)
				break;
			total += count;
		}
		return total;
	}

	public void close() throws IOException
	{
		if (reader != null)
			reader.close();
		// Cleared so that later reads return 0 and a second close does nothing.
		reader = null;
	}
}
