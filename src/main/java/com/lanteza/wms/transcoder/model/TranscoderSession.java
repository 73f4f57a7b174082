/*
 * Runs one live transcoding session from setup to teardown. init builds a destination session,
 * encode session and worker for each enabled destination's audio, video and data. It creates
 * decoder and scaler workers only when an encode needs them, and it also creates the native
 * session and an optional packet-sorter thread. Each incoming packet goes through handlePacket, or
 * handleOnMetadata for metadata. These initialize destinations once, record the source codecs,
 * feed the bitrate calculator, and route data packets to the data encoders and audio or video
 * packets to the decoders. A behind filter, checked at most once a second, measures how far queued
 * media lags the wall clock and steps video and audio decoding down or back up. The shared lock
 * guards the bitrates, codecs, packet counters and timestamps, and the map accessors synchronize
 * on the map they touch.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession 
{	
	/**
	 * Video behind-filter levels, ordered from no dropping to no video at all. updateBehindFilter
	 * picks one from the averaged lag and maps it to a decoder filter value (0, 1 or 255) plus a
	 * per-encode skip count.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;
	/**
	 * Slot indexes into the array returned by getEncoderCounts. TRANSCODERCOUNT_TOTAL is the array
	 * length, not a slot.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;

	/**
	 * Guards the source bitrates and codecs, the packet counters, the last-received time and the
	 * session timeout. getLock hands it out so other classes can use it too.
	 */
	private Object lock = new Object();
	/**
	 * Longest time in milliseconds that shutdownWorkers(true) keeps polling for workers to stop.
	 */
	private int waitForShutdownTimeout = 3000;
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder transcoder = null;
	/**
	 * Handle from the native session, where 0 means no instance. shutdown destroys the instance
	 * only when the handle is nonzero, then sets it back to 0.
	 */
	private long nativeObj = 0;
	private TranscoderStream transcoderStream = null;
	
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;

    /**
     * All of these maps are keyed by destination name. init fills them in a single pass, so a
     * later destination with a duplicate name replaces the earlier entry.
     */
    private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
    private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
    private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
    private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
    private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	
	/**
	 * Stays true until the first packet or metadata arrives. Destination init then runs exactly
	 * once, because the flag is cleared even when init throws.
	 */
	private boolean initDestinationsPending = true;
	
	private TranscoderPacketSorterSession packetSorter = null;

	/**
	 * A value of -1 makes the first updateBehindFilter call take a sample immediately rather than
	 * wait for the interval.
	 */
	private long lastBehindFilterTime = -1;
	private long behindFilterIntervalMs = 1000;
	/**
	 * Ring of the last five lag samples. behindFilterSum always holds the total of the slots in
	 * use, so the average needs no loop.
	 */
	private long behindFilterDelays[] = new long[5];
	private long behindFilterSum = 0;
	private long behindFilterSampleCount = 0;

	private boolean behindFilterDisabled = false;
	/**
	 * Lag thresholds in milliseconds for each behind-filter level. A threshold of zero or below
	 * switches that level off, because every check requires it to be greater than 0.
	 */
	private int skip1Threshold = 1500;
	private int skip2Threshold = 2500;
	private int skip4Threshold = 3500;
	private int keyOnlyThreshold = 4000;
	private int videoOffThreshold = 6000;
	private int audioOffThreshold = 6000;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	
	/**
	 * Last level applied. A new level is pushed to the decoders and logged only when it differs
	 * from this value.
	 */
	private int currentVideoFilter = BEHINDFILTER_VIDEO_ALL;
	private int currentAudioFilter = BEHINDFILTER_AUDIO_ALL;
	
	private boolean bitrateFlag = true;
	/**
	 * Both stay -1 until metadata, an RTP track or the bitrate calculator supplies a value. The
	 * matching Available flag marks that a value was set.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	/**
	 * Codec ids stay -1 until handlePacket detects them. After that they are never changed.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
	/**
	 * Each flag lets the unsupported-codec warning fire once per session for its media type.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	
	/**
	 * Maps a key built from a native log statement's contextType and contextIndex to extra text
	 * that doNativeLogging appends to that statement's context.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	/**
	 * A value of -1 means no decoded media has arrived yet, and isSessionActive reports false in
	 * that state.
	 */
	private long lastMediaPacketsReceivedTime = -1;
	private long sessionActiveTimeout = 500;

	/**
	 * Test mode for the behind filter. When cyclingThresholds is true, the measured lag is
	 * replaced by a value that moves through the thresholds every behindFilterCycleMs
	 * milliseconds.
	 */
	int behindFilterCycleMs = 20000;
	long behindFilterCycleStart = -1;
	int behindFilterCycleIndex = 0;
	boolean cyclingThresholds = false;

	/**
	 * Sets the session up in a fixed order: properties, then the native instance and license, then
	 * the packet sorter. Next it creates destinations and encoders, then decoders, then
	 * initializes the encoders, and finally seeds the bitrates. Encoders are initialized in a
	 * second pass, after the decoder and scaler workers exist.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		this.transcoder = transcoder;
		this.transcoderStream = stream;
		this.bitrateCalculator.init(transcoder, stream);
		
    	WMSProperties props = transcoder.getProperties();
    	
    	// Each property read passes the field's current value as the fallback, so the defaults
    	// declared above stay in force when a property is absent.
    	this.behindFilterDisabled = props.getPropertyBoolean(FileChunk.concat(45 * 51, ""), this.behindFilterDisabled);
    	this.skip1Threshold = props.getPropertyInt(FileChunk.concat(651 / 144, ""), this.skip1Threshold);
    	this.skip2Threshold = props.getPropertyInt(Base64.subSequence("", 1335 / 194), this.skip2Threshold);
    	this.skip4Threshold = props.getPropertyInt(FileChunk.concat(15 + 85, ""), this.skip4Threshold);
    	this.keyOnlyThreshold = props.getPropertyInt(Base64.subSequence("", 584 / 112), this.keyOnlyThreshold);
    	this.videoOffThreshold = props.getPropertyInt(FileChunk.concat(39 * 13, ""), this.videoOffThreshold);
    	this.audioOffThreshold = props.getPropertyInt(Base64.subSequence("", 601 / 122), this.audioOffThreshold);
		
		try
		{
			// The native log queue is drained right after creation, so that statements from
			// instance setup are logged.
			this.nativeObj = nativeSession.createInstance();
			
			doNativeLogging();
			
			// A zero handle only logs a warning. Worker and destination setup below still runs.
			if (this.nativeObj == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 1 - -17));
			}
			else
			{
				String account = (String)MediaStreamBase.sinfo.get("");
				
				String session = "" +(String)MediaStreamBase.sinfo.get(Base64.subSequence("", -51 - 18)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0x93));
			
				int license = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), account).indexOf(session);
				
				// The native challenge is answered only when the lookup index is non-negative. The
				// challenge's 8 bytes are XORed in place over 16 steps. The starting offsets come
				// from challenge bytes 3 and 5, so every challenge byte is mixed twice before
				// being returned.
				if (license >= 0)
				{
					TranscoderLongByReference challenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeObj, challenge);
					
					byte[] licCode = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(0x95)));
					byte[] licData = BufferUtils.longToByteArray(challenge.value);
					
					int licDataPart = licData[3] & 0xFF;
					int licCodePart = licData[5] & 0xFF;
					
					for(int i=0; i<16; i++)
						licData[(licDataPart+i)%8] ^= licCode[(licCodePart+i)%16];
					
					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(licData));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 47 + 76) + e.toString());
			e.printStackTrace();
		}
		
		// The sorter thread starts only when sorting is enabled. Otherwise packetSorter stays
		// null, and every later sorter call is skipped.
		startPacketSorter();

		// First pass: disabled destinations are skipped, so no map ever holds an entry for them.
		List<TranscoderStreamDestination> destList = stream.getDestinations();
		
		int videoEncCnt = 0;
		int audioEncCnt = 0;
		int dataEncCnt = 0;
		
		TranscoderWorkerSortAdder sortAdderWorker = null;
		TranscoderSessionDestination destSession = null;

		Iterator<TranscoderStreamDestination> iter = destList.iterator();
		
		Set<Integer> fourCcSet = new HashSet<Integer>();
		
		while(iter.hasNext())
		{
			TranscoderStreamDestination dest = iter.next();
			
			if (!dest.isEnable())
				continue;
			
			destSession = new TranscoderSessionDestination(this, dest);
			sessionDestinations.put(dest.getName(), destSession);
			
			transcoder.notifySessionDestinationCreate(destSession);
			
			TranscoderStreamDestinationVideo destProps = dest.getVideo();
			if (destProps != null)
			{
				TranscoderWorkerVideoEncoder worker = new TranscoderWorkerVideoEncoder();
				
				videoEncoderWorkers.put(dest.getName(), worker);
				
				TranscoderSessionVideoEncode videoEncode = sessionVideo.addEncodeSession(dest.getName());
				// The encode session uses the worker's own lock, so both coordinate on one
				// monitor.
				videoEncode.setLock(worker.getLock());
				
				// Collects the distinct pixel formats across all video encodes.
				fourCcSet.add(destProps.getFourcc());
				
				videoEncCnt++;
				
				transcoder.notifySessionVideoEncodeCreate(videoEncode);
			}
			
			TranscoderStreamDestinationAudio destPropsa = dest.getAudio();
			if (destPropsa != null)
			{
				TranscoderWorkerAudioEncoder worker = new TranscoderWorkerAudioEncoder();
				
				audioEncoderWorkers.put(dest.getName(), worker);
				
				TranscoderSessionAudioEncode audioEncode = sessionAudio.addEncodeSession(dest.getName());
				audioEncode.setLock(worker.getLock());
				
				audioEncCnt++;
				
				transcoder.notifySessionAudioEncodeCreate(audioEncode);
			}
			
			TranscoderStreamDestinationData destPropsd = dest.getData();
			if (destPropsd != null)
			{
				TranscoderWorkerDataEncoder worker = new TranscoderWorkerDataEncoder();
				
				dataEncoderWorkers.put(dest.getName(), worker);
				
				TranscoderSessionDataEncode dataEncode = sessionData.addEncodeSession(dest.getName());
				dataEncode.setLock(worker.getLock());
				
				dataEncCnt++;
				
				transcoder.notifySessionDataEncodeCreate(dataEncode);
			}
			
			// Every enabled destination gets a sort adder, even one with no audio, video or data.
			sortAdderWorker = new TranscoderWorkerSortAdder();
			sortAdderWorkers.put(dest.getName(), sortAdderWorker);
		}
		
		// With no video encodes, or with encodes that differ in format, the source format is left
		// as configured.
		if (fourCcSet.size() == 1)
		{
			// when all video encodes share one fourcc, the source uses it too
			int fourcc = -1;
			for(Integer f : fourCcSet)
				fourcc = f;
		
			// NV12 is replaced by YV12
			if (fourcc == TranscoderStream.FOURCC_NV12)
				fourcc = TranscoderStream.FOURCC_YV12;
			
			transcoderStream.getSource().getVideo().setFourcc(fourcc);
		}
		
		TranscoderStreamSource sourceProps = transcoderStream.getSource();
		TranscoderStreamSourceVideo sourcePropsv = sourceProps.getVideo();
		TranscoderStreamSourceAudio sourcePropsa = sourceProps.getAudio();
		
		// Frame buffer counts come from the transcoder. True-encode and pass-through counts come
		// from the stream settings.
		sessionVideo.setDecoderTotalFrames(transcoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(transcoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
		
		sessionAudio.setDecoderTotalFrames(transcoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
		
		// Decoders exist only when some destination encodes that media type and the source defines
		// it. If a decoder is missing, handlePacket drops packets of that type without counting
		// them.
		if (videoEncCnt > 0)
		{
			if (sourcePropsv != null)
			{
				this.videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				this.videoScalerWorker = new TranscoderWorkerVideoScaler();
				
				this.videoDecoderWorker.init(transcoder, sourcePropsv);
				this.videoScalerWorker.init(transcoder, sourcePropsv);
			}
		}
		
		if (audioEncCnt > 0)
		{
			if (sourcePropsa != null)
			{
				this.audioDecoderWorker = new TranscoderWorkerAudioDecoder();
				this.audioDecoderWorker.init(transcoder, sourcePropsa);
			}
		}
		
		TranscoderSessionVideoEncode videoEncoder = null;
		TranscoderSessionAudioEncode audioEncoder = null;
		TranscoderSessionDataEncode dataEncoder = null;
		
		// Second pass: each encoder worker is initialized against its destination settings, and
		// listeners are told the encode session is ready.
		iter = destList.iterator();
		while(iter.hasNext())
		{
			TranscoderStreamDestination dest = iter.next();
			
			if (!dest.isEnable())
				continue;
			
			TranscoderStreamDestinationVideo destPropsv = dest.getVideo();
			if (destPropsv != null)
			{
				TranscoderWorkerVideoEncoder encWorker = videoEncoderWorkers.get(dest.getName());
				
				if (encWorker != null)
				{
					encWorker.init(transcoder, destPropsv);
				}
				
				videoEncoder = sessionVideo.getEncode(dest.getName());
				transcoder.notifySessionVideoEncodeInit(videoEncoder);
			}
			
			TranscoderStreamDestinationAudio destPropsa = dest.getAudio();
			if (destPropsa != null)
			{
				TranscoderWorkerAudioEncoder encWorker = audioEncoderWorkers.get(dest.getName());
				
				if (encWorker != null)
				{
					encWorker.init(transcoder, destPropsa);
				}
				
				audioEncoder = sessionAudio.getEncode(dest.getName());
				transcoder.notifySessionAudioEncodeInit(audioEncoder);
			}
			
			TranscoderStreamDestinationData destPropsd = dest.getData();
			if (destPropsd != null)
			{
				TranscoderWorkerDataEncoder encWorker = dataEncoderWorkers.get(dest.getName());
				
				if (encWorker != null)
				{
					encWorker.init(transcoder, destPropsd);
				}
				
				dataEncoder = sessionData.getEncode(dest.getName());
				transcoder.notifySessionDataEncodeInit(dataEncoder);
			}
			
			sortAdderWorker = sortAdderWorkers.get(dest.getName());
			if (sortAdderWorker != null)
				sortAdderWorker.init(transcoder, dest);
		}
		
		// Drains any native log statements produced during worker initialization.
		doNativeLogging();
		
		IMediaStream mediaStream = transcoder.getStream();
		
		// If the stream already exists, its metadata or RTP tracks can provide source bitrates
		// right away.
		if (mediaStream != null)
		{
			extractStreamInfo(mediaStream);
		}

	}

	/**
	 * Pulls pending statements from the native session, puts context into each one, and logs it.
	 * Levels 1 to 5 map to debug, info, warn, error and fatal. Statements at any other level are
	 * dropped.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logs = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, logs);
		
		if (logs.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			
			Iterator<TranscoderLogStatement> iter = logs.iterator();
			while(iter.hasNext())
			{
				TranscoderLogStatement statement = iter.next();
				
				String ctxStr = FileChunk.concat(14 + 35, "");
				// A negative contextType keeps the default context. Otherwise the transcoder's
				// context is used, extended by any text registered through addLogContextMap.
				if (statement.contextType >= 0)
				{
					ctxStr = transcoder.getContextStr();

					String ctxVal = null;
					// The key joins the type and the index, and it must match the contextType
					// string given to addLogContextMap.
					String ctxKey = statement.contextType + "" + statement.contextIndex;
					
					synchronized(logContextMap)
					{
						ctxVal = logContextMap.get(ctxKey);
					}
					
					if (ctxVal != null)
						ctxStr += "" + ctxVal;
				}
				
				// The placeholder in the native text is replaced by the context string, and a
				// prefix is added.
				statement.statement = Base64.subSequence("", 15 + 68) + statement.statement.replace(Base64.subSequence("", 125 + 118), ctxStr);
				
				switch(statement.level)
				{
					case 1:
						logger.debug(statement.statement);
						break;
					case 2:
						logger.info(statement.statement);
						break;
					case 3:
						logger.warn(statement.statement);
						break;
					case 4:
						logger.error(statement.statement);
						break;
					case 5:
						logger.fatal(statement.statement);
						break;
				}
			}
		}
		
	}
	
	/**
	 * Returns the monitor that guards the bitrate, codec, counter and timestamp fields.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * The sorter runs as a daemon thread named after the application context and stream. It
	 * receives the buffer size and flush interval configured on the transcoder.
	 */
	private final void startPacketSorter()
	{
		if (transcoder.isSortPackets())
		{
			String packetSorterName = transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName();
			
			packetSorter = new TranscoderPacketSorterSession(this);
			
			packetSorter.setBufferSize(transcoder.getSortBufferSize());
			packetSorter.setFlushInterval(transcoder.getSortFlushInterval());
			packetSorter.setSorterName(packetSorterName);
			packetSorter.setName(Base64.subSequence("", 1300 / 234) + packetSorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	/**
	 * Stops the sorter only if startPacketSorter created one.
	 */
	private final void stopPacketSorter()
	{
		if (packetSorter != null)
		{
			packetSorter.shutdown();
		}
	}

	/**
	 * Hands the live stream to every destination session. It is called once, from whichever of
	 * handlePacket or handleOnMetadata runs first.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination dest = iter.next();
			
			dest.init(stream);
		}
	}

	private final void shutdownDestinations()
	{
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination dest = iter.next();
			
			dest.shutdown();
		}
	}

	private final void resetDestinations()
	{
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination dest = iter.next();
			
			dest.reset();
		}
	}

	private final void closeDestinations()
	{
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination dest = iter.next();
			
			dest.close();
		}
	}

	/**
	 * Metadata path: initialize destinations once, record the data timecode with the sorter, feed
	 * the bitrate calculator, then forward the packet to the data encoders.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket inPacket, long inTimecode, boolean hasAudio)
	{
		if (initDestinationsPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(9 * 29, "") + e.toString());
			}

			// The flag is cleared even after a failure, so a broken initialization is not retried
			// on later packets.
			initDestinationsPending = false;
		}

		if (packetSorter != null)
		{
			packetSorter.addDataSubmitTimecode(inTimecode);
		}
		
		calculateBitrate(stream, inPacket);
		
		encodeOnMetadataPacket(stream, inPacket, inTimecode, hasAudio);
	}
	
	/**
	 * Returns true for supported video and audio codecs and for both data types, and false for
	 * anything else. handlePacket ignores the result and calls this only for the one-time warning.
	 */
	private final boolean checkSupportedCodec(AMFPacket packet)
	{
		boolean result = false;
		
		switch (packet.getType())
		{
			case IVHost.CONTENTTYPE_VIDEO:
				int videoCodec = FLVUtils.getVideoCodec(packet);
				result = (videoCodec == IVHost.CODEC_VIDEO_H264 || videoCodec == IVHost.CODEC_VIDEO_MPEG4 || videoCodec == IVHost.CODEC_VIDEO_MPEG2 || videoCodec == IVHost.CODEC_VIDEO_H263);
				// Empty packets never trigger the warning. Once the warning fires, warnVideoCodec
				// is cleared, so it appears only once.
				if (!result && packet.getSize() > 0 && warnVideoCodec)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(494 / 142, "") + transcoder.getAppInstance().getContextStr() + FileChunk.concat(1681 / 254, "") + FLVUtils.videoCodecToString(videoCodec));
					warnVideoCodec = false;
				}
				break;
			case IVHost.CONTENTTYPE_AUDIO:
				int audioCodec = FLVUtils.getAudioCodec(packet);
				result = (audioCodec == IVHost.CODEC_AUDIO_AAC || audioCodec == IVHost.CODEC_AUDIO_MP3 || audioCodec == IVHost.CODEC_AUDIO_SPEEX || audioCodec == IVHost.CODEC_AUDIO_G711_ALAW || audioCodec == IVHost.CODEC_AUDIO_G711_MULAW);
				if (!result && packet.getSize() > 0 && warnAudioCodec)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(1469 / 253, "") + transcoder.getAppInstance().getContextStr() + FileChunk.concat(9 - 62, "") + FLVUtils.audioCodecToString(audioCodec));
					warnAudioCodec = false;
				}
				break;
			case IVHost.CONTENTTYPE_DATA3:
			case IVHost.CONTENTTYPE_DATA:
				result = true;
				break;
		}
		
		return result;
	}

	/**
	 * Seeds the source bitrates from stream metadata first, then from the RTP tracks for any value
	 * still missing. Once both are known, it stops the sampling calculator.
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean flagAudioBitrate = false;
		boolean flagVideoBitrate = false;
		
		// The start timecode is the later of the audio and video timecodes, clamped to 0 when both
		// are negative.
		long startTC = Math.max(stream.getAudioTC(), stream.getVideoTC());
		
		if (startTC < 0)
			startTC = 0;
		
		IMediaStreamMetaDataProvider collector = stream.getMetaDataProvider();
		
		if (collector != null)
		{
			List<AMFPacket> metaList = new ArrayList<AMFPacket>();
			
			collector.onStreamStart(metaList, startTC);
			
			if (metaList.size() > 0)
			{
				OnMetadataBasic metadata = FLVUtils.getOnMetadataData(metaList.get(0));
				
				if (metadata != null)
				{
					if (metadata.audiodatarate > 0 && !flagAudioBitrate)
					{
						synchronized (lock)
						{
							// The metadata rate is multiplied by 1024. For example, an
							// audiodatarate of 128 becomes 131072.
							sourceAudioBitrate = (int)(metadata.audiodatarate * 1024);
							sourceAudioBitrateAvailable = true;
						}
						
						transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						flagAudioBitrate = true;
					}
					
					if (metadata.videodatarate > 0 && !flagVideoBitrate)
					{
						synchronized (lock)
						{
							sourceVideoBitrate = (int)(metadata.videodatarate * 1024);
							sourceVideoBitrateAvailable = true;
						}

						transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						flagVideoBitrate = true;
					}
				}
			}
		}
		
		// The RTP fallback fills only the values that metadata did not provide.
		if (!flagVideoBitrate || !flagAudioBitrate)
		{
			RTPStream rtpStream = stream.getRTPStream();
			
			if (rtpStream != null) {
			
				if (!flagVideoBitrate)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					
					if (videoTrack != null)
					{
						int rtpVideoBitrate = videoTrack.getBitrate();
						if (rtpVideoBitrate > 0)
						{
							synchronized (lock) {
								sourceVideoBitrate = rtpVideoBitrate;
								sourceVideoBitrateAvailable = true;
							}
							transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
							flagVideoBitrate = true;
						}
					}
				}
	
				if (!flagAudioBitrate)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						int rtpAudioBitrate = audioTrack.getBitrate();
						if (rtpAudioBitrate > 0)
						{
							synchronized (lock)
							{
								sourceAudioBitrate = rtpAudioBitrate;
								sourceAudioBitrateAvailable = true;
							}
							transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
							flagAudioBitrate = true;
						}
					}
				}
			}
		}
		
		// If only one value is known, the calculator keeps running, and calculateBitrate later
		// fills in just the missing one.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
		{
			bitrateCalculator.setCalculating(false);
		}
	}
	
	/**
	 * Feeds packets to the calculator while it is running. On the packet where it finishes, it
	 * copies over only the bitrates not already set.
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);
			
			if (!bitrateCalculator.isCalculating())
			{
				boolean flagVideoBitrate = false;
				boolean flagAudioBitrate = false;
				
				synchronized(lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						flagVideoBitrate = true;
					}
					
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						flagAudioBitrate = true;
					}
				}
				
				// Listeners are notified after the lock is released, and the getters take the lock
				// again to read the values.
				if (flagVideoBitrate)
					transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				
				if (flagAudioBitrate)
					transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}

	/**
	 * Main packet path. It warns on an unsupported codec, initializes destinations once, updates
	 * the behind filter, records the source codecs, feeds the bitrate calculator, then dispatches
	 * by packet type.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket)
	{
		checkSupportedCodec(inPacket);
		
		if (initDestinationsPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 115 + 55) + e.toString());
			}
			
			initDestinationsPending = false;
		}
		
		// One clock reading serves both the behind-filter check and the last-received time.
		long systime = System.currentTimeMillis();
		
		updateBehindFilter(systime);
		
		int packetType = inPacket.getType();
		
		synchronized(lock)
		{
			// The codec id announced at publish is preferred. If there is none, the codec is
			// parsed from a packet of the matching type. Once detected, it is never checked again.
			if (sourceAudioCodec == -1)
			{
				int codec = stream.getPublishAudioCodecId();
				if (codec == -1 && packetType == IVHost.CONTENTTYPE_AUDIO)
					codec = FLVUtils.getAudioCodec(inPacket);
				if (codec != -1)
					sourceAudioCodec = codec;
			}
			
			if (sourceVideoCodec == -1)
			{
				int codec = stream.getPublishVideoCodecId();
				if (codec == -1 && packetType == IVHost.CONTENTTYPE_VIDEO)
					codec = FLVUtils.getVideoCodec(inPacket);
				if (codec != -1)
					sourceVideoCodec = codec;
			}
		}
		
		calculateBitrate(stream, inPacket);
		
		try
		{
			switch(packetType)
			{
				case IVHost.CONTENTTYPE_DATA3:
				case IVHost.CONTENTTYPE_DATA:
					
					// The sorter records the submit timecode even when no encoder or decoder will
					// use the packet.
					if (packetSorter != null)
					{
						packetSorter.addDataSubmitTimecode(inPacket.getAbsTimecode());
					}
					
					encodeDataPacket(stream, inPacket);
					
					break;
				case IVHost.CONTENTTYPE_AUDIO:
					
					if (packetSorter != null)
					{
						packetSorter.addAudioSubmitTimecode(inPacket.getAbsTimecode());
					}
					
					// The counter and the last-received time move only when a decoder takes the
					// packet, so isSessionActive reflects decoded media only.
					if (audioDecoderWorker != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(systime);
						audioDecoderWorker.handlePacket(stream, inPacket);
					}
					
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					
					if (packetSorter != null)
					{
						packetSorter.addVideoSubmitTimecode(inPacket.getAbsTimecode());
					}
					
					if (videoDecoderWorker != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(systime);
						videoDecoderWorker.handlePacket(stream, inPacket);
					}
					
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 1480 / 216) + packetType + FileChunk.concat(769 / 173, "") + e.toString());
		}
	}
	
	/**
	 * Runs at most once per behindFilterIntervalMs (1000 ms by default). The lag is now minus the
	 * earlier systime of the packets at the heads of the video and audio queues, and it is 0 when
	 * both queues are empty.
	 */
	protected void updateBehindFilter(long currentSystem)
	{
		if (lastBehindFilterTime < 0 || currentSystem - lastBehindFilterTime > behindFilterIntervalMs)
		{
			lastBehindFilterTime = currentSystem;
			
			// When disabled, the timestamp still advances, but no sample is taken and no filter
			// changes.
			if (behindFilterDisabled)
				return;
			
			long behindMs = 0;
			long currentMediaRef = Long.MAX_VALUE;
			
			TranscoderAMFPacketHolder packetHolder = sessionVideo.peekPacket();
			if (packetHolder != null && packetHolder.systime < currentMediaRef)
				currentMediaRef = packetHolder.systime;

			packetHolder = sessionAudio.peekPacket();
			if (packetHolder != null && packetHolder.systime < currentMediaRef)
				currentMediaRef = packetHolder.systime;
				
			if (cyclingThresholds)
			{
				// steps through the thresholds at a fixed interval instead of measuring
				boolean cycleShowStatus = false;
				
				if (behindFilterCycleStart < 0)
					behindFilterCycleStart = currentSystem;
				
				if ((currentSystem-behindFilterCycleStart) > behindFilterCycleMs)
				{
					behindFilterCycleStart = currentSystem;
					behindFilterCycleIndex++;
					cycleShowStatus = true;
				}
				
				// Eleven steps climb from 0 through each threshold up to audio-off, then step back
				// down to skip1.
				switch(behindFilterCycleIndex % 11)
				{
					case 0:
						behindMs = 0;
						break;
					case 1:
						behindMs = skip1Threshold;
						break;
					case 2:
						behindMs = skip2Threshold;
						break;
					case 3:
						behindMs = skip4Threshold;
						break;
					case 4:
						behindMs = keyOnlyThreshold;
						break;
					case 5:
						behindMs = videoOffThreshold;
						break;
					case 6:
						behindMs = audioOffThreshold;
						break;
					case 7:
						behindMs = keyOnlyThreshold;
						break;
					case 8:
						behindMs = skip4Threshold;
						break;
					case 9:
						behindMs = skip2Threshold;
						break;
					case 10:
						behindMs = skip1Threshold;
						break;

				}
				if (cycleShowStatus)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence("", 78 + 4) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + Base64.subSequence("", 204 / 36) + behindMs);
				}
			}
			else if (currentMediaRef == Long.MAX_VALUE)
				behindMs = 0;
			else
				behindMs = currentSystem - currentMediaRef;
			
			// Ring-buffer update. Once five samples exist, the slot being overwritten is first
			// subtracted from the sum. For example, on the sixth sample, slot 0 is replaced.
			int bufferIndex = (int)(behindFilterSampleCount % behindFilterDelays.length);
			
			if (behindFilterSampleCount >= behindFilterDelays.length)			
				behindFilterSum -= behindFilterDelays[bufferIndex];

			behindFilterSum += behindMs;
			behindFilterDelays[bufferIndex] = behindMs;
			behindFilterSampleCount++;
			
			// A level is chosen only after more than five samples, so at the default interval the
			// first decision comes after about six seconds.
			if (behindFilterSampleCount > behindFilterDelays.length)
			{
				// Example: samples 1000, 2000, 2000, 1500 and 3000 sum to 9500 and average 1900.
				// That meets skip1 (1500) but not skip2 (2500), giving SKIP1FRAME.
				long averageFullSample = (long)(behindFilterSum / behindFilterDelays.length);
				
				int videoFilter = BEHINDFILTER_VIDEO_ALL;
				
				// The most severe threshold is tested first, so the highest level reached wins.
				if (videoOffThreshold > 0 && averageFullSample >= videoOffThreshold)
					videoFilter = BEHINDFILTER_VIDEO_OFF;
				else if (keyOnlyThreshold > 0 && averageFullSample >= keyOnlyThreshold)
					videoFilter = BEHINDFILTER_VIDEO_KEYONLY;
				else if (skip4Threshold > 0 && averageFullSample >= skip4Threshold)
					videoFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
				else if (skip2Threshold > 0 && averageFullSample >= skip2Threshold)
					videoFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
				else if (skip1Threshold > 0 && averageFullSample >= skip1Threshold)
					videoFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
				
				if (videoFilter != currentVideoFilter)
				{
					switch(videoFilter)
					{
						case BEHINDFILTER_VIDEO_ALL:
							sessionVideo.setDecoderFilter(0);
							// Frame skipping is applied per encode, while key-only and off are
							// applied through the decoder filter.
							setSkipFrameCount(0);
							break;
						case BEHINDFILTER_VIDEO_SKIP1FRAME:
							sessionVideo.setDecoderFilter(0);
							setSkipFrameCount(1);
							break;
						case BEHINDFILTER_VIDEO_SKIP2FRAME:
							sessionVideo.setDecoderFilter(0);
							setSkipFrameCount(2);
							break;
						case BEHINDFILTER_VIDEO_SKIP4FRAME:
							sessionVideo.setDecoderFilter(0);
							setSkipFrameCount(4);
							break;
						case BEHINDFILTER_VIDEO_KEYONLY:
							sessionVideo.setDecoderFilter(1);
							setSkipFrameCount(0);
							break;
						case BEHINDFILTER_VIDEO_OFF:
							sessionVideo.setDecoderFilter(255);
							setSkipFrameCount(0);
							break;
					}
				
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.concat(3 * 53, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + Base64.subSequence("", -27 - 47) + getVideoFilterName(videoFilter));
					currentVideoFilter = videoFilter;
				}
				
				// Audio has only two levels: everything decoded, or decoding off at
				// audioOffThreshold.
				int audioFilter = BEHINDFILTER_AUDIO_ALL;
				
				if (audioOffThreshold > 0 && averageFullSample >= audioOffThreshold)
					audioFilter = BEHINDFILTER_AUDIO_OFF;
				
				if (audioFilter != currentAudioFilter)
				{
					switch(audioFilter)
					{
						case BEHINDFILTER_AUDIO_ALL:
							sessionAudio.setDecoderFilter(0);
							break;
						case BEHINDFILTER_AUDIO_OFF:
							sessionAudio.setDecoderFilter(255);
							break;
					}
				
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence("", 27 * 41) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.concat(30 - -45, "") + getAudioFilterName(audioFilter));
					currentAudioFilter = audioFilter;
				}
			}
		}
	}
	
	/**
	 * Applies the same skip count to every video encode session.
	 */
	private final void setSkipFrameCount(int skipCount)
	{
		for(TranscoderSessionVideoEncode encode : sessionVideo.getEncodes())
		{
			encode.setSkipFrameCount(skipCount);
		}
	}
	
	/**
	 * Maps a video level to its log name. Unknown values return the default name.
	 */
	private final String getVideoFilterName(int type)
	{
		String result = Base64.subSequence("", 17 * 35);
		
		switch(type)
		{
			case TranscoderSession.BEHINDFILTER_VIDEO_ALL:
				result = Base64.subSequence("", 1458 / 250);
				break;
			case TranscoderSession.BEHINDFILTER_VIDEO_SKIP1FRAME:
				result = Base64.subSequence("", 50 - -29);
				break;
			case TranscoderSession.BEHINDFILTER_VIDEO_SKIP2FRAME:
				result = Base64.subSequence("", -42 - -3);
				break;
			case TranscoderSession.BEHINDFILTER_VIDEO_SKIP4FRAME:
				result = FileChunk.concat(1111 / 193, "");
				break;
			case TranscoderSession.BEHINDFILTER_VIDEO_KEYONLY:
				result = FileChunk.concat(95 - 44, "");
				break;
			case TranscoderSession.BEHINDFILTER_VIDEO_OFF:
				result = Base64.subSequence("", -44 - -58);
				break;
		}
		
		return result;
	}

	/**
	 * Maps an audio level to its log name. Unknown values return the default name.
	 */
	private final String getAudioFilterName(int type)
	{
		String result = FileChunk.concat(39 - 3, "");
		
		switch(type)
		{
			case TranscoderSession.BEHINDFILTER_AUDIO_ALL:
				result = Base64.subSequence("", 750 / 128);
				break;
			case TranscoderSession.BEHINDFILTER_AUDIO_OFF:
				result = FileChunk.concat(32 - -52, "");
				break;
		}
		
		return result;
	}

	/**
	 * Metadata is passed through only to data encoders that report themselves active.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket inPacket, long inTimecode, boolean hasAudio)
	{
		TranscoderWorkerDataEncoder encWorker = null;
		
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkers.values().iterator();
		while(iter.hasNext())
		{
			encWorker = iter.next();
			if (encWorker.isActive())
			{
				encWorker.addPassThroughOnMetadataPacket(inPacket, inTimecode, hasAudio);
			}
		}
	}

	/**
	 * Data packets are passed through only to data encoders that report themselves active.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket inPacket)
	{
		TranscoderWorkerDataEncoder encWorker = null;
		
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkers.values().iterator();
		while(iter.hasNext())
		{
			encWorker = iter.next();
			if (encWorker.isActive())
			{
				encWorker.addPassThroughPacket(inPacket);
			}
		}
	}
	
	/**
	 * Deactivates the decoder, scaler and encoder workers, and keeps those whose deactivate
	 * returned true. With wait, it polls every millisecond until all of them stop running or
	 * waitForShutdownTimeout elapses.
	 */
	public void shutdownWorkers(boolean wait)
	{
		List<ITranscoderWorker> shutdownWorkers = new ArrayList<ITranscoderWorker>();
		
		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
				shutdownWorkers.add(videoDecoderWorker);
		}
		
		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				shutdownWorkers.add(videoScalerWorker);
		}
		
	    if (audioDecoderWorker != null)
	    {
	    	if (audioDecoderWorker.deactivate())
	    		shutdownWorkers.add(audioDecoderWorker);
	    }

		Iterator<TranscoderWorkerVideoEncoder> iterVideo = videoEncoderWorkers.values().iterator();
		while(iterVideo.hasNext())
		{
			TranscoderWorkerVideoEncoder encWorker = iterVideo.next();
			
			if (encWorker.deactivate())
				shutdownWorkers.add(encWorker);
		}

		Iterator<TranscoderWorkerAudioEncoder> iterAudio = audioEncoderWorkers.values().iterator();
		while(iterAudio.hasNext())
		{
			TranscoderWorkerAudioEncoder encWorker = iterAudio.next();
			
			if (encWorker.deactivate())
				shutdownWorkers.add(encWorker);
		}
		
		Iterator<TranscoderWorkerDataEncoder> iterData = dataEncoderWorkers.values().iterator();
		while(iterData.hasNext())
		{
			TranscoderWorkerDataEncoder encWorker = iterData.next();
			
			if (encWorker.deactivate())
				shutdownWorkers.add(encWorker);
		}
		
		if (wait)
		{
			if (shutdownWorkers.size() > 0)
			{
				long shutdownStart = System.currentTimeMillis();
				
				while(true)
				{
					// The loop iterates over a copy because it removes stopped workers from the
					// original list.
					List<ITranscoderWorker> copyOf = new ArrayList<ITranscoderWorker>();
					copyOf.addAll(shutdownWorkers);
					
					Iterator<ITranscoderWorker> copyOfIter = copyOf.iterator();
					while(copyOfIter.hasNext())
					{
						ITranscoderWorker worker = copyOfIter.next();
						if (!worker.isRunning())
							shutdownWorkers.remove(worker);
					}
					
					// The timeout is checked after each scan. Workers still running when it
					// expires are left as they are, and the method returns.
					if (((System.currentTimeMillis() - shutdownStart) > waitForShutdownTimeout) || (shutdownWorkers.size() <= 0))
						break;
					
					try
					{
						Thread.currentThread().sleep(1);
					}
					catch(Exception e){}
				}
			}
		}
	}
	
	/**
	 * Writes one info entry with status 200 for the source, and for each destination's audio or
	 * video, wherever stop logging is enabled.
	 */
	private final void logStops()
	{
		TranscoderStreamSource srcProps = transcoderStream.getSource();
		
		if (srcProps.getVideo() != null)
		{
			if (srcProps.getVideo().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.concat(39 - -6, ""), "", 200, transcoder.getStreamName());
			}
		}
		if (srcProps.getAudio() != null)
		{
			if (srcProps.getAudio().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.subSequence("", -9 - 62), "", 200, transcoder.getStreamName());
			}
		}
		
		List<TranscoderStreamDestination> dstProps = transcoderStream.getDestinations();
		for(TranscoderStreamDestination dp : dstProps)
		{
			if (dp.getVideo() != null)
			{
				if (dp.getVideo().isLogStop())
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.concat(-4 - -3, "")+dp.getName()+Base64.subSequence("", 1067 / 224), null, Base64.subSequence("", 11 + 115), "", 200, transcoder.getStreamName());
				}
			}
			
			if (dp.getAudio() != null)
			{
				if (dp.getAudio().isLogStop())
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.subSequence("", 1230 / 191)+dp.getName()+Base64.subSequence("", 328 / 62), null, FileChunk.concat(-10 - -20, ""), "", 200, transcoder.getStreamName());
				}
			}
		}
		
	}
	
	/**
	 * Resets every destination session. A failure is logged, and the stream carries on.
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence("", 393 / 65) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");
		
		try
		{
			resetDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 18 - 3) + e.toString());
		}
	}

	/**
	 * Closes every destination session. A failure is logged.
	 */
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.concat(28 - -48, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");
		
		try
		{
			closeDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(53 - -35, "") + e.toString());
		}
	}

	/**
	 * Teardown order is log stops, stop the sorter, wait for the workers, destroy the native
	 * instance, then shut down the destinations. Each of the middle steps catches its own
	 * exception, so the later steps still run.
	 */
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence("", 39 * 29) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");
		
		logStops();
		
		try
		{
			stopPacketSorter();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", -42 - 19) + e.toString());
		}
		
		try
		{
			shutdownWorkers(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(1 + 87, "") + e.toString());
		}
		
		try
		{
			if (nativeObj != 0)
				nativeSession.destroyInstance(nativeObj);
			// Clearing the handle keeps a repeated shutdown from destroying the instance a second
			// time.
			nativeObj = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(42 + 115, "") + e.toString());
		}
		
		shutdownDestinations();
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	/**
	 * The map accessors synchronize on the map itself. init fills the maps without taking these
	 * locks.
	 */
	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder worker)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(name, worker);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(name);
		}
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(name);
		}
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> workers = new HashSet<String>();
		
		synchronized(videoEncoderWorkers)
		{
			workers.addAll(videoEncoderWorkers.keySet());
		}
		
		return workers;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> copyOf = new ArrayList<TranscoderWorkerVideoEncoder>();
		
		synchronized(videoEncoderWorkers)
		{
			copyOf.addAll(videoEncoderWorkers.values());
		}
		
		return copyOf;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder value = null;
		
		synchronized(dataEncoderWorkers)
		{
			value = dataEncoderWorkers.get(name);
		}
		
		return value;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		TranscoderWorkerSortAdder value = null;
		
		synchronized(sortAdderWorkers)
		{
			value = sortAdderWorkers.get(name);
		}
		
		return value;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> copyOf = new ArrayList<TranscoderWorkerDataEncoder>();
		
		synchronized(dataEncoderWorkers)
		{
			copyOf.addAll(dataEncoderWorkers.values());
		}
		
		return copyOf;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> copyOf = new ArrayList<TranscoderWorkerSortAdder>();
		
		synchronized(sortAdderWorkers)
		{
			copyOf.addAll(sortAdderWorkers.values());
		}
		
		return copyOf;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> copyOf = new ArrayList<TranscoderWorkerAudioEncoder>();
		
		synchronized(audioEncoderWorkers)
		{
			copyOf.addAll(audioEncoderWorkers.values());
		}
		
		return copyOf;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.get(name);
		}
	}

	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.remove(name);
		}
	}

	public Set<String> getSessionDestinationNames()
	{
		Set<String> copyOf = new HashSet<String>();
		
		synchronized(sessionDestinations)
		{
			copyOf.addAll(sessionDestinations.keySet());
		}
		
		return copyOf;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> copyOf = new ArrayList<TranscoderSessionDestination>();
		
		synchronized(sessionDestinations)
		{
			copyOf.addAll(sessionDestinations.values());
		}
		
		return copyOf;
	}

	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	/**
	 * Takes effect on the next shutdownWorkers(true) call.
	 */
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

	public void addLogContextMap(String contextType, String contextValue)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(contextType, contextValue);
		}
	}

	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}

	/**
	 * Returns the count after the increment.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}

	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}

	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}

	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}

	/**
	 * Stamps the last-received time with the current clock.
	 */
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}

	public void touchMediaPacketsReceived(long value)
	{
		synchronized(lock)
		{
			lastMediaPacketsReceivedTime = value;
		}
	}

	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return lastMediaPacketsReceivedTime;
		}
	}

	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			this.lastMediaPacketsReceivedTime = mediaPacketsLastReceivedTimecode;
		}
	}

	/**
	 * The session counts as active only if decoded media arrived within sessionActiveTimeout
	 * milliseconds. For example, with a last arrival at 1000, now 1400 gives 400 and is active,
	 * while now 1600 gives 600 and is not.
	 */
	public boolean isSessionActive(long now)
	{
		synchronized(lock)
		{
			if (lastMediaPacketsReceivedTime < 0)
				return false;

			return ((now-lastMediaPacketsReceivedTime) > sessionActiveTimeout) ? false : true;
		}
	}
	
	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
		    return sessionActiveTimeout;
		}
	}
	
	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}

	public int getDestinationCount()
	{
		int result = 0;
		
		synchronized(sessionDestinations)
		{
			result = sessionDestinations.size();
		}
		
		return result;
	}
	
	/**
	 * Classifies each destination by whether its audio and video encoders are in use. A
	 * destination with neither in use is counted nowhere.
	 */
	public int[] getEncoderCounts()
	{
		int result[] = new int[TRANSCODERCOUNT_TOTAL];
		List<String> copyOfDestNames = new ArrayList<String>();
		
		synchronized(sessionDestinations)
		{
			copyOfDestNames.addAll(sessionDestinations.keySet());
		}
		
		Iterator<String> iter = copyOfDestNames.iterator();
		
		while(iter.hasNext())
		{
			String destName = iter.next();
			ITranscoderWorker audioWorker = null;
			ITranscoderWorker videoWorker = null;
			
			// The encoder maps are read while holding the destination map's monitor, not their
			// own.
			synchronized(sessionDestinations)
			{
				audioWorker = audioEncoderWorkers.get(destName);
				videoWorker = videoEncoderWorkers.get(destName);
			}
			
			boolean hasAudio = false;
			boolean hasVideo = false;

			if (audioWorker != null)
			{
				hasAudio = audioWorker.isEncoderInUse();
			}

			if (videoWorker != null)
			{
				hasVideo = videoWorker.isEncoderInUse();
			}

			if (hasAudio && hasVideo)
			{
				result[TRANSCODERCOUNT_AUDIOVIDEO]++;
			}
			else if (hasAudio)
			{
				result[TRANSCODERCOUNT_AUDIO]++;
			}
			else if (hasVideo)
			{
				result[TRANSCODERCOUNT_VIDEO]++;
			}
		}
		
		return result;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return transcoder;
	}
}
