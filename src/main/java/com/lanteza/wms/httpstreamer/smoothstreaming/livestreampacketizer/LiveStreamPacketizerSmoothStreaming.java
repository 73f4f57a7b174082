/*
 * Turns one live stream into Smooth Streaming fragments, keeping audio, video and data fragments
 * in memory and rebuilding the client manifest XML after every change. A packet handler is fed
 * incoming packets. For each track it calls startFragment, then addFragmentMediaPacket, then
 * endFragment, then setFragmentHeader, all keyed by the fragment's start timecode. The final call
 * commits the pending fragment into the track's fragment holder and calls updateISMCXML. Every
 * step is also appended to a per-track repeater list under a shared sequence counter, so followers
 * can replay the same calls. The manifest pieces are swapped together under ismcXMLLock, and the
 * getters read them under that same lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Timecodes in this class run at 10000 units per millisecond, so millisecond settings are
 * multiplied by 10000 before they are compared with fragment times.
 */
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase {
	/**
	 * Timecode units per millisecond; the manifest and log code use the same factor as the literal
	 * 10000.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/**
	 * Committed fragments per track, keyed by start timecode; these feed both the manifest and the
	 * byte lookups in getAudioPacket and getVideoPacket.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(IVHost.CONTENTTYPE_VIDEO);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(IVHost.CONTENTTYPE_AUDIO);
	/**
	 * Fragments that have started but have no header yet, keyed by start timecode;
	 * setFragmentVideoHeader and setFragmentAudioHeader remove the entry when they commit it.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Holds an initial fixed string until updateISMCXML first builds a manifest from at least one
	 * fragment.
	 */
	protected String xmlISMC = FileChunk.concat(41 * 27, "");
	protected String xmlSmoothStreamingMedia = "";

	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";

	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";

	protected boolean xmlIsData = false;
	protected String xmlData = "";

	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";

	/**
	 * Guards every manifest field below, so a reader sees all pieces from the same rebuild; the
	 * data tracks object shares it.
	 */
	protected Object ismcXMLLock = new Object();

	/**
	 * Parses incoming packets and drives the start/add/end/header calls; internalResetStream
	 * replaces it with a fresh instance.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	// properties
	protected int readAheadSize = 2;

	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	/**
	 * Millisecond settings copied into each fragment holder in init; the holders' own retention
	 * rules decide how they are applied.
	 */
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	/**
	 * Target manifest window in milliseconds; updateISMCXML scales it by 10000, so the default
	 * 24000 becomes 240,000,000 timecode units.
	 */
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
	/**
	 * Repeater lists are trimmed to at least this many fragments and about this duration, measured
	 * back from getLastFragmentStartTimecode.
	 */
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;

	protected int smoothPlayReadyH264ClearSize = 5;

	protected int smoothFragmentTargetAudioDuration = 2000;
	/**
	 * Audio fragment duration settings are read in init but not used by the shown methods; the
	 * packet handler may read them through this instance.
	 */
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Per-track fragment ids start at 0 and increase by one per startFragment call; the chunk log
	 * limit compares against them.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;

	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	protected boolean alignAudioWithVideo = false;

	/**
	 * Guards both repeater lists, repeaterSeq and the PlayReady key and encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * One counter shared by audio and video; it grows by one for every repeater item added to
	 * either list, including clear markers.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;

	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(IVHost.CONTENTTYPE_DATA);
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	protected boolean enableDataEvents = false;

	protected int dataEventFrequency = 2000;
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	/**
	 * Empty unless the random id option is set; when set, it is a fixed prefix plus 8 random
	 * characters and is spliced into every stream index in the manifest.
	 */
	private String randomStreamId = "";

	public Object getManifestLock() {
		return ismcXMLLock;
	}

	/**
	 * The repeater lists are built here rather than at the field declarations, so they receive the
	 * shared lock object.
	 */
	public LiveStreamPacketizerSmoothStreaming() {
		this.repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, IVHost.CONTENTTYPE_AUDIO);
		this.repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, IVHost.CONTENTTYPE_VIDEO);
	}

	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem) {
		super.init(streamName, streamType, appInstance, packetizerItem);

		// The create flag is true, so a context is expected even when none exists yet;
		// updateISMCXML still checks it for null before using it.
		this.appContext = appInstance.getHTTPStreamerApplicationContext(Base64.subSequence("", 61 - 55), true);
		this.contextStr = appInstance.getContextStr() + "" + streamName;

		WMSProperties props = getProperties();

		WMSProperties applicationProperties = appInstance.getProperties();

		// Each lookup passes the current field value as the default, so an absent key leaves the
		// built-in value in place.
		readAheadSize = props.getPropertyInt(Base64.subSequence("", 27 - 5), readAheadSize);

		smoothBufferTargetDuration = props.getPropertyInt(FileChunk.concat(-48 - -11, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(FileChunk.concat(-26 - -50, ""), smoothMinimumVideoFragmentDuration);

		smoothManifestTargetDuration = props.getPropertyInt(Base64.subSequence("", 59 * 45), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.subSequence("", 93 + 105), smoothRepeaterTargetDuration);

		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.subSequence("", -4 - -26), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(FileChunk.concat(57 * 41, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.subSequence("", 8 - 39), smoothRepeaterMinFragmentCount);

		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.subSequence("", -4 - 8), smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(FileChunk.concat(-40 - 41, ""), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(FileChunk.concat(218 / 60, ""), smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo = props.getPropertyBoolean(FileChunk.concat(284 / 41, ""), alignAudioWithVideo);

		// Two keys are read into the same field in turn; the second key wins when both are set.
		maxChunkLogCount = props.getPropertyInt(FileChunk.concat(43 - -29, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(FileChunk.concat(61 * 57, ""), maxChunkLogCount);
		packetSortTime = props.getPropertyInt(FileChunk.concat(-11 - 4, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.subSequence("", 46 - 33), packetSortTime);

		enableDataEvents = props.getPropertyBoolean(Base64.subSequence("", 23 * 33), enableDataEvents);
		// Application-level properties are read after the packetizer properties and override them
		// for this and the settings below that follow the same pattern.
		enableDataEvents = applicationProperties.getPropertyBoolean(FileChunk.concat(29 + 41, ""), enableDataEvents);

		dataEventFrequency = props.getPropertyInt(FileChunk.concat(-33 - 1, ""), dataEventFrequency);
		dataEventFrequency = applicationProperties.getPropertyInt(FileChunk.concat(53 - -37, ""), dataEventFrequency);

		// Video, audio and data holders get the same buffer and manifest limits, so they trim on
		// the same schedule.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		smoothStreamingMediaMajorVersion = props.getPropertyInt(FileChunk.concat(583 / 145, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.subSequence("", -58 - 54), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = applicationProperties.getPropertyInt(FileChunk.concat(57 * 11, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = applicationProperties.getPropertyInt(Base64.subSequence("", 5 * 13), smoothStreamingMediaMinorVersion);

		boolean defaultUseRandomId = props.getPropertyBoolean(Base64.subSequence("", -41 - 11), false);
		// The packetizer property only supplies the default; an application-level setting decides
		// whether the random stream id is used.
		boolean useRandomId = applicationProperties.getPropertyBoolean(FileChunk.concat(55 - 26, ""), defaultUseRandomId);
		if (useRandomId) {
			this.randomStreamId = FileChunk.concat(191 / 42, "");
			this.randomStreamId += HTTPStreamerUtils.getRandomString(8);
			this.randomStreamId += "";
		}

		// A missing key info is replaced by an empty one so the module hook can fill it in; if it
		// is still incomplete afterwards it is dropped and no encryptors are created.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);

		if (keyInfo != null && !keyInfo.isComplete()) {
			keyInfo = null;
		}

		if (keyInfo != null)
			setPlayReadKeyInfo(keyInfo);

		packetHandler.init(this);
	}

	/**
	 * Swaps the key and both encryptors together under the repeater lock; audio and video each get
	 * their own encryptor built from the same key, and passing null removes both.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo) {
		synchronized (reapeaterItemsLock) {
			this.playReadyKeyInfo = keyInfo;
			if (playReadyKeyInfo != null) {
				this.playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(keyInfo);
				this.playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(keyInfo);
			} else {
				this.playReadyEncryptorAudio = null;
				this.playReadyEncryptorVideo = null;
			}

		}
		if (keyInfo != null) {
			// Logs only when a key was set; the message includes the algorithm name and the key
			// id.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", -58 - 46) + contextStr + Base64.subSequence("", 58 - 12) + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + Base64.subSequence("", 13 * 35) + keyInfo.getKeyIdAsString());
		}
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo() {
		synchronized (reapeaterItemsLock) {
			return this.playReadyKeyInfo;
		}
	}

	/**
	 * Forwards to the current packet handler; after a reset this is the new handler.
	 */
	public void internalStartStream(IMediaStream stream) {
		this.packetHandler.startStream(stream);
	}

	/**
	 * Drops the parser state by creating a new handler, then clears audio and video, which empties
	 * their pending and committed fragments and queues a clear marker for repeaters; data
	 * fragments are left untouched.
	 */
	public void internalResetStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence("", 41 - 22) + stream.getContextStr() + "");
		this.packetHandler = new SmoothStreamingPacketHandler();
		this.packetHandler.init(this);

		clearFragmentAudio();
		clearFragmentVideo();
	}

	/**
	 * Refreshes the packetizer's activity time with the same clock value that is passed to the
	 * handler.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket dataPacket) {
		long currentTime = System.currentTimeMillis();
		touch(currentTime);

		packetHandler.handlePacket(currentTime, stream, dataPacket);
	}

	public long getRepeaterAudioLastSeqence() {
		return this.repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterList, long lastSequenceNumber) {
		this.repeaterListAudio.getRepeaterItems(repeaterList, lastSequenceNumber);
	}

	public long getRepeaterVideoLastSeqence() {
		return this.repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Returns the shared counter over both tracks, so it reflects activity on audio and video
	 * together.
	 */
	public long getRepeaterLastSeqence() {
		long lastSequence = -1;
		synchronized (reapeaterItemsLock) {
			return repeaterSeq;
		}
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterList, long lastSequenceNumber) {
		this.repeaterListVideo.getRepeaterItems(repeaterList, lastSequenceNumber);
	}

	/**
	 * Adds the item and increments the shared sequence under one lock, so sequence numbers follow
	 * the order items are added; trim is requested only when a fragment ends.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder, boolean trim) {
		synchronized (reapeaterItemsLock) {
			this.repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (trim)
				this.repeaterListAudio.trim(this.smoothRepeaterMinFragmentCount, this.smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder, boolean trim) {
		synchronized (reapeaterItemsLock) {
			this.repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (trim)
				this.repeaterListVideo.trim(this.smoothRepeaterMinFragmentCount, this.smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}

	/**
	 * Builds the committed fragment's byte list as the header followed by each frame's fragments
	 * in arrival order, adds it under its start time, trims the holder, and rebuilds the manifest,
	 * so each commit triggers a full manifest rebuild.
	 */
	private final void commitFragment(SmoothStreamingFragments fragmentHolder, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader header, long trimTimecode) {
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		// Stop time is start plus the duration stored by endFragment; a fragment committed before
		// its end call has whatever duration the pending object started with.
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);

		PacketFragmentList fragmentList = fragment.getFragmentList();
		fragmentList.addPacketFragment(header.getHeaderData());

		for (IMP4MediaPacket mediaPacket : pendingFragment.frames) {
			fragmentList.addPacketFragments(mediaPacket.getFragmentList());
		}

		fragmentHolder.addFragment(fragment.getStartTimecode(), fragment);
		fragmentHolder.trim(trimTimecode);
		updateISMCXML();
	}

	/**
	 * Clearing empties both maps and rebuilds the manifest first, then queues a type 5 repeater
	 * item so followers clear too.
	 */
	public void clearFragmentAudio() {
		this.pendingAudioFragments.clear();
		this.audioFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(IVHost.CONTENTTYPE_AUDIO);
		repeaterHolder.setRepeaterType(5);
		addAudioRepeaterItem(repeaterHolder, false);
	}

	/**
	 * Repeater item types used here are 1 for start, 2 for a media packet, 3 for header and
	 * commit, 4 for end and 5 for clear.
	 */
	public void startFragmentAudio(long timecode) {
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdAudio;
		nextFragmentIdAudio++;
		// Keyed by start timecode, so a second start with the same timecode replaces the earlier
		// pending fragment.
		this.pendingAudioFragments.put(new Long(timecode), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(IVHost.CONTENTTYPE_AUDIO);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(timecode);
		addAudioRepeaterItem(repeaterHolder, false);
	}

	/**
	 * The timecode must be the start timecode given to startFragmentAudio; a packet for an unknown
	 * fragment is logged and dropped.
	 */
	public void addFragmentAudioMediaPacket(long timecode, SmoothStreamingMediaPacket mp4MediaPacket) {
		if (mp4MediaPacket == null)
			return;

		SmoothStreamingPendingFragment pendingFragment = this.pendingAudioFragments.get(new Long(timecode));
		if (pendingFragment != null) {
			pendingFragment.frames.add(mp4MediaPacket);

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(IVHost.CONTENTTYPE_AUDIO);
			repeaterHolder.setRepeaterType(2);
			repeaterHolder.setStartTime(timecode);
			repeaterHolder.setMediaPacket(mp4MediaPacket);
			addAudioRepeaterItem(repeaterHolder, false);
		} else {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.concat(1599 / 252, "") + getContextStr() + Base64.subSequence("", 835 / 120) + timecode);
		}
	}

	/**
	 * Returns the smaller of the two tracks' last start timecodes when both are positive,
	 * otherwise the one that is positive, otherwise -1; for example audio 500 and video 300 give
	 * 300, audio 0 and video 300 give 300.
	 */
	private final long getLastFragmentStartTimecode() {
		long lTimecodeAudio = this.audioFragments.getLastStartTimecode();
		long lTimecodeVideo = this.videoFragments.getLastStartTimecode();
		if (lTimecodeAudio > 0 && lTimecodeVideo > 0) {
			return Math.min(lTimecodeAudio, lTimecodeVideo);
		} else if (lTimecodeAudio > 0)
			return lTimecodeAudio;
		else if (lTimecodeVideo > 0)
			return lTimecodeVideo;
		return -1;
	}

	/**
	 * Removing the pending entry before committing means a repeated header for the same timecode
	 * finds nothing and does nothing.
	 */
	public void setFragmentAudioHeader(long timecode, SmoothStreamingFragmentHeader mp4FragmentHeader, SmoothStreamingMediaInfoAudio mediaInfo) {
		SmoothStreamingPendingFragment pendingFragment = this.pendingAudioFragments.remove(new Long(timecode));

		if (pendingFragment != null) {
			pendingFragment.mediaInfoAudio = mediaInfo;

			commitFragment(this.audioFragments, pendingFragment, mp4FragmentHeader, getLastFragmentStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(IVHost.CONTENTTYPE_AUDIO);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(timecode);
			repeaterHolder.setFragmentHeader(mp4FragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfo);
			addAudioRepeaterItem(repeaterHolder, false);

			// A limit of 0 logs every fragment; otherwise ids 0 up to the limit are logged, so the
			// default 10 logs 11 fragments.
			if (this.maxChunkLogCount == 0 || pendingFragment.fragmentId <= this.maxChunkLogCount) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(
						Base64.subSequence("", 3 + 118) + getContextStr() + FileChunk.concat(27 * 37, "") + pendingFragment.fragmentId + FileChunk.concat(1006 / 178, "") + pendingFragment.frames.size() + Base64.subSequence("", -29 - 43)
								+ (pendingFragment.duration / 10000));
			}
		}
	}

	/**
	 * Rebuilds a duration from frame timecodes when endTime minus startTime is negative. It adds
	 * each gap between frames, reuses the previous gap when a gap is negative, and closes with
	 * duration minus the last timecode. Example: frames 0, 100, 50, 200 with duration 250 give
	 * 100, 100 (reused), 150 and 50, so 400. With no frames the result is 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragment, long duration) {
		long totalDuration = 0;
		long prevTimeCode = -1;
		long prevFragmentDuration = 0;
		for (Iterator<IMP4MediaPacket> packets = fragment.frames.iterator(); packets.hasNext();) {
			IMP4MediaPacket packet = packets.next();
			long timeCode = packet.getTimecode();
			if (prevTimeCode >= 0) {
				long fragmentDuration = timeCode - prevTimeCode;
				if (fragmentDuration < 0)
					fragmentDuration = prevFragmentDuration;
				else
					prevFragmentDuration = fragmentDuration;
				totalDuration += fragmentDuration;
			}
			prevTimeCode = timeCode;
		}
		if (prevTimeCode >= 0) {
			long lastFragmentDuration = duration - prevTimeCode;
			if (lastFragmentDuration < 0)
				lastFragmentDuration = prevFragmentDuration;
			totalDuration += lastFragmentDuration;
		}

		return totalDuration;
	}

	/**
	 * Only stores the duration and queues a type 4 item, which is the one call that trims the
	 * repeater list; the commit happens later in setFragmentAudioHeader.
	 */
	public void endFragmentAudio(long startTime, long endTime) {
		SmoothStreamingPendingFragment pendingFragment = this.pendingAudioFragments.get(new Long(startTime));
		if (pendingFragment != null) {
			pendingFragment.duration = endTime - startTime;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(IVHost.CONTENTTYPE_AUDIO);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setEndTime(endTime);
			addAudioRepeaterItem(repeaterHolder, true);
		} else {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.concat(37 * 11, "") + getContextStr() + FileChunk.concat(230 / 63, "") + startTime);
		}
	}

	/**
	 * Same sequence as clearFragmentAudio for the video track.
	 */
	public void clearFragmentVideo() {
		this.pendingVideoFragments.clear();
		this.videoFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(IVHost.CONTENTTYPE_VIDEO);
		repeaterHolder.setRepeaterType(5);
		addVideoRepeaterItem(repeaterHolder, false);
	}

	/**
	 * Video fragment ids count separately from audio ids.
	 */
	public void startFragmentVideo(long timecode) {
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdVideo;
		nextFragmentIdVideo++;
		this.pendingVideoFragments.put(new Long(timecode), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(IVHost.CONTENTTYPE_VIDEO);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(timecode);
		addVideoRepeaterItem(repeaterHolder, false);
	}

	/**
	 * The timecode must match a pending video fragment's start; otherwise the packet is logged and
	 * dropped.
	 */
	public void addFragmentVideoMediaPacket(long timecode, SmoothStreamingMediaPacket mp4MediaPacket) {
		if (mp4MediaPacket == null)
			return;

		SmoothStreamingPendingFragment pendingFragment = this.pendingVideoFragments.get(new Long(timecode));
		if (pendingFragment != null) {
			pendingFragment.frames.add(mp4MediaPacket);

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(IVHost.CONTENTTYPE_VIDEO);
			repeaterHolder.setRepeaterType(2);
			repeaterHolder.setStartTime(timecode);
			repeaterHolder.setMediaPacket(mp4MediaPacket);
			addVideoRepeaterItem(repeaterHolder, false);
		} else {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.concat(849 / 192, "") + getContextStr() + Base64.subSequence("", 91 + 55) + timecode);
		}
	}

	/**
	 * Commits with a trim point taken from both tracks, so the video holder is trimmed against the
	 * earlier of the two tracks' last starts.
	 */
	public void setFragmentVideoHeader(long timecode, SmoothStreamingFragmentHeader mp4FragmentHeader, SmoothStreamingMediaInfoVideo mediaInfo) {
		SmoothStreamingPendingFragment pendingFragment = this.pendingVideoFragments.remove(new Long(timecode));

		if (pendingFragment != null) {
			pendingFragment.mediaInfoVideo = mediaInfo;
			commitFragment(this.videoFragments, pendingFragment, mp4FragmentHeader, getLastFragmentStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(IVHost.CONTENTTYPE_VIDEO);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(timecode);
			repeaterHolder.setFragmentHeader(mp4FragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfo);
			addVideoRepeaterItem(repeaterHolder, false);

			if (this.maxChunkLogCount == 0 || pendingFragment.fragmentId <= this.maxChunkLogCount) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(
						FileChunk.concat(1176 / 244, "") + getContextStr() + FileChunk.concat(7 * 57, "") + pendingFragment.fragmentId + Base64.subSequence("", 44 + 21) + pendingFragment.frames.size() + Base64.subSequence("", -12 - 63)
								+ (pendingFragment.duration / 10000));
			}
		}
	}

	/**
	 * A negative span falls back to recalculateDuration using the frames gathered so far.
	 */
	public void endFragmentVideo(long startTime, long endTime) {
		SmoothStreamingPendingFragment pendingFragment = this.pendingVideoFragments.get(new Long(startTime));
		if (pendingFragment != null) {
			pendingFragment.duration = endTime - startTime;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(IVHost.CONTENTTYPE_VIDEO);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setEndTime(endTime);
			addVideoRepeaterItem(repeaterHolder, true);
		} else {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.concat(217 / 47, "") + getContextStr() + FileChunk.concat(1 + 17, "") + startTime);
		}
	}

	/**
	 * Rebuilds the whole manifest from the current fragment holders. It first picks a start/stop
	 * window shared by audio and video, then builds each track's stream index, quality level and
	 * sample list inside that window. The result is published under ismcXMLLock. When every holder
	 * is empty nothing is changed. Any exception is logged, and the previous manifest stays in
	 * place.
	 */
	public void updateISMCXML() {
		try {
			String xml = "";
			String xmlStreamIndexVideo = "";
			String xmlStreamIndexAudio = "";
			String xmlQualityLevelVideo = "";
			StringBuffer xmlSamplesVideo = new StringBuffer();
			String xmlQualityLevelAudio = "";
			StringBuffer xmlSamplesAudio = new StringBuffer();
			StringBuffer xmlData = new StringBuffer();
			StringBuffer xmlSamplesData = new StringBuffer();
			StringBuffer xmlProtection = new StringBuffer();

			int videoFragmentCount = this.videoFragments.size();
			int audioFragmentCount = this.audioFragments.size();
			int dataFragmentCount = this.dataFragments.size();

			if (videoFragmentCount > 0 || audioFragmentCount > 0 || dataFragmentCount > 0) {
				// Each call returns a three-element array or null; index 0 and 1 are used as start
				// and stop, and index 2 can only widen the manifest duration.
				long[] audioStartStopTimecodes = this.audioFragments.getStartStopTimecodes(this.smoothManifestMinFragmentCount);
				long[] videoStartStopTimecodes = this.videoFragments.getStartStopTimecodes(this.smoothManifestMinFragmentCount);

				// Example: the default 24000 ms gives 240,000,000; a larger third element from
				// either track takes precedence.
				long manifestDuration = (smoothManifestTargetDuration * 10000);
				if (audioStartStopTimecodes != null)
					manifestDuration = Math.max(manifestDuration, audioStartStopTimecodes[2]);
				if (videoStartStopTimecodes != null)
					manifestDuration = Math.max(manifestDuration, videoStartStopTimecodes[2]);

				long startTimecode = -1;
				long stopTimecode = -1;

				// With both tracks, the window is taken from their overlap. For example, audio
				// 100M to 500M and video 120M to 480M overlap from 120M to 480M, which spans 360M
				// and covers 240M, so the window becomes 240M to 480M.
				if (audioStartStopTimecodes != null && videoStartStopTimecodes != null) {
					long latestStartTimecode = Math.max(audioStartStopTimecodes[0], videoStartStopTimecodes[0]);
					long earliestStopTimecode = Math.min(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);

					long availableDuration = earliestStopTimecode - latestStartTimecode;

					if (availableDuration >= manifestDuration) {
						// shift to the latest timecode available
						stopTimecode = earliestStopTimecode;
						startTimecode = stopTimecode - manifestDuration;
						if (startTimecode < 0) {
							startTimecode = 0;
							stopTimecode = startTimecode + manifestDuration;
						}
					} else if (availableDuration > 0) {
						// shift the start timecode so that we have the desired duration
						startTimecode = latestStartTimecode;
						stopTimecode = startTimecode + manifestDuration;
						if (stopTimecode > Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1])) {
							stopTimecode = Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);
							startTimecode = stopTimecode - manifestDuration;
							if (startTimecode < 0) {
								startTimecode = 0;
								stopTimecode = startTimecode + manifestDuration;
							}
						}
					} else {
						// shift to the latest timecode available
						stopTimecode = Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);
						startTimecode = stopTimecode - manifestDuration;
						if (startTimecode < 0) {
							startTimecode = 0;
							stopTimecode = startTimecode + manifestDuration;
						}
					}
				} else if (audioStartStopTimecodes != null) {
					// shift to the latest timecode available
					stopTimecode = audioStartStopTimecodes[1];
					startTimecode = stopTimecode - manifestDuration;
					if (startTimecode < 0) {
						startTimecode = 0;
						stopTimecode = startTimecode + manifestDuration;
					}
				} else if (videoStartStopTimecodes != null) {
					// shift to the latest timecode available
					stopTimecode = videoStartStopTimecodes[1];
					startTimecode = stopTimecode - manifestDuration;
					if (startTimecode < 0) {
						startTimecode = 0;
						stopTimecode = startTimecode + manifestDuration;
					}
				}

				// The media header carries the major and minor versions and the read-ahead size.
				String xmlSmoothStreamingMedia = Base64.subSequence("", 53 - 30) + smoothStreamingMediaMajorVersion + Base64.subSequence("", 450 / 110) + smoothStreamingMediaMinorVersion + Base64.subSequence("", 91 + 94)
						+ this.readAheadSize + Base64.subSequence("", 68 + 38) + "\n";
				if (audioFragmentCount > 0) {
					// The holder lock is held while reading media info and sample times, so the
					// track cannot change between the two reads.
					synchronized (this.audioFragments.getLock()) {
						SmoothStreamingMediaInfoAudio latestMediaInfo = this.audioFragments.getMediaInfoAudio();

						xmlStreamIndexAudio = FileChunk.concat(33 * 27, "") + randomStreamId + Base64.subSequence("", -21 - 47) + FileChunk.concat(-40 - -52, "") + FileChunk.concat(1 - -13, "")
								+ FileChunk.concat(98 + 42, "") + FileChunk.concat(24 - -40, "") + "\n";

						String codecPrivateData = "";

						// The codec private data attribute is added only when the audio format
						// bytes exist, hex-encoded.
						if (latestMediaInfo.getAudioWaveFormatEx() != null) {
							codecPrivateData = FileChunk.concat(564 / 120, "") + BufferUtils.encodeHexString(latestMediaInfo.getAudioWaveFormatEx()) + "";
						}

						String fourCC = latestMediaInfo.getAudioFourCC();

						xmlQualityLevelAudio = FileChunk.concat(-35 - -51, "") + fourCC + FileChunk.concat(-6 - -52, "") + latestMediaInfo.getAudioSamplingRate() + FileChunk.concat(959 / 153, "")
								+ latestMediaInfo.getAudioChannels() + FileChunk.concat(30 - 7, "") + latestMediaInfo.getAudioBitsPerSample() + FileChunk.concat(33 * 23, "")
								+ latestMediaInfo.getAudioPacketSize() + Base64.subSequence("", -28 - -9) + latestMediaInfo.getAudioTag() + "" + codecPrivateData + FileChunk.concat(84 - 32, "") + "\n";

						List<long[]> fragmentDetail = this.audioFragments.getTimeInfo(startTimecode, stopTimecode, this.smoothManifestMinFragmentCount);
						int fragmentDetailCount = 0;
						for (Iterator<long[]> iterator = fragmentDetail.iterator(); iterator.hasNext();) {
							long[] fragment = iterator.next();

							fragmentDetailCount++;

							String fragDur = "";
							// Only the last sample in the window gets an explicit duration,
							// computed as stop minus start of that entry.
							if (fragmentDetailCount == fragmentDetail.size()) {
								fragDur = FileChunk.concat(29 + 24, "") + (fragment[1] - fragment[0]) + "";
							}

							xmlSamplesAudio.append(Base64.subSequence("", 294 / 66) + fragment[0] + "" + fragDur + FileChunk.concat(353 / 60, "") + "\n");
						}
					}
				}
				if (videoFragmentCount > 0) {
					synchronized (this.videoFragments.getLock()) {
						SmoothStreamingMediaInfoVideo latestMediaInfo = this.videoFragments.getMediaInfoVideo();

						xmlStreamIndexVideo = Base64.subSequence("", -24 - -63) + latestMediaInfo.getVideoWidth() + Base64.subSequence("", 45 * 35) + latestMediaInfo.getVideoHeight()
								+ Base64.subSequence("", 44 + 56) + latestMediaInfo.getDisplayWidth() + Base64.subSequence("", -12 - -21) + latestMediaInfo.getDisplayHeight()
								+ FileChunk.concat(57 * 51, "") + randomStreamId + FileChunk.concat(41 * 43, "") + FileChunk.concat(40 + 125, "") + Base64.subSequence("", 104 - 103)
								+ Base64.subSequence("", 851 / 235) + Base64.subSequence("", 89 - 27) + "\n";

						String codecPrivateData = "";

						if (latestMediaInfo.getVideoCodecPrivateData() != null) {
							codecPrivateData = FileChunk.concat(23 - -51, "") + BufferUtils.encodeHexString(latestMediaInfo.getVideoCodecPrivateData()) + "";
						}

						String fourCC = latestMediaInfo.getVideoFourCC();
						// When the track's fourCC equals a fixed code and a context exists, the
						// codec id comes from the application context, which must be the Smooth
						// Streaming context type or the cast throws and the rebuild is abandoned.
						if (appContext != null && Base64.subSequence("", 45 + 122).equals(fourCC)) {
							fourCC = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();
						}

						xmlQualityLevelVideo = Base64.subSequence("", 101 - 37) + fourCC + Base64.subSequence("", 1420 / 236) + latestMediaInfo.getVideoWidth() + FileChunk.concat(133 / 40, "")
								+ latestMediaInfo.getVideoHeight() + "" + codecPrivateData + FileChunk.concat(861 / 190, "") + "\n";

						List<long[]> fragmentDetail = this.videoFragments.getTimeInfo(startTimecode, stopTimecode, this.smoothManifestMinFragmentCount);
						int fragmentDetailCount = 0;
						for (Iterator<long[]> iterator = fragmentDetail.iterator(); iterator.hasNext();) {
							long[] fragment = iterator.next();

							fragmentDetailCount++;

							String fragDur = "";
							if (fragmentDetailCount == fragmentDetail.size()) {
								fragDur = FileChunk.concat(59 * 25, "") + (fragment[1] - fragment[0]) + "";
							}

							xmlSamplesVideo.append(Base64.subSequence("", -8 - -51) + fragment[0] + "" + fragDur + Base64.subSequence("", 23 * 33) + "\n");
						}
					}
				}

				if (dataFragmentCount > 0) {
					// The data track section is written only when a data track handler is set and
					// returns quality levels; otherwise the buffer stays empty.
					appendDataTrackManifest(xmlSamplesData, startTimecode, stopTimecode, dataTrackHandler);
				}

				// The protection block uses the PlayReady header bytes Base64-encoded with option
				// 8; with no header bytes the value is empty but the block is still written.
				if (playReadyKeyInfo != null) {
					String hexKeyIdBuff = "";
					byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if (protectionHeaderBytes != null)
						hexKeyIdBuff = Base64.encodeBytes(protectionHeaderBytes, 8);

					xmlProtection.append(FileChunk.concat(10 + 1, ""));

					xmlProtection.append(Base64.subSequence("", -15 - 28) + hexKeyIdBuff + Base64.subSequence("", -4 - 15) + "\n");

					xmlProtection.append(FileChunk.concat(88 + 91, ""));
				}

				StringBuffer xmlISMC = new StringBuffer();
				// All manifest fields are replaced inside one lock, so the getters never mix
				// pieces from two rebuilds.
				synchronized (ismcXMLLock) {
					xmlISMC.append(FileChunk.concat(654 / 96, ""));
					xmlISMC.append(xmlSmoothStreamingMedia);

					// smoothStreamingMedia
					this.xmlSmoothStreamingMedia = xmlSmoothStreamingMedia.toString();

					this.xmlIsAudio = audioFragmentCount > 0;
					if (this.xmlIsAudio) {
						xmlISMC.append(xmlStreamIndexAudio);
						xmlISMC.append(xmlQualityLevelAudio);
						xmlISMC.append(xmlSamplesAudio);
						xmlISMC.append(Base64.subSequence("", 609 / 160));
					}

					this.xmlIsVideo = videoFragmentCount > 0;
					if (this.xmlIsVideo) {
						// The appended copy has a fixed substring removed, while the stored
						// xmlStreamIndexVideo field keeps the unmodified text.
						xmlISMC.append(xmlStreamIndexVideo.toString().replace(Base64.subSequence("", 23 * 43), ""));
						xmlISMC.append(xmlQualityLevelVideo);
						xmlISMC.append(xmlSamplesVideo);
						xmlISMC.append(FileChunk.concat(103 - 76, ""));
					}

					this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
					this.xmlSamplesVideo = xmlSamplesVideo.toString();

					this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
					this.xmlSamplesAudio = xmlSamplesAudio.toString();

					// Set whenever data fragments exist, even if the data section came out empty.
					this.xmlIsLiveData = dataFragmentCount > 0;
					if (this.xmlIsLiveData) {
						xmlISMC.append(xmlSamplesData);
					}

					this.xmlIsProtection = xmlProtection.length() > 0;
					if (this.xmlIsProtection) {
						xmlISMC.append(xmlProtection);
					}
					this.xmlProtection = xmlProtection.toString();

					xmlISMC.append(FileChunk.concat(-9 - -22, ""));
					this.xmlISMC = xmlISMC.toString();
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.subSequence("", 53 - 21) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when no video fragment has been committed, since there is no media info then.
	 */
	public int getVideoBitrate() {
		SmoothStreamingMediaInfoVideo videoMediaInfo = null;
		synchronized (this.videoFragments.getLock()) {
			videoMediaInfo = this.videoFragments.getMediaInfoVideo();
			if (videoMediaInfo != null) {
				return videoMediaInfo.getVideoBitrate();
			}
		}
		return 0;
	}

	public int getAudioBitrate() {
		SmoothStreamingMediaInfoAudio audioMediaInfo = null;
		synchronized (this.audioFragments.getLock()) {
			audioMediaInfo = this.audioFragments.getMediaInfoAudio();
			if (audioMediaInfo != null) {
				return audioMediaInfo.getAudioBitrate();
			}
		}
		return 0;
	}

	/**
	 * Lookup is delegated to the holder; exactMatch is passed through unchanged.
	 */
	public PacketFragmentList getAudioPacket(long timecode, boolean exactMatch) {
		return this.audioFragments.getFragmentBytes(timecode, exactMatch);
	}

	public PacketFragmentList getVideoPacket(long timecode, boolean exactMatch) {
		// Defaults to repeater index 0.
		return this.getVideoPacket(timecode, exactMatch, 0);
	}

	public PacketFragmentList getVideoPacket(long timecode, boolean exactMatch, int repeaterIndex) {
		return this.videoFragments.getFragmentBytes(timecode, exactMatch, repeaterIndex);
	}

	public String getXMLSmoothStreamingMedia() {
		synchronized (this.ismcXMLLock) {
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo() {
		synchronized (this.ismcXMLLock) {
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo() {
		synchronized (this.ismcXMLLock) {
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo() {
		synchronized (this.ismcXMLLock) {
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo() {
		synchronized (this.ismcXMLLock) {
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio() {
		synchronized (this.ismcXMLLock) {
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData() {
		synchronized (this.ismcXMLLock) {
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection() {
		synchronized (this.ismcXMLLock) {
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio() {
		synchronized (this.ismcXMLLock) {
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio() {
		synchronized (this.ismcXMLLock) {
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio() {
		synchronized (this.ismcXMLLock) {
			return xmlSamplesAudio;
		}
	}

	public String getXMLData() {
		synchronized (this.ismcXMLLock) {
			return xmlData;
		}
	}

	public String getXMLProtection() {
		synchronized (this.ismcXMLLock) {
			return xmlProtection;
		}
	}

	public String getXMLISMC() {
		synchronized (this.ismcXMLLock) {
			return xmlISMC;
		}
	}

	/**
	 * Takes the longer of the two track durations and divides by 10000, converting timecode units
	 * to milliseconds.
	 */
	public long getPlaylistDuration() {
		long videoDuration = this.videoFragments.getDuration();
		long audioDuration = this.audioFragments.getDuration();
		long maxDuration = Math.max(videoDuration, audioDuration);
		maxDuration = maxDuration / 10000;

		return maxDuration;
	}

	/**
	 * A request of 0 always passes; otherwise the value from getPlaylistDuration must reach
	 * reqSeconds.
	 */
	public boolean testPlaylistDuration(long reqSeconds) {
		long currentDuration = getPlaylistDuration();

		return (reqSeconds == 0 || currentDuration >= reqSeconds);
	}

	public SmoothStreamingDataTracks getDataTracks() {
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler() {
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler() {
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler) {
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Clears committed data fragments and rebuilds the manifest; unlike audio and video, no
	 * repeater item is queued.
	 */
	public void clearFragmentData() {
		this.dataFragments.clear();
		updateISMCXML();
	}

	/**
	 * Data fragments skip the pending stage: each is committed at once with the given duration,
	 * only its header bytes and no frames, and no repeater item.
	 */
	public void addDataFragment(long timecode, long duration, SmoothStreamingFragmentHeader mp4FragmentHeader) {
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData;
		nextFragmentIdData++;

		commitFragment(this.dataFragments, pendingFragment, mp4FragmentHeader, getLastFragmentStartTimecode());
	}

	/**
	 * Writes one stream index, a stream id line, one quality level per entry numbered from 0, the
	 * sample list for the window and a closing tag. A missing handler, a missing track or an empty
	 * quality level list writes nothing. Empty name, subtype and language are left out, and an
	 * empty type or bitrate gets a fixed default.
	 */
	private final void appendDataTrackManifest(StringBuffer xmlBuff, long startTimecode, long stopTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler) {
		try {
			if (dataTrackHandler != null) {
				SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
				if (dataTrack != null) {
					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels)) {
						String type = dataTrack.getType();
						if (StringUtils.isEmpty(type))
							type = FileChunk.concat(361 / 106, "");

						String name = dataTrack.getName();
						String nameStr = StringUtils.isEmpty(name) ? "" : String.format(Base64.subSequence("", 123 + 57), name);

						String subType = dataTrack.getSubType();
						String subTypeStr = StringUtils.isEmpty(subType) ? "" : String.format(FileChunk.concat(49 + 103, ""), subType);

						String language = dataTrack.getLanguage();
						String languageStr = StringUtils.isEmpty(language) ? "" : String.format(Base64.subSequence("", 5 * 15), language);

						int qualityLevelCount = qualityLevels.size();

						String streamIndexStr = String.format(Base64.subSequence("", 123 - 30), type, subTypeStr, nameStr, languageStr, qualityLevelCount);
						xmlBuff.append(streamIndexStr);
						xmlBuff.append("\n");

						String streamIdStr = String.format(FileChunk.concat(5 - 34, "") + randomStreamId + FileChunk.concat(1247 / 204, ""), Base64.subSequence("", 498 / 91), FileChunk.concat(911 / 133, ""));
						xmlBuff.append(streamIdStr);
						xmlBuff.append("\n");

						int qualityLevelIndex = 0;
						for (SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels) {
							String fourCC = qualityLevel.getFourCC();
							String fourCCStr = StringUtils.isEmpty(fourCC) ? "" : String.format(FileChunk.concat(61 * 35, ""), fourCC);
							String bitrate = qualityLevel.getBitrate();
							if (StringUtils.isEmpty(bitrate))
								bitrate = Base64.subSequence("", 38 - 23);

							String qualityLevelStr = String.format(FileChunk.concat(521 / 106, ""), qualityLevelIndex, bitrate, fourCCStr);
							xmlBuff.append(qualityLevelStr);
							xmlBuff.append("\n");

							qualityLevelIndex++;
						}

						String xmlSamplesData = "";

						List<long[]> fragmentDetail = this.dataFragments.getTimeInfo(startTimecode, stopTimecode, this.smoothManifestMinFragmentCount);
						int fragmentDetailCount = 0;
						for (Iterator<long[]> iterator = fragmentDetail.iterator(); iterator.hasNext();) {
							long[] fragment = iterator.next();

							fragmentDetailCount++;

							String fragDur = "";
							// As with audio and video, only the last sample in the window has an
							// explicit duration.
							if (fragmentDetailCount == fragmentDetail.size()) {
								fragDur = FileChunk.concat(388 / 63, "") + (fragment[1] - fragment[0]) + "";
							}

							xmlSamplesData = FileChunk.concat(-7 - -63, "") + fragment[0] + "" + fragDur + FileChunk.concat(790 / 180, "")
									+ "\n";
							xmlBuff.append(xmlSamplesData);
						}

						xmlBuff.append(FileChunk.concat(9 + 26, ""));
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns only the first packet fragment's buffer, or null when there is no matching fragment
	 * or its list is empty.
	 */
	public byte[] getDataPacket(long timecode, boolean exactMatch) {
		if (this.dataFragments == null)
			return null;

		PacketFragmentList fragmentPackets = this.dataFragments.getFragmentBytes(timecode, exactMatch);
		if (fragmentPackets == null)
			return null;

		List<IPacketFragment> fragments = fragmentPackets.getFragments();
		if (CollectionUtils.isEmpty(fragments))
			return null;

		for (IPacketFragment fragment : fragments) {
			return fragment.getBuffer();
		}

		return null;
	}
}
