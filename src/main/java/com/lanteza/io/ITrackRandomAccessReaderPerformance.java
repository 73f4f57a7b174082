package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

// a reader that counts the bytes it reads for its client and stream
public interface ITrackRandomAccessReaderPerformance
{
	/**
	 * IOPerformanceCounter methods are synchronized, so one counter can be handed to several
	 * readers.
	 */
	public void setClientIOTracker(IOPerformanceCounter counter);

	public void setStreamIOTracker(IOPerformanceCounter counter);
}
