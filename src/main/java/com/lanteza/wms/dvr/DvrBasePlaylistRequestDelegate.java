/*
 * Builds the default DVR playlist window, a start time and for recorded content also an end time,
 * from one DVR stream store or from a list of them. Each public entry point picks a time scale and
 * hands off to a live or a recorded builder, depending on whether the stores are live. Those
 * builders read the first and last manifest entries through helpers that return -1 when no time is
 * available. A -1 is never written into the request, so that bound is simply not set. When a DVR
 * property enables it, the finished request is logged at info level.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{
	private final static Class<DvrBasePlaylistRequestDelegate> loggerClass = DvrBasePlaylistRequestDelegate.class; 

	//
	// features specific to IDvrStreamStore
	//
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpstreamerContext, IDvrStreamStore dvrStreamStore, Map<String, String> urlParams)
	{
		// The single-store path always measures in DVR time; only the multi-store path picks a
		// scale through chooseTimeScale. The result is null when the store or its manifest is
		// null.
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore);

		// Logging runs after the request is built, so the logged request, including a null one, is
		// exactly what is returned.
		if (isPlaylistLogEnabled(httpstreamerContext))
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 59 + 43), FileChunk.concat(482 / 76, ""), dvrStreamStore.getContextStr(), playlistRequest));
		}
		
		return playlistRequest;
	}

	/**
	 * Reads a boolean DVR property with default false; getDvrProperties never returns null, so
	 * this works even without an app context or instance.
	 */
	private final boolean isPlaylistLogEnabled(IHTTPStreamerApplicationContext httpstreamerContext) 
	{
		return getDvrProperties(httpstreamerContext).getPropertyBoolean(FileChunk.concat(1279 / 186, ""), false );
	}	
	
	//
	// features for multistore useage 
	//
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpstreamerContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> urlParams)
	{
		// The time scale is chosen first because every start and end read later is taken in that
		// scale.
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(chooseTimeScale(dvrStreamStores), dvrStreamStores);

		if (isPlaylistLogEnabled(httpstreamerContext))
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", -54 - 8), FileChunk.concat(-17 - -26, ""), describeStores(dvrStreamStores), playlistRequest));
		}
		
		return playlistRequest;
	}
	
	/**
	 * Joins each store's context string with a fixed separator for the log line; an empty list
	 * yields an empty string.
	 */
	private final Object describeStores(List<IDvrStreamStore> dvrStreamStores) {
		String out = "";
		
		for(IDvrStreamStore store : dvrStreamStores)
			out += store.getContextStr() + FileChunk.concat(1227 / 184, "");
		
		return out + "";
	}

	//
	// implementation for single store 
	//
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore dvrStreamStore)
	{
		// A null store gives a null request rather than an empty one, so callers must handle null.
		if (dvrStreamStore == null)
			return null;
		
		// Live stores get only a start bound; recorded stores also get an end bound taken from the
		// last recorded entry.
		if (isStoreLive(dvrStreamStore))
			return getDefaultLivePlaylistRequest(timeScale, dvrStreamStore);
		else
			return getDefaultRecordedPlaylistRequest(timeScale, dvrStreamStore); 
	}	
	
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return null;
		
		// The entry type decides which manifest entries are consulted for the first-entry lookup.
		int firstEntryType = chooseManifestType(dvrStreamStore);
		
		IDvrManifest manifest = dvrStreamStore.getManifest();
		if (manifest == null)
			return null;
		
		long playlistStart = getFirstEntryTime(timeScale, firstEntryType, manifest);
		
		DvrPlaylistRequest playlistRequest =  new DvrPlaylistRequest(timeScale);

		// -1 means the manifest had no first entry of that type, so no start is set.
		if (playlistStart != -1L)
			playlistRequest.setPlaylistStart(playlistStart);
		
		return playlistRequest;
	}		
	
	
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return null;
		
		int firstEntryType = chooseManifestType(dvrStreamStore);

		IDvrManifest manifest = dvrStreamStore.getManifest();
		if (manifest == null)
			return null;
		
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(timeScale);
		
		long playlistStart;
		long playlistEnd;
		
		playlistStart = getFirstEntryTime(timeScale, firstEntryType, manifest);
		// The end is read with getLastRecordedEntry, using the same entry type as the start.
		playlistEnd = getLastEntryEnd(timeScale, firstEntryType, manifest);
		
		if (playlistStart != -1L)
			playlistRequest.setPlaylistStart(playlistStart);

		if (playlistEnd != -1L)
			playlistRequest.setPlaylistEnd(playlistEnd);
		
		return playlistRequest;
	}		
	
	protected int chooseManifestType(IDvrStreamStore dvrStreamStore)
	{
		// audio-only stores use manifest type 8, everything else type 9
		int manifestType = IVHost.CONTENTTYPE_VIDEO;
		// A null store, or one with both or neither of audio and video, stays at the video type;
		// only audio without video switches.
		if (dvrStreamStore != null && !dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			manifestType = IVHost.CONTENTTYPE_AUDIO;
		
		return manifestType;
	}		

	protected boolean isStoreLive(IDvrStreamStore dvrStreamStore)
	{
		// A null store counts as live, so in areStoresLive it never makes a list non-live.
		if (dvrStreamStore == null)
			return true;
		
		return dvrStreamStore.isLive();
	}
	
	//
	// functionality for multiple stores 
	//
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> dvrStreamStores)
	{
		if (CollectionUtils.isEmpty(dvrStreamStores))
			return null;
		
		// The list takes the live path only when every store is live; one recorded store sends the
		// whole list down the recorded path, which also sets an end bound.
		if (areStoresLive(dvrStreamStores))
			return getDefaultLivePlaylistRequest(timeScale, dvrStreamStores);
		else
			return getDefaultRecordedPlaylistRequest(timeScale, dvrStreamStores);
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale,	List<IDvrStreamStore> dvrStreamStores)
	{
		if (CollectionUtils.isEmpty(dvrStreamStores))
			return null;
		
		int manifestEntryType = chooseManifestType(dvrStreamStores);

		// getEarliestStart takes the minimum start across stores in the chosen scale, so the
		// window begins with the store that starts first.
		long playlistStart = getEarliestStart(timeScale, dvrStreamStores, manifestEntryType);
		
		DvrPlaylistRequest playlistRequest =  new DvrPlaylistRequest();
		playlistRequest.setTimeScale(timeScale);

		if (playlistStart != -1L)
			playlistRequest.setPlaylistStart(playlistStart);

		return playlistRequest;		
	}
	
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> dvrStreamStores)
	{
		if (CollectionUtils.isEmpty(dvrStreamStores))
			return null;
		
		boolean hasRecordedEntries = hasRecordedEntries(dvrStreamStores);
		if (!hasRecordedEntries)
			return null;
		
		DvrPlaylistRequest playlistRequest =  new DvrPlaylistRequest();
		
		int manifestEntryType = chooseManifestType(dvrStreamStores);
		
		long playlistStart = getEarliestStart(timeScale, dvrStreamStores, manifestEntryType);
		// The window spans from the earliest start to the latest end over all stores; for example,
		// stores spanning 100–400 and 250–900 give start 100 and end 900.
		long playlistEnd = getLatestEnd(timeScale, dvrStreamStores, manifestEntryType);

		if (playlistStart != -1L)
			playlistRequest.setPlaylistStart(playlistStart);

		if (playlistEnd != -1L)
			playlistRequest.setPlaylistEnd(playlistEnd);

		playlistRequest.setTimeScale(timeScale);

		return playlistRequest;
	}

	/**
	 * Defaults to packet time and switches to UTC time as soon as any non-null store fails
	 * DvrMbrUtils.arePacketTimesIncreasing. Once switched it never switches back. Null stores are
	 * skipped, and an empty list keeps packet time.
	 */
	protected IDvrConstants.DvrTimeScale chooseTimeScale(List<IDvrStreamStore> dvrStreamStores) {
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		
		for(IDvrStreamStore store : dvrStreamStores)
		{
			if (store == null)
				continue;
			
			if (DvrMbrUtils.arePacketTimesIncreasing(store))
				continue;
			
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		
		return timeScale;
	}	
	
	/**
	 * Returns true only if every store reports at least one live manifest entry; the first store
	 * that does not ends the scan with false.
	 */
	private final boolean hasRecordedEntries(List<IDvrStreamStore> dvrStreamStores) {		
		if (CollectionUtils.isEmpty(dvrStreamStores))
			return false;
		
		boolean hasRecordedEntries = true;
		
		for(IDvrStreamStore store : dvrStreamStores)
		{
			if (!hasLiveEntries(store)) 
			{
				hasRecordedEntries = false;
				break;
			}
		}				
		return hasRecordedEntries;
	}	
	
	/**
	 * A null store or a null manifest gives false; otherwise the manifest is queried with the
	 * store's own manifest type, and any count above zero gives true.
	 */
	private final boolean hasLiveEntries(IDvrStreamStore o) {
		if (o == null)
			return false;
		
		IDvrManifest manifest = o.getManifest();
		if (manifest == null)
			return false;
		
		return manifest.getNumberLiveEntries(chooseManifestType(o), 0L) > 0;
	}

	/**
	 * An empty or null list counts as not live; otherwise the first non-live store ends the scan.
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> dvrStreamStores)
	{
		if (CollectionUtils.isEmpty(dvrStreamStores))
			return false;
		
		boolean areStoresLive = true;
		
		for(IDvrStreamStore store : dvrStreamStores)
		{
			if (!isStoreLive(store))
			{
				areStoresLive = false;
				break;
			}
		}
		
		return areStoresLive;
	}

	protected int chooseManifestType(List<IDvrStreamStore> dvrStreamStores)
	{
		int manifestType = IVHost.CONTENTTYPE_VIDEO;
		
		if (CollectionUtils.isEmpty(dvrStreamStores))
			return manifestType;
			
		for(IDvrStreamStore o : dvrStreamStores)
		{
			manifestType = chooseManifestType(o);
			
			if (!o.hasVideo() && o.hasAudio())
				manifestType = IVHost.CONTENTTYPE_AUDIO;
		}
		return manifestType;
	}
	
	
	
	//
	// utility methods 
	//
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		// Starts from an empty property set and returns a fresh one whenever the context, its app
		// instance or its DVR properties are missing, so callers can read properties without null
		// checks.
		WMSProperties dvrProperties = new WMSProperties();
		if (appContext == null)
			return dvrProperties;

		IApplicationInstance appInstance =appContext.getAppInstance();
		if (appInstance == null)
			return dvrProperties;
		
		dvrProperties = appInstance.getDvrProperties();
		if (dvrProperties == null)
			return new WMSProperties();
		
		return dvrProperties;
	}
	
	/**
	 * Reads the start of the manifest's first entry of the given type in the requested scale: the
	 * DVR start timecode, the UTC start or the packet start. The result is -1 when the manifest or
	 * the entry is missing.
	 */
	private final long getFirstEntryTime(IDvrConstants.DvrTimeScale timeScale, int firstEntryType, IDvrManifest manifest) {		

		long startTime = -1L;
		
		if (manifest != null)
		{
			DvrManifestEntry firstEntry = manifest.getFirstEntry(firstEntryType);
	
			if (firstEntry != null)
			{
				switch(timeScale)
				{
					case DVR_TIME:
						startTime = firstEntry.getStartTimecode();
						break;
					case UTC_TIME:
						startTime = firstEntry.getUtcStartTime();
						break;
					case PACKET_TIME:
						startTime = firstEntry.getPacketStartTime();
						break;
				}
			}
		}
		
		return startTime;
	}

	/**
	 * Mirrors getFirstEntryTime for the end of the last recorded entry. DVR time has its own stop
	 * timecode, while UTC and packet times add the duration to the start; for example, a UTC start
	 * of 60000 with duration 4000 ends at 64000.
	 */
	private final long getLastEntryEnd(IDvrConstants.DvrTimeScale timeScale, int lastEntryType, IDvrManifest manifest) {		
		
		long endTime = -1L;
		
		if (manifest != null)
		{
			DvrManifestEntry jLastEntry = manifest.getLastRecordedEntry(lastEntryType);
			if (jLastEntry != null)
			{
				switch(timeScale)
				{
					case DVR_TIME:
						endTime = jLastEntry.getStopTimecode();
						break;
					case UTC_TIME:
						endTime = jLastEntry.getUtcStartTime() + jLastEntry.getDuration();
						break;
					case PACKET_TIME:
						endTime = jLastEntry.getPacketStartTime() + jLastEntry.getDuration();
						break;
				}
			}
		}
		
		return endTime;
	}

	/**
	 * Skips stores with no manifest or no start and keeps the minimum of the rest; for example,
	 * starts 500, -1 and 300 give 300. The result is -1 only when no store has a start.
	 */
	private final long getEarliestStart(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> dvrStreamStores, int manifestEntryType) {
		long earliestStart = -1;

		for(IDvrStreamStore o : dvrStreamStores)
		{
			IDvrManifest manifest = o.getManifest();
			if (manifest == null)
				continue;

			long thisStart = getFirstEntryTime(timeScale, manifestEntryType, manifest);
			
			if (thisStart == -1L)
				continue;
			
			if (earliestStart == -1)
				earliestStart = thisStart;
			else			
				earliestStart = Math.min(earliestStart, thisStart);
		}
		
		return earliestStart;
	}
	
	/**
	 * Same as getEarliestStart but keeps the maximum end; if no store yields an end the result
	 * stays -1 and the caller sets no end.
	 */
	private final long getLatestEnd(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> dvrStreamStores, int manifestEntryType) {
		long latestEnd = -1;

		for(IDvrStreamStore o : dvrStreamStores)
		{
			IDvrManifest manifest = o.getManifest();
			if (manifest == null)
				continue;

			long thisEnd = getLastEntryEnd(timeScale, manifestEntryType, manifest);
			
			if (thisEnd == -1L)
				continue;
			
			if (latestEnd == -1)
				latestEnd = thisEnd;
			else			
				latestEnd = Math.max(latestEnd, thisEnd);
		}
		
		return latestEnd;
	}
	
}
