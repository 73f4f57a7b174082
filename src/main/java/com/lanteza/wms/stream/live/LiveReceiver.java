/*
 * Assembles live audio, video and data messages that arrive in chunks into whole AMFPackets. It
 * stamps them with adjusted timecodes and sequence numbers and batches them into a shared packet
 * list, which readers fetch through getPlayPackets and the other getters. Kept packets are also
 * passed through newPacket to the packetizer, transcoder and DVR runners. Those runners are built
 * lazily by initPacketizers, or their calls are queued as PacketizerDelayHolder entries while the
 * stream name is still empty. Codec configuration packets are kept in sorted maps keyed by
 * timecode, so a lookup can find the configuration in force at a given time. Flushes are decided
 * under flushLock and trim the list to the latency window; resetTimecodes and close clear this
 * state for a new publish.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver {
	private IMediaStream stream = null;
	/**
	 * Packets completed since the last flush when the sorter is off. flushPackets appends them to
	 * the shared list and then clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest key frame received since the last flush. It is copied into lastKeyFrame only at flush
	 * time, so getLastKeyFrame reports a frame that is already in the shared list.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Partially assembled packets, one per content type. Each is null between messages; the ensure
	 * methods create it on the first chunk, and the matching add method sets it back to null once
	 * the packet completes.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Incremented once for every accepted audio, video or data packet. It supplies sequence
	 * numbers when the sorter is off and is compared with maxTimecodeSeq.
	 */
	private long packetSeq = 0;
	/**
	 * Sequence counter for packets released by the sorter, assigned in release order during
	 * flushPackets.
	 */
	private long outSeq = 0;
	/**
	 * Latency window in milliseconds used by trim: packets more than this far behind the newest
	 * packet in the list are dropped.
	 */
	private int maxLatency = 8000;
	/**
	 * Combined with maxLatency to cap the list length in trim. With the defaults the cap is 200 *
	 * 8000 / 1000 = 1600 packets.
	 */
	private int maxPacketsPerSecond = 200;
	private int src = 0;
	/**
	 * Millisecond offsets added to every incoming audio or video timecode before any other use.
	 * Both are read from stream properties in init; data timecodes get no offset.
	 */
	private int audioTcOffset = 0;
	private int videoTcOffset = 0;
	/**
	 * The last accepted timecode per content type, or -1 before the first packet. Each one drives
	 * the lastTS delta given to setTimecodes.
	 */
	private long lastRecvAudioTC = -1;
	private long lastRecvVideoTC = -1;
	private long lastRecvDataTC = -1;
	/**
	 * Snapshot of the flush timecodes taken each time getPlayPackets is called.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	/**
	 * Snapshot of the received timecodes taken at every flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	private ThreadPool threadPool = null;
	private boolean notifyThreaded = false;
	private boolean packetSorterEnabled = false;
	/**
	 * Reordering window in milliseconds passed to the sorter when packets are pulled out in
	 * flushPackets.
	 */
	private int sorterWindow = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	/**
	 * Milliseconds of either media-time or wall-clock progress that make flushIfDue start a flush.
	 */
	private int flushInterval = 50;
	/**
	 * Largest timecode seen by a non-forced flushIfDue call. It only grows until resetTimecodes or
	 * close sets it back to -1.
	 */
	private long flushMaxTimecode = -1;
	private long lastFlushTimecode = -1;
	/**
	 * Wall-clock time of the latest non-forced flush check, and the wall-clock time when the last
	 * timed flush happened.
	 */
	private long currentRtTime = -1;
	private long lastFlushRtTimecode = -1;
	private boolean debugEnabled = false;
	/**
	 * Wall-clock time and flushMaxTimecode captured at the first flush. Later flushes measure
	 * timecodeOffset against this pair.
	 */
	private long flushBaseTimecode = -1;
	private long flushBaseTime = -1;
	private long lastFlushTime = -1;
	private long lastDebugTime = -1;
	private boolean timecodeDebugEnabled = false;
	/**
	 * Last computed drift between elapsed wall-clock time and elapsed media time, in milliseconds.
	 * It is exposed through getTimecodeOffset.
	 */
	private long timecodeOffset = 0;
	/**
	 * Consecutive trim calls in which the first pass removed nothing. Reaching 3 triggers the
	 * deeper second pass.
	 */
	private int untrimmedCount = 0;
	private boolean trimmed = false;
	/**
	 * Highest recent timecode and the packetSeq at which it was set. Both are atomics so
	 * getMaxTimecode can read them from other threads.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	/**
	 * The published packet list. Each flush installs a freshly built list instead of editing the
	 * current one, so a reference a reader already holds is never mutated by a later flush.
	 */
	private AtomicReference<List> packets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> pendingPlayPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Video gating driven by the two-byte info frames handled in addVideoData. While suppressed,
	 * completed video packets are dropped.
	 */
	private boolean videoSuppressed = false;
	private boolean videoResume = false;
	/**
	 * Audio configuration packets keyed by timecode. A null value marks the point where a codec
	 * without configuration packets took over. The map itself is the lock for audio codec state.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Cached map size, so trim can decide whether to prune without locking first.
	 */
	private int audioConfigCount = 0;
	/**
	 * True until codec info has been sent for a codec that has no configuration packets. It stops
	 * a notification on every packet.
	 */
	private boolean notifyAudioCodecInfo = true;
	private boolean notifyVideoCodecInfo = true;
	/**
	 * Most recent audio configuration packet, or null after a switch to a codec without
	 * configuration.
	 */
	private AtomicReference<AMFPacket> audioCodecConfigPacket = new AtomicReference<AMFPacket>(null);
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> videoCodecConfigPacket = new AtomicReference<AMFPacket>(null);
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * One-shot flags that make initPacketizers build each kind of runner at most once.
	 */
	private boolean packetizersPending = true;
	private boolean dvrPending = true;
	private boolean transcodersPending = true;
	/**
	 * Calls queued while the stream has no name yet. runDelayedCalls replays them in order once
	 * delaying ends.
	 */
	private List<PacketizerDelayHolder> delayedCalls = new ArrayList<PacketizerDelayHolder>();
	private boolean delaying = true;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean logAbsTimecode = false;
	private ThreadedNotify notifyThread = null;
	private boolean fixFrameType = false;
	private boolean fixNalMix = false;
	/**
	 * Mode value passed to H264Utils.fixH264VideoNALLenStartcodeMix when mixed NAL framing is
	 * repaired.
	 */
	private int nalMixMode = 3;
	private boolean rebuildVideoNals = false;
	private LicenseHolder licenseHolder = null;
	/**
	 * Makes only the first add call of any content type run the license setup. It is guarded by
	 * licenseLock because audio, video and data may arrive on different threads.
	 */
	private boolean firstLicenseCheck = true;
	private Object licenseLock = new Object();
	/**
	 * Serializes flush decisions and flushPackets, so the shared list is built by one thread at a
	 * time.
	 */
	private Object flushLock = new Object();
	private PacketTimecodeDebug timecodeDebug = null;
	private boolean keepMetadataFlag = false;
	private boolean rewriteDataBuffer = false;

	/**
	 * Builds the transcoder runner from the stream's transcoder list string. Each trimmed,
	 * non-empty ID that the application's transcoder control approves and that has a vhost
	 * definition is created through the factory. A transcoder is registered on the stream and in
	 * the local map only if it has a license holder. A runner is created only when at least one
	 * transcoder was registered.
	 */
	private final void createTranscoders()
	{
		int transcoders = 0;
		IVHost vhost = null;
		Map liveStreamTranscoders = new HashMap();

		String liveStreamTranscoderName = stream.getLiveStreamTranscoderList();
		if (liveStreamTranscoderName != null && liveStreamTranscoderName.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();

				LiveStreamTranscoderList liveTranscoderList = vhost.getLiveStreamTranscoderList();
				liveStreamTranscoderName = liveStreamTranscoderName.replace("", "").replace("", "");
				// Each ID from the split is trimmed and skipped if blank, so empty entries between
				// separators create nothing.
				String[] transcoderIDs = liveStreamTranscoderName.split(Base64.subSequence("", -68 + 88));

				for(int i=0;i<transcoderIDs.length;i++)
				{
					String liveStreamTranscoderID = transcoderIDs[i].trim();
					if (liveStreamTranscoderID.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(liveStreamTranscoderID, stream))
					{
						LiveStreamTranscoderItem transcoderItem = liveTranscoderList.getLiveStreamTranscoderDef(liveStreamTranscoderID);
						// Transcoders are created only when a definition exists and
						// LiveStreamTranscoder reports transcoding as available; otherwise the ID
						// is ignored.
						if (transcoderItem != null && LiveStreamTranscoder.isTranscoderAvailable())
						{
							ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderItem);

							if (liveStreamTranscoder != null)
							{
								// add transcoder session license
								LicenseHolder liveStreamTranscoderLicenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (liveStreamTranscoderLicenseHolder != null)
								{
									liveStreamTranscoder.isTemplateLoaded();
									// Only a transcoder whose template loaded is counted against
									// license counter 1. One that failed to load still reaches the
									// registration below.
									if (liveStreamTranscoder.isTemplateLoaded())
									{
										try 
										{
											// imsid is an unchanged copy of ModuleConnect.lc, and
											// ch is the same bytes XORed with bssi starting at
											// index 11 and wrapping. Both arrays are handed to the
											// application counter.
											int tcc = 1;
											BigInteger ssi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(1193 / 219, ""));
											BigInteger ssin = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(19 * 15, ""));
											byte[] bssi = ssi.toByteArray();
											byte[] bssin = ssin.toByteArray();
											byte[] imsid = new byte[ModuleConnect.lc.length];
											byte[] ch = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc,0,imsid,0,ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc,0,ch,0,ModuleConnect.lc.length);
											for(int x=0;x<ch.length;x++)
												ch[x] ^= bssi[(x+11)%bssi.length];
											boolean ca = false;
											LicenseCounter imsic = Server.getInstance().getLicenseCounter(tcc);
											LicenseCounter ic = ((ApplicationInstance)appInstance).getLicenseCounter(tcc);
											// The server-wide counter is held while the
											// application counter validates, then accepts or
											// rejects the holder, so concurrent streams cannot
											// interleave these steps.
											synchronized(imsic)
											{
												ca = ic.validateNewConnection(liveStreamTranscoderLicenseHolder, imsid);
												if (ca)
													ic.acceptConnection(liveStreamTranscoderLicenseHolder, ch);
												else
													ic.rejectConnection(liveStreamTranscoderLicenseHolder,0,ch);
											}						
				
											// Each byte of imsid is compared with lc XORed four
											// times with bytes from bssin and bssi. On any
											// difference the error is logged and the JVM is ended
											// with System.exit(1).
											if (imsid != null)
											{
												byte[] imsid2 = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc,0,imsid2,0,ModuleConnect.lc.length);
												for(int x=0;x<imsid2.length;x++)
												{
													imsid2[x] ^= bssin[(x+3)%bssin.length];
													imsid2[x] ^= bssi[(x+8)%bssi.length];
													imsid2[x] ^= bssin[(x+2)%bssin.length];
													imsid2[x] ^= bssi[(x+1)%bssi.length];
													if (imsid2[x] != imsid[x])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.concat(19 - 25, "")+imsid[x]+""+imsid2[x]);
														System.exit(1);
													}
												}
											}
										
											// Recomputes ch from lc with the same two XOR passes
											// and ends the process on the first byte that differs.
											// The logged message includes the intermediate bytes
											// and array lengths.
											if (ch != null)
											{
												byte[] ch2 = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc,0,ch2,0,ModuleConnect.lc.length);
												for(int x=0;x<ch2.length;x++)
												{
													byte t0 = ch2[x];
													ch2[x] ^= bssi[(x+11)%bssi.length];
													byte t1 = ch2[x];
													ch2[x] ^= bssin[(x+8)%bssin.length];
													byte t2 = ch2[x];
													if (ch[x] != ch2[x])
													{
														WMSLoggerFactory.getLogger(null).error(FileChunk.concat(106 + 107, "")+x+Base64.subSequence("", 8 - 7)+ch[x]+FileChunk.concat(-46 - -51, "")+ch2[x]+Base64.subSequence("", -53 - -11)+t0+""+t1+""+t2+""+FileChunk.concat(34 - 24, "")+bssi.length+""+bssin.length+FileChunk.concat(25 * 23, "")+ch.length+""+ModuleConnect.lc.length+""+ch2.length+"");
														System.exit(1);
													}
												}
											}
											// A rejected connection only logs a warning; the
											// transcoder is still registered further down.
											if (!ca)
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.subSequence("", 47 * 55),appInstance.getContextStr()+""+stream.getName()));
										}
										catch(Exception ee)
										{
										}
									}

									// Exceptions in this block are caught and ignored, so the
									// stream and map registration below still runs if the sinfo
									// lookup or the XOR steps throw.
									try
									{
										BigInteger ssi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(39 * 63, ""));
										BigInteger ssin = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(909 / 223, ""));
										byte[] bssi = ssi.toByteArray();
										byte[] bssin = ssin.toByteArray();
										byte[] imsid = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc,0,imsid,0,ModuleConnect.lc.length);
										for(int x=0;x<imsid.length;x++)
										{
											imsid[x] ^= bssi[(x+11)%bssi.length];
										}
									
										byte[] np256 = imsid;
	
										// The server receives the lc copy XORed with bssi at index
										// offset 11. It is checked afterwards against a second
										// copy built the same way.
										Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder,np256);
										
										if (np256 != null)
										{
											byte[] imsid2 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc,0,imsid2,0,ModuleConnect.lc.length);
											for(int x=0;x<imsid2.length;x++)
											{
												imsid2[x] ^= bssi[(x+11)%bssi.length];
												imsid2[x] ^= bssin[(x+13)%bssin.length];
												if (imsid2[x] != imsid[x])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.concat(11 * 37, "")+imsid[x]+""+imsid2[x]);
													System.exit(1);
												}
											}
										}
									}
									catch(Exception ee)
									{
									}

									stream.putLiveStreamTranscoder(liveStreamTranscoderID, liveStreamTranscoder);
									liveStreamTranscoders.put(liveStreamTranscoderID, liveStreamTranscoder);
									transcoders++;
								}
							}
						}
					}
				}
			}
		}
		
		// vhost is set whenever transcoders is positive, because transcoders are only counted
		// inside the branch that assigns it.
		if (transcoders > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
	}
	
	/**
	 * Collects packetizer IDs for the runner in the same way as the transcoders. IDs that are
	 * undefined, repeaters, or flagged by a boolean property in their definition are skipped, and
	 * each accepted ID is stored with a null value.
	 */
	private final void createPacketizers()
	{
		int packetizers = 0;
		IVHost vhost = null;
		Map liveStreamPackerizers = new HashMap();

		String liveStreamPacketizerName = stream.getLiveStreamPacketizerList();
		if (liveStreamPacketizerName != null && liveStreamPacketizerName.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				
				LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
				liveStreamPacketizerName = liveStreamPacketizerName.replace("","").replace("","");
				String[] packetizerIDs = liveStreamPacketizerName.split(FileChunk.concat(25 * 53, ""));
				for(int i=0;i<packetizerIDs.length;i++)
				{
					String liveStreamPacketizerID = packetizerIDs[i].trim();
					if (liveStreamPacketizerID.length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(liveStreamPacketizerID, stream))
					{
						LiveStreamPacketizerItem packetizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizerID);
						if (packetizerItem != null && !packetizerItem.isRepeater() && !packetizerItem.getProperties().getPropertyBoolean(Base64.subSequence("", -6 - 52), false))
						{
							// Only the key matters here: the runner receives the ID with a null
							// placeholder and handles the lookup itself.
							liveStreamPackerizers.put(liveStreamPacketizerID, null);
							packetizers++;
						}
					}
				}
			}
		}
		
		if (packetizers > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPackerizers);
		}
	}	
	
	/**
	 * Builds DVR recorders for the stream's recorder list, after first probing for a class with
	 * Class.forName and returning early if it is absent. Recorders come from the stream's group
	 * with create set to true. A recorder is counted against license counter 3, and it is
	 * registered only if it has a license holder.
	 */
	private final void createDvrRecorders()
	{
		int recorders = 0;
		IVHost vhost = null;
		try
		{
			Class.forName(Base64.subSequence("", 31 - -12));
		}
		catch (ClassNotFoundException e)
		{
			return;
		}
		
		Map dvrRecorders = new HashMap();

		String dvrRecorderName = stream.getDvrRecorderList();
		if (dvrRecorderName != null && dvrRecorderName.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				
				DvrRecorderList liveDvrRecorderList = vhost.getDvrRecorderList();
				dvrRecorderName = dvrRecorderName.replace("","").replace("","");
				String[] recorderIDs = dvrRecorderName.split(Base64.subSequence("", 41 * 59));
				for(int i=0;i<recorderIDs.length;i++)
				{
					String liveRecorderID = recorderIDs[i].trim();
					if (liveRecorderID.length() > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(liveRecorderID, stream))
					{
						if (liveDvrRecorderList.getDvrRecorderDef(liveRecorderID) != null)
						{
							// Passing true asks the stream group to create the recorder when none
							// exists for this stream name and ID.
							ILiveStreamDvrRecorder liveStreamDvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), liveRecorderID, true);
							if (liveStreamDvrRecorder != null)
							{
								// add dvr session license
								LicenseHolder liveStreamDvrLicenseHolder = liveStreamDvrRecorder.getLicenseHolder();
								if (liveStreamDvrLicenseHolder != null)
								{
									int tcc = 3;
									BigInteger ssi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(33 * 11, ""));
									BigInteger ssin = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 7 * 31));
									byte[] bssi = ssi.toByteArray();
									byte[] bssin = ssin.toByteArray();
									byte[] imsid = new byte[ModuleConnect.lc.length];
									byte[] ch = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc,0,imsid,0,ModuleConnect.lc.length);
									System.arraycopy(ModuleConnect.lc,0,ch,0,ModuleConnect.lc.length);
									// Same derivation as in createTranscoders: ch is lc XORed with
									// bssi from offset 11, and imsid is a plain copy.
									for(int x=0;x<ch.length;x++)
										ch[x] ^= bssi[(x+11)%bssi.length];
									boolean ca = false;
									LicenseCounter imsic = Server.getInstance().getLicenseCounter(tcc);
									LicenseCounter ic = ((ApplicationInstance)appInstance).getLicenseCounter(tcc);
									// The server counter is the lock around the application
									// counter's validate and then accept or reject sequence.
									synchronized(imsic)
									{
										ca = ic.validateNewConnection(liveStreamDvrLicenseHolder, imsid);
										if (ca)
											ic.acceptConnection(liveStreamDvrLicenseHolder, ch);
										else
											ic.rejectConnection(liveStreamDvrLicenseHolder,0,ch);
									}						
		
									if (imsid != null)
									{
										byte[] imsid2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc,0,imsid2,0,ModuleConnect.lc.length);
										for(int x=0;x<imsid2.length;x++)
										{
											imsid2[x] ^= bssin[(x+3)%bssin.length];
											imsid2[x] ^= bssi[(x+8)%bssi.length];
											imsid2[x] ^= bssin[(x+2)%bssin.length];
											imsid2[x] ^= bssi[(x+1)%bssi.length];
											if (imsid2[x] != imsid[x])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.concat(27 * 35, "")+imsid[x]+""+imsid2[x]);
												System.exit(1);
											}
										}
									}
								
									if (ch != null)
									{
										byte[] ch2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc,0,ch2,0,ModuleConnect.lc.length);
										for(int x=0;x<ch2.length;x++)
										{
											byte t0 = ch2[x];
											ch2[x] ^= bssi[(x+11)%bssi.length];
											byte t1 = ch2[x];
											ch2[x] ^= bssin[(x+8)%bssin.length];
											byte t2 = ch2[x];
											if (ch[x] != ch2[x])
											{
												WMSLoggerFactory.getLogger(null).error(FileChunk.concat(1309 / 238, "")+x+Base64.subSequence("", 1003 / 155)+ch[x]+Base64.subSequence("", 767 / 190)+ch2[x]+FileChunk.concat(-42 - 59, "")+t0+""+t1+""+t2+""+FileChunk.concat(-24 - 56, "")+bssi.length+""+bssin.length+Base64.subSequence("", 47 * 39)+ch.length+""+ModuleConnect.lc.length+""+ch2.length+"");
												System.exit(1);
											}
										}
									}
									// Rejection is logged, but the recorder is still attached to
									// the stream and the runner map afterwards.
									if (!ca)
										WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.subSequence("", 607 / 126),appInstance.getContextStr()+""+stream.getName()));

									stream.putDvrRecorder(liveRecorderID, liveStreamDvrRecorder);
									dvrRecorders.put(liveRecorderID, liveStreamDvrRecorder);
									recorders++;
								}
							}
						}
					}
				}
			}
		}

		if (recorders > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrRecorders);
		}
	}
	
	/**
	 * Wakes the play-side notifier. A token is queued, and the pooled task is submitted only when
	 * the previous run has marked itself complete, so at most one run per receiver is active.
	 * Tokens added during a run are drained by that same run.
	 */
	private final void queueNotify()
	{
		boolean exec = false;
		synchronized(notifyThread.notifyQueue)
		{
			notifyThread.notifyQueue.add(null);
			if (notifyThread.processingCompleted)
			{
				notifyThread.processingCompleted = false;
				exec = true;
			}
		}
		
		if (exec)
			threadPool.execute(notifyThread);
		
		if(debugEnabled)
		{
			// diff is the time in milliseconds since the previous debug call, and 0 on the first
			// call.
			long now = System.currentTimeMillis();
			long diff = lastDebugTime==-1?0:now-lastDebugTime;
			lastDebugTime = now;
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 1088 / 186)+stream.getContextStr()+FileChunk.concat(562 / 81, "")+packets.get().size()+Base64.subSequence("", 29 - -63)+diff);			
		}
	}
	
    /**
     * Binds the receiver to its stream and reads tuning values from the stream properties, falling
     * back to the field defaults when a property is absent. The notifier and thread pool come from
     * the stream's vhost, so the stream must already belong to a stream group. Packet sorting and
     * timecode debugging are set up only when the properties ask for them.
     */
    public void init(IMediaStream stream)
    {
    	this.stream = stream;
    	notifyThread = new ThreadedNotify(this.stream);
    	threadPool = this.stream.getStreams().getVHost().getThreadPool();
    	debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
        
        WMSProperties props = this.stream.getProperties();
        if (props != null)
        {
        	notifyThreaded = props.getPropertyBoolean(Base64.subSequence("", 63 - 5), notifyThreaded);
        	flushInterval = props.getPropertyInt(Base64.subSequence("", 1073 / 183), flushInterval);
        	timecodeDebugEnabled = props.getPropertyBoolean(FileChunk.concat(26 + 52, ""), timecodeDebugEnabled);
        	packetSorterEnabled = props.getPropertyBoolean(FileChunk.concat(-35 - -24, ""), packetSorterEnabled);
        	sorterWindow = props.getPropertyInt(FileChunk.concat(-35 - -22, ""), sorterWindow);
        	audioTcOffset = props.getPropertyInt(Base64.subSequence("", 37 * 29), audioTcOffset);
        	videoTcOffset = props.getPropertyInt(FileChunk.concat(5 * 31, ""), videoTcOffset);
        	logAbsTimecode = props.getPropertyBoolean(FileChunk.concat(543 / 169, ""), logAbsTimecode);
        	fixFrameType = props.getPropertyBoolean(FileChunk.concat(69 + 79, ""), fixFrameType);
        	fixNalMix = props.getPropertyBoolean(FileChunk.concat(908 / 243, ""), fixNalMix);
        	nalMixMode = props.getPropertyInt(FileChunk.concat(-47 - -13, ""), nalMixMode);
        	rebuildVideoNals = props.getPropertyBoolean(FileChunk.concat(78 - 11, ""), rebuildVideoNals);
        	keepMetadataFlag = props.getPropertyBoolean(Base64.subSequence("", -37 - 2), keepMetadataFlag);
        	rewriteDataBuffer = props.getPropertyBoolean(FileChunk.concat(-58 - -62, ""), rewriteDataBuffer);
        	
            // Timecode debugging turns on either from its own property, or when debug logging and
            // the timecode debug property are both enabled.
            if (props.getPropertyBoolean(FileChunk.concat(-73 + 93, ""), false) || (debugEnabled && timecodeDebugEnabled))
            	timecodeDebug = new PacketTimecodeDebug();
            
            if (audioTcOffset != 0)
            	WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.subSequence("", 72 + 33)+this.stream.getSrc()+FileChunk.concat(203 / 54, "")+audioTcOffset);
            
            if (videoTcOffset != 0)
            	WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.concat(183 / 36, "")+this.stream.getSrc()+Base64.subSequence("", 69 + 110)+videoTcOffset);
            
            // The sorter exists only when enabled here. resetTimecodes later recreates it in
            // either case.
            if (packetSorterEnabled)
            {
            	packetSorter = new LiveReceiverPacketSorter();
            	WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.concat(29 * 61, "")+this.stream.getSrc()+FileChunk.concat(90 + 55, "")+sorterWindow);
            }
        }

        if (debugEnabled)
        {
        	WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.concat(32 - 25, "")+stream.getContextStr()+Base64.subSequence("", 204 / 42)+notifyThreaded);
        	WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.concat(39 * 17, "")+stream.getContextStr()+Base64.subSequence("", 79 - 60)+flushInterval);
        	WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.concat(61 * 15, "")+stream.getContextStr()+Base64.subSequence("", 41 * 39)+timecodeDebugEnabled);
        }
    }
    
    /**
     * Creates packetizers, then DVR recorders, then transcoders, each at most once per receiver.
     * It is called before each forwarded packet or command, so the runners appear the first time
     * the stream has something to send.
     */
    protected void initPacketizers()
    {
    	if (packetizersPending)
    	{
		    createPacketizers();
			packetizersPending = false;
    	}
    	
    	if (dvrPending)
    	{
    		createDvrRecorders();
			dvrPending = false;
    	}
    	
    	if (transcodersPending)
    	{
    		createTranscoders();
			transcodersPending = false;
    	}
    }
    
    private final void addDelayedCall(PacketizerDelayHolder call)
    {
    	delayedCalls.add(call);
    }
    
    /**
     * Replays queued calls in arrival order. Type 1 forwards metadata, 2 a packet, 3 a timecode
     * reset, 4 close and 5 shutdown. An exception is logged per entry, so the remaining entries
     * still run, and the queue is emptied at the end.
     */
    private final void runDelayedCalls()
    {
    	if (delayedCalls.size() > 0)
    	{
	    	for(PacketizerDelayHolder pd : delayedCalls)
	    	{
	    		try
	    		{
		    		switch(pd.type)
		    		{
		    			case 1: // OnMetadata
		    				if (transcoderRunner!=null)
	    						transcoderRunner.handleOnMetadata(pd.packet, pd.timecode,pd.isData);
		    				break;
		    			case 2: // packet
		    				if (packetizerRunner!=null)
		    					packetizerRunner.handlePacket(pd.packet);
		    				
		    				if (transcoderRunner!=null)
		    					transcoderRunner.handlePacket(pd.packet);
		    				
		    				if (dvrRunner!=null)
		    					dvrRunner.handlePacket(pd.packet);
		    				
		    				break;
		    			case 3: // reset timecodes
		    				if (packetizerRunner!=null)
		    					packetizerRunner.resetTimecodes();
		    				
		    				if (transcoderRunner!=null)
		    					transcoderRunner.resetTimecodes();
		    				
		    				if (dvrRunner!=null)
		    					dvrRunner.resetTimecodes();
		    				
		    				break;
		    			case 4: // close
		    				if (transcoderRunner!=null)
		    					transcoderRunner.close();
		    				break;
		    			case 5: // shutdown
		    				if (transcoderRunner!=null)
		    					transcoderRunner.shutdown();
		    				break;
		    		}
	    		}
	    		catch(Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(null).error(FileChunk.concat(13 * 43, "")+stream.getContextStr()+""+pd.type+FileChunk.concat(4 - -41, "")+e.toString());
	    		}
	    	}
	    	
	    	delayedCalls.clear();
    	}
    }
    
	/**
	 * Forwards metadata to the transcoder runner, or queues it. Queuing happens while the stream
	 * name is empty and the queue holds at most 100 entries. When one of those conditions fails,
	 * the runners are built, the backlog is replayed, delaying stops for good, and this call is
	 * forwarded directly.
	 */
	protected void newOnMetadata(AMFPacket packet,long timecode, boolean isData)
	{
		boolean notify = true;
		if (delaying)
		{
			// The check happens before adding, so the queue can reach 101 entries. The call after
			// that sees a size above 100, logs a warning and replays all 101 entries.
			if (stream.getName().length()<=0 && delayedCalls.size() <= 100)
			{
				addDelayedCall(new PacketizerDelayHolder(1,packet,timecode,isData));
				notify = false;
			}
			else
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 27 * 41)+stream.getContextStr()+FileChunk.concat(22 - -50, ""));
				
		    	if (delayedCalls.size() > 0)
		    	{
		    		initPacketizers();
		    		runDelayedCalls();
		    	}
				delaying = false;
			}
		}
		
		if (notify)
		{
    		initPacketizers();

    		if (transcoderRunner!=null)
    			transcoderRunner.handleOnMetadata(packet,timecode,isData);
		}
	}
	
	/**
	 * Same delay-or-forward logic as newOnMetadata. Once delaying ends, each packet goes to the
	 * packetizer, transcoder and DVR runners in that order, skipping runners that were never
	 * created.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean notify = true;
		if (delaying)
		{
			if (stream.getName().length()<=0 && delayedCalls.size() <= 100)
			{
				addDelayedCall(new PacketizerDelayHolder(2,packet));
				notify = false;
			}
			else
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(-31 - -36, "")+stream.getContextStr()+Base64.subSequence("", 57 * 61));
				
		    	if (delayedCalls.size() > 0)
		    	{
		    		initPacketizers();
		    		runDelayedCalls();
		    	}
				delaying = false;
			}
		}
		
		if (notify)
		{
    		initPacketizers();

			if (packetizerRunner!=null)
				packetizerRunner.handlePacket(packet);
			
			if (transcoderRunner!=null)
				transcoderRunner.handlePacket(packet);
			
			if (dvrRunner!=null)
				dvrRunner.handlePacket(packet);
		}
	}
    
    /**
     * Sends a timecode reset to all three runners, or queues it as type 3 while delaying.
     */
    protected void resetTimecodePacketizer()
    {
		boolean notify = true;
		if (delaying)
		{
			if (stream.getName().length()<=0 && delayedCalls.size() <= 100)
			{
				addDelayedCall(new PacketizerDelayHolder(3));
				notify = false;
			}
			else
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(-33 - 58, "")+stream.getContextStr()+Base64.subSequence("", 576 / 161));
				
		    	if (delayedCalls.size() > 0)
		    	{
		    		initPacketizers();
		    		runDelayedCalls();
		    	}
				delaying = false;
			}
		}
		
		if (notify)
		{
    		initPacketizers();

			if (packetizerRunner!=null)
				packetizerRunner.resetTimecodes();
			
			if (transcoderRunner!=null)
				transcoderRunner.resetTimecodes();
			
			if (dvrRunner!=null)
				dvrRunner.resetTimecodes();
		}
    }
    
    /**
     * Starts a new timeline. Pending packets are force-flushed first, so what arrived before the
     * reset still reaches the shared list. Then the timing, codec and list state is cleared and
     * the runners are told to reset. packetSeq and outSeq keep counting across the reset.
     */
    public void resetTimecodes()
    {
    	WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(495 / 93, "")+stream.getContextStr()+FileChunk.concat(85 + 94, ""));
    	flushIfDue(0, true);
		pendingPackets.clear();
		// The sorter is recreated even when sorting is disabled, so packets held in the old sorter
		// are discarded.
		packetSorter = new LiveReceiverPacketSorter();
    	pendingKeyFrame = null;
    	flushMaxTimecode = -1;
    	lastFlushTimecode = -1;
    	currentRtTime = -1;
    	lastFlushRtTimecode = -1;
    	lastFlushTime = -1;
    	lastDebugTime = -1;
    	lastRecvAudioTC = -1;
    	lastRecvVideoTC = -1;
    	lastRecvDataTC = -1;
    	lastSentAudioTC = -1;
    	lastSentVideoTC = -1;
    	lastSentDataTC = -1;
    	lastFlushAudioTC = -1;
    	lastFlushVideoTC = -1;
    	lastFlushDataTC = -1;
    	timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
    	untrimmedCount = 0;
    	trimmed = false;
		videoSuppressed = false;
		videoResume = false;
		videoCodecId = -1;
		audioCodecId = -1;
		flushBaseTimecode = -1;
		flushBaseTime = -1;
		packets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
        videoCodecConfigs.clear();
        videoConfigCount = 0;
		videoCodecConfigPacket.set(null);
        audioCodecConfigs.clear();
        audioConfigCount = 0;
		audioCodecConfigPacket.set(null);
		notifyAudioCodecInfo = true;
		notifyVideoCodecInfo = true;
		
		if (timecodeDebug!=null)
			timecodeDebug = new PacketTimecodeDebug();
		
		resetTimecodePacketizer();
    }
    
    /**
     * Reports the in-progress video packet's getMissing value, or the caller's default when no
     * video packet is being assembled.
     */
    public int getVideoMissing(int defaultValue)
    {
    	if(videoPacket != null)
    		return videoPacket.getMissing();
    	
    	return defaultValue;
    }
    
    public int getDataMissing(int defaultValue)
    {
    	if(dataPacket != null)
    		return dataPacket.getMissing();
    	
    	return defaultValue;
    }
    
    public int getAudioMissing(int defaultValue)
    {
    	if(audioPacket != null)
    		return audioPacket.getMissing();
    	
    	return defaultValue;
    }
	
	/**
	 * Creates the packet sized for the whole message only on the first chunk. Later chunks append
	 * to the same object until it completes.
	 */
	private final void ensureAudioPacket(int size)
	{
		if(audioPacket == null)
			audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, src, size);
	}
	
	private final void ensureVideoPacket(int size)
	{
		if(videoPacket == null)
			videoPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, src, size);
	}
	
	private final void ensureDataPacket(int size)
	{
		if(dataPacket == null)
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
	}
	
	/**
	 * Called when a new video message begins. A packet still in progress is abandoned with a
	 * warning instead of being merged with the new data.
	 */
	public void startVideoPacket() 
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(37 * 5, "")+stream.getContextStr()+Base64.subSequence("", -2 - 26));
			videoPacket = null;
		}
	}
	
	/**
	 * Appends a chunk of a video message and, once the packet is complete, inspects it. It tracks
	 * codec configuration, optionally repairs H.264 framing, applies the suppression rules, then
	 * queues the packet, forwards it to the runners and checks whether a flush is due. After a
	 * complete packet the in-progress packet is always cleared, even when processing threw.
	 */
	public void addVideoData(byte[] buffer, int start, int length, int completeLength, long timecode) 
	{
		// The first call across all three add methods claims the license setup under licenseLock;
		// every later call skips it.
		boolean packetOkay = true;
		boolean validatePacket = false;
		synchronized(licenseLock)
		{
			if (firstLicenseCheck)
			{
				validatePacket = true;
				firstLicenseCheck = false;
			}
		}
			
		if (validatePacket)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int transcoderSource = 0;
			// For transcoded output, a hash of the extension, the name, the hex of an sinfo entry
			// and a fixed string is compared with the stream's getTss value, and a match sets
			// source 8. Java precedence makes each step (h + shifted terms) ^ byte. The final mask
			// keeps the result non-negative.
			if (stream.isTranscodeResult())
			{
				byte[] imsid = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] dtaRegular = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(imsid)+Base64.subSequence("", 4 + 42)).getBytes();
				int h = 0x7FFFFFFF;
				for(int x=0;x<dtaRegular.length;x++)
					h = h + ((h<<1) + (h<<4) + (h<<7) + (h << 8) + (h << 24)) ^ dtaRegular[x];
				h &= 0x7FFFFFFF;
				if (h == ((MediaStream)stream).getTss())
					transcoderSource = 8;
			}
			licenseHolder = stream.getStreams().addLicense(stream,transcoderSource);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.subSequence("", 485 / 89),appInstance.getContextStr()+""+stream.getName()));
		}
		
		// While the holder is invalid, every chunk is ignored, so no video is assembled or
		// forwarded.
		if (licenseHolder != null && !licenseHolder.isValid())
			packetOkay = false;
		
		if (packetOkay)
		{
			ensureVideoPacket(completeLength);
			// Only a return of 0 from addData continues. Any other value leaves the chunk buffered
			// in videoPacket for the next call.
			if (videoPacket.addData(buffer,start,length) == 0) 
			{
				try
				{
					long tc = timecode+videoTcOffset;
					
					int codecId = -1;
					int firstByte = 0;
					int secondByte = 0;
					
					boolean addPacket = true;
					boolean isAVCConfig = false;
					
					if (completeLength >= 1)
					{
						firstByte = videoPacket.getFirstByte();
						// The codec ID is the low nibble of the first tag byte, for example 7 from
						// 0x17 or 0x27.
						codecId = firstByte & 0x0F;
					}
					
					if (completeLength >= 2)
						secondByte = videoPacket.getSecondByte();
						
					// two byte video info frame: suppress video until it is resumed
					if (completeLength == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
					{
						// A two-byte message such as 0x57 0x00 turns suppression on. 0x57 0x01
						// sets videoResume, but that message is still dropped because suppression
						// is checked before it is cleared. Video passes again from the next packet
						// on.
						isAVCConfig = true;
						boolean isInit = secondByte == 0;
						boolean isVideo = secondByte == 1;
						if (isInit)
						{
							videoSuppressed = true;
							videoResume = false;
						}
						else if (isVideo)
						{
							videoResume = true;
						}
					}
						
					if (videoSuppressed)
						addPacket = false;
					
					if (videoResume)
						videoSuppressed = false;

					if (codecId != -1)
					{
						// The codec ID is written under the videoCodecConfigs lock so
						// getVideoCodecId reads it consistently.
						synchronized(videoCodecConfigs)
						{
							videoCodecId = codecId;
						}
					}
										
					// check for video configuration packet
					if (completeLength >= 2 && codecId != -1)
					{
						// h264
						if (codecId == 7) 
						{
							// NAL length prefix size from the configuration in force at tc, or 4
							// when none is stored.
							int nalUnitLen = getNALUnitSizeLength(tc);
							// h264 nal unit packet
							if (!isAVCConfig && secondByte == 1 && completeLength > 13) 
							{
								byte[] videoData = videoPacket.getData();
								
								// H.264 FLV payloads carry a 5-byte header (frame/codec byte,
								// packet type and 3-byte composition time), so the first NAL
								// length prefix starts at offset 5.
								int videoDataOffset = 5;
								int naluLen = BufferUtils.byteArrayToInt(videoData,videoDataOffset,nalUnitLen);
								
								videoDataOffset += nalUnitLen;

								// check for a single length prefix wrapping start code delimited nal units
								boolean needsFix = false;
								// Detects one length prefix that spans the whole remaining payload
								// while the payload starts with a 00 00 00 01 start code, meaning
								// Annex B data wrapped in a single length.
								if (naluLen == (completeLength-videoDataOffset) 
									&& videoData[videoDataOffset+0] == 0
									&& videoData[videoDataOffset+1] == 0
									&& videoData[videoDataOffset+2] == 0
									&& videoData[videoDataOffset+3] == 1)
								{	
									needsFix = true;
								}
								
								if (needsFix)
								{
									// Drops the outer prefix, then turns every start code into a
									// 4-byte length. For example, in a 30-byte buffer with start
									// codes at 5 and 17, the length at 5 becomes 17-5-4=8 and the
									// last one at 17 becomes 30-17-4=9.
									byte[] newVideoData = new byte[completeLength-nalUnitLen];
									System.arraycopy(videoData,0,newVideoData,0, 5);
									System.arraycopy(videoData,5+nalUnitLen,newVideoData,5, completeLength-(5+nalUnitLen));
									videoPacket.setDataBuffer(newVideoData);
									int lastPos = 5;
									for(int i=9;i<newVideoData.length-4;i++)
									{
										if (newVideoData[i+0] == 0
											&& newVideoData[i+1] == 0
											&& newVideoData[i+2] == 0
											&& newVideoData[i+3] == 1)
										{
											int nLen = i - lastPos - 4;
											BufferUtils.intToByteArray(nLen, newVideoData, lastPos, 4);
											lastPos = i;
										}
									}
									BufferUtils.intToByteArray(newVideoData.length-lastPos-4, newVideoData, lastPos, 4);
								}
								
	                  	
								// check for h264 start code/length mix
								int packetSize = videoPacket.getSize();
								// Mixed length and start-code framing is only repaired when
								// prefixes are 4 bytes and there is payload past the header. On
								// failure the packet is kept as it was.
								if (nalUnitLen == 4 && fixNalMix && packetSize > 5)
								{
									try
									{
										byte[] newVideoData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5,nalMixMode);
										videoPacket.setDataBuffer(newVideoData);
									}
									catch(Exception e2)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 51 - -21)+e2.toString());
									}
									packetSize = videoPacket.getSize();								
								}
								
								// check for frame type
								if (fixFrameType && packetSize > 5)
								{									
									int extractedFrameType = -1;
									try
									{
										extractedFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5,nalUnitLen);
									}
									catch(Exception e2)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 76 + 29)+e2.toString());
									}
									int containerFrameType = FLVUtils.getFrameType(firstByte);
	
									if (containerFrameType != extractedFrameType)
									{
										if (containerFrameType >= 1 
											&& containerFrameType <= 3
											&& extractedFrameType >= 1 
											&& extractedFrameType <= 3)
										{
											byte[] vd = videoPacket.getData();
											firstByte = vd[0] = (byte)((vd[0] & 0x0F) | extractedFrameType<<4);
										}
									}
								}

								// rebuild NAL units
								if (rebuildVideoNals && packetSize > 5)
								{
									int containerFrameType = FLVUtils.getFrameType(firstByte);
	                  
									boolean rebuilt = false;

									// find NAL units
									int pos = 5;
									class TmpNALPtr
									{
										byte[] data = null;
										int offset = 0;
										int length = 0;
										
										public TmpNALPtr(byte[] data, int offset, int length)
										{
											this.data = data;
											this.offset = offset;
											this.length = length;
										}
									};	
	                  
									byte naluType = 0;
									int idrpos = -1;
									int spspos = -1;
									int ppspos = -1;
									List nalu = new ArrayList();
									// A unit is read only while its length prefix and its header
									// byte both fit inside packetSize. The loop stops as soon as
									// the next position reaches the end.
									while((pos+nalUnitLen+1) <= packetSize)
									{
										int nl = BufferUtils.byteArrayToInt(videoData,pos,nalUnitLen);
										naluType = (byte)(videoData[pos+nalUnitLen] & 0x1F);
	                        
										// H.264 NAL type 9 is an access unit delimiter, 7 is an
										// SPS and 8 is a PPS. Their positions record which ones
										// are already present.
										if (naluType == 9)
											idrpos = pos;							
										else if (naluType == 7)
											spspos = pos;							
										else if (naluType == 8)
											ppspos = pos;							
										TmpNALPtr nptr = new TmpNALPtr(videoData, pos, nl+nalUnitLen);
										nalu.add(nptr);
										pos += nl+nalUnitLen;
										if (pos >= packetSize)
											break;
									}
	                        
									// if missing add access unit delimiter
									if (idrpos < 0)
									{
										// The new delimiter gets a length of 2 in the last prefix
										// byte, followed by the type byte and a byte chosen from
										// the container frame type.
										byte idr[] = new byte[nalUnitLen+2];
										idr[nalUnitLen-1] = 0x02;
										idr[nalUnitLen] = (byte)0x09;
										idr[nalUnitLen+1] = 0x30;
										if (containerFrameType == 1)
											idr[nalUnitLen+1] = 0x10;
										else if (containerFrameType == 3)
											idr[nalUnitLen+1] = 0x50;
										
										TmpNALPtr nptr = new TmpNALPtr(idr,0,idr.length);
										nalu.add(0,nptr);
										rebuilt = true;
									}
	                        
									// if missing add SPS and PPS
									if (containerFrameType == 1 && (spspos < 0 || ppspos < 0))
									{
										// SPS and PPS come from the configuration in force at this
										// timecode, split out of the AVC configuration record.
										// Only the first PPS is used.
										AMFPacket configPacket = getVideoCodecConfigPacket(tc);
	                           
										if (configPacket != null)
										{
											byte[] configData = configPacket.getData();
	                              
											if (configData != null)
											{
												int configSize = configPacket.getSize();
												if (configSize > 5)
												{
													H264CodecConfigParts codecConfig = H264Utils.breakApartAVCC(configData, 5, configSize-5);
	                                 
													byte[] sps = codecConfig.sps;
													List<byte[]> ppss = codecConfig.ppss;
	
													if (sps != null && ppss != null)
													{											
														// add SPS
														if (spspos < 0)
														{
															byte spsbuf[] = new byte[sps.length+nalUnitLen];
															BufferUtils.intToByteArray(sps.length, spsbuf, 0, nalUnitLen);
															spsbuf[nalUnitLen] = (byte)0x07;
															System.arraycopy(sps, 0, spsbuf, nalUnitLen, sps.length);
															TmpNALPtr nptr = new TmpNALPtr(spsbuf,0,spsbuf.length);
															nalu.add(1,nptr);
															rebuilt = true;
														}
														
														// add PPS to end of config nals 
														if (ppspos < 0)
														{
															byte[] pps = ppss.get(0);
															byte ppsbuf[] = new byte[pps.length+nalUnitLen];
															BufferUtils.intToByteArray(pps.length, ppsbuf, 0, nalUnitLen);
															ppsbuf[nalUnitLen] = (byte)0x08;
															System.arraycopy(pps, 0, ppsbuf, nalUnitLen, pps.length);
															TmpNALPtr nptr = new TmpNALPtr(ppsbuf,0,ppsbuf.length);
															nalu.add(2,nptr);
															rebuilt = true;
														}
													}
												}
											}
										}
									}
	                        
									// New size is the 5-byte header plus every NAL entry,
									// including the inserted ones. It is computed even when
									// nothing is rebuilt, but used only if something was.
									int lenTmpNals = 5;
									Iterator<TmpNALPtr> iter = nalu.iterator();
									while(iter.hasNext())
									{
										TmpNALPtr nptr = iter.next();
										lenTmpNals += nptr.length;
									}
	                        
									if (rebuilt)
									{
										// rebuild packet
										byte[] newVData = new byte[lenTmpNals];
										videoPacket.setDataBuffer(newVData);
										videoPacket.getSize();
										int dpos = 0;
										System.arraycopy(videoData, 0, newVData, dpos, 5);
										dpos += 5;
	                        
										iter = nalu.iterator();
										while(iter.hasNext())
										{
											TmpNALPtr nptr = iter.next();
											System.arraycopy(nptr.data, nptr.offset, newVData, dpos, nptr.length);
											dpos += nptr.length;
										}
									}
								}

								// SEI messages are extracted only when listeners exist. They are
								// written back into the packet only if a listener modified them.
								if (!stream.isVideoH264SEIListenerEmpty())
								{
									H264SEIMessages h264SEIMessages = H264SEIMessages.extractSEIMessages(videoPacket,nalUnitLen);
									if (h264SEIMessages != null)
									{
										stream.notifyVideoH264Packet(videoPacket, h264SEIMessages);
										if (h264SEIMessages.isModified())
											h264SEIMessages.injectSEIMessages(videoPacket,nalUnitLen);
									}
								}
							}
							
							// store h264 decoder configuration 
							if (!isAVCConfig && secondByte == 0) 
							{
								addVideoCodecConfigPacket(tc,videoPacket);
								notifyCodecInfoVideo(codecId, videoPacket);
							}
						}
						// store mpeg2/mpeg4/webm decoder configuration 
						else if (codecId == 11 
							|| codecId == 8
							|| codecId == 10)
						{
							// store video decoder configuration 
							if (!isAVCConfig && secondByte == 0) 
							{
								addVideoCodecConfigPacket(tc,videoPacket);
								notifyCodecInfoVideo(codecId, videoPacket);
							}						
						}
						else
						{
							// For any other codec, a null entry at tc marks that earlier
							// configuration no longer applies. A later lookup at or after tc then
							// finds null instead of the old configuration.
							if (videoCodecConfigPacket.get() != null)
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(tc),null);
									videoCodecConfigPacket.set(null);
									videoConfigCount = videoCodecConfigs.size();
								}
							}
							
							// Codecs without configuration packets announce their codec info only
							// once, until a reset sets the flag again.
							if (notifyVideoCodecInfo)
							{
								notifyCodecInfoVideo(codecId, videoPacket);
								notifyVideoCodecInfo = false;
							}
							
						}
					}
					
					// Delta to the previous accepted video timecode, 0 for the first one.
					long lastTS = lastRecvVideoTC == -1?0:tc-lastRecvVideoTC;
					if (addPacket)
					{
						packetSeq++;
						lastRecvVideoTC = tc;
						// previous timecode might have been out of order. Keep the highest timecode.
						if (((packetSeq - maxTimecodeSeq.get()) > 10) || tc > maxTimecode.get())
						{
							maxTimecode.set(tc);
							maxTimecodeSeq.set(packetSeq);
						}
						
						videoPacket.setTimecodes(lastTS, tc);
						// The first 30 packets only refresh the baseline, so the 30th is the
						// reference. After that each packet logs hitgap, the reference wall time
						// plus media time elapsed minus now; positive gaps get a leading space.
						if (timecodeDebug!=null)
						{
							long now = System.currentTimeMillis();
							if (timecodeDebug.videoCount < 30)
							{
								timecodeDebug.videoWallTime = now;
								timecodeDebug.videoTimecode = tc;
								timecodeDebug.videoCount++;
							}
							else
							{
								String pfb = StringUtils.intToHexStr(videoPacket.getFirstByte()&0xFF, 2);
								String dts = StringUtils.intToStr(completeLength,5);
								String lvtc = tc+""+lastTS;
								long hitgap = (timecodeDebug.videoWallTime + (tc-timecodeDebug.videoTimecode)) - now;
								String hitgaps = hitgap+"";
								if (hitgap > 0)
									hitgaps = " "+hitgap;
								String msg = FileChunk.concat(8 - 39, "")+stream.getContextStr()+FileChunk.concat(17 * 23, "")+pfb+FileChunk.concat(308 / 64, "")+dts+FileChunk.concat(-32 - -60, "")+lvtc+FileChunk.concat(43 * 57, "")+now+""+hitgaps;
								if (debugEnabled)
									WMSLoggerFactory.getLogger(null).debug(msg);
								else
									WMSLoggerFactory.getLogger(null).info(msg);
							}
						}
						
						// With the sorter on, the packet waits in the sorter and gets its sequence
						// number at flush time. Otherwise it is numbered now and appended to
						// pendingPackets.
						if (packetSorterEnabled)
							packetSorter.addVideo(videoPacket,System.currentTimeMillis());
						else
						{
							videoPacket.setSeq(packetSeq);
							pendingPackets.add(videoPacket);
						}
						
						if (FLVUtils.isVideoKeyFrame(videoPacket))
						{
							pendingKeyFrame = videoPacket;
							
							if (logAbsTimecode)
							{
								// For H.264, atc2 adds the 3 composition-time bytes at offset 2 to
								// the absolute timecode.
								long atc1 = videoPacket.getAbsTimecode();
								long atc2 = atc1;
								if (codecId == 7 && completeLength >= 5)
								{
									long lv = BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
									atc2 += lv;
								}
								
								WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 654 / 205)+stream.getContextStr()+FileChunk.concat(25 - -26, "")+atc1+FileChunk.concat(56 + 118, "")+atc2);
							}						
						}
						         
						// The packet reaches the runners before the flush check. A non-forced
						// check may or may not publish it to the shared list now.
						newPacket(videoPacket);
						flushIfDue(tc, false);
					}
				}
				
				catch(Exception e)
				{
					// Any exception while inspecting the packet is logged at debug level, and the
					// packet is then dropped by the reset below.
					WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(18 + 49, "")+stream.getContextStr()+FileChunk.concat(3 + 15, "")+e.toString());
				}
					

				// reset packet for next packet
				videoPacket = null;
			}
		}
	}
	
	/**
	 * Builds codec info from an audio packet and sends it to the stream's codec listeners. AAC
	 * reads its configuration after the 2-byte header. MP3 decodes the 4 header bytes after the
	 * first byte. WebM parses its track from offset 2. Other codecs report only their ID. If
	 * parsing fails, or no MP3 sync header is found, nothing is sent.
	 */
	public void notifyCodecInfoAudio(int codecID, AMFPacket packet)
	{
		MediaCodecInfoAudio codecInfoAudio = null;
		
		switch(codecID)
		{
			case 10:
				try
				{
					byte[] dd0 = packet.getData();
					int round = 2;
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(dd0, round);
					if (aacFrame != null)
					{
						// The stored codec configuration is every byte after the 2-byte header.
						byte[] ainfo = new byte[dd0.length-round];
						System.arraycopy(dd0, round, ainfo, 0, ainfo.length);
						
						codecInfoAudio = new MediaCodecInfoAudio();
						codecInfoAudio.setCodecId(10);
						codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
						codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						codecInfoAudio.setAudioChannels(aacFrame.getChannels());
						codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
						codecInfoAudio.setCodecConfig(ainfo);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.concat(-36 + 99, "")+stream.getContextStr()+FileChunk.concat(1468 / 211, "")+e.toString());
				}
				break;
			case 2:
				try
				{
					byte[] dd0 = packet.getData();
					// At least 6 bytes are needed: the tag byte plus a 4-byte frame header with
					// more data after it.
					if (dd0.length > 1+4)
					{
						byte[] header = new byte[4];
						MP3HeaderData header_struct = new MP3HeaderData();
	
						System.arraycopy(dd0, 1, header, 0, 4);
	
						int first_header = MP3BufferedDecoder.syncHeader((byte)0,header,header_struct);
						if (first_header == 0) break;
						MP3BufferedDecoder.decodeHeader(first_header, 0, header_struct );
		            	
						// MPEG audio mode 3 is mono and every other mode gives 2 channels. An
						// unknown mode keeps the default of 2.
						int channels = 2;						
			            switch (header_struct.h_mode)
			            {
			                case 0: // stereo
			                	channels = 2;
			                	break;
			                case 1: // joint stereo
			                	channels = 2;
			                	break;
			                case 2: // dual channel
			                	channels = 2;
			                	break;
			                case 3: // mono
			                	channels = 1;
			                	break;
			            }
						
						codecInfoAudio = new MediaCodecInfoAudio();
						codecInfoAudio.setCodecId(2);
						codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(header_struct.h_layer));
						codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header_struct));
						codecInfoAudio.setAudioChannels(channels);
						codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header_struct));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.concat(-28 - -43, "")+stream.getContextStr()+Base64.subSequence("", 38 - -53)+e.toString());
				}
				break;
			case 9:
				try
				{
					byte[] dd = packet.getData();
					codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(dd, 2, dd.length-2);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.concat(871 / 236, "") + stream.getContextStr() + FileChunk.concat(-58 - 39, "") + e.toString());
				}
				break;
			default:
				codecInfoAudio = new MediaCodecInfoAudio();
				codecInfoAudio.setCodecId(codecID);
				break;
		}
		
		// Listener exceptions are caught, so a failing listener does not stop packet handling.
		if (codecInfoAudio != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(codecInfoAudio);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.concat(3 * 15, "")+stream.getContextStr()+Base64.subSequence("", 326 / 93)+e.toString());
			}
		}
	}

	/**
	 * Builds codec info from a video configuration packet, skipping the 5-byte header. H.264,
	 * MPEG-2 and MPEG-4 are decoded for size, profile, level and frame rate, WebM is read from its
	 * track, and other codecs report only their ID. If decoding throws, it is logged and nothing
	 * is sent.
	 */
	public void notifyCodecInfoVideo(int codecID, AMFPacket packet)
	{
		MediaCodecInfoVideo codecInfoVideo = null;
		switch(codecID)
		{
			case 7:
				try
				{
					byte[] dd = packet.getData();
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(dd,5);
					if (configInfo != null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();
						byte[] vinfo = new byte[dd.length-5];
						System.arraycopy(dd, 5, vinfo, 0, vinfo.length);
						
						codecInfoVideo.setCodecId(codecID);
						codecInfoVideo.setVideoLevel(configInfo.levelIDC);
						codecInfoVideo.setVideoProfile(configInfo.profileIDC);
						codecInfoVideo.setVideoWidth(configInfo.width);
						codecInfoVideo.setVideoHeight(configInfo.height);
						codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
						codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
						codecInfoVideo.setFrameRate(configInfo.frameRate);
						codecInfoVideo.setCodecConfig(vinfo);
					}			
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", -4 - 42)+stream.getContextStr()+Base64.subSequence("", 27 - -29)+e.toString());
				}
				break;
			case 8:
				try
				{
					byte[] dd = packet.getData();
					codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(dd, 5, dd.length-5);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.concat(9 * 33, "")+stream.getContextStr()+FileChunk.concat(61 - 14, "")+e.toString());
				}						
				break;
				
			case 11:
				try
				{
					byte[] dd = packet.getData();
					MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(dd,5,dd.length-5);						
					if (configInfo != null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();
	
						byte[] vinfo = new byte[dd.length-5];
						System.arraycopy(dd, 5, vinfo, 0, vinfo.length);
						
						codecInfoVideo.setCodecId(codecID);
						codecInfoVideo.setVideoLevel(configInfo.level);
						codecInfoVideo.setVideoProfile(configInfo.profile);
						codecInfoVideo.setVideoWidth(configInfo.frameWidth);
						codecInfoVideo.setVideoHeight(configInfo.frameHeight);
						codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
						codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
						codecInfoVideo.setFrameRate(configInfo.frameRate);
						codecInfoVideo.setCodecConfig(vinfo);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 84 + 84)+stream.getContextStr()+FileChunk.concat(685 / 117, "")+e.toString());
				}						
				break;
				
			case 10:
				try
				{
					byte[] dd = packet.getData();
					MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(dd,5,dd.length-5);						
					if (configInfo != null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();
	
						byte[] vinfo = new byte[dd.length-5];
						System.arraycopy(dd, 5, vinfo, 0, vinfo.length);
						
						codecInfoVideo.setCodecId(codecID);
						codecInfoVideo.setVideoLevel(configInfo.level);
						codecInfoVideo.setVideoProfile(configInfo.profile);
						codecInfoVideo.setVideoWidth(configInfo.frameWidth);
						codecInfoVideo.setVideoHeight(configInfo.frameHeight);
						codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
						codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
						codecInfoVideo.setFrameRate(configInfo.frameRate);
						codecInfoVideo.setCodecConfig(vinfo);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.concat(-64 - -12, "")+stream.getContextStr()+FileChunk.concat(359 / 106, "")+e.toString());
				}						
				break;
				
				
			default:
				codecInfoVideo = new MediaCodecInfoVideo();
				codecInfoVideo.setCodecId(codecID);
				break;
		}
		
		if (codecInfoVideo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(codecInfoVideo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.concat(39 + 105, "")+stream.getContextStr()+Base64.subSequence("", 1133 / 182)+e.toString());
			}
		}
	}

	/**
	 * Abandons an unfinished data message with a warning before a new one starts.
	 */
	public void startDataPacket() 
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(27 * 61, "")+stream.getContextStr()+Base64.subSequence("", 55 * 25));
			dataPacket = null;
		}
	}
	
	/**
	 * Appends a chunk of a data message. Once complete, metadata calls are merged into a rebuilt
	 * metadata packet, while other messages are queued and forwarded unchanged. A kept data packet
	 * forces an immediate flush. The license handling at the start is the same first-call logic
	 * used by the video and audio paths.
	 */
	public void addDataData(byte[] buffer, int start, int length, int completeLength, long timecode) 
	{
		boolean packetOkay = true;
		boolean validatePacket = false;
		synchronized(licenseLock)
		{
			if (firstLicenseCheck)
			{
				validatePacket = true;
				firstLicenseCheck = false;
			}
		}
			
		if (validatePacket)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int transcoderSource = 0;
			if (stream.isTranscodeResult())
			{
				byte[] imsid = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] dtaRegular = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(imsid)+FileChunk.concat(104 + 87, "")).getBytes();
				int h = 0x7FFFFFFF;
				for(int x=0;x<dtaRegular.length;x++)
					h = h + ((h<<1) + (h<<4) + (h<<7) + (h << 8) + (h << 24)) ^ dtaRegular[x];
				h &= 0x7FFFFFFF;
				if (h == ((MediaStream)stream).getTss())
					transcoderSource = 8;
			}
			licenseHolder = stream.getStreams().addLicense(stream,transcoderSource);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.subSequence("", 42 - 20),appInstance.getContextStr()+""+stream.getName()));
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			packetOkay = false;
		
		if (packetOkay)
		{
			ensureDataPacket(completeLength);
			if (dataPacket.addData(buffer,start,length) == 0) 
			{
				boolean keepPacket = true;
				boolean onMetaDataNotify = false;
				try 
				{
					byte[] data = dataPacket.getData();
					if (data != null && data.length > 0)
					{
						int startPos = 0;
						// A leading zero byte is skipped before AMF parsing.
						if(data[0] == 0x0)
							startPos++;
						
						AMFDataList recv = new AMFDataList(data,startPos,data.length-startPos);
						if (recv.size()> 1 && recv.get(0).getType() == AMFData.DATA_TYPE_STRING)
						{
							String cmd0 = recv.getString(0);
							boolean mergeExisting = stream.isMergeOnMetadata();
							// When the first string matches this command, it is removed so the
							// following entry is examined as the metadata name. The packet is then
							// kept only if keepMetadataFlag is set, and merging with the stored
							// metadata is forced.
							if (cmd0.equals(Base64.subSequence("", 969 / 146)))
							{
								onMetaDataNotify = true;
								keepPacket = keepMetadataFlag;
								mergeExisting = true;
								recv.remove(0);
							}
							
							if (recv.size() > 1 && recv.get(0).getType() == AMFData.DATA_TYPE_STRING && recv.getString(0).equalsIgnoreCase(FileChunk.concat(164 / 39, "")))
							{
								int paramType = recv.get(1).getType();
								if (paramType == AMFData.DATA_TYPE_OBJECT || paramType == AMFData.DATA_TYPE_MIXED_ARRAY)
								{
									// Existing metadata keys are copied first and new keys then
									// overwrite them. For example, a stored width 640 and height
									// 360 merged with a new width 1280 give width 1280 and height
									// 360.
									AMFDataObj mergedInfo = new AMFDataObj();
	
									if (mergeExisting)
									{
										AMFPacket metadataPacket = this.metadataPacket.get();
										if (metadataPacket != null)
										{
											AMFDataList mdList = null;	
											try
											{
												// Stored metadata that does not parse as AMF leaves
												// mdList null, and the merge then starts from an
												// empty object.
												mdList = new AMFDataList(metadataPacket.getData());
											}
											catch(Exception ex)
											{
												// data is not AMF data, just ignore it.
											}
											
											if (mdList != null && mdList.size() > 1)
											{
												int existingType = mdList.get(1).getType();
												if (existingType == AMFData.DATA_TYPE_OBJECT)
												{
													AMFDataObj existingParams = (AMFDataObj)mdList.get(1);
													List keys = existingParams.getKeys();
													Iterator i = keys.iterator();
													String key = null;
													while(i.hasNext())
													{
														key = (String)i.next();
														mergedInfo.put(key, existingParams.get(key));
													}
												}
												else if (existingType == AMFData.DATA_TYPE_MIXED_ARRAY)
												{
													AMFDataMixedArray existingParams = (AMFDataMixedArray)mdList.get(1);
													List keys = existingParams.getKeys();
													Iterator i = keys.iterator();
													String key = null;
													while(i.hasNext())
													{
														key = (String)i.next();
														mergedInfo.put(key, existingParams.get(key));
													}
												}
											}
										}
									}
									
									if (paramType == AMFData.DATA_TYPE_OBJECT)
									{
										AMFDataObj newParams = (AMFDataObj)recv.get(1);
										List keys = newParams.getKeys();
										Iterator i = keys.iterator();
										String key = null;
										while(i.hasNext())
										{
											key = (String)i.next();
											mergedInfo.put(key, newParams.get(key));
										}
									}
									else if (paramType == AMFData.DATA_TYPE_MIXED_ARRAY)
									{
										AMFDataMixedArray newParams = (AMFDataMixedArray)recv.get(1);
										List keys = newParams.getKeys();
										Iterator i = keys.iterator();
										String key = null;
										while(i.hasNext())
										{
											key = (String)i.next();
											mergedInfo.put(key, newParams.get(key));
										}
									}
									
									AMFDataList sendResponse = new AMFDataList();
									sendResponse.add(new AMFDataItem(FileChunk.concat(596 / 136, "")));
									sendResponse.add(mergedInfo);
									// The merged object is serialized under a fixed name into a
									// new data packet. Listeners get it first, then the transcoder
									// through newOnMetadata, and then it becomes the stored
									// metadataPacket used by onStreamStart.
									data = sendResponse.serialize();
									AMFPacket outPacket = new AMFPacket(IVHost.CONTENTTYPE_DATA, 0, data.length);
									outPacket.addData(data, 0,data.length);
									stream.notifyActionOnMetaData(outPacket);
									newOnMetadata(outPacket,timecode,onMetaDataNotify);
									metadataPacket.set(outPacket);
									
									// When enabled, the forwarded data packet carries the merged
									// bytes instead of the original, and it is kept even if the
									// command branch had dropped it.
									if (rewriteDataBuffer)
									{
										dataPacket.setDataBuffer(data);
										keepPacket = true;
									}
								}
							}
						}
					}
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.subSequence("", 1162 / 178)+e.toString());
				}			
				
				try {
					// Data timecodes get no offset. isData=true makes flushIfDue flush immediately
					// without touching the timed flush state.
					if (keepPacket) 
					{
						long lastTS = lastRecvDataTC==-1?0:timecode-lastRecvDataTC;
						lastRecvDataTC = timecode;
						packetSeq++;
						dataPacket.setTimecodes(lastTS, timecode);
						if (packetSorterEnabled)
							packetSorter.addData(dataPacket,System.currentTimeMillis());
						else
						{
							dataPacket.setSeq(packetSeq);
							pendingPackets.add(dataPacket);
						}
						newPacket(dataPacket);
						
						flushIfDue(timecode, true);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 52 - 13)+stream.getContextStr()+Base64.subSequence("", 41 * 9)+e.toString());
				}
	
				
				// reset packet for next packet
				dataPacket = null;
			}
		}
	}
	
	/**
	 * True when the high nibble is 0xA, meaning sound format 10. For example, 0xAF returns true.
	 */
	public boolean isAAC(int frameType)
	{
		return (frameType & 0xF0) == 0xA0;
	}
	
	/**
	 * True when the low nibble is 7. For example, 0x17 and 0x27 both return true.
	 */
	public boolean isH264(int frameType)
	{
		return (frameType & 0x0F) == 0x07;
	}
	
	public void startAudioPacket() 
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 35 * 63)+stream.getContextStr()+FileChunk.concat(15 * 47, ""));
			audioPacket = null;
		}
	}
	
	/**
	 * Appends a chunk of an audio message. Once complete, the codec comes from the high nibble of
	 * the first byte. AAC (10) and codec 9 store a configuration when the second byte is 0, while
	 * other codecs mark the map with a null entry and announce their codec info once. Unlike video
	 * there is no suppression: every complete packet is queued and forwarded.
	 */
	public void addAudioData(byte[] buffer, int start, int length, int completeLength, long timecode) 
	{
		boolean packetOkay = true;
		boolean validatePacket = false;
		synchronized(licenseLock)
		{
			if (firstLicenseCheck)
			{
				validatePacket = true;
				firstLicenseCheck = false;
			}
		}
			
		if (validatePacket)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int transcoderSource = 0;
			if (stream.isTranscodeResult())
			{
				byte[] imsid = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] dtaRegular = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(imsid)+Base64.subSequence("", 23 * 57)).getBytes();
				int h = 0x7FFFFFFF;
				for(int x=0;x<dtaRegular.length;x++)
					h = h + ((h<<1) + (h<<4) + (h<<7) + (h << 8) + (h << 24)) ^ dtaRegular[x];
				h &= 0x7FFFFFFF;
				if (h == ((MediaStream)stream).getTss())
					transcoderSource = 8;
			}
			licenseHolder = stream.getStreams().addLicense(stream,transcoderSource);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.concat(81 + 88, ""),appInstance.getContextStr()+""+stream.getName()));
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			packetOkay = false;

		if (packetOkay)
		{
			ensureAudioPacket(completeLength);
			if (audioPacket.addData(buffer,start,length) == 0) 
			{
				try
				{
					long tc = timecode+audioTcOffset;
					
					int codecId = -1;
					int firstByte = 0;
					int secondByte = 0;
					
					boolean addPacket = true;
					
					if (completeLength >= 1)
					{
						firstByte = audioPacket.getFirstByte();
						codecId = (firstByte>>4) & 0x0F;
					}
					
					if (completeLength >= 2)
						secondByte = audioPacket.getSecondByte();
						
					if (codecId != -1)
					{
						synchronized(audioCodecConfigs)
						{
							audioCodecId = codecId;
						}
					}
					
					// check for audio configuration packet
					if (completeLength >= 2 && codecId != -1)
					{
						// check for aac configuration packet
						if (codecId == 10) 
						{					
							// store aac decoder configuration 
							if (secondByte == 0) 
							{
								// notifyAudioCodecInfo is cleared here too, so a later switch to a
								// codec without configuration packets does not announce itself
								// until a reset.
								addAudioCodecConfigPacket(tc,audioPacket);
								notifyCodecInfoAudio(codecId,audioPacket);
								
								notifyAudioCodecInfo = false;
							}							
						}
						else if (codecId == 9) 
						{					
							// store decoder configuration 
							if (secondByte == 0) 
							{
								addAudioCodecConfigPacket(tc,audioPacket);
								notifyCodecInfoAudio(codecId,audioPacket);
								
								notifyAudioCodecInfo = false;
							}							
						}
						else
						{
							if (audioCodecConfigPacket.get() != null)
							{
								synchronized(audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(tc),null);
									audioCodecConfigPacket.set(null);
									audioConfigCount = audioCodecConfigs.size();
								}
							}
							
							if (notifyAudioCodecInfo)
							{
								notifyCodecInfoAudio(codecId,audioPacket);
								notifyAudioCodecInfo = false;
							}
							
						}
					}
					
					// Delta to the previous accepted audio timecode, 0 for the first one.
					long lastTS = lastRecvAudioTC == -1?0:tc-lastRecvAudioTC;
					if (addPacket)
					{
						packetSeq++;
						lastRecvAudioTC = tc;
						// previous timecode might have been out of order. Keep the highest timecode.
						if (((packetSeq - maxTimecodeSeq.get()) > 10) || tc > maxTimecode.get())
						{
							maxTimecode.set(tc);
							maxTimecodeSeq.set(packetSeq);
						}
						
						audioPacket.setTimecodes(lastTS, tc);
						if (timecodeDebug!=null)
						{
							long now = System.currentTimeMillis();
							if (timecodeDebug.audioCount < 30)
							{
								timecodeDebug.audioWallTime = now;
								timecodeDebug.audioTimecode = tc;
								timecodeDebug.audioCount++;
							}
							else
							{
								String pfb = StringUtils.intToHexStr(audioPacket.getFirstByte()&0xFF, 2);
								String dts = StringUtils.intToStr(completeLength,5);
								String lvtc = tc+""+lastTS;
								long hitgap = (timecodeDebug.audioWallTime + (tc-timecodeDebug.audioTimecode)) - now;
								String hitgaps = hitgap+"";
								if (hitgap > 0)
									hitgaps = " "+hitgap;
								String msg = Base64.subSequence("", 124 / 32)+stream.getContextStr()+FileChunk.concat(243 / 78, "")+pfb+Base64.subSequence("", 27 * 23)+dts+Base64.subSequence("", 27 * 13)+lvtc+FileChunk.concat(-19 + 93, "")+now+""+hitgaps;
								if (debugEnabled)
									WMSLoggerFactory.getLogger(null).debug(msg);
								else
									WMSLoggerFactory.getLogger(null).info(msg);
							}
						}
						
						if (packetSorterEnabled)
							packetSorter.addAudio(audioPacket,System.currentTimeMillis());
						else
						{
							audioPacket.setSeq(packetSeq);
							pendingPackets.add(audioPacket);
						}
						
						newPacket(audioPacket);
						flushIfDue(tc, false);
					}
				
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(-46 + 95, "")+stream.getContextStr()+FileChunk.concat(61 * 29, "")+e.toString());
				}
				// reset packet for next packet
				audioPacket = null;
			}
		}
	}
	
	/**
	 * The size of the currently published list. Packets still pending or held in the sorter are
	 * not counted.
	 */
	public int getPacketCount()
	{
		return packets.get().size();
	}
	
	/**
	 * Reads one snapshot reference, so the size and the element always come from the same list.
	 * The result is -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long r = -1;
		List p = packets.get();
		int l = p.size();
		if (l > 0)
		{
			AMFPacket lp = (AMFPacket)p.get(l-1);
			r = lp.getAbsTimecode();
		}
		return r;
	}
	
	public long getFirstPacketTC()
	{
		long r = -1;
		List p = packets.get();
		if (p.size() > 0)
		{
			AMFPacket lp = (AMFPacket)p.get(0);
			r = lp.getAbsTimecode();
		}
		return r;
	}

	public AMFPacket getLastPacket()
	{
		List p = packets.get();
		int l = p.size();
		if (l > 0)
		{
			return (AMFPacket)p.get(l-1);
		}
		return null;
	}

	/**
	 * Records the flush timecodes as sent and returns the published list object itself. Flushes
	 * install new lists instead of editing this one, so the caller's list does not change under
	 * it.
	 */
	public List<AMFPacket> getPlayPackets() 
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		return packets.get();
	}
	
	/**
	 * Builds the next published list. It copies the current one and appends newly released
	 * packets: sorter output, numbered from outSeq, or pendingPackets. It then trims, snapshots
	 * the received timecodes and installs the list. Afterwards it optionally wakes the notifier
	 * and updates timecodeOffset.
	 */
	private final void flushPackets(long abstc, boolean isData,long now)
	{
		List al = new ArrayList();
		al.addAll(packets.get());
		int pc = 0;
		
		if (packetSorterEnabled)
		{
			List sorted = packetSorter.getPackets(now,sorterWindow);
			AMFPacket lkf = null;
			Iterator ss = sorted.iterator();
			while(ss.hasNext())
			{
				AMFPacket p = (AMFPacket)ss.next();
				outSeq++;
				p.setSeq(outSeq);
				if (FLVUtils.isVideoKeyFrame(p))
					lkf = p;
				al.add(p);
				pc++;
			}
			// With the sorter, lastKeyFrame becomes the last key frame among the packets released
			// in this flush, if any.
			if (lkf != null)
				lastKeyFrame.set(lkf);
		}
		else
		{
			al.addAll(pendingPackets);
			pc = pendingPackets.size();
			pendingPackets.clear();
			if(pendingKeyFrame != null)
			{
				lastKeyFrame.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}
		
		trim(al);
		int ps = al.size();
		lastFlushAudioTC = lastRecvAudioTC;
		lastFlushVideoTC = lastRecvVideoTC;
		lastFlushDataTC = lastRecvDataTC;
		packets.set(al);
		
		if (notifyThreaded)
			queueNotify();

		long timecodeOffset = 0;
		// The first flush fixes the base. Later, offset = (now - base time) - (max timecode - base
		// timecode). For example, a base of 10000 ms with timecode 0, then now 12000 with max
		// 1900, gives 2000 - 1900 = 100.
		if (this.flushBaseTime == -1)
		{
			this.flushBaseTime = now;
			flushBaseTimecode = flushMaxTimecode;
		}
		else
			timecodeOffset = (now-this.flushBaseTime-(flushMaxTimecode-flushBaseTimecode));

		this.timecodeOffset = timecodeOffset;
		
		if (timecodeDebug!=null)
		{
			long lastSeq = 0;
			int plz = al.size();
			if (al.size() > 0)
			{
				AMFPacket lp = (AMFPacket)al.get(plz-1);	
				lastSeq = lp.getSeq();
			}
			
			long eld = 0;
			if (timecodeDebug.lastRtTime >= 0)
				eld = now - timecodeDebug.lastRtTime;
			timecodeDebug.lastRtTime = now;
			
			String msg = Base64.subSequence("", 447 / 71)+stream.getContextStr()+FileChunk.concat(17 * 35, "")+this.notifyThreaded+FileChunk.concat(114 - 92, "")+pc+FileChunk.concat(-34 - 21, "")+ps+FileChunk.concat(-5 - 4, "")+timecodeOffset+FileChunk.concat(45 * 43, "")+now+""+eld+FileChunk.concat(122 + 18, "")+lastSeq;
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(msg);
			else
				WMSLoggerFactory.getLogger(null).info(msg);
		}				
	}
	
	/**
	 * Decides whether to flush and runs the flush under flushLock. Data and forced calls flush at
	 * once. Audio and video calls first raise flushMaxTimecode, then flush when media time or wall
	 * time has advanced flushInterval past the last flush. For example, with interval 50 and a
	 * last flush at timecode 1000, a max of 1040 waits, and a max of 1050 flushes.
	 */
	private final void flushIfDue(long abstc, boolean isData)
	{
		boolean dueFlush = isData;
		long now = System.currentTimeMillis();
		synchronized(flushLock)
		{
			if (!dueFlush)
			{
				flushMaxTimecode = abstc>flushMaxTimecode?abstc:flushMaxTimecode;
				// On the first check both reference points start at the current values, so that
				// check flushes only when flushInterval is 0 or less.
				lastFlushTimecode = lastFlushTimecode==-1?flushMaxTimecode:lastFlushTimecode;
				
				currentRtTime = now;
				lastFlushRtTimecode = lastFlushRtTimecode==-1?currentRtTime:lastFlushRtTimecode;

				dueFlush = flushMaxTimecode >= (lastFlushTimecode+flushInterval) || currentRtTime >= (lastFlushRtTimecode+flushInterval);
				
				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -29 + 81)+stream.getContextStr()+FileChunk.concat(984 / 166, "")+dueFlush+""+notifyThreaded+""+flushInterval+Base64.subSequence("", 354 / 54)+flushMaxTimecode+""+(lastFlushTimecode+flushInterval)+FileChunk.concat(800 / 124, "")+currentRtTime+""+(lastFlushRtTimecode+flushInterval));
				
				if (dueFlush)
				{
					lastFlushTimecode = flushMaxTimecode;
					lastFlushRtTimecode = currentRtTime;
				}
			}
			
			if (dueFlush)
				flushPackets(abstc, isData,now);
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}
	
	/**
	 * Trims the list to the latency window. The first pass drops front packets older than the
	 * newest timecode minus maxLatency. For example, with the newest at 20000 and maxLatency 8000,
	 * packets before 12000 are dropped. It stops at the first packet in range, so older packets
	 * further back survive until a later pass. The configuration maps are also pruned here.
	 */
	public void trim(List<AMFPacket> plist)
	{
		int l = plist.size();
		if (l == 0)
			return;
		
		int removed = 0;
		
		// get earliest timecode to keep
		long et = plist.get(l-1).getAbsTimecode() - maxLatency;

		// remove expired packets from front of list
		while(l > 0 && plist.get(0).getAbsTimecode() < et)
		{
			plist.remove(0);
			l--;
			removed++;
		}
		
		if (removed==0)
			untrimmedCount ++;
		else
		{
			untrimmedCount = 0;
			trimmed = true;
		}
		
		// after three flushes without trimming, drop everything up to the last expired packet and cap the packet count
		if (untrimmedCount >= 3 && l > 0)
		{
			// get last expired packet position
			int pos = l - 1;
			while(pos >= 0 && plist.get(pos).getAbsTimecode() >= et)
				pos--;
			
			removed = 0;
			for(int pos2=0;pos2<=pos;pos2++)
			{
				plist.remove(0);
				l--;
				removed++;		
			}
			
			if (maxPacketsPerSecond > 0)
			{
				int packetCountLimit = (maxPacketsPerSecond*maxLatency)/1000;
				if (l > packetCountLimit)	
				{
					while(l > packetCountLimit)
					{
						plist.remove(0);
						l--;
						removed++;
					}
				}
			}
			
			untrimmedCount = 0;
		}
		
		
		
		// With more than 10 audio configurations, keys older than the first kept packet are
		// counted and all but the last two are removed. For example, 9 old keys lead to 7
		// removals, so the configuration in force at the list start is still found.
		if (audioConfigCount > 10)
		{
			try
			{
				if (plist.size() > 0)				        		
				{
					long first = plist.get(0).getAbsTimecode();        				
					int cc = 0;
					synchronized(audioCodecConfigs)
					{
						Iterator<Long> i = audioCodecConfigs.keySet().iterator();
						while(i.hasNext())
						{
							Long key = i.next();
							if (key < first)
								cc++;
							else
								break;        								
						}
						cc -= 2;
						int rc=0;
						while(rc<cc)
						{
							Long firstKey = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(firstKey);
							if (audioCodecConfigs.size() <= 0)
								break;
							rc++;        								
						}        				        				
						audioConfigCount = audioCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 41 * 47)+e.toString());
			}				
		}

		// Same pruning for video configurations, so getVideoCodecConfigPacket can still serve the
		// oldest packets in the list.
		if (videoConfigCount > 10)
		{
			try
			{
				if (plist.size() > 0)				        		
				{
					long first = plist.get(0).getAbsTimecode();        				
					int cc = 0;
					synchronized(videoCodecConfigs)
					{
						Iterator<Long> i = videoCodecConfigs.keySet().iterator();
						while(i.hasNext())
						{
							Long key = i.next();
							if (key < first)
								cc++;
							else
								break;        								
						}
						cc -= 2;
						int rc=0;
						while(rc<cc)
						{
							Long firstKey = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(firstKey);
							if (videoCodecConfigs.size() <= 0)
								break;
							rc++;        								
						}        				        				
						videoConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.concat(510 / 94, "")+e.toString());
			}
		}
				
	}
	
	/**
	 * The no-argument form does nothing; trimming happens only inside flushPackets.
	 */
	public void trim() 
	{
	}
	
	public int getMaximumLiveLatency() 
	{
		return maxLatency;
	}

	public void setMaximumLiveLatency(int maxLatency) 
	{
		this.maxLatency = maxLatency;
	}

	/**
	 * @return the src
	 */
	public int getSrc() 
	{
		return src;
	}

	/**
	 * @param src the src to set
	 */
	public void setSrc(int src) 
	{
		this.src = src;
	}
	
	/**
	 * Sends shutdown to the transcoder runner, or queues it as type 5 while delaying. The
	 * packetizer and DVR runners are not told.
	 */
	public void shutdown()
	{
		boolean notify = true;
		if (delaying)
		{
			if (stream.getName().length()<=0 && delayedCalls.size() <= 100)
			{
				addDelayedCall(new PacketizerDelayHolder(5));
				notify = false;
			}
			else
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 50 - 32)+stream.getContextStr()+FileChunk.concat(-4 - 58, ""));
				
		    	if (delayedCalls.size() > 0)
		    	{
		    		initPacketizers();
		    		runDelayedCalls();
		    	}
				delaying = false;
			}
		}
		
		if (notify)
		{
			if (transcoderRunner!=null)
				transcoderRunner.shutdown();
		}
	}
	
    /**
     * Passes close to the transcoder runner, or queues it as type 4. It then force-flushes pending
     * packets and clears the lists, configurations, counters and timing state. Unlike
     * resetTimecodes it also restarts packetSeq and outSeq. It does not reset the runners, the
     * sorter, the codec IDs or the one-time codec info flags.
     */
    public void close()
    {
		boolean notify = true;
		if (delaying)
		{
			if (stream.getName().length()<=0 && delayedCalls.size() <= 100)
			{
				addDelayedCall(new PacketizerDelayHolder(4));
				notify = false;
			}
			else
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(126 + 84, "")+stream.getContextStr()+Base64.subSequence("", 78 - 2));
				
		    	if (delayedCalls.size() > 0)
		    	{
		    		initPacketizers();
		    		runDelayedCalls();
		    	}
				delaying = false;
			}
		}
		
		if (notify)
		{
			if (transcoderRunner!=null)
				transcoderRunner.close();
		}

    	flushIfDue(0, true);
		packets.set(new ArrayList());
		pendingPlayPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
        videoCodecConfigs.clear();
        videoConfigCount = 0;
        videoCodecConfigPacket.set(null);
        audioCodecConfigs.clear();
        audioConfigCount = 0;
        audioCodecConfigPacket.set(null);
    	pendingKeyFrame = null;
		pendingPackets.clear();
		packetSeq = 0;
		outSeq = 0;
    	lastRecvAudioTC = -1;
    	lastRecvVideoTC = -1;
    	lastRecvDataTC = -1;
    	lastSentAudioTC = -1;
    	lastSentVideoTC = -1;
    	lastSentDataTC = -1;
    	lastFlushAudioTC = -1;
    	lastFlushVideoTC = -1;
    	lastFlushDataTC = -1;
		videoSuppressed = false;
		videoResume = false;
		flushBaseTime = -1;
		flushBaseTimecode = -1;
    	lastFlushTime = -1;
    	lastDebugTime = -1;
    	flushMaxTimecode = -1;
    	lastFlushTimecode = -1;
    	timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
    	untrimmedCount = 0;
    	trimmed = false;
		if (timecodeDebug!=null)
			timecodeDebug = new PacketTimecodeDebug();
    }
    
    public long getMaxTimecode()
    {
    	return maxTimecode.get();
    }
    
    public long getTimecodeOffset()
    {
    	return timecodeOffset;
    }
    
	/**
	 * Publishes the largest received timecode across the three types, clamped at 0, as a global
	 * log value, and only when no such value is set yet.
	 */
	public void updateLoggingValues()
	{
		long ft = Math.max(lastRecvAudioTC,Math.max(lastRecvVideoTC,lastRecvDataTC));
		if (ft < 0)
			ft = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.concat(1438 / 218, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -54 - 10),new Long(ft));
	}
	
	public long getLastReceivedAudioTC()
	{
		return lastRecvAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastRecvVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastRecvDataTC;
	}

	public long getLastSentAudioTC() {
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC() {
		return lastSentVideoTC;
	}

	public long getLastSentDataTC() {
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC() {
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC() {
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC() {
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode() {
		return lastFlushTimecode;
	}
	
	public long getLastFlushRTTimecode()
	{
		return lastFlushRtTimecode;
	}

	public long getLastFlushTime() {
		return lastFlushTime;
	}
	
	/**
	 * Per-stream state for timecode debug logging. The wall time and timecode pairs are the
	 * baseline from the first 30 packets of each type, and lastRtTime is the previous flush's wall
	 * time.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoTimecode = -1;
		int videoCount = 0;
		
		long audioWallTime = -1;
		long audioTimecode = -1;
		int audioCount = 0;
		
		long lastRtTime = -1;
	}
	
	/**
	 * One queued runner call. type selects the action in runDelayedCalls, and only metadata calls
	 * use the timecode and isData values.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean isData = false;
		
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}
		
		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
		
		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean isData)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.isData = isData;
		}
	}
	
	/**
	 * Finds the audio configuration in force at tc: an exact key, otherwise the latest key before
	 * tc, otherwise the earliest stored key. For example, with keys 1000 and 5000, tc 5000 gives
	 * 5000, tc 3000 gives 1000 and tc 500 gives 1000. A null entry yields null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		AMFPacket amfPacket = null;
		Long tstampKey = new Long(tc);
		synchronized(audioCodecConfigs)
		{
	        if (audioCodecConfigs.size() > 0)
	        {
		        SortedMap<Long, AMFPacket> submap = audioCodecConfigs.tailMap(tstampKey);
		        Long ltc;
		        if (submap.size() > 0 && (ltc = submap.firstKey()).longValue()==tc)
		        	amfPacket = submap.get(ltc);
		        else
		        {
		        	submap = audioCodecConfigs.headMap(tstampKey);
		        	if (submap.size() > 0)
		        	{
		        		amfPacket = submap.get(submap.lastKey());
		        	}
		        	else
		        		amfPacket = audioCodecConfigs.get(audioCodecConfigs.firstKey());
		        }
	        }
		}
		return amfPacket;
	}
	
	/**
	 * Stores the packet at its timecode, replacing any entry at the same timecode, and makes it
	 * the current configuration.
	 */
	public void addAudioCodecConfigPacket(long tc,AMFPacket amfPacket)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(tc),amfPacket);
			audioCodecConfigPacket.set(amfPacket);
			audioConfigCount = audioCodecConfigs.size();
		}
	}
	
	/**
	 * Reads the NAL length size from the H.264 configuration in force at tc. It defaults to 4 when
	 * no usable configuration is stored.
	 */
	public int getNALUnitSizeLength(long tc)
	{
		int nalUnitLen = 4;
		AMFPacket amfPacket = getVideoCodecConfigPacket(tc);
		if (amfPacket != null)
		{
			byte[] videoData = amfPacket.getData();
			int completeLength = amfPacket.getSize();
			if (videoData != null && completeLength > 5)
			{
				H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(videoData,5);
				if (h264Config != null)
				{
					nalUnitLen = h264Config.nalUnitLen;
				}
			}
		}
		return nalUnitLen;
	}
	
	/**
	 * Same lookup rules as getAudioCodecConfigPacket, applied to the video configuration map.
	 */
	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		AMFPacket amfPacket = null;
		Long tstampKey = new Long(tc);
		synchronized(videoCodecConfigs)
		{
	        if (videoCodecConfigs.size() > 0)
	        {
		        SortedMap<Long, AMFPacket> submap = videoCodecConfigs.tailMap(tstampKey);
		        Long ltc;
		        if (submap.size() > 0 && (ltc = submap.firstKey()).longValue()==tc)
		        	amfPacket = submap.get(ltc);
		        else
		        {
		        	submap = videoCodecConfigs.headMap(tstampKey);
		        	if (submap.size() > 0)
		        	{
		        		amfPacket = submap.get(submap.lastKey());
		        	}
		        	else
		        		amfPacket = videoCodecConfigs.get(videoCodecConfigs.firstKey());
		        }
	        }
		}
		return amfPacket;
	}
	
	public void addVideoCodecConfigPacket(long tc,AMFPacket amfPacket)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(tc),amfPacket);
			videoCodecConfigPacket.set(amfPacket);
			videoConfigCount = videoCodecConfigs.size();
		}
	}
	
	/**
	 * Adds the stored merged metadata packet, if any, to a starting stream's media list.
	 */
	public void onStreamStart(List mediaList, long timecode)
	{
		AMFPacket amfPacket = this.metadataPacket.get();
		if (amfPacket != null)
			mediaList.add(amfPacket);
	}
	
	/**
	 * Forces a flush only when pendingPackets holds something. With the sorter enabled that list
	 * stays empty, so this call then does nothing.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
			flushIfDue(0,true);
	}
	
	/**
	 * Looks up an existing packetizer for this stream name; passing false means none is created.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerId)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(),packetizerId,false);
	}
	
	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	/**
	 * Audio is ready once a codec ID is known. For AAC (10), at least one configuration map entry
	 * is also required. Video works the same way, with H.264 (7) requiring an entry. A null marker
	 * entry counts toward the size.
	 */
	public boolean isPublishStreamReady(boolean audioReq, boolean videoReq)
	{
		boolean isReady = true;
		
		if (audioReq)
		{
			boolean hasAudioCodec = false;
			int ac = getAudioCodecId();
			if (ac != -1)
			{
				hasAudioCodec = true;
				
				if (ac == 10)
				{
					int audioConfigSize = 0;
					synchronized(audioCodecConfigs)
					{
						audioConfigSize = audioCodecConfigs.size();
					}
					
					if(audioConfigSize <= 0)
						hasAudioCodec = false;
				}
			}
			
			if (!hasAudioCodec)
				isReady = false;
		}
		
		if (videoReq)
		{
			boolean hasVideoCodec = false;
			int vc = getVideoCodecId();
			if (vc != -1)
			{
				hasVideoCodec = true;
				
				if (vc == 7)
				{
					int videoConfigSize = 0;
					synchronized(videoCodecConfigs)
					{
						videoConfigSize = videoCodecConfigs.size();
					}
					
					if(videoConfigSize <= 0)
						hasVideoCodec = false;
				}
			}
			
			if (!hasVideoCodec)
				isReady = false;
		}
		
		return isReady;
	}

	
	public int getMaximumPacketsPerSecond() {
		return maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond) {
		this.maxPacketsPerSecond = maxPacketsPerSecond;
	}
	
	/**
	 * Pooled task that, for each queued token, idles every play client of this stream name and
	 * every RTP session playing the same name. It stays on the pool thread until the queue is
	 * empty.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream ms)
		{
			stream = ms;
			appInstance = stream.getStreams().getAppInstance();
		}
		
		public void run()
		{
			// The queue lock covers only the take-or-finish step. Setting processingCompleted
			// under that lock pairs with queueNotify, so a token added just as the run ends still
			// causes a new submission.
			while(true)
			{
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
					
					notifyQueue.remove(0);
				}
				
				// Play streams are looked up again for each token, so clients that joined since
				// the last pass are included.
				List playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					Iterator iPlayStreams = playStreams.iterator();
					while(iPlayStreams.hasNext())
					{
						IMediaStream playStream = (IMediaStream)iPlayStreams.next();
						Client client = (Client)playStream.getClient();
						client.doIdle();
					}
				}
		        
				List rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String streamName = stream.getName();
					Iterator<RTPSession> rtpIterator = rtpSessions.iterator(); 
					while(rtpIterator.hasNext())
					{
						RTPSession rtpSession = rtpIterator.next();
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream!=null && rtpStream.isModePlay())
						{
							String liveStreamName = rtpStream.getStreamName();
							if (liveStreamName != null && liveStreamName.equals(streamName))
								rtpSession.doIdle();
						}
					}
				}
			}
		}	
	}

}
