/*
 * Turns one live stream's packets into numbered media chunks and playlist text. Packets arrive
 * through internalHandlePacket and go to a CupertinoPacketHandler, which calls back into the chunk
 * writer (this object by default) through startChunk, addToChunk and endChunk. addToChunk converts
 * each packet with tsPacketizer, sortTS interleaves audio and video by timecode, encryptTS
 * encrypts one holder behind, and addToChunkTS appends the bytes to the open chunk. endChunk
 * stores the chunk, trims old ones and rebuilds the playlist. Every step also goes into a repeater
 * list with consecutive sequence numbers, and the locks chunkLock, playlistLock and encLock guard
 * the shared state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements ICupertinoChunkWriter itself, and chunkWriter starts out as this object, so the
 * packet handler calls back into this class unless another writer is installed before
 * configurePacketHandler runs. There is an optional second output, "separate audio": audio-only
 * chunks with their own chunk map, playlist, encryptor and repeater entries, kept in step with the
 * main chunks through the shared chunkCounter.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Stream-mode codes are stored on each chunk and decide how addToChunk encodes audio and data
	 * and which header startChunk writes first.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	
	/**
	 * Defaults that are copied into the instance fields below and then overridden by properties in
	 * init. Durations are in milliseconds, because the playlist builders turn them into seconds
	 * with millisToSecondsDuration.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10*1000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
	
	/**
	 * Per-instance settings, final once init has run; values the packet handler needs are copied
	 * into it by configurePacketHandler.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;	
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;			
	private boolean forceH264BaselineProfile = false;
	private boolean separateAudioEnabled = false;
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionUrlBase = null;
	private boolean encryptionEnabled = false;
	private String repeaterKeySeed = null;
	private boolean useAltPlaylistFormat = true;
	private boolean logChunkDataStats = false;
	private String titleStr = "";
	private boolean cacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * Guards videoChunks, audioChunks, repeaterItems and the two bitrate calculators, which
	 * readers on other threads use while chunks are being ended.
	 */
	private Object chunkLock = new Object();
	/**
	 * Finished chunks keyed by chunk index, so firstKey is always the oldest. Each map holds at
	 * most maxChunkCount entries after a trim.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented once per startChunk, so the first chunk is numbered 1; the same number names the
	 * matching main and audio chunks.
	 */
	private int chunkCounter = 0;
	private int endedChunkCount = 0;
	
	/**
	 * Published playlist text, replaced whole under playlistLock by updateVideoPlaylist; until the
	 * first chunk is stored it holds this initial text.
	 */
	String playlistStr = FileChunk.concat(122+83, "");
	String codecsStr = null;
	String resolutionStr = null;
	
	String playlistAudioStr = Base64.subSequence("", 45*63);
	String codecsAudioStr = null;
	
	/**
	 * Guards the playlist and codec strings. It is exposed through getPlaylistLock so callers can
	 * read several of them as one consistent set.
	 */
	private Object playlistLock = new Object();
	
	/**
	 * Becomes true the first time a chunk is started with updateKey, so the encryption key is
	 * rebuilt from repeater bytes at most once.
	 */
	private boolean encKeyFromRepeater = false;
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	/**
	 * Each repeater holder takes the current value and then increments it. Items are appended in
	 * that order and only ever removed from the front, so sequences in the list are consecutive
	 * and getRepeaterItems can find a position by subtraction.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();

	
	/**
	 * -1 until the first startChunk sets them; sortTS skips interleaving while either track type
	 * is still -1.
	 */
	private int streamMode = -1;	// 1 = TS, 2 = MP3, 3 = AAC
	private int audioStreamMode = -1;	// 1 = TS, 2 = MP3, 3 = AAC
	private int videoTrackType = -1;
	private int audioTrackType = -1;
	/**
	 * Chunks being filled. They are null between endChunkTS/endChunkAudioTS and the next start,
	 * and addToChunkTS only counts and stores blocks while they are set.
	 */
	private LiveStreamPacketizerCupertinoChunk currentTSChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
	
	/**
	 * Codec info of the previously ended chunk, compared with the next one to set its
	 * new-codec-info flag; reset to null so the first chunk after a reset is never flagged.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioChunkCodecInfo = null;
	
	
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private CupertinoEncryptor tsEncryptor = null;
	private CupertinoEncryptor audioEncryptor = null;
	/**
	 * Each holder waits here until the next holder arrives or the chunk is flushed. That delay
	 * lets the encryptor be told which block is the last one in the chunk.
	 */
	private CupertinoTSHolder pendingTSHolder = null;
	private CupertinoTSHolder pendingAudioTSHolder = null;
	/**
	 * Audio and video holders waiting to be merged in timecode order once both track types are
	 * known.
	 */
	private List<CupertinoTSHolder> audioTSQueue = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSQueue = new ArrayList<CupertinoTSHolder>();
	
	
	/**
	 * Rolling bitrate over the last three ended chunks, one calculator for the main chunks and one
	 * for the audio-only chunks.
	 */
	private BitrateCalculator videoBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator();
	
	/**
	 * ID3 frames written at the start (header) and end (footer) of every chunk when data events
	 * are enabled. The audio pair is used only for the separate audio chunks.
	 */
	private ID3Frames headerFrames = new ID3Frames();
	private ID3Frames footerFrames = new ID3Frames();
	private ID3Frames headerAudioFrames = new ID3Frames();
	private ID3Frames footerAudioFrames = new ID3Frames();
	private ICupertinoChunkWriter chunkWriter = this;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Largest chunk duration seen in the playlist window, kept between rebuilds so the advertised
	 * target only grows, unless it is reset for exceeding five times chunkDurationTarget.
	 */
	private long videoTargetDuration = -1;
	private long audioTargetDuration = -1;
	
	private IHTTPStreamerApplicationContext appContext = null;
	/**
	 * Inserted into every chunk name in the playlists; init may replace it with a random value.
	 */
	private String chunkNamePrefix = FileChunk.concat(399, "");
		
	/**
	 * Resolves the chunk duration from up to four property lookups. Each lookup uses the result so
	 * far as its default, so a key found later in the chain wins. The two packetizer-level lookups
	 * are skipped when the virtual host has no packetizer definition under name, and the result
	 * falls back to CHUNKDURATIONTARGET when no key is set.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String name)
	{
		WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties packetizerProps = null;
		LiveStreamPacketizerItem packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(name);
		if (packetizerItem != null)
			packetizerProps = packetizerItem.getProperties();
		
		int chunkDuration = CHUNKDURATIONTARGET;
		if (packetizerProps != null)
			chunkDuration = packetizerProps.getPropertyInt(FileChunk.concat(602/154, ""), chunkDuration);
		
		chunkDuration = appProps.getPropertyInt(FileChunk.concat(48+106, ""), chunkDuration);

		if (packetizerProps != null)
			chunkDuration = packetizerProps.getPropertyInt(FileChunk.concat(1179/204, ""), chunkDuration);

		return appProps.getPropertyInt(Base64.subSequence("", 343/61), chunkDuration);
	}
	
    @Override
    public void init(String srcStreamName, String contextStr, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
    {
    	// The base class must run first, because getProperties, getContextStr and the fields
    	// appInstance and streamName come from it.
    	super.init(srcStreamName, contextStr, appInstance, packetizerItem);

    	// Kept only so the playlist builders can read extXVersion when the context is a
    	// HTTPStreamerApplicationContextCupertinoStreamer.
    	appContext = appInstance.getHTTPStreamerApplicationContext(Base64.subSequence("", 4+106), true);
    	
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties serverProps = appInstance.getHTTPStreamerProperties();
		
		// Most settings are looked up under two keys in turn. The second lookup takes the first
		// result as its default, so it wins when both keys are present. Where appProps or
		// serverProps follow, they override the packetizer properties.
		titleStr = props.getPropertyStr(Base64.subSequence("", 19*51), titleStr);
		useAltPlaylistFormat = props.getPropertyBoolean(FileChunk.concat(31+101, ""), useAltPlaylistFormat);
		useAltPlaylistFormat = props.getPropertyBoolean(Base64.subSequence("", 1588/253), useAltPlaylistFormat);
		useAltPlaylistFormat = appProps.getPropertyBoolean(FileChunk.concat(23*5, ""), useAltPlaylistFormat);
		useAltPlaylistFormat = appProps.getPropertyBoolean(Base64.subSequence("", 15+39), useAltPlaylistFormat);
		
		
		maxChunkCount = props.getPropertyInt(FileChunk.concat(601/192, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(FileChunk.concat(47*27, ""), maxChunkCount);
		maxChunkLogCount = props.getPropertyInt(Base64.subSequence("", 1153/165), maxChunkLogCount);		
		maxChunkLogCount = props.getPropertyInt(Base64.subSequence("", 47*49), maxChunkLogCount);		
		playlistChunkCount = props.getPropertyInt(Base64.subSequence("", -47-58), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(Base64.subSequence("", 505/163), playlistChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.subSequence("", 809/184), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(FileChunk.concat(-60-(-24), ""), repeaterChunkCount);
				
		chunkDurationTarget = props.getPropertyInt(FileChunk.concat(27*19, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(FileChunk.concat(64+101, ""), chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(Base64.subSequence("", 82+83), chunkDurationTolerance);		
		chunkDurationTolerance = props.getPropertyInt(FileChunk.concat(67-3, ""), chunkDurationTolerance);
		waitForCodecTime = props.getPropertyInt(FileChunk.concat(832/144, ""), waitForCodecTime);		
		waitForCodecTime = props.getPropertyInt(Base64.subSequence("", 234/53), waitForCodecTime);		
		maxSaveHolderSize = props.getPropertyInt(Base64.subSequence("", 22-17), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.subSequence("", -25-33), maxSaveHolderSize);		
		maxChunkKeyCount = props.getPropertyInt(FileChunk.concat(40+40, ""), maxChunkKeyCount);		
		maxChunkKeyCount = props.getPropertyInt(Base64.subSequence("", 9*39), maxChunkKeyCount);				
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.subSequence("", 23*39), chunkBreakOnPTS);		
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.subSequence("", -3+57), chunkBreakOnPTS);		
		assumeStreamHasVideo = props.getPropertyBoolean(FileChunk.concat(56+33, ""), assumeStreamHasVideo);
		packetSortTime = props.getPropertyInt(FileChunk.concat(225/48, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.concat(-18-25, ""), packetSortTime);
		
		forceH264BaselineProfile = props.getPropertyBoolean(Base64.subSequence("", -44+88), forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean(Base64.subSequence("", 61*17), forceH264BaselineProfile);
		
		forceH264BaselineProfile = serverProps.getPropertyBoolean(FileChunk.concat(-25-(-62), ""), forceH264BaselineProfile);
		forceH264BaselineProfile = serverProps.getPropertyBoolean(FileChunk.concat(862/188, ""), forceH264BaselineProfile);
		
		separateAudioEnabled = props.getPropertyBoolean(Base64.subSequence("", 1090/212), separateAudioEnabled);
		separateAudioEnabled = serverProps.getPropertyBoolean(FileChunk.concat(1+27, ""), separateAudioEnabled);		
		
		forceAACProfile = props.getPropertyInt(Base64.subSequence("", 540/117), forceAACProfile);
		forceAACProfile = props.getPropertyInt(Base64.subSequence("", 33+24), forceAACProfile);
		
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.concat(57-55, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.subSequence("", 19-13), debugAACTimecodes);
		
		debugMP3Timecodes = props.getPropertyBoolean(FileChunk.concat(645/142, ""), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(FileChunk.concat(47*3, ""), debugMP3Timecodes);
		
		logChunkDataStats = props.getPropertyBoolean(Base64.subSequence("", 742/190), logChunkDataStats);
		
		cacheable = props.getPropertyBoolean(Base64.subSequence("", 217/34), cacheable);
		cacheable = props.getPropertyBoolean(FileChunk.concat(-45-9, ""), cacheable);	

		audioGroupCount = props.getPropertyInt(FileChunk.concat(1038/207, ""), audioGroupCount);
		audioGroupCount = props.getPropertyInt(Base64.subSequence("", 1001/209), audioGroupCount);
		
		encryptionUrlBase = props.getPropertyStr(FileChunk.concat(57*47, ""), encryptionUrlBase);
		encryptionUrlBase = appProps.getPropertyStr(FileChunk.concat(23-22, ""), encryptionUrlBase);
		encryptionEnabled = props.getPropertyBoolean(Base64.subSequence("", 15*33), encryptionEnabled);
		encryptionEnabled = appProps.getPropertyBoolean(FileChunk.concat(-44-(-29), ""), encryptionEnabled);
		
		repeaterKeySeed = props.getPropertyStr(Base64.subSequence("", 29-34), repeaterKeySeed);
		repeaterKeySeed = appProps.getPropertyStr(FileChunk.concat(932/233, ""), repeaterKeySeed);
		
		enableDataEvents = props.getPropertyBoolean(Base64.subSequence("", -54+92), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(FileChunk.concat(21-54, ""), enableDataEvents);
		
		onChunkStartResetCounter = props.getPropertyBoolean(FileChunk.concat(24+46, ""), onChunkStartResetCounter);
		onChunkStartResetCounter = appProps.getPropertyBoolean(Base64.subSequence("", 36+19), onChunkStartResetCounter);
		
		// When set, the prefix becomes a fixed text plus eight random characters, so chunk names
		// differ between packetizer instances.
		boolean randomChunkPrefix = props.getPropertyBoolean(Base64.subSequence("", 47-(-51)), false);
		if (randomChunkPrefix)
			chunkNamePrefix = Base64.subSequence("", 47*61) + HTTPStreamerUtils.getRandomString(8);
		
		// Must come after every field above is read, because configurePacketHandler copies the
		// current values into the handler instead of keeping a reference.
		configurePacketHandler();
		
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		tsPacketizer.setEnableDataEvents(enableDataEvents);
		
		String cStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 8+79)+cStr+FileChunk.concat(1608/241, "")+chunkDurationTarget);		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 94+32)+cStr+Base64.subSequence("", 95+34)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.concat(126-111, "")+cStr+FileChunk.concat(1+103, "")+audioGroupCount);			

		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 104+26)+cStr+Base64.subSequence("", 45*43)+playlistChunkCount);		

		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 18-(-17))+cStr+Base64.subSequence("", 55-46));		
		
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 25*7)+cStr+FileChunk.concat(17-48, "")+AACUtils.profileObjectTypeToString(forceAACProfile));		

		if (randomChunkPrefix)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 36-(-13))+cStr+FileChunk.concat(27-(-53), "")+chunkNamePrefix);		
		
		// Three ways to get encryption info. If encryption is enabled, a module hook fills a fresh
		// CupertinoEncInfo, which is kept only if it comes back valid. Otherwise, if a URL base is
		// configured, a key from the HTTP streamer context plus a URL built from the application,
		// instance and encoded stream names are used. Otherwise a utility lookup is tried.
		if (encryptionEnabled)
		{
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, srcStreamName, newEncInfo, -1, 1);
			if (newEncInfo.isValid())
			{
				synchronized(encLock)
				{
					encInfo = newEncInfo;
				}
			}
		}
		else if (encryptionUrlBase != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, srcStreamName);
			// A null key from the streamer context leaves encInfo null, so chunks carry no key URL
			// and no encryptor is created.
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, srcStreamName, encKey);

				String encUrl = encryptionUrlBase;
				if (!encUrl.endsWith(""))
					encUrl += "";
				
				encUrl += appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(srcStreamName)+Base64.subSequence("", 450/66);
				
				synchronized(encLock)
				{
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo newEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, srcStreamName);
			if (newEncInfo !=null)
			{
				synchronized(encLock)
				{
					encInfo = newEncInfo;
				}
			}
			
		}
		
		
		// Copied under encLock so the checks and logging below work on one object even if another
		// thread swaps encInfo.
		CupertinoEncInfo encInfoStr = null;
		synchronized(encLock)
		{
			encInfoStr = encInfo;
		}
		if (encInfoStr != null)
		{
			// Runs only when encInfo is non-null, which applyEncryptionRepeaterKey needs because
			// it dereferences encInfo without checking.
			applyEncryptionRepeaterKey();
			
			if (encInfoStr.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.concat(45*7, "")+cStr+FileChunk.concat(33*11, "")+encInfoStr.getEncKey().substring(28));		
			if (encInfoStr.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 17-57)+cStr+Base64.subSequence("", 29*13)+encInfoStr.getEncUrl());		
		}
	}    

    /**
     * Derives repeater bytes from the current key and repeaterKeySeed and stores them on encInfo.
     * With no seed, or if derivation returns null, encInfo is left unchanged. Callers must ensure
     * encInfo is non-null.
     */
    private final void applyEncryptionRepeaterKey()
	{			
		synchronized(encLock)
		{
			byte[] encRepeaterBytes = null;
			if (repeaterKeySeed != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeySeed);
			
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}		
	}
	
	/**
	 * Encryptors live for one chunk only; endChunk and resetStream close them, and initEncryptors
	 * builds new ones at the next chunk start.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (tsEncryptor != null)
				tsEncryptor.close();
			tsEncryptor = null;	
			
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}
	
	/**
	 * Creates encryptors only when encInfo is present and valid, passing the chunk number (cast to
	 * int) to init. A second, independent encryptor with the same info is made for the audio-only
	 * chunks when separate audio is on.
	 */
	private final void initEncryptors(long tc)
	{
		synchronized(encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				tsEncryptor = new CupertinoEncryptor();
				tsEncryptor.init(encInfo, (int)tc);
				
				if (separateAudioEnabled)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encInfo, (int)tc);					
				}
				
			}
		}		
	}
	
	/**
	 * Lets the module hook change the key before each chunk. The hook receives a clone (or a fresh
	 * object) so the live encInfo is not touched unless the result is valid and differs from the
	 * current info. Only then is it swapped in and the repeater bytes rebuilt.
	 */
	private final void refreshEncryptionKey(long tc)
	{
		if (!encryptionEnabled)
			return;
		
		CupertinoEncInfo newEncInfo = null;
		synchronized(encLock)
		{
			if (encInfo == null)
				newEncInfo = new CupertinoEncInfo();
			else
				newEncInfo = encInfo.clone();
		}
		
		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, tc, 3);
		
		if (newEncInfo.isValid())
		{
			synchronized(encLock)
			{
				if (!newEncInfo.equals(encInfo))
				{
					encInfo = newEncInfo;
					applyEncryptionRepeaterKey();
				}
			}
		}
	}
	
	/**
	 * Copies the chunk writer and the timing, buffering and data-event settings into the current
	 * packet handler. It has to be called again whenever packetHandler is replaced, as
	 * internalResetStream does.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);		
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);		
	}
	
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized(encLock)
		{
			return encInfo;
		}
	}
	
    public void internalStartStream(IMediaStream stream)
    {	
    	packetHandler.startStream(stream);
    }    
    
    public void internalResetStream(IMediaStream stream)
    {	
    	WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.subSequence("", 39-10)+stream.getContextStr()+"");
    	// A fresh handler drops whatever packets and timing state the old one had buffered;
    	// without configurePacketHandler it would run with its own defaults.
    	packetHandler = new CupertinoPacketHandler();
    	configurePacketHandler();

    	resetStream();
    }
    
    /**
     * Discards the chunk being built, pending and queued holders, codec history and encryptors,
     * then empties both chunk maps and rebuilds the main playlist from the empty map.
     */
    public void resetStream()
    {
    	currentTSChunk = null;
    	currentAudioChunk = null;
    	
    	pendingTSHolder = null;
    	pendingAudioTSHolder = null;
    	
    	audioTSQueue.clear();
    	videoTSQueue.clear();
    	
    	lastVideoCodecInfo = null;
    	lastAudioCodecInfo = null;
    	lastAudioChunkCodecInfo = null;
    	
    	closeEncryptors();

    	
    	synchronized(chunkLock)
    	{
    		videoChunks.clear();
    		audioChunks.clear();
    		updateVideoPlaylist();
    	}
    	
    	synchronized(chunkLock)
    	{
	    	// A holder built from the sequence alone is appended as the reset marker, unless the
	    	// newest repeater item is already of type REPEATER_RESET, so several resets in a row
	    	// leave a single marker.
	    	boolean addReset = true;
	    	int repeaterItemCount = repeaterItems.size();
	    	if (repeaterItemCount > 0)
	    	{
	    		if (repeaterItems.get(repeaterItemCount-1).getRepeaterType() == CupertinoRepeaterHolder.REPEATER_RESET)
	    			addReset = false;
	    	}
	    	
	    	if (addReset)
	    	{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterItems.add(repeaterHolder);
	    	}
    	}
    }
    
	/**
	 * Updates the last-activity time before handing the packet on; every chunk-writer callback
	 * below does the same.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{				
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	private final String getStreamModeDesc(int streamMode)
	{
		// Fallback text for any mode other than the three known codes, such as the initial -1.
		String desc = Base64.subSequence("", 51*45);
		
		switch (streamMode)
		{
		case STREAMMODE_TS:
			desc = FileChunk.concat(9*51, "");
			break;
		case STREAMMODE_MP3:
			desc = FileChunk.concat(5*21, "");
			break;
		case STREAMMODE_AAC:
			desc = Base64.subSequence("", 971/176);
			break;
		}
		
		return desc;		
	}
	
	/**
	 * Called by the packet handler when a new chunk begins. The key is refreshed before the URL
	 * and repeater bytes are read, so the new chunk advertises the key its encryptor will use. The
	 * encryptors are created only after the chunk objects exist, and before any header holder can
	 * reach them. Timecodes are milliseconds, and the second timecode is the same value times 90
	 * (for example, 2000 ms gives 180000 on the 90 kHz clock).
	 */
	public void startChunk(int streamMode, int videoTrackType, int audioTrackType, long startTimecode)
	{
		chunkCounter++;
		
		this.streamMode = streamMode;
		
		this.videoTrackType = videoTrackType;
		this.audioTrackType = audioTrackType;
		
		refreshEncryptionKey(chunkCounter);
		
		
		String encUrl = ""; 
		byte[] encRepeaterBytes = null;
		synchronized(encLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
			}
		}

		startChunkTS(chunkCounter, false, this.streamMode, this.videoTrackType, this.audioTrackType, startTimecode, encUrl, encRepeaterBytes);

		if (separateAudioEnabled)
		{
			// Audio track type 2 selects MP3 for the audio-only chunks; any other type is treated
			// as AAC.
			int audioStreamMode = (this.audioTrackType==2)?STREAMMODE_MP3:STREAMMODE_AAC;
			startChunkAudioTS(chunkCounter, false, audioStreamMode, this.videoTrackType, this.audioTrackType, startTimecode, encUrl, encRepeaterBytes);
		}
				
		initEncryptors(chunkCounter);					
		
				
		if (streamMode == STREAMMODE_TS)
		{
			// Optionally restarts the packetizer's counters at each chunk so every TS chunk begins
			// from the same counter state.
			if (onChunkStartResetCounter)
				tsPacketizer.resetCounters();
			byte[] pmtFrame = tsPacketizer.getTSHeader(7, this.audioTrackType);
			// packet type 18 is data
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, pmtFrame, 0, pmtFrame.length, startTimecode, startTimecode*90);
			sortTS(tsHolder, false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
		{
			// MP3 and AAC chunks start with an ID3 tag carrying the start time in 90 kHz units
			// instead of a TS header.
			byte[] id3Tag = tsPacketizer.getAudioID3TagHeader(startTimecode*90);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, id3Tag, 0, id3Tag.length, startTimecode, startTimecode*90);		
			sortTS(tsHolder, false);
		}
		
		// Header frames go in after the format header, so they follow it in the chunk's byte
		// order.
		if (enableDataEvents)
		{
			if (!headerFrames.isEmpty())
			{
				byte[] headerData = headerFrames.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, headerData, 0, headerData.length, startTimecode, startTimecode*90);
				sortTS(tsHolder, false);
			}
		}
		
		if (separateAudioEnabled)
		{
			audioStreamMode = (this.audioTrackType==2)?STREAMMODE_MP3:STREAMMODE_AAC;
			
			if (audioStreamMode == STREAMMODE_AAC || audioStreamMode == STREAMMODE_MP3)
			{
				byte[] id3Tag = tsPacketizer.getAudioID3TagHeader(startTimecode*90);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, id3Tag, 0, id3Tag.length, startTimecode, startTimecode*90);		
				sortAudioTS(tsHolder, false);
			}
			
			if (enableDataEvents)
			{
				if (!headerAudioFrames.isEmpty())
				{
					byte[] headerData = headerAudioFrames.serialize(true, true, 0);
					CupertinoTSHolder tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, headerData, 0, headerData.length, startTimecode, startTimecode*90);
					sortAudioTS(tsHolder, false);
				}
			}
		}		
	}

	/**
	 * Called when the current chunk closes at timecode tc. Footer frames are sorted first; then
	 * both sort paths are flushed, which drains the interleave queues and releases the held-back
	 * holder with the final-block flag. Only after that are the chunks stored, so every block
	 * lands in the chunk before it is published. The encryptors are closed last, after the final
	 * block has been encrypted.
	 */
	public void endChunk(long tc)
	{
		if (enableDataEvents)
		{
			if (!footerFrames.isEmpty())
			{
				byte[] footerData = footerFrames.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, footerData, 0, footerData.length, tc, tc*90);
				sortTS(tsHolder, false);									
			}
		}	
		
		if (enableDataEvents)
		{
			if (separateAudioEnabled)
			{
				if (!footerAudioFrames.isEmpty())
				{
					byte[] footerData = footerAudioFrames.serialize(true, true, 0);
					CupertinoTSHolder tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, footerData, 0, footerData.length, tc, tc*90);
					sortAudioTS(tsHolder, false);
				}
			}
		}
		sortTS(null, true);
		sortAudioTS(null, true);
		
		endChunkTS(tc);
		
		if (separateAudioEnabled)
			endChunkAudioTS(tc);
		
		closeEncryptors();
	}
	
	
	/**
	 * Audio-only output has a single track, so holders go straight to the one-behind encryption
	 * step. A flush releases the held-back holder.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean isFlushing)
	{
		
		if (tsHolder != null)
		{
			encryptAudioTS(tsHolder);
		}
		
		if (isFlushing)
		{
			encryptAudioTS(null);
		}
		
	}
	
	/**
	 * Merges audio and video holders by timecode while both track types are known; data and other
	 * holders skip the queues and go out at once. Outside a flush, merging stops as soon as either
	 * queue is empty, so a later packet of the other type can still be placed before the rest. For
	 * example, with video at 100 and 140 and audio at 120, this emits 100 and 120 and keeps 140
	 * waiting. During a flush every queued holder is emitted.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean isFlushing)
	{
		if (videoTrackType == -1 || audioTrackType == -1)
		{
			if (tsHolder != null)
			{
				encryptTS(tsHolder);
			}	
		}
		else
		{				
			if (tsHolder != null)
			{
				switch(tsHolder.getType())
				{
				case IVHost.CONTENTTYPE_AUDIO:	// audio
					audioTSQueue.add(tsHolder);
					break;
				case IVHost.CONTENTTYPE_VIDEO:	// video
					videoTSQueue.add(tsHolder);
					break;
				default:
					encryptTS(tsHolder);
					break;
				}
			}
			
			boolean hasItems = false;
			if (isFlushing)
				hasItems = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
			else
				hasItems = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
			
			while(hasItems)
			{
				long videoTC = Long.MAX_VALUE;
				if (videoTSQueue.size() > 0)
					videoTC = videoTSQueue.get(0).getTimecode();
				
				long audioTC = Long.MAX_VALUE;
				if (audioTSQueue.size() > 0)
					audioTC = audioTSQueue.get(0).getTimecode(); 		
				
				// On equal timecodes the audio holder goes first.
				if (videoTC < audioTC)
					encryptTS(videoTSQueue.remove(0));
				else
					encryptTS(audioTSQueue.remove(0));

				if (isFlushing)
				{
					if (audioTSQueue.size() <= 0 && videoTSQueue.size() <=0)
						break;
				}
				else
				{
					if (audioTSQueue.size() <= 0 || videoTSQueue.size() <=0)
						break;
				}
			}
		}
		
		if (isFlushing)
		{
			encryptTS(null);
		}
	}
	
	/**
	 * Releases the previously held holder (encrypting it if an encryptor exists) to the chunk
	 * writer, then holds the new one. The final flag is true only when called with null, which
	 * happens only during a flush, so padding or closing of the cipher stream happens on the last
	 * block of the chunk. If encryptChunk returns null, the block is kept as it was.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if (pendingTSHolder != null)
		{
			synchronized(encLock)
			{
				if (tsEncryptor != null)
				{
					byte[] block = pendingTSHolder.getBlock();
					int offset = pendingTSHolder.getOffset();
					int len = pendingTSHolder.getLen();
					
					byte[] encBlock = tsEncryptor.encryptChunk(block, offset, len, tsHolder == null);
					if (encBlock != null)
					{
						pendingTSHolder.setBlock(encBlock);
						pendingTSHolder.setOffset(0);
						pendingTSHolder.setLen(encBlock.length);
					}
				}
			}
			
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		
		pendingTSHolder = tsHolder;	
	}
	
	
	/**
	 * Same one-behind scheme as encryptTS, using the audio encryptor and the audio-only chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (pendingAudioTSHolder != null)
		{
			synchronized(encLock)
			{
				if (audioEncryptor != null)
				{
					byte[] block = pendingAudioTSHolder.getBlock();
					int offset = pendingAudioTSHolder.getOffset();
					int len = pendingAudioTSHolder.getLen();
					
					byte[] encBlock = audioEncryptor.encryptChunk(block, offset, len, tsHolder == null);
					if (encBlock != null)
					{
						pendingAudioTSHolder.setBlock(encBlock);
						pendingAudioTSHolder.setOffset(0);
						pendingAudioTSHolder.setLen(encBlock.length);
					}														
				}				
			}			
			
			addToChunkAudioTS(pendingAudioTSHolder);	
			pendingAudioTSHolder = null;
		}		
		
		pendingAudioTSHolder = tsHolder;
		
	}
	
	
	/**
	 * Converts one packet group into holders for the main chunk and, when separate audio is on,
	 * for the audio-only chunk, then sorts each. Audio is encoded according to streamMode. For
	 * audio-only output, only codec 2 (MP3) and codec 10 (AAC) produce a holder. Video
	 * codec-config packets only update tsPacketizer and produce no bytes.
	 */
	public void addToChunk(CupertinoPacketHolder pktHolder)
	{		
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder audioTSHolder = null;
		
		if (pktHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			byte[] tsData = null;
			
			if (streamMode == STREAMMODE_MP3)
				tsData = tsPacketizer.audioPacketsToMP3(pktHolder.getHolders());
			else if (streamMode == STREAMMODE_AAC)
				tsData = tsPacketizer.audioPacketsToAAC(pktHolder.getHolders());
			else
				tsData = tsPacketizer.audioPacketsToTS(pktHolder.getHolders());
			
			if (tsData != null)
			{
				tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_AUDIO, pktHolder.getCodec(), tsData, 0, tsData.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
				// Records the payload size before packaging, so chunk statistics can compare
				// packaged bytes with raw data.
				tsHolder.setDataLen(pktHolder.getDataLen());
			}	
							
			if (separateAudioEnabled)
			{
				byte[] audioTSData = null;
				// codec 2 is MP3, codec 10 is AAC
				if (pktHolder.getCodec() == 2)
					audioTSData = tsPacketizer.audioPacketsToMP3(pktHolder.getHolders());
				else if (pktHolder.getCodec() == 10)
					audioTSData = tsPacketizer.audioPacketsToAAC(pktHolder.getHolders());
				
				if (audioTSData != null)
				{
					audioTSHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_AUDIO, pktHolder.getCodec(), audioTSData, 0, audioTSData.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
					audioTSHolder.setDataLen(pktHolder.getDataLen());
				}							
			}			
		}
		else if (pktHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			if (pktHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(pktHolder.getPacket());
			}
			else
			{			
				byte[] tsData = tsPacketizer.videoPacketToTS(pktHolder);
				if (tsData != null)
				{
					tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_VIDEO, pktHolder.getCodec(), tsData, 0, tsData.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
					tsHolder.setDataLen(pktHolder.getDataLen());
					tsHolder.setKey(pktHolder.isKey());
				}
			}
		}
		else if (pktHolder.getType() == IVHost.CONTENTTYPE_DATA || pktHolder.getType() == IVHost.CONTENTTYPE_DATA3)
		{
			// Data packets produce output only when data events are on, a data handler is set and
			// it fills at least one ID3 frame; otherwise they are dropped.
			if (enableDataEvents)
			{
				ID3Frames id3Frames = null;
				// Read once into a local so a concurrent setDataHandler cannot change the handler
				// between the null check and the call.
				IHTTPStreamerCupertinoLivePacketizerDataHandler handler = dataHandler;
				
				if (handler != null)
				{	
					id3Frames = new ID3Frames();

					handler.onFillChunkDataPacket(pktHolder, pktHolder.getPacket(), id3Frames);
					
					if (id3Frames.getSize() <= 0)
						id3Frames = null;
				}
					
				if (id3Frames != null)
				{			
					byte[] tsData = null;
					
					if (streamMode == STREAMMODE_MP3)
						tsData = tsPacketizer.dataPacketsToMP3(id3Frames);
					else if (streamMode == STREAMMODE_AAC)
						tsData = tsPacketizer.dataPacketsToAAC(id3Frames);
					else
						tsData = tsPacketizer.dataPacketsToTS(id3Frames, pktHolder.getTimecode90());
					
					if (tsData != null)
					{
						tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, pktHolder.getCodec(), tsData, 0, tsData.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
						tsHolder.setDataLen(pktHolder.getDataLen());
					}	
						
					if (separateAudioEnabled)
					{
						byte[] id3AudioData = null;
						if (pktHolder.getCodec() == 2)
							id3AudioData = tsPacketizer.dataPacketsToMP3(id3Frames);
						else if (pktHolder.getCodec() == 10)
							id3AudioData = tsPacketizer.dataPacketsToAAC(id3Frames);
						
						if (id3AudioData != null)
						{
							audioTSHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, pktHolder.getCodec(), id3AudioData, 0, id3AudioData.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
							audioTSHolder.setDataLen(pktHolder.getDataLen());
						}							
					}
					
				}
			}
		}	
		
		if (tsHolder != null)
			sortTS(tsHolder, false);
		
		if (audioTSHolder != null)
			sortAudioTS(audioTSHolder, false);
	}

	/**
	 * Attaches the new audio codec info to whichever chunks are open and records it as a repeater
	 * item of type 6. Chunks started later do not get it from here, so it must be set again to
	 * reach them.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio infoAudio)
	{
		touch(System.currentTimeMillis());
		
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(infoAudio);
		if (currentTSChunk != null)
			currentTSChunk.setCodecInfoAudio(infoAudio);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(infoAudio);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}		
	}

	/**
	 * Video counterpart of setCodecInfoAudio, recorded as repeater type 5.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo infoVideo)
	{
		touch(System.currentTimeMillis());
		
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(infoVideo);
		if (currentTSChunk != null)
			currentTSChunk.setCodecInfoVideo(infoVideo);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(infoVideo);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}		
	}
	
	/**
	 * Opens the audio-only chunk and records a repeater item of type 11 carrying everything needed
	 * to open it again. startChunk passes updateKey false, so the key branch runs only for other
	 * callers. It runs once at most, replacing the key in encInfo with one rebuilt from the
	 * repeater bytes and seed.
	 */
	public void startChunkAudioTS(int chunkId, boolean updateKey, int streamMode, int videoTrackType, int audioTrackType, long tc, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		
		if (updateKey && !encKeyFromRepeater)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && repeaterKeySeed != null && encInfo != null)
				{			
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeySeed);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);			
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);			
					}
				}					
			}						
			encKeyFromRepeater = true;
		}
		
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		currentAudioChunk.setStartTimecode(tc);
		currentAudioChunk.setCacheable(cacheable);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentAudioChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkId, streamMode, videoTrackType, audioTrackType, encUrl, tc, encRepeaterBytes);
		repeaterHolder.setRepeaterType(11);
		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}		
	}
	
	/**
	 * Opens the main chunk the same way as startChunkAudioTS. Its repeater item keeps the type the
	 * constructor gives it.
	 */
	public void startChunkTS(int chunkId, boolean updateKey, int streamMode, int videoTrackType, int audioTrackType, long tc, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		
		if (updateKey && !encKeyFromRepeater)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && repeaterKeySeed != null && encInfo != null)
				{			
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeySeed);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);			
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);			
					}
				}					
			}						
			encKeyFromRepeater = true;
		}
		
		currentTSChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		currentTSChunk.setStartTimecode(tc);
		currentTSChunk.setCacheable(cacheable);
		currentTSChunk.setEncUrl(encUrl);
		currentTSChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentTSChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkId, streamMode, videoTrackType, audioTrackType, encUrl, tc, encRepeaterBytes);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}		
	}	
	
	/**
	 * Closes the audio-only chunk in three separately guarded steps: the repeater end marker (type
	 * 12), then duration, codec-change flag and logging, then storage and playlist rebuild. A
	 * failure in one step is logged and does not stop the later ones. The open chunk is always
	 * cleared at the end.
	 */
	public void endChunkAudioTS(long tc)
	{
		touch(System.currentTimeMillis());
		
		try
		{
			if (currentAudioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), tc);
				repeaterHolder.setRepeaterType(12);
				repeaterSequence++;
				
				synchronized(chunkLock)
				{
					repeaterItems.add(repeaterHolder);
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.concat(57*7, "")+getContextStr()+FileChunk.concat(6-(-32), "")+e.toString());					
		}
		
		long duration = 0;
		try
		{
			if (currentAudioChunk != null)
			{
				// For example, a chunk that started at 30000 and ends at tc 40020 lasts 10020 ms.
				duration = tc - currentAudioChunk.getStartTimecode();
				
				boolean infoChanged = false;
				// A change is flagged only when both the previous and current codec info are known
				// and differ, so the first chunk and chunks without info are never flagged.
				if (lastAudioChunkCodecInfo != null && currentAudioChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioChunkCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
						infoChanged = true;
				}
				
				lastAudioChunkCodecInfo = currentAudioChunk.getCodecInfoAudio();
				currentAudioChunk.setNewCodecInfo(infoChanged);
				currentAudioChunk.setDuration(duration);
				
				// A limit of 0 logs every chunk; otherwise only chunks with index up to the limit
				// are logged.
				if (maxChunkLogCount == 0 || currentAudioChunk.getChunkIndex() <= maxChunkLogCount)
				{
					String infoStr = getStreamModeDesc(audioStreamMode)+FileChunk.concat(-49-55, "")+currentAudioChunk.getAudioCount()+Base64.subSequence("", 53*25)+duration;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 42+56)+getContextStr()+Base64.subSequence("", 1035/221)+FileChunk.concat(9*41, "")+currentAudioChunk.getChunkIndex()+Base64.subSequence("", 796/170)+infoStr);									
				}
				
				if (logChunkDataStats)
				{
					long dataSize = currentAudioChunk.getDataSize();
					long headerDataSize = 0;
					for(LiveStreamingCupertinoBlock block : currentAudioChunk.getBlockList())
					{
						headerDataSize += block.getLen();						
					}
					long overheadAmt = headerDataSize - dataSize;
					// Integer math keeps two decimals: 1100 packaged bytes over 1000 payload bytes
					// gives 100*10000/1000 = 1000, and 1000/100.0 = 10.0 percent.
					double overheadPct = overheadAmt * 10000L / dataSize / 100.0d;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 30-(-6))+getContextStr()+FileChunk.concat(-68+74, "")+currentAudioChunk.getChunkIndex()+Base64.subSequence("", 993/254)+headerDataSize+""+dataSize+Base64.subSequence("", 15-(-11))+overheadPct+"");					
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.concat(62-(-39), "")+getContextStr()+Base64.subSequence("", 39+43)+e.toString());					
		}
				
		try
		{
			// When no chunk is open, the trim and rebuild still run using the current counter.
			int lastChunkIndex = chunkCounter;
			
			synchronized(chunkLock)
			{				
				if (currentAudioChunk != null)
				{
					audioBitrate.addChunk(currentAudioChunk.getSize(), duration);
					audioChunks.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					lastChunkIndex = currentAudioChunk.getChunkIndex();
				}
				
				trimAudioChunks(lastChunkIndex);				
				updateAudioPlaylist();	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence("", 106+8)+getContextStr()+Base64.subSequence("", 1-(-8))+e.toString());					
		}
		currentAudioChunk = null;		
	}	

	/**
	 * Closes the main chunk. It follows the same three guarded steps as endChunkAudioTS, but
	 * compares both audio and video codec info, and its chunks feed the main playlist and the
	 * video bitrate.
	 */
	public void endChunkTS(long tc)
	{
		touch(System.currentTimeMillis());
		
		try
		{
			if (currentTSChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentTSChunk.getChunkIndex(), tc);
				repeaterSequence++;
				
				synchronized(chunkLock)
				{
					repeaterItems.add(repeaterHolder);
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.concat(3*21, "")+getContextStr()+Base64.subSequence("", 341/69)+e.toString());					
		}
		
		long duration = 0;
		try
		{
			if (currentTSChunk != null)
			{
				duration = tc - currentTSChunk.getStartTimecode();
				
				boolean infoChanged = false;
				if (lastAudioCodecInfo != null && currentTSChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioCodecInfo.equals(currentTSChunk.getCodecInfoAudio()))
						infoChanged = true;
				}
				if (lastVideoCodecInfo != null && currentTSChunk.getCodecInfoVideo() != null)
				{
					if (!lastVideoCodecInfo.equals(currentTSChunk.getCodecInfoVideo()))
						infoChanged = true;
				}
				lastAudioCodecInfo = currentTSChunk.getCodecInfoAudio();
				lastVideoCodecInfo = currentTSChunk.getCodecInfoVideo();
				currentTSChunk.setNewCodecInfo(infoChanged);
				currentTSChunk.setDuration(duration);
				
				if (maxChunkLogCount == 0 || currentTSChunk.getChunkIndex() <= maxChunkLogCount)
				{
					String infoStr = getStreamModeDesc(streamMode)+Base64.subSequence("", 103+119)+currentTSChunk.getAudioCount()+""+currentTSChunk.getVideoCount()+""+currentTSChunk.getVideoKeyCount()+FileChunk.concat(982/161, "")+duration;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.concat(27*55, "")+getContextStr()+Base64.subSequence("", -55-1)+FileChunk.concat(19*53, "")+currentTSChunk.getChunkIndex()+Base64.subSequence("", 64+46)+infoStr);				
				}
				
				if (logChunkDataStats)
				{
					long dataSize = currentTSChunk.getDataSize();
					long headerDataSize = 0;
					for(LiveStreamingCupertinoBlock block : currentTSChunk.getBlockList())
					{
						headerDataSize += block.getLen();						
					}
					long overheadAmt = headerDataSize - dataSize;
					double overheadPct = overheadAmt * 10000L / dataSize / 100.0d;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.concat(51-(-55), "")+getContextStr()+FileChunk.concat(55+8, "")+currentTSChunk.getChunkIndex()+Base64.subSequence("", 42-57)+headerDataSize+""+dataSize+Base64.subSequence("", -63-8)+overheadPct+"");					
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.concat(1000/248, "")+getContextStr()+Base64.subSequence("", 963/179)+e.toString());					
		}
		
		try
		{
			int lastChunkIndex = chunkCounter;
			
			synchronized(chunkLock)
			{				
				if (currentTSChunk != null)
				{
					videoBitrate.addChunk(currentTSChunk.getSize(), duration);
					videoChunks.put(currentTSChunk.getChunkIndex(), currentTSChunk);
					lastChunkIndex = currentTSChunk.getChunkIndex();
				}
				
				// Trimming the video chunks also drops old repeater items, so only the main
				// chunk's index controls how far back the repeater list reaches.
				trimVideoChunks(lastChunkIndex);				
				updateVideoPlaylist();	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.concat(677/152, "")+getContextStr()+FileChunk.concat(107/32, "")+e.toString());					
		}
		endedChunkCount++;
		currentTSChunk = null;
	}
	
	/**
	 * Records the block as repeater type 13, then counts it by media type and appends its bytes to
	 * the audio-only chunk.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), tsHolder);
		repeaterHolder.setRepeaterType(13);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}		
		
		if (currentAudioChunk != null)
		{
			byte[] block = tsHolder.getBlock();
			
			switch(tsHolder.getType())
			{
			case IVHost.CONTENTTYPE_AUDIO:
				currentAudioChunk.incAudioCount();
				break;
			case IVHost.CONTENTTYPE_VIDEO:
				currentAudioChunk.incVideoCount();
				if (tsHolder.isKey())
					currentAudioChunk.incVideoKeyCount();
				break;
			}
			
			currentAudioChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentAudioChunk.incDataSize(tsHolder.getDataLen());
		}	
	}
		
	/**
	 * Records the block as a repeater item, then updates the main chunk's audio, video and
	 * key-frame counts and appends the bytes. The data size grows by the raw payload length, not
	 * by the packaged length.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentTSChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}		
		
		if (currentTSChunk != null)
		{
			byte[] block = tsHolder.getBlock();
			
			switch(tsHolder.getType())
			{
			case IVHost.CONTENTTYPE_AUDIO:
				currentTSChunk.incAudioCount();
				break;
			case IVHost.CONTENTTYPE_VIDEO:
				currentTSChunk.incVideoCount();
				if (tsHolder.isKey())
					currentTSChunk.incVideoKeyCount();
				break;
			}
			
			currentTSChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentTSChunk.incDataSize(tsHolder.getDataLen());
		}	
	}
	
	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		
		synchronized(chunkLock)
		{
			int repeaterItemCount = repeaterItems.size();
			if (repeaterItemCount > 0)
				lastSequence = repeaterItems.get(repeaterItemCount-1).getSequence();	
		}		
		
		return lastSequence;
	}
	
	/**
	 * A negative start copies the whole list. Otherwise the position is the start minus the oldest
	 * sequence: with the oldest at 500 and a start of 503, items from index 3 on are copied. A
	 * start older than the oldest item adds nothing, and a start past the newest item leaves the
	 * loop empty.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> outRepeaterItems, long startSequence)
	{

		synchronized(chunkLock)
		{
			if (startSequence < 0)
			{
				outRepeaterItems.addAll(repeaterItems);
			}	
			else
			{
				int repeaterItemCount = repeaterItems.size();
				if (repeaterItemCount > 0)
				{
					int matchIndex = (int)(startSequence-repeaterItems.get(0).getSequence());
					if (matchIndex >= 0)
					{
						for(int i=matchIndex; i<repeaterItemCount; i++)
						{
							outRepeaterItems.add(repeaterItems.get(i));
						}					
					}
				}
			}				
		}
	}
	
	/**
	 * Keeps the newest maxChunkCount chunks by removing the smallest keys; the index argument is
	 * not used here.
	 */
	private final void trimAudioChunks(int chunkIdx)
	{
		while(audioChunks.size() > maxChunkCount)
		{
			audioChunks.remove(audioChunks.firstKey());
		}
	}
	
	/**
	 * Besides trimming chunks, drops repeater items from the front while their chunk id is below
	 * chunkIdx minus repeaterChunkCount. For example, with index 20 and count 3, leading items for
	 * chunks below 17 go. It stops at the first item that is kept.
	 */
	private final void trimVideoChunks(int chunkIdx)
	{
		while(videoChunks.size() > maxChunkCount)
		{
			videoChunks.remove(videoChunks.firstKey());
		}
		
		int repeaterItemCount = repeaterItems.size();
		while(repeaterItemCount > 0)
		{
			if (repeaterItems.get(0).getChunkId() >= chunkIdx - repeaterChunkCount)
				break;
			repeaterItems.remove(0);
			repeaterItemCount--;
		}
	}
	
	/**
	 * Maps a chunk file name to its index and looks it up among the stored main chunks. A negative
	 * index, a trimmed chunk or a parse failure all give null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String chunkFileName)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
			if (chunkId >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = videoChunks.get(new Integer(chunkId));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence("", 1228/251)+e.toString());					
		}
		
		return chunk;
	}	
	
	/**
	 * Same lookup as getChunkByFilename, against the audio-only chunks.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String chunkFileName)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
			if (chunkId >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = audioChunks.get(new Integer(chunkId));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.concat(258/69, "")+e.toString());					
		}
		
		return chunk;
	}
	
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	public String getPlaylistStr()
	{
		synchronized(playlistLock)
		{
			return playlistStr;
		}
	}

	public String getCodecsStr()
	{
		synchronized(playlistLock)
		{
			return codecsStr;
		}
	}

	public String getResolutionStr()
	{
		synchronized(playlistLock)
		{
			return resolutionStr;
		}
	}	
	
	public String getPlaylistAudioStr()
	{
		synchronized(playlistLock)
		{
			return playlistAudioStr;
		}
	}		

	public String getCodecsAudioStr()
	{
		synchronized(playlistLock)
		{
			return codecsAudioStr;
		}
	}			
	
	public boolean isEmptyPlaylist()
	{
		synchronized(playlistLock)
		{
			return playlistStr.equals(Base64.subSequence("", 57*43));
		}		
	}
	
	public boolean isEmptyAudioPlaylist()
	{
		synchronized(playlistLock)
		{
			return playlistAudioStr.equals(Base64.subSequence("", 19-33));
		}		
	}	
	
	/**
	 * Rebuilds the audio-only playlist from the newest playlistChunkCount stored chunks. For
	 * example, with 10 stored and a count of 3, the window starts at offset 7. Chunks are looked
	 * up as the first key plus an offset, so the stored indexes must be consecutive. Callers hold
	 * chunkLock. If an exception occurs, the text built so far is still published.
	 */
	private final void updateAudioPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.concat(43*25, ""));
		
		String codecsStr = null;

		try
		{
			int audioChunkCount = audioChunks.size();
			if (audioChunkCount > 0)
			{
				int playListStartIndex = audioChunkCount - playlistChunkCount;
				if (playListStartIndex < 0)
					playListStartIndex = 0;
				
				// Version defaults to 3 unless the streamer context supplies one; a value of 0 or
				// less omits the version line.
				int extXVersion = 3; 
				
				if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				
				// Discards the initial text appended above, which is published only when no chunks
				// are stored.
				sb.setLength(0);
				
				int audioStartChunkIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk startAudioChunk = audioChunks.get(new Integer(audioStartChunkIndex+playListStartIndex));				
				sb.append(Base64.subSequence("", 1402/236));
				
				if (extXVersion > 0)
					sb.append(FileChunk.concat(30-(-64), "").replace("", extXVersion + "")+"\n");
				
				// Resets an unset or oversized target: with a 10000 ms target, anything above
				// 50000 falls back to 10000 before the window's longest chunk raises it again.
				if (audioTargetDuration < 0 || audioTargetDuration > (5*chunkDurationTarget))
					audioTargetDuration = chunkDurationTarget;
				
				for(int i=playListStartIndex; i<audioChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(audioStartChunkIndex+i));
					if (chunk.getDuration() > audioTargetDuration)
						audioTargetDuration = chunk.getDuration();
				}
				
				sb.append(Base64.subSequence("", 26+55)+(cacheable?Base64.subSequence("", 287/79):FileChunk.concat(288/57, ""))+"\n");
				sb.append(FileChunk.concat(13*55, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(audioTargetDuration)+"\n");
				sb.append(Base64.subSequence("", -33-20)+startAudioChunk.getChunkIndex()+"\n");
				
				String lastEncUrl = "";

				for(int i=playListStartIndex; i<audioChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(audioStartChunkIndex+i));
				
					// Codec strings come from the first chunk in the window that yields one.
					if (codecsStr == null)
						codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					
					String encUrl = chunk.getEncUrl();
										
					// A key line is written only when a chunk's URL differs (ignoring case) from
					// the previous chunk's, so a run of chunks sharing one key gets a single key
					// line.
					if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String encTag = Base64.subSequence("", 63*43).replace("", FileChunk.concat(3*29, ""));
						String encExtra = "";
						if (encUrl.indexOf("") >= 0)
							encExtra = "";
	
						encTag = encTag.replace(Base64.subSequence("", 78+59), encUrl+encExtra+Base64.subSequence("", 45-18));
						sb.append(encTag+"\n");
						lastEncUrl = encUrl;
					}					
									
					String chunkStr = FileChunk.concat(-65+117, "");
					if (useAltPlaylistFormat)
						chunkStr = FileChunk.concat(39+63, "");
					
					sb.append(Base64.subSequence("", 49*23)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+""+titleStr+"\n");
					
					sb.append(chunkStr
							.replace(Base64.subSequence("", 45-18), ""
							.replace(FileChunk.concat(2+46, ""), chunkNamePrefix)
							.replace(FileChunk.concat(569/118, ""), chunk.getChunkIndex() + ""))
							.replace(Base64.subSequence("", 66+105), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))
							+"\n");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.concat(-47+87, "")+e.toString());
			e.printStackTrace();
		}

		synchronized(playlistLock)
		{
			codecsAudioStr = codecsStr;
			playlistAudioStr = sb.toString();
		}
	}
	
	
	/**
	 * Builds the main playlist in the same way as updateAudioPlaylist. It also collects video
	 * codec and resolution strings and marks chunks whose codec info changed. Callers hold
	 * chunkLock.
	 */
	private final void updateVideoPlaylist()
	{
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.concat(1406/242, ""));
		
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		String resolutionStr = null;
		

		try
		{
			int videoChunkCount = videoChunks.size();
			if (videoChunkCount > 0)
			{
				int playListStartIndex = videoChunkCount - playlistChunkCount;
				if (playListStartIndex < 0)
					playListStartIndex = 0;
				
				int extXVersion = 3; 
				
				if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				
				sb.setLength(0);
				
				int videoStartChunkIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk startVideoChunk = videoChunks.get(new Integer(videoStartChunkIndex+playListStartIndex));				
				sb.append(FileChunk.concat(933/230, ""));
				
				if (extXVersion > 0)
					sb.append(Base64.subSequence("", 1315/223).replace("", extXVersion + "")+"\n");
				
				if (videoTargetDuration < 0 || videoTargetDuration > (5*chunkDurationTarget))
					videoTargetDuration = chunkDurationTarget;
				
				for(int i=playListStartIndex; i<videoChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(videoStartChunkIndex+i));
					if (chunk.getDuration() > videoTargetDuration)
						videoTargetDuration = chunk.getDuration();
				}
				
				sb.append(FileChunk.concat(47*61, "")+(cacheable?FileChunk.concat(465/79, ""):FileChunk.concat(209/41, ""))+"\n");
				sb.append(Base64.subSequence("", 37-21)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(videoTargetDuration)+"\n");
				sb.append(Base64.subSequence("", 112+7)+startVideoChunk.getChunkIndex()+"\n");
				
				String lastEncUrl = "";

				for(int i=playListStartIndex; i<videoChunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(videoStartChunkIndex+i));
				
					if (audioCodecsStr == null)
						audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (videoCodecsStr == null)
						videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), forceH264BaselineProfile);
					if (resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
					String encUrl = chunk.getEncUrl();
										
					if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String encTag = FileChunk.concat(25+85, "").replace("", Base64.subSequence("", -9-9));
						String encExtra = "";
						if (encUrl.indexOf("") >= 0)
							encExtra = "";
						
						encTag = encTag.replace(Base64.subSequence("", 646/148), encUrl+encExtra+FileChunk.concat(39*31, ""));
						sb.append(encTag+"\n");
						lastEncUrl = encUrl;
					}
									
					String chunkStr = FileChunk.concat(20+122, "");
					if (useAltPlaylistFormat)
						chunkStr = FileChunk.concat(19-1, "");
					
					// Marks the point where the codec info changed, so the text appears just
					// before the chunk whose flag endChunkTS set.
					if (chunk.isNewCodecInfo())
						sb.append(Base64.subSequence("", 51*35));
					
					sb.append(FileChunk.concat(-66-(-21), "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+""+titleStr+"\n");
					
					sb.append(chunkStr
							.replace(Base64.subSequence("", 52+81), ""
							.replace(Base64.subSequence("", 7+46), chunkNamePrefix)
							.replace(FileChunk.concat(51-(-54), ""), chunk.getChunkIndex() + ""))
							.replace(FileChunk.concat(15*7, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))
							+"\n");

				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.concat(45-41, "")+e.toString());
			e.printStackTrace();
		}

		synchronized(playlistLock)
		{
			// Combines the codec strings with video first, and falls back to whichever one is
			// known, or null.
			if (videoCodecsStr != null && audioCodecsStr != null)
				codecsStr = videoCodecsStr+FileChunk.concat(61*45, "")+audioCodecsStr;
			else if (videoCodecsStr != null)
				codecsStr = videoCodecsStr;
			else if (audioCodecsStr != null)
				codecsStr = audioCodecsStr;
			else
				codecsStr = null;
			
			this.resolutionStr = resolutionStr;
			playlistStr = sb.toString();
		}
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	
	/**
	 * Bitrate over a ring of the last three chunks: bytes times 8000 divided by total
	 * milliseconds. For example, 3,750,000 bytes over 30000 ms gives 1,000,000 bits per second. A
	 * zero total duration gives 1, and -1 is returned before any chunk has been added.
	 */
	class BitrateCalculator
	{
		long bitrate = -1;
		int chunkCount = 0;
		long windowSize = 0;
		long windowDuration = 0;
		int[] chunkSizes = new int[3];
		long[] chunkDurations = new long[3];
		
		public BitrateCalculator()
		{
			
		}
		
		public void addChunk(int len, long duration)
		{
			//remove first if we are at maxlength
			if (chunkCount >= chunkSizes.length) 
			{
				// Once the ring is full, chunkCount modulo 3 is the slot of the oldest chunk, so
				// its size and duration are subtracted before the slot is overwritten.
				windowSize -= chunkSizes[chunkCount % chunkSizes.length];
				windowDuration -= chunkDurations[chunkCount % chunkSizes.length];
			}
			
			windowSize += len;
			windowDuration += duration;
			
			chunkSizes[chunkCount % chunkSizes.length] = len;
			chunkDurations[chunkCount % chunkSizes.length] = duration;
			
			if (windowDuration > 0)
				bitrate = windowSize * 8 * 1000 / windowDuration;
			else
				bitrate = 1;
			
			chunkCount++;			
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}

	class FlushResults
	{
	}

	public boolean isAudioOnlyRendition()
	{
		return separateAudioEnabled;
	}

	/**
	 * Adds the ID3 header and footer overhead spread over the target duration to the measured
	 * rate. For example, a 500-byte header with a 10000 ms target adds 500*8*1000/10000 = 400 bits
	 * per second.
	 */
	public long getCalculatedBitrate()
	{
		synchronized (chunkLock)
		{
			long bitrate = videoBitrate.getBitrate();
			
			if (chunkDurationTarget > 0)
			{
				bitrate += headerFrames.getSize()*8L*1000L/chunkDurationTarget;
				bitrate += footerFrames.getSize()*8L*1000L/chunkDurationTarget;
			}
			return bitrate;		
		}
	}	
	
	
	/**
	 * Audio-only counterpart of getCalculatedBitrate, using the audio calculator and the audio
	 * header and footer frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		synchronized (chunkLock)
		{
			long bitrate = audioBitrate.getBitrate();
			
			if (chunkDurationTarget > 0)
			{
				bitrate += headerAudioFrames.getSize()*8L*1000L/chunkDurationTarget;
				bitrate += footerAudioFrames.getSize()*8L*1000L/chunkDurationTarget;
			}
			return bitrate;		
		}
	}		
	
	/**
	 * Returns the same instance startChunk serializes, so frames added through it appear in chunks
	 * started afterwards.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return headerFrames;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return footerFrames;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return headerAudioFrames;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return footerAudioFrames;
	}	
	
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}
	
	/**
	 * The writer reaches the packet handler only through configurePacketHandler, so it takes
	 * effect from init or the next stream reset, not immediately.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Changes only this class's flag; the packet handler and tsPacketizer keep the value copied at
	 * init or the last reset.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}		

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Checked at every TS chunk start, so a change applies from the next chunk.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
}
