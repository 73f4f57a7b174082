package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	private IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	private Map<String, String> streamVersions = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;
	private String playlistAlignmentId = null;
	/**
	 * Stays -1 until setFirstChunkIndex is called.
	 */
	private long firstChunkIndex = -1;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersions, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		// Copies the mappings, so later changes to the caller's map do not reach this session. A
		// null map leaves it empty.
		this(appInstance, dvrManagerId);
		if (streamVersions != null)
			this.streamVersions.putAll(streamVersions);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	/**
	 * For an unmapped name this returns null, unless useStreamNameIfMissing is set, in which case
	 * it returns the name itself. A name mapped to null falls back the same way, although
	 * hasStreamVersion reports true for it.
	 */
	public synchronized String getStreamVersionName(String streamName, boolean useStreamNameIfMissing)
	{
		String version = streamVersions.get(streamName);
		return (version == null && useStreamNameIfMissing) ? streamName : version;
	}

	public synchronized boolean hasStreamVersion(String streamName)
	{
		return streamVersions.containsKey(streamName);
	}

	public synchronized void putStreamVersionMapping(String streamName, String streamVersion)
	{
		streamVersions.put(streamName, streamVersion);
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}

	public String toString()
	{
		return "DvrSessionInfo[app:" + (appInstance == null ? null : appInstance.getContextStr()) + " dvr:" + dvrManagerId + " versions:" + streamVersions + " alignment:" + playlistAlignmentId + " firstChunkIndex:" + firstChunkIndex + "]";
	}
}
