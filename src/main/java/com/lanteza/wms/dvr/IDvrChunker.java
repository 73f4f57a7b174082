package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public void setChunkGroupDuration(int chunkGroupDuration);
	public int getChunkGroupDuration();
	/**
	 * Returns the identifier of the chunk group for a timecode.
	 */
	public String determineChunkGroupIdentifier(long timecode);
}
