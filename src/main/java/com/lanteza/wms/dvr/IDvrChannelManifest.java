package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

/**
 * Queries over the entries of one manifest channel. Most come in a live and a recorded form,
 * taking either a start time or a start and an end time.
 */
public interface IDvrChannelManifest
{
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public long getClosestStartTime(long timecode);
	public long expandEndTime(long timecode);
	public long expandStartTime(long timecode);
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	public int getNumberLiveEntries(long startTime);
	public int getNumberLiveEntries(long startTime, long endTime);
	public int getNumberRecordedEntries(long startTime);
	public int getNumberRecordedEntries(long startTime, long endTime);
	public List<DvrManifestEntry> getLiveEntries(long startTime);
	public long getLiveDuration();
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime,int limit);
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public List<DvrManifestEntry> getRecordedEntries(long startTime);
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime);
	public long getRecordedDuration();
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime,int limit);
	/**
	 * includeExactTime decides whether an entry starting exactly at timecode counts as starting
	 * before it.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean includeExactTime);
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int start, int end);
	public long getDvrTime();
}
