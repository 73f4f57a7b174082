/*
 * Groups media into fixed-length chunk groups by timecode. A millisecond timecode is floored to
 * the start of its group in whole seconds, and that start is formatted from hours, minutes and
 * seconds into the group identifier.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker {
	
	protected DvrStreamStoreBase streamStore = null;
	
	
	private int chunkGroupDuration = 600;
	
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		
		// Durations of 5 or less are replaced by 600 with a warning; only the constructor applies
		// this floor.
		if(this.chunkGroupDuration <= 5) 
		{
			String warn = String.format(Base64.subSequence("",-33 - 49), this.chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(warn);
			this.chunkGroupDuration = 600;
		}

	}
	

	public String determineChunkGroupIdentifier(long timecode)
	{
        
		long time = calculateChunkGroupTime(timecode);
	       
		// For a group start of 3600 s, this gives hour 1, minute 0 and second 0.
		long grpHour = time/3600;
		long grpMin  = (time % 3600)/60;
		long grpSec  = (time % 3600)%60;
		
		return String.format(FileChunk.concat(45 * 7, ""), grpHour, grpMin, grpSec);
	}
	
	
	/**
	 * Calculate the actual GroupTime depending on the media and the chunkGroupDuration. This value is the current group's 
	 * starttime
	 */
	public long calculateChunkGroupTime(long timecode)
	{
		// Example: timecode 3,725,000 ms with a duration of 600 gives 3725 s, then 3725 / 600 = 6,
		// then 6 × 600 = 3600 s.
		long time = ((timecode/1000)/chunkGroupDuration)*chunkGroupDuration;
		
		return time;
	}
	

	public int getChunkGroupDuration() {
		return chunkGroupDuration;
	}


	public void setChunkGroupDuration(int chunkGroupDuration) {
		this.chunkGroupDuration = chunkGroupDuration;
	}	
}
