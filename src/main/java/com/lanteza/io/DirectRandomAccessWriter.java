/*
 * Writes bytes to a media file at a seekable position through a RandomAccessFile, with the same
 * lifecycle as the reader: init resolves the File from the stream and records its absolute path,
 * open creates the handle on that path, and close releases it. All handle access is serialized on
 * randomFileLock; while no handle is held, write and seek do nothing and getFilePointer returns 0.
 * Write and seek failures are logged rather than thrown, so callers see no exception.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	/**
	 * Cached class reference used for every logger lookup in this class.
	 */
	private static final Class<DirectRandomAccessWriter> CLASS = DirectRandomAccessWriter.class;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Limits seek error logging to the first failure of this instance.
	 */
	protected boolean sentSeekError = false;
	
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessWriter()
	{
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExt;
		// The target File is obtained through the stream's file lookup using its query string;
		// fullPath is fixed here and reused by every open.
		file = stream.getStreamFileForRead(mediaName, mediaExt, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 235 / 49) + e.toString());
		}
		return 0;
	}

	/**
	 * Negative positions are clamped to 0, so the next write starts at the beginning of the file.
	 */
	public void seek(long pos)
	{
		try
		{
			if (pos < 0)
			{
				pos = 0;
			}
			
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			// Only the first failure is logged, naming the top stack frame's class, method, file
			// and line, and its stack trace is printed once.
			if (!sentSeekError)
			{
				String errstr = FileChunk.concat(33 - 46, "");
				Throwable t = e;
				if (t != null)
				{
					StackTraceElement[] stackTraceElements = t.getStackTrace();
					if (stackTraceElements != null && stackTraceElements.length > 0)
					{
						errstr = stackTraceElements[0].getClassName() + "";
						errstr += stackTraceElements[0].getMethodName() + "";
						errstr += stackTraceElements[0].getFileName() + "";
						errstr += stackTraceElements[0].getLineNumber() + "";
					}
					errstr = t.toString() + Base64.subSequence("", 725 / 150) + errstr + "";
				}
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 55 * 3) + mediaName + "" + errstr + FileChunk.concat(5 * 13, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Writes size bytes of buf starting at off at the current pointer and advances it; with no
	 * handle the data is dropped, and any exception is logged, not rethrown.
	 */
	public void write(byte[] buf, int off, int size)
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					randomFile.write(buf, off, size);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 67 + 72) + e.toString());
		}
	}

	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// An existing handle is closed before a new one replaces it, so repeated open calls do
			// not keep old handles.
			if (randomFile != null)
				close();
			randomFile = new WMSRandomAccessFile(new File(fullPath), FileChunk.concat(549 / 127, ""));
		}
	}

	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
		}
	}

	/**
	 * Reflects only whether a handle is held, not whether the file exists.
	 */
	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				isOpen = true;
		}
		return isOpen;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Depends on init having set file; called before init it throws NullPointerException.
	 */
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
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.concat(1436 / 235, "") + e.toString());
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
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 35 * 21) + e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter) {
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}

	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter) {
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}	
	
}
