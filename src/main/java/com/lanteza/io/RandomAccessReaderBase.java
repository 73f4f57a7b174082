/*
 * Shared base for random-access media readers. It stores the context passed to init (application
 * instance, stream, base path, media name, extension), keeps a read position and a direction
 * value, and holds two performance counters that callers such as a factory can inject. Subclasses
 * supply opening, closing, reading and file metadata. seek only records the position, clamped at
 * zero, and does no I/O. getPath returns fullPath, which this class never assigns, so it stays
 * empty unless a subclass sets it.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

abstract public class RandomAccessReaderBase implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = ""; 		// "mp4:MyTestFile.mp4";
	protected String mediaExtension = ""; 	// ".flv"
	protected String fullPath = "";
	protected IApplicationInstance appInstance = null; 
	protected IMediaStream stream = null; 
	/**
	 * Defaults to 1; setDirecton stores any value without checking it.
	 */
	protected int direction = 1;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	/**
	 * Byte offset of the next read, shared with subclasses whose read methods can start from it.
	 */
	protected long pos = 0;
	
	public RandomAccessReaderBase()
	{
		
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance; 
		this.stream = stream; 
		this.basePath = basePath; 
		this.mediaName = mediaName; 
		this.mediaExtension = mediaExtension;
	}
	
	public long getFilePointer()
	{
		return pos;
	}
	
	public void seek(long position)
	{
		// A negative position becomes 0, so seek(-5) leaves pos at 0; no upper bound against
		// length is applied here.
		if (position < 0)
			position = 0;
		
		pos = position;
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
	
	public String getPath()
	{
		return this.fullPath;
	}
	
	abstract public int read(byte[] buffer, int bufferOffset, int length);
	abstract public void open() throws IOException;
	abstract public void close() throws IOException;
	abstract public boolean isOpen();
	abstract public boolean exists();
	abstract public long lastModified();
	abstract public long length();
	
	/**
	 * Both counters stay null unless a caller sets them.
	 */
	public void setClientIOTracker(IOPerformanceCounter counter)
	{
		clientIOPerformanceCounter = counter;
	}

	public void setStreamIOTracker(IOPerformanceCounter counter)
	{
		streamIOPerformanceCounter = counter;
	}


}
