/*
 * Per-stream state for an RTP/RTSP session: its tracks, the server media stream and VOD reader it
 * creates, and settings loaded from the resolved application instance. describe builds SDP text
 * and adds one track per media, or one MPEG-TS track, from the newest audio and video packets.
 * createStream obtains the media stream, and play and record both go through startPlayback to
 * seek, build RTP-Info and start playing or publishing. idle drives playback and the session
 * timeout, and shutdown releases everything. streamLock guards most shared fields and is handed to
 * the RTP player; activityLock guards the idle counters and repeaterLock the media caster items.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream {
	/**
	 * Section tags for extra SDP lines added with putRTSPSessionExtraLine. describe emits STREAM
	 * lines after the session-level lines and AUDIO lines inside the audio media section. VIDEO
	 * lines go inside the video media section and also inside the single MPEG-TS media section.
	 */
	public static final int		SDPLOCATION_STREAM		= 0;
	public static final int		SDPLOCATION_AUDIO		= 1;
	public static final int		SDPLOCATION_VIDEO		= 2;

	/**
	 * Stream direction. startPlayback fixes it on its first call if it is still unknown, and
	 * setMode can change it later. While it is unknown, isModePublish is false, so createStream
	 * treats the stream as a play stream.
	 */
	public static final int		MODE_UNKNOWN			= 0;
	public static final int		MODE_PLAY				= 1;
	public static final int		MODE_PUBLISH			= 2;

	/**
	 * Ids for the audio/video sync method. avSyncNameToId maps names to them, and isAVSyncNonSR
	 * groups SYSTEMCLOCK and RTPTIMECODE together. startPlayback switches a single-track stream to
	 * SYSTEMCLOCK on its first start.
	 */
	public static final int		AVSYNCMETHODS_UNKNOWN		= 0;
	public static final int		AVSYNCMETHODS_SENDERREPORT	= 1;
	public static final int		AVSYNCMETHODS_SYSTEMCLOCK	= 2;
	public static final int		AVSYNCMETHODS_RTPTIMECODE	= 3;

	public static final String	STREAMINFO_SESSIONPROTOCOLVERSION	= "";
	public static final String	STREAMINFO_SESSIONPORIGIN			= "";
	public static final String	STREAMINFO_SESSIONNAME				= "";
	public static final String	STREAMINFO_SESSIONINFORMATION		= "";
	public static final String	STREAMINFO_SESSIONURI				= "uri";
	public static final String	STREAMINFO_SESSIONEMAILADDRESS		= "";
	public static final String	STREAMINFO_SESSIONPHONENUMBER		= "";
	public static final String	STREAMINFO_SESSIONCONNECTIONDATA	= "";
	public static final String	STREAMINFO_SESSIONBANDWIDTH			= "";
	public static final String	STREAMINFO_SESSIONTIMING			= "";
	public static final String	STREAMINFO_SESSIONREPEATTIMES		= "";
	public static final String	STREAMINFO_SESSIONTIMEZONES			= "";
	public static final String	STREAMINFO_SESSIONATTRIBUTES		= "";

	/**
	 * Tracks keyed by track id; a track added under an existing id replaces the earlier one.
	 * internalTracks is a second map that getMetadataPacket reads in preference to tracks whenever
	 * it holds any entry. trackIds maps a name to an id and is independent of both maps.
	 */
	private Map<String, RTPTrack>	tracks						= new HashMap<String, RTPTrack>();
	private Map<String, RTPTrack>	internalTracks				= new HashMap<String, RTPTrack>();
	private Map<String, String>		trackIds					= new HashMap<String, String>();
	private RTPSession				session						= null;
	private RTPContext				context						= null;
	private IMediaStream			stream						= null;
	private String					streamId					= null;

	/**
	 * Monitor for track maps, the media stream reference and playback flags. createStream passes
	 * it to the RTPPlayer through setLock, so the player and this object serialize on the same
	 * monitor.
	 */
	private Object	streamLock	= new Object();

	/**
	 * Read by callers through isResyncAudioVideoOnSR; getAppInstance can replace it from the RTP
	 * properties on its one-time settings load.
	 */
	private boolean					resyncAudioVideoOnSR		= false;

	private Map<String, String>		streamInfoMap				= new HashMap<String, String>();
	private Map<String, String>		streamAttributeMap			= new HashMap<String, String>();
	/**
	 * Track ids whose first packet has already triggered a metadata packet. checkSendMetadata adds
	 * to it, and resetSentMetadataFlag clears it so metadata is sent again.
	 */
	private Set<String>				sentMetadataTrackIds		= new HashSet<String>();

	private String					streamType					= null;
	private String					host						= null;
	private String					outHost						= null;
	private String					appName						= Base64.subSequence("", 1257 / 207);
	private String					appInstanceName				= Base64.subSequence("", -8 - 21);
	private String					streamName					= Base64.subSequence("", 1566 / 226);
	private String					streamNameLogging			= FileChunk.concat(31 * 47, "");
	private String					streamExt					= FileChunk.concat(439 / 102, "");
	private String					streamQueryStr				= "";

	private String					rtspBindIpAddress			= null;
	private String					rtspConnectionIpAddress		= Base64.subSequence("", -58 - 14);
	private String					rtspConnectionAddressType	= Base64.subSequence("", -26 - -39);
	private String					rtspOriginIpAddress			= Base64.subSequence("", 11 * 17);
	private String					rtspOriginAddressType		= Base64.subSequence("", 382 / 89);
	private boolean					rtspAlwaysUseSDPPorts		= false;

	private long					streamSessionId				= -1;
	private long					streamSessionVersion		= -1;
	private String					streamSessionIp				= null;

	/**
	 * Checks exposed through getters and setters for the transport layer; only setters change them
	 * here.
	 */
	private boolean					checkSSRC					= true;
	private boolean					checkIpAddr					= false;

	/**
	 * Created lazily by getUDPTransport and cached; shutdown unbinds it and resets it to null.
	 */
	private IUDPTransport			udpTransport				= null;
	private int						avSyncMethod				= AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Default wait that createStream overwrites with the application instance's RTP max RTCP wait
	 * time.
	 */
	private int						maxRTCPWaitTime				= 10000;

	private int						mpegtsVideoPID				= -1;
	private int						mpegtsAudioPID				= -1;
	private int						mpegtsAudioBitrate			= -1;
	private int						mpegtsVideoBitrate			= -1;
	private String					mpegtsAudioLanguage			= null;
	private int						mpegtsProgramID				= -1;

	/**
	 * rtsp and rtspPull are plain flags set by the session handling and read back through isRTSP
	 * and isRTSPPull.
	 */
	private boolean					rtsp						= false;
	private boolean					rtspPull					= false;

	private int						mode						= MODE_UNKNOWN;
	private String					transportMode				= null;

	/**
	 * Anchors for getNormalizedNTPTimecode. startTime is the wall clock at construction, and
	 * firstTimecode stays -1 until the first timecode arrives.
	 */
	private long					startTime					= System.currentTimeMillis();
	private long					firstTimecode				= -1;

	/**
	 * Used as the monitor for lockRepeaterStreams and unlockRepeaterStreams. repeaterStreamItems
	 * collects the media caster items acquired so that unlock can release them.
	 */
	private List<String>				repeaterLock				= new ArrayList<String>();
	private List<MediaCasterStreamItem>	repeaterStreamItems			= new ArrayList<MediaCasterStreamItem>();
	private boolean						repeaterStreamsLocked		= false;
	/**
	 * Set by getAppInstance after its one-time load of addresses and RTP properties, so that later
	 * calls skip the load.
	 */
	private boolean						propertiesLoaded			= false;

	/**
	 * Grace period for isPublishStreamReady: once the live stream's elapsed time passes it, the
	 * stream counts as ready without its packets. A value of 0 or less disables the shortcut.
	 */
	private int						publishReadyTimeout			= 10000;
	private String					metadataProviderClassName	= null;

	/**
	 * forceMPEGTSOut is the fallback describe uses when its mpegtsOut argument is 0. mpegtsOut
	 * records the choice describe made and selects the preference order in transportFindBestMatch.
	 */
	private boolean 				forceMPEGTSOut = false;
	private boolean 				mpegtsOut = false;
	private boolean 				forceRTSPInterleaved = false;

	/**
	 * Which media isPublishStreamReady waits for. lockRepeaterStreams can replace both from the
	 * media caster definition and then from the application's media caster properties.
	 */
	private boolean					requireAudioPacket			= true;
	private boolean					requireVideoPacket			= true;

	private String 					rtspSessionName             = null;
	private String 					rtspSessionDescription      = null;
	private List<RTSPExtraLine> 	rtspExtraLines              = new ArrayList<RTSPExtraLine>();

	private boolean					sendSDESEvents              = true;
	/**
	 * Next interleave channel number. Each getAutoAllocateInterleavePorts call returns the current
	 * value and advances it by 2, giving 0, 2, 4 on successive calls.
	 */
	private int						autoAllocateInterleavePorts	= 0;
	/**
	 * live chooses between a live stream lookup and a file reader everywhere a source is needed.
	 * It is loaded from the stream type definition only when that definition contains the key.
	 */
	private boolean 				live = false;
	private IMediaReader			mediaReader = null;
	/**
	 * When true and the stream is not live, createStream creates and opens a media reader for the
	 * requested file.
	 */
	private boolean 				openMediaReader = true;
	private int						rtspSessionTimeout = 90000;
	private boolean					rtpIgnoreProfileLevelId = false;
	private int						rtspMaxPendingWriteBytes = 0;
	
	/**
	 * Idle tracking: touch bumps activityCounter, and isTimeout compares it against
	 * lastActivityCounter to decide whether any activity happened since the last check.
	 */
	private long					activityCounter				= 0;
	private Object					activityLock = new Object();
	private long					lastActivityCounter			= -1;
	private long					lastActivityTime			= -1;
	/**
	 * paused starts true, startPlayback clears it and pause sets it again. resetPlayStream is
	 * raised when play is requested again on an already started stream, except on a range-less VOD
	 * resume.
	 */
	private boolean 				paused = true;
	private boolean 				resetPlayStream = false;

	/**
	 * streamStarted is false until the first startPlayback completes; later play calls are then
	 * treated as seeks (VOD) or as repeated starts. The VOD timecodes are in milliseconds: start
	 * is the key frame where playback resumed, and playLen is the requested stop when it reaches
	 * the file end.
	 */
	private boolean streamStarted = false;
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	
	private long vodPlayLen = 0;
	

	/**
	 * When set, startPlayback skips seeking and RTP-Info, idle does not drive the player, and
	 * describe takes multicast host, ports and TTL, MPEG-TS mode and RTP wrapping from it.
	 */
	private RTPDestination 			rtpDestination = null;
	
	private String					sdpLang = FileChunk.concat(1137 / 253, "");
	private int						udpManagedDeliveryDelay = 0;
	private int						udpManagedDeliveryCount = 0;

	private boolean 				blockUDPOut = false;

	
	/**
	 * Only stores the context and id. A session and the app/stream names must be set before
	 * getAppInstance can resolve anything, and most other methods depend on that.
	 */
	public RTPStream(RTPContext context, String streamId)
	{
		this.context = context;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return context;
	}

	public Object getStreamLock()
	{
		return streamLock;
	}

	/**
	 * The back reference is set before the track becomes visible in the map, both under
	 * streamLock.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}


	/**
	 * Returns the removed track, or null when no track had that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}

	public void addTrackInternal(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Clears only the public track map; internalTracks, trackIds and the metadata-sent set are
	 * left as they are.
	 */
	public void clearTracks()
	{
		synchronized (streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Does nothing before createStream or after shutdown, when there is no media stream to count
	 * against.
	 */
	public void incrementMediaInBytes(long len)
	{
		synchronized (streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(len);
		}
	}
	
	/**
	 * Lenient lookup for ids that arrive with a prefix such as a setup URL. A request "path/t1"
	 * matches a track "t1" through endsWith, and the equalsIgnoreCase branch adds matches that
	 * differ only in case. When several ids are suffixes of the request, HashMap iteration order
	 * decides which one is returned.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			Iterator<RTPTrack> iter = tracks.values().iterator();
			while (iter.hasNext())
			{
				RTPTrack t = iter.next();
				if (trackId.endsWith(t.getTrackId()))
					track = t;
				else if (trackId.equalsIgnoreCase(t.getTrackId()))
					track = t;	

				if (track != null)
					break;
			}
		}
		return track;
	}

	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String name, String id)
	{
		synchronized (streamLock)
		{
			trackIds.put(name, id);
		}
	}

	public String getTrackId(String name)
	{
		String id = null;
		synchronized (streamLock)
		{
			id = trackIds.get(name);
		}
		return id;
	}

	/**
	 * Returns a snapshot of the keys, so callers can iterate it without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		synchronized (streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream outStream = null;
		synchronized (streamLock)
		{
			outStream = stream;
		}
		return outStream;
	}

	/**
	 * Returns the first audio track in HashMap order, or null. With several audio tracks, which
	 * one is returned is not fixed. getVideoTrack and getStreamTrack work the same way.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack audioTrack = null;
		synchronized (streamLock)
		{
			Iterator<RTPTrack> iter = tracks.values().iterator();
			while (iter.hasNext())
			{
				RTPTrack track = iter.next();
				if (track.isAudio())
				{
					audioTrack = track;
					break;
				}
			}
		}
		return audioTrack;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack videoTrack = null;
		synchronized (streamLock)
		{
			Iterator<RTPTrack> iter = tracks.values().iterator();
			while (iter.hasNext())
			{
				RTPTrack track = iter.next();
				if (track.isVideo())
				{
					videoTrack = track;
					break;
				}
			}
		}
		return videoTrack;
	}

	public RTPTrack getStreamTrack()
	{
		RTPTrack streamTrack = null;
		synchronized (streamLock)
		{
			Iterator<RTPTrack> iter = tracks.values().iterator();
			while (iter.hasNext())
			{
				RTPTrack track = iter.next();
				if (track.isStreamTrack())
				{
					streamTrack = track;
					break;
				}
			}
		}
		return streamTrack;
	}

	public void addStreamInfo(String key, String value)
	{
		synchronized (streamLock)
		{
			this.streamInfoMap.put(key, value);
		}
	}

	public String getStreamInfo(String key)
	{
		String value = null;
		synchronized (streamLock)
		{
			value = streamInfoMap.get(key);
		}
		return value;
	}

	public void addStreamAttribute(String key, String value)
	{
		synchronized (streamLock)
		{
			this.streamAttributeMap.put(key, value);
		}
	}

	/**
	 * Copies the session under the lock and asks it for the vhost outside the lock; returns null
	 * until setSession has been called.
	 */
	public IVHost getVHost()
	{
		RTPSession s = null;
		synchronized (streamLock)
		{
			s = session;
		}
		if (s != null)
			return s.getVHost();
		return null;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String hostPort)
	{
		this.host = hostPort;
	}

	public boolean streamExists()
	{
		return stream != null;
	}

	/**
	 * Decision order: no media caster type means not a repeater stream, so ready. No application
	 * instance means not ready, and a non-live stream is ready. A live stream that does not exist
	 * yet is not ready. Past publishReadyTimeout the stream counts as ready; otherwise it needs
	 * the stream's own check plus a recent packet of each required type. Example: with a timeout
	 * of 10000 and an elapsed time of 12000, it returns true even before any packet arrives.
	 */
	public boolean isPublishStreamReady()
	{
		boolean ready = false;
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
			return true;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return ready;

		boolean isLiveStream = isLive();
		if (!isLiveStream)
			return true;
			
		IMediaStream s = null;
		if (isLiveStream)
		{
			s = appInstance.getStreams().getStream(this.getStreamName());
			if (s == null)
				return ready;
		}
		else if (mediaReader == null)
			return ready;
			
		
		if (publishReadyTimeout > 0)
		{
			if (s.getElapsedTime().getTime() > publishReadyTimeout)
				return true;
		}
		
		// The extra packet scan rejects a stream whose required audio or video packet is not in
		// its play buffer yet, for example when video is required and only audio packets have
		// arrived.
		if (s.isPublishStreamReady(requireAudioPacket, requireVideoPacket))
		{
			AMFPacket[] packets = this.getLastPacketsByType(s);
			AMFPacket lastAudioPacket = packets[0];
			AMFPacket lastVideoPacket = packets[1];
			
			boolean requireAudio = requireAudioPacket;
			boolean requireVideo = requireVideoPacket;
			
			if (!((requireAudio && lastAudioPacket == null) || (requireVideo && lastVideoPacket == null)))
				ready = true;
		}		
		
		return ready;
	}

	/**
	 * Runs at most once per stream: the flag is set before any lookup, so a later call returns at
	 * once even if this one found no media caster type or definition. For each name it acquires a
	 * media caster stream item under the map's write lock and keeps the non-null ones for
	 * unlockRepeaterStreams to release.
	 */
	public void lockRepeaterStreams(List<String> streamNames)
	{
		synchronized (repeaterLock)
		{
			if (repeaterStreamsLocked)
				return;

			repeaterStreamsLocked = true;
			
			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				IVHost vhost = appInstance.getVHost();

				MediaCasterStreamMap map = appInstance.getMediaCasterStreams();
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);

				// When the definition enables this property, each name is mapped through the media
				// caster naming rules and stored as this stream's name. With several names, the
				// last mapped name is the one left in place.
				boolean setStreamName = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.concat(94 + 72, ""), false);
				
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.subSequence("", 1333 / 196) + mediaCasterType);
				}
				else
				{
					// The definition's property is read first and the application-level media
					// caster property second, each with the previous value as default, so the
					// application setting wins when both are present.
					this.requireAudioPacket = mediaCasterDef.getProperties().getPropertyBoolean(Base64.subSequence("", 57 - -20), this.requireAudioPacket);
					this.requireAudioPacket = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.subSequence("", 84 - 76), this.requireAudioPacket);
					this.requireVideoPacket = mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.concat(529 / 105, ""), this.requireVideoPacket);
					this.requireVideoPacket = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.concat(61 - 17, ""), this.requireVideoPacket);

					WMSReadWriteLock lock = map.getLock();
					lock.writeLock().lock();
					try
					{
						for (String rtpStreamName : streamNames)
						{
							if (setStreamName)
							{
								rtpStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, rtpStreamName);
								setStreamName(rtpStreamName);
							}
							
							MediaCasterStreamItem msi = map.acquire(rtpStreamName, mediaCasterDef);
							if (msi != null)
							{
								repeaterStreamItems.add(msi);
							}
						}
					}
					catch (Exception e)
					{
						// An exception ends the loop early. Items acquired before it stay in
						// repeaterStreamItems and are released later like the rest.
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence("", 240 / 36) + e.toString());
					}
					finally
					{
						lock.writeLock().unlock();
					}

					for (String streamName : streamNames)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.subSequence("", 27 * 11) + streamName);
					}
				}
			}
		}
	}

	/**
	 * Does nothing if lock never ran or acquired no item. Each non-null item is released under the
	 * map's write lock, and the released ids are logged only after the lock is dropped, so the
	 * lock is held just for the releases.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized (repeaterLock)
		{
			if (!repeaterStreamsLocked || repeaterStreamItems.size() <= 0)
				return;

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				List<String> streamNames = new ArrayList<String>();
				MediaCasterStreamMap map = appInstance.getMediaCasterStreams();
				WMSReadWriteLock lock = map.getLock();
				lock.writeLock().lock();
				try
				{
					Iterator<MediaCasterStreamItem> iter = repeaterStreamItems.iterator();
					while (iter.hasNext())
					{
						MediaCasterStreamItem item = iter.next();
						if (item == null)
							continue;

						item.release();
						streamNames.add(item.getMediaCasterId());
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.concat(34 - -39, "") + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
				
				Iterator<String> n = streamNames.iterator();
				while (n.hasNext())
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.concat(-24 - -35, "") + n.next());
				}
			}
		}
	}

	/**
	 * Resolution: this stream's type, or the application's default type; then the media caster
	 * type from that type's definition, which the application's stream properties can override.
	 * Returns null when there is no application instance, or when neither source sets the value.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return mediaCasterType;

		String streamType = getStreamType();
		if (streamType == null)
			streamType = appInstance.getStreamType();

		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			String mct = streamDef.getProperties().getPropertyStr(FileChunk.concat(-44 - -34, ""), mediaCasterType);
			mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.subSequence("", 611 / 114), mct); 
		}
		return mediaCasterType;
	}

	/**
	 * The reader is picked by file extension from the vhost's reader list and initialized against
	 * the application's storage path. It is opened only when asked. Exceptions are logged, not
	 * thrown, and whatever reader reference was obtained is returned.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openMediaReader)
	{
		IMediaReader inReader = null;
		try
		{
			inReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (inReader != null)
			{
				String vodStorageDir = appInstance.getStreamStoragePath();
				inReader.init(appInstance, stream, streamExt, vodStorageDir, streamName);
				if (openMediaReader)
					inReader.open(vodStorageDir, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.concat(-48 - 42, "") + e.toString());
		}
		
		return inReader;
	}

	/**
	 * Creates the media stream once; returns false if one already exists or no application
	 * instance resolves. getAppInstance runs first, which also performs the one-time settings
	 * load, so live and openMediaReader hold their configured values by the time they are checked
	 * below.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		boolean streamCreated = false;

		try
		{
			synchronized (streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

						MediaStreamMap mediaStreams = appInstance.getStreams();
						int nextstreamIdx = mediaStreams.getNextStreamIndex();

						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
						// Play and still-unknown modes ignore the configured type and use a fixed
						// stream type for the outgoing stream.
						if (!this.isModePublish())
							streamType = Base64.subSequence("", 1085 / 237);
						
						stream = mediaStreams.getStreamClientless(nextstreamIdx, streamType);
						if (stream != null)
						{
							// Links the media stream back to this object and gives the RTP player
							// the same lock, so player and stream serialize on one monitor.
							stream.setRTPStream(this);
							
							RTPPlayer player = getRTPPlayer();
							if (player != null)
								player.setLock(streamLock);
							
							appInstance.getModFunctions();
							WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(11 * 47, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(20 - 11, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(85 + 107, ""), appInstance.getName());

							WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.concat(55 - 3, ""), "", 200, FileChunk.concat(484 / 81, "") + streamType + Base64.subSequence("", 15 * 5) + nextstreamIdx);
							
							if (openMediaReader && !isLive())
							{
								mediaReader = createMediaReader(appInstance, stream, getStreamName(), getStreamExt(), openMediaReader);
							}
							
							streamCreated = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 13 * 19) + e.toString());
			e.printStackTrace();
		}

		return streamCreated;
	}

	/**
	 * Teardown order: release repeater items (outside streamLock), shut down each track, close the
	 * reader, then log, close, unpublish or deregister, and notify the media stream. Next the
	 * stream is removed from the application's stream map and the UDP transport unbound. Each step
	 * has its own try block, so a failing step does not skip the later ones. The fields are nulled
	 * at the end, so streamExists turns false and createStream could build a new stream.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unlockRepeaterStreams();

		try
		{
			synchronized (streamLock)
			{
				// Works on snapshots of the tracks and resources so that log messages and the
				// later null assignments all refer to the same objects.
				List<RTPTrack> trackList = new ArrayList<RTPTrack>();
				trackList.addAll(tracks.values());
				
				IMediaReader inReader = this.mediaReader;
				IMediaStream outStream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();

				String contextStr = Base64.subSequence("", -51 - 47) + inReader + FileChunk.concat(395 / 78, "") + outStream + Base64.subSequence("", 104 + 81) + udpTransport + Base64.subSequence("", -48 + 122) + appInstance + "";

				for (RTPTrack track : trackList)
				{
					try
					{
						track.shutdown(status);
						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.concat(12 + 2, "") + contextStr + FileChunk.concat(63 + 85, "") + e.toString());
					}
				}
				
				if (inReader != null)
				{
					try
					{
						inReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 1452 / 213) + contextStr + Base64.subSequence("", 9 - 2) + e.toString());
					}
				}
				
				if (outStream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 793 / 196), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(37 * 19, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 31 * 45), appInstance.getName());
						}

						if (outStream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, outStream, Base64.subSequence("", 11 + 35), "", 200, outStream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, outStream, FileChunk.concat(19 + 43, ""), "", 200, outStream.getName());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.concat(35 - 20, "") + contextStr + FileChunk.concat(65 + 16, "") + e.toString());
					}
					
					try
					{
						outStream.close();
						
						// A publish stream goes through publish() and then stopPublishing() after
						// close. A play stream is removed from the application's play-by-name
						// registry instead.
						if (!outStream.isPlay())
						{
							outStream.publish();
							outStream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(outStream);
						}
						
						if (outStream.isPlay())
						{
							// The stop notification is sent only while the flag set in
							// startPlayback is still on, and the flag is cleared first, so
							// repeated shutdowns do not notify twice.
							if (outStream.isSendPlayStopLogEvent())
							{
								outStream.setSendPlayStopLogEvent(false);
								outStream.notifyActionStop();
							}
						}
						else
						{
							outStream.notifyActionUnPublish(outStream.getName(), outStream.isRecord(), outStream.isAppend());
						}
					}
					catch (Exception e)
					{
						// Locates the error at the first stack frame of the cause when there is
						// one, otherwise of the exception itself, and adds that to the log line.
						Throwable ee = e.getCause() != null ? e.getCause() : e;
						String errLoc = FileChunk.concat(339 / 84, "");
						StackTraceElement[] list = ee.getStackTrace();
						if (list != null && list.length>0)
						{
							errLoc = list[0].getClassName()+""+list[0].getMethodName()+""+list[0].getFileName()+""+list[0].getLineNumber()+"";
						}
						
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.concat(61 + 46, "") + contextStr + "" + errLoc + Base64.subSequence("", 65 + 34) + e.toString());
					}
					
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(outStream.getSrc());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 43 * 3) + contextStr + FileChunk.concat(83 - 22, "") + e.toString());
					}
				}
				
				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.concat(49 + 35, "") + contextStr + Base64.subSequence("", 131 / 36) + e.toString());
				}
				
				
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				
				tracks.clear();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.concat(40 + 95, "") + e.toString());
		}
	}

	/**
	 * Returns null without a session, vhost, app name or instance name. The lookup holds the
	 * vhost's application write lock on every call. The first successful resolution also loads
	 * this stream's settings once under streamLock, with a second check inside the lock so that
	 * concurrent first calls load only once.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					appInstance = application.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.concat(300 / 66, "") + appName + Base64.subSequence("", 15 * 9));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.subSequence("", 21 + 54) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}		
		
		if (appInstance != null && !propertiesLoaded)
		{
			try
			{
				synchronized (streamLock)
				{
					if (!propertiesLoaded)
					{
						WMSProperties properties = appInstance.getRTPProperties();
						
						// Two layers: values from the application instance are set first, then the
						// RTP properties override them with those values as defaults. The bind
						// address setter turns an empty string into null.
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());

						setRTSPBindIpAddress(properties.getPropertyStr(Base64.subSequence("", 26 + 101), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(properties.getPropertyStr(FileChunk.concat(14 + 20, ""), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(properties.getPropertyStr(Base64.subSequence("", 13 * 29), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(properties.getPropertyStr(FileChunk.concat(22 - 9, ""), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(properties.getPropertyStr(FileChunk.concat(54 + 81, ""), getRTSPOriginAddressType()));

						publishReadyTimeout = properties.getPropertyInt(FileChunk.concat(341 / 63, ""), publishReadyTimeout); 
						metadataProviderClassName = properties.getPropertyStr(Base64.subSequence("", -42 - -9), metadataProviderClassName);
						forceMPEGTSOut = properties.getPropertyBoolean(FileChunk.concat(25 * 7, ""), forceMPEGTSOut);
						forceRTSPInterleaved = properties.getPropertyBoolean(Base64.subSequence("", 36 + 58), forceRTSPInterleaved);
						udpManagedDeliveryDelay = properties.getPropertyInt(FileChunk.concat(3 + 10, ""), udpManagedDeliveryDelay);
						udpManagedDeliveryCount = properties.getPropertyInt(Base64.subSequence("", 19 - 33), udpManagedDeliveryCount);
						rtspSessionName = properties.getPropertyStr(FileChunk.concat(1085 / 179, ""), rtspSessionName);
						rtspSessionDescription = properties.getPropertyStr(Base64.subSequence("", -31 - 52), rtspSessionDescription);
						sendSDESEvents = properties.getPropertyBoolean(Base64.subSequence("", -35 - 50), sendSDESEvents);
						openMediaReader = properties.getPropertyBoolean(Base64.subSequence("", 874 / 155), openMediaReader);
						rtspAlwaysUseSDPPorts = properties.getPropertyBoolean(Base64.subSequence("", 549 / 159), rtspAlwaysUseSDPPorts);
						rtpIgnoreProfileLevelId = properties.getPropertyBoolean(FileChunk.concat(-25 - -36, ""), rtpIgnoreProfileLevelId);
						resyncAudioVideoOnSR = properties.getPropertyBoolean(FileChunk.concat(13 * 31, ""), resyncAudioVideoOnSR);
						blockUDPOut = properties.getPropertyBoolean(FileChunk.concat(447 / 86, ""), blockUDPOut);
						
						setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());

						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
						// Requires the vhost to be a VHost instance. A failed cast or any other
						// exception lands in the catch below with propertiesLoaded still false, so
						// the next call tries the whole load again.
						StreamItem streamDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
						if (streamDef != null)
						{
							properties = streamDef.getProperties();
							if (properties.containsKey(Base64.subSequence("", 595 / 143)))
								live = properties.getPropertyBoolean(FileChunk.concat(1756 / 254, ""), live); 
						}
						
						// Set only after every setting was applied; a failure part way through
						// leaves it false, and the next call repeats the load.
						propertiesLoaded = true;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", -26 - 14) + e.toString());
				e.printStackTrace();
			}
		}

		return appInstance;
	}

	public boolean isPaused()
	{
		boolean bp = false;
		synchronized (streamLock)
		{
			bp = this.paused;
		}
		return bp;
	}
	
	/**
	 * Converts the reader's millisecond duration to seconds, for example 90500 to 90.5. Returns -1
	 * without a reader or when the reader reports 0 or less.
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized (streamLock)
		{
			if (mediaReader != null)
			{
				long len = mediaReader.getDuration();
				if (len > 0)
					duration = len / 1000d;
			}
		}
		return duration;
	}

	public boolean isResetPlayStream()
	{
		boolean bp = false;
		synchronized (streamLock)
		{
			bp = this.resetPlayStream;
		}
		return bp;
	}
	
	public void setResetPlayStream(boolean bp)
	{
		synchronized (streamLock)
		{
			this.resetPlayStream = bp;
		}
	}

	/**
	 * Needs a non-null stream. It unwraps the internal RTPPlayer only when the stream's player is
	 * a MediaStreamRTPPlay; otherwise it returns null.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay player = stream.getPlayer();
		if (player != null)
		{
			if (player instanceof com.lanteza.wms.stream.rtp.MediaStreamRTPPlay)
			{
				rtpPlayer = ((com.lanteza.wms.stream.rtp.MediaStreamRTPPlay)player).getInternalPlayer();
			}
		}
		return rtpPlayer;
	}
	
	/**
	 * Shared by play and record. The result starts with the requested range. fromLive marks a VOD
	 * request without a range start: instead of seeking, it peeks at the player's upcoming packets
	 * to report where playback continues. Everything runs under streamLock, with the media
	 * stream's own monitor taken inside it, so other code that needs both must lock in the same
	 * order.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int mode, double rangeStart, double rangeStop)
	{
		RTPStreamPlayResult rpr = new RTPStreamPlayResult();
		rpr.setRangeStart(rangeStart);
		rpr.setRangeStop(rangeStop);
		
		// Before createStream there is nothing to start; the result carries only the requested
		// range and no RTP-Info.
		if (stream == null)
			return rpr;
		
		try
		{
			String formattedRTPInfo = null;
			RTPInfo rtpInfo = null;
			
			synchronized (streamLock)
			{
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;

				boolean fromLive = rangeStart < 0 && !isLive();
				
				paused = false;
				
				// A repeated play on a started stream asks for the play stream to be reset, unless
				// it is a range-less VOD resume, which continues where it is.
				if (streamStarted)
				{
					if (!fromLive)
						resetPlayStream = true;
				}

				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap mediaStreams = appInstance.getStreams();
				RTPSession session = this.getSession();
			
				// Without a range the session's stored range is reported back. With a range, it is
				// stored on the session so that a later range-less request can report it.
				if (rangeStart<0)
				{
					rpr.setRangeStart(session.getRTSPPlayRangeStart());
					rpr.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else
				{
					session.setRTSPPlayRangeStart(rangeStart);
					session.setRTSPPlayRangeStop(rangeStop);
				}

				boolean record = false;
				boolean append = stream.isAppend();
				
				String query = null;
				
				if (this.mode == MODE_PLAY)
				{
					if (rtpDestination == null)
					{
						if (!isLive() && !fromLive)
						{
							vodPlayLen = 0;
							vodStartTimeTC = 0;
							IMediaReader inReader = getMediaReader();
							if (inReader != null)
							{							
								// Range values are seconds and reader timecodes milliseconds: 12.5
								// becomes 12500. The play length is set only when the stop lies
								// within 2 ms of the file duration; for example, a duration of
								// 60000 and a stop of 60.001 give 60001, which differs by 1.
								if (rangeStart>=0)
								{
									long startTC = Math.round(rangeStart*1000.0);
									long stopTC = Math.round(rangeStop*1000.0);
									
									if (stopTC>0 && Math.abs(inReader.getDuration() - stopTC)<=2)
										vodPlayLen = stopTC;
									
									if (startTC > 0)
									{									
										// A null seek result rewinds to the start and reports 0; a
										// start of 0 or less also rewinds without seeking.
										PlaylistSeekResult seekResults = inReader.seek(startTC, 3);
										if (seekResults == null)
										{
											vodStartTimeTC = 0;
											inReader.rewind();
										}
										else
										{
											long keyFrameTC = 0;
											switch (1)
											{
												case 1:
													
													// Prefers the video stream position when it exists
													// and is valid, so playback restarts on a video key
													// frame. For example, a seek to 30000 that lands on
													// a key frame at 28000 makes vodStartTimeTC 28000.
													if (seekResults.getVideoStreamPos() == null ? false : seekResults.getVideoStreamPos().isValid())
													{
														keyFrameTC = seekResults.getResultVideoTimecode();
														inReader.setStreamPosition(seekResults.getVideoStreamPos());
													}
													else
													{
														keyFrameTC = seekResults.getResultTimecode();
														inReader.setStreamPosition(seekResults.getStreamPos());
													}
													break;
												case 3:
													keyFrameTC = seekResults.getResultTimecode();
													inReader.setStreamPosition(seekResults.getStreamPos());
													
													break;
												case 4:
													keyFrameTC = seekResults.getResultTimecode();
													inReader.setStreamPosition(seekResults.getStreamPos());
													
													break;
												default:
													break;
											}
											vodStartTimeTC = keyFrameTC;
										}
									}
									else
									{
										vodStartTimeTC = 0;
										inReader.rewind();
									}
								}
								else
								{
									vodStartTimeTC = 0;
									inReader.rewind();
								}
							}					
							vodLastTimeTC = vodStartTimeTC;
						}
						
						
						// Sequence numbers default to 1. With an RTP player they come from its
						// next audio and video sequence, so the RTP-Info matches the first packets
						// actually sent.
						int videoSeq = 1;
						int audioSeq = 1;
						
						RTPPlayer rtpPlayer = getRTPPlayer();
						if (rtpPlayer != null)
						{
							videoSeq = rtpPlayer.getNextVideoSequence();
							audioSeq = rtpPlayer.getNextAudioSequence();
						}
						
						// Peeks ahead in widening windows of 1000, 2000 ... up to 8000 and takes
						// the first audio or video packet found. Its absolute timecode becomes the
						// reported range start in seconds (45200 gives 45.2), the RTP-Info base
						// and the player's throttling restart point.
						if (fromLive)
						{
							long absTimecode = -1;
							
							for(int i=0; i<8; i++)
							{
								List<AMFPacket> peekPackets = rtpPlayer.peekVODPackets(this, 1000 + (i * 1000));								
								for (AMFPacket peekPacket : peekPackets)
								{
									int packetType = peekPacket.getType();
									if (packetType != IVHost.CONTENTTYPE_AUDIO && packetType != IVHost.CONTENTTYPE_VIDEO)
										continue;
									
									absTimecode = peekPacket.getAbsTimecode();
									break;
								}
								
								if (absTimecode >= 0)
									break;
							}
							
							
							if (absTimecode >= 0)
							{
								rpr.setRangeStart(absTimecode/1000.0);
								formattedRTPInfo = this.formatRTPInfo(absTimecode, videoSeq, audioSeq);
								rtpPlayer.resetVODThrottling(absTimecode);
							}
						}
						else
						{
							// For ranged VOD and live streams, RTP-Info comes from the newest
							// packets at the range start; rtpInfo is kept so the player's target
							// sequence numbers can be set below.
							rtpInfo = getRTPInfo(rangeStart, videoSeq, audioSeq);
							if (rtpInfo != null)
								formattedRTPInfo = rtpInfo.info;										
						}
						
						rpr.setRTPInfo(formattedRTPInfo);
					}
				}				
												
				synchronized (stream)
				{
					// Opens the media stream only on the first start. A publish stream gets its
					// name, extension and query and is announced to the stream map before
					// publishing starts. A play stream gets its name and playing flag and has its
					// player reset, interrupted and started.
					if (!streamStarted)
					{
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);

							mediaStreams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							stream.setOpen(true);
							stream.setPlay(true);
							
							stream.setName(this.streamName, query, streamExt, streamQueryStr, 0, -1, 1);
							
							stream.setIsPlaying(true);

							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 7 * 5), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -34 - 7), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(35 * 23, ""), appInstance.getName());

					
					if (this.isModePublish())
					{
						this.getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 11 * 39), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.concat(31 * 31, ""), "", 200, streamName);
						this.getSession().clearLoggingValues();

						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// Any play after the first on a VOD stream counts as a seek: it is logged
						// as one and reported with vodStartTimeTC. A first play, or any play of a
						// live stream, is reported as a normal play.
						boolean isSeek = streamStarted && !this.isLive();
						
						this.getSession().updateLoggingValues();
						if (fromLive )
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.concat(5 + 81, ""), "", 200, streamName);
								
						}
						else if (isSeek)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 15 * 3), "", 200, streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 59 * 57), "", 200, streamName);
						}
						this.getSession().clearLoggingValues();

						// Arms the single stop notification that shutdown sends for play streams.
						stream.setSendPlayStopLogEvent(true);

						// The RTP session is registered with the application only on the first
						// start, not on seeks or repeated plays.
						if (session != null && !streamStarted)
							appInstance.registerPlayRTPSession(session);

						if (isSeek)
						{
							stream.notifyActionSeek(this.vodStartTimeTC);
						}
						else
						{
							stream.notifyActionPlay(streamName, 0, -1, 1);
						}
					}
				}
				
				
				IMediaStream stream = this.getStream();
				// Tells the RTP play wrapper which audio and video packet sequence numbers the
				// RTP-Info was based on; values below 0 mean that packet type was not found.
				if (rtpInfo != null && stream != null)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null && player instanceof MediaStreamRTPPlay)
					{
						if (rtpInfo.audioSeq >= 0)
							((MediaStreamRTPPlay)player).setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);

						if (rtpInfo.videoSeq >= 0)
							((MediaStreamRTPPlay)player).setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
					}
				}

				// With one track or none, the first start switches A/V sync to the system clock;
				// later starts leave the method unchanged.
				if (this.tracks.size() <= 1)
				{
					if (!streamStarted)
						setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				}
				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 22 + 5) + e.toString());
e.printStackTrace();
		}

		return rpr;
	}

	
	
	
	/**
	 * A range of -1/-1 means no Range header: startPlayback reuses the session's stored range
	 * instead of seeking.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		return record(status, -1, -1);
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		return startPlayback(status, MODE_PUBLISH, rangeStart, rangeStop);
	}
	
	
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1, -1);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		return startPlayback(status, MODE_PLAY, rangeStart, rangeStop);
	}
	

	/**
	 * Forwards the RTMP session to every track under streamLock; detachFromWMSSession mirrors it.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized (streamLock)
		{
			Iterator<RTPTrack> iter = tracks.values().iterator();
			while (iter.hasNext())
				iter.next().attachToWMSSession(sessionInfo);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized (streamLock)
		{
			Iterator<RTPTrack> iter = tracks.values().iterator();
			while (iter.hasNext())
				iter.next().detachFromWMSSession(sessionInfo);
		}
	}

	/**
	 * Marks the stream paused before pausing the tracks. Tracks are paused in map order, and the
	 * loop stops at the first one that leaves status not good, leaving the remaining tracks
	 * unpaused.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized (streamLock)
			{
				paused = true;
				
				IMediaStream inStream = getStream();
				if (inStream != null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, inStream, FileChunk.concat(12 + 24, ""), "", 200, streamName);
				}

				Iterator<RTPTrack> iter = tracks.values().iterator();
				while (iter.hasNext())
				{
					iter.next().pause(status);

					if (!status.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", -58 + 79) + e.toString());
e.printStackTrace();
		}
	}

	/**
	 * Iterates the track map without taking streamLock and stops at the first track that leaves
	 * status not good.
	 */
	public void announce(RTPRequestStatus status)
	{
		Iterator<RTPTrack> iter = tracks.values().iterator();
		while (iter.hasNext())
		{
			iter.next().announce(status);

			if (!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds an AMF data message: a leading name item followed by a mixed array of stream-level
	 * audio/video fields, a per-track array, and custom properties. Without a media stream the
	 * codec ids default to 10 and 7; audio id 10 is the one for which the AAC config is decoded
	 * below. Errors are logged and null is returned.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] bufData = null;
		try
		{
			AMFDataMixedArray streamMeta = new AMFDataMixedArray();
			IMediaStream stream = getStream();
			
			int audioCodecId = 10;
			int videoCodecId = 7;

			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}

			AMFDataArray tracksArray = new AMFDataArray();
			
			// Internal tracks replace the public ones in the metadata whenever at least one
			// exists.
			Iterator<RTPTrack> iter = internalTracks.size()>0?internalTracks.values().iterator():tracks.values().iterator();
			while (iter.hasNext())
			{
				RTPTrack rtpTrack = iter.next();

				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(FileChunk.concat(25 * 49, ""), new AMFDataItem(rtpTrack.getTimescale()));
				trackObj.put(Base64.subSequence("", 391 / 65), new AMFDataItem(Base64.subSequence("", 329 / 65)));

				AMFDataArray sampleDescArray = new AMFDataArray();
				AMFDataObj sampleDescObj = new AMFDataObj();
				sampleDescObj.put(FileChunk.concat(31 * 41, ""), new AMFDataItem(rtpTrack.getSampleType()));
				sampleDescArray.add(sampleDescObj);

				trackObj.put(Base64.subSequence("", 701 / 232), sampleDescArray);

				// Bitrates are reported divided by 1024, for example 131072 becomes 128.
				int bps = rtpTrack.getBitrate();
				byte[] buf = rtpTrack.getCodecConfig();

				if (rtpTrack.isAudio())
				{
					trackObj.put(Base64.subSequence("", 23 * 37), "");

					int audioChannelCount = rtpTrack.getChannelCount();
					int audioSampleRate = rtpTrack.getTimescale();

					if (buf != null)
					{
						trackObj.put(FileChunk.concat(21 * 21, ""), BufferUtils.encodeHexString(buf));
						// A decodable AAC config overrides the track's channel count and its
						// timescale-based sample rate with the values decoded from the config.
						if (audioCodecId == 10)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(buf, 0);
							if (frame != null)
							{
								trackObj.put(Base64.subSequence("", 43 * 51), frame.toString());
								audioChannelCount = frame.getChannels();
								audioSampleRate = frame.getSampleRate();
							}
						}
					}

					String audioCodecName = FLVUtils.audioCodecToMetaDataString(audioCodecId);

					streamMeta.put(FileChunk.concat(3 * 53, ""), new AMFDataItem(audioChannelCount));
					streamMeta.put(FileChunk.concat(9 + 65, ""), new AMFDataItem(audioSampleRate));
					streamMeta.put(Base64.subSequence("", 1429 / 211), new AMFDataItem(audioCodecName));
					if (bps > 0)
						streamMeta.put(Base64.subSequence("", -43 - 11), new AMFDataItem(bps / 1024));
				}

				if (rtpTrack.isVideo())
				{
					trackObj.put(Base64.subSequence("", -7 - -46), "");

					// Dimensions start from the track. The parsed codec config fills them in only
					// when neither width nor height is above 0, while the frame rate always comes
					// from the config when it parses.
					int videoWidth = rtpTrack.getDisplayWidth();
					int videoHeight = rtpTrack.getDisplayHeight();
					int videoFrameWidth = rtpTrack.getFrameWidth();
					int videoFrameHeight = rtpTrack.getFrameHeight();

					int videoDisplayWidth = rtpTrack.getDisplayWidth();
					int videoDisplayHeight = rtpTrack.getDisplayHeight();
					double fps = 0.0;

					if (buf != null)
					{
						H264CodecConfigParts cp = H264Utils.breakApartAVCC(buf, 0, buf.length);
						if (cp != null)
						{
							String profileLevelId = cp.getProfileLevelIdStr();
							String spropParamaterSets = cp.getSpropParameterSetsStr();

							trackObj.put(Base64.subSequence("", 786 / 126), profileLevelId);
							trackObj.put(Base64.subSequence("", 23 * 59), spropParamaterSets);
						}

						ICodecConfigInfoVideo configInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, buf);
						if (configInfo != null)
						{
							trackObj.put(Base64.subSequence("", 5 * 21), configInfo.toString());

							if (videoWidth <= 0 && videoHeight <= 0)
							{
								videoWidth = configInfo.getDisplayWidth();
								videoHeight = configInfo.getDisplayHeight();
								videoFrameWidth = configInfo.getFrameWidth();
								videoFrameHeight = configInfo.getFrameHeight();
								videoDisplayWidth = configInfo.getDisplayWidth();
								videoDisplayHeight = configInfo.getDisplayHeight();
							}
							fps = configInfo.getFrameRate();
						}
					}

					String videoCodecName = FLVUtils.videoCodecToMetaDataString(videoCodecId);

					streamMeta.put(FileChunk.concat(32 + 118, ""), new AMFDataItem(videoCodecName));
					// Size fields are written only when both width and height are positive, and
					// the frame rate and bitrate only when above 0.
					if (videoWidth > 0 && videoHeight > 0)
					{
						streamMeta.put(Base64.subSequence("", 590 / 95), new AMFDataItem(videoWidth));
						streamMeta.put(Base64.subSequence("", 65 + 20), new AMFDataItem(videoHeight));
						streamMeta.put(FileChunk.concat(35 + 82, ""), new AMFDataItem(videoFrameWidth));
						streamMeta.put(FileChunk.concat(17 * 35, ""), new AMFDataItem(videoFrameHeight));
						streamMeta.put(Base64.subSequence("", 38 - 1), new AMFDataItem(videoDisplayWidth));
						streamMeta.put(FileChunk.concat(5 + 32, ""), new AMFDataItem(videoDisplayHeight));
					}
					if (fps > 0)
						streamMeta.put(Base64.subSequence("", 594 / 129), new AMFDataItem(fps));

					if (bps > 0)
						streamMeta.put(Base64.subSequence("", 714 / 148), new AMFDataItem(bps / 1024));
				}

				tracksArray.add(trackObj);
			}


			streamMeta.put(Base64.subSequence("", 70 - 32), tracksArray);
			
			AMFDataObj customProperties = new AMFDataObj();
			
			// Entries with null values are skipped. The attribute map is nested as one object
			// inside the custom properties, which in turn become one entry of the stream metadata.
			Iterator<String> infoIter = streamInfoMap.keySet().iterator();
			while (infoIter.hasNext())
			{
				String key = infoIter.next();
				String value = streamInfoMap.get(key);
				if (value == null)
					continue;
				
				customProperties.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj infoAttributes = new AMFDataObj();

			Iterator<String> attrIter = streamAttributeMap.keySet().iterator();
			while (attrIter.hasNext())
			{
				String key = attrIter.next();
				String value = streamAttributeMap.get(key);
				if (value == null)
					continue;
				
				infoAttributes.put(key, new AMFDataItem(value));
			}
			
			customProperties.put(Base64.subSequence("", 104 + 55), infoAttributes);
			

			streamMeta.put(Base64.subSequence("", 72 + 33), customProperties);

			AMFDataList msgData = new AMFDataList();
			msgData.add(new AMFDataItem(Base64.subSequence("", 49 + 2)));
			msgData.add(streamMeta);

			bufData = msgData.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.concat(55 * 17, "") + e.toString());
e.printStackTrace();
		}

		return bufData;
	}

	/**
	 * Builds a new provider instance by reflection on every call when a class name is configured;
	 * a bad class name is logged and yields null. getAppInstance runs first because it is the call
	 * that loads the class name from the properties.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider rtpMetadataProvider = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			if (metadataProviderClassName != null)
			{
				try
				{
					Class<?> metadataProviderClass = Class.forName(metadataProviderClassName);
					if (metadataProviderClass != null)
					{
						rtpMetadataProvider = (IRTPMetadataProvider) (metadataProviderClass.newInstance());
						if (rtpMetadataProvider == null)
							WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.concat(264 / 50, "") + metadataProviderClassName);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence("", 43 * 25) + metadataProviderClassName);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.subSequence("", 570 / 126) + e.toString());
				}
			}
		}		
		return rtpMetadataProvider;
	}
	
	/**
	 * Uses the provider's packet when a provider was configured, else the built-in one. Writes it
	 * into the media stream as a single data packet stamped with the given timecode.
	 */
	private final void sendMetadata(long timecode)
	{
		try
		{
			byte[] bufData = null;
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			if (metadataProvider != null)
			{
				bufData = metadataProvider.getMetadataPacket(this);
			}
			else
			{
				bufData = getMetadataPacket();
			}
			
			if (bufData != null)
			{
				stream.setDataType(IVHost.CONTENTTYPE_DATA);
				stream.setDataTC(timecode, true);
				stream.setDataSize(bufData.length);
				stream.startDataPacket();
				stream.addDataData(bufData, 0, bufData.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.concat(63 * 63, "") + e.toString());
e.printStackTrace();
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized (streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata once per track id, not once per stream. With an audio and a video track,
	 * metadata goes out at the first audio packet and again at the first video packet, until
	 * resetSentMetadataFlag clears the set.
	 */
	public void checkSendMetadata(long timecode, RTPTrack rtpTrack)
	{
		synchronized (streamLock)
		{
			if (!sentMetadataTrackIds.contains(rtpTrack.getTrackId()))
			{
				sendMetadata(timecode);
				sentMetadataTrackIds.add(rtpTrack.getTrackId());
			}
		}
	}
	
	/**
	 * Asks each track to pull its codec config out of its own track info; runs without streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		Iterator<RTPTrack> iter = tracks.values().iterator();
		while (iter.hasNext())
			iter.next().extractCodecConfigFromTrackInfo();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * The transport is created once and cached until shutdown, so isMulticast matters only on the
	 * first call. Resolution order: a class named in the stream's properties (multicast or unicast
	 * key), then the server's shared UDP port manager, then the built-in multicast or Mina
	 * transport. A class that fails to load is logged, and resolution moves on to the next step.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String udpClassName = null;
			IMediaStream stream = getStream();
			if (stream != null)
				udpClassName = stream.getProperties().getPropertyStr((isMulticast ? Base64.subSequence("", 47 * 31) : FileChunk.concat(1033 / 226, "")), udpClassName);

			if (udpClassName != null)
			{
				try
				{
					Class<?> udpClass = Class.forName(udpClassName);
					if (udpClass != null)
						udpTransport = (IUDPTransport) (udpClass.newInstance());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.subSequence("", 471 / 147) + udpClassName + FileChunk.concat(93 - 24, "") + e.toString());
				}

				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence("", 46 - 54) + udpClassName);
			}

			if (udpTransport == null)
			{
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
				{
					udpTransport = udpPortSharingManager.getTransport(isMulticast);
				}
			}
			
			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// The logging context comes from the application instance when one resolves; otherwise
			// the transport keeps its own.
			if (udpTransport != null)
			{
				if (this.getAppInstance() != null)
					udpTransport.setLoggingContextStr(this.getAppInstance().getContextStr());
			}
		}
				
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	public boolean isAVSyncNonSR()
	{
		return this.avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || this.avSyncMethod == AVSYNCMETHODS_RTPTIMECODE; 
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy, so callers can read or change it without affecting the stream or holding
	 * streamLock; getStreamAttributes works the same way.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> map = new HashMap<String, String>();
		synchronized (streamLock)
		{
			map.putAll(this.streamInfoMap);
		}

		return map;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> map = new HashMap<String, String>();
		synchronized (streamLock)
		{
			map.putAll(this.streamAttributeMap);
		}

		return map;
	}

	/**
	 * Matches case-insensitive prefixes in a fixed order and returns UNKNOWN when none matches. A
	 * null name throws a NullPointerException.
	 */
	public static int avSyncNameToId(String name)
	{
		int syncId = AVSYNCMETHODS_UNKNOWN;

		if (name.toLowerCase().startsWith(FileChunk.concat(7 * 41, "")))
			syncId = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(Base64.subSequence("", 976 / 204)))
			syncId = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(Base64.subSequence("", 11 * 39)))
			syncId = AVSYNCMETHODS_RTPTIMECODE;

		return syncId;
	}

	public String getMPEGTSAudioLanguage()
	{
		return this.mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return this.mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return this.mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return this.mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return this.rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return this.rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return this.mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return this.mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return this.mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Called periodically under streamLock. If an RTSP session exists and the timeout check fires,
	 * it logs, closes the session and any tunneling POST sessions, and skips playback. Otherwise
	 * it pushes the next batch for a playing non-publish stream without an RTP destination. i
	 * records the last step reached, for the warning if anything throws.
	 */
	public void idle(IoSession ioSession, RtmpResponseMessage httpStreamerSession)
	{
		String ctx = Base64.subSequence("", 47 * 61);
		int i=0;
	
		try
		{
			synchronized (streamLock)
			{
				l1:
				{
					if (ioSession != null)
					{
						i=1;
						int timeout = getRTSPSessionTimeout();
						if (timeout > 0)
						{
							long nt = System.currentTimeMillis();
							// The first check only records a baseline, so a timeout needs at least
							// two idle calls with no touch between them.
							boolean timedOut = isTimeout(nt, timeout);
							i=2;
							if (timedOut)
							{
								RTPSession rtpSession = getSession();
								if (rtpSession != null)
									ctx = rtpSession.getSessionId()+"";
								
								IApplicationInstance appInstance = getAppInstance();
								if (appInstance != null)
									ctx += appInstance.getContextStr() + "";
								
								IMediaStream stream = getStream();
								if (stream != null)
									ctx += stream.getName();

								i=3;
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence("", 22 - 41) + ctx + FileChunk.concat(31 * 17, "") + timeout);
								
								try
								{
									
									// Close failures are logged but do not stop the tunneling
									// cleanup below.
									ioSession.close();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.concat(56 - -37, "") + ctx + FileChunk.concat(49 + 105, "") + e.toString());
								}
								
								i=4;
								if (rtpSession != null)
								{
									String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
									IVHost vhost = rtpSession.getVHost();
									if (rtspTunnelingSessionId != null && vhost != null)
									{
										RTSPTunnelingSession rtt = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
										if (rtt != null)
										{
											try
											{
												rtt.closeAllPOSTSessions();
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.concat(-18 + 83, "") + ctx + Base64.subSequence("", 10 - 7) + e.toString());
											}
										}
									}
								}
								
								i=5;
								
								// Leaves the labelled block, so a timed-out session gets no
								// further playback on this pass.
								break l1;
							}
						}
					}
					
					i=6;
					if (!this.isModePublish())
					{
						i=7;
						IMediaStream stream = this.getStream();
						if (stream != null)
						{
							i=8;
							if (stream.isPlaying())
							{
								i=9;
								IMediaStreamPlay player = stream.getPlayer();
								if (player != null)
								{
									i=10;
									if (rtpDestination==null)
									{
										long ls[] = new long[8]; 
										// Writes to the HTTP streamer's output stream when one is
										// given, otherwise passes null; the 8-slot array receives
										// timecodes from the player.
										player.play(httpStreamerSession==null?null:httpStreamerSession.getOutputStream(), null, null, null, ls);
										i=11;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence("", 11 * 9) + ctx + "" + i + Base64.subSequence("", 55 + 58) + e.toString());
	e.printStackTrace();
		}		
	}
	
	
	
	/**
	 * Walks the live stream's play buffer from newest to oldest and keeps the newest audio and
	 * video packets of at least 2 bytes. For audio codec 10 and video codec 7, only packets whose
	 * second byte is 1 count. The matching codec config is looked up at that packet's timecode.
	 * Returns [audio, video, audio config, video config], with null where nothing was found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream inStream)
	{
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		AMFPacket lastAudioCodecPacket = null;
		AMFPacket lastVideoCodecPacket = null;
		
		int audioCodec = inStream.getPublishAudioCodecId();
		int videoCodec = inStream.getPublishVideoCodecId();
		List<AMFPacket> packets = inStream.getPlayPackets();
		AMFPacket aPacket = null;
		if (packets != null && packets.size() > 0)
		{
			for(int i=packets.size()-1; i>=0; i--)
			{
				aPacket = packets.get(i);
				int pktType = aPacket.getType();
				if (pktType == IVHost.CONTENTTYPE_AUDIO)
				{
					if (lastAudioPacket==null && aPacket.getSize()>=2)
					{
						int pktInfo = aPacket.getSecondByte();
						if (audioCodec != 10 || pktInfo == 1)
						{
							lastAudioPacket = aPacket;
							lastAudioCodecPacket = inStream.getAudioCodecConfigPacket(aPacket.getAbsTimecode());
						}
					}
				}
				else if (pktType == IVHost.CONTENTTYPE_VIDEO)
				{
					if (lastVideoPacket==null && aPacket.getSize()>=2)
					{
						int pktInfo = aPacket.getSecondByte();							
						if (videoCodec != 7 || pktInfo == 1)
						{
							lastVideoPacket = aPacket;
							lastVideoCodecPacket = inStream.getVideoCodecConfigPacket(aPacket.getAbsTimecode());
						}
					}
				}
				
				// Stops as soon as both media are found. With buffer [A0, V1, A1, V2] the scan
				// takes V2, then A1, and stops without reaching V1 or A0.
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
		}

		AMFPacket retPackets[] = new AMFPacket[4];
		retPackets[0] = lastAudioPacket;
		retPackets[1] = lastVideoPacket;
		retPackets[2] = lastAudioCodecPacket;
		retPackets[3] = lastVideoCodecPacket;
		
		return retPackets;
	}
	
	/**
	 * Reads forward from the range start in windows that grow by 1000, up to 12 passes. A
	 * rangeStart of -1 gives caps 1000 through 12000, and 5.0 gives 6000 through 17000. Packets of
	 * those codecs whose second byte is 0 are recorded as config packets. The reader's position is
	 * saved first and restored afterwards, so probing does not move playback.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader inReader, double rangeStart)
	{
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		AMFPacket lastAudioCodecPacket = null;
		AMFPacket lastVideoCodecPacket = null;
		
		PlaylistCursor playlistCursor = new PlaylistCursor();
		long timecodes[] = new long[8];
		PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
		List<AMFPacket> outPackets= new ArrayList<AMFPacket>();
		long minBufferLen = 1000;
				
		long startTC = rangeStart>=0 ? Math.round(rangeStart*1000.0) : 0;
		long incTC = 1000;
		long maxTC = startTC + incTC*12;
		
		IMediaReaderStreamPosition restorePos = inReader.getStreamPosition();
		
		AMFPacket aPacket = null;
		long curTC = startTC + minBufferLen;
		do
		{
			outPackets.clear();
			writeControl.setMaxTC(curTC);
			inReader.writePackets(outPackets, playlistCursor, writeControl, writeResults, timecodes, null);
			for(int i=0; i<outPackets.size(); i++)
			{
				aPacket = outPackets.get(i);
				int pktType = aPacket.getType();
				if (pktType == IVHost.CONTENTTYPE_AUDIO)
				{
					if (lastAudioPacket==null && aPacket.getSize()>=2)
					{
						int pktInfo = aPacket.getSecondByte();
						if (FLVUtils.getAudioCodec(aPacket) != 10 || pktInfo == 1)
						{
							lastAudioPacket = aPacket;
						}
						else if (pktInfo == 0)
						{
							lastAudioCodecPacket = aPacket;
						}
					}
				}
				else if (pktType == IVHost.CONTENTTYPE_VIDEO)
				{
					if (lastVideoPacket==null && aPacket.getSize()>=2)
					{
						int pktInfo = aPacket.getSecondByte();							
						if (FLVUtils.getVideoCodec(aPacket) != 7 || pktInfo == 1)
						{
							lastVideoPacket = aPacket;
						}
						else if (pktInfo == 0)
						{
							lastVideoCodecPacket = aPacket;
						}
					}
				}
				
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}

			if (lastVideoPacket != null && lastAudioPacket != null)
				break;

			curTC += incTC;
		}
		while(curTC<=maxTC);
		
		inReader.setStreamPosition(restorePos);
		
		AMFPacket retPackets[] = new AMFPacket[4];
		retPackets[0] = lastAudioPacket;
		retPackets[1] = lastVideoPacket;
		retPackets[2] = lastAudioCodecPacket;
		retPackets[3] = lastVideoCodecPacket;
		
		return retPackets;
	}
	

	/**
	 * An mpegtsOut of 0 lets forceMPEGTSOut decide whether the description uses MPEG-TS.
	 */
	public String describe(RTPSession rtpSession, RTPRequestStatus status)
	{
		return describe(rtpSession, 0, status);
	}


	/**
	 * Substitutes five variables (vhost name and home path, application, instance and stream name)
	 * into the configured session name, and falls back to the stream name when none is set. The
	 * description variant below has no fallback, and a null description omits that SDP line.
	 */
	private final String expandRTSPSessionName(IApplicationInstance appInstance)
	{
		String outStr = this.rtspSessionName;
		
		if (outStr != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(FileChunk.concat(62 + 107, ""), appInstance.getVHost().getName());
			envMap.put(FileChunk.concat(62 - 54, ""), appInstance.getVHost().getHomePath());
			envMap.put(FileChunk.concat(59 * 53, ""), appInstance.getApplication().getName());
			envMap.put(FileChunk.concat(1285 / 245, ""), appInstance.getName());
			envMap.put(Base64.subSequence("", 61 + 12), getStreamName());
		
			outStr = SystemUtils.expandEnvironmentVariables(outStr, envMap);
		}
		
		if (outStr == null)
			outStr = getStreamName();
		
		return outStr;
	}
	
	private final String expandRTSPSessionDescription(IApplicationInstance appInstance)
	{
		String outStr = this.rtspSessionDescription;
		
		if (outStr != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.subSequence("", 520 / 151), appInstance.getVHost().getName());
			envMap.put(Base64.subSequence("", 57 - 13), appInstance.getVHost().getHomePath());
			envMap.put(FileChunk.concat(82 - 48, ""), appInstance.getApplication().getName());
			envMap.put(Base64.subSequence("", 929 / 156), appInstance.getName());
			envMap.put(Base64.subSequence("", -18 - -31), getStreamName());
			
			outStr = SystemUtils.expandEnvironmentVariables(outStr, envMap);
		}
		
		return outStr;
	}
	
	
	/**
	 * With MPEG-TS output on, discards the current tracks and adds a single MPEG-TS track built
	 * from the newest audio and video packets. Returns early without a source stream or reader, or
	 * without a packetizer definition. The packetizer item comes from the RTP context here, while
	 * describe asks the session for it.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = this.getAppInstance();
			
		if (appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			int timescale = -1;

			if (mpegtsOut)
			{
				this.clearTracks();
				
				boolean fromLive = isLive();
				IMediaStream stream = null; 
				IMediaReader inReader = null; 
				if (fromLive)
				{
					stream = appInstance.getStreams().getStream(this.getStreamName());
					if (stream == null)
						return;
				}
				else
				{
					inReader = mediaReader;
					if (inReader == null)
						return;
				}


				IRTPPacketizer packetizerMPEGTS = null;

				AMFPacket packets[] = fromLive?getLastPacketsByType(stream):getLastPacketsByType(inReader, -1);

				AMFPacket lastAudioPacket = packets[0];
				AMFPacket lastVideoPacket = packets[1];
				AMFPacket lastAudioCodecPacket = packets[2];
				AMFPacket lastVideoCodecPacket = packets[3];

				int	pktMuxId = 0;

				RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, pktMuxId);

				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.concat(82 + 121, "") + pktMuxId);
					return;
				}

				packetizerMPEGTS = packetizerItem.getInstance(appInstance, this.getSession());
				if (packetizerMPEGTS != null)
				{
					FileChunk.concat(59 * 7, "");
					RTPTrack rtpTrack = new RTPTrack(FileChunk.concat(31 + 46, ""));
					this.addTrack(rtpTrack);

					rtpTrack.setTrackType(0);
					// The same MPEG-TS track absorbs stream info from both the audio and the video
					// packets, so one track carries both media.
					packetizerMPEGTS.extractStreamInfo(rtpTrack, lastAudioPacket, lastAudioCodecPacket);
					packetizerMPEGTS.extractStreamInfo(rtpTrack, lastVideoPacket, lastVideoCodecPacket);

					RTPDescribeInfo descInfo = packetizerMPEGTS.getDescribeInfo(rtpTrack, stream, null, null, 0, timescale);
					
					timescale = descInfo.getTimescale();
					rtpTrack.setRTPPacketizer(packetizerMPEGTS);
					rtpTrack.setTimescale(timescale);
				}
				else
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.concat(74 - 2, "") + pktMuxId);
				}
			}
		}
	}
	
	
	
	/**
	 * Builds the SDP text and, as a side effect, adds the tracks that setup and play will use, so
	 * it must run before them. Returns null after setting 403 when no application instance
	 * resolves, and null after setting 404 when the live stream or file reader is missing.
	 */
	public String describe(RTPSession rtpSession, int mpegtsOut, RTPRequestStatus status)
	{
		StringBuffer sb = new StringBuffer();
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
		}
		else
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			int timescale = -1;
			String streamNameAudio = null;
			String streamNameVideo = null;
			String destHost = rtspConnectionIpAddress;
			String destHostType = this.rtspOriginAddressType;
			int destPortAudio = 0;
			int destPortVideo = 0;
			int destPortStream = 0;
			int streamTTL = -1;
			boolean multicast = false;

			// A destination overrides the mpegtsOut argument: a stream destination forces MPEG-TS
			// on and any other turns it off. Only multicast destinations also supply host,
			// per-media hosts, ports and TTL.
			if (this.rtpDestination!=null)
			{
				mpegtsOut = rtpDestination.isStream()?1:-1;
				multicast = rtpDestination.isMulticast();
				
				if (multicast)
				{
					destHostType = rtpDestination.getHostType();
					destHost = rtpDestination.getHost();
					streamNameAudio = rtpDestination.getAudioHost();
					streamNameVideo = rtpDestination.getVideoHost();
					streamTTL = rtpDestination.getTTL();
					if (rtpDestination.getAudioPort()>0)
						destPortAudio = rtpDestination.getAudioPort();
					if (rtpDestination.getVideoPort()>0)
						destPortVideo = rtpDestination.getVideoPort();
					if (rtpDestination.getStreamPort()>0)
						destPortStream = rtpDestination.getStreamPort();
				}
			}
			
			// Positive forces MPEG-TS, negative disables it, and 0 falls back to forceMPEGTSOut.
			// The outcome is stored for transportFindBestMatch.
			if (mpegtsOut>0)
				this.mpegtsOut = true;
			else if (mpegtsOut<0)
				this.mpegtsOut = false;
			else
				this.mpegtsOut = this.forceMPEGTSOut;


			boolean fromLive = isLive();
			IMediaStream stream = null; 
			IMediaReader inReader = null; 
			if (fromLive)
			{
				stream = appInstance.getStreams().getStream(this.getStreamName());
				if (stream == null)
				{
					RTSPStatics.setStatus(status, 404);
					return sb.length() == 0 ? null : sb.toString();
				}
			}
			else
			{
				inReader = mediaReader;
				if (inReader == null)
				{
					RTSPStatics.setStatus(status, 404);
					return sb.length() == 0 ? null : sb.toString();
				}
			}

			String transport = Base64.subSequence("", 5 * 53);
			// The TTL is appended to connection lines only for multicast with a TTL above 0.
			String destHostTTL = multicast && streamTTL>0?""+streamTTL:"";
			
			String duration = Base64.subSequence("", 1009 / 211);
			// For files, the duration line uses the reader's length in seconds, for example 95000
			// ms becomes 95.0.
			if (!fromLive)
				duration = FileChunk.concat(38 + 123, "") + inReader.getDuration()/1000.0;
			
			String sessionId = rtpSession.getSessionId();
			String str = expandRTSPSessionName(appInstance);
			String sessionInfo = expandRTSPSessionDescription(appInstance);

			sb.append(FileChunk.concat(117 + 20, ""));
			sb.append(FileChunk.concat(-12 - -28, "") + sessionId + " " + sessionId + FileChunk.concat(26 - 3, "") + this.rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.subSequence("", 35 * 53));
			sb.append(Base64.subSequence("", 189 / 43) + str + FileChunk.concat(1154 / 174, ""));
			if (sessionInfo != null)
				sb.append(Base64.subSequence("", 51 - 24) + sessionInfo + FileChunk.concat(3 * 49, ""));
			if (destHost != null)
				sb.append(Base64.subSequence("", 625 / 151) + destHostType + " " + destHost+destHostTTL + FileChunk.concat(588 / 106, ""));
			sb.append(FileChunk.concat(419 / 78, ""));
			sb.append(Base64.subSequence("", 86 + 71) + sdpLang + FileChunk.concat(33 * 25, ""));
			sb.append(FileChunk.concat(56 - -57, "") + duration + FileChunk.concat(51 - 14, ""));
			sb.append(FileChunk.concat(86 + 40, ""));
			// Stream-level extra lines are appended in insertion order after the fixed session
			// lines.
			if (rtspExtraLines.size()>0)
			{
				Iterator<RTSPExtraLine> iter = rtspExtraLines.iterator();
				while(iter.hasNext())
				{
					RTSPExtraLine line = iter.next();
					
					if (line.section != SDPLOCATION_STREAM)
						continue;
					
					sb.append(line.text+Base64.subSequence("", 788 / 193));
				}
			}


			AMFPacket packets[] = fromLive?getLastPacketsByType(stream):getLastPacketsByType(inReader, -1);

			AMFPacket lastAudioPacket = packets[0];
			AMFPacket lastVideoPacket = packets[1];
			AMFPacket lastAudioCodecPacket = packets[2];
			AMFPacket lastVideoCodecPacket = packets[3];

			// A codec id stays -1 when no packet of that media was found, and no track or media
			// section is built for it.
			int	audioCodecId = -1;
			if (lastAudioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(lastAudioPacket);
			int	videoCodecId = -1;
			if (lastVideoPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(lastVideoPacket);

			IRTPPacketizer packetizerMPEGTS = null;

			// MPEG-TS mode emits a single media section on the stream port; its extra lines are
			// the ones tagged with the video section.
			if (this.mpegtsOut)
			{
				int	pktMuxId = 0;

				RTPPacketizerItem packetizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, pktMuxId);

				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence("", 14 + 121) + pktMuxId);
				}
				else
				{
					packetizerMPEGTS = packetizerItem.getInstance(appInstance, rtpSession);
					if (packetizerMPEGTS != null)
					{
						String trackId = Base64.subSequence("", 63 - 7);
						RTPTrack rtpTrack = new RTPTrack(FileChunk.concat(5 - -60, ""));
						this.addTrack(rtpTrack);

						rtpTrack.setTrackType(0);
						packetizerMPEGTS.extractStreamInfo(rtpTrack, lastAudioPacket, lastAudioCodecPacket);
						packetizerMPEGTS.extractStreamInfo(rtpTrack, lastVideoPacket, lastVideoCodecPacket);

						RTPDescribeInfo descInfo = packetizerMPEGTS.getDescribeInfo(rtpTrack, stream, null, null, 0, timescale);
						timescale = descInfo.getTimescale();
						rtpTrack.setRTPPacketizer(packetizerMPEGTS);
						rtpTrack.setTimescale(timescale);
						if (rtpDestination!=null)
							rtpTrack.setRTPWrapped(this.rtpDestination.isRTPWrapped());
						
						sb.append(Base64.subSequence("", 29 * 39) + destPortStream + " " + transport + " " + descInfo.getSDPTypeId() + FileChunk.concat(31 - -6, ""));
						sb.append(descInfo.getSDPStr());


						if (rtspExtraLines.size()>0)
						{
							Iterator<RTSPExtraLine> iter = rtspExtraLines.iterator();
							while(iter.hasNext())
							{
								RTSPExtraLine line = iter.next();
								
								if (line.section != SDPLOCATION_VIDEO)
									continue;
								
								sb.append(line.text+FileChunk.concat(43 * 21, ""));
							}
						}
						
						sb.append(FileChunk.concat(53 * 7, "") + trackId + Base64.subSequence("", -37 - 60));
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 222 / 55) + pktMuxId);
					}
				}
			}

			// Track numbers are handed out in order: audio gets 1, and video gets 2 after an audio
			// track or 1 when there is no audio.
			int trackCount = 1;

			if (!this.mpegtsOut)
			{
				if (audioCodecId != -1)
				{
					// An unknown codec only logs a warning, so the SDP simply has no section for
					// that media.
					RTPPacketizerItem packetizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);

					if (packetizerItem == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.concat(27 * 47, "") + audioCodecId + FileChunk.concat(208 / 47, "")
								+ FLVUtils.audioCodecToString(audioCodecId));
					}
					else
					{
						IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
						if (packetizer != null)
						{
							String trackId = Base64.subSequence("", -6 - 5) + trackCount++;
							RTPTrack rtpTrack = new RTPTrack(trackId);
							this.addTrack(rtpTrack);

							rtpTrack.setTrackType(IVHost.CONTENTTYPE_AUDIO);
							packetizer.extractStreamInfo(rtpTrack, lastAudioPacket, lastAudioCodecPacket);
							RTPDescribeInfo descInfo = packetizer.getDescribeInfo(rtpTrack, stream, lastAudioPacket, lastAudioCodecPacket, 0, timescale);
							rtpTrack.setRTPPacketizer(packetizerMPEGTS!=null?packetizerMPEGTS:packetizer);
							rtpTrack.setTimescale(descInfo.getTimescale());
							rtpTrack.setChannelCount(descInfo.getChannels());
							if (rtpDestination!=null)
								rtpTrack.setRTPWrapped(this.rtpDestination.isRTPWrapped());

							if (packetizerMPEGTS == null)
							{
								// Each media section carries its port, an optional per-media
								// connection line for multicast, the packetizer's SDP attributes,
								// section-tagged extra lines and the track control line.
								sb.append(Base64.subSequence("", 15 * 5) + destPortAudio + " " + transport + " " + descInfo.getSDPTypeId() + Base64.subSequence("", 614 / 131));
								if (streamNameAudio != null)
									sb.append(FileChunk.concat(977 / 232, "") + destHostType + " " + streamNameAudio +destHostTTL+ Base64.subSequence("", 63 - 39));
								sb.append(descInfo.getSDPStr());

								if (rtspExtraLines.size()>0)
								{
									Iterator<RTSPExtraLine> iter = rtspExtraLines.iterator();
									while(iter.hasNext())
									{
										RTSPExtraLine line = iter.next();
										
										if (line.section != SDPLOCATION_AUDIO)
											continue;
										
										sb.append(line.text+FileChunk.concat(767 / 199, ""));
									}
								}
								sb.append(Base64.subSequence("", 31 * 5) + trackId + Base64.subSequence("", -11 - -35));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 19 - 3) + audioCodecId + Base64.subSequence("", 21 - 36)
									+ FLVUtils.audioCodecToString(audioCodecId));
						}
					}
				}

				if (videoCodecId != -1)
				{
					RTPPacketizerItem packetizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);

					if (packetizerItem == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence("", 477 / 145) + videoCodecId + FileChunk.concat(25 * 51, "")
								+ FLVUtils.videoCodecToString(videoCodecId));
					}
					else
					{
						IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
						if (packetizer != null)
						{
							String trackId = Base64.subSequence("", 109 + 77) + trackCount++;
							RTPTrack rtpTrack = new RTPTrack(trackId);
							this.addTrack(rtpTrack);
							rtpTrack.setTrackType(IVHost.CONTENTTYPE_VIDEO);
							packetizer.extractStreamInfo(rtpTrack, lastVideoPacket, lastVideoCodecPacket);

							RTPDescribeInfo descInfo = packetizer.getDescribeInfo(rtpTrack, stream, lastVideoPacket, lastVideoCodecPacket, 0, timescale);
							rtpTrack.setRTPPacketizer(packetizerMPEGTS!=null?packetizerMPEGTS:packetizer);
							rtpTrack.setTimescale(descInfo.getTimescale());
							if (rtpDestination!=null)
								rtpTrack.setRTPWrapped(this.rtpDestination.isRTPWrapped());

							if (packetizerMPEGTS == null)
							{
								sb.append(FileChunk.concat(23 * 63, "") + destPortVideo + " " + transport + " " + descInfo.getSDPTypeId() + FileChunk.concat(876 / 204, ""));
								if (streamNameVideo != null)
									sb.append(FileChunk.concat(9 * 57, "") + destHostType + " " + streamNameVideo +destHostTTL+ FileChunk.concat(59 + 9, ""));
								sb.append(descInfo.getSDPStr());

								if (rtspExtraLines.size()>0)
								{
									Iterator<RTSPExtraLine> iter = rtspExtraLines.iterator();
									while(iter.hasNext())
									{
										RTSPExtraLine line = iter.next();
										
										if (line.section != SDPLOCATION_VIDEO)
											continue;
										
										sb.append(line.text+Base64.subSequence("", -64 - 12));
									}
								}

								sb.append(Base64.subSequence("", 51 * 37) + trackId + FileChunk.concat(49 * 43, ""));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", -61 - -19) + videoCodecId + Base64.subSequence("", 105 + 122)
									+ FLVUtils.videoCodecToString(videoCodecId));
						}
					}
				}
			}
		}

		return sb.length() == 0 ? null : sb.toString();
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}


	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}
	

	/**
	 * The first timecode is anchored at startTime and later timecodes are offset from it, then
	 * converted to NTP. With a first timecode of 5000, a later 7000 becomes startTime + 2000
	 * before conversion.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long normalizedNTPTime = 0;
		synchronized (streamLock)
		{
			if (firstTimecode == -1)
				firstTimecode = timecode;
			
			timecode = timecode - firstTimecode;
			
			
			normalizedNTPTime = timecode + startTime;
		}

		return SystemUtils.toNTPTime(normalizedNTPTime);
	}


	
	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}


	/**
	 * Result of getRTPInfo: the formatted RTP-Info text and the packet sequence numbers it was
	 * based on, with -1 when no packet of that type was found.
	 */
	class RTPInfo
	{
		String info = null;
		long audioSeq = -1;
		long videoSeq = -1;
		
	}
	
	/**
	 * Returns an empty result when a stream (MPEG-TS) track exists, when no application instance
	 * resolves, or when there is no source. Otherwise the base timecode is taken from the newest
	 * audio packet, or from the video packet when there is no audio.
	 */
	public RTPInfo getRTPInfo(double rangeStart, int videoSeq, int audioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		
		long absTimecode = -1;
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		
		IApplicationInstance appInstance = null;
		
		try
		{
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack != null)
				return rtpInfo;
				
			appInstance = this.getAppInstance();
			if (appInstance == null)
				return rtpInfo;
	
			boolean fromLive = isLive();
			IMediaStream stream = null; 
			IMediaReader inReader = null; 
			if (fromLive)
			{
				stream = appInstance.getStreams().getStream(this.getStreamName());
				if (stream == null)
					return rtpInfo;
			}
			else
			{
				inReader = mediaReader;
				if (inReader == null)
					return rtpInfo;
			}
			
			
			AMFPacket packets[] = fromLive?getLastPacketsByType(stream):getLastPacketsByType(inReader, rangeStart);

			lastAudioPacket = packets[0];
			lastVideoPacket = packets[1];
			

			if (lastVideoPacket != null || lastAudioPacket != null)
			{
				if (lastVideoPacket != null)
					absTimecode = lastVideoPacket.getAbsTimecode();
				
				if (lastAudioPacket != null)
					absTimecode = lastAudioPacket.getAbsTimecode();
	
				if (absTimecode >= 0)
				{
					rtpInfo.info = formatRTPInfo(absTimecode, videoSeq, audioSeq);
					
					if (lastAudioPacket != null)
						rtpInfo.audioSeq = lastAudioPacket.getSeq();
					if (lastVideoPacket != null)
						rtpInfo.videoSeq = lastVideoPacket.getSeq();
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 13 - -31) + e.toString());
		}

		return rtpInfo;
	}
	
	
	/**
	 * Builds one entry per track, using the track's setup URL when it has one, else its map key.
	 * Video tracks get videoSeq and all others audioSeq. Returns null when there are no tracks.
	 */
	public String formatRTPInfo(long absTimecode, int videoSeq, int audioSeq)
	{
		int seq = 0;
		String rtpInfo = null;
		long ts = 0;
		
		Iterator<String> keys = this.tracks.keySet().iterator();
		while(keys.hasNext())
		{
			String name = keys.next();
			RTPTrack rtpTrack = tracks.get(name);
			if (rtpTrack == null)
				continue;
			
			String setupURL = name;
			String str = rtpTrack.getRTSPSetupURL();
			if (str != null)
				setupURL = str;
			
			if (rtpTrack.isVideo())
				seq = videoSeq;
			else
				seq = audioSeq;
				
			// The RTP timestamp is milliseconds scaled to the track clock and wrapped to 32 bits.
			// For example, 60000 ms at 90000 gives 5400000000, which wraps to 1105032704.
			ts = (absTimecode * rtpTrack.getTimescale() / 1000) % 0x100000000L;
				
			rtpInfo = rtpInfo==null?"":rtpInfo+"";
			rtpInfo += FileChunk.concat(-57 - 13, "")+setupURL+Base64.subSequence("", -61 - 50)+seq+Base64.subSequence("", 12 - -6)+ts;
		}

		return rtpInfo;
	}
	
	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		boolean bSendSDESEvents = true;
		synchronized(streamLock)
		{
			bSendSDESEvents = this.sendSDESEvents;
		}
		return bSendSDESEvents;
	}
	
	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}
	

	public boolean isMPEGTSOut()
	{
		boolean b = false;
		synchronized(streamLock)
		{
			b = this.mpegtsOut;
		}
		return b;

	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}
	

	/**
	 * Splits the client's transport list into entries and keys each by its first two fields. It
	 * then tries a fixed preference list (MPEG-TS or not), with the unicast or multicast key
	 * chosen by the destination, and falls back to the first entry, or to the raw string when
	 * there are no entries. Errors are logged and whatever value was reached is returned.
	 */
	public String transportFindBestMatch(String transportsReqStr)
	{
		String transportReqStr = transportsReqStr;
		
		int idx = transportsReqStr.indexOf("");
		if (idx >= 0)
		{
			try
			{
				Map<String, String> transports = new HashMap<String, String>();
				List<String> transortList = new ArrayList<String>();
				
				
				String s[] = transportsReqStr.split(Base64.subSequence("", 510 / 120));
				for(int i=0; i<s.length; i++)
				{
					String line = s[i].trim();
					if (line.length()>0)
					{
						transortList.add(line);
						
						try
						{
							String ss[] = line.split(Base64.subSequence("", 1 + 20));
							if (ss.length >= 2)
							{
								transports.put(ss[0]+""+ss[1], line);
							
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.concat(288 / 68, "")+transportReqStr + Base64.subSequence("", 59 - -2) + e.toString());
						}
					}
				}
							
				boolean mpegtsOut = this.isMPEGTSOut();
				boolean multicast = false;
				if (rtpDestination!=null)
					multicast = this.rtpDestination.isMulticast();
				
				String keyStr = multicast?Base64.subSequence("", 17 * 45):Base64.subSequence("", 36 + 83);

				// Cleared so the fallback below can tell that no preferred transport matched.
				transportReqStr = null;

				if (mpegtsOut)
				{
					transportReqStr = transports.get(FileChunk.concat(121 - 21, "")+keyStr);
					if (transportReqStr == null)
					{
						transportReqStr = transports.get(Base64.subSequence("", 92 - 79)+keyStr);
						if (transportReqStr == null)
						{
							transportReqStr = transports.get(FileChunk.concat(-43 - 15, "")+keyStr);
							if (transportReqStr == null)
							{
								transportReqStr = transports.get(Base64.subSequence("", 1232 / 245)+keyStr);
								if (transportReqStr == null)
								{
									transportReqStr = transports.get(FileChunk.concat(898 / 233, "")+keyStr);
									if (transportReqStr == null)
									{
										transportReqStr = transports.get(FileChunk.concat(40 + 65, "")+keyStr);
										if (transportReqStr == null)
										{
											// Last resort: the first key with the wanted prefix
											// that contains the unicast or multicast key; among
											// several such keys, HashMap order decides.
											Iterator<String> iter = transports.keySet().iterator();
											while(iter.hasNext())
											{
												String key = iter.next();
												if (!key.startsWith(Base64.subSequence("", 19 - 29)))
													continue;
												
												if (key.indexOf(keyStr) < 0)
													continue;
												
												transportReqStr = transports.get(key);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					transportReqStr = transports.get(FileChunk.concat(786 / 163, "")+keyStr);
					if (transportReqStr == null)
					{
						transportReqStr = transports.get(Base64.subSequence("", 53 - -29)+keyStr);
						if (transportReqStr == null)
						{										
							transportReqStr = transports.get(FileChunk.concat(14 - -13, "")+keyStr);
							if (transportReqStr == null)
							{
								transportReqStr = transports.get(Base64.subSequence("", 22 + 5)+keyStr);
								if (transportReqStr == null)
								{										
									Iterator<String> iter = transports.keySet().iterator();
									while(iter.hasNext())
									{
										String key = iter.next();
										if (!key.startsWith(FileChunk.concat(4 + 8, "")))
											continue;
										
										if (key.indexOf(keyStr) < 0)
											continue;
										
										transportReqStr = transports.get(key);
										break;
									}
								}
							}
						}
					}
				}
				
				if (transportReqStr == null)
				{
					if (transortList.size()>0)	
						transportReqStr = transortList.get(0);
					else
						transportReqStr = transportsReqStr;
				}
	
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.subSequence("", 1574 / 250)+transportReqStr);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 9 * 31)+transportsReqStr + Base64.subSequence("", 2 - 25) + e.toString());
			}			
		}

		return transportReqStr;
	}
	

	/**
	 * Reserves two channel numbers per call.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int rport = 0;
		synchronized(streamLock)
		{
			rport = autoAllocateInterleavePorts;
			autoAllocateInterleavePorts += 2;
		}
		return rport;
	}


	public boolean isLive()
	{
		return this.live;
	}


	public void setLive(boolean live)
	{
		this.live = live;
	}


	public IMediaReader getMediaReader()
	{
		return this.mediaReader;
	}
	
	public int getRTSPSessionTimeout()
	{
		return this.rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int timeout)
	{
		this.rtspSessionTimeout = timeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return this.rtspMaxPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.rtspMaxPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	/**
	 * Differences are taken between millisecond clock readings. Example: a check at 50000 after a
	 * touch resets the baseline to 50000. With no touch, a check at 145000 against 90000 gives
	 * 95000 > 90000, so it times out.
	 */
	public boolean isTimeout(long curTime, int timeoutSecs)
	{
		boolean idleTimeout = false;
		
		synchronized (activityLock)
		{
			// timed out only if no touch() happened since the last check
			if (lastActivityCounter < 0 || this.activityCounter != lastActivityCounter)
			{
				lastActivityCounter = this.activityCounter;
				lastActivityTime = curTime;
			}
			else
			{
				idleTimeout = (curTime - lastActivityTime) > timeoutSecs;
			}
		}
		
		return idleTimeout;
	}
	
	public void touch()
	{
		synchronized (activityLock)
		{
			activityCounter++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so callers test only for null.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	public long getVODStartTimeTC()
	{
		long l = -1;
		synchronized(streamLock)
		{
			l = this.vodStartTimeTC;
		}
		return l;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long l = -1;
		synchronized(streamLock)
		{
			l = this.vodLastTimeTC;
		}
		return l;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long l = -1;
		synchronized(streamLock)
		{
			l = this.vodPlayLen;
		}
		return l;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}


	public boolean isStreamStarted()
	{
		boolean bp = false;
		synchronized (streamLock)
		{
			bp = this.streamStarted;
		}
		return bp;
	}


	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean bp = false;
		synchronized (streamLock)
		{
			bp = rtspAlwaysUseSDPPorts;
		}
		return bp;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean b)
	{
		synchronized (streamLock)
		{
			this.rtspAlwaysUseSDPPorts = b;
		}
	}


	/**
	 * One extra SDP line and the section it belongs to; describe appends text followed by a line
	 * ending.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int section = SDPLOCATION_STREAM;

		public RTSPExtraLine(int section, String text)
		{
			this.section = section;
			this.text = text;
		}
		
	}

	/**
	 * Lines are kept in insertion order and emitted in that order within their section; duplicates
	 * are allowed.
	 */
	public void putRTSPSessionExtraLine(int section, String line)
	{
		synchronized (streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(section, line));
		}
	}


	public void clearRTSPSessionExtraLines()
	{
		synchronized (streamLock)
		{
			rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy, so iteration needs no lock and does not affect the stored lines.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> outList = new ArrayList<RTSPExtraLine>();
		synchronized (streamLock)
		{
			outList.addAll(rtspExtraLines);
		}
		return outList;
	}

	public RTPDestination getRTPDestination()
	{
		synchronized (streamLock)
		{
			return rtpDestination;
		}
	}


	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized (streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}


	public String getSDPLang()
	{
		synchronized(streamLock)
		{
			return this.sdpLang;
		}
	}


	public void setSDPLang(String lang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = lang;
		}
	}


	public boolean isRTPIgnoreProfileLevelId()
	{
		return this.rtpIgnoreProfileLevelId;
	}
	
	public void setRTPIgnoreProfileLevelId(boolean flag)
	{
		this.rtpIgnoreProfileLevelId = flag;
	}


	public int getUDPManagedDeliveryDelay()
	{
		return this.udpManagedDeliveryDelay;
	}
	
	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}


	public int getUDPManagedDeliveryCount()
	{
		return this.udpManagedDeliveryCount;
	}
	
	public void setUDPManagedDeliveryCount(int managedDeliveryCount)
	{
		this.udpManagedDeliveryCount = managedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return this.forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return this.blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return this.mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return this.mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

}
