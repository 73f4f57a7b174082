/*
 * Cuts a live media stream into numbered chunks for HTTP delivery and keeps the playlist text and
 * the bootstrap (abst) box that describe those chunks. Packets enter through internalHandlePacket
 * into a SanJosePacketHandler, which calls back into this class's chunk-writer methods. Those
 * methods interleave audio and video by timecode, pass each block through an optional encryptor,
 * append it to the current chunk and also record it as a repeater item with a rising sequence
 * number. When a chunk ends it is stored in chunkMap, old chunks and repeater items are trimmed,
 * and the playlists and bootstrap data are rebuilt. State that readers share with the packet path
 * is guarded by lock. init must run first, because it sets up the handler and the encryption info.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements ISanJoseChunkWriter so the packet handler it owns can decide chunk boundaries and
 * push packets back into it through startChunk, addToChunk and endChunk.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{	
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	// configurable properties
	private int maxPlaylistChunks = 10;
	/**
	 * isPlaylistReady compares the stored chunk count against this value. With the default of 1, a
	 * playlist is reported ready as soon as the first chunk has been stored.
	 */
	private int minChunksForPlaylist = 1;
	/**
	 * endChunkTS logs chunk statistics only for chunk indexes up to this limit. A value of 0 logs
	 * every chunk.
	 */
	private int chunkLogLimit = 10;
	/**
	 * Sets how many of the newest chunks the bootstrap fragment table lists. With 10 stored chunks
	 * and a value of 4, the full box lists 5 chunks and the start box lists 4.
	 */
	private int abstChunkLookback = 4;
	/**
	 * Repeater items tied to a chunk older than the ending chunk index minus this window are
	 * dropped. Ending chunk 20 with a window of 4 removes items whose chunk id is below 16.
	 */
	private int repeaterChunkWindow = 4;
	/**
	 * Target and tolerance are handed to the packet handler, which uses them when it decides where
	 * to end a chunk.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * The remaining settings in this group are only forwarded to the packet handler by
	 * configurePacketHandler.
	 */
	private int codecWaitTime = 8000;
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When set, init takes the encryption key from the virtual host's HTTP streamer context and
	 * builds the key id from this prefix. Otherwise the stream's own encryption info is used.
	 */
	private String encKeyPrefix = null;
	/**
	 * Secret used to convert between the encryption key and the repeater key, in both directions:
	 * in init and in startChunkTS.
	 */
	private String repeaterKeyStr = null;
	private boolean enableHTTPCache = true;
	/**
	 * When true, endChunkTS logs how many bytes a chunk's blocks take beyond the payload bytes
	 * they carry.
	 */
	private boolean logDataOverhead = false;

	// member properties
	private String titleStr = null;
	/**
	 * Copied onto every new chunk in startChunkTS.
	 */
	private boolean cacheable = false;
	/**
	 * Guards chunkMap, repeaterHolders, the playlist strings and the bootstrap data. getLock
	 * exposes it, and getMultibitratePlaylistF4M locks it on other instances.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index, so firstKey is the oldest stored chunk and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * startChunk increments this before use, so chunk indexes start at 1 and rise by one per
	 * chunk. A reset does not set it back.
	 */
	private int chunkCounter = 0;
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstStartData = new ABSTData();
	/**
	 * When true, getABSTStartData returns the full box instead of the shorter start box.
	 */
	private boolean abstStartIsFull = true;
	/**
	 * Stays -1 until the first refresh that runs with at least one stored chunk.
	 */
	private int abstBootstrapVersion = -1;
	private SanJoseEncInfo encInfo = null;
	/**
	 * Makes the repeater-key conversion in startChunkTS happen at most once, on the first chunk
	 * start that comes from a repeater.
	 */
	private boolean encKeyApplied = false;
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Each added repeater item takes the current value and then increments it. Items are only ever
	 * removed from the front, so the sequences in the list stay contiguous, and
	 * getRepeaterItemsSanJose relies on that.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	/**
	 * Track mode and tracks of the chunk being written. sortTS interleaves audio and video only
	 * when both track numbers are other than -1.
	 */
	private int chunkTrackMode = -1;
	private int chunkAudioTrack = -1;
	private int chunkVideoTrack = -1;
	/**
	 * Null between endChunkTS and the next startChunkTS.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * Holds back one block, so that the encryptor can be told which block is the last of a chunk.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;
	/**
	 * Per-chunk queues that sortTS merges by timecode.
	 */
	private List<SanJoseTSHolder> audioTSHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSHolders = new ArrayList<SanJoseTSHolder>();

	private String streamName = null;
	private int abstSequence = 0;
	/**
	 * Largest repeater list size seen after a trim, reported by getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Computed once, from the oldest chunk with a non-zero size and duration, and then kept.
	 */
	private int estimatedBitrate = 0;
	/**
	 * Empty unless the randomize option is on. buildPlaylists substitutes it into the media
	 * entries.
	 */
	private String randomId = "";
	
    /**
     * A built bootstrap box together with the first and last chunk index its fragment table lists.
     * Both indexes are -1 when nothing was listed.
     */
    class ABSTData
    {
    	byte bytes[] = null;
    	long firstChunkIndex = -1;
    	long lastChunkIndex = -1;
    }

    class FlushResults
    {
    }

	/**
	 * Reads the settings in pairs of property keys. Each read passes the value so far as its
	 * default, so a later key that is present overrides an earlier one. After the reads it
	 * configures the packet handler, logs the main settings and resolves the encryption info.
	 */
	@Override
	public void init(String streamName, String contextStr, IApplicationInstance appInstance, LiveStreamPacketizerItem streamItem)
	{
		super.init(streamName, contextStr, appInstance, streamItem);
		
		WMSProperties appProps = getProperties();
		WMSProperties serverProps = appInstance.getProperties();
		
		this.streamName = streamName;
		// The title falls back to the stream name when no title property is set.
		this.titleStr = appProps.getPropertyStr(FileChunk.concat(515 / 74, ""), this.titleStr);
		if (this.titleStr == null)
			this.titleStr = streamName;
		
		// Four keys are read in turn, application first and server last. The last key that is
		// present wins.
		enableHTTPCache = appProps.getPropertyBoolean(Base64.subSequence("", 51 * 25), enableHTTPCache);
		enableHTTPCache = appProps.getPropertyBoolean(FileChunk.concat(3 * 57, ""), enableHTTPCache);
		enableHTTPCache = serverProps.getPropertyBoolean(Base64.subSequence("", 1061 / 209), enableHTTPCache);
		enableHTTPCache = serverProps.getPropertyBoolean(Base64.subSequence("", 739 / 126), enableHTTPCache);

		// Read from the server properties only.
		abstStartIsFull = serverProps.getPropertyBoolean(Base64.subSequence("", 37 - -14), abstStartIsFull);
		
		maxPlaylistChunks = appProps.getPropertyInt(FileChunk.concat(32 - 11, ""), maxPlaylistChunks);
		maxPlaylistChunks = appProps.getPropertyInt(Base64.subSequence("", 21 * 39), maxPlaylistChunks);

		minChunksForPlaylist = appProps.getPropertyInt(FileChunk.concat(1086 / 181, ""), minChunksForPlaylist);
		minChunksForPlaylist = appProps.getPropertyInt(Base64.subSequence("", 67 - 7), minChunksForPlaylist);

		chunkLogLimit = appProps.getPropertyInt(Base64.subSequence("", 49 * 9), chunkLogLimit);
		chunkLogLimit = appProps.getPropertyInt(FileChunk.concat(-50 - -13, ""), chunkLogLimit);

		abstChunkLookback = appProps.getPropertyInt(FileChunk.concat(49 + 50, ""), abstChunkLookback);
		abstChunkLookback = appProps.getPropertyInt(FileChunk.concat(-39 - -10, ""), abstChunkLookback);
		
		repeaterChunkWindow = appProps.getPropertyInt(Base64.subSequence("", 816 / 125), repeaterChunkWindow);
		repeaterChunkWindow = appProps.getPropertyInt(FileChunk.concat(47 * 27, ""), repeaterChunkWindow);
		
		chunkDurationTarget = appProps.getPropertyInt(Base64.subSequence("", 47 - 18), chunkDurationTarget);
		chunkDurationTarget = appProps.getPropertyInt(FileChunk.concat(11 - 37, ""), chunkDurationTarget);
		
		chunkDurationTolerance = appProps.getPropertyInt(Base64.subSequence("", -38 - -24), chunkDurationTolerance);
		chunkDurationTolerance = appProps.getPropertyInt(Base64.subSequence("", 43 * 3), chunkDurationTolerance);
		
		codecWaitTime = appProps.getPropertyInt(FileChunk.concat(906 / 229, ""), codecWaitTime);
		codecWaitTime = appProps.getPropertyInt(Base64.subSequence("", -23 - 62), codecWaitTime);

		maxSaveHolderSize = appProps.getPropertyInt(Base64.subSequence("", 1229 / 196), maxSaveHolderSize);
		maxSaveHolderSize = appProps.getPropertyInt(FileChunk.concat(17 * 15, ""), maxSaveHolderSize);

		maxChunkKeyCount = appProps.getPropertyInt(FileChunk.concat(81 + 18, ""), maxChunkKeyCount);
		maxChunkKeyCount = appProps.getPropertyInt(Base64.subSequence("", 17 * 5), maxChunkKeyCount);

		chunkBreakOnPTS = appProps.getPropertyBoolean(Base64.subSequence("", -55 - 50), chunkBreakOnPTS);
		chunkBreakOnPTS = appProps.getPropertyBoolean(FileChunk.concat(27 * 39, ""), chunkBreakOnPTS);
		
		packetSortTime = appProps.getPropertyInt(FileChunk.concat(661 / 100, ""), packetSortTime);
		packetSortTime = appProps.getPropertyInt(FileChunk.concat(33 - -3, ""), packetSortTime);

		debugLogging = appProps.getPropertyBoolean(Base64.subSequence("", 56 - 32), debugLogging);
		debugLogging = appProps.getPropertyBoolean(Base64.subSequence("", 21 * 35), debugLogging);

		debugAACTimecodes = appProps.getPropertyBoolean(FileChunk.concat(35 - -37, ""), debugAACTimecodes);
		debugAACTimecodes = appProps.getPropertyBoolean(FileChunk.concat(27 * 61, ""), debugAACTimecodes);
		
		logDataOverhead = appProps.getPropertyBoolean(Base64.subSequence("", 63 * 59), logDataOverhead);
		
		cacheable = appProps.getPropertyBoolean(Base64.subSequence("", 24 - -53), cacheable);
		cacheable = appProps.getPropertyBoolean(Base64.subSequence("", -2 - 54), cacheable);

		encKeyPrefix = appProps.getPropertyStr(Base64.subSequence("", -11 - 15), encKeyPrefix);
		encKeyPrefix = serverProps.getPropertyStr(Base64.subSequence("", 63 * 35), encKeyPrefix);

		repeaterKeyStr = appProps.getPropertyStr(Base64.subSequence("", 1260 / 208), repeaterKeyStr);
		repeaterKeyStr = serverProps.getPropertyStr(FileChunk.concat(13 * 33, ""), repeaterKeyStr);
		
		// The application value becomes the default for the server read, so a server setting wins
		// when present.
		boolean randIDDefault = appProps.getPropertyBoolean(Base64.subSequence("", 7 * 51), false);
		boolean randomizePlaylistIDs = serverProps.getPropertyBoolean(Base64.subSequence("", -26 - 29), randIDDefault);
		if (randomizePlaylistIDs)
			randomId = Base64.subSequence("", 9 * 11) + HTTPStreamerUtils.getRandomString(8);

		// configure the packet handler
		configurePacketHandler();
		
		// log properties
		String logStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence("", 1234 / 238) + logStr + FileChunk.concat(-56 - -57, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.concat(-28 - 35, "") + logStr + FileChunk.concat(37 + 122, "") + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.concat(61 * 47, "") + logStr + Base64.subSequence("", 1 - 4) + abstChunkLookback);
		if (debugLogging)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.concat(1586 / 243, "") + logStr + Base64.subSequence("", 17 * 35));

		// encryption key from the HTTP streamer context, otherwise the stream's encryption info
		if (encKeyPrefix != null)
		{
			// If the context returns no key, encInfo stays null and chunks are written without
			// encryption info.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);			
			if (encKey != null)
			{					
				// Gives application modules a chance to react to the new key before it is used.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);
				String encId = encKeyPrefix;
				if (!encKeyPrefix.endsWith(""))
					encId += "";
				encId += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.subSequence("", 120 + 15);
				// Stores the key both as hex text and as raw bytes, together with the id built
				// above.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encId);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);			
		}
		
		if (encInfo != null)
		{
			// A repeater key is derived only when repeaterKeyStr is set. startChunk then hands it
			// to every chunk and chunk-start repeater item.
			byte[] repeaterKeyBytes = null;
			if (repeaterKeyStr != null)
				repeaterKeyBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
			
			if (repeaterKeyBytes != null)
				encInfo.setEncRepeaterBytes(repeaterKeyBytes);
			
			// Only the part of the hex key from character 28 onward is logged.
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence("", 31 * 9) + logStr + Base64.subSequence("", 21 * 55) + encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.concat(33 - -45, "") + logStr + Base64.subSequence("", 48 - -56) + encInfo.getEncUrl());
		}
	}

	/**
	 * Pushes the current settings into the packet handler and registers this object as its chunk
	 * writer. It is called again on a stream reset, because the reset builds a fresh handler.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setWaitForCodecTime(codecWaitTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);		
	}
	
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		// Packets are only accepted after init has configured the handler.
		packetHandler.startStream(stream);
	}

	/**
	 * Throws away the old handler with any state it held, configures a new one with the same
	 * settings, and then clears this object's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence("", 33 * 31) + stream.getContextStr() + "");
		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();
		resetStream();
	}
	
    /**
     * Drops the open chunk, the pending block and both interleave queues, and closes any
     * encryptor. The chunk map is then emptied. refreshPlaylist does nothing on an empty map, so
     * the previous playlist strings and bootstrap data stay in place until the next chunk is
     * stored.
     */
    public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioTSHolders.clear();
		videoTSHolders.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		synchronized(lock)
		{
			chunkMap.clear();
			refreshPlaylist();
		}
		// Records the reset in the repeater stream. Back-to-back reset items collapse into one,
		// because an item of the same type as the last one is skipped. The sequence number is not
		// consumed then, so sequences stay contiguous.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized(lock)
		{
			boolean addItem = true;
			int repeaterCount = repeaterHolders.size();
			if (repeaterCount > 0)
			{
				SanJoseRepeaterHolder lastRepeaterHolder = repeaterHolders.get(repeaterCount - 1);
				if (lastRepeaterHolder.getRepeaterType() == repeaterHolder.getRepeaterType())
					addItem = false;
			}
			if (addItem)
			{
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);						
			}
		}
	}

    public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Marks the packetizer as active before the handler sees the packet.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	public void setMetaData(SanJosePacketHolder holder)
	{
		// If the holder cannot be turned into a block, the metadata is ignored.
		byte[] buf = SanJoseUtilities.holderToRTMPBlock(holder);
		if (buf != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), buf, 0, buf.length, holder.getTimecode());
			setMetaData(tsHolder);			
		}
	}
	
	/**
	 * Metadata goes both to the open chunk and, as a type-7 repeater item, to the repeater list.
	 * With no open chunk only the repeater item is added.
	 */
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(tsHolder);
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
		repeaterHolder.setRepeaterType(7);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);			
		}
	}
	
	/**
	 * Same pattern as setMetaData, recorded as a type-6 repeater item that carries the audio codec
	 * info.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(audioCodecInfo);
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(audioCodecInfo);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);			
		}
	}
	
	/**
	 * Same pattern, recorded as a type-5 repeater item that carries the video codec info.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(videoCodecInfo);
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(videoCodecInfo);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);			
		}
	}

	/**
	 * Prints one line per run of equal repeater types, skipping consecutive duplicates. It reads
	 * the list without taking lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.subSequence("", 910 / 176));
		int lastType = -1;
		for(SanJoseRepeaterHolder item : repeaterHolders)
		{
			if (item.getRepeaterType() == lastType)
				continue;
			lastType = item.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastType));
		}
	}
	
	/** ISanJoseChunkWriter Implementation **/
	
	public void startChunk(int trackMode, int audioTrack, int videoTrack, long timecode)
	{
		// The new chunk's index comes from this counter, so the first chunk is 1.
		chunkCounter++;
		chunkTrackMode = trackMode;
		chunkAudioTrack = audioTrack;
		chunkVideoTrack = videoTrack;
		
		// Without encryption info the chunk gets an empty URL and no repeater key.
		String encUrl = "";
		byte[] repeaterKeyBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			repeaterKeyBytes = encInfo.getEncRepeaterBytes();
		}
		// fromRepeater is false here, so startChunkTS never converts keys on this path.
		startChunkTS(chunkCounter, false, trackMode, audioTrack, videoTrack, timecode, encUrl, repeaterKeyBytes);
		
		// chunk header; its size is filled in by endChunk
		byte[] b = new byte[8];
		// Builds an 8-byte header whose first 4 bytes are left as zero for endChunk to fill in
		// with the chunk size. The last 4 bytes are a fixed tag. As a data holder it skips the
		// interleave queues, and endChunk has already flushed the previous pending block, so this
		// header becomes block 0 of the chunk.
		System.arraycopy((Base64.subSequence("", 43 * 29)).getBytes(), 0, b, 4, 4);
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(IVHost.CONTENTTYPE_DATA, -1, b, 0, b.length, timecode);
		sortTS(tsHolder, false);
	}

	public void endChunk(long timecode)
	{
		// Drains both queues and the pending block, so every block is in the chunk before its size
		// is read.
		sortTS(null, true);

		// update chunk size
		if (currentChunk.getBlockList().size() > 0)
		{
			// Block 0 is the header written by startChunk. Its first 4 bytes receive the chunk
			// size.
			LiveStreamingSanJoseBlock tsBlock = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), tsBlock.getBuffer(), tsBlock.getOffset(), 4);
		}

		endChunkTS(timecode);
		
		// Each chunk gets its own encryptor lifetime, so it is closed and cleared here.
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}

	/**
	 * When the chunk has both an audio and a video track, audio and video holders wait in their
	 * queues and are released in timecode order; other types go straight to encryptTS. Mid-chunk,
	 * merging stops once either queue is empty, so a later packet of the missing type can still
	 * come first. Example: audio 100 and 140 queued with video 120 releases audio 100 and video
	 * 120, then waits with audio 140. On the final call both queues drain fully.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean finalChunk)
	{
		if (chunkAudioTrack != -1 && chunkVideoTrack != -1)
		{
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case IVHost.CONTENTTYPE_AUDIO:
						audioTSHolders.add(tsHolder);
						break;
					case IVHost.CONTENTTYPE_VIDEO:
						videoTSHolders.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}

			boolean doSort = false;
			if (finalChunk)
			{
				if (audioTSHolders.size() > 0 || videoTSHolders.size() > 0)
					doSort = true;
			}
			else
			{
				if (audioTSHolders.size() > 0 && videoTSHolders.size() > 0)
					doSort = true;
			}
			
			if (doSort)
			{
				while(true)
				{
					long audioTC = Long.MAX_VALUE;
					long videoTC = Long.MAX_VALUE;

					if (audioTSHolders.size() > 0)
						audioTC = audioTSHolders.get(0).getTimecode();
					
					if (videoTSHolders.size() > 0)
						videoTC = videoTSHolders.get(0).getTimecode();

					// Releases the smaller timecode first. On equal timecodes audio goes first,
					// because the comparison is strict.
					if (videoTC < audioTC)
						encryptTS(videoTSHolders.remove(0));
					else
						encryptTS(audioTSHolders.remove(0));

					if (finalChunk)
					{
						if (audioTSHolders.size() <= 0 && videoTSHolders.size() <= 0)
							break;						
					}
					else
					{
						if (audioTSHolders.size() <= 0 || videoTSHolders.size() <= 0)
							break;						
					}
				}
			}			
		}
		else
		{
			if (tsHolder != null)
				encryptTS(tsHolder);			
		}
		
		// The null call pushes the last held block into the chunk and marks it as last for the
		// encryptor.
		if (finalChunk)
			encryptTS(null);
	}
	
	/**
	 * Works with a one-block delay: the block held from the previous call is encrypted and
	 * appended, and the new holder is held instead. Only the flush call with null passes
	 * last=true. If encryptChunk returns null, the block keeps its original bytes.
	 */
	public void encryptTS(SanJoseTSHolder newTSHolder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] buf = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
	
				boolean last = newTSHolder == null ? true : false;
	
				byte[] encBuf = encryptor.encryptChunk(buf, offset, len, last);						
				if (encBuf != null)
				{
					pendingTSHolder.setBlock(encBuf);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encBuf.length);
				}				
			}
			
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		pendingTSHolder = newTSHolder;
	}
	
	public void addToChunk(SanJosePacketHolder sanJoseHolder)
	{
		SanJoseTSHolder tsHolder = null;

		// Codec configuration packets are not added as blocks. Codec info reaches chunks through
		// setCodecInfoAudio and setCodecInfoVideo instead.
		if (sanJoseHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			if (!sanJoseHolder.isCodecConfig())
			{
				byte[] buf = SanJoseUtilities.holderToRTMPBlock(sanJoseHolder);				
				if (buf != null)
				{
					tsHolder = new SanJoseTSHolder(sanJoseHolder.getType(), sanJoseHolder.getCodec(), buf, 0, buf.length, sanJoseHolder.getTimecode());
					tsHolder.setDataLen(sanJoseHolder.getDataLen());
					sortTS(tsHolder, false);
				}				
			}
		}
		else if (sanJoseHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			if (!sanJoseHolder.isCodecConfig())
			{
				byte[] buf = SanJoseUtilities.holderToRTMPBlock(sanJoseHolder);				
				if (buf != null)
				{
					tsHolder = new SanJoseTSHolder(sanJoseHolder.getType(), sanJoseHolder.getCodec(), buf, 0, buf.length, sanJoseHolder.getTimecode());
					tsHolder.setDataLen(sanJoseHolder.getDataLen());
					if (sanJoseHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
						tsHolder.setKey(sanJoseHolder.isKey());
					sortTS(tsHolder, false);
				}				
			}
		}
		else
		{
			// Every other packet type, such as data, is converted whatever its codec-config flag
			// says.
			byte[] buf = SanJoseUtilities.holderToRTMPBlock(sanJoseHolder);				
			if (buf != null)
			{
				tsHolder = new SanJoseTSHolder(sanJoseHolder.getType(), sanJoseHolder.getCodec(), buf, 0, buf.length, sanJoseHolder.getTimecode());
				tsHolder.setDataLen(sanJoseHolder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}
	
	/**
	 * On the first chunk start that comes from a repeater, the repeater key is converted back into
	 * the encryption key and stored in encInfo. encKeyApplied is set even when the conversion
	 * cannot be done, so there is never a second attempt.
	 */
	public void startChunkTS(int chunkIndex, boolean fromRepeater, int streamMode, int audioTrack, int videoTrack, long timecode, String encUrl, byte repeaterKeyBytes[])
	{
		touch(System.currentTimeMillis());
		
		if (fromRepeater && !encKeyApplied)
		{
			if (repeaterKeyBytes != null && encInfo != null && repeaterKeyStr != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(repeaterKeyBytes, repeaterKeyStr);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(repeaterKeyBytes);
				}
			}
			encKeyApplied = true;
		}

		// Replaces any chunk still open. Only endChunkTS stores a chunk in the map.
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(repeaterKeyBytes);
		currentChunk.setStreamMode(streamMode);
		
		// The chunk-start repeater item carries everything needed to start the same chunk
		// elsewhere: index, mode, tracks, key URL, timecode and repeater key.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, audioTrack, videoTrack, encUrl, timecode, repeaterKeyBytes);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);			
		}

	}
	
	/**
	 * Records the end marker, computes the chunk duration, stores the chunk, trims old chunks and
	 * repeater items, and rebuilds the playlists under lock. Each step has its own catch, so a
	 * failure in one still lets the later steps run.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterHolders.add(repeaterHolder);			
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 123 + 124) + getContextStr() + FileChunk.concat(95 + 86, "") + e.toString());
			}			
		}

		// store the duration in the object
		long duration = 0;
		if (currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the start timecode. A chunk from 20000 to
				// 30000 lasts 10000.
				duration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);

				if (chunkLogLimit == 0 || currentChunk.getChunkIndex() <= chunkLogLimit)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.concat(80 + 74, "") + getContextStr() + Base64.subSequence("", 488 / 106) + currentChunk.getChunkIndex() + FileChunk.concat(19 * 7, "") + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + Base64.subSequence("", 197 / 46) + duration);
			
				if (logDataOverhead)
				{
					long dataSize = 0;
					long chunkSize = currentChunk.getDataSize();
	
					for (LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						dataSize += block.getLen();
					
					// The overhead percent keeps two decimals through integer math. 11000 block
					// bytes for 10000 payload bytes gives 1000*10000/10000 = 1000, which is 10.0
					// percent. A zero payload size makes the long division throw, and the catch
					// below logs it.
					long temp = (dataSize - chunkSize) * 10000;
					temp /= chunkSize;
					
					double percent = temp;
					percent /= 100;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence("", -19 - -33) + getContextStr() + Base64.subSequence("", 47 * 29) + currentChunk.getChunkIndex() + FileChunk.concat(23 * 19, "") + dataSize + "" + chunkSize + Base64.subSequence("", 17 * 29) + percent + "");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 100 + 114) + getContextStr() + FileChunk.concat(-55 - 50, "") + e.toString());
			}
		}

		try
		{
			// Falls back to the last counter value when no chunk is open, so trimming still has an
			// index to work from.
			int chunkIndex = chunkCounter;
			
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					chunkIndex = currentChunk.getChunkIndex();
				}
				
				trimChunks(chunkIndex);
				
				refreshPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.concat(-55 - 1, "") + getContextStr() + FileChunk.concat(4 + 13, "") + e.toString());
		}

		// Later packets are not added until the next startChunkTS opens a chunk.
		currentChunk = null;
	}
	
	/**
	 * Every block becomes a repeater item tied to the current chunk index. With a chunk open, the
	 * block is also appended and counted.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);			
		}

		if (currentChunk != null)
		{
			byte[] buf = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					currentChunk.incAudioCount();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
			}			
			
			currentChunk.addBlock(buf, tsHolder.getOffset(), tsHolder.getLen());
			// Data size counts payload bytes, while block lengths include framing. The overhead
			// log in endChunkTS compares the two.
			currentChunk.incDataSize(tsHolder.getDataLen());			
		}
	}

	public long getRepeaterLastSeqence()
	{
		// Returns -1 when the repeater list is empty.
		long seq = -1;
		synchronized(lock)
		{
			int count = repeaterHolders.size();
			if (count > 0)
				seq = repeaterHolders.get(count - 1).getSequence();
		}
		return seq;
	}
	
	/**
	 * A negative seq returns every item. Otherwise items are copied from seq onward, and the list
	 * position is found as seq minus the first sequence, because sequences are contiguous.
	 * Example: first sequence 40 and seq 43 start at position 3. A seq that has already been
	 * trimmed, or that lies past the end, adds nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long seq)
	{
		synchronized(lock)
		{
			if (seq < 0)
			{
				items.addAll(repeaterHolders);				
			}
			else
			{
				int count = repeaterHolders.size();
				if (count > 0)
				{
					long firstSeq = repeaterHolders.get(0).getSequence();
					int firstIdx = (int)(seq - firstSeq);
					if (firstIdx >= 0)
					{
						for(int i=firstIdx; i<count; i++)
							items.add(repeaterHolders.get(i));						
					}				
				}				
			}
		}
	}
	
	/** LOCAL helpers **/

	private final void trimChunks(int chunkIndex)
	{
		// keep at most maxPlaylistChunks chunks
		while (chunkMap.size() > maxPlaylistChunks)
			chunkMap.remove(chunkMap.firstKey());
		
		// trim off repeater items as well
		int repeaterChunkLookback = repeaterChunkWindow;
		
	    // trim the back of the repeater
	    int repeaterCount = repeaterHolders.size();
	    // Removes items from the front only, so the remaining sequences stay contiguous. Every
	    // kind of repeater item is judged by its chunk id, including the start of the next window.
	    while (repeaterCount > 0 && repeaterHolders.get(0).getChunkId() < (chunkIndex - repeaterChunkLookback))
	    {
	    	repeaterHolders.remove(0);
	    	repeaterCount--;
	    }
	    
	    // save the max size
	    if (repeaterHolders.size() > maxRepeaterSize)
	    	maxRepeaterSize = repeaterHolders.size();
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String chunkFilename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// A negative index from the filename means it did not parse, and the method returns
			// null.
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(chunkFilename);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.concat(328 / 54, "") + e.toString());
		}
		
		return chunk;
	}

    public long[] getChunkRange()
	{
		// Returns the oldest and newest stored index. On an empty map, firstKey throws, the
		// exception is logged, and the method returns {0, 0}.
		long[] range = new long[2];
    	try
    	{
			synchronized(lock)
			{
				range[0] = chunkMap.firstKey().longValue();
				range[1] = chunkMap.lastKey().longValue();
			}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 1149 / 191) + e.toString());
    	}
    	return range;
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// Negative indexes give null. Valid indexes are narrowed to int to match the map keys.
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.concat(182 / 37, "") + e.toString());
		}
		
		return chunk;
	}
	
	/* returns TRUE once enough chunks are available to return a playlist */
	public boolean isPlaylistReady()
	{
		// Readiness depends only on how many chunks are stored, not on how long they are.
		boolean isReady = false;
		synchronized(lock)
		{
			if (chunkMap.size() >= minChunksForPlaylist)
				isReady = true;			
		}
		return isReady;
	}

	/* returns the current active playlist */
	public String getPlaylistStr()
	{
		String str = "";
		synchronized(lock)
		{
			str = playlistStr;
		}
		return str;
	}

	/* returns the current playlist fragment */
	public String getPlaylistFragmentStr()
	{
		String str = "";
		synchronized(lock)
		{
			str = playlistFragmentStr;
		}
		return str;
	}

	/* returns a full ABST bootstrap box */
	public byte[] getABSTFullData()
	{
		byte[] data = null;
		synchronized(lock)
		{
			data = abstFullData.bytes;
		}
		return data;
	}

	/* returns the actively selected ABST bootstrap box */
	public byte[] getABSTStartData()
	{
		byte[] data = null;
		synchronized(lock)
		{
			// Chooses between the two boxes by the abstStartIsFull setting.
			data = abstStartIsFull ? abstFullData.bytes : abstStartData.bytes;
		}
		return data;
	}
	
	/* return the current bootstrap version */
	public int getABSTBoostrapVersion()
	{
		int version = 0;
		synchronized(lock)
		{
			version = abstBootstrapVersion;
		}
		return version;
	}
	
	/**
	 * Code that holds this lock blocks the packet path from storing chunks and repeater items
	 * until it lets go.
	 */
	public Object getLock()
	{
		return lock;
	}

	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/* rebuild the playlist text and the ABST bootstrap data */
	private final void refreshPlaylist()
	{
		// Runs with lock already held, from resetStream and from endChunkTS. The estimated bitrate
		// is bytes times 8 times 1000 divided by duration: 1,250,000 bytes over 10000 gives
		// 1,000,000.
		try
		{
			if (chunkMap.size() > 0)
			{
				if (estimatedBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
					long dataSize = chunk.getDataSize();
					long dura = chunk.getDuration();
					if (dataSize > 0 && dura > 0)
					{
						estimatedBitrate = (int)(dataSize * 8 * 1000 / dura);						
					}
				}
				
				buildPlaylists();
				
				// Both boxes share one incremented version per refresh, and that version is what
				// getABSTBoostrapVersion reports.
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				abstFullData = buildABST(true, abstSequence);
				abstStartData = buildABST(false, abstSequence);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.concat(32 - 20, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the string unchanged. Titles and stream names pass through it before they are put
	 * into playlist text.
	 */
	public static String xmlCleanStr(String str)
	{
		return str;
	}

	/**
	 * Builds a combined playlist from several live packetizers. It first takes the largest display
	 * width, with that stream's height, from each stream's newest chunk. It then appends each
	 * stream's fragment text, in the order of items, after replacing marker strings with that
	 * stream's total from index.getBitrates, matched by position.
	 */
	public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex index, List<String> items, Map<String, LiveStreamPacketizerSanJose> liveItems)
	{
		StringBuffer sb = new StringBuffer();
		try
		{			
			int maxWidth = 0;
			int maxHeight = 0;

			List<Long> totals = index.getBitrates();
			
			for(String item : liveItems.keySet())
			{
				LiveStreamPacketizerSanJose liveItem = liveItems.get(item);
				LiveStreamPacketizerSanJoseChunk chunk = null;
				MediaCodecInfoVideo videoCodecInfo = null;
				
				// Holds each stream's lock only while reading its newest chunk. Leaving the block
				// with continue skips streams that have no chunk or no video info.
				synchronized(liveItem.lock)
            	{
            		chunk = liveItem.chunkMap.isEmpty() ? null : liveItem.chunkMap.get(liveItem.chunkMap.lastKey());
                    if (chunk == null)
                    	continue;

                    videoCodecInfo = chunk.getCodecInfoVideo();
                    if (videoCodecInfo == null)
                    	continue;
            	}

                int displayWidth = videoCodecInfo.getDisplayWidth();
                int displayHeight = videoCodecInfo.getDisplayHeight();
                if (displayWidth > maxWidth)
                {
                	maxWidth = displayWidth;
                	maxHeight = displayHeight;
                }
			}

			// start the playlist
			sb.append(Base64.subSequence("", 932 / 138));
			sb.append(Base64.subSequence("", 8 - 39));
			
			// add title
			if (titleStr != null)
			{
				sb.append(FileChunk.concat(936 / 156, "") + xmlCleanStr(titleStr) + Base64.subSequence("", -41 - -7) + "\n");
			}
			
			// media size
			if (maxWidth > 0 && maxHeight > 0)
			{
				sb.append(Base64.subSequence("", 77 + 110) + maxWidth + Base64.subSequence("", 521 / 147) + "\n");
				sb.append(FileChunk.concat(468 / 104, "") + maxHeight + FileChunk.concat(117 + 5, "") + "\n");				
			}

			sb.append(FileChunk.concat(1173 / 248, ""));
			sb.append(Base64.subSequence("", 22 - -7));
			sb.append(FileChunk.concat(-46 - 26, ""));

			int counter = 0;
			for(String streamName : items)
			{
				LiveStreamPacketizerSanJose liveItem = liveItems.get(streamName);
				long total = totals.get(counter);
				// Total in thousands by dividing by 1024, with a minimum of 1. A total of 500000
				// gives 488.
				long totalK = total / 1024;
				if (totalK <= 0) totalK = 1;
				String totalStr = total + "";
				String totalKStr = totalK + "";
				// Any exception, for example too few bitrate totals, is caught below, and the text
				// appended up to that point is returned.
				sb.append(liveItem.getPlaylistFragmentStr().replace(FileChunk.concat(125 + 25, ""), totalStr).replace(FileChunk.concat(648 / 190, ""), totalKStr).replace(Base64.subSequence("", 41 - -63), totalStr));
				counter++;
			}
			
			// end the playlist
			sb.append(Base64.subSequence("", 17 * 35));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 628 / 95) + e.toString());
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds the stream's main playlist text and the fragment text that getMultibitratePlaylistF4M
	 * later combines. It runs with lock held; the nested locking in getMetaDataChunk and at the
	 * end re-enters the same monitor.
	 */
	private final void buildPlaylists()
	{
		byte[] metaBuf = null;
		int bufOffset = 0;
		int bufLen = 0;

		StringBuffer sb = new StringBuffer();
		StringBuffer sbFragment = new StringBuffer();
		
		try
		{
			int displayWidth = 0;
			int displayHeight = 0;
	
			// Metadata comes from the oldest stored chunk.
			SanJoseTSHolder tsHolder = getMetaDataChunk();
			if (tsHolder != null)
			{
				// strip the packet framing around the metadata
				metaBuf = tsHolder.getBlock();
				bufOffset = tsHolder.getOffset();
				// Skips 11 bytes at the front and takes 15 off the length, so 4 bytes at the end
				// are also left out of the encoded metadata.
				bufOffset += 11;
				bufLen = tsHolder.getLen();
				bufLen -= 15;
				
				int leadingZeros = 0;
				if (metaBuf[bufOffset + leadingZeros] == 0)
					leadingZeros++;
			}
			
			// Display size comes from the newest chunk. Callers only reach here when the map is
			// not empty.
			LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());
            if (chunk != null)
            {
                MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
                // video codec info is missing for audio only streams
                if (videoCodecInfo != null)
                {
	                displayWidth = videoCodecInfo.getDisplayWidth();
	                displayHeight = videoCodecInfo.getDisplayHeight();
	            }
            }
			
			String metaBase64 = null;
			if (metaBuf != null)
				metaBase64 = Base64.encodeBytes(metaBuf, bufOffset, bufLen, 8);
			
			/////////////////////////////////////////// main playlist
			
			String versionStr = Base64.subSequence("", 3 - 15);

			// start the playlist
			sb.append(Base64.subSequence("", 412 / 79));
			sb.append(FileChunk.concat(109 + 102, ""));
			
			// add title
			if (streamName != null)
				sb.append(FileChunk.concat(3 * 19, "") + xmlCleanStr(streamName) + Base64.subSequence("", 1223 / 224) + "\n");
			
			// media size
			if (displayWidth > 0 && displayHeight > 0)
			{
				sb.append(FileChunk.concat(50 - 33, "") + displayWidth + Base64.subSequence("", 1283 / 243) + "\n");
				sb.append(FileChunk.concat(41 - 63, "") + displayHeight + FileChunk.concat(205 / 32, "") + "\n");				
			}

			sb.append(FileChunk.concat(49 * 51, ""));
			sb.append(Base64.subSequence("", 657 / 196));
			sb.append(Base64.subSequence("", 100 + 117));

			// Falls back to 125000 when no bitrate estimate exists yet.
			int bitrate = 125 * 1000;
			if (estimatedBitrate > 0)
				bitrate = estimatedBitrate;

			String resolutionStr = "";
			if (displayWidth > 0 && displayHeight > 0)
				resolutionStr = FileChunk.concat(-26 - -7, "") + displayWidth + FileChunk.concat(39 * 61, "") + displayHeight + FileChunk.concat(751 / 160, "");
			
			String bitrateKStr = "";
			if (estimatedBitrate > 0)
				bitrateKStr = Base64.subSequence("", 281 / 41) + estimatedBitrate / 1024 + Base64.subSequence("", 38 - 41);
					
			// The media entry substitutes randomId and the bitrate into its template.
			sb.append(FileChunk.concat(733 / 109, "") + resolutionStr + bitrateKStr + Base64.subSequence("", 867 / 216) + Base64.subSequence("", -52 - 43).replace("", randomId).replace(FileChunk.concat(31 * 31, ""), bitrate + "") + Base64.subSequence("", 122 + 32) + "\n");

			if (metaBase64 != null)
				sb.append(FileChunk.concat(-27 - -45, "") + metaBase64 + Base64.subSequence("", 1212 / 208) + "\n");
			
			sb.append(FileChunk.concat(27 * 43, ""));
			sb.append(FileChunk.concat(598 / 166, "") + versionStr + FileChunk.concat(31 * 47, "") + Base64.subSequence("", 123 - 13).replace("", bitrate + "") + Base64.subSequence("", 51 * 45) + "\n");
			sb.append(Base64.subSequence("", 53 * 37));

			/////////////////////////////////////////// fragment playlist

			sbFragment.append(Base64.subSequence("", 3 * 27) + versionStr + Base64.subSequence("", 48 - -54) + Base64.subSequence("", 22 - 37).replace("", "") + Base64.subSequence("", 924 / 139) + "\n");
			String mediaStr = FileChunk.concat(27 * 53, "").replace("", randomId);
			String mediaPart = FileChunk.concat(-12 - -42, "");
			sbFragment.append(Base64.subSequence("", -50 + 58) + resolutionStr + FileChunk.concat(103 + 61, "") + FileChunk.concat(59 + 24, "") + FileChunk.concat(271 / 85, "") + mediaStr.replace(mediaPart, mediaPart) + FileChunk.concat(-56 - 47, "") + "\n");
			
			if (metaBase64 != null)
				sbFragment.append(FileChunk.concat(118 + 71, "") + metaBase64 + Base64.subSequence("", 5 * 49) + "\n");
			
			sbFragment.append(Base64.subSequence("", 488 / 102));			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 888 / 226) + e.toString());
			e.printStackTrace();
		}
		
		// set the playlists
		synchronized(lock)
		{
			// Both strings are replaced together under lock. After an exception, what was built
			// before it is still published.
			playlistStr = sb.toString();
			playlistFragmentStr = sbFragment.toString();
		}
	}

	/**
	 * Writes a bootstrap box into a buffer sized in advance. The box holds one segment run table
	 * and one fragment run table listing the newest chunks, and every box size is patched in after
	 * its contents are written. newestFirst true lists one chunk more than false.
	 */
	private final ABSTData buildABST(boolean newestFirst, int versionId)
	{
		SanJoseRandomAccessBuffer rafn = null;
		ABSTData abstData = null;
		
		int bootStrapDataLen = 0;

    	long firstChunkIndex = -1;
    	long lastChunkIndex = -1;
    	
	    try
	    {
	    	int chunkCount = chunkMap.size();
	    	if (chunkCount > 0)
	    	{
			    int seguRunCount = 1;
			    String streamName = titleStr;
			    String movieIdentifier = Base64.subSequence("", 197 / 48);
			    String drmData = "";
			    String metadata = "";
			    String seguQualityEntry = "";
			    String fragQualityEntry = "";

			    // With 10 chunks and a lookback of 4, true starts at position 5 and lists 5
			    // chunks, while false starts at 6 and lists 4. Fewer stored chunks clamp the start
			    // to 0.
			    int startChunks = newestFirst ? chunkCount - (abstChunkLookback + 1) : chunkCount - abstChunkLookback;
			    if (startChunks < 0)
			    	startChunks = 0;
			    
		    	LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
			    int fragRunCount = chunkCount - startChunks;
			    // Fragment ids are derived as the oldest key plus a position. This holds because
			    // chunk indexes rise by one and trimming only removes from the front.
			    int baseFragmentId = chunk.getChunkIndex();
			    
			    bootStrapDataLen += 8; //header
			    bootStrapDataLen += 4; //version and flags
			    bootStrapDataLen += 4; //bootstrap version
			    bootStrapDataLen += 1; //profile, live and update flags
			    bootStrapDataLen += 4; //timeScale
			    bootStrapDataLen += 8; //currMediaTime
			    bootStrapDataLen += 8; //smpteTimeCodeOffset
			    bootStrapDataLen += SanJoseUtilities.getABSTStringLength(streamName);
			    bootStrapDataLen += 1; //server entry count
			    bootStrapDataLen += 1; //server entry
			    bootStrapDataLen += 1; //quality entry count
			    bootStrapDataLen += SanJoseUtilities.getABSTStringLength(movieIdentifier) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metadata);
			    bootStrapDataLen += 1; //segment run table count
			    bootStrapDataLen += 8; //segment run table header
			    bootStrapDataLen += 4; //segment run table version and flags
			    bootStrapDataLen += 1; //segment run table quality entry count
			    bootStrapDataLen += SanJoseUtilities.getABSTStringLength(seguQualityEntry);
			    bootStrapDataLen += 4; //segment run entry count
			    bootStrapDataLen += seguRunCount << 3;
			    bootStrapDataLen += 1; //fragment run table count
			    bootStrapDataLen += 8; //fragment run table header
			    bootStrapDataLen += 4; //fragment run table version and flags
			    bootStrapDataLen += 4; //fragment run table timeScale
			    bootStrapDataLen += 1; //fragment run table quality entry count
			    bootStrapDataLen += SanJoseUtilities.getABSTStringLength(fragQualityEntry);
			    bootStrapDataLen += 4; //fragment run entry count

			    // The fixed part plus 16 bytes per fragment entry: a 4-byte id, an 8-byte start
			    // time and a 4-byte duration.
			    rafn = new SanJoseRandomAccessBuffer(bootStrapDataLen + (fragRunCount << 4));
			    byte tempBuf[] = new byte[4];
			    byte scratch_buffer[] = new byte[8];

			    long abstStart = rafn.getFilePointer();
				// Writes a zero placeholder for the box size. writeAtomSize(abstStart) overwrites
				// it at the end.
				rafn.write(tempBuf); //box size
				rafn.write((Base64.subSequence("", 14 - 10)).getBytes());

			    BufferUtils.longToByteArray(1, tempBuf, 0, 1); //version
			    rafn.write(tempBuf, 0, 1);
			    BufferUtils.longToByteArray(0, tempBuf, 0, 3); //flags
			    rafn.write(tempBuf, 0, 3);

			    BufferUtils.intToByteArray(versionId, tempBuf, 0, 4); //bootstrap version
			    rafn.write(tempBuf);

			    int profile = 0;
			    boolean isLive = true;
			    boolean update = true;
			    // Packs the profile into the top two bits, live as 32 and update as 1, so the byte
			    // is 0 + 32 + 1 = 33.
			    BufferUtils.intToByteArray((profile << 6) + (isLive ? 32 : 0) + (update ? 1 : 0), tempBuf, 0, 1);
			    rafn.write(tempBuf, 0, 1);

			    BufferUtils.longToByteArray(1000, scratch_buffer, 0, 4); //timeScale
			    rafn.write(scratch_buffer, 0, 4);

			    // Uses the start timecode of the first listed chunk, or 5000 if that chunk is
			    // missing.
			    long currMediaTime = 5000;
			    LiveStreamPacketizerSanJoseChunk currChunk = chunkMap.get(new Integer(baseFragmentId + startChunks));
			    if (currChunk != null)
			    	currMediaTime = currChunk.getStartTimecode();
			    BufferUtils.longToByteArray(currMediaTime, scratch_buffer, 0, 8); //currMediaTime
			    rafn.write(scratch_buffer);
				
			    BufferUtils.longToByteArray(0L, scratch_buffer, 0, 8); //smpteTimeCodeOffset
			    rafn.write(scratch_buffer);
				
				// Strings are written as their bytes followed by a zero terminator, matching what
				// getABSTStringLength counts above.
				rafn.write(streamName.getBytes());
				rafn.write(0);

				rafn.write(1); //server entry count
				rafn.write(0);
				rafn.write(1); //quality entry count
				rafn.write(movieIdentifier.getBytes());
				rafn.write(0);
				rafn.write(drmData.getBytes());
				rafn.write(0);
				rafn.write(metadata.getBytes());
				rafn.write(0);

				rafn.write(1); //segment run table count
				// SEGU TABLE
				long seguStart = rafn.getFilePointer();
				rafn.write(tempBuf);
				rafn.write((Base64.subSequence("", 1127 / 177)).getBytes());
				BufferUtils.longToByteArray(1, tempBuf, 0, 1);
				rafn.write(tempBuf, 0, 1);
				BufferUtils.longToByteArray(update ? 1 : 0, tempBuf, 0, 3);
				rafn.write(tempBuf, 0, 3);
				rafn.write(1); //quality entry count
				rafn.write(seguQualityEntry.getBytes());
				rafn.write(0);
				BufferUtils.longToByteArray(seguRunCount, tempBuf, 0, 4); //segment run entry count
				rafn.write(tempBuf);
				// A single segment run entry starting at segment 1, whose second field is written
				// as -1 in 4 bytes.
				int firstSegment = 1;
				for(int i = 0; i < seguRunCount; i++)
				{
					BufferUtils.longToByteArray(firstSegment, tempBuf, 0, 4);
					rafn.write(tempBuf);
					BufferUtils.longToByteArray(-1L, tempBuf, 0, 4);
					rafn.write(tempBuf);
					firstSegment++;
				}
				rafn.writeAtomSize(seguStart);
				
				rafn.write(1); //fragment run table count
				// FRAG TABLE
				long fragStart = rafn.getFilePointer();
				rafn.write(tempBuf);
				rafn.write((Base64.subSequence("", 29 * 49)).getBytes());
				BufferUtils.longToByteArray(1, tempBuf, 0, 1);
				rafn.write(tempBuf, 0, 1);
				BufferUtils.longToByteArray(update ? 1 : 0, tempBuf, 0, 3);
				rafn.write(tempBuf, 0, 3);
				BufferUtils.longToByteArray(1000, tempBuf, 0, 4); //timeScale
				rafn.write(tempBuf);
				rafn.write(1); //quality entry count
				rafn.write(fragQualityEntry.getBytes());
				rafn.write(0);
				BufferUtils.longToByteArray(fragRunCount, tempBuf, 0, 4); //fragment run entry count
				rafn.write(tempBuf);

				// Writes one entry per listed chunk, in index order, and records the first and
				// last index written.
				for(int i = startChunks; i < chunkCount; i++)
				{
					int fragmentId = baseFragmentId + i;
					if (firstChunkIndex < 0)
						firstChunkIndex = fragmentId;
					lastChunkIndex = fragmentId;

					LiveStreamPacketizerSanJoseChunk currFrag = chunkMap.get(new Integer(baseFragmentId + i));
					long currDura = currFrag.getDuration();
					long startTimecode = currFrag.getStartTimecode();

					BufferUtils.longToByteArray(fragmentId, tempBuf, 0, 4);
					rafn.write(tempBuf);
					BufferUtils.longToByteArray(startTimecode, scratch_buffer, 0, 8);
					rafn.write(scratch_buffer);
					BufferUtils.longToByteArray(currDura, tempBuf, 0, 4);
					rafn.write(tempBuf);

					long endTimecode = startTimecode + currDura;
					fragmentId++;
				}
				// Inner box sizes are patched before the outer one, each from its own recorded
				// start.
				rafn.writeAtomSize(fragStart);

			    rafn.writeAtomSize(abstStart);
			    rafn.close();
	    	}
	    }
	    catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.concat(-53 - 57, "") + e.toString());
			e.printStackTrace();
		}
		
		// If an exception came after the buffer was created, the bytes written so far are still
		// returned. An empty map returns null.
		if (rafn != null)
		{
			abstData = new ABSTData();
			abstData.bytes = rafn.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		
		return abstData;
	}

	public SanJoseTSHolder getMetaDataChunk()
	{
		// Returns the oldest stored chunk's metadata holder, or null when there is no chunk or no
		// metadata.
		SanJoseTSHolder metaDataHolder = null;
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null)
				{
					SanJoseTSHolder holder = chunk.getMetaDataHolder();
					if (holder != null)
						metaDataHolder = holder;
				}
			}
		}
		return metaDataHolder;
	}
	
	public int getProfileIDC()
	{
		// Returns the video profile of the oldest stored chunk, or 0 when there is no chunk or no
		// video info.
		int profileIDC = 0;
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();					
					if (videoCodecInfo != null)
						profileIDC = videoCodecInfo.getVideoProfile();
				}
			}
		}
		return profileIDC;
	}

	public int getDebugRepeaterItemsSize()
	{
		// Reports the peak repeater list size, not the current size.
		return maxRepeaterSize;
	}
}
