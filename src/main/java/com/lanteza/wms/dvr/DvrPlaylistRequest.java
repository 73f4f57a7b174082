/*
 * Holds a playlist time window and the time scale its values are in, defaulting to DVR time with
 * start and end 0. An end of 0 or less means no end was given, which makes the request live.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrPlaylistRequest {
	
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	
	private long playlistStart = 0;
	private long playlistEnd = 0;
	
	public DvrPlaylistRequest()
	{ }

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}
	
	public long getPlaylistStart()
	{
		return playlistStart;
	}
	
	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}	
	
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	
	
	/**
	 * Returns true if the playlist request is a live request, that is,
	 * no playlistEnd was specified.
	 */
	public final boolean isLiveRequest() 
	{
		return !hasSpecifiedEnd();
	}
	
	public boolean hasSpecifiedEnd() 
	{
		// Negative ends also count as unspecified, so setPlaylistEnd(-1) yields a live request.
		return (playlistEnd > 0);
	}
	
	@Override
	public String toString()
	{
		// The live label and the end text both follow hasSpecifiedEnd; a real end is printed as
		// its number.
		return String.format(FileChunk.concat(254 / 54, ""), (isLiveRequest() ? Base64.subSequence("", 19 * 31) : FileChunk.concat(447 / 126, "")), timeScale, Long.valueOf(playlistStart), (hasSpecifiedEnd() ? ""+playlistEnd : FileChunk.concat(40 + 37, "")));
	}

}
