/*
 * Resolves a requested stream and a playlist index or time to the member of a multi-bitrate group
 * of DVR stores that actually holds the matching recorded entry, along with the index and offset
 * in that store. The constructor orders the stores by bitrate and registers this object as a
 * recording listener on each store's DVR manager. It also reads gap sizes, debug flags and the
 * time scale from the application's DVR properties. Subclasses implement recalculateAlignment and
 * register per-stream alignment entries through add. Each lookup first tries the requested
 * stream's own entry and realigns when that entry fails. It then searches lower bitrates, nearest
 * first, and after that higher bitrates in ascending order.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Provides a basic algorithm for retrieving aligned entries from a set of stores.
 *
 */
public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass=DvrMbrPlaylistAlignmentBase.class;
	
	/**
	 * Gap thresholds in packet time and in UTC time. getMinimumGapSize returns one of them
	 * according to timeScale, and the constructor can override both from the properties.
	 */
	protected int minimumPacketTimeGapSize=100;
	protected int minimumUtcTimeGapSize=750;
	/**
	 * Holds the same alignment entries as sortedMap, keyed by stream name where sortedMap keys by
	 * bitrate, and add keeps the two in step. Iterating sortedMap gives ascending bitrate order,
	 * and the before/after searches rely on that order.
	 */
	protected final HashMap<String,DvrPlaylistAlignmentEntry> streamMap = new HashMap<String,DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long,DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long,DvrPlaylistAlignmentEntry>();
	/**
	 * Stores keyed by bitrate. A duplicate bitrate in the constructor's list replaces the store
	 * put under it earlier.
	 */
	protected TreeMap<Long,IDvrStreamStore> orderedStores = new TreeMap<Long,IDvrStreamStore>();
	/**
	 * Switched to audio if any store lacks video, so a mixed group is aligned on audio entries.
	 */
	protected int alignmentType=IVHost.CONTENTTYPE_VIDEO;

	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

	protected String id;
	
	protected boolean doDebug=false;
	protected boolean doAlignmentResolutionDebug=false;
	protected WMSProperties properties=new WMSProperties();
	
	/**
	 * bitRates and stores are paired by position, so stores needs at least as many elements as
	 * bitRates, or get throws.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int i = 0;
		for(Long b: bitRates)
			orderedStores.put(b, stores.get(i++));
		
		this.id=DvrMbrAlignmentManager.determineId(orderedStores.values());
		
		for(IDvrStreamStore store: stores)
		{
			store.getDvrManager().addDvrRecordingListener(this);
		}
		
		// determine what type of entry we wanted to align
		IApplicationInstance appInstance = null;
		// The first store that returns an app instance supplies the DVR properties, while every
		// store is checked for video.
		for(IDvrStreamStore store: stores)
		{	
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (!store.hasVideo())
				alignmentType=IVHost.CONTENTTYPE_AUDIO;
		}
		
		if (appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			// Copies the application's DVR settings into this object's own properties, which
			// getProperties exposes.
			properties.putAll(dvrProps);
		}
		// Each lookup falls back to the field's current value, so an absent setting keeps the
		// default set above.
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.subSequence("", -4 - 19), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(FileChunk.concat(762 / 140, ""), minimumUtcTimeGapSize);
		doAlignmentResolutionDebug = properties.getPropertyBoolean(FileChunk.concat(1073 / 227, ""), doDebug);
		doDebug = properties.getPropertyBoolean(FileChunk.concat(21 + 17, ""), doDebug);
		// A true flag forces UTC alignment; otherwise DvrMbrUtils chooses the time scale from the
		// stores.
		if (properties.getPropertyBoolean(FileChunk.concat(305 / 48, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Re-adding an entry with the same stream name or bitrate overwrites the earlier one in that
	 * map.
	 */
	public void add(DvrPlaylistAlignmentEntry alignment)
	{
		streamMap.put(alignment.getStreamName(), alignment);
		sortedMap.put(alignment.getBitRate(), alignment);
	}
	
	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}
	
	public int size()
	{
		return streamMap.size();
	}
	
	/**
	 * Collects entries in ascending bitrate up to, but not including, the store's own stream. If
	 * the stream has no entry, every entry is returned.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> alignments=new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry test: sortedMap.values())
		{
			if (test.getStreamName().equals(store.getStreamName()))
				break;
			alignments.add(test);
		}
		return alignments;
	}
	
	/**
	 * Collects entries that follow the store's stream in ascending bitrate order. If the stream
	 * has no entry, the list is empty.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean found=false;
		List<DvrPlaylistAlignmentEntry> alignments=new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry test: sortedMap.values())
		{
			if (test.getStreamName().equals(store.getStreamName()))
				found=true;
			else if (found)
				alignments.add(test);
		}
		return alignments;
	}
	
	/**
	 * Converts a store index to a playlist index through the stream's own alignment entry. An
	 * entry must have been added for that stream, or the call throws a NullPointerException.
	 */
	public synchronized long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long i)
	{
		if (doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 126 + 21), store.getStreamName(),i));
			for(DvrPlaylistAlignmentEntry alignment: sortedMap.values())
			{
				logManifest(alignment.getStore());
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.concat(-35 - 10, "")+alignment);
			}
		}

		return get(store.getStreamName()).getPlaylistIndex(i);
	}
	
	/**
	 * Returns which store holds playlist index i, its index there and the time delta. With no
	 * entry for the stream, the result has no alternate store, n equal to i and delta 0.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long i)
	{
		long delta=0;
		IDvrStreamStore altStore=null;

		if (doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 79 - 39), store.getStreamName(),i));
			for(DvrPlaylistAlignmentEntry alignmentEntry: sortedMap.values())
			{
				logManifest(alignmentEntry.getStore());
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.concat(63 + 102, "")+alignmentEntry);
			}
		}
		
		// Realigns before the lookup when an entry that i has moved past can no longer supply it.
		recalculateIfEntryMissing(i);

		DvrPlaylistAlignmentEntry alignEntry=get(store.getStreamName());
		long n = i;
		boolean doAlignmentSearch=false;
		if (alignEntry != null)
		{
			// When the entry reports an alternative for i, the own-store path is skipped and the
			// cross-bitrate search runs directly.
			doAlignmentSearch=alignEntry.hasAlternative(i);
			
			if (!doAlignmentSearch)
			{
				// store index and time delta for this playlist index
				n = alignEntry.getStoreIndex(i);
				delta = alignEntry.getStoreDelta(i);
				altStore = store;
				
				// A non-negative index that the store no longer holds triggers realignment. The
				// partial result is cleared and the search runs instead.
				if (n >= 0 && altStore.getRecordedEntryByIndex(alignmentType, (int) n) == null)
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(44 + 124, ""), i, store.getStreamName(),n));
					// do resync
					doAlignmentSearch=true;
					recalculateAlignment();
					delta = 0;
					n = -1;
					altStore = null;
				}
			}
			
			if (doAlignmentSearch)
			{
				// The search runs after any realignment, so it sees the freshly calculated
				// entries.
				DvrPlaylistAlignmentEntry testAlignmentEntry = findAlignmentByIndex(store, i);
				if (testAlignmentEntry != null)
				{
					altStore = testAlignmentEntry.getStore();
					n = testAlignmentEntry.getStoreIndex(i);
					delta = testAlignmentEntry.getStoreDelta(i);
					DvrManifestEntry manifestEntry = altStore.getRecordedEntryByIndex(alignmentType, (int) n);
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(35 * 39, ""), i, altStore,n,delta,manifestEntry));
					// A matching alignment whose store still lacks entry n yields no store, n of
					// -1 and delta 0.
					if (manifestEntry == null)
					{
						altStore = null;
						n = -1;
						delta = 0;
					}
				}
				else if (doDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", -62 - -10),store, i));
				}
			}
		}
			
		DvrMbrAlignedEntry ae = new DvrMbrAlignedEntry(store, i, altStore, n, delta);
				
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 575 / 134),store.getStreamName(), i, ae));

		return ae;
	}
	
	/**
	 * Here i is a time rather than an index. The result's delta is i minus the time adjusted to
	 * the chosen store, and n is the manifest index found at that time.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long i)
	{
		int n=-1;
		IDvrStreamStore altStore=null;
		long endTime = i;

		if (doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(457 / 136, ""), store.getStreamName(),i));
			for(DvrPlaylistAlignmentEntry alignment: sortedMap.values())
			{
				logManifest(alignment.getStore());
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence("", -5 - -60)+alignment);
			}
		}
		
		// calculate necessary alignments as we need them
		recalculateIfNeeded();
		
		// recalculateIfNeeded above runs first, so drifted alignments are rebuilt before this
		// entry is consulted.
		DvrPlaylistAlignmentEntry alignEntry=get(store.getStreamName());
		
		boolean doAlignmentSearch=false;
		
		if (alignEntry != null)
		{
			doAlignmentSearch=alignEntry.hasAlternativeByTime(i);
			
			if (!doAlignmentSearch)
			{
				// Maps the requested time into this store's time base. The mapped value also feeds
				// the delta computed at construction below.
				endTime = alignEntry.getStoreAdjustedTime(i);
				DvrManifestEntry entry = store.getRecordedEntryByTime(alignmentType, endTime);
				if (entry != null)
				{
					n = entry.getIndex();
					altStore=store;
				}
				else
				{
					// No entry at the adjusted time triggers realignment and then the
					// cross-bitrate search.
					doAlignmentSearch=true;
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(337 / 92, ""), i, store.getStreamName(), endTime));
					
					// do resync
					recalculateAlignment();
					altStore = null;
				}
			}
			
			if (doAlignmentSearch)
			{
				DvrPlaylistAlignmentEntry testAlignmentEntry = findAlignmentByTime(store, i);
				if (testAlignmentEntry != null)
				{
					// The time is adjusted for the found store, so the delta reflects that store's
					// offset rather than the requested stream's.
					endTime = testAlignmentEntry.getStoreAdjustedTime(i);
					altStore = testAlignmentEntry.getStore();
					DvrManifestEntry entry = altStore.getRecordedEntryByTime(alignmentType, endTime);
					if (entry == null)
					{
						altStore = null;
						n = -1;
					}
					else
					{
						n = entry.getIndex();
					}
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(34 - 7, ""), i, altStore,endTime,entry));
				}
				else if (doDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 83 + 76),store, i));
				}
			}
		}

		// For example, i=10000 with an adjusted endTime of 9960 gives a delta of 40. If no
		// alignment entry exists, endTime stays i, so the delta is 0 and n is -1.
		DvrMbrAlignedEntry ae = new DvrMbrAlignedEntry(store, i, altStore, n, i-endTime);
		if (doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(63 - -54, ""),store.getStreamName(), i,ae));
		}

		return ae;
		
	}

	/**
	 * Logs the first and last recorded indexes of the store's video channel, and does so only when
	 * doDebug is set.
	 */
	private final void logManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest channelManifest = store.getManifest().getManifestChannel(IVHost.CONTENTTYPE_VIDEO);
			DvrManifestEntry first=channelManifest.getFirstEntry();
			DvrManifestEntry last=channelManifest.getLastRecordedEntry();
			int firstIndex=first.getIndex();
			int lastIndex=last.getIndex();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(292 / 63, ""), store.getStreamName(), firstIndex, lastIndex, first, last));
		}
	}

	/**
	 * Check to see if need to recalculate to find the entry.
	 */
	private final void recalculateIfEntryMissing(long i)
	{
		// Runs only with two or more alignments. A single alignment that i has passed and that
		// lacks i is enough to realign the whole group.
		boolean doRealignment=false;
		
		// realign if any alignment past its last playlist index does not have the entry
		DvrPlaylistAlignmentEntry[] alignments = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[]{});
		if (alignments.length > 1)
		{
			for (DvrPlaylistAlignmentEntry alignmentEntry: alignments)
			{
				if (i > alignmentEntry.getLastPlaylistIndex())
				{
					if (alignmentEntry.hasEntry(i))
						continue;
					doRealignment = true;
					break;
				}
			}
		}
		
		if (doRealignment)
			recalculateAlignment();
	}

	/**
	 * Recalculates the alignment only if it seems needed.
	 */
	private final void recalculateIfNeeded()
	{
		if (needsRecalculated())
		{
			recalculateAlignment();
		}
	}
	
	/**
	 * Recalculates the method of merging entries. 
	 */
	public abstract void recalculateAlignment();

	/**
	 * Checks the differences to determine if we should calculate a new alignment.
	 * @return true if the alignments have drifted apart
	 */
	public boolean needsRecalculated()
	{
		// Compares each stream's drift since the last alignment against the first stream in
		// bitrate order. For example, deltas of 0, 80 and 130 give 80 (within 100) and then 130
		// (over 100), so the result is true.
		long gap = 100;
		boolean doRecalculate=false;
		DvrPlaylistAlignmentEntry[] alignments = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[]{});
		// With zero or one alignment there is nothing to drift apart.
		if (alignments.length <= 1)
			return doRecalculate;

		// Compare every stream against the first one.
		long lastDelta=alignments[0].getDeltaSinceLastAlignment(alignmentType);
		for (int x=1; x<alignments.length; x++)
		{
			// if a stream drifted more than the gap from the first stream then we need to re-calculate the alignment
			if (Math.abs(alignments[x].getDeltaSinceLastAlignment(alignmentType) - lastDelta) > gap)
			{
				doRecalculate=true;
				break;
			}
		}
		
		return doRecalculate;
	}
	
	/**
	 * Reverses the lower bitrates so the nearest lower one is tried first, then falls back to the
	 * higher bitrates in ascending order. The first entry whose hasEntry(i) is true wins, or null
	 * if none matches.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByIndex(IDvrStreamStore store, long i)
	{
		DvrPlaylistAlignmentEntry testAlignmentEntry = null;
		List<DvrPlaylistAlignmentEntry> alignments = getAlignmentsBefore(store);
		if (!alignments.isEmpty())
		{
			Collections.reverse(alignments);
			testAlignmentEntry = findEntryByIndex(i, alignments);
		}
		
		// get up-stream entries if lower stream didn't have it 
		if (testAlignmentEntry == null)
		{
			alignments = getAlignmentsAfter(store);
			if (!alignments.isEmpty())
				testAlignmentEntry = findEntryByIndex(i, alignments);
		}
		
		return testAlignmentEntry;
	}
	
	/**
	 * Uses the same search order as the index variant, but tests with hasEntryByTime.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByTime(IDvrStreamStore store, long i)
	{
		DvrPlaylistAlignmentEntry testAlignmentEntry = null;
		List<DvrPlaylistAlignmentEntry> alignments = getAlignmentsBefore(store);
		if (!alignments.isEmpty())
		{
			// get down-stream entries
			Collections.reverse(alignments);
			testAlignmentEntry = findEntryByTime(i, alignments);
		}
		
		// get up-stream entries if lower stream didn't have it 
		if (testAlignmentEntry == null)
		{
			alignments = getAlignmentsAfter(store);
			if (!alignments.isEmpty())
				testAlignmentEntry = findEntryByTime(i, alignments);
		}
		
		return testAlignmentEntry;
	}

	/**
	 * Returns the first entry in list order that covers time i, or null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(long i, List<DvrPlaylistAlignmentEntry> alignments)
	{
		DvrPlaylistAlignmentEntry testAlignmentEntry=null;
		for (DvrPlaylistAlignmentEntry alignmentEntry: alignments)
		{
			if (alignmentEntry.hasEntryByTime(i))
			{
				testAlignmentEntry=alignmentEntry;
				break;
			}
		}
		return testAlignmentEntry;
	}

	/**
	 * Returns the first entry in list order that holds index i, or null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByIndex(long i, List<DvrPlaylistAlignmentEntry> alignments)
	{
		DvrPlaylistAlignmentEntry testAlignmentEntry=null;
		for (DvrPlaylistAlignmentEntry alignmentEntry: alignments)
		{
			if (alignmentEntry.hasEntry(i))
			{
				testAlignmentEntry=alignmentEntry;
				break;
			}
		}
		
		return testAlignmentEntry;
	}

	public String getId()
	{
		return this.id;
	}
	
	public int getAlignmentType()
	{
		return alignmentType;
	}
	
	@Override
	public Set<Long> getBitRates()
	{
		// Returns the live ascending key view of orderedStores.
		return orderedStores.keySet();
	}
	@Override
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		// headMap excludes bitRate itself, and copying into a new TreeSet detaches the result from
		// orderedStores.
		Set<Long> subs = orderedStores.headMap(bitRate).keySet();
		TreeSet<Long> set = new TreeSet<Long>();
		set.addAll(subs);
		return set;
	}

	@Override
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		// tailMap includes bitRate, so it is removed after the copy.
		Set<Long> subs = orderedStores.tailMap(bitRate).keySet();
		TreeSet<Long> set = new TreeSet<Long>();
		set.addAll(subs);
		set.remove(bitRate);
		return set;
	}
	
	@Override
	public IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}
	
	@Override
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	/**
	 * Picks the threshold matching the current time scale.
	 */
	public int getMinimumGapSize()
	{
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return minimumUtcTimeGapSize;
		return minimumPacketTimeGapSize;
	}
	
	@Override
	public void recordingStopped(IDvrStreamStore store) {}
	@Override
	public void recordingStarted(IDvrStreamStore store) {}
	@Override
	public void recordingReset(IDvrStreamStore store) {}
	@Override
	public void recordingResumed(IDvrStreamStore store) {}
	@Override
	public void recordingPaused(IDvrStreamStore store) {}
	/**
	 * Of the recording events, only a time reset prompts a possible realignment.
	 */
	@Override
	public void timeReset(IDvrStreamStore store, long time, long tc, TimeMapRecord timeMapRecord)
	{
		recalculateIfNeeded();
	}
	
}
