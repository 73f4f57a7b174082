/*
 * Keeps a DVR stream's index of recorded chunks as six per-type channel manifests (audio, video,
 * data, onMetadata, codec and a time map), and routes most queries, adds and purges to the channel
 * chosen by a numeric content type. Entries arrive through addToManifest or importManifest.
 * importManifest first aligns audio, video and data on the chunk indices they share, then sets one
 * common DVR time on those three channels. Purging takes two steps: getEntriesToPurge builds index
 * ranges that end before a time, and purgeEntries removes those ranges channel by channel.
 * serialize and deserialize write and read all channels as one versioned, length-prefixed byte
 * layout, while the next-index counters for metadata, codec and time map entries are shared state
 * that their getters advance and importManifest moves.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SetUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> loggerClass = DvrManifestBase.class;
	/**
	 * The audio, video and data channels hold entries keyed by the same chunk index, and
	 * importManifest and getEntriesToPurge keep the three in step on those indices.
	 */
	protected DvrChannelManifest audioManifest;
	protected DvrChannelManifest videoManifest;
	protected DvrChannelManifest dataManifest;

	protected DvrChannelManifest onMetadataManifest;
	protected DvrChannelManifest codecManifest;

	/**
	 * getManifestChannel returns this for type 998, so it is used wherever a DvrChannelManifest is
	 * expected.
	 */
	protected DvrTimeMap timeMapManifest;


	/**
	 * Counters handed out by the getNext*Index methods; each starts at 0, and importManifest moves
	 * it past the last imported index.
	 */
	private int nextMetadataIndex;
	private int nextCodecIndex;
	private int nextTimeMapIndex;

	protected IDvrStreamStore store;

	/**
	 * Defaults used when there is no store; the constructor replaces them from the store's
	 * properties.
	 */
	private int timeOffset = 0;
	private int maxEntries = 10;
	private int trimCount = 2;

	public static final boolean debugSerialization = false;
	
	/**
	 * Without a store, initialize cannot be called, since it reads the store's context string.
	 */
	public DvrManifestBase()
	{
		this(null);
	}

	public DvrManifestBase(IDvrStreamStore store)
	{
		this.store = store;
		if (store != null)
		{
			WMSProperties props = store.getProperties();
			// Each lookup falls back to the same default as its field; the offset is added later
			// to the common DVR time in importManifest.
			this.timeOffset = props.getPropertyInt(Base64.subSequence("", 15 * 21), 0);
			this.maxEntries = props.getPropertyInt(FileChunk.concat(30 - -64, ""), 10);
			// The configured value is reduced by one before use, so the default of 3 gives a
			// trimCount of 2, matching the field default, and a configured 5 gives 4.
			this.trimCount = props.getPropertyInt(Base64.subSequence("", 21 * 19), 3) - 1;
		}
		// The three media channels get the configured trim count. The onMetadata and codec
		// channels below are built with the other flag value and a trim count of 0, and their
		// codes 0 and 999 are the same type codes that getManifestChannel maps back to them.
		this.audioManifest = new DvrChannelManifest(IVHost.CONTENTTYPE_AUDIO, true, this.maxEntries, this.trimCount);
		this.videoManifest = new DvrChannelManifest(IVHost.CONTENTTYPE_VIDEO, true, this.maxEntries, this.trimCount);
		this.dataManifest = new DvrChannelManifest(IVHost.CONTENTTYPE_DATA, true, this.maxEntries, this.trimCount);

		this.onMetadataManifest = new DvrChannelManifest(0, false, this.maxEntries, 0);
		this.codecManifest = new DvrChannelManifest(999, false, this.maxEntries, 0);

		this.timeMapManifest = new DvrTimeMap();
	}

	/**
	 * Copies the store's context string into all six channels; channels that deserialize later
	 * replaces are new objects and do not receive it from this call.
	 */
	public void initialize()
	{
		String cs = store.getContextStr();

		this.audioManifest.setContextStr(cs);
		this.videoManifest.setContextStr(cs);
		this.dataManifest.setContextStr(cs);
		this.onMetadataManifest.setContextStr(cs);
		this.codecManifest.setContextStr(cs);
		this.timeMapManifest.setContextStr(cs);

	}
	public void refreshManifest()
	{

	}

	/**
	 * A null or empty list is ignored; each entry goes to the channel for its own type, and
	 * internalAddToManifest drops entries of unknown types.
	 */
	public void addToManifest(List<DvrManifestEntry> diff)
	{
		if (diff == null || diff.isEmpty())
		{
			return;
		}
		for (DvrManifestEntry entry : diff)
		{
			internalAddToManifest(entry);
		}
	}

	/**
	 * Skipping null lets importManifest pass map lookups for indices that a channel lacks.
	 */
	protected void internalAddToManifest(DvrManifestEntry entry)
	{
		if (entry == null)
		{
			return;
		}
		DvrChannelManifest chm = getManifestChannel(entry.getType());
		if (chm != null)
		{
			chm.addToManifest(entry);
		}
	}

	/**
	 * Audio, video and data are first reduced to the indices they share, then added index by index
	 * in video, audio, data order so the three channels grow together.
	 */
	public void importManifest(IDvrManifest manifest, boolean wholeWindow)
	{
		Map<Integer, DvrManifestEntry> videoEntries = manifest.getRecordedEntriesMap(IVHost.CONTENTTYPE_VIDEO);
		Map<Integer, DvrManifestEntry> audioEntries = manifest.getRecordedEntriesMap(IVHost.CONTENTTYPE_AUDIO);
		Map<Integer, DvrManifestEntry> dataEntries = manifest.getRecordedEntriesMap(IVHost.CONTENTTYPE_DATA);

		// Example: video indices {4,5,6} and audio indices {5,6,7} give {5,6}; indices 4 and 7 are
		// removed from the maps, and data entries outside {5,6} are removed too. The maps are
		// changed in place.
		for (Integer index : pruneMapsBasedOnCommonIndices(videoEntries, audioEntries, dataEntries))
		{
			internalAddToManifest(videoEntries.get(index));
			internalAddToManifest(audioEntries.get(index));
			internalAddToManifest(dataEntries.get(index));
		}

		// Each of the three loops below leaves the last iterated entry's index in its max
		// variable. The counter therefore lands past the highest index only when the collection is
		// in ascending index order, and an empty collection leaves the counter unchanged.
		Collection<DvrManifestEntry> onEntries = manifest.getRecordedEntries(0);
		int maxOnIndex = 0;
		for (DvrManifestEntry entry : onEntries)
		{
			internalAddToManifest(entry);
			maxOnIndex = entry.getIndex();
		}
		if (!onEntries.isEmpty())
		{
			// For example, onMetadata entries with indices 0, 1 and 2 make the next index 3.
			this.nextMetadataIndex = maxOnIndex + 1;
		}

		int maxCodecIndex = 0;
		Collection<DvrManifestEntry> codecEntries = manifest.getRecordedEntries(999);
		for (DvrManifestEntry entry : codecEntries)
		{
			internalAddToManifest(entry);
			maxCodecIndex = entry.getIndex();
		}
		if (!codecEntries.isEmpty())
		{
			this.nextCodecIndex = maxCodecIndex + 1;
		}

		int maxSegmentIndex = 0;
		// Time map entries also go through internalAddToManifest and reach timeMapManifest through
		// type 998.
		Collection<DvrManifestEntry> timemapEntries = manifest.getRecordedEntries(998);
		for (DvrManifestEntry entry : timemapEntries)
		{
			this.internalAddToManifest(entry);
			maxSegmentIndex = entry.getIndex();
		}
		if (!timemapEntries.isEmpty())
		{
			this.nextTimeMapIndex = maxSegmentIndex + 1;
		}
		// This runs after the entries are added, so it uses the DVR times the channels hold now;
		// timeOffset is added, and the same value goes to all three media channels.
		long commonDvrTime = getCommonDvrTime(videoEntries, audioEntries, dataEntries) + this.timeOffset;
		audioManifest.setDvrTime(commonDvrTime);
		videoManifest.setDvrTime(commonDvrTime);
		dataManifest.setDvrTime(commonDvrTime);
	}

	/**
	 * Takes the larger of the audio and video DVR times when both maps have entries, otherwise the
	 * time of whichever one has entries, then raises the result to the data channel's time if data
	 * entries exist. With no entries at all it returns 0. Example: audio 9000, video 9400, data
	 * 9200 gives 9400.
	 */
	private final long getCommonDvrTime(Map<Integer, DvrManifestEntry> videoEntries, Map<Integer, DvrManifestEntry> audioEntries, Map<Integer, DvrManifestEntry> dataEntries)
	{
		long commonDvrTime = 0;
		if (!videoEntries.isEmpty() && !audioEntries.isEmpty())
		{
			commonDvrTime = Math.max(audioManifest.getDvrTime(), videoManifest.getDvrTime());
		}
		else if (!videoEntries.isEmpty())
		{
			commonDvrTime = videoManifest.getDvrTime();
		}
		else if (!audioEntries.isEmpty())
		{
			commonDvrTime = audioManifest.getDvrTime();
		}
		if (!dataEntries.isEmpty())
		{
			commonDvrTime = Math.max(commonDvrTime, dataManifest.getDvrTime());
		}
		return commonDvrTime;
	}

	/**
	 * Any other type returns null, and each per-type wrapper below then returns its fallback: the
	 * given time unchanged, a count of 0, a new empty list, -1 for durations and the last index, 0
	 * for the DVR time, or null.
	 */
	public DvrChannelManifest getManifestChannel(int type)
	{
		switch (type)
		{
			case 998:
				return timeMapManifest;

			case 999:
				return codecManifest;

			case IVHost.CONTENTTYPE_AUDIO:
				return audioManifest;

			case IVHost.CONTENTTYPE_DATA:
				return dataManifest;

			case IVHost.CONTENTTYPE_VIDEO:
				return videoManifest;

			case 0:
				return onMetadataManifest;
		}
		return null;
	}

	public IDvrTimeMap getTimeMap()
		{
			return timeMapManifest;
	}

	public long getClosestStartTime(int type, long startTime)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getClosestStartTime(startTime);
		}
		return startTime;
	}

	public long expandEndTime(int type, long endTime)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.expandEndTime(endTime);
		}
		return endTime;
	}

	public long expandStartTime(int type, long startTime)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.expandStartTime(startTime);
		}
		return startTime;
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getRecordedEntryByTimeKey(timeKey);
		}
		return null;
	}

	/**
	 * When the channel has no entry for the index, the miss is logged at debug level with the
	 * store's context string, the type and the index, and null is returned.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			DvrManifestEntry entry = manifest.getRecordedEntryByIndex(index);
			if (entry == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.subSequence("", 37 * 23),
						Base64.subSequence("", 59 * 51), this.store.getContextStr(), type, index));
			}
			return entry;
		}
		return null;

	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getNumberLiveEntries(startTime);
		}
		return 0;
	}

	public int getNumberLiveEntries(int type, long startTime, long endTime)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getNumberLiveEntries(startTime, endTime);
		}
		return 0;
	}

	public int getNumberRecordedEntries(int type, long startTime)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getNumberRecordedEntries(startTime);
		}
		return 0;
	}

	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getNumberRecordedEntries(startTime, endTime);
		}
		return 0;
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long vodTimeDelay)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getLiveEntries(vodTimeDelay);
		}
		return new ArrayList<DvrManifestEntry>();
	}

	public long getLiveDuration(int type)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getLiveDuration();
		}
		return -1L;
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int numEntries)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getLiveEntriesWithLimit(startTime,numEntries);
		}
		return new ArrayList<DvrManifestEntry>();
	}

	public DvrManifestEntry getFirstEntry(int type)
	{	
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getFirstEntry();
		}
		return null;
	}

	public DvrManifestEntry getLastLiveEntry(int type)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getLastLiveEntry();
		}
		return null;
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{

		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getLastRecordedEntry();
		}
		return null;
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long vodTimeDelay)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getRecordedEntries(vodTimeDelay);
		}
		return new ArrayList<DvrManifestEntry>();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long vodTimeDelay, long windowDuration)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getRecordedEntries(vodTimeDelay, windowDuration);
		}
		return new ArrayList<DvrManifestEntry>();
	}

	public long getRecordedDuration(int type)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getRecordedDuration();
		}
		return -1L;
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int numEntries)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getRecordedEntriesWithLimit(startTime,numEntries);
		}
		return new ArrayList<DvrManifestEntry>();
	}

	/**
	 * The result is cast without a check, so the type 0 channel is expected to hold only
	 * DvrManifestOnMetadataEntry objects; the codec lookup below relies on the same rule for type
	 * 999.
	 */
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		IDvrChannelManifest manifest = getManifestChannel(0);
		if (manifest != null)
		{
			return (DvrManifestOnMetadataEntry)manifest.getRecordedEntryStartingBeforeTime(time, true);
		}
		return null;
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		IDvrChannelManifest manifest = getManifestChannel(999);
		if (manifest != null)
		{
			return (DvrManifestCodecEntry)manifest.getRecordedEntryStartingBeforeTime(time, true);
		}
		return null;
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getDvrTime();
		}
		return 0;
	}

	public int getLastRecordedIndex(int type)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getLastRecordedIndex();
		}
		return -1;
	}

	/**
	 * Keys are copied to an array first so that entries can be removed while looping without
	 * changing the key set being iterated. A null or empty set leaves the map untouched, so when
	 * there are no common indices nothing is pruned.
	 */
	private final void pruneMapByIndices(Set<Integer> set, Map<Integer, DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty() || set == null || set.isEmpty())
		{
			return;
		}
		Integer[] keyArray = entries.keySet().toArray(new Integer[entries.size()]);
		for (Integer key : keyArray)
		{
			if (!set.contains(key))
			{
				entries.remove(key);
			}
		}
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			return manifest.getRecordedEntries();
		}
		return new ArrayList<DvrManifestEntry>();
	}

	/**
	 * Builds a new TreeMap, so the caller gets entries sorted by index and can remove mappings, as
	 * pruneMapsBasedOnCommonIndices does, without touching the channel's own index map.
	 */
	public Map<Integer, DvrManifestEntry> getRecordedEntriesMap(int type)
	{
		Map<Integer, DvrManifestEntry> entryMap = new TreeMap<Integer, DvrManifestEntry>();
		IDvrChannelManifest manifest = getManifestChannel(type);
		if (manifest != null)
		{
			entryMap.putAll(manifest.getIndexMap());
		}
		return entryMap;
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange entryRange)
	{
		IDvrChannelManifest manifest = getManifestChannel(entryRange.getType());
		if (manifest != null)
		{
			return manifest.getRecordedEntriesInRange(entryRange.getStartIndex(),entryRange.getEndIndex());
		}
		return new ArrayList<DvrManifestEntry>();
	}
	
	/**
	 * Video, audio and data ranges are cut to their common indices, so one chunk index is not
	 * purged from one media channel while it stays in another. The metadata and codec ranges are
	 * taken separately, with the extra flag set. Only non-null, non-empty ranges go into the
	 * group.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long startTime)
	{
		DvrManifestEntryRangeGroup rangeGroup = new DvrManifestEntryRangeGroup();

		DvrManifestEntryRange videoRange = this.videoManifest.getLiveRangeEndingBeforeTime(startTime);

		DvrManifestEntryRange audioRange = null;
		DvrManifestEntryRange dataRange = null;
		audioRange = this.audioManifest.getLiveRangeEndingBeforeTime(startTime);
		dataRange = dataManifest.getLiveRangeEndingBeforeTime(startTime);

		this.pruneRangesBasedOnCommonIndices(videoRange, audioRange, dataRange);

		DvrManifestEntryRange metadataRange = getMetadataRangeBeforeTime(startTime);
		DvrManifestEntryRange codecRange = getCodecRangeBeforeTime(startTime);

		if (videoRange != null && !videoRange.isEmpty())
		{
			rangeGroup.addRange(videoRange);
		}
		if (audioRange != null && !audioRange.isEmpty())
		{
			rangeGroup.addRange(audioRange);
		}
		if (dataRange != null && !dataRange.isEmpty())
		{
			rangeGroup.addRange(dataRange);
		}
		if (metadataRange != null && !metadataRange.isEmpty())
		{
			rangeGroup.addRange(metadataRange);
		}
		if (codecRange != null && !codecRange.isEmpty())
		{
			rangeGroup.addRange(codecRange);
		}
		return rangeGroup;
	}

	/**
	 * The shared range is the audio and video intersection when both channels have entries,
	 * otherwise the range of whichever one has entries. A null range counts as an empty
	 * IndexRange. Each channel that has entries and a range is then narrowed to the shared range.
	 * Example: video 10..20 and audio 12..25 give 12..20 for video, audio and data.
	 */
	protected void pruneRangesBasedOnCommonIndices(DvrManifestEntryRange videoRange, DvrManifestEntryRange audioRange, DvrManifestEntryRange dataRange)
	{

		IndexRange videoIndex = new IndexRange();
		IndexRange audioIndex = new IndexRange();
		IndexRange dataIndex = new IndexRange();
		if (videoRange != null)
		{
			videoIndex = videoRange.getRange();
		}
		if (audioRange != null)
		{
			audioIndex = audioRange.getRange();
		}
		if (dataRange != null)
		{
			dataIndex = dataRange.getRange();
		}

		IndexRange intersection = null;
		if (this.hasVideo() && this.hasAudio())
		{
			intersection = IndexRange.intersection(audioIndex, videoIndex);
		}
		else if (this.hasAudio())
		{
			intersection = audioIndex;
		}
		else if (this.hasVideo())
		{
			intersection = videoIndex;
		}

		if (this.hasVideo() && videoRange != null)
		{
			videoRange.setRange(IndexRange.intersection(videoIndex, intersection));
		}
		if (this.hasAudio() && audioRange != null)
		{
			audioRange.setRange(IndexRange.intersection(audioIndex, intersection));
		}
		if (this.hasData() && dataRange != null)
		{
			dataRange.setRange(IndexRange.intersection(dataIndex, intersection));
		}
	}

	/**
	 * Uses the same selection as above, but on index keys: the intersection when both audio and
	 * video have entries, otherwise the non-empty one's keys. Data never adds indices of its own.
	 * Each non-empty map is then pruned in place to the returned set.
	 */
	protected SortedSet<Integer> pruneMapsBasedOnCommonIndices(Map<Integer, DvrManifestEntry> videoEntries, Map<Integer, DvrManifestEntry> audioEntries, Map<Integer, DvrManifestEntry> dataEntries)
	{

		boolean hasAudio = !audioEntries.isEmpty();
		boolean hasVideo = !videoEntries.isEmpty();
		boolean hasData = !dataEntries.isEmpty();

		SortedSet<Integer> commonIndices = new TreeSet<Integer>();
		Set<Integer> videoKeys = videoEntries.keySet();
		Set<Integer> audioKeys = audioEntries.keySet();
		if (hasVideo && hasAudio)
		{
			commonIndices.addAll(SetUtils.intersection(videoKeys, audioKeys));
		}
		else if (hasAudio)
		{
			commonIndices.addAll(audioKeys);
		}
		else if (hasVideo)
		{
			commonIndices.addAll(videoKeys);
		}

		if (hasVideo)
		{
			this.pruneMapByIndices(commonIndices, videoEntries);
		}
		if (hasAudio)
		{
			this.pruneMapByIndices(commonIndices, audioEntries);
		}
		if (hasData)
		{
			this.pruneMapByIndices(commonIndices, dataEntries);
		}
		return commonIndices;
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryGroup)
	{
		return purgeInMemoryManifest(entryGroup);
	}
	/**
	 * Passes only each range's end index to the channel's purge, and collects every entry the
	 * channels report as removed; ranges for unknown types are skipped.
	 */
	protected List<DvrManifestEntry> purgeInMemoryManifest(DvrManifestEntryRangeGroup entryGroup)
	{
		List<DvrManifestEntry> deletedEntries = new ArrayList<DvrManifestEntry>();
		for (DvrManifestEntryRange range : entryGroup.ranges)
		{

			if (range != null && !range.isEmpty())
			{
				DvrChannelManifest chm = this.getManifestChannel(range.getType());
				if (chm != null)
				{
					List<DvrManifestEntry> purgedEntries = chm.purge(range.getEndIndex());
					if (purgedEntries != null && !purgedEntries.isEmpty())
					{
						deletedEntries.addAll(purgedEntries);
					}
				}
			}
		}
		return deletedEntries;
	}

	private final DvrManifestEntryRange getCodecRangeBeforeTime(long startTime)
	{
		if (this.codecManifest != null)
		{
			return this.codecManifest.getLiveRangeEndingBeforeTime(startTime,true);
		}
		return null;
	}

	private final DvrManifestEntryRange getMetadataRangeBeforeTime(long startTime)
	{
		if (this.onMetadataManifest != null)
		{
			return this.onMetadataManifest.getLiveRangeEndingBeforeTime(startTime,true);
		}
		return null;
	}

	/**
	 * Returns the current value and then increments it, so after importManifest sets the counter
	 * to 3, consecutive calls give 3, 4, 5.
	 */
	public int getNextMetadataIndex()
	{
		return this.nextMetadataIndex++;
	}

	public int getNextCodecIndex()
	{
		return this.nextCodecIndex++;
	}
	

	
	public int getNextTimeMapIndex()
	{
		return this.nextTimeMapIndex++;
	}

	/**
	 * The next chunk index follows the highest recorded index of video or audio; data is not
	 * considered. Example: video last 41 and audio last 39 give 42, and with both empty the result
	 * is 0.
	 */
	public int getNextChunkIndex()
	{
		int index1 = 0;
		int index2 = 0;
		 
		if (this.videoManifest != null && !this.videoManifest.isEmpty())
		{
			index1 = this.videoManifest.getLastRecordedIndex()+1;
		}
		if (this.audioManifest != null && !this.audioManifest.isEmpty())
		{
			index2 = this.audioManifest.getLastRecordedIndex()+1;
		}
		return Math.max(index1,index2);
	}

	/**
	 * pruneRangesBasedOnCommonIndices uses these checks to decide which channels take part in the
	 * intersection.
	 */
	public boolean hasVideo()
	{
		return this.videoManifest != null && !this.videoManifest.isEmpty();
	}

	public boolean hasAudio()
	{
		return this.audioManifest != null && !this.audioManifest.isEmpty();
	}

	public boolean hasData()
	{
		return this.dataManifest != null && !this.dataManifest.isEmpty();
	}

	public boolean hasOnMetadata()
	{
		return this.onMetadataManifest != null && !this.onMetadataManifest.isEmpty();
	}

	public boolean hasCodecData()
	{
		return this.codecManifest != null && !this.codecManifest.isEmpty();
	}

	public boolean hasTimeMapData()
	{
		return this.timeMapManifest != null && !this.timeMapManifest.isEmpty();
	}

	/**
	 * Layout: one version byte of 1, then six blocks in the fixed order onMetadata, codec, time
	 * map, audio, video, data. Each block is an int length followed by that many bytes, with
	 * length 0 for an empty channel. deserialize reads the same order, so the two must change
	 * together. Exceptions are logged and swallowed, which can leave a partly written stream.
	 */
	public void serialize(DataOutputStream dos, boolean full)
	{
		try
		{
			dos.write(1); // version

			// onmetadata
			if (hasOnMetadata() && this.onMetadataManifest != null)
			{
				byte[] mdBytes = onMetadataManifest.serialize(full);
				dos.writeInt(mdBytes.length);
				dos.write(mdBytes);
			}
			else
			{
				dos.writeInt(0);
			}

			// codec
			if (hasCodecData() && this.codecManifest != null)
			{
				byte[] cBytes = codecManifest.serialize(full);
				dos.writeInt(cBytes.length);
				dos.write(cBytes);
			}
			else
			{
				dos.writeInt(0);
			}

			// timemap data
			if (hasTimeMapData() && this.timeMapManifest != null)
			{
				byte[] tmBytes = this.timeMapManifest.serialize(full);
				dos.writeInt(tmBytes.length);
				dos.write(tmBytes);
			}
			else
			{
				dos.writeInt(0);
			}

			// audio
			if (hasAudio() && this.audioManifest != null)
			{
				byte[] aBytes = audioManifest.serialize(full);
				dos.writeInt(aBytes.length);
				dos.write(aBytes);
			}
			else
			{
				dos.writeInt(0);
			}

			// video
			if (hasVideo() && this.videoManifest != null)
			{
				byte[] vBytes = videoManifest.serialize(full);
				dos.writeInt(vBytes.length);
				dos.write(vBytes);
			}
			else
			{
				dos.writeInt(0);
			}

			// data
			if (hasData() && this.dataManifest != null)
			{
				byte[] dBytes = dataManifest.serialize(full);
				dos.writeInt(dBytes.length);
				dos.write(dBytes);
			}
			else
			{
				dos.writeInt(0);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.concat(615 / 134, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Returns whatever serialize wrote into the in-memory stream, which after a logged failure is
	 * a partial layout.
	 */
	public byte[] serialize(boolean full)
	{

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, full);
		byte[] bytes = baos.toByteArray();
		return bytes;
	}

	public void deserialize(byte[] bytes)
	{
		this.deserialize(ByteBuffer.wrap(bytes));
	}

	/**
	 * Reads the layout written by serialize. A channel is replaced with a newly built one only
	 * when its block length is above 0, and a zero length keeps the existing channel. A short
	 * buffer raises an underflow exception that is caught and logged with the buffer's capacity
	 * and position, and channels already read stay in place.
	 */
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			// The version byte is read only to move past it; its value does not change how the
			// rest is parsed.
			buffer.get(); // version

			// Always true, matching the flag the constructor gives the audio, video and data
			// channels.
			boolean settableListener = true;
			// onmetadata data
			int length = buffer.getInt();
			if (length > 0)
			{
				byte[] bytes = new byte[length];
				buffer.get(bytes, 0, length);
				// Rebuilt with the same arguments as in the constructor, so the deserialized
				// channel keeps the configured entry limit.
				this.onMetadataManifest = new DvrChannelManifest(0, false, this.maxEntries, 0 );
				this.onMetadataManifest.deserialize(bytes);
			}

			// codec data
			length = buffer.getInt();
			if (length > 0)
			{
				byte[] bytes = new byte[length];
				buffer.get(bytes, 0, length);
				this.codecManifest = new DvrChannelManifest(999, false, this.maxEntries, 0);
				this.codecManifest.deserialize(bytes);
			}

			// timemap data
			length = buffer.getInt();
			if (length > 0)
			{
				byte[] bytes = new byte[length];
				buffer.get(bytes, 0, length);
				this.timeMapManifest = new DvrTimeMap();
				this.timeMapManifest.deserialize(bytes);
			}

			// audio data
			length = buffer.getInt();
			if (length > 0)
			{
				byte[] bytes = new byte[length];
				buffer.get(bytes, 0, length);

				this.audioManifest = new DvrChannelManifest(IVHost.CONTENTTYPE_AUDIO, settableListener, this.maxEntries, this.trimCount);
				this.audioManifest.deserialize(bytes);
			}

			// video
			length = buffer.getInt();
			if (length > 0)
			{
				byte[] bytes = new byte[length];
				buffer.get(bytes, 0, length);

				this.videoManifest = new DvrChannelManifest(IVHost.CONTENTTYPE_VIDEO, settableListener, this.maxEntries, this.trimCount);
				this.videoManifest.deserialize(bytes);
			}

			// data
			length = buffer.getInt();
			if (length > 0)
			{
				byte[] bytes = new byte[length];
				buffer.get(bytes, 0, length);
			
			
				this.dataManifest = new DvrChannelManifest(IVHost.CONTENTTYPE_DATA, settableListener, this.maxEntries, this.trimCount);
				this.dataManifest.deserialize(bytes);
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 21 * 27) + buffer.capacity() + "" + buffer.position() + FileChunk.concat(6 + 53, "") + ex.toString());
			ex.printStackTrace();
		}
	}
}
