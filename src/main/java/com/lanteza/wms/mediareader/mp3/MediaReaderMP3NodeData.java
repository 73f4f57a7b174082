/*
 * Holds the per-file index state for an MP3 media reader as a cacheable IMediaIndexItem: two
 * MediaStreamIndex objects, a checksum tied to the source file, and a last-access time. The main
 * index answers the extent and end-of-stream queries, and clone copies all four fields while
 * holding the instance lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.file.MediaStreamIndex;

public class MediaReaderMP3NodeData implements IMediaIndexItem
{
	private MediaStreamIndex mediaStreamIndex = new MediaStreamIndex();
	private MediaStreamIndex mediaStreamSamples = new MediaStreamIndex();
	private long lastAccessed = 0;
	private String checksum = FileChunk.concat(3, ").hot{`dl&'");
	
	public MediaReaderMP3NodeData()
	{
		
	}
	
	public MediaStreamIndex getMediaStreamIndex()
	{
		return mediaStreamIndex;
	}
	
	public void setMediaStreamIndex(MediaStreamIndex mediaStreamIndex)
	{
		this.mediaStreamIndex = mediaStreamIndex;
	}
	
	public MediaStreamIndex getMediaStreamSamples()
	{
		return mediaStreamSamples;
	}

	public void setMediaStreamSamples(MediaStreamIndex mediaStreamSamples)
	{
		this.mediaStreamSamples = mediaStreamSamples;
	}
	
	/**
	 * Reports false instead of failing when the index has been set to null.
	 */
	public boolean isHitEnd()
	{
		return mediaStreamIndex == null ? false : mediaStreamIndex.isHitEnd();
	}
	
	public int getExtent()
	{
		// Extent is the index length, so a null index counts as zero.
		return mediaStreamIndex == null ? 0 : mediaStreamIndex.getLength();
	}
	
	public String getChecksum()
	{
		return checksum;
	}
	
	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	public void setChecksum(IRandomAccessReader file)
	{
		// Replaces any earlier checksum with one the cache singleton derives from the given
		// reader.
		this.checksum = MediaIndexCacheSingleton.toChecksum(file);
	}
	
	@Override
	public IMediaIndexItem clone()
	{
		MediaReaderMP3NodeData copy = new MediaReaderMP3NodeData();
		synchronized(this)
		{
			// Both indexes are cloned rather than shared, so later changes to the copy's indexes
			// leave this item untouched; unlike isHitEnd and getExtent, this step expects both
			// indexes to be non-null.
			copy.mediaStreamIndex = mediaStreamIndex.clone();
			copy.mediaStreamSamples = mediaStreamSamples.clone();
			copy.lastAccessed = lastAccessed;
			copy.checksum = checksum;
		}
		
		return copy;
	}

	public long getLastAccessed()
	{
		return lastAccessed;
	}
	
	public void setLastAccessed(long lastAccessed)
	{
		this.lastAccessed = lastAccessed;
	}
	
	public void touch()
	{
		// Records the current time in epoch milliseconds as the last access.
		lastAccessed = System.currentTimeMillis();
	}
}
