package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public class MediaIndexCacheSingleton
{
	/**
	 * Returns the checksum that identifies a version of a media file: its path, length and modification time.
	 */
	public static String toChecksum(IRandomAccessReader file)
	{
		// Example: /a.mp4 of 1000 bytes modified at 5 gives "/a.mp4|1000|5"; it changes when the
		// length or modification time does.
		return file.getPath() + "|" + file.length() + "|" + file.lastModified();
	}
}
