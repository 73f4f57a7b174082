package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes or appends to a manifest text file (UTF-8) of the DVR file system.
 */
public class DvrDefaultTextWriter implements IDvrTextWriter
{
	protected File file;
	protected boolean append = false;
	protected Writer writer = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName)
	{
		this.file = new File(fileSystem.getAbsolutePath(fileName));
	}

	/**
	 * Only the next open uses this; a writer that is already open keeps its mode.
	 */
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		// Closes any writer left open first, so reopening never holds two handles on the file.
		close();
		writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
	}

	/**
	 * Call only between open and close; otherwise writer is null.
	 */
	public void write(String text) throws IOException
	{
		writer.write(text);
	}

	public void close() throws IOException
	{
		if (writer != null)
			writer.close();
		writer = null;
	}
}
