/*
 * Abstract per-stream DVR store that checks incoming audio, video and data chunks, maps their
 * packet timecodes onto one continuous DVR timeline through a DvrTimeMapper, writes each chunk as
 * a file artifact plus an optional in-memory copy, and hands the resulting manifest entries to the
 * owning stream manager. Reads look up a manifest entry first, then fetch the chunk from the
 * memory cache, the subclass's own store, an optional media cache reader and finally the repeater
 * origins over HTTP. init must run before anything else: it builds the merged properties, storage,
 * cache, packet converter, purge controller, chunker and manifest in that order, and only then
 * seeds the time mapper from the manifest's end. The recording flags gate storeChunks and
 * storeOnMetadata, and chunk listeners are called before and after each add and purge, working
 * from a copied list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Every logger in this class is obtained for this class, so all store messages share one
	 * logger category.
	 */
	private final static Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

	/**
	 * These three flags stay false until initProperties reads them: logStateChanges gates
	 * logStateEvent, logRetrievals gates the per-source and per-lookup info lines, and
	 * logFailedRetrievals gates logFailedRetrieval when every source misses.
	 */
	private boolean logStateChanges = false;
	private boolean logRetrievals = false;
	private boolean logFailedRetrievals = false;

	/**
	 * Turns packet holders into DvrChunk objects; when it is null, each store method gets no chunk
	 * and returns null.
	 */
	protected IDvrPacketConverter packetConverter;
	/**
	 * Created at the end of init, so it is null before then; resetTimeMap checks for that, while
	 * storeChunks assumes init has run.
	 */
	private DvrTimeMapper timeMapper;

	/**
	 * Limit, in packet-timecode units (milliseconds, as buildChunkFileName treats them), on the
	 * gap between audio and video start times and on how much longer the audio chunk may be than
	 * the video chunk; data-versus-media gaps beyond it only warn.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * A chunk longer than this (default 120000 ms, two minutes) or not longer than zero makes
	 * storeChunks reject the whole call.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	protected boolean logInvalidChunkDetails = false;
	/**
	 * Cap on how many invalid chunks are dumped in detail; a cap of 0 means no limit. The counter
	 * below is never reset, so the cap covers the whole life of the store.
	 */
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	protected boolean logValidChunkDetails = false;
	/**
	 * Same cap rule as for invalid chunks: 0 removes the limit and the counter runs for the
	 * store's lifetime.
	 */
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;

	/**
	 * A gap between a channel's expected and actual packet time larger than this remaps the
	 * timeline; a gap larger than packetDeltaToNotify also tells the manager through
	 * notifyTimeReset. With both at 200, a 150 ms gap does neither and a 250 ms gap does both.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	protected int packetDeltaToNotify = 200;
	/**
	 * 30 * 60 * 60 = 108000 seconds; initProperties can override it, and the base
	 * stopIfMaximumRecordingReached hook that runs after each stored set does nothing with it.
	 */
	protected long maxRecordingLengthSeconds = 30 * 60 * 60;	// default 30 hours
	
	/**
	 * Created only when a delegate class is configured; when present, determineUtcTimes lets it
	 * replace the reference UTC time.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
	
	/**
	 * Values put here before init take precedence over the manager's properties, because
	 * initProperties layers them on top.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;
	/**
	 * Size in seconds (default 600, ten minutes) of the time groups the chunker uses to pick each
	 * artifact's parent container.
	 */
	protected int chunkGroupingSeconds = 10 * 60;
	/**
	 * initProperties replaces this with the configured property before initChunkCaching passes it
	 * to DvrMemoryCacheFactory.
	 */
	protected String chunkMemoryCacheClass = Base64.subSequence("", -62 - -35);
	protected String purgeControlClass = FileChunk.concat(-14 - 1, "");
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;
	
	/**
	 * canRecord, canPlay and hasEncryption are capability flags; each setter refreshes the
	 * manifest so it reflects the new value.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	
	/**
	 * Recording state: storeChunks and storeOnMetadata accept data only when canRecord is set,
	 * isRecording is true and isRecordingPaused is false.
	 */
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;

	protected boolean isManifestLoaded = false;
	/**
	 * Built in init from the manager's context string plus the stream name, and used as the prefix
	 * of every log line.
	 */
	protected String contextString = "";
	
	/**
	 * Guarded by its own monitor rather than the store's, so listeners can register while a store
	 * or purge holds the store lock.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	/**
	 * Packet time at which the next chunk of each channel should start: its start plus its
	 * duration. -1 means no chunk seen yet, which forces a time reset on the first chunk. Example:
	 * a chunk at 10000 lasting 2000 expects 12000, and a following chunk at 12150 differs by 150,
	 * so no reset.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;
	
	/**
	 * May be null when no cache is configured; every use checks for that.
	 */
	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;
	
	/**
	 * Origin from which repeater and media cache lookups derive their URLs; initProperties takes
	 * it from the DVR application context, or else from the application instance.
	 */
	protected String repeaterChunkOriginUrl;

	/**
	 * One-shot warning flags: once set they are never cleared, so each kind of miss warning is
	 * logged at most once per store.
	 */
	private boolean repeaterWarningLogged = false;
	private boolean mediaCacheWarningLogged = false;
	
	/**
	 * UTC selection: preferPacketUtc takes the reference time from audio when audio is present,
	 * and useAmfUtcTime swaps in the UTC carried by the first AMF packet. mediaCacheEnabled turns
	 * on the media cache step of retrieveChunk.
	 */
	private boolean preferPacketUtc = true;
	private boolean useAmfUtcTime = false;
	private boolean mediaCacheEnabled = false;
	private String readerClassName = Base64.subSequence("", 91 + 78);
	
	/**
	 * Per-store name parts for the HTTP packagers; the two strings stay empty unless their
	 * random-name property is enabled.
	 */
	String cupertinoMediaName = FileChunk.concat(96 - 82, "");
	String smoothRandomString = "";
	String sanJoseRandomString = "";
	
	/**
	 * Starts from the manager's storage window and can be overridden per store in initProperties.
	 */
	protected int dvrWindowSeconds = 0;

	/**
	 * Only stores the manager and name; the store is unusable until init runs.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}
	
	/**
	 * Runs under the store lock so that no store or read call can see a half-built store.
	 */
	public void init()
	{
		synchronized (this)
		{
			// Set first so every log line produced while initializing already carries the stream
			// context.
			contextString = dvrManager.getContextStr() + "" + streamName;
			logStateEvent(FileChunk.concat(81 + 83, ""));
			// Properties must be merged before the steps below read the grouping size, cache class
			// and converter settings.
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
						
			// Built after initProperties so it receives the configured grouping size rather than
			// the field default.
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
			createManifest();
			
			// The manifest is created just above, so a store reopened over an existing recording
			// resumes its timeline at the largest DVR time already recorded, not at 0.
			long nextDvrTime = getNextDvrTimeFromManifest();
		
			timeMapper = new DvrTimeMapper(nextDvrTime);
		}
	}
	
	/**
	 * Initializes the DvrStreamStore's artifacts storages.
	 */
	protected abstract void initializeStorageSystem();

	/**
	 * initializes the purge controller.
	 */
	protected abstract void initPurgeController();

	protected void initPacketConverter()
	{
		packetConverter = new DvrPacketConverter();
	}

	protected void initChunkCaching()
	{
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}
	
	/**
	 * initializes properties.  does not alter native properties from the DvrStreamManager
	 */
	protected void initProperties()
	{
		// Merges settings without altering the manager's properties: a copy of the values set on
		// this store is taken, the store's set is cleared and refilled from the manager, and the
		// copy is laid back on top. Example: the manager sets a key to 600 and the store had set
		// it to 300, so the result is 300.
		DvrApplicationContext applicationContext = getApplicationContext();

        WMSProperties properties = new WMSProperties();
        properties.putAll(this.properties);
        this.properties.clear();
        
        this.properties.putAll(dvrManager.getProperties());
        this.properties.putAll(properties);
        
		// Each value falls back to the current field default when the property is absent.
		chunkGroupingSeconds = this.properties.getPropertyInt(Base64.subSequence("", 114 + 37), 600);
		allowableAVPacketDelta = this.properties.getPropertyInt(Base64.subSequence("", 21 * 3), 2 * 1000);
		allowableMaximumChunkDuration = this.properties.getPropertyInt(Base64.subSequence("", 21 * 33), 2 * 60 * 1000);
		packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(FileChunk.concat(82 - 17, ""), 200);
		packetDeltaToNotify = this.properties.getPropertyInt(Base64.subSequence("", 88 - 85), 200);
		
		maxInvalidChunksLogged = this.properties.getPropertyInt(FileChunk.concat(19 * 47, ""), 10);
		logInvalidChunkDetails = this.properties.getPropertyBoolean(Base64.subSequence("", 578 / 147), this.logInvalidChunkDetails);
		String invalidChunkStreamsAllowed = this.properties.getPropertyStr(FileChunk.concat(71 + 50, ""), null);
		// With a stream filter configured, detailed invalid-chunk logging stays on only for stream
		// base names that equal or match it.
		if (logInvalidChunkDetails && !StringUtils.isEmpty(invalidChunkStreamsAllowed))
		{
			logInvalidChunkDetails = isStreamNameAllowed(dvrManager.getStreamBaseName(), invalidChunkStreamsAllowed);
		}
		
		maxValidChunksLogged = this.properties.getPropertyInt(FileChunk.concat(59 * 29, ""), 10);
		logValidChunkDetails = this.properties.getPropertyBoolean(Base64.subSequence("", -48 - -41), this.logValidChunkDetails);
		String vailidChunkStreamsAllowed = this.properties.getPropertyStr(FileChunk.concat(99 - 69, ""), null);
		// Same filtering as for invalid chunks, applied to detailed valid-chunk logging.
		if (logValidChunkDetails && !StringUtils.isEmpty(vailidChunkStreamsAllowed))
		{
			logValidChunkDetails = isStreamNameAllowed(dvrManager.getStreamBaseName(), vailidChunkStreamsAllowed);
		}
		
		repeaterChunkOriginUrl = applicationContext.getRepeaterChunkOriginUrl();
		// An absent or empty origin in the application context falls back to the application
		// instance's repeater origin.
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
			
		// Read here because initChunkCaching and the manifest setup run later in init and use
		// these class names.
		chunkMemoryCacheClass = this.properties.getPropertyStr(Base64.subSequence("", 15 * 19), "");
		manifestPersisterClass = this.properties.getPropertyStr(Base64.subSequence("", 168 / 46), "");
		
		preferPacketUtc = this.properties.getPropertyBoolean(FileChunk.concat(43 * 17, ""), preferPacketUtc);
		useAmfUtcTime = this.properties.getPropertyBoolean(Base64.subSequence("", 72 + 66), useAmfUtcTime);
		String utcDelegateClass = this.properties.getPropertyStr(FileChunk.concat(125 + 102, ""), "");
		// Without a configured delegate class, utcDelegate keeps its previous value, which is null
		// on a fresh store.
		if (!StringUtils.isEmpty(utcDelegateClass))
		{
			utcDelegate =  DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		}
		
		mediaCacheEnabled = this.properties.getPropertyBoolean(Base64.subSequence("", -12 - -11), mediaCacheEnabled);
		readerClassName = this.properties.getPropertyStr(Base64.subSequence("", -54 - -7), readerClassName);
		
		logStateChanges = this.properties.getPropertyBoolean(FileChunk.concat(23 * 51, ""), logStateChanges);
		logRetrievals = this.properties.getPropertyBoolean(FileChunk.concat(21 * 5, ""), logRetrievals);
		logFailedRetrievals = this.properties.getPropertyBoolean(Base64.subSequence("", -31 + 89), logFailedRetrievals);
		
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		// The property wins over the manager's storage window; without it the manager's value is
		// kept.
		dvrWindowSeconds = this.properties.getPropertyInt(Base64.subSequence("", 902 / 130), dvrWindowSeconds);
		maxRecordingLengthSeconds = this.properties.getPropertyLong(FileChunk.concat(25 * 15, ""), maxRecordingLengthSeconds);
		
		// cupertino media stream name
		boolean randomMediaNameEnabled = this.properties.getPropertyBoolean(FileChunk.concat(13 * 33, ""), false);
		// Each enabled random name is a fixed prefix followed by 8 random characters, drawn once
		// per init, so it stays stable for the life of the store.
		if (randomMediaNameEnabled)
			cupertinoMediaName = Base64.subSequence("", 881 / 233) + HTTPStreamerUtils.getRandomString(8);
		
		// smooth 
		boolean randomSmoothStringEnabled = this.properties.getPropertyBoolean(Base64.subSequence("", 499 / 147), false);
		if (randomSmoothStringEnabled)
			smoothRandomString = FileChunk.concat(19 * 11, "") + HTTPStreamerUtils.getRandomString(8) + "";	
		
		// San Jose 
		boolean sanJoseEnabled = this.properties.getPropertyBoolean(Base64.subSequence("", 45 - 8), false);
		if (sanJoseEnabled)
			sanJoseRandomString = Base64.subSequence("", 61 * 53) + HTTPStreamerUtils.getRandomString(8);	
		
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		// Logged at info whenever an origin exists, whether or not repeater retrieval is ever
		// used.
		if (repeaterChunkOriginUrl != null)
			logger.info(String.format(Base64.subSequence("", -30 - 31), Base64.subSequence("", 33 * 35), getContextStr(), repeaterChunkOriginUrl));

		
		// The summary of settings is built only when info logging is on, to avoid formatting the
		// strings for nothing.
		if (logger.isInfoEnabled())
		{
			List<String> selectedSettings = new ArrayList<String>();
			selectedSettings.add(String.format(Base64.subSequence("", 9 * 33), FileChunk.concat(51 * 21, ""), chunkGroupingSeconds));
			selectedSettings.add(String.format(Base64.subSequence("", 1033 / 209), FileChunk.concat(113 / 37, ""), allowableAVPacketDelta));
			selectedSettings.add(String.format(FileChunk.concat(1126 / 172, ""), FileChunk.concat(1150 / 176, ""), packetDeltaToTriggerTimeReset));
			selectedSettings.add(String.format(FileChunk.concat(251 / 50, ""), Base64.subSequence("", 27 * 37), packetDeltaToNotify));
			if (randomMediaNameEnabled)
				selectedSettings.add(String.format(Base64.subSequence("", 49 * 17), cupertinoMediaName));
			if (randomSmoothStringEnabled)
				selectedSettings.add(String.format(FileChunk.concat(91 + 22, ""), smoothRandomString));
			if (sanJoseEnabled)
				selectedSettings.add(String.format(Base64.subSequence("", 57 + 58), sanJoseRandomString));
			logger.info(String.format(FileChunk.concat(58 + 68, ""), FileChunk.concat(544 / 158, ""), getContextStr(), selectedSettings));				
		}
	}
	
	
	/**
	 * Checks whether the stream base name equals or matches the given pattern; an empty pattern allows every name.
	 */
	private final boolean isStreamNameAllowed(String basename, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;
		
		if (pattern.equals(basename))
			return true;
		
		try
		{
			if (basename.matches(pattern))
				return true;
		}
		catch(Exception e)
		{
			;
		}
			
		return false;
	}
	
	/**
	 * Without an application instance an empty context is returned, so initProperties can still
	 * read a repeater origin from it.
	 */
	private final DvrApplicationContext getApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		
		if (appInstance == null)
			return new DvrApplicationContext(null);
		else
			return appInstance.getDvrApplicationContext();
	}
	
	public void shutdown()
	{
	}

	/**
	 * Returns the larger of the audio and video channel DVR times, or 0 when there is no manifest
	 * or neither channel exists; the data channel is not considered. Example: audio at 5000 and
	 * video at 4980 gives 5000.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long largestDvrTimeSoFar = 0;
		long vDvrTime = 0;
		long aDvrTime = 0;

		if (manifest != null)
		{
			DvrChannelManifest aChannel = manifest.getManifestChannel(IVHost.CONTENTTYPE_AUDIO);
			if (aChannel != null)
				aDvrTime = aChannel.getDvrTime();
			
			DvrChannelManifest vChannel = manifest.getManifestChannel(IVHost.CONTENTTYPE_VIDEO);
			if (vChannel != null)
				vDvrTime = vChannel.getDvrTime();
		}
		
		largestDvrTimeSoFar = vDvrTime;
		if (aDvrTime > largestDvrTimeSoFar)
			largestDvrTimeSoFar = aDvrTime;
		
		return largestDvrTimeSoFar;  
	}
	

	/**
	 * creates a manifest for {@link #manifest}.
	 */
	public abstract void createManifest();

	
	/**
	 * Normalizes {@code streamName} so that it can then be fed into a storage provider.
	 * @param streamName the streamName to normalize
	 * @return the normalized streamName
	 */
	protected String normalizeStreamName(String streamName)
	{
		// Removes every match of a fixed regular expression from the name; what remains is what
		// the storage provider receives.
		return streamName.replaceAll(Base64.subSequence("", 47 * 13), "");
	}
	
	
	/**
	 * The has* queries all answer false before createManifest has set the manifest.
	 */
	public boolean hasVideo()
	{
		if (manifest != null)
			return manifest.hasVideo();
		
		return false;
	}
	
	public boolean hasAudio()
	{
		if (manifest != null)
			return manifest.hasAudio();
		
		return false;
	}

	public boolean hasData()
	{
		if (manifest != null)
			return manifest.hasData();
		
		return false;
	}
	
	public boolean hasOnMetadata()
	{
		if (manifest != null)
			return manifest.hasOnMetadata();
		
		return false;
	}
	
	public boolean canRecord()
	{
		return canRecord;
	}

	/**
	 * Refused with a warning while recording, so capability cannot change mid-recording; the
	 * manifest must exist, which init ensures. Unlike the recording transitions, it does not
	 * notify the manager of a state change.
	 */
	public void setCanRecord(boolean canRecord)
	{
		if (!isRecording())
		{
			this.canRecord = canRecord;
			manifest.refreshManifest();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 2 + 85), FileChunk.concat(86 + 27, ""),
					getContextStr()));
		}
		logStateEvent(Base64.subSequence("", 63 * 9));
	}
	
	public boolean canPlay()
	{
		return canPlay;
	}
	
	/**
	 * Allowed in any recording state.
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
		manifest.refreshManifest();
		logStateEvent(FileChunk.concat(56 - -34, ""));
	}

	public boolean hasEncryption()
	{
		return hasEncryption;
	}
	
	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();
		logStateEvent(FileChunk.concat(175 / 49, ""));
	}
	
	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}
	
	public boolean isRecording()
	{
		return isRecording;
	}

	public boolean isLive()
	{
		return isLive;
	}
	
	public boolean isLoaded()
	{
		return isManifestLoaded;
	}

	/**
	 * Succeeds only when recording is allowed and not already running; it also marks the stream
	 * live and sends the manager a snapshot of the flags. Both refusal paths warn and return
	 * false.
	 */
	public boolean startRecording()
	{
		boolean success = false;		
		if (canRecord() && !isRecording())
		{
			isRecording = true;
			isLive = true;
			notifyStateChange();
			success = true;
		}
		else if (!canRecord())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", -3 - -1),
					Base64.subSequence("", 5 * 29), getContextStr()));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 37 - 43),
					FileChunk.concat(-7 - -46, ""), getContextStr()));
		}
		
		logStateEvent(FileChunk.concat(-40 - -52, ""));
		return success;
	}
	
	/**
	 * Sends the manager a snapshot of the five state flags for this stream.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		dvrManager.stateChange(streamName, state);
	}

	/**
	 * Does not require isRecording. Pausing also realigns the time mapper's next DVR time with the
	 * manifest's end, so chunks after resume continue the recorded timeline.
	 */
	public boolean pauseRecording()
	{		
		boolean success = false;
		if (!isRecordingPaused())
		{
			isRecordingPaused = true;
			notifyStateChange();
			resetTimeMap();
			success = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(776 / 114, ""), 
					Base64.subSequence("", 2 + 4), getContextStr()));
		}
		
		logStateEvent(FileChunk.concat(45 * 19, ""));
		return success;
	}
	
	/**
	 * Only clears the pause flag. The expected packet times are left as they were, so a packet gap
	 * spanning the pause is caught by the threshold checks in storeChunks and remaps the timeline.
	 */
	public boolean resumeRecording()
	{
		boolean success = false;
		if (isRecordingPaused())
		{
			isRecordingPaused = false;
			notifyStateChange();
			success = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 13 - -35),
					FileChunk.concat(566 / 120, ""), getContextStr()));
		}			
		
		logStateEvent(Base64.subSequence("", 17 - 10));
		return success;
	}

	/**
	 * Clears pause, recording and live together, so a later startRecording begins unpaused.
	 */
	public boolean stopRecording()
	{
		boolean success = false;
		if (isRecording())
		{
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			notifyStateChange();
			success = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", -24 - 43), 
					Base64.subSequence("", 33 * 33), getContextStr()));
		}
		
		logStateEvent(Base64.subSequence("", 45 - -20));
		return success;
	}

	
	public void start()
	{
	}
	
	/**
	 * Realigns the time mapper under the store lock, excluding concurrent storeChunks calls.
	 */
	public void reset()
	{
		synchronized (this)
		{
			resetTimeMap();
		}
	}

	/**
	 * Stores one aligned set of video, audio and data chunks, any of which may be null. It returns
	 * the chunk index all three share (the manifest's next index), or -1 when not recording, when
	 * the set fails validation, or when a mapped DVR time is negative. Entries built here go to
	 * the manager only after the lock is released.
	 */
	public long storeChunks(int vDuration, DvrPacketHolder vPacketHolder,
			int aDuration, DvrPacketHolder aPacketHolder,
			int dDuration, DvrPacketHolder dPacketHolder)
	{
		boolean invalidChunk = false, needTimeReset = false, notifyTimeReset = false;
		long dvrTime = 0, packetTime = 0;
		TimeMapRecord newTimemapRecord = null;
		
		List<DvrManifestEntry> newEntries = new ArrayList<DvrManifestEntry>();
		
		// Outside recording state nothing is validated or stored; the call is logged and returns
		// -1.
		if (canRecord() && isRecording() && !isRecordingPaused())
		{
			long lastTimecode = -1;
			int nextIndex;
			synchronized (this)
			{
				long vPacketTime = 0, aPacketTime = 0, dPacketTime = 0;
				if (aPacketHolder != null)
					aPacketTime = aPacketHolder.getPacketTimecode();
				if (vPacketHolder != null)
					vPacketTime = vPacketHolder.getPacketTimecode();
				if (dPacketHolder != null)
					dPacketTime = dPacketHolder.getPacketTimecode();
				
				// UTC times are worked out before validation, from the packet times as they
				// arrive, before the data time is realigned below.
				DvrRelatedTimecodes utcTimecodes = determineUtcTimes(aPacketHolder, vPacketHolder, dPacketHolder);
				
				// Each present channel needs a duration in the range 1 to
				// allowableMaximumChunkDuration; any failure marks the whole set invalid rather
				// than dropping one channel.
				if (vPacketHolder != null && vDuration <= 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 106 + 90), FileChunk.concat(29 * 49, ""), getContextStr(), vDuration));
					invalidChunk = true;
				}
				
				if (aPacketHolder != null && aDuration <= 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(74 + 4, ""), FileChunk.concat(85 - 49, ""), getContextStr(), aDuration));
					invalidChunk = true;
				}
						
				if (vPacketHolder != null && vDuration > allowableMaximumChunkDuration)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(5 * 15, ""), FileChunk.concat(-13 - 37, ""), getContextStr(), vDuration, allowableMaximumChunkDuration));
					invalidChunk = true;
				}
				
				if (aPacketHolder != null && aDuration > allowableMaximumChunkDuration)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", -48 - -54), FileChunk.concat(27 * 55, ""), getContextStr(), aDuration, allowableMaximumChunkDuration));
					invalidChunk = true;
				}
				
				if (aPacketHolder != null && vPacketHolder != null)
				{					
					// With both channels present, start times differing by more than the allowed
					// gap invalidate the set; otherwise the signed audio-minus-video duration is
					// checked. Example: audio at 10000 and video at 10500 pass (gap 500); audio
					// 6000 long and video 3000 long then fail (3000 > 2000), while a longer video
					// never fails this check.
					long delta = Math.abs(aPacketTime - vPacketTime);
					if (delta > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(5 + 37, ""), Base64.subSequence("", 19 + 7), getContextStr(), delta, allowableAVPacketDelta, aPacketTime, vPacketTime));
						invalidChunk = true;
					}
					else
					{
						long diffInDurations = aDuration - vDuration;
						if (diffInDurations > allowableAVPacketDelta)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(15 * 43, ""), FileChunk.concat(121 - 59, ""), getContextStr(), diffInDurations, allowableAVPacketDelta, aDuration, vDuration));
							invalidChunk = true;
						}
					}
				}
				
				if (invalidChunk)
				{
					// A maximum of 0 turns off the cap on detailed dumps.
					if (logInvalidChunkDetails && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0))
					{
						numInvalidChunksLogged++;
						logChunk(Level.WARN, Base64.subSequence("", 660 / 111), vDuration, vPacketHolder, aDuration, aPacketHolder, dDuration, dPacketHolder);
					}
					// Returns before any time mapping, expected-time update or entry creation, so
					// a rejected set leaves the timeline untouched.
					return -1L;
				}
				
				if (logValidChunkDetails)
				{
					if (numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0)
					{
						numValidChunksLogged++;
						logChunk(Level.INFO, Base64.subSequence("", 112 + 51), vDuration, vPacketHolder, aDuration, aPacketHolder, dDuration, dPacketHolder);
					}
				}
				
				// data times are assumed to match those of the video (or if no video, audio)
				if(vPacketHolder != null && dPacketHolder != null)
				{
					// A data/media gap beyond the allowed delta only warns; the data time is
					// overwritten either way, so the data chunk maps to the same DVR time as the
					// video, or the audio when there is no video.
					if (Math.abs(vPacketTime-dPacketTime) > allowableAVPacketDelta)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(-66 + 107, ""), Base64.subSequence("", 532 / 89), getContextStr(), allowableAVPacketDelta, vPacketTime, dPacketTime));
					dPacketTime=vPacketTime;
				}
				else if(aPacketHolder != null && dPacketHolder != null)
				{
					if (Math.abs(aPacketTime-dPacketTime) > allowableAVPacketDelta)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(7 - -58, ""), Base64.subSequence("", 31 * 11), getContextStr(), allowableAVPacketDelta, aPacketTime, dPacketTime));
					dPacketTime=aPacketTime;
				}
				
				// A reset is needed when a channel has no expected time yet, which also forces
				// notification, or when its actual start strays from the expected one by more than
				// the trigger threshold; notification then follows only past the notify threshold.
				if (vPacketHolder != null)
				{
					if (vNextExpectedPacketTime == -1)
					{
						needTimeReset = true;
						notifyTimeReset = true;
					}
					else
					{
						long delta = Math.abs(vNextExpectedPacketTime - vPacketTime);
						if (delta > packetDeltaToTriggerTimeReset)
						{
							needTimeReset = true;
					
							if(delta > packetDeltaToNotify)
								notifyTimeReset = true;
						}
					}
				}
				if (aPacketHolder != null)
				{
					if (aNextExpectedPacketTime == -1)
					{
						needTimeReset = true;
						notifyTimeReset = true;
					}
					else
					{
						long delta = Math.abs(aNextExpectedPacketTime - aPacketTime);
						if (delta > packetDeltaToTriggerTimeReset)
						{
							needTimeReset = true;
									
							if(delta > packetDeltaToNotify)
								notifyTimeReset = true;
						}
					}
				}

				// Read before the reset branch so the time map entry records the chunk index that
				// this set is about to use.
				nextIndex = manifest.getNextChunkIndex();
				
				if (needTimeReset)
				{ 			
					long nextDvrTime = getNextDvrTimeFromManifest();
					
					// map from the earlier of the audio and video packets
					boolean useAudioTime = false;
					// When both channels are present, audio is used only if it starts strictly
					// earlier; equal times map from video.
					if (aPacketHolder != null && vPacketHolder != null)
						useAudioTime = aPacketTime < vPacketTime;
					else if (vPacketHolder != null)
						useAudioTime = false;
					else if (aPacketHolder != null)
						useAudioTime = true;
			    	
			    	// The previous mapping is captured before setMapping replaces it; it is logged
			    	// and later passed to notifyTimeReset. Without a reset these stay 0 and no
			    	// notification is sent.
			    	packetTime = timeMapper.getPacketTime();
			    	dvrTime = timeMapper.getDvrTime();
			    	
			    	long resetPacketTime;
			    	long resetUtcTime;
			    	if (useAudioTime)
			    	{
			    		resetPacketTime = aPacketTime;
			    		resetUtcTime = utcTimecodes.a;
			    	}
			    	else
			    	{
			    		resetPacketTime = vPacketTime;
			    		resetUtcTime = utcTimecodes.v;
			    	}
			    	
			    	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(90 + 35, ""), FileChunk.concat(14 - -59, ""), getContextStr(), dvrTime, packetTime, nextDvrTime, resetPacketTime, resetUtcTime));
			    	
			    	// Pairs the manifest's current end with the chosen packet time, so after a gap
			    	// or restart the DVR timeline continues where the recording stopped instead of
			    	// jumping with the packet clock. Example: manifest end 60000 with audio at
			    	// 5000 and video at 5020 maps DVR 60000 to packet 5000.
			    	timeMapper.setMapping(nextDvrTime, resetPacketTime); // set up the mapping
			    	newTimemapRecord = new TimeMapRecord(nextDvrTime, resetPacketTime, resetUtcTime);
			
			    	// The time map entry goes into the list first, so the manager receives it
			    	// ahead of the chunk entries it governs.
			    	newEntries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), nextIndex, nextDvrTime, resetPacketTime, resetUtcTime, newTimemapRecord));
				}
				
				long vDvrTime = -1, aDvrTime = -1, dDvrTime = -1;
				
				if (vPacketHolder != null)
				{
					// The expected time is advanced before the negative check, so a set rejected
					// here still moves the next comparison point.
					vDvrTime = timeMapper.getDvrTime(vPacketTime);
					vNextExpectedPacketTime = vPacketTime+vDuration;
		
					if (vDvrTime < 0)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", -15 - -18), Base64.subSequence("", 51 * 19), getContextStr(), vDvrTime));
						return -1;
					}
			    }
			    if (aPacketHolder != null)
			    {
			    	aNextExpectedPacketTime = aPacketTime+aDuration;
			    	aDvrTime = timeMapper.getDvrTime(aPacketTime);
		
			    	if (aDvrTime < 0)
			    	{
			    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 21 * 19), FileChunk.concat(118 - 35, ""), getContextStr(), aDvrTime));
			    		return -1;
			    	}
			    }
			    
			    if (dPacketHolder != null)
			    {
			    	dDvrTime = timeMapper.getDvrTime(dPacketTime);
		
			    	if (dDvrTime < 0)
			    	{
			    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 3 + 112), Base64.subSequence("", 60 - 4), getContextStr(), dDvrTime));
			    		return -1;
			    	}
			    }

			    //add any changes in codec info manifest (media type should already be defined)
			    
			    MediaCodecInfoVideo vCodecInfo = null;
			    // A codec entry is added when the manifest has none covering this DVR time or its
			    // codec differs from the holder's; only holders whose codec info has the matching
			    // audio or video type take part.
			    MediaCodecInfoAudio aCodecInfo = null;
			    boolean storingCodecChange = false;
			    IMediaCodecInfo curCodecInfo;
			    DvrManifestEntry curEntry;
			    DvrManifestEntry newEntry;
			    
			    if (vPacketHolder != null)
			    {
			    	curCodecInfo = vPacketHolder.getCodecInfo();
			    	if (curCodecInfo instanceof MediaCodecInfoVideo)
				    {
				   		vCodecInfo = (MediaCodecInfoVideo) curCodecInfo;
				   		
				   		curEntry= manifest.getCodecEntryForTime(vDvrTime);
					    
						if (curEntry == null || (curEntry instanceof DvrManifestCodecEntry && !vCodecInfo.equals(((DvrManifestCodecEntry)curEntry).getVideoCodec())))
					    {
							storingCodecChange = true;
					    }
				    }
			    	
			    	// Chunks are stored before the codec entry is built; lastTimecode tracks the
			    	// latest start among the entries actually produced.
			    	newEntry = storeVideoChunk(nextIndex, vDvrTime, vPacketTime, utcTimecodes.v, vDuration, vPacketHolder);
					if (newEntry != null)
					{
						newEntries.add(newEntry);	
						lastTimecode = maxStartTimecode(lastTimecode, newEntry);					
					}
			    }
			    if (aPacketHolder != null)
			    {
			    	curCodecInfo = aPacketHolder.getCodecInfo();
			    	if (curCodecInfo instanceof MediaCodecInfoAudio)
				    {
				   		aCodecInfo = (MediaCodecInfoAudio) curCodecInfo;
				    	curEntry= manifest.getCodecEntryForTime(aDvrTime);
					   
						if (curEntry == null || (curEntry instanceof DvrManifestCodecEntry && !aCodecInfo.equals(((DvrManifestCodecEntry)curEntry).getAudioCodec())))
					    {
							storingCodecChange = true;
					    }
				    }
			    	
			    	newEntry = storeAudioChunk(nextIndex, aDvrTime, aPacketTime, utcTimecodes.a, aDuration, aPacketHolder);
					if (newEntry != null)
					{
						newEntries.add(newEntry);
						lastTimecode = maxStartTimecode(lastTimecode, newEntry);
					}
			    }
			    
				if(storingCodecChange)
				{
					// The codec entry starts at the earliest channel: both minimums with audio and
					// video, audio values when only audio exists, and video values otherwise.
					long codecDvrTime = vDvrTime;
					long codecPacketTime = vPacketTime;
					long codecUtcTime = utcTimecodes.v;
					if (aPacketHolder != null && vPacketHolder != null)
					{
						codecDvrTime = Math.min(aDvrTime, vDvrTime);
						codecPacketTime = Math.min(aPacketTime, vPacketTime);
						codecUtcTime = Math.min(utcTimecodes.a, utcTimecodes.v);
					}
					else if (aPacketHolder != null)
					{
						codecDvrTime = aDvrTime;
						codecPacketTime = aPacketTime;
						codecUtcTime = utcTimecodes.a;
					}
					newEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecDvrTime, codecPacketTime, codecUtcTime, aCodecInfo, vCodecInfo);
					
					if (newEntry != null)
						newEntries.add(newEntry);
				}
				if(dPacketHolder!=null)
				{
					// A data chunk inherits the video duration, or else the audio duration, so it
					// spans the same time as the media it accompanies; its own duration is used
					// only when neither has a positive one.
					if(vPacketHolder!=null && vDuration>0)
						dDuration = vDuration;
					else if(aPacketHolder!=null  && aDuration>0)
						dDuration = aDuration;
					newEntry=storeDataChunk(nextIndex, dDvrTime, dPacketTime, utcTimecodes.d, dDuration, dPacketHolder);
		
					if (newEntry != null)
					{
						newEntries.add(newEntry);
						lastTimecode = maxStartTimecode(lastTimecode, newEntry);
					}
				}
				// Advances the purge controller to the latest chunk start stored. When no chunk
				// entry was produced lastTimecode is -1, which changeCurrentTime ignores unless
				// the controller's time is below it.
				changeCurrentTime(lastTimecode);
			}// end of synchronized block
			
		// Done outside the lock, so the manager's handling of the new entries does not hold up
		// readers of this store.
		dvrManager.addManifestEntries(streamName,newEntries);
		
		if (notifyTimeReset)
		{
			// Carries the mapping that was in force before the reset together with the new time
			// map record.
			dvrManager.notifyTimeReset(this, dvrTime, packetTime,newTimemapRecord);
		}
		// Runs after the entries are handed over, so an override can check the recording length
		// including this set.
		stopIfMaximumRecordingReached();
		
		return nextIndex;
		}
		else // ! recording state
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(85 + 66, ""), Base64.subSequence("", 63 + 107), getContextStr(), (vPacketHolder != null ? vPacketHolder.getPacketTimecode() : -1L), vDuration));
			logStateEvent(Base64.subSequence("", 251 / 74));
		}
		
		return -1;
	}

	/**
	 * Hook run after every successfully stored set; it does nothing in this base.
	 */
	protected void stopIfMaximumRecordingReached() {};
	
	/**
	 * Builds UTC times for all present channels from one reference time, so that they keep the
	 * same spacing as their packet times. Channels without a holder keep -1.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder aPacketHolder, DvrPacketHolder vPacketHolder, DvrPacketHolder dPacketHolder)
	{
		long aUtcTime = -1;
		long vUtcTime = -1;
		long aAmfUtcTime = -1;
		long vAmfUtcTime = -1;
		long aPacketTime = 0;
		long vPacketTime = 0;
		long dPacketTime = 0;
		
		if (aPacketHolder != null)
		{
			aPacketTime = aPacketHolder.getPacketTimecode();
			aUtcTime = aPacketHolder.getUtcTimecode();
			aAmfUtcTime = getAmfUtcTime(aPacketHolder);
		}
		if (vPacketHolder != null)
		{
			vPacketTime = vPacketHolder.getPacketTimecode();
			vUtcTime = vPacketHolder.getUtcTimecode();
			vAmfUtcTime = getAmfUtcTime(vPacketHolder);
		}
		if (dPacketHolder != null)
			dPacketTime = dPacketHolder.getPacketTimecode();
		
		DvrRelatedTimecodes timecodes = new DvrRelatedTimecodes(aUtcTime, vUtcTime, -1L);
		
		// the reference utc time comes from audio if preferred and present, otherwise from video
		long baseUtcTime;
		// The reference comes from audio only when audio is present and preferPacketUtc is set;
		// otherwise video's UTC is used, even when video is absent. useAmfUtcTime then swaps in
		// the AMF-carried UTC of that same channel.
		if (aPacketHolder != null && preferPacketUtc)
		{
			baseUtcTime = aUtcTime;
			if (useAmfUtcTime)
				baseUtcTime = aAmfUtcTime;
		}
		else
		{
			baseUtcTime = vUtcTime;
			if (useAmfUtcTime)
				baseUtcTime = vAmfUtcTime;
		}
		
		// The delegate receives every candidate and the first packets, and its result replaces the
		// reference.
		if (utcDelegate != null)
			baseUtcTime = utcDelegate.determineUtcTime(baseUtcTime, aUtcTime, aAmfUtcTime, DvrPacketHolder.getFirstPacket(aPacketHolder), vUtcTime, vAmfUtcTime, DvrPacketHolder.getFirstPacket(vPacketHolder));
		
		// The other channels are offset by their packet-time difference from the reference
		// channel. Example: reference UTC 5000000 taken from audio at packet 10000, with video at
		// packet 10040, gives video UTC 5000040.
		if (aPacketHolder != null && preferPacketUtc)
		{
			timecodes.a = baseUtcTime;
			if (vPacketHolder != null)
				timecodes.v = baseUtcTime + (vPacketTime - aPacketTime);
			if (dPacketHolder != null)
				timecodes.d = baseUtcTime + (dPacketTime - aPacketTime);
		}
		else
		{
			timecodes.v = baseUtcTime;
			if (aPacketHolder != null)
				timecodes.a = baseUtcTime + (aPacketTime - vPacketTime);
			if (dPacketHolder != null)
				timecodes.d = baseUtcTime + (dPacketTime - vPacketTime);
		}
		return timecodes;
	}
	
	/**
	 * Returns -1 when the holder has no first packet or it does not carry a UTC time.
	 */
	private final long getAmfUtcTime(DvrPacketHolder packetHolder)
	{
		AMFPacket firstPacket = DvrPacketHolder.getFirstPacket(packetHolder);
		if (firstPacket != null && firstPacket instanceof DvrAMFPacket)
			return ((DvrAMFPacket) firstPacket).getUtcTime();
		return -1L;
	}
	
	protected void logChunk(Level logLevel, String header, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(logClass), logLevel, String.format(Base64.subSequence("", -49 - -30), getContextStr(),header),
				videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
	}
	
	/**
	 * Stores a metadata packet at the manifest's current video DVR time, not at a mapping of
	 * packetTimecode. A null packet is rejected before the recording check, so the not-recording
	 * branch can read its timecode. Unlike storeChunks, this method does not take the store lock.
	 */
	public boolean storeOnMetadata(long packetTimecode, long utcTimecode, AMFPacket metadataPacket)
	{
		if (metadataPacket == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 106 - 18), Base64.subSequence("", 25 - 6), getContextStr(), packetTimecode));
			return false;
		}
		
		if (canRecord() && isRecording() && !isRecordingPaused())
		{	
			long dvrTime = manifest.getDvrTime(IVHost.CONTENTTYPE_VIDEO);
		
			// A negative DVR time from the manifest aborts the store and is logged as an error.
			if (dvrTime < 0)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.concat(283 / 85, ""), FileChunk.concat(-17 - 52, ""), getContextStr(), dvrTime));
				return false;
			}

			DvrChunk chunk = null;
			if (packetConverter != null)
				chunk = packetConverter.createDvrOnMetadataChunk(dvrTime, packetTimecode, metadataPacket);
			
			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(5 * 13, ""), FileChunk.concat(891 / 218, ""), getContextStr(), packetTimecode));
				return false;
			}			
		
			// Metadata is written and handed to the manager at once rather than batched like chunk
			// entries.
			addOnMetadataChunk(dvrTime, packetTimecode, utcTimecode, chunk, metadataPacket);

			return true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(21 * 49, ""), FileChunk.concat(25 * 13, ""), getContextStr(), metadataPacket.getAbsTimecode()));
			logStateEvent(FileChunk.concat(523 / 97, ""));
		}
		
		return false;
	}
	
	/**
	 * Returns null when the holder is missing or empty, or when no chunk could be built; otherwise
	 * the entry also carries the holder's encryption data. The index is the one the caller shares
	 * across the set.
	 */
	protected DvrManifestEntry storeAudioChunk(int index, long dvrStartTimecode, long startTimecode, long utcTimecode, int audioDuration,
			DvrPacketHolder aPacketHolder)
	{
		FileChunk.concat(482 / 114, "");
		DvrChunk chunk = null;
		
		if (aPacketHolder == null || aPacketHolder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 43 * 35), FileChunk.concat(-18 - -46, ""), FileChunk.concat(23 - -63, ""), getContextStr(), audioDuration)); 
			return null;
		}
	
		if (packetConverter != null)
			chunk = packetConverter.createDvrAudioChunk(dvrStartTimecode, index, audioDuration, aPacketHolder);
			
		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", -66 - 53), Base64.subSequence("", 41 * 15), Base64.subSequence("", 49 * 57), getContextStr(), dvrStartTimecode, audioDuration));
			return null;
		}
		
		DvrManifestChunkEntry entry = addChunk(aPacketHolder.getType(), dvrStartTimecode, startTimecode, utcTimecode, audioDuration, index, chunk);
		entry.setEncryptions(aPacketHolder.getEncryptions());
		return entry;		
	}

	/**
	 * Same rules as storeAudioChunk, applied to the video holder.
	 */
	protected DvrManifestEntry storeVideoChunk(int index, long dvrStartTimecode, long startTimecode, long utcTimecode, int vDuration,
			DvrPacketHolder vPacketHolder)
	{
		FileChunk.concat(78 + 66, "");
		DvrChunk chunk = null;
		
		if (vPacketHolder == null || vPacketHolder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(59 + 26, ""), FileChunk.concat(53 * 37, ""), FileChunk.concat(291 / 44, ""), getContextStr(), vDuration));
			return null;
		}
		
		if (packetConverter != null)
			chunk = packetConverter.createDvrVideoChunk(dvrStartTimecode, index, vDuration, vPacketHolder);
		
		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(45 * 3, ""), Base64.subSequence("", 9 * 21), FileChunk.concat(-50 - -9, ""), getContextStr(), dvrStartTimecode, vDuration));
			return null;
		}

		DvrManifestChunkEntry entry = addChunk(vPacketHolder.getType(), dvrStartTimecode, startTimecode, utcTimecode, vDuration, index, chunk);
		entry.setEncryptions(vPacketHolder.getEncryptions());
		return entry;
	}
	
	/**
	 * Like the audio and video variants, but it also rejects a negative duration (zero is
	 * accepted) and sets no encryption data on the entry.
	 */
	protected DvrManifestEntry storeDataChunk(int index, long dvrStartTimecode, long startTimecode, long utcTimecode, int dDuration,
			DvrPacketHolder dPacketHolder)
	{
		Base64.subSequence("", 76 + 18);
		DvrChunk chunk = null;
		
		if (dPacketHolder == null || dPacketHolder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(3 * 53, ""), Base64.subSequence("", 15 * 3), FileChunk.concat(84 - 2, ""), getContextStr(), dDuration));
			return null;
		}
		
		if(dDuration<0)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 9 * 3), FileChunk.concat(217 / 42, ""), FileChunk.concat(1 - -6, ""), getContextStr(), dDuration));
			return null;
		}
		
		if (packetConverter != null)
			chunk = packetConverter.createDvrDataChunk(dvrStartTimecode, index, dDuration, dPacketHolder);
		
		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(-33 - 41, ""), FileChunk.concat(-49 - 46, ""), Base64.subSequence("", -53 - -13), getContextStr(), dvrStartTimecode, dDuration));
			return null;
		}
		return addChunk(dPacketHolder.getType(), dvrStartTimecode, startTimecode, utcTimecode, dDuration, index, chunk);		
	}
	
	/**
	 * Writes the artifact between the pre- and post-add listener calls, then builds an entry whose
	 * end is start plus duration (60000 + 2000 = 62000). The chunk is also put in the memory
	 * cache, so a read right after storing avoids the store. The entry is returned to the caller,
	 * not added to the manifest here.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrStartTimecode, long startTimecode, long utcTimecode, int duration, int index, DvrChunk chunk)
	{
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact artifact = createChunkArtifact(type, dvrStartTimecode, chunk);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type, index, dvrStartTimecode, dvrStartTimecode + duration, startTimecode, utcTimecode, artifact);
		if (chunkCache != null)
			chunkCache.addToCache(entry, chunk);
		
		notifyPostChunkAdded(this);
		
		return entry;
	}
	
	/**
	 * Writes a metadata artifact as type 0 and hands its single entry straight to the manager,
	 * between the same listener calls used for chunks.
	 */
	protected void addOnMetadataChunk(long dvrTime, long relativeTime, long utcTime, DvrChunk chunk, AMFPacket packet)
	{
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact artifact = createChunkArtifact(0, dvrTime, chunk);
		
		int nextIndex = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(nextIndex, dvrTime, relativeTime, utcTime, artifact, packet.getData());
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(entry);
		
		dvrManager.addManifestEntries(streamName, entries);
		
		notifyPostChunkAdded(this);
	}
	
	/**
	 * Places the chunk under the container the chunker picks for its start time and creates that
	 * container when needed; it returns null if creation fails. A persist failure is logged and
	 * the path set to null before the size is taken. The size is cast to int.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long absStartTimecode, DvrChunk chunk)
	{
		String parent = chunker.determineChunkGroupIdentifier(absStartTimecode);
		if (!fileSystem.exists(parent))
		{
			if (!fileSystem.createContainer(parent))
			{
				String err = String.format(Base64.subSequence("", -13 - 28), FileChunk.concat(33 * 11, ""), getContextStr(),parent);
				WMSLoggerFactory.getLogger(logClass).error(err);
				return null;
			}
		}
		
		String fileName = buildChunkFileName(type, absStartTimecode, chunk);
		String chunkFqPath = parent + IDvrFileSystem.separator + fileName;
		
		// an existing file is deleted before writing; a failed delete only warns
		if (fileSystem.exists(chunkFqPath))
		{
			// A failed delete only warns; the write below is still attempted over the existing
			// file.
			if (!fileSystem.delete(chunkFqPath))
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 39 * 41), getContextStr(), chunkFqPath));
			}
		}
		
		try
		{
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), chunkFqPath, chunk);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.concat(-36 - 40, ""), Base64.subSequence("", 73 + 49), getContextStr(), chunkFqPath),
					ex);
			chunkFqPath = null;
		}
		
		long size = fileSystem.getSize(chunkFqPath);

		return new DvrChunkArtifact(parent, fileName, (int) size);
	}
	
	private final String buildChunkFileName(int type, long absStartTimecode, DvrChunk chunk)
	{
		// Splits the millisecond start into hours, minutes, seconds and milliseconds for the name
		// format. Example: 3725042 gives 1 hour with 125042 left, then 2 minutes with 5042 left,
		// then 5 seconds and 42 milliseconds.
		long hours = absStartTimecode / (60 * 60 * 1000);
		long remainderMillis = absStartTimecode % (60 * 60 * 1000);
		long minutes = remainderMillis / (60 * 1000);
		remainderMillis = remainderMillis % (60 * 1000);
		long seconds = remainderMillis / 1000;
		long millis = remainderMillis % 1000;
		
		
		String humanReadable = FileChunk.concat(17 * 25, "");
		
		// The format is chosen by content type, where 0 is the type addOnMetadataChunk uses for
		// metadata; any other type keeps the default format.
		switch (type)
		{
			case 0:
				humanReadable = FileChunk.concat(31 + 54, "");
				break;
			case IVHost.CONTENTTYPE_AUDIO:
				humanReadable = FileChunk.concat(35 * 47, "");
				break;
			case IVHost.CONTENTTYPE_VIDEO:
				humanReadable = FileChunk.concat(526 / 104, "");
				break;
			case IVHost.CONTENTTYPE_DATA:
				humanReadable = FileChunk.concat(-5 - 18, "");
				break;
			default:
				break;
	    }
		return String.format(humanReadable, hours, minutes, seconds, millis);
	}
	
	/**
	 * Exact lookup by DVR time key; entries that are not chunk entries yield null, as does a
	 * missing manifest.
	 */
	public DvrChunk getDvrChunkAtTime(int mediaType, long dvrTime)
	{
		DvrChunk chunk = null;
		DvrManifestEntry entry = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.concat(83 - 35, ""), FileChunk.concat(288 / 57, ""), getContextStr(), mediaType, dvrTime));
			return null;
		}

		synchronized (this)
		{
			entry = manifest.getRecordedEntryByTimeKey(mediaType, dvrTime);

			if (entry != null && entry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) entry);			
			
			if (logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 42 + 69), Base64.subSequence("", 3 * 21), getContextStr(), mediaType, dvrTime, entry, chunk));
			}
		}

		return chunk;
	}

	/**
	 * Snaps the request to the closest recorded start and fetches it only within the tolerance.
	 * Example: a request at 61000 with the closest start at 60000 succeeds with tolerance 2000 and
	 * returns null with tolerance 500.
	 */
	public DvrChunk getDvrChunkNearTime(int mediaType, long dvrTime, long allowableDeltaForClosest)
	{
		DvrChunk chunk = null;
		DvrManifestEntry entry = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.concat(37 * 37, ""), Base64.subSequence("", 52 - 3), getContextStr(), mediaType, dvrTime, allowableDeltaForClosest));
			return null;
		}

		synchronized (this)
		{
			long effectiveTime = getClosestStartTime(mediaType, dvrTime);
			if (Math.abs(dvrTime - effectiveTime) <= allowableDeltaForClosest)
			{
				entry = manifest.getRecordedEntryByTimeKey(mediaType, effectiveTime);
				if (entry != null && entry instanceof DvrManifestChunkEntry)
					chunk = retrieveChunk((DvrManifestChunkEntry) entry);		
				
				if (logRetrievals)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(49 * 61, ""), Base64.subSequence("", 321 / 75), getContextStr(), mediaType, dvrTime, allowableDeltaForClosest, effectiveTime, entry, chunk));
				}
			}
			else if (logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(94 / 31, ""), Base64.subSequence("", 29 * 57), getContextStr(), mediaType, dvrTime, allowableDeltaForClosest, effectiveTime));
			}
		}

		return chunk;
	}

	/**
	 * Lookup by chunk index instead of time, with the same null rules as the time lookups.
	 */
	public DvrChunk getDvrChunkByIndex(int mediaType, int indexNo)
	{
		DvrChunk chunk = null;
		DvrManifestEntry entry = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.concat(499 / 139, ""), Base64.subSequence("", 9 + 3), getContextStr(), mediaType, indexNo));
			return null;
		}

		synchronized (this)
		{
			entry = manifest.getRecordedEntryByIndex(mediaType, indexNo);

			if (entry != null && entry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) entry);		
			
			if (logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 33 * 5), Base64.subSequence("", 1411 / 248), getContextStr(), mediaType, indexNo, entry, chunk));
			}
		}

		return chunk;
	}

	/**
	 * Tries the sources in order, memory cache, subclass store, media cache (when enabled) and
	 * repeater, stopping at the first hit. Any hit, including one from the memory cache, is
	 * written back to the memory cache so later reads stay local. It returns null when every
	 * source misses.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		if (entry == null)
			return null;
		chunk = retrieveChunkFromMemoryCache(entry);
		if (logRetrievals && chunk != null)
			logRetrieval(FileChunk.concat(41 * 45, ""), entry, chunk);
		if (chunk == null)
		{
			chunk = retrieveChunkFromDvrStore(entry);
			if (logRetrievals && chunk != null)
				logRetrieval(FileChunk.concat(4 + 52, ""), entry, chunk);
		}
		if (chunk == null && mediaCacheEnabled)
		{
			chunk = retrieveChunkFromMediaCache(entry);
			if (logRetrievals && chunk != null)
				logRetrieval(Base64.subSequence("", 21 * 61), entry, chunk);
		}
		if (chunk == null)
		{
			chunk = retrieveChunkFromRepeater(entry);
			if (logRetrievals && chunk != null)
				logRetrieval(FileChunk.concat(63 + 119, ""), entry, chunk);
		}
		if (chunk != null)
		{
			addChunkToMemoryCache(entry, chunk);
		}
		if (logFailedRetrievals && chunk == null)
		{
			logFailedRetrieval(Base64.subSequence("", 61 * 53), entry);
		}
		return chunk;
	}

	/**
	 * Returns null when no memory cache is configured.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		if (entry == null)
			return null;
		if (chunkCache != null)
			chunk = chunkCache.retrieveRawChunk(entry);
		return chunk;	
	}
	
	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if (entry == null || chunk == null)
			return;
		if (chunkCache != null)
			chunkCache.addToCache(entry, chunk);
	}
	
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);
	
	/**
	 * Asks each repeater origin in turn for the raw chunk with this stream's application, name,
	 * type and index, so the origin must use the same indices. The first origin that yields a
	 * chunk wins. Missing origins or a total miss are warned about once in the store's lifetime.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		LiveMediaStreamURL[] urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if (urls == null || urls.length == 0)
		{
			if (!repeaterWarningLogged)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 19 + 78), Base64.subSequence("", 103 + 58), getContextStr()));
				repeaterWarningLogged = true;
			}
			return null;
		}
	
		for (LiveMediaStreamURL url : urls)
		{
			String memoryLookupStr = String.format(FileChunk.concat(94 + 53, ""), url.getApplication(), streamName, entry.type, entry.index);
			String endpoint = String.format(FileChunk.concat(1345 / 235, ""), url.getDomain(), url.getPort());
			String originUrl = String.format(Base64.subSequence("", 49 * 7), endpoint);				
	
			HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
			reader.init(originUrl, memoryLookupStr);
					
			// An empty or missing response deserializes to null, which moves on to the next
			// origin.
			byte chunkData[] = reader.read();
			chunk = deserializeChunk(chunkData);
			if (chunk != null )
				break;
		}

		if (chunk == null && !repeaterWarningLogged)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(-33 - -45, ""), Base64.subSequence("", 11 - -36), getContextStr()));
			for (LiveMediaStreamURL curURL : urls)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 18 - 1), FileChunk.concat(59 * 59, ""), getContextStr(), curURL.toString().replace(Base64.subSequence("", 60 - -63), "")));
			repeaterWarningLogged = true;
		}

		return chunk;	
	}
	
	/**
	 * For each origin, builds a disconnected stream named from the endpoint and lookup key, opens
	 * it with the configured random-access reader, and reads the whole file into memory. Errors
	 * for one origin are logged and the next origin is tried. The file length is cast to int.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		if (!mediaCacheEnabled)
			return null;
		
		LiveMediaStreamURL[] urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if (urls == null || urls.length == 0)
		{
			if (!mediaCacheWarningLogged)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(-87 + 115, ""), FileChunk.concat(378 / 88, ""), getContextStr()));
				mediaCacheWarningLogged = true;
			}
			return null;
		}
	
		for (LiveMediaStreamURL url : urls)
		{
			String memoryLookupStr = String.format(FileChunk.concat(120 - 93, ""), url.getApplication(), streamName, entry.type, entry.index);
			String endpoint = String.format(Base64.subSequence("", 11 * 39), url.getDomain(), url.getPort());
			String.format(Base64.subSequence("", 1109 / 210), endpoint);
					
			try {
				IApplicationInstance appInstance = dvrManager.getApplicationInstance();

				String streamStorageDir = appInstance.getStreamStoragePath();
				MediaStreamMap streams = appInstance.getStreams();
				
				String filePrefix = FileChunk.concat(54 - 6, "");
				String filename = filePrefix + "" + endpoint + "" + memoryLookupStr;
				String params = null;
				String extension = Base64.subSequence("", 367 / 98);
				String mimeType = "";			
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(filename, params, extension, mimeType, 0.0, -1.0, 1);
				
				IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(appInstance, readerClassName, streamStorageDir, filename, extension, stream);
				if (reader == null)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 5 * 53), Base64.subSequence("", -1 - 49), getContextStr(), readerClassName));
					// With no reader for this origin, the next origin is tried rather than failing
					// the whole lookup.
					continue;
				}
				
				// A missing file leaves the chunk null for this origin without logging.
				if (reader.exists())
				{
					try
					{
						reader.open();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					} 
					
					int fileSize = (int) reader.length();
					
					byte[] chunkData = new byte[fileSize];
					reader.read(chunkData, 0, fileSize);
	
					try 
					{
						reader.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
	
					chunk = deserializeChunk(chunkData);
				}
			}
			catch (Exception e)	
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.concat(987 / 244, ""), FileChunk.concat(11 - 43, ""), getContextStr(), e.getMessage()), e);
				chunk = null;
			}
				if (chunk != null)
					break;
		}
	
		if (chunk == null && !mediaCacheWarningLogged)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 1103 / 158), FileChunk.concat(15 * 57, ""), getContextStr()));
			for (LiveMediaStreamURL curURL : urls)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 19 * 31), Base64.subSequence("", 609 / 121), getContextStr(), curURL.toString().replace(FileChunk.concat(59 * 45, ""), "")));
			mediaCacheWarningLogged = true;
		}
		return chunk;	
	}
	
	protected void logRetrieval(String location, DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		 WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(667 / 154, ""), Base64.subSequence("", 250 / 68), location, getContextStr(), entry.getType(), entry.getIndex(), entry, chunk));
	}

	/**
	 * Besides the failed entry, it logs the first and last recorded entries of the same type,
	 * showing whether the request fell outside the recorded range.
	 */
	protected void logFailedRetrieval(String location, DvrManifestChunkEntry entry)
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(769 / 193, ""), FileChunk.concat(35 + 22, ""), location, getContextStr(), entry.getType(), entry.getIndex(), entry));
		IDvrManifest manifest = getManifest();
		if (manifest != null)
		{
			String firstEntryData = "", lastEntryData = "";
			DvrManifestEntry firstEntry = manifest.getFirstEntry(entry.getType());
			if (firstEntry != null)
				firstEntryData = String.format(Base64.subSequence("", 114 - 4), firstEntry.getIndex(), firstEntry);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(entry.getType());
			if (lastEntry != null)
				lastEntryData = String.format(Base64.subSequence("", 49 * 5), lastEntry.getIndex(), lastEntry);
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 55 * 35), Base64.subSequence("", 143 / 40), location, getContextStr(), firstEntryData, lastEntryData));
		}
	}
	
	/**
	 * Deserializes raw chunk data and returns the chunk of its first block, or null.
	 */
	private final DvrChunk deserializeChunk(byte[] chunkData)
	{
		DvrChunk chunk = null;
		if (chunkData != null && chunkData.length > 0)
		{
			DvrRawChunksHolder holder = new DvrRawChunksHolder();
			holder.deserialize(chunkData); 								
			List<DvrRawChunkBlock> blocks = holder.getBlockList();
			if (!blocks.isEmpty())
				chunk = blocks.get(0).getChunk();
		}
		return chunk;
	}
	
	/**
	 * Unlike the chunk fetches, this lookup and getRecordedEntryByTime do not take the store lock.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int mediaType, int indexNo)
	{
		DvrManifestEntry entry = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence("", 19 + 115), Base64.subSequence("", -34 - 48), getContextStr(), mediaType, indexNo));
			return null;
		}

		entry = manifest.getRecordedEntryByIndex(mediaType, indexNo);
		if(entry==null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence("", -24 - 28), Base64.subSequence("", 117 + 125), getContextStr(), mediaType, indexNo));
		return entry;
	}
	
	public DvrManifestEntry getRecordedEntryByTime(int mediaType, long queryTime)
	{
		DvrManifestEntry entry = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence("", -28 - -48), FileChunk.concat(884 / 145, ""), getContextStr(), mediaType, queryTime));
			return null;
		}

		entry = manifest.getRecordedEntryByTimeKey(mediaType, queryTime);
		if(entry==null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence("", 47 * 13), Base64.subSequence("", -54 + 116), getContextStr(), mediaType, queryTime));
		return entry;
	}
	
	/**
	 * Runs under the store lock so the list is read consistently with concurrent storeChunks
	 * calls.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int mediaType, long startTimecode, int limit)
	{
		List<DvrManifestEntry> entries = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.concat(1038 / 186, ""), Base64.subSequence("", 678 / 136), getContextStr(), mediaType, startTimecode));
			return null;
		}
		
		synchronized (this)
		{
			entries = manifest.getLiveEntriesWithLimit(mediaType, startTimecode, limit);
		}
		return entries;
	}
	
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int mediaType, long startTimecode, int limit)
	{
		List<DvrManifestEntry> entries = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence("", 47 - -47), FileChunk.concat(39 - -23, ""), getContextStr(), mediaType, startTimecode));
			return null;
		}
		
		synchronized (this)
		{
			entries = manifest.getRecordedEntriesWithLimit(mediaType, startTimecode, limit);
		}
		return entries;
	}

	/**
	 * A no-op before init; afterwards it realigns the mapper with the manifest's current end.
	 */
	protected void resetTimeMap()
	{
		if (timeMapper == null)
			return;
		
		long nextDvrTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(-52 - 1, ""), FileChunk.concat(31 * 19, ""), getContextStr(), nextDvrTime));
		timeMapper.resetNextDvrTime(nextDvrTime);
	}

	/**
	 * Requires init to have created the manifest; unlike the other lookups, it does not check for
	 * null.
	 */
	public long getClosestStartTime(int chunkType, long startTimecode)
	{
		return manifest.getClosestStartTime(chunkType, startTimecode);
	}
	
	/**
	 * A null entry leaves the running maximum unchanged.
	 */
	private final long maxStartTimecode(long currentTime, DvrManifestEntry newEntry)
	{
		if (newEntry == null)
			return currentTime;
		
		long newTime = newEntry.getStartTimecode();
		
		return newTime > currentTime ? newTime : currentTime;
	}

	/**
	 * Keeps the purge controller's time from moving backwards: an earlier time is warned about and
	 * dropped, while equal or later times are applied.
	 */
	protected void changeCurrentTime(long newCurrentTime)
	{
		if (purgeController != null)
		{
			if (newCurrentTime < purgeController.getCurrentTime())
			{
				String warning = String.format(FileChunk.concat(28 - -13, ""), FileChunk.concat(63 * 43, ""), getContextStr(), purgeController.getCurrentTime(), newCurrentTime);
				WMSLoggerFactory.getLogger(logClass).warn(warning);
				return;
			}
			
			purgeController.setCurrentDvrTime(newCurrentTime);
		}
	}
	
	/**
	 * An empty or null group returns at once without notifying. The pre-purge listeners run
	 * outside the lock; the manifest purge and artifact removal run under it. The post-purge
	 * listeners receive the entries actually purged, or null when there is no manifest.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup grp)
	{
		if (grp == null || grp.isEmpty())
			return;
		
		notifyPreChunksPurged(this, grp);
		List<DvrManifestEntry> purgedEntries = null;
		synchronized (this)
		{
			Collection<DvrManifestEntry> removedEntryCandidates = null;
			if (manifest != null)
			{
				removedEntryCandidates = new ArrayList<DvrManifestEntry>(); 				
				for (DvrManifestEntryRange range : grp.ranges)
					removedEntryCandidates.addAll(manifest.getRecordedEntriesInRange(range));
				purgedEntries = manifest.purgeEntries(grp);
				removeArtifacts(purgedEntries);
			}
		}
		notifyPostChunksPurged(this, grp, purgedEntries);
	}	
	
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

	/**
	 * Adds and removes lock only the listener list, so they never wait on a store or purge in
	 * progress.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}
	
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}

	/**
	 * Run by addChunk and addOnMetadataChunk around each artifact write; every listener receives
	 * this store, not the store argument.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore store)
	{
		List<IDvrStoreChunkListener> snapshot = getChunkListenersSnapshot();
		for (IDvrStoreChunkListener chunkListener : snapshot)
			chunkListener.preChunkAdded(this);
	}

	final void notifyPostChunkAdded(IDvrStreamStore store)
	{
		List<IDvrStoreChunkListener> snapshot = getChunkListenersSnapshot();
		for (IDvrStoreChunkListener chunkListener : snapshot)
			chunkListener.postChunkAdded(this);
	}
	
	/**
	 * Run by purgeEntries before taking the store lock, so listeners see the targeted ranges
	 * before anything is removed.
	 */
	final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup targetedRemoval)
	{
		List<IDvrStoreChunkListener> snapshot = getChunkListenersSnapshot();
		for (IDvrStoreChunkListener chunkListener : snapshot)
			chunkListener.preChunksPurged(this, targetedRemoval);
	}
	
	final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup targetedRemoval, List<DvrManifestEntry> removedEntries)
	{
		List<IDvrStoreChunkListener> snapshot = getChunkListenersSnapshot();
		for (IDvrStoreChunkListener chunkListener : snapshot)
			chunkListener.postChunksPurged(this, targetedRemoval, removedEntries);		
	}
	
	private final ArrayList<IDvrStoreChunkListener> getChunkListenersSnapshot()
	{
		synchronized (dvrChunkListeners)
		{
			// copy the snapshot so that changes to listeners while any listeners are doing work don't change the current listeners in this pass
			return new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);			
		}		
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public String getContextStr()
	{
		return contextString;
	}
	
	public DvrTimeMapper getTimeMapper()
	{
		return timeMapper;
	}
	
	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}
	
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}
	
	public IDvrChunker getChunker()
	{
		return chunker;
	}
	
	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance applicationInstance = dvrManager.getApplicationInstance();
		return applicationInstance;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	/**
	 * Adds the entries straight to this store's manifest without taking the store lock.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		manifest.addToManifest(entries);
	}
	
	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}
	
	public String getSmoothRandomString()
	{
		return smoothRandomString;
	}
	
	public String getSanJoseRandomString()
	{
		return sanJoseRandomString;
	}
	
	/**
	 * Logs the context label with the current state flags, and only when state-change logging is
	 * enabled.
	 */
	private final void logStateEvent(String context)
	{
		if (!logStateChanges)
			return;
		
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(15 * 45, ""), getContextStr(), context, isRecording,isRecordingPaused,isLive,canRecord,canPlay));
	}

	/**
	 * Includes the merged properties, so its output grows with the configuration.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", 33 + 16), Base64.subSequence("", 39 * 37), streamName,isManifestLoaded,canPlay,canRecord,hasEncryption,isRecording,isRecordingPaused,properties);
	}

}
