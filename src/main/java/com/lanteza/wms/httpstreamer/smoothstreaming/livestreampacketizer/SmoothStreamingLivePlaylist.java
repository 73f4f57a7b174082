package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live Smooth Streaming playlist from a SMIL file: one video entry a bitrate, in file order, and one audio stream.
 */
public class SmoothStreamingLivePlaylist
{
	/**
	 * LinkedHashMap keeps insertion order. get(int), getBitrates and the entry indexes all follow
	 * that order.
	 */
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Replacing an existing bitrate keeps the old entry's index. A new bitrate takes the next
		// index, so indexes match map order.
		entry.setIndex(entries.containsKey(bitrate) ? get(bitrate).getIndex() : entries.size());
		entries.put(bitrate, entry);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		// The values are copied on each call. An index out of range gives null.
		List<SmoothStreamingLivePlaylistEntry> list = new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values());
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(SmoothStreamingLivePlaylistEntry entry : entries.values())
			streamNames.add(entry.getStreamName());
		// The audio stream comes last, and only when no video entry already uses its name.
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	/**
	 * Gives the entries new bitrate keys (old key to new key), keeping their order.
	 */
	public void remapBitrates(Map<String, String> remappedBitrates)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for(Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			// A bitrate missing from the map keeps its key. When two old keys map to one new key,
			// the later entry replaces the earlier one.
			String newKey = remappedBitrates.get(entry.getKey());
			if (newKey == null)
				newKey = entry.getKey();
			entry.getValue().setBitrate(newKey);
			newEntries.put(newKey, entry.getValue());
		}
		entries = newEntries;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
