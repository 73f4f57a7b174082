/*
 * Reads bytes from a media file whose File is resolved through the stream at init, offering
 * position, seek and bulk read over a RandomAccessFile, and adds the bytes read to up to two
 * optional performance counters. init must run first because it sets file and fullPath, which
 * open, exists, length and lastModified all use; open then creates the random-access handle and
 * close drops it. Every access to randomFile happens under randomFileLock, so once the handle is
 * closed, later calls see null and return 0 or do nothing. Failures are logged rather than thrown,
 * except from open and close.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Guards randomFile; open, close, seek, read, getFilePointer and isOpen all synchronize on it.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Set after the first failed seek so later seek failures on this instance are not logged
	 * again.
	 */
	protected boolean sentSeekError = false;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExt;
		// The File comes from the stream's lookup with its query string, not from basePath, so
		// basePath is kept only for getBasePath.
		file = stream.getStreamFileForRead(mediaName, mediaExt, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	/**
	 * Returns 0 both when no handle is open and on failure, which a caller cannot tell apart from
	 * a real position of 0.
	 */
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.concat(-10 - 20, "") + e.toString());
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to the start of the file rather than rejected.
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
			if (!sentSeekError)
			{
				String errstr = Base64.subSequence("", 16 - -37);
				Throwable t = e;
				if (t != null)
				{
					// The logged message carries the class, method, file and line of the frame
					// that threw, followed by the exception's toString.
					StackTraceElement[] stackTraceElements = t.getStackTrace();
					if (stackTraceElements != null && stackTraceElements.length > 0)
					{
						errstr = stackTraceElements[0].getClassName() + "";
						errstr += stackTraceElements[0].getMethodName() + "";
						errstr += stackTraceElements[0].getFileName() + "";
						errstr += stackTraceElements[0].getLineNumber() + "";
					}
					errstr = t.toString() + Base64.subSequence("", 47 - -63) + errstr + "";
				}
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.concat(110 + 123, "") + mediaName + "" + errstr + FileChunk.concat(269 / 71, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Fills buf from off with up to size bytes, repeating reads until size is reached, a read
	 * returns nothing, or the starting pointer plus bytes read reaches the file length. Example:
	 * pointer 100, length 150, size 100: the first read returns 50, numBytes drops to 50, and
	 * 100+50 is not below 150, so 50 is returned.
	 */
	public int read(byte[] buf, int off, int size)
	{
		try
		{
			long curPointer = 0;
			long contentSize = 0;
			// Pointer and length are captured once; the loop's end test uses these snapshots, not
			// live values.
			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					curPointer = randomFile.getFilePointer();
					contentSize = randomFile.length();
				}
			}			
			
			// An empty file or a closed reader returns 0 without touching the counters.
			if (contentSize <= 0)
				return 0;
			
			int bytesRead = 0;
			int numBytes = size;
			int totalBytesRead = 0;
			
			do
			{
				bytesRead = 0;
				// The lock is taken per chunk, so another thread may seek or close between chunks;
				// after a close bytesRead stays 0 and the loop ends.
				synchronized (randomFileLock)
				{
					if (randomFile != null)
						bytesRead = randomFile.read(buf, totalBytesRead+off, numBytes);
				}
				
				if (bytesRead <= 0)
					break;
				
				totalBytesRead += bytesRead;
				numBytes -= bytesRead;
				if (numBytes <= 0)
					break;
				
			}while((curPointer+totalBytesRead) < contentSize);
			
			// Both counters receive the same total, which may be 0.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(totalBytesRead);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(totalBytesRead);
			
			return totalBytesRead;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.concat(-62 - 59, "") + e.toString());
			// Any exception returns 0, discarding the count of bytes already copied into buf.
			return 0;
		}
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// An open handle is closed before being replaced; re-entering randomFileLock inside
			// close is allowed because Java monitors are reentrant.
			if(randomFile != null)close();
			randomFile = new WMSRandomAccessFile(new File(fullPath), "");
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
	 * Uses the File from init, so it reports the file on disk whether or not open has been called.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.concat(3 * 7, "") + e.toString());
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.subSequence("", 63 * 27) + e.toString());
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
