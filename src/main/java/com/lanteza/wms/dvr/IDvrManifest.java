package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

/**
 * Methods that take an int type act on the channel of that type; 998 is the time map channel.
 */
public interface IDvrManifest
{
	/**
	 * DvrTimeScaleUtils uses this map to turn packet or UTC times into dvr time.
	 */
	public IDvrTimeMap getTimeMap();
	public int getNumberLiveEntries(int type, long startTime);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int numEntries);
	public List<DvrManifestEntry> getLiveEntries(int type, long vodTimeDelay);
	public long expandStartTime(int type, long startTime);
	public long expandEndTime(int type, long endTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long vodTimeDelay, long windowDuration);
	public List<DvrManifestEntry> getRecordedEntries(int type, long vodTimeDelay);
	public void importManifest(IDvrManifest manifest, boolean wholeWindow);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public void deserialize(byte[] bytes);
	public byte[] serialize(boolean full);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public long getClosestStartTime(int type, long startTime);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);
	public DvrChannelManifest getManifestChannel(int type);
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public void refreshManifest();
	public int getNextChunkIndex();
	public int getNextTimeMapIndex();
	public DvrManifestCodecEntry getCodecEntryForTime(long time);
	public int getNextCodecIndex();
	public long getDvrTime(int type);
	public int getNextMetadataIndex();
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int numEntries);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange entryRange);
	/**
	 * DvrPersistedManifest writes the whole main manifest after every purge, and writes each
	 * non-empty addToManifest diff as one record.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryGroup);
	public void addToManifest(List<DvrManifestEntry> diff);
	public DvrManifestEntryRangeGroup getEntriesToPurge(long startTime);
	public long getRecordedDuration(int type);
	/**
	 * DvrPersistedManifest also writes the main manifest right after initialize.
	 */
	public void initialize();
	public Map<Integer, DvrManifestEntry> getRecordedEntriesMap(int type);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);
}
