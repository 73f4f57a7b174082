/*
 * Reads characters from a text file at basePath joined with mediaName, through a FileReader that
 * open creates and close releases. init must run first to build the File; unlike the random-access
 * classes the path does not go through the stream, although the stream and application instance
 * are stored. read and ready lock on fileLock and treat a closed reader as empty, while their
 * IOExceptions reach the caller.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> CLASS = DirectTextFileReader.class;
	
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath;
	protected String mediaName;
	protected File file = null;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;

	public DirectTextFileReader()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// fullPath is the absolute form of basePath plus mediaName.
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			// Reopening restarts reading from the first character, because a new FileReader
			// replaces the old one.
			if (fileReader != null) close();
			fileReader = new FileReader(file);
		}
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized (fileLock)
		{
			// Returns 0 while closed, unlike the -1 a FileReader returns at end of file, so a loop
			// that waits for -1 must also check isOpen.
			if (fileReader == null)
				return 0;
			return fileReader.read(cbuf, off, len);
		}
	}

	public boolean ready() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader == null)
				return false;
			// False while closed, so a loop driven by ready stops after close.
			return fileReader.ready();
		}
	}

	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
		}
	}

	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized (fileLock)
		{
			if (fileReader != null)
				isOpen = true;
		}
		return isOpen;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public boolean exists()
	{
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.concat(55 * 49, "") + e.toString());
		}
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 25 * 5) + e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}
	
}
