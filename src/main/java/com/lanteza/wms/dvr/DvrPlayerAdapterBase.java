/*
 * Serves as the shared base for DVR player adapters. It picks which DVR stream store and version
 * to serve, and checks whether stores have manifest entries for a requested time window. It
 * fetches those entries by content type and turns them into shifted entries that carry playlist
 * indexes and DVR start and stop times. Those times come either from each entry's own timecodes or
 * from a multi-bitrate alignment across stores. It also estimates bitrate from chunk sizes and
 * durations, and reads the DVR header atom from chunk bytes. Request times are converted to the
 * DVR time scale through the manifest time map before any manifest lookup.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter {

	
	private static final Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;
	/**
	 * Prefix passed as the first format argument of the missing-manager warning in
	 * isPlaylistReady.
	 */
	private static final Object warnPrefix = FileChunk.concat(39 * 55, "");

	/**
	 * Defaults used by isDebug and isMbrShiftDebug when the application properties do not set the
	 * matching property.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	
	
	/**
	 * Reads a boolean from the application context properties under a fixed key, falling back to
	 * the debug field.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		return appContext.getProperties().getPropertyBoolean(FileChunk.concat(-35 - 52, ""), debug);
	}
	
	/**
	 * Falls back to debugDvrShifted; when true, dvrEntriesToShiftedEntries logs every aligner item
	 * and every resulting shifted entry at info level.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appContext)
	{
		return appContext.getProperties().getPropertyBoolean(FileChunk.concat(347 / 89, ""), debugDvrShifted);
	}
	

	/**
	 * Resolves a store in order: the exact versioned store (only when the name parses to a version
	 * above -1), then the default streaming store, then the highest versioned store. Returns null
	 * when there is no manager or none of these yields a store.
	 */
	public String determineStreamVersion(IDvrStreamManager dvrManager, String streamName) {
		String result = null;
		
		IDvrStreamStore storeToUse = null;
		if (dvrManager != null)
		{
			int requestedVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			if (requestedVersion > -1)
				storeToUse = dvrManager.getStreamStore(streamName);
			
			// otherwise fall back to the default streaming store, then the highest version
			if (storeToUse == null)
				storeToUse = dvrManager.getDefaultStreamingStore();
			if (storeToUse == null)
				storeToUse = dvrManager.getHighestVersionedStore();

			if (storeToUse != null)
				result = storeToUse.getStreamName();
		}

		
		return result;
	}
	
	/**
	 * Uses video unless the store has audio but no video; a store with neither still queries as
	 * video.
	 */
	protected long determineDvrStartTime(long playlistStartTimeRequested, IDvrStreamStore store)
	{
		if (store == null)
			return playlistStartTimeRequested;

		int type = IVHost.CONTENTTYPE_VIDEO;
		if (!store.hasVideo() && store.hasAudio())
			type = IVHost.CONTENTTYPE_AUDIO;

		return determineDvrStartTime(type, playlistStartTimeRequested, store);
	}

	/**
	 * The end time is snapped to the closest entry start time, but unlike the start time it is not
	 * clamped to the storage window.
	 */
	protected long determineDvrEndTime(long playlistEndTimeRequested, IDvrStreamStore store)
	{
		if (store == null)
			return playlistEndTimeRequested;

		int type = IVHost.CONTENTTYPE_VIDEO;
		if (!store.hasVideo() && store.hasAudio())
			type = IVHost.CONTENTTYPE_AUDIO;

		return store.getClosestStartTime(type, playlistEndTimeRequested);
	}

	
	/**
	 * When a storage window is set, the requested start is raised to the window start before
	 * snapping. Example: purge controller time 90,000,000 gives 90,000, minus 60 seconds × 1000
	 * gives 30,000, so a request for 10,000 becomes 30,000.
	 */
	protected long determineDvrStartTime(int type, long playlistStartTimeRequested, IDvrStreamStore store)
	{
		if (store == null)
			return playlistStartTimeRequested;
		
		int dvrWindowSize = store.getDvrStorageWindowSeconds();
		// are we using the purge window.
		if (dvrWindowSize > 0)
		{
			long currentDvrTime = store.getPurgeController().getCurrentTime() / 1000;
			
			long purgeWindowStartTime = currentDvrTime-(dvrWindowSize*1000);
			
			// Early in a stream the window can reach back past zero, so the start is floored at 0.
			if (purgeWindowStartTime < 0)
				purgeWindowStartTime = 0;

			// if the playlistStart time they sent us is < the purge window, set it to the
			// start of the purge window time
			if (playlistStartTimeRequested < purgeWindowStartTime)
			{
				playlistStartTimeRequested = purgeWindowStartTime;
			}
			
		}
		
		// The result is always an actual entry start time for the given content type, not the raw
		// request value.
		return store.getClosestStartTime(type, playlistStartTimeRequested);
	}
	

	/**
	 * Returns true when the store is loaded and its manifest has entries
	 * for the requested time range.
	 */
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest) {
		
		// Each missing piece (store, loaded state, manager, manifest) makes the store not ready;
		// only the missing manager is logged.
		if (store == null)
			return false;
		
		if (!store.isLoaded())
			return false;
		
		IDvrStreamManager dvrManager = store.getDvrManager();
		if (dvrManager == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence("", 11 * 15), warnPrefix, store));
			return false;
		}

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
		{
			return false;
		}

		
		int numberOfEntries = 0;
		// A null request becomes a default one whose end is 0, so it is treated as live from time
		// 0.
		if (playlistRequest == null)
			playlistRequest = new DvrPlaylistRequest();

		// we'll need to convert the playlist request timescale
		DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
		// If conversion yields nothing, the default window (start 0, no end) is used for the
		// counts.
		if (convertedRequest == null)
			convertedRequest = new DvrPlaylistRequest();

		long playlistStartTimeRequested = convertedRequest.getPlaylistStart();
		long playlistEndTimeRequested = convertedRequest.getPlaylistEnd();

		// look for video entries, or audio entries if the store has no video
		int type = IVHost.CONTENTTYPE_VIDEO;
		// Here any store without video counts audio entries, even if it has no audio either.
		if (!store.hasVideo())
			type = IVHost.CONTENTTYPE_AUDIO;
		
		// The live or recorded choice uses the original request, while the times come from the
		// converted one; live counts ignore the end time.
		if (playlistRequest.isLiveRequest())
		{
			numberOfEntries = manifest.getNumberLiveEntries(type, playlistStartTimeRequested);
		}
		else
		{
			// we need to find out if there are entries in these time ranges.
			numberOfEntries = manifest.getNumberRecordedEntries(type, playlistStartTimeRequested, playlistEndTimeRequested);
		}
		
		
		boolean result = (numberOfEntries > 0);
		
		return result;
	}
	
	/**
	 * Returns true only if every store is ready.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> stores, DvrPlaylistRequest playlistRequest) {

		// A null or empty list is never ready.
		if (CollectionUtils.isEmpty(stores))
			return false;
		

		// check each store to see if it is ready
		for (IDvrStreamStore store : stores)
		{
			// Stops at the first store that is not ready, so later stores are not checked.
			if (!isPlaylistReady(store, playlistRequest))
				return false;
		}

		return true;
	}


	/**
	 * Measures from the first entry's start to the last entry's stop. Example: first start 1000,
	 * last stop 7000 gives 6000. A list with fewer than two entries gives 0, including a single
	 * entry.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		long playlistDuration = 0;
		if (shiftedEntries != null)
		{
			int numEntries = shiftedEntries.size();
			if (numEntries > 1)
			{
				DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0); 
				DvrMbrShiftedEntry lastEntry = shiftedEntries.get(numEntries - 1); // we use stop, since it includes duration
				playlistDuration = lastEntry.stop - firstEntry.start;
			}
		}
		
		return playlistDuration;
	}


	@Override
	public int calcBitrate(IDvrStreamStore store, int type, long playlistStartTimeRequested) {

		// Samples at most five recorded entries from the requested start. The store and its
		// manifest must be non-null here.
		int TARGET_ENTRY_COUNT_FOR_BPS_CALC = 5;
		
		IDvrManifest manifest = store.getManifest();
		List<DvrManifestEntry> manifestEntries = manifest.getRecordedEntriesWithLimit(type, playlistStartTimeRequested, TARGET_ENTRY_COUNT_FOR_BPS_CALC);
		int bps = calcBitrate(manifestEntries);
		return bps;
	}
	
	@Override
	public int calcBitrate(List<DvrManifestEntry> manifestEntries) {

		// Only chunk entries add size and duration; other entry kinds are ignored. Durations are
		// treated as milliseconds. Example: 750,000 bytes over 6000 ms gives 6,000,000 bits × 1000
		// / 6000 = 1,000,000 bps. A total duration of 0 returns 0.
		final int BITS_PER_BYTE = 8;

		long totalDataSize = 0;
		long totalDuration = 0;
		
		int bps = 0;
		if (manifestEntries != null && !manifestEntries.isEmpty())
		{
			for (DvrManifestEntry manifestEntry : manifestEntries)
			{
				if (manifestEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) manifestEntry;
					totalDataSize += chunkEntry.getDvrArtifact().size;
					totalDuration += chunkEntry.getDuration();
				}				
			}
			
			if (totalDuration > 0)
			{
				long totalBits = totalDataSize*BITS_PER_BYTE;
				
				long millisPerSecond = 1000;
				
				bps = (int) ((totalBits*millisPerSecond)/totalDuration);
			}
		}
		
		return bps;
	}


	
	/**
	 * Unlike the start-time helpers, a store with neither video nor audio returns null instead of
	 * defaulting to video.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore store, DvrPlaylistRequest playlistRequest, boolean forceUsePlaylistStart)
	{
		if (store == null)
			return null;
		
		int type = IVHost.CONTENTTYPE_VIDEO;
		if (store.hasVideo())
		{
			type = IVHost.CONTENTTYPE_VIDEO;
		}
		else if (store.hasAudio())
		{
			type = IVHost.CONTENTTYPE_AUDIO;
		}
		else
		{
			// neither video nor audio
			return null;
		}

		return getEntries(type, store, playlistRequest, forceUsePlaylistStart);
	}


	/**
	 * A null request returns every live entry from time 0. Otherwise the store's manifest is used
	 * with the request converted to DVR time.
	 */
	protected List<DvrManifestEntry> getEntries(int type, IDvrStreamStore store, DvrPlaylistRequest playlistRequest, boolean forceUsePlaylistStart)
	{
		if (store == null)
			return null;
		
		IDvrManifest manifest = store.getManifest();
		if (playlistRequest == null)
		{
			// force live if they do not specify a start/stop time
			return manifest.getLiveEntries(type, 0);
		}

		// A live request against a store that is no longer live falls through to the recorded
		// path; with no end set, that means every recorded entry from the start.
		boolean isLiveRequest = playlistRequest.isLiveRequest() && store.isLive();

		
		// we'll need to convert the playlist request timescale
		DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), playlistRequest);

		long playlistStartTimeRequested = convertedRequest.getPlaylistStart();

		// forceUsePlaylistStart lets the manifest widen the start, and later the end, through
		// expandStartTime and expandEndTime before the lookup.
		if (forceUsePlaylistStart)
			playlistStartTimeRequested = manifest.expandStartTime(type, playlistStartTimeRequested);

		
		List<DvrManifestEntry> manifestEntries;
				
		if (isLiveRequest)
		{
			// live entries from the start time on
			manifestEntries = manifest.getLiveEntries(type, playlistStartTimeRequested);
		}
		else
		{
			// determine the time position to stop at
			if (convertedRequest.hasSpecifiedEnd())
			{
				// Only reached when the converted request has an end above 0.
				long playlistEndTimeRequested = convertedRequest.getPlaylistEnd(); 
				if (forceUsePlaylistStart)
					playlistEndTimeRequested = manifest.expandEndTime(type, playlistEndTimeRequested);
				manifestEntries = manifest.getRecordedEntries(type, playlistStartTimeRequested, playlistEndTimeRequested);
			}
			else
			{
				// we need to find out if there are entries in these time ranges.
				manifestEntries = manifest.getRecordedEntries(type, playlistStartTimeRequested);
			}
			
		}
		
		return manifestEntries;
	}


	/**
	 * Never returns null: any missing link (context, application instance, its DVR properties)
	 * yields a fresh empty property set. Otherwise the instance's own object is returned.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = new WMSProperties();

		if (appContext == null)
			return dvrProperties;
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return dvrProperties;
		
		WMSProperties appDvrProperties = appInstance.getDvrProperties();
		if (appDvrProperties == null)
			return dvrProperties;
		
		return appDvrProperties;
	}

	
	
	/**
	 * Starts with the base delegate. If a delegate class name is configured, the factory's
	 * instance replaces it. If the factory gives null, the default request (DVR time, start 0,
	 * live) is returned unchanged.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, Map<String,String> parameters)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest request = new DvrPlaylistRequest(); // default request
		
		
		WMSProperties dvrProperties = getDvrProperties(appContext);
		String requestDelegateStr = dvrProperties.getPropertyStr(Base64.subSequence("", 45 * 29), "");
		
		if (!StringUtils.isEmpty(requestDelegateStr))
		{
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(requestDelegateStr);
		}
		
		if (delegate != null)
		{
			request = delegate.getDvrPlaylistRequest(appContext, store, parameters);
		}
		
		return request;
	}

	
	/**
	 * Same flow as the single-store variant, but the delegate builds one request for the whole
	 * list of stores.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String,String> parameters)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest request = new DvrPlaylistRequest(); // default request
		
		
		WMSProperties dvrProperties = getDvrProperties(appContext);
		String requestDelegateStr = dvrProperties.getPropertyStr(FileChunk.concat(63 * 11, ""), "");
		
		if (!StringUtils.isEmpty(requestDelegateStr))
		{
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(requestDelegateStr);
		}
		
		if (delegate != null)
		{
			request = delegate.getDvrPlaylistRequest(appContext, stores, parameters);
		}
		
		return request;
	}
	
	
	
	/**
	 * Null when the store or its manager is absent; otherwise whatever encryption delegate the
	 * manager holds.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store)
	{
		DvrBaseEncryptionInfoDelegate delegate = null;
		
		if (store != null)
		{
			IDvrStreamManager dvrManager = store.getDvrManager();
			if (dvrManager != null)
				delegate = dvrManager.getEncryptionDelegate();
		}
		
		return delegate;
	}	
	
	
	/**
	 * Converts a list of DvrManifestEntry entries to DvrMbrShiftedEntry entries.
	 * Will use the altManifestAligner (if it's non-null) to align the 
	 * entries based on the alignment values.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry altManifestAligner)
	{
		boolean debugLog = isMbrShiftDebug(appContext); 
				
		List<DvrMbrShiftedEntry> result = new ArrayList<DvrMbrShiftedEntry>();
			

		// entries must be non-null; an empty list returns an empty result without consulting the
		// aligner.
		int entryCount = entries.size();
		if (entryCount > 0)
		{
			// The first entry's type is used for every store lookup. The last entry's index bounds
			// the walk for the final aligner item.
			int entryType = entries.get(0).type;
			
			int lastEntryIndex = entries.get(entryCount-1).getIndex();
			
			// manifest alignment
			if (altManifestAligner != null)
			{

				// Without a request, filtering uses packet time against start 0, so almost every
				// entry passes.
				IDvrConstants.DvrTimeScale timeScaleToUse = IDvrConstants.DvrTimeScale.PACKET_TIME;
				long dvrStartTimeToCheck = 0;
				if (playlistRequest != null)
				{
					timeScaleToUse = playlistRequest.getTimeScale();
					dvrStartTimeToCheck = playlistRequest.getPlaylistStart();
				}
				
				// get the alignment items from the aligner
				List<DvrPlaylistAlignmentEntry.AlignerItem> primaryAlignerEntries = altManifestAligner.getStoreItems();

				// An array allows looking ahead to item i+1 to size each gap.
				DvrPlaylistAlignmentEntry.AlignerItem[] primaryAlignerEntriesArray = primaryAlignerEntries.toArray(new DvrPlaylistAlignmentEntry.AlignerItem[]{});
				if (debugLog)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					for (DvrPlaylistAlignmentEntry.AlignerItem primaryAlignerEntry : primaryAlignerEntriesArray)
					{
						logger.info(Base64.subSequence("", 65 + 3)+primaryAlignerEntry);
					}
				}

				
				if (primaryAlignerEntriesArray.length > 0)
				{
					
					for (int i=0; i<primaryAlignerEntriesArray.length; i++)
					{
						DvrPlaylistAlignmentEntry.AlignerItem primaryAlign = primaryAlignerEntriesArray[i];
						
						// Alternate items take the entry with the same index and type from the
						// alternate store. That entry is placed at the aligner's dvrStart with a
						// stop of dvrStart plus its duration, under the aligner's playlist index.
						if (primaryAlign.altEntry != null)
						{
							DvrMbrAlternateEntry altEntry = primaryAlign.altEntry;
							
							
							DvrManifestEntry entry = altEntry.store.getRecordedEntryByIndex(entryType, altEntry.entry.getIndex());
							if (entry == null)
							{
								// A missing alternate entry is logged and skipped, leaving no
								// entry at that playlist index.
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(842 / 214, ""), altEntry));
								continue;
							}

							boolean isValidEntryTime = isEntryWithinTimeScale(timeScaleToUse, dvrStartTimeToCheck, entry);
							
							if (!isValidEntryTime)
							{
								continue;
							}
							
							long dvrStart = primaryAlign.dvrStart;
							long dvrStop = dvrStart + entry.getDuration();
							
							// add to the new list we are building
							DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(altEntry.store, entry, primaryAlign.playlistIndex, dvrStart, dvrStop);
							result.add(shiftedEntry);
						}
						else
						{
							// For the last item, store indexes run from storeIndex up to but not
							// including lastEntryIndex. Example: storeIndex 10 and lastEntryIndex
							// 14 read 10 to 13. dvrStart advances only for kept entries, but
							// playlistIndex advances for every index, so filtered or missing
							// entries leave index gaps.
							if (i == (primaryAlignerEntriesArray.length-1))
							{
								// special handling for the last item in the list,
								// there is no next item to count against, so take
								// the store entries up to the last entry index.
								long dvrStart = primaryAlign.dvrStart;
								long playlistIndex = primaryAlign.playlistIndex;
								
								for (int j=(int)primaryAlign.storeIndex; j<lastEntryIndex; j++)
								{
									DvrManifestEntry entry = store.getRecordedEntryByIndex(entryType, j);
									if (entry != null)
									{
										boolean isValidEntryTime = isEntryWithinTimeScale(timeScaleToUse, dvrStartTimeToCheck, entry);
											
										if (isValidEntryTime)
										{
											long dvrStop = dvrStart + entry.getDuration(); 
											DvrMbrShiftedEntry payload = new DvrMbrShiftedEntry(store, entry, playlistIndex, dvrStart, dvrStop);
											// add this new entry to the list
											result.add(payload);
											
											dvrStart = dvrStop;
										}
									}
									
									playlistIndex++; 
								}
								
								playlistIndex++;
							}
							else
							{
								// doesn't match any alternate entries then
								// we just have to take the next items in the main entries list and
								// use those
								
								// figure out how many entries from this position until the next one
								long numberOfEntriesToFetch = (primaryAlignerEntriesArray[i+1].playlistIndex - primaryAlign.playlistIndex); 
								
								
								long dvrStart = primaryAlign.dvrStart;
								long playlistIndex = primaryAlign.playlistIndex;
								for (int j=0; j<numberOfEntriesToFetch; j++)
								{

									// A lookup exception is printed and the loop moves on. Because
									// the increment sits inside the try, that slot does not
									// advance playlistIndex.
									try {
										DvrManifestEntry entry = store.getRecordedEntryByIndex(entryType, (int) (primaryAlign.storeIndex + j));

										if (entry != null)
										{
											boolean isValidEntryTime = isEntryWithinTimeScale(timeScaleToUse, dvrStartTimeToCheck, entry);
											if (isValidEntryTime)
											{
												long dvrStop = dvrStart + entry.getDuration();
												DvrMbrShiftedEntry payload = new DvrMbrShiftedEntry(store, entry, playlistIndex, dvrStart, dvrStop);
												
												// add this new entry to the list
												result.add(payload);
												
												dvrStart = dvrStop;
											}
										}
										
										playlistIndex++;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}

				if (debugLog)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					for (DvrMbrShiftedEntry entryX : result)
					{
						logger.info(FileChunk.concat(46 + 12, "")+entryX);
					}
				}
				
				
			}
			else
			{
				// non-mbr case
				for (int i=0; i<entryCount; i++)
				{
					// Without an aligner, entries keep their own timecodes and index and are not
					// filtered by start time.
					DvrManifestEntry entry = entries.get(i);
					
					long dvrStart = entry.getStartTimecode();
					long dvrStop = entry.getStopTimecode();
					long playlistIndex = entry.getIndex();

					// create a shifted entry from the entry's own timecodes and index
					DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(store, entry, playlistIndex, dvrStart, dvrStop);
					result.add(shiftedEntry);
				}

			}
		}
		
		
		return result;
	}
	
	
	/**
	 * Entries ending before the check start by more than a tolerance are rejected. The tolerance
	 * is 100 for packet time and 1000 for UTC time; other time scales always pass. Example: check
	 * start 5000 with packetTime 4950 passes (5050 ≥ 5000), while 4850 fails (4950 < 5000).
	 */
	private final boolean isEntryWithinTimeScale(IDvrConstants.DvrTimeScale expectedTimeScale, long dvrStartTimeToCheck, DvrManifestEntry entry)
	{
		if (entry == null)
			return false;

		final long FUDGE_MILLIS = 100;

		boolean isValidEntryTime = true;

		if (expectedTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (entry.packetTime + FUDGE_MILLIS < dvrStartTimeToCheck)
				isValidEntryTime = false;
		}
		else if (expectedTimeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			final long FUDGE_UTC_TIME = FUDGE_MILLIS * 10;
			if (entry.utcTime + FUDGE_UTC_TIME < dvrStartTimeToCheck)
				isValidEntryTime = false;

		}
		
		return isValidEntryTime;
	}

	/**
	 * Looks up the alignment registered under the session's alignment id. Returns null when the
	 * session or its DVR info is absent.
	 */
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		if (httpSession == null)
			return null;
	
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;
		
		String playlistAlignId = dvrSessionInfo.getPlaylistAlignmentId();
		IDvrMbrPlaylistAlignment playlistAlignmentHandler = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignId);
		
		return playlistAlignmentHandler;
	}
	
	
	/**
	 * @param chunk
	 * @return null if the chunk is empty or the dvr header atom is not found.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		// The chunk's bytes must be non-null. The bytes are parsed into an atom tree, a named
		// parent atom is found, and inside it the UUID atom matching the DVR header GUID is
		// located and parsed.
		byte[] bytes = chunk.getBytes();
		if (bytes.length == 0)
			return null;
		
		AtomBytesToTree atomParser = new AtomBytesToTree();

		// bytesToAtoms is expected to return a tree even for unparseable bytes, since its result
		// is used directly.
		IAtom parentAtom = atomParser.bytesToAtoms(bytes).getAtom(FileChunk.concat(533 / 94, ""));
		if (parentAtom == null)
			return null;
		
		IAtom dvrAtom = parentAtom.getAtom(Base64.subSequence("", -51 - 24), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (dvrAtom == null)
			return null;

		
    	UUIDDvrHeaderData uuidData = AtomDetailParser.parseUUIDDvrHeader(dvrAtom);
		
		return uuidData;
	}

	
}
