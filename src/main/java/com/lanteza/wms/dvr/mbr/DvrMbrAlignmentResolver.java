/*
 * Builds a multi-bitrate playlist alignment. For each bitrate's stream store it turns the recorded
 * manifest and time map into chunk spans. It then records the gaps where that store lacks media,
 * both between its own spans and at its ends compared with the other stores, and removes the gaps
 * that every store shares. Each gap that remains is filled with chunks taken from another bitrate.
 * createAlignment runs this from each store's first recorded entry, while updateAlignment covers
 * only entries after the last aligned index. Every step edits the gap sets inside one shared
 * DvrChunkSpans array, so the steps must run in the order those two methods use.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The time scale, alignment type and minimum gap size are read from the playlist alignment on each
 * call, except that the minimum gap size is also cached once in a field at construction. The
 * playlist alignment supplies bitrates, stores and earlier entries, and also receives the finished
 * alignment entries.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Supplies bitrates, stores, properties and settings, and receives every
	 * DvrPlaylistAlignmentEntry this class builds or extends.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment;
	/**
	 * Cached at construction. Used by isGapLongEnough and by the early-exit check of the
	 * gap-filling loops, while other steps read the value again from playlistAlignment.
	 */
	private int minimumGapSize;
	private boolean logSpans=false;
	private boolean logTrace=false;
	private boolean logGaps=false;
	private boolean logToSystem=false;
			
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Sets all four flags at once, replacing the values the constructor read from properties.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logTrace, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logTrace = logTrace;
		this.logGaps = logGaps;
	}

	private static final Class<DvrMbrAlignmentResolver> loggerClass=DvrMbrAlignmentResolver.class;
	
	/**
	 * Each logging flag is read as a boolean property, with the field's initial false value as the
	 * default when the property is absent.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment=playlistAlignment;
		this.minimumGapSize=playlistAlignment.getMinimumGapSize();
		WMSProperties props=playlistAlignment.getProperties();
		logSpans=props.getPropertyBoolean(Base64.subSequence("", 40 - 33), logSpans);
		logTrace=props.getPropertyBoolean(Base64.subSequence("", 51 + 7), logTrace);	
		logGaps=props.getPropertyBoolean(Base64.subSequence("", -30 - 62), logGaps);	
		logToSystem=props.getPropertyBoolean(FileChunk.concat(16 - 58, ""), logToSystem);
	}

	/**
	 * Full rebuild. Interior gaps and exterior gaps must both be recorded before duplicate
	 * removal, because that step intersects the combined gap sets of all stores.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] spans=getStoreSpans();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		createPlaylistMap(spans);
	}

	/**
	 * Incremental pass over chunks recorded after each bitrate's last aligned store index. The
	 * last step extends each bitrate's existing alignment entry instead of creating a new one.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] spans=getStoreSpansUpdate();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		updatePlaylistMap(spans);
	}


	/**
	 * Builds one DvrChunkSpans per bitrate from the whole recorded manifest, in the bitrate set's
	 * iteration order. A bitrate with no store is skipped without advancing i. The filled slots
	 * therefore stay packed at the front of the array, and any trailing slots stay null.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{		
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] storeSpans=new DvrChunkSpans[bitRates.size()];
		int i=0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if(store == null)
				continue;

			storeSpans[i] = createSpansFromManifest(store, playlistAlignment.getAlignmentType());
			if(logSpans)
				logSpans(FileChunk.concat(19 * 29, "")+store.getContextStr(), storeSpans[i]);
			i++;
		}

		// Logs the finished spans a second time. A separate counter j advances only for stores
		// that exist, so it walks the same packed slots as the first loop.
		if (logSpans)
		{
			int j = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if(store == null)
					continue;

				logSpans(FileChunk.concat(-30 - -19, "")+store.getContextStr(),storeSpans[j++]);
			}
		}
		
		return storeSpans;
	}
	
	
	/**
	 * Same as getStoreSpans, but each store's spans start just after the store index recorded in
	 * that bitrate's previous alignment entry.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{		
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] storeSpans=new DvrChunkSpans[bitRates.size()];
		int i = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry lastAlignmentEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if(store == null)
				continue;

			storeSpans[i] = createSpansFromAlignment(lastAlignmentEntry, store, playlistAlignment.getAlignmentType());
			if(logSpans)
				logSpans(FileChunk.concat(73 - 11, "")+store.getContextStr(), storeSpans[i]);
			i++;
		}

		if (logSpans)
		{
			int j = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if(store == null)
					continue;

				logSpans(Base64.subSequence("", 991 / 240)+store.getContextStr(),storeSpans[j++]);
			}
		}
		
		return storeSpans;
	}

	/**
	 * Logs each span with the store identifier and its position, then the store's current gap set.
	 * It is called before and after duplicate removal so the two states can be compared.
	 */
	private final void logSpans(String nameStr, DvrChunkSpans storeSpans)
	{
		int n=storeSpans.size();
		for(int i=0; i < n; i++)
		{
			DvrChunkSpan span = storeSpans.get(i);
			logMessage(String.format(FileChunk.concat(86 + 24, ""), nameStr, storeSpans.identifier, i, span));
		}
		TreeSet<DvrSpanGap> gaps = storeSpans.gaps;
		logGapSet(nameStr+" "+storeSpans.identifier, gaps);
	}

	private final void logGapSet(String nameStr, TreeSet<DvrSpanGap> gaps)
	{
		for(DvrSpanGap gap: gaps)
			logMessage(String.format(Base64.subSequence("", -9 - 26), nameStr, gap));
	}
	
	/**
	 * Cuts the recorded chunks into spans, one per time-map entry, starting from the entry at or
	 * before the first chunk's start and ending at the last recorded entry. Each span takes its
	 * entry's time mapping. Its duration runs to the next kept entry's dvrTime, or to the last
	 * chunk's stop time for the final span. Its chunk range ends one index before the next span
	 * starts. The store's monitor is held for every read.
	 */
	private final DvrChunkSpans createSpansFromManifest(IDvrStreamStore store, int manifestType)
	{
		synchronized(store)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry=manifest.getFirstEntry(manifestType);
			DvrManifestEntry lastEntry=manifest.getLastRecordedEntry(manifestType);
			// A manifest with nothing recorded yields an empty DvrChunkSpans. deduceExteriorGaps
			// later gives such a store one gap covering the whole range of all stores.
			if(firstEntry == null || lastEntry == null)
				return chunkSpans;
			IDvrTimeMap timeMap = manifest.getTimeMap();
			DvrManifestTimeMapEntry startEntry=(DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(),true);
			DvrManifestTimeMapEntry endEntry=(DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
			List timeMapEntries=timeMap.getRecordedEntriesInRange(startEntry.getIndex(), endEntry.getIndex());
			int n=timeMapEntries.size();
			long[] tmpDurations=new long[n];
			// One extra slot holds one index past the last chunk, so the final span's endIndex
			// comes out as the last entry's index.
			long[] tmpSpanIndices=new long[n+1];

			// Example: first chunk starts at 1000, time-map dvrTimes are 900, 3000 and 5000, and
			// the last chunk stops at 6500. The durations come out as 2000, 2000 and 1500.
			long lastTimeValue=firstEntry.getStartTimecode();
			tmpSpanIndices[0]=firstEntry.getIndex();
			for(int i=1; i < n; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry=(DvrManifestTimeMapEntry)timeMapEntries.get(i);
				TimeMapRecord timeMapRecord=timeMapEntry.getTimeMapping();
				long dvrTime = timeMapRecord.dvrTime;
				int startIndex=timeMapEntry.getChunkIndex();
				DvrManifestEntry manifestEntry=manifest.getRecordedEntryByIndex(manifestType, startIndex);
				if(logTrace)
					logMessage(String.format(Base64.subSequence("", 125 + 121), FileChunk.concat(1454 / 242, ""), timeMapRecord, manifestEntry));
				// A time-map entry without a recorded manifest entry is skipped. Its index slot
				// stays 0, and the next kept entry measures its duration from the last kept time.
				if(manifestEntry == null)
					continue;
				tmpSpanIndices[i]=startIndex;
				tmpDurations[i-1]=dvrTime-lastTimeValue;
				lastTimeValue = dvrTime;
			}
		
			tmpDurations[n-1]=lastEntry.getStopTimecode()-lastTimeValue;
			tmpSpanIndices[n]=lastEntry.getIndex()+1;

			for(int i = 0; i < n; i++)
			{
				TimeMapRecord timeMapping = ((DvrManifestTimeMapEntry)timeMapEntries.get(i)).getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(timeMapping);
				span.duration = tmpDurations[i];
				span.startIndex = tmpSpanIndices[i];
				span.endIndex = tmpSpanIndices[i+1]-1;
				// The start entry was looked up as the one starting before the first chunk, so its
				// times can be earlier than the chunk's. Example: a dvrTime of 900 against a chunk
				// start of 1000 is raised to 1000.
				if(i == 0)
				{
					span.dvrTime=Math.max(span.dvrTime,firstEntry.getStartTimecode());
					span.utcTimecode=Math.max(span.utcTimecode,firstEntry.getUtcStartTime());
					span.packetTimecode=Math.max(span.packetTimecode,firstEntry.getPacketStartTime());
				}
				chunkSpans.addSpan(span);
			}
			return chunkSpans;
		}
	}

	/**
	 * Identical span building to createSpansFromManifest, except that the first chunk is the one
	 * at the last aligned store index plus one. If nothing has been recorded since then, that
	 * lookup is expected to return null and the spans stay empty.
	 */
	private final DvrChunkSpans createSpansFromAlignment(DvrPlaylistAlignmentEntry lastAlignmentEntry, IDvrStreamStore store, int manifestType)
	{
		synchronized (store)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			// The previous alignment entry is used without a null check, so the bitrate must
			// already have an alignment from createPlaylistMap.
			int lastAlignedIndex = lastAlignmentEntry.getLastAlignmentStoreIndex();
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(manifestType, lastAlignedIndex + 1);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestType);
			if (firstEntry == null || lastEntry == null)
				return chunkSpans;
			IDvrTimeMap timeMap = manifest.getTimeMap();
			DvrManifestTimeMapEntry startEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry endEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
			List timeMapEntries = timeMap.getRecordedEntriesInRange(startEntry.getIndex(), endEntry.getIndex());
			int n = timeMapEntries.size();
			long[] tmpDurations = new long[n];
			long[] tmpSpanIndices = new long[n + 1];

			long lastTimeValue = firstEntry.getStartTimecode();
			tmpSpanIndices[0] = firstEntry.getIndex();
			for (int i = 1; i < n; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry) timeMapEntries.get(i);
				TimeMapRecord timeMapRecord = timeMapEntry.getTimeMapping();
				long dvrTime = timeMapRecord.dvrTime;
				int startIndex = timeMapEntry.getChunkIndex();
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(manifestType, startIndex);
				if (logTrace)
					logMessage(String.format(Base64.subSequence("", 46 + 74), Base64.subSequence("", 106 + 23), timeMapRecord, manifestEntry));
				if (manifestEntry == null)
					continue;
				tmpSpanIndices[i] = startIndex;
				tmpDurations[i - 1] = dvrTime - lastTimeValue;
				lastTimeValue = dvrTime;
			}

			tmpDurations[n - 1] = lastEntry.getStopTimecode() - lastTimeValue;
			tmpSpanIndices[n] = lastEntry.getIndex() + 1;

			for (int i = 0; i < n; i++)
			{
				TimeMapRecord timeMapping = ((DvrManifestTimeMapEntry) timeMapEntries.get(i)).getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(timeMapping);
				span.duration = tmpDurations[i];
				span.startIndex = tmpSpanIndices[i];
				span.endIndex = tmpSpanIndices[i + 1] - 1;
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				chunkSpans.addSpan(span);
			}
			return chunkSpans;
		}
	}

	/**
	 * Looks for a chunk at the given time in the other bitrates. Lower bitrates are searched
	 * first, then higher ones. The first store whose manifest yields an entry wins, and null is
	 * returned when no store covers the time.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(int manifestType, long timeValue, DvrTimeScale timeScale, Long currentBitrate)
	{
		if(logTrace)
			logMessage(FileChunk.concat(675 / 161, "")+timeValue+Base64.subSequence("", 15 + 31)+timeScale+Base64.subSequence("", 369 / 53)+currentBitrate);
		
		Set<Long> lowerBitRates = playlistAlignment.getLowerBitRates(currentBitrate);
		if(!CollectionUtils.isEmpty(lowerBitRates))
		{
			Long[] bitrates = lowerBitRates.toArray(new Long[0]);
			// Walks the lower bitrates from the last element of the set back to the first.
			for(int i = bitrates.length - 1; i >= 0; i--)
			{
				IDvrStreamStore alternateStore=playlistAlignment.getStore(bitrates[i]);
				DvrManifestEntry alternateEntry=findEntryInStore(manifestType, timeValue, timeScale, alternateStore);
				if(alternateEntry != null)
				{
					if(logTrace)
						logMessage(String.format(FileChunk.concat(47 * 3, ""), FileChunk.concat(23 - -4, ""), currentBitrate, alternateStore.getStreamName(), alternateEntry));
					return new DvrMbrAlternateEntry(alternateEntry,alternateStore);
				}
			}
		}
		
		// Higher bitrates are tried in the set's forward order, and only after every lower bitrate
		// has failed.
		Set<Long> higherBitRates=playlistAlignment.getHigherBitRates(currentBitrate);
		if(!CollectionUtils.isEmpty(higherBitRates))
		{
			for(Long bitrate : higherBitRates)
			{
				IDvrStreamStore alternateStore=playlistAlignment.getStore(bitrate);
				DvrManifestEntry alternateEntry=findEntryInStore(manifestType, timeValue, timeScale, alternateStore);
				if(alternateEntry != null)
				{
					if(logTrace)
						logMessage(String.format(FileChunk.concat(55 + 11, ""), FileChunk.concat(170 / 50, ""), currentBitrate, alternateStore.getStreamName(), alternateEntry));
					return new DvrMbrAlternateEntry(alternateEntry,alternateStore);
				}
			}
		}
		
		if(logTrace)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence("", 25 * 63), FileChunk.concat(-27 - 13, "")));
		
		return null;
	}

	/**
	 * Returns null when the store's time map does not contain the time. Otherwise it converts the
	 * time to DVR time, snaps it to the manifest's closest chunk start, and returns the entry at
	 * that key as is. A null result there sends the caller on to the next bitrate.
	 */
	private final DvrManifestEntry findEntryInStore(int manifestType, long timeValue, DvrTimeScale timeScale, IDvrStreamStore alternateStore)
	{
		IDvrManifest alternateManifest=alternateStore.getManifest();
		IDvrTimeMap alternateTimeMap=alternateManifest.getTimeMap();
		if(!alternateTimeMap.containsTime(timeValue,timeScale))
			return null;
		
		long dvrTime = alternateTimeMap.toDvr(timeValue, timeScale);
		long timeKey = alternateManifest.getClosestStartTime(manifestType, dvrTime);
		DvrManifestEntry manifestEntry=alternateManifest.getRecordedEntryByTimeKey(manifestType, timeKey);
		
		return manifestEntry;
	}
	
	/**
	 * Compares where each span should end (previous start plus previous duration) with where the
	 * next span actually starts. Gaps are recorded only in the forward direction and only when the
	 * difference exceeds the minimum gap size.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] storeSpans)
	{
		DvrTimeScale timeScale=playlistAlignment.getTimeScale();
		int minimumGapSize=playlistAlignment.getMinimumGapSize();
		
		// These values are reset from each store's first span, so a gap is never measured across
		// two stores.
		long packetTimecode=0, lastPacketTimecode=0;
		long utcTimecode=0, lastUtcTimecode=0;
		long duration=0;
	
		// counts only the stores that have spans
		int storeIndex=0;
		for(DvrChunkSpans storeSpan : storeSpans)
		{
			if(storeSpan == null)
				continue;

			int spanCount = storeSpan.size();
			if(spanCount == 0)
				continue;

			DvrChunkSpan span = storeSpan.get(0);

			packetTimecode=lastPacketTimecode = span.packetTimecode;
			utcTimecode=lastUtcTimecode = span.utcTimecode;
			duration = span.duration;
			
			for(int spanIndex = 1; spanIndex < spanCount; spanIndex++)
			{
				span = storeSpan.get(spanIndex);
				
				if(logTrace)
					logMessage(String.format(Base64.subSequence("", 1395 / 202), Base64.subSequence("", 893 / 202), storeIndex, spanIndex, span, timeScale));
				
				packetTimecode = span.packetTimecode;
				utcTimecode = span.utcTimecode;
				
				// Only PACKET_TIME compares packet timecodes. Every other scale, DVR included,
				// compares UTC timecodes here.
				if(timeScale == DvrTimeScale.PACKET_TIME)
				{
					long packetGapTime = lastPacketTimecode + duration;
					// Example: last start 10000, duration 2000 and next start 15000, with a
					// minimum of 500. The expected start is 12000 and the difference of 3000
					// exceeds 500, so the gap [12000, 15000] is added.
					if(Math.abs(packetGapTime - packetTimecode) > minimumGapSize)
					{
						// A next span that starts earlier than expected means overlap, not a gap,
						// so that case is only traced.
						if(packetTimecode > packetGapTime)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale,packetGapTime,packetTimecode);
							storeSpan.addGap(gap);
							if(logTrace)
								logMessage(String.format(FileChunk.concat(66 + 70, ""), Base64.subSequence("", 21 * 43), gap));
							
						}
						else if(logTrace)
							logMessage(String.format(Base64.subSequence("", 486 / 100), FileChunk.concat(4 - 2, ""), packetGapTime, packetTimecode));
					}
				}
				else
				{
					long utcGapTime = lastUtcTimecode + duration;
					if(Math.abs(utcGapTime - utcTimecode) > minimumGapSize)
					{
						if(utcTimecode > utcGapTime)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale,utcGapTime,utcTimecode);
							storeSpan.addGap(gap);
							
							if(logTrace)
								logMessage(String.format(FileChunk.concat(125 + 33, ""), FileChunk.concat(27 * 57, ""), gap));
						}
						else if(logTrace)
							logMessage(String.format(FileChunk.concat(21 * 9, ""), FileChunk.concat(49 + 38, ""), utcGapTime, utcTimecode));
					}				
				}
				
				// The current span becomes the reference for the next comparison, even when no gap
				// was recorded.
				lastPacketTimecode = packetTimecode;
				lastUtcTimecode = utcTimecode;	
				duration = span.duration;
			}
			storeIndex++;
		}
	}

	/**
	 * Two passes. The first finds the earliest start and latest end over all stores with spans.
	 * The second adds a leading gap and a trailing gap to any store that starts later or ends
	 * earlier than that range by more than the minimum gap size.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] storeSpans)
	{
		DvrTimeScale timeScale=playlistAlignment.getTimeScale();
		int minimumGapSize=playlistAlignment.getMinimumGapSize();
		
		// -1 marks a bound that has not been set yet, so the first store with spans sets both
		// bounds directly.
		long minTimecode = -1;
		long maxTimecode = -1;
		
		for(DvrChunkSpans storeSpan : storeSpans)
		{
			if(storeSpan == null)
				continue;
			
			int spanCount = storeSpan.size();
			if(spanCount == 0)
				continue;

			TimeMapRecord spanStart = storeSpan.getFirstSpan();
			DvrChunkSpan spanEnd = storeSpan.getLastSpan();
			long startTime = 0;
			long endTime = 0;
			// PACKET_TIME uses packet timecodes and UTC_TIME uses UTC timecodes. Any other scale
			// uses DVR time to set the overall range.
			if(timeScale == DvrTimeScale.PACKET_TIME)
			{
				startTime = spanStart.packetTimecode;
				endTime = spanEnd.packetTimecode + spanEnd.duration;
			}
			else if(timeScale == DvrTimeScale.UTC_TIME)
			{
				startTime = spanStart.utcTimecode;
				endTime = spanEnd.utcTimecode + spanEnd.duration;
			}
			else
			{
				startTime = spanStart.dvrTime;
				endTime = spanEnd.dvrTime + spanEnd.duration;
			}

			if(minTimecode == -1)
				minTimecode = startTime;
			else
				minTimecode = Math.min(minTimecode, startTime);
			if(maxTimecode == -1)
				maxTimecode = endTime;
			else
				maxTimecode = Math.max(maxTimecode, endTime);
		}

		for(DvrChunkSpans storeSpan : storeSpans)
		{
			if(storeSpan == null)
				continue;

			long startTimecode = 0;
			long endTimecode = 0;

			// A store with no spans gets one gap over the whole range. If every store is empty,
			// both bounds stay -1 and no gap is added.
			if(storeSpan.size() == 0)
			{
				if(Math.abs(minTimecode-maxTimecode) > minimumGapSize)
					storeSpan.addGap(new DvrSpanGap(timeScale,minTimecode,maxTimecode));
				continue;
			}
			
			// chunk start
			TimeMapRecord spanStart = storeSpan.get(0);
			// The first span's packet and UTC start times are both loaded, and the time scale
			// below picks which one to compare against the earliest start.
			startTimecode = spanStart.packetTimecode;
			endTimecode = spanStart.utcTimecode;

			// Example: earliest start 1000, this store starts at 4000, minimum 500. The leading
			// gap [1000, 4000] is added.
			if(timeScale == DvrTimeScale.PACKET_TIME)
			{
				if(Math.abs(minTimecode - startTimecode) > minimumGapSize)
					storeSpan.addGap(new DvrSpanGap(timeScale,minTimecode, startTimecode));
			}
			else
			{
				if(Math.abs(minTimecode - endTimecode) > minimumGapSize)
					storeSpan.addGap(new DvrSpanGap(timeScale,minTimecode, endTimecode));
			}
			
			// chunk end
			DvrChunkSpan spanEnd = storeSpan.getLastSpan();
			
			startTimecode = 0;
			endTimecode = 0;
			
			if(timeScale == DvrTimeScale.PACKET_TIME)
			{
				// The store's end is its last span's start plus its duration. Example: last span
				// at 20000 lasting 2000, overall end 30000. The trailing gap [22000, 30000] is
				// added.
				startTimecode = spanEnd.packetTimecode + spanEnd.duration;
				if(Math.abs(startTimecode - maxTimecode) > minimumGapSize)
					storeSpan.addGap(new DvrSpanGap(timeScale,startTimecode,maxTimecode));
			}
			else
			{
				startTimecode = spanEnd.utcTimecode + spanEnd.duration;
				if(Math.abs(startTimecode - maxTimecode) > minimumGapSize)
					storeSpan.addGap(new DvrSpanGap(timeScale,startTimecode,maxTimecode));
			}
		}
	}
	
	/**
	 * Finds the gaps that all spans share (their intersection) and removes them from each span's
	 * gap collection, keeping whatever part of a gap is left over.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] storeSpans)
	{
		if(storeSpans == null || storeSpans.length == 0)
			return;
		
		
		if(logTrace)
		{
			String nameStr=String.format(Base64.subSequence("", -15 - -61),FileChunk.concat(36 + 35, ""));
			for(DvrChunkSpans storeSpan : storeSpans)
				logSpans(nameStr, storeSpan);
		}
		
		TreeSet<DvrSpanGap> matchingGaps = new TreeSet<DvrSpanGap>();
		// With one store, the intersection of gap sets is that store's own set, so removing it
		// leaves no gaps at all.
		if(storeSpans.length == 1)
		{
			if(storeSpans[0] != null)
			{
				TreeSet<DvrSpanGap> existingGaps = storeSpans[0].getGaps();
				existingGaps.clear();
			}
		}
		else
		{
			// Retrieve all intersecting gaps
			TreeSet<DvrSpanGap> gaps = storeSpans[0].getGaps();
			// Folds the intersection across stores in array order. Example: store A has [0, 5000]
			// and store B has [3000, 8000], so the shared gap is [3000, 5000].
			for(int spanIndex = 1; spanIndex < storeSpans.length; spanIndex++)
			{
				TreeSet<DvrSpanGap> matchingPrevGaps = new TreeSet<DvrSpanGap>();
				matchingPrevGaps.addAll(gaps);
				gaps = intersectGapSets(matchingPrevGaps, storeSpans[spanIndex].getGaps());
			}

			matchingGaps.clear();
			matchingGaps = gaps;
			if(logSpans)
				logGapSet(FileChunk.concat(-53 + 101, ""), matchingGaps);
			
			// Each shared gap is subtracted from every store. Gaps are iterated over a copy
			// because existingGaps is edited inside the loop. Example: A's [0, 5000] minus [3000,
			// 5000] leaves [0, 3000] if that piece exceeds the minimum size.
			for(DvrSpanGap intersectingGap : matchingGaps)
			{
				for(DvrChunkSpans storeSpan : storeSpans) 
				{
					if(logTrace)
						logMessage(String.format(Base64.subSequence("", 9 * 21), storeSpan.identifier));

					TreeSet<DvrSpanGap> existingGaps = storeSpan.getGaps();
					TreeSet<DvrSpanGap> existingGapsCopy = new TreeSet<DvrSpanGap>();
					existingGapsCopy.addAll(existingGaps);

					for(DvrSpanGap existingGap : existingGapsCopy)
					{
						if(logTrace)
							logMessage(String.format(FileChunk.concat(-50 - 41, ""), intersectingGap, existingGap));
						if(gapsOverlap(intersectingGap, existingGap))
						{
							if(logTrace)
								logMessage(String.format(Base64.subSequence("", 34 + 3), Base64.subSequence("", 26 + 20)));
							
							existingGaps.remove(existingGap);
							List<DvrSpanGap> existingGapResidue = subtractGap(existingGap, intersectingGap);
							if (!CollectionUtils.isEmpty(existingGapResidue))
							{
								if(logTrace)
									logMessage(String.format(FileChunk.concat(-11 - 28, ""), existingGapResidue));
								
								existingGaps.addAll(existingGapResidue);
							}
						}
						else
						{
							if(logTrace)
								logMessage(String.format(FileChunk.concat(65 + 94, ""), FileChunk.concat(11 * 43, "")));
						}
					}

				}
			}
		}

		if(logSpans)
		{
			String nameStr=String.format(Base64.subSequence("", 3 * 59), FileChunk.concat(57 * 43, ""));
			for(DvrChunkSpans storeSpan : storeSpans)
				logSpans(nameStr, storeSpan);
		}
	}
	
	/**
	 * For each gap in the first set, collects its intersection with every overlapping gap in the
	 * second set. Results that DvrSpanGap's ordering treats as equal collapse into one element of
	 * the TreeSet.
	 */
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> gaps1, TreeSet<DvrSpanGap> gaps2)
	{
		TreeSet<DvrSpanGap> gapSet = new TreeSet<DvrSpanGap>();

		for(DvrSpanGap gap1 : gaps1)
		{
			ArrayList<DvrSpanGap> overlappingGaps = findOverlappingGaps(gap1, gaps2);
			for(DvrSpanGap gap : overlappingGaps)
			{
				DvrSpanGap intersection=intersectGaps(gap, gap1);
				if(intersection == null)
					continue;
				gapSet.add(intersection);
			}
		}
		
		if(logTrace)
		{
			logMessage(String.format(FileChunk.concat(1144 / 178, ""), gaps1));
			logMessage(String.format(Base64.subSequence("", 55 * 9), gaps2));
			logMessage(String.format(Base64.subSequence("", 33 * 53), gapSet));
		}
		return gapSet;
	}
	
	/**
	 * Returns null if either gap is null or if they don't overlap. The result keeps gap1's time
	 * scale. Example: [0, 5000] with [3000, 8000] gives [3000, 5000].
	 */
	private final DvrSpanGap intersectGaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if(logGaps)
			logMessage(String.format(Base64.subSequence("", 1149 / 232), gap1, gap2));
		if(gap1 == null || gap2 == null)
			return null;
		DvrSpanGap result = gapsOverlap(gap1,gap2) ? new DvrSpanGap(gap1.timeScale,Math.max(gap1.startTime,gap2.startTime),Math.min(gap1.endTime,gap2.endTime)) : null;
		if(logGaps)
			logMessage(String.format(Base64.subSequence("", 23 * 29), gap1, gap2, result));
		return result;
	}

	/*
	 * Returns the parts of the aligned gap that remain after removing the subtract gap from it.
	 * - subtract gap is null: returns an empty list.
	 * - no overlap: returns a list holding the aligned gap.
	 * - both gaps equal: returns an empty list.
	 * - subtract gap covers the start of the aligned gap: returns the part after the subtract gap.
	 * - subtract gap covers the end of the aligned gap: returns the part before the subtract gap.
	 * - subtract gap lies inside the aligned gap: returns the parts before and after it.
	 * Remaining parts not longer than the minimum gap size are dropped.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap alignedGap, DvrSpanGap subtractGap)
	{
		if(logTrace)
			logMessage(String.format(FileChunk.concat(-39 - -63, ""), alignedGap, subtractGap));

		List<DvrSpanGap> remainingGaps = new ArrayList<DvrSpanGap>();

		if (subtractGap == null)
			return remainingGaps;

		// Trivial case: No overlap between the two gaps
		if (!gapsOverlap(alignedGap, subtractGap))
		{
			if(logTrace)
				logMessage(String.format(FileChunk.concat(63 * 17, ""), alignedGap));
			remainingGaps.add(alignedGap);
			return remainingGaps;
		}

		// case 1: The two gaps' start and end times match, the first gap is redundant
		if(subtractGap.startTime == alignedGap.startTime && subtractGap.endTime == alignedGap.endTime)
		{
			if (logTrace)
				logMessage(String.format(FileChunk.concat(45 * 29, ""), FileChunk.concat(-48 - 30, "")));
			return remainingGaps;
		}
		// case 2: subtract gap covers the start of the aligned gap
		else if(subtractGap.startTime <= alignedGap.startTime && subtractGap.endTime >= alignedGap.startTime)
		{
			DvrSpanGap gap1 = new DvrSpanGap(alignedGap.timeScale,subtractGap.endTime,alignedGap.endTime);
			if(logTrace)
				logMessage(String.format(FileChunk.concat(9 * 11, ""), gap1));
			if(!isGapLongEnough(alignedGap.timeScale,gap1))
			{
				if(logTrace)
					logMessage(String.format(Base64.subSequence("", 240 / 71), gap1));
				return remainingGaps;
			}
			remainingGaps.add(gap1);
		}
		// case 3: subtract gap covers the end of the aligned gap
		else if(subtractGap.startTime <= alignedGap.endTime && subtractGap.endTime >= alignedGap.endTime)
		{
			DvrSpanGap gap1 = new DvrSpanGap(alignedGap.timeScale,alignedGap.startTime,subtractGap.startTime);
			if(logTrace)
				logMessage(String.format(FileChunk.concat(-13 - -2, ""), gap1));
			if(!isGapLongEnough(alignedGap.timeScale,gap1))
			{
				if(logTrace)
					logMessage(String.format(Base64.subSequence("", 52 - -36), gap1));
				return remainingGaps;
			}
			remainingGaps.add(gap1);
		}
		// case 4: subtract gap covers the whole aligned gap
		else if(subtractGap.startTime <= alignedGap.startTime && subtractGap.endTime >= alignedGap.endTime)
		{
			if(logTrace)
				logMessage(String.format(FileChunk.concat(43 * 53, ""), Base64.subSequence("", 373 / 86)));
		}
		// case 5: subtract gap lies inside the aligned gap
		else if(subtractGap.startTime >= alignedGap.startTime && subtractGap.endTime <= alignedGap.endTime)
		{

			DvrSpanGap gap1 = new DvrSpanGap(alignedGap.timeScale,alignedGap.startTime,subtractGap.startTime);
			DvrSpanGap gap2 = new DvrSpanGap(alignedGap.timeScale,subtractGap.endTime,alignedGap.endTime);
			if(logTrace)
				logMessage(String.format(FileChunk.concat(35 * 61, ""), gap1,gap2));

			if(!isGapLongEnough(alignedGap.timeScale,gap1))
			{
				if(logTrace)
					logMessage(String.format(FileChunk.concat(13 + 98, ""), gap1));
			}
			else
				remainingGaps.add(gap1);

			if(!isGapLongEnough(alignedGap.timeScale,gap2))
			{
				if(logTrace)
					logMessage(String.format(FileChunk.concat(-46 - 39, ""), gap2));
			}
			else
				remainingGaps.add(gap2);
		}
		return remainingGaps;
	}

	/**
	 * A gap must be strictly longer than the cached minimum, so with a minimum of 500 the gap
	 * [2000, 2500] is too short. Any scale other than PACKET_TIME or UTC_TIME always returns
	 * false, so residues on such a scale are dropped.
	 */
	private final boolean isGapLongEnough(DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if(timeScale == DvrTimeScale.PACKET_TIME)
		{
			if(gap.endTime-gap.startTime > minimumGapSize)
				return true;
		}
		else if(timeScale == DvrTimeScale.UTC_TIME)
		{
			if(gap.endTime-gap.startTime > minimumGapSize)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Scans the whole set linearly and keeps every gap that overlaps gap1, in the set's order.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap1, TreeSet<DvrSpanGap> gapSet)
	{
		ArrayList<DvrSpanGap> overlappingGaps = new ArrayList<DvrSpanGap>();
		for(DvrSpanGap gap2 : gapSet)
		{
			if(gapsOverlap(gap1, gap2))
				overlappingGaps.add(gap2);
		}
		if(logGaps)
			logMessage(String.format(Base64.subSequence("", 907 / 148),gap1,gapSet,overlappingGaps));
		return overlappingGaps;
	}
	
	/**
	 * Gaps are treated as half-open, so gaps that only touch do not overlap. Example: [0, 10] and
	 * [10, 20] give false, while [0, 11] and [10, 20] give true.
	 */
	private final boolean gapsOverlap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		// Case: gap1 totally before or totally after gap2
		boolean overlap = true;
		if(gap1.endTime <= gap2.startTime)
			overlap = false;
		else if(gap2.endTime <= gap1.startTime)
			overlap = false;
		if(logGaps)
			logMessage(String.format(FileChunk.concat(97 - 17, ""), gap1, overlap ? Base64.subSequence("", 25 * 23) : Base64.subSequence("", 48 - 42), gap2));
		return overlap;
	}
	
	/**
	 * For each bitrate, creates a new alignment entry starting at playlist index 0 and time 0. It
	 * walks the spans and gaps in the order getSpansAndGaps returns them. Spans map the store's
	 * own chunks, and gaps are filled chunk by chunk from other bitrates.
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if(ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		final DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		final int minimumGapSize = playlistAlignment.getMinimumGapSize();
		final int manifestType = playlistAlignment.getAlignmentType();
		
		if(logSpans)
			logMessage(String.format(Base64.subSequence("", -32 - -52), Base64.subSequence("", 133 / 43), timeScale, manifestType));

		// Pairs each bitrate with the spans at the same position in the bitrate set's iteration
		// order.
		int storeIndex = -1;
		for(Long bitRate : bitRates)
		{
			
			storeIndex++;
			
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			
			DvrChunkSpans alignedSpans = storeSpans[storeIndex];
			
			if(logSpans)
				logMessage(String.format(FileChunk.concat(37 * 41, ""), Base64.subSequence("", 253 / 52), bitRate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry playlistEntry = new DvrPlaylistAlignmentEntry(playlistAlignment,store,bitRate);			
			
			List<Object> spansAndGaps = alignedSpans.getSpansAndGaps(timeScale);
			
			long playlistDvrTime = 0;
			int playlistIndex = 0;
			
			for(Object spanOrGap : spansAndGaps)
			{
				if(logSpans)
					logMessage(String.format(Base64.subSequence("", -46 - 26), Base64.subSequence("", 450 / 84), playlistIndex, playlistDvrTime));
				
				if(spanOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan) spanOrGap;
					
					// A span whose first chunk can't be found is logged regardless of the flags
					// and skipped. Playlist time and index do not advance for it.
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(manifestType, (int) span.startIndex);
					
					if(manifestEntry == null)
					{
						logMessage(String.format(FileChunk.concat(589 / 118, ""), FileChunk.concat(381 / 77, ""), span));
						continue;
					}
					
					if(logSpans)
						logMessage(String.format(Base64.subSequence("", 27 * 7), FileChunk.concat(8 - 33, ""), playlistDvrTime, manifestEntry, playlistIndex, span.startIndex, playlistDvrTime - manifestEntry.getStartTimecode()));
					
					// The last argument is the playlist time minus the chunk's own start time.
					// Example: playlist time 6000 and chunk start 10000 give -4000.
					playlistEntry.addSpan(playlistIndex, span.startIndex, playlistDvrTime, playlistDvrTime - manifestEntry.getStartTimecode());
					
					playlistDvrTime += span.duration;
					// The index advances by the span's chunk count. Example: chunks 5 through 9
					// add 5.
					playlistIndex += span.endIndex - span.startIndex + 1;
				}
				else if(spanOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) spanOrGap;
					
					if(logSpans)
						logMessage(String.format(Base64.subSequence("", -10 - 10), Base64.subSequence("", 57 * 3), gap));
					
					// Walks the gap one alternate chunk at a time. Example: a gap of [10000,
					// 16000], a minimum of 500 and 2000 ms alternate chunks. Chunks are taken at
					// 10000, 12000 and 14000, then 16000 + 500 exceeds 16000, so three entries are
					// added.
					long gapStartTime = gap.startTime;
					alignGaps: do
					{
						// Stop once the rest of the gap is shorter than the minimum gap size
						if(gapStartTime + this.minimumGapSize > gap.endTime)
						{
							if(logSpans)
								logMessage(String.format(FileChunk.concat(-59 - 50, ""), Base64.subSequence("", 45 - -12), gapStartTime, gap.endTime));
							break alignGaps;
						}
						
						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(manifestType, gapStartTime, gap.timeScale, bitRate);
						
						if(logSpans)
							logMessage(String.format(FileChunk.concat(108 + 90, ""), Base64.subSequence("", 81 + 126), gapStartTime, alternateEntry));
						
						if(alternateEntry == null)
						{
							// With no alternate chunk at this time, the rest of the gap is left
							// unfilled and the walk moves on to the next span or gap.
							break alignGaps;
						}
							
						DvrManifestEntry entry = alternateEntry.entry;
						// The alternate chunk's index is passed to addGaps negated.
						int chunkIndex = -entry.getIndex();	
					
						if(logSpans)
							logMessage(String.format(FileChunk.concat(31 * 5, ""), FileChunk.concat(-20 - -2, ""), playlistDvrTime, playlistIndex, chunkIndex, entry.getDuration()));
						
						playlistEntry.addGaps(playlistIndex, alternateEntry, chunkIndex, playlistDvrTime, playlistDvrTime - entry.getStartTimecode());
						
						gapStartTime += entry.getDuration();
						playlistDvrTime += entry.getDuration();
						playlistIndex++;
						
					} while(gapStartTime + minimumGapSize <= gap.endTime);
				}
			}
			if(logSpans)
				logMessage(String.format(FileChunk.concat(649 / 98, ""), FileChunk.concat(7 - 5, ""), playlistEntry));
			// Records the index and time where this pass ended before the entry is handed to the
			// playlist alignment.
			playlistEntry.markLastAlignment(playlistIndex, playlistDvrTime);
			playlistAlignment.add(playlistEntry);
		}
	}
	
	/**
	 * Continues each bitrate's existing entry from its stored next playlist index and DVR time.
	 * The index, time and gap-filling arithmetic is the same as in createPlaylistMap.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if(ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		final DvrTimeScale timeScale = playlistAlignment.getTimeScale();	
		final int minimumGapSize = playlistAlignment.getMinimumGapSize();
		final int manifestType = playlistAlignment.getAlignmentType();
		
		if(logSpans)
			logMessage(String.format(FileChunk.concat(19 * 59, ""), Base64.subSequence("", 1141 / 254), timeScale, manifestType));

		int storeIndex = -1;
		for(Long bitRate : bitRates)
		{
			storeIndex++;
			
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			
			DvrChunkSpans lastChunkSpans = storeSpans[storeIndex];
			
			if(logSpans)
				logMessage(String.format(Base64.subSequence("", 537 / 81), FileChunk.concat(521 / 153, ""), bitRate, store.getStreamName()));
			
			// Unlike createPlaylistMap, this reuses the entry built earlier, so an alignment must
			// already exist for every bitrate.
			DvrPlaylistAlignmentEntry playlistEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
			
			int playlistIndex = playlistEntry.getNextPlaylistIndex();
			long playlistDvrTime = playlistEntry.getNextPlaylistDvrTime();

			List<Object> spansAndGaps = lastChunkSpans.getSpansAndGaps(timeScale);
			
			for(Object spanOrGap : spansAndGaps)
			{
				if(logSpans)
					logMessage(String.format(FileChunk.concat(779 / 144, ""), FileChunk.concat(61 * 19, ""), playlistIndex, playlistDvrTime));
				
				if(spanOrGap instanceof DvrChunkSpan)
				{
					
					DvrChunkSpan span = (DvrChunkSpan) spanOrGap;
					if(logSpans)
						logMessage(String.format(Base64.subSequence("", 31 * 37), FileChunk.concat(553 / 98, ""), span));
					
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(manifestType, (int) span.startIndex);
					if(manifestEntry == null)
					{
						logMessage(String.format(FileChunk.concat(106 + 102, ""), Base64.subSequence("", 4 - 37), span));
						continue;
					}
					
					if(logSpans)
						logMessage(String.format(FileChunk.concat(55 * 47, ""), FileChunk.concat(734 / 160, ""), playlistDvrTime, manifestEntry, playlistIndex, span.startIndex, span.endIndex, playlistDvrTime - manifestEntry.getStartTimecode()));
					
					playlistEntry.addSpan(playlistIndex, span.startIndex, playlistDvrTime, playlistDvrTime - manifestEntry.getStartTimecode());
					
					playlistDvrTime += span.duration;
					// Same chunk-count advance as in createPlaylistMap. Example: chunks 12 through
					// 14 add 3.
					playlistIndex += span.endIndex + 1 - span.startIndex;
				}
				else if(spanOrGap instanceof DvrSpanGap)
				{
					
					DvrSpanGap gap = (DvrSpanGap) spanOrGap;
					if(logSpans)
						logMessage(String.format(Base64.subSequence("", 1325 / 231), FileChunk.concat(-5 - 12, ""), gap));
					
					long gapStartTime = gap.startTime;

					// Same walk as in createPlaylistMap: one alternate chunk per step, ending when
					// less than the minimum gap size remains or no other bitrate covers the time.
					alignGaps: do
					{
						// Stop once the rest of the gap is shorter than the minimum gap size
						if(gapStartTime + this.minimumGapSize > gap.endTime)
						{
							if(logSpans)
								logMessage(String.format(FileChunk.concat(52 - 5, ""), Base64.subSequence("", 26 - 58), gapStartTime, gap.endTime));
							break alignGaps;
						}
						
						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(manifestType, gapStartTime, gap.timeScale, bitRate);
						
						if(logSpans)
							logMessage(String.format(Base64.subSequence("", 757 / 185), FileChunk.concat(55 * 9, ""), gapStartTime, alternateEntry));
						
						if(alternateEntry == null)
						{
							break alignGaps;
						}
							
						DvrManifestEntry entry = alternateEntry.entry;
						int chunkIndex = -entry.getIndex();	
					
						if(logSpans)
							logMessage(String.format(Base64.subSequence("", 517 / 112), Base64.subSequence("", 92 + 23), playlistDvrTime, playlistIndex, chunkIndex, entry.getDuration()));
						
						playlistEntry.addGaps(playlistIndex, alternateEntry, chunkIndex, playlistDvrTime, playlistDvrTime - entry.getStartTimecode());
						
						gapStartTime += entry.getDuration();
						playlistDvrTime += entry.getDuration();
						playlistIndex++;
						
					} while(gapStartTime + minimumGapSize <= gap.endTime);
				}
			}
			if(logSpans)
				logMessage(String.format(Base64.subSequence("", 437 / 110), FileChunk.concat(70 + 63, ""), playlistEntry));
			// Moves the entry's resume point to the end of this pass, so the next update starts
			// from here.
			playlistEntry.markLastAlignment(playlistIndex, playlistDvrTime);
			playlistAlignment.add(playlistEntry);
		}
	}

	
	/**
	 * When logToSystem is set, messages go to standard output. Otherwise they go to the class
	 * logger at info level.
	 */
	private final void logMessage(String message)
	{
		if(logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(message);
	}

}
