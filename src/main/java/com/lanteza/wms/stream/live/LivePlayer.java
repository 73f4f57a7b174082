/*
 * Feeds one player from a live source stream. Each play call takes the packets newer than the last
 * sequence number sent from the source's play buffer, rebases their timecodes to the first packet
 * sent, and writes them to the client output through the given AMF channel objects and per-type
 * counters. A LiveTracker stored with the client writer after each pass lets the next pass
 * estimate how far the client lags, and that lag picks a video frame filter and whether audio is
 * dropped. The first sent packet brings play-start notices, metadata and codec config, and can
 * start further back at a key frame (instant-on). A pending LivePlayerSwitch is prepared across
 * passes and applied in playAll once its target timecode is reached, while playLen 0 sends a
 * single key frame instead; buffer walks and state changes run under the shared lock, and the
 * reset methods restore the initial state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer {

	/**
	 * Source of LiveTracker sequence numbers; each new tracker takes the next value, so trackers
	 * made after a reset can be told apart from older ones through trackerStartSeq.
	 */
	protected long trackerSeqSource = 0;

	/**
	 * The play wrapper this player serves; its parent supplies the client, name, buffer time and
	 * notices used throughout.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer handed to every packet write, kept at least as large as the send chunk size
	 * by checkWorkBuffer.
	 */
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;

	/**
	 * Sequence number of the last packet taken from the source buffer; the next pass starts at
	 * lastSeq - firstSeq + 1, and -1 starts from the buffer head unless instant-on chooses
	 * otherwise.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent, the zero point for every later
	 * compositionOffset; forced to 0 when sendOriginalTimecodes is set, so timecodes pass through
	 * unchanged.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * Stays true until the first packet after a start or reset goes out; while set, the send path
	 * emits metadata, codec config and the start key frame, and the buffer-fill and instant-on
	 * logic apply.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	/**
	 * True while a play start has been sent without a matching stop; the next play start closes
	 * the open one first.
	 */
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While true, video packets are skipped until a key frame arrives; set by resets, sequence
	 * gaps, video reception turning on and filter levels 0 or 1.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Video frame filter bit mask from the previous pass, tested by testVideoFrame: 7 sends all
	 * frames, 3 drops disposable ones, 1 sends key frames only, 0 sends no video.
	 */
	protected int lastTCFilter = 7;
	/**
	 * Tracker written at the end of the last pass that sent packets; its lastTC is the newest
	 * timecode handed to the client and is compared with the predicted client position to measure
	 * lag.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span from the instant-on start packet to the newest packet, subtracted from the lag so the
	 * deliberate starting backlog is not counted as falling behind.
	 */
	protected long trackerBufferTime = 0;
	protected long trackerStartSeq = -1;

	protected boolean sendStreamNotFound = true;

	/**
	 * Before the first key frame, holds sending until the buffer spans the fill target or the wait
	 * times out.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;

	/**
	 * Upper bound on the buffer-fill target, which is the smaller of this and the stream's buffer
	 * time.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;

	/**
	 * Lets the first pass after a start begin further back in the buffer, at a packet older than
	 * the buffer time, instead of at lastSeq.
	 */
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;

	/**
	 * Lag thresholds compared with currentDelta in playAllInternal: above the D value disposable
	 * frames are dropped, above P only key frames pass, above K no video passes, and above the
	 * audio value audio is dropped as well.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;

	/**
	 * Receive settings seen at the previous pass; a change after the first key frame triggers a
	 * key frame wait or an audio seek notice with an empty audio packet.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	/**
	 * Set by setName; playLen 0 selects keyframe-only play and a positive playLen ends play once a
	 * packet's offset reaches it.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;

	/**
	 * Once true every play pass returns 0 until a reset; bufferEmptyOnce records that an empty
	 * buffer has been seen, which limits instant-on.
	 */
	protected boolean playlistEnd = false;
	protected boolean bufferEmptyOnce = false;

	/**
	 * Guards buffer walks and player state; replaceable through setLock so several objects can
	 * share one monitor.
	 */
	protected Object lock = new Object();

	/**
	 * Pending switch set by switchName and cleared by playAll or a reset; switchName writes it
	 * without taking the lock.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	/**
	 * When true, firstPacketTC is 0, so packets keep their absolute timecodes on output.
	 */
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts every packet written through packetOutput; startPacketsSent records its
	 * value when a pass begins, so equality means nothing has been written in this pass yet and a
	 * burst start is due.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Passed to StreamUtils.packetOutput with every packet; recalculated from the average packet
	 * size once enough samples exist.
	 */
	protected boolean referenceWrite = true;

	/**
	 * Ring of the last eight sent packet sizes; avgPacketSizeTotal holds their sum and
	 * avgPacketSizeCount the number ever added, whose remainder by 8 picks the slot to overwrite.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	/**
	 * Average packet size at or above which referenceWrite is switched on; a value of 0 or less
	 * leaves referenceWrite at its configured value.
	 */
	protected int referenceWritePacketSizeThreshold = 500;

	/**
	 * When false, isBurstCapable is never re-evaluated and keeps its current value.
	 */
	private boolean burstCheckEnabled=true;

	public LivePlayer(IMediaStreamPlay streamPlay)
	{
		this.stream = streamPlay;
	}
	

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * True only when the stream has a client and that client's version test returns a non-negative
	 * result; seek start and end markers are written around key frames only when this holds.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}

	/**
	 * Same client test as isEnhancedSeekCapable; the result decides whether sendBurstStart and
	 * sendBurstEnd write anything.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}

	/**
	 * Writes the stream's burst-start bytes ahead of the first packet of a pass; a failing write
	 * is ignored and the packet write still proceeds.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] bytes = stream.getBurstStartStop(true);
			try
			{
				out.write(bytes);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Writes the burst-end bytes after a pass that sent at least one packet; write errors are
	 * ignored as in sendBurstStart.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] bytes = stream.getBurstStartStop(false);
			try
			{
				out.write(bytes);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Every packet write in this class goes through here, so the first packet of a pass, found by
	 * startPacketsSent still equal to packetsSent, is preceded by a burst start; the current
	 * referenceWrite value goes down with each packet.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket reqPacket, long offset, AMFObj amfObj, byte[] workBuffer, int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);
		
		packetsSent++;
		
		return StreamUtils.packetOutput(out, stream, reqPacket, offset, amfObj, workBuffer, sendChunkSize, referenceWrite);
	}

	/**
	 * Writes a full switch sequence to selectedStream at one timecode: an empty audio packet, an
	 * AVC end-of-sequence when prevByte1's codec id is 7, a play status and play start, another
	 * empty audio packet, the optional data message with the NALU packet, then the key frame with
	 * end-of-sequence and optional seek markers, followed by the optional video frame. Audio and
	 * video writes update trackCount slots 0 to 3; the return value is the total bytes written.
	 */
	protected int doSwitch(IMediaStream selectedStream, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] trackCount, long currentTC, byte prevByte1,
			AMFPacket reqPacketAVCNALU, AMFPacket reqPacketVideoFrame, AMFPacket reqPacketKeyFrame)
	{
		int out_len = 0;

		int sendChunkSize = ((Client) selectedStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		AMFPacket audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, selectedStream.getSrc(), 0);
		if (audioPacket != null)
		{
			// count audio packet
			trackCount[0] += 0;
			trackCount[1]++;

			// send packet
			out_len += packetOutput(out, selectedStream, audioPacket, currentTC, amfAudioObj, workBuffer, sendChunkSize);
			amfAudioObj.setNew(true);
		}

		AMFPacket reqPacket = null;
		// The low nibble of an FLV video tag's first byte is the codec id and 7 is AVC; only AVC
		// gets the five-byte end-of-sequence packet built here.
		if ((prevByte1 & 0xF) == 7)
		{
			reqPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, selectedStream.getSrc(), 5);
			if (reqPacket != null)
			{
				byte bufVideoHeader[] = new byte[5];
				// Adding 0x10 puts frame type 1 (key frame) in the high nibble beside the codec
				// id, so for AVC this byte is 0x17.
				bufVideoHeader[0] = (byte) (0x10 + (byte) (prevByte1 & 0xF));
				bufVideoHeader[1] = 0x02; // end of sequence
				bufVideoHeader[2] = 0x00; // offset
				bufVideoHeader[3] = 0x00; // offset
				bufVideoHeader[4] = 0x00; // offset
				reqPacket.addData(bufVideoHeader, 0, bufVideoHeader.length);
			}
		}
		if (reqPacket != null)
		{
			trackCount[2] += reqPacket.getSize();
			trackCount[3]++;
			out_len += packetOutput(out, selectedStream, reqPacket, currentTC, amfVideoObj, workBuffer, sendChunkSize);
			amfVideoObj.setNew(true);
		}

		// send playStatus
		out_len += selectedStream.sendPlayStatus(out, currentTC, 1, 0, 0);

		// send playStart
		out_len += selectedStream.sendPlayStart(out, selectedStream.getName(), true, true, currentTC, null);

		if (audioPacket != null)
		{
			// count audio packet
			trackCount[0] += 0;
			trackCount[1]++;

			// send packet
			out_len += packetOutput(out, selectedStream, audioPacket, currentTC, amfAudioObj, workBuffer, sendChunkSize);
			amfAudioObj.setNew(true);
		}

		if (reqPacketAVCNALU != null)
		{
			ResponseFunction respFun = null;
			AMFDataObj obj = null;
			respFun = new ResponseFunction(selectedStream.getClient(), selectedStream.getRespAMFDataObj());
			respFun.createSeekMessage(FileChunk.concat(279 / 64, ""));
			respFun.setSrc(selectedStream.getSrc());
			respFun.setType(IVHost.CONTENTTYPE_DATA);
			respFun.setTimecode(currentTC);

			obj = new AMFDataObj();
			obj.put(FileChunk.concat(53 * 29, ""), new AMFDataItem(Base64.subSequence("", 13 + 29)));
			respFun.addBody(obj);

			out_len += respFun.write(out, true, sendChunkSize);

			out_len += packetOutput(out, selectedStream, reqPacketAVCNALU, currentTC, amfDataObj, workBuffer, sendChunkSize);
		}

		if (reqPacketKeyFrame != null)
		{
			byte prevByte1B = (byte) reqPacketKeyFrame.getFirstByte();
			reqPacket = null;
			if ((prevByte1B & 0xF) == 7)
			{
				reqPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, selectedStream.getSrc(), 5);
				if (reqPacket != null)
				{
					byte bufVideoHeader[] = new byte[5];
					bufVideoHeader[0] = (byte) (0x10 + (byte) (prevByte1B & 0xF));
					bufVideoHeader[1] = 0x02; // end of sequence
					bufVideoHeader[2] = 0x00; // offset
					bufVideoHeader[3] = 0x00; // offset
					bufVideoHeader[4] = 0x00; // offset
					reqPacket.addData(bufVideoHeader, 0, bufVideoHeader.length);
				}
			}

			// The seek start marker goes before the key frame and the end marker after it, and
			// both are written only when an end-of-sequence packet was also built.
			if (isEnhancedSeekCapable && reqPacket != null)
			{
				AMFPacket enhancedSeekPacket = getEnhanceSeekPacket(selectedStream, prevByte1B, true);
				out_len += packetOutput(out, selectedStream, enhancedSeekPacket, currentTC, amfVideoObj, workBuffer, sendChunkSize);
			}

			if (reqPacket != null)
			{
				trackCount[2] += reqPacket.getSize();
				trackCount[3]++;
				out_len += packetOutput(out, selectedStream, reqPacket, currentTC, amfVideoObj, workBuffer, sendChunkSize);
			}

			trackCount[2] += reqPacketKeyFrame.getSize();
			trackCount[3]++;
			out_len += packetOutput(out, selectedStream, reqPacketKeyFrame, currentTC, amfVideoObj, workBuffer, sendChunkSize);

			if (isEnhancedSeekCapable && reqPacket != null)
			{
				AMFPacket enhancedSeekPacket = getEnhanceSeekPacket(selectedStream, prevByte1B, false);
				out_len += packetOutput(out, selectedStream, enhancedSeekPacket, currentTC, amfVideoObj, workBuffer, sendChunkSize);
			}

			if (reqPacketVideoFrame != null)
			{
				out_len += packetOutput(out, selectedStream, reqPacketVideoFrame, currentTC, amfVideoObj, workBuffer, sendChunkSize);
			}
		}

		return out_len;
	}

	/**
	 * Reads tuning values from the parent stream's properties, each lookup keeping the field's
	 * current value as its default when the property is absent.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.subSequence("", -19 - -13), disableLowBandwidthThrottling);

			instantOn = props.getPropertyBoolean(Base64.subSequence("", 549 / 144), instantOn);
			instantOnBufferTime = props.getPropertyInt(FileChunk.concat(63 - 60, ""), instantOnBufferTime);

			waitForBufferFill = props.getPropertyBoolean(FileChunk.concat(17 + 77, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.subSequence("", 805 / 139), waitForBufferKeyFrame);

			behindDropDFrames = props.getPropertyInt(Base64.subSequence("", 42 - -36), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.concat(18 - 12, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(Base64.subSequence("", 17 * 7), behindDropKFrames);
			// Audio dropping defaults to the configured key-frame threshold, so unless its own
			// property is set, audio is dropped at the same lag at which all video is dropped.
			behindDropAudio = behindDropKFrames;

			behindDropAudio = props.getPropertyInt(Base64.subSequence("", 802 / 121), behindDropAudio);

			maximumLiveLatency = props.getPropertyInt(Base64.subSequence("", 59 * 57), maximumLiveLatency);

			sendOriginalTimecodes = props.getPropertyBoolean(FileChunk.concat(684 / 186, ""), sendOriginalTimecodes);
			
			referenceWritePacketSizeThreshold = props.getPropertyInt(FileChunk.concat(-21 - 20, ""), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(Base64.subSequence("", 477 / 111), referenceWrite);	

			burstCheckEnabled = props.getPropertyBoolean(Base64.subSequence("", 94 - 47),burstCheckEnabled);

			// Packet timecode tracing is switched on either by its own property or whenever debug
			// logging is enabled for this class.
			boolean enablePacketTimecodeDebug = props.getPropertyBoolean(Base64.subSequence("", 149 / 34), false);
			if (enablePacketTimecodeDebug || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Maps the FLV frame type in bits 4-5 to a bit position and tests it in the filter mask: key
	 * frame (type 1) tests bit 0, inter frame (2) bit 1, disposable frame (3) bit 2. Example: byte
	 * 0x27 gives (0x20 >> 4) - 1 = 1, so filter 3 (binary 011) sends it and filter 1 drops it.
	 */
	protected boolean testVideoFrame(int testVal, int sourceVal)
	{
		int frameType = ((sourceVal & 0x30) >> 4) - 1;
		return ((testVal & (1 << frameType)) != 0);
	}

	/**
	 * Grows the shared work buffer to at least the chunk size and never shrinks it, so a later
	 * smaller chunk size reuses the larger array.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean reinit = false;
		if (workBuffer == null)
		{
			reinit = true;
		}
		else if (workBuffer.length < sendChunkSize)
		{
			reinit = true;
		}
		if (reinit)
		{
			workBuffer = new byte[sendChunkSize];
		}
	}

	/**
	 * Builds a two-byte video info packet: high nibble 5 marks a command frame, the low nibble
	 * copies the codec id from prevByte1B, and the second byte is 0 for the seek start marker and
	 * 1 for the end marker. Example: AVC with isSeekStart gives bytes 0x57 0x00.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int prevByte1B, boolean isSeekStart)
	{
		final int FRAME_TYPE_INFO = 5;
		byte bufSeekHeader[];
		AMFPacket reqPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, stream.getSrc(), 2);
		bufSeekHeader = new byte[2];
		bufSeekHeader[0] = (byte) (0x10 | (FRAME_TYPE_INFO << 4) | (byte) (prevByte1B & 0xF));
		bufSeekHeader[1] = (byte) (isSeekStart ? 0 : 1);
		reqPacket.addData(bufSeekHeader, 0, bufSeekHeader.length);
		return reqPacket;
	}

	/**
	 * Keyframe-only mode: sends play start if needed, metadata, codec config, the source's last
	 * key frame, an empty audio packet and, for AVC, an end-of-sequence, then play status and play
	 * stop, and sets playlistEnd so later calls return 0 until a reset. While the source has no
	 * key frame nothing is sent and the next call tries again.
	 */
	protected int playKeyFrame(IMediaStream playerStream, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] trackCount)
	{
		int out_len = 0;
		AMFPacket reqPacket = null;
		if (!stream.getParent().isOpen())
			return out_len;

		if (playlistEnd)
			return out_len;
		
		// Marks the start of this pass for the burst start and end bookkeeping in packetOutput.
		startPacketsSent = packetsSent;

		synchronized (lock) // ensure we lock changes to stream
		{
			int sendChunkSize = ((Client) stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(sendChunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
			if(burstCheckEnabled)
				isBurstCapable = isBurstCapable(stream.getParent());

			int firstPacketTime = -1; 

			AMFPacket lastKeyFrame = getLastKeyFrame(playerStream);

			if (lastKeyFrame != null)
			{
				long currentTC = 0;
				
				int prevCodecIdV = FLVUtils.getVideoCodec(lastKeyFrame.getFirstByte());
				
				// When sendPlayStop is still set, an earlier start is closed before the new play
				// start; the flag is set again afterwards and cleared once the stop below goes
				// out.
				if (!sentPlayStart)
				{
					// send a stop to finish any previously added play items
					if (sendPlayStop)
					{
						out_len += stream.getParent().sendPlayStop(out, currentTC, stream.getParent().getName());
						sendPlayStop = false;
					}

					// send playstart
					out_len += stream.getParent().sendLivePlayStart(out, stream.getParent().getName(), currentTC, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					
					stream.getParent().setSendPlayStopLogEvent(true);
					
		    		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 31 + 83), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.concat(-32 - -37, ""), "", 200, stream.getParent().getName());

					stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);

					amfDataObj.setNew(true);
					amfAudioObj.setNew(true);
					amfVideoObj.setNew(true);
				}

				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaProvider = playerStream.getMetaDataProvider();
					if (metaProvider != null)
					{
						List<AMFPacket> metadataList = new ArrayList<AMFPacket>();
						metaProvider.onStreamStart(metadataList, 0);
						if (metadataList.size() > 0)
						{
							ResponseFunction respFun = null;
							AMFDataObj obj = null;
							respFun = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
							respFun.createSeekMessage(Base64.subSequence("", 14 - -42));
							respFun.setSrc(stream.getParent().getSrc());
							respFun.setType(IVHost.CONTENTTYPE_DATA);
							respFun.setTimecode(currentTC);

							obj = new AMFDataObj();
							obj.put(FileChunk.concat(1030 / 252, ""), new AMFDataItem(Base64.subSequence("", 1063 / 160)));
							respFun.addBody(obj);

							out_len += respFun.write(out, true, sendChunkSize);

							for (AMFPacket metadataPacket : metadataList)
							{
								out_len += packetOutput(out, stream.getParent(), metadataPacket, currentTC, amfDataObj, workBuffer, sendChunkSize);
							}
						}
					}

					// Send codec config
					boolean sentVideoConfig = false;
					if (sendFirstVideoFrame)
					{
						reqPacket = playerStream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
						if (reqPacket != null)
						{
							out_len += packetOutput(out, stream.getParent(), reqPacket, currentTC, amfVideoObj, workBuffer, sendChunkSize);
						}
						sendFirstVideoFrame = false;
						sentVideoConfig = true;
					}

					// Seek start and end markers bracket the key frame only when codec config was
					// sent in this call and the client passed the enhanced-seek test.
					if (sentVideoConfig && isEnhancedSeekCapable)
					{
						reqPacket = getEnhanceSeekPacket(stream.getParent(), lastKeyFrame.getFirstByte(), true);
						out_len += packetOutput(out, stream.getParent(), reqPacket, currentTC, amfVideoObj, workBuffer, sendChunkSize);
					}

					// Send packet
					trackCount[2] += lastKeyFrame.getSize();
					trackCount[3]++;
					out_len += packetOutput(out, stream.getParent(), lastKeyFrame, currentTC, amfVideoObj, workBuffer, sendChunkSize);

					if (sentVideoConfig && isEnhancedSeekCapable)
					{
						reqPacket = getEnhanceSeekPacket(stream.getParent(), lastKeyFrame.getFirstByte(), false);
						out_len += packetOutput(out, stream.getParent(), reqPacket, currentTC, amfVideoObj, workBuffer, sendChunkSize);
					}

					// Send empty audio packet
					reqPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, playerStream.getSrc(), 0);
					if (reqPacket != null)
					{
						// count audio packet
						trackCount[0] += 0;
						trackCount[1]++;

						// send packet
						out_len += packetOutput(out, stream.getParent(), reqPacket, currentTC, amfAudioObj, workBuffer, sendChunkSize);
						amfAudioObj.setNew(true);
					}

					// Send AVC end of sequence
					if (prevCodecIdV == 7)
					{
						reqPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, playerStream.getSrc(), 5);
						if (reqPacket != null)
						{
							// count video packet
							trackCount[2] += 5;
							trackCount[3]++;

							byte bufVideoHeader[] = new byte[5];
							bufVideoHeader[0] = (byte) (0x10 + (byte) 0x07);
							bufVideoHeader[1] = 0x02; // end of sequence
							bufVideoHeader[2] = 0x00; // offset
							bufVideoHeader[3] = 0x00; // offset
							bufVideoHeader[4] = 0x00; // offset
							reqPacket.addData(bufVideoHeader, 0, bufVideoHeader.length);
							out_len += packetOutput(out, stream.getParent(), reqPacket, currentTC, amfVideoObj, workBuffer, sendChunkSize);
						}
					}

					// The stop log event and stop action fire once: the flag raised at play start
					// is cleared here, so a later reset does not log the stop again.
					if (stream.getParent().isSendPlayStopLogEvent())
					{
						stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.concat(50 - 3, ""), "", 200, stream.getParent().getName());
						stream.getParent().notifyActionStop();
					}

					// send playStatus
					out_len += stream.getParent().sendPlayStatus(out, currentTC, 2, 0, 0);

					// send playEnd
					out_len += stream.getParent().sendPlayStop(out, currentTC, stream.getParent().getName());

					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}

				// Set whether or not a key frame was sent just now, so once a key frame exists
				// this mode writes at most once per reset.
				playlistEnd = true;
			}
		}

		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, stream.getParent());

		return out_len;
	}

	protected List getPlayPackets(IMediaStream playerStream)
	{
		return playerStream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream playerStream)
	{
		return playerStream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream playerStream)
	{
		return playerStream.getLastPacket();
	}
	
	/**
	 * Returns the newest absolute timecodes as {audio, video}, with -1 where a type is absent,
	 * scanning backwards and stopping once both are found. Example: a list ending audio 900, video
	 * 880, audio 860 gives {900, 880}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long[] priorTimecodes = new long[2];
		priorTimecodes[0] = -1;
		priorTimecodes[1] = -1;
		
		for (int reversePacketIndex = playPackets.size() - 1; reversePacketIndex >= 0; reversePacketIndex--)
		{
			AMFPacket packetLooback = playPackets.get(reversePacketIndex);
			int packetTypeLooback = packetLooback.getType();
			long timecode = packetLooback.getAbsTimecode();
			if (packetTypeLooback == IVHost.CONTENTTYPE_AUDIO)
			{
				if (priorTimecodes[0] == -1)
					priorTimecodes[0] = timecode;
			}
			else if (packetTypeLooback == IVHost.CONTENTTYPE_VIDEO)
			{
				if (priorTimecodes[1] == -1)
					priorTimecodes[1] = timecode;
			}
			if (priorTimecodes[0] >= 0 && priorTimecodes[1] >= 0)
				break;
		}		
		
		return priorTimecodes;
	}

	/**
	 * Plays the current source, then applies a switch this pass found ready: state is prepared so
	 * the new stream starts at its chosen key frame, the parent takes the new name, the player is
	 * told through switchPlay, the pending switch is cleared, and the new stream plays in the same
	 * pass. One burst start and end wrap the packets of both streams.
	 */
	protected int playAll(IMediaStream playerStream, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] trackCount)
	{
		int out_len = 0;
		
		startPacketsSent = packetsSent;

		out_len += playAllInternal(playerStream, out, amfAudioObj, amfVideoObj, amfDataObj, trackCount);

		// check if we need to switch and if so play the contents of the stream
		IMediaStream nextStream = null;
		LivePlayerSwitch live = liveSwitch.get();
		if (live != null && live.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			// These flags make the new stream's first audio and video packets carry codec config,
			// and sendPlaySwitch makes its first sent packet emit a switch notice and metadata.
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// switchVideoKeyFrameSeq is one below the key frame's seq, so the next packetIndex,
			// lastSeq - firstSeq + 1, lands on the key frame. Example: key frame seq 500 stored as
			// 499 with first buffered seq 450 gives index 50, the key frame's slot.
			lastSeq = live.switchVideoKeyFrameSeq;

			// set the new stream name
			((MediaStream) stream.getParent()).setJustName(live.getName());
			// Looked up by the parent's name, which setJustName has just changed to the switch
			// target.
			nextStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
			stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);
		}

		if (nextStream != null)
		{
			out_len += playAllInternal(nextStream, out, amfAudioObj, amfVideoObj, amfDataObj, trackCount);
		}
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, stream.getParent());

		return out_len;
	}
	
	/**
	 * One pass over a source buffer. It returns 0 at once if the parent is closed or play has
	 * ended; otherwise it waits for the buffer to fill when required, finds the next unsent packet
	 * from lastSeq, optionally rewinds for instant-on, predicts client lag to pick a frame filter,
	 * prepares any pending switch, then sends packets while updating counters, the average packet
	 * size and a new LiveTracker keyed to the parent's src.
	 */
	protected int playAllInternal(IMediaStream playerStream, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] trackCount)
	{
		int out_len = 0;

		if (!stream.getParent().isOpen())
			return out_len;

		if (playlistEnd)
			return out_len;

		// Replaced by the client's chunk size once the lock is held.
		int sendChunkSize = 1;

		long packetin=-1;
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;

		// Receive settings are copied under the parent stream's monitor, so the whole pass uses
		// one consistent set.
		synchronized (stream.getParent())
		{
			receiveAudio = stream.getParent().isReceiveAudio();
			receiveVideo = stream.getParent().isReceiveVideo();
			receiveVideoFPS = stream.getParent().getReceiveVideoFPS();
		}
		
		long currTimeMillis = System.currentTimeMillis();
		
		// With tracing on, logs the wall-clock interval since the previous pass; the first pass
		// logs 0.
		if (timecodeDebug != null)
    	{
			long deltaDebugTimecode = 0;
			if (timecodeDebug.lastPlayTime >= 0)
				deltaDebugTimecode = currTimeMillis - timecodeDebug.lastPlayTime;
			timecodeDebug.lastPlayTime = currTimeMillis;
			String str = Base64.subSequence("", 19 + 105)+stream.getParent().getContextStr()+Base64.subSequence("", 75 - 9)+deltaDebugTimecode;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(str);
			else
				WMSLoggerFactory.getLogger(null).info(str);
    	}

		synchronized (lock) // ensure we lock changes to stream
		{
			LivePlayerSwitch live = liveSwitch.get();

			List playPackets = getPlayPackets(playerStream);

			AMFPacket lastKeyFrame = playerStream.getLastKeyFrame();

			// Client capabilities are read once after each reset; a client reporting live repeater
			// capabilities forces original timecodes.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
				if(burstCheckEnabled)
					isBurstCapable = isBurstCapable(stream.getParent());

				IClient client = stream.getParent().getClient();
				if (client != null)
				{
					if (client.getLiveRepeaterCapabilities() > 0)
						sendOriginalTimecodes = true;
				}

				checkStreamProperties = false;
			}

			Client client = (Client) stream.getParent().getClient();
			sendChunkSize = client.getSendChunkSize();

			int currentFilter = 7;

			boolean dropAudio = false;
			long currentDelta = 0;

			AMFPacket lastEnhancedSeekFrame = null;
			LiveTracker currentLiveTracker = null;

			ClientWriteListener clientWriter = client.getWriteListener();
			// The tracker key joins a fixed prefix with the parent's src, so the tracker stored at
			// the end of a pass is read back under the same key by the next pass.
			String key = FileChunk.concat(3 * 43, "") + stream.getParent().getSrc();

			int packetSize = playPackets.size();
			// The label lets the buffer-fill checks leave this block with break, skipping all
			// sending while leaving lastSeq unchanged.
			bufferCheck:
			if (packetSize == 0)
			{
				// Once an empty buffer has been seen, instant-on runs only when waitForBufferFill
				// is also set.
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket packet = (AMFPacket) playPackets.get(0);

				boolean bufferFillCheckOk = true;
				// Applies only before the first key frame. The target is the smaller of the buffer
				// time and maximumLiveLatency; the first pass records the start time, and once
				// more than that many milliseconds pass the wait is abandoned unless
				// waitForBufferKeyFrame is set. Example: buffer time 3000 and maximum 8000 give
				// 3000, so a buffer spanning 2000 ms is held back until it spans 3000 ms or 3000
				// ms have passed.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					bufferFillCheckOk = true;
					long bufferFillSize = Math.min((long) stream.getParent().getBufferTime(), maximumLiveLatency);
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = currTimeMillis;
					else if (currTimeMillis - waitForBufferFillStarTime > bufferFillSize && !waitForBufferKeyFrame)
							bufferFillCheckOk = false;

					if (bufferFillCheckOk)
					{
						if (bufferFillSize > 0)
						{
							// wait for buffer to fill before sending it out
							long playbackBuffer = ((AMFPacket) playPackets.get(packetSize - 1)).getAbsTimecode() - packet.getAbsTimecode();
							if (playbackBuffer < bufferFillSize)
								break bufferCheck; // don't affect the packet seq because buffer isn't filled yet
							
							if(waitForBufferKeyFrame && lastKeyFrame==null)
							{
								// stream carries video but no key frame yet: keep waiting
								int count=0;
								// Counting stops at three video packets; three or more video
								// packets with no key frame yet keep the wait going.
								for(int ii=0;ii<packetSize;ii++)
								{
									AMFPacket reqPacket = (AMFPacket) playPackets.get(ii);
									int packetType = reqPacket.getType();
									if(packetType == IVHost.CONTENTTYPE_VIDEO)
									{
										count++;
										if(count>2)
											break;
									}
								}
								if(count>2)
									break bufferCheck;
							}
						}
					}
				}
				
				long firstSeq = packet.getSeq();

				// Example: first buffered seq 100 and lastSeq 105 give index 6, the packet after
				// the last one sent; an index at or beyond packetSize means nothing new has
				// arrived.
				int packetIndex = lastSeq == -1 ? 0 : (int) (lastSeq - firstSeq + 1);
				// if buffer wrapped then sync point is before start so reset to start
				if (packetIndex < 0)
					packetIndex = 0;

				if (packetIndex < packetSize)
				{
					// Walks back from the newest audio or video packet to the first one older than
					// the buffer time, whose index becomes the start. Without enhanced seek, the
					// oldest key frame met up to that packet is kept and the walk stops there;
					// with enhanced seek the walk goes on to the first key frame at or beyond that
					// packet, and further back while that key frame is within instantOnBufferTime
					// of the newest. If the buffer never spans the buffer time, play starts at
					// index 0.
					if (instantOn && (!bufferEmptyOnce || waitForBufferFill) && sendFirstKeyFrame)
					{
						long newestTimecode = -1;
						int keyFrameIndex = -1;
						trackerBufferTime = 0;
						
						long maxBuffer = stream.getParent().getBufferTime();
						
						for (int reversePacketIndex = packetSize - 1; reversePacketIndex >= 0; reversePacketIndex--)
						{
							AMFPacket packetLooback = (AMFPacket) playPackets.get(reversePacketIndex);
							int packetType = packetLooback.getType();
							if (packetType == IVHost.CONTENTTYPE_VIDEO || packetType == IVHost.CONTENTTYPE_AUDIO)
							{
								long timecode = packetLooback.getAbsTimecode();
								if (newestTimecode == -1)
									newestTimecode = timecode;
								else
								{
									// Example: newest 10000 and buffer time 2000; a packet at 7900
									// is the first more than 2000 back, so trackerBufferTime ends
									// at 2100 and that packet's index becomes the start.
									if (keyFrameIndex == -1)
										trackerBufferTime = newestTimecode - timecode;
									
									if (keyFrameIndex == -1)
									{
										if (newestTimecode - timecode > maxBuffer)
											keyFrameIndex = reversePacketIndex;  // outside buffer time
									}
								}
								if (packetType == IVHost.CONTENTTYPE_VIDEO)
								{
									boolean isKeyframe = FLVUtils.isVideoKeyFrame(packetLooback);
									if (isEnhancedSeekCapable)
									{
										
										if (keyFrameIndex!= -1 && isKeyframe)
										{
											lastEnhancedSeekFrame = packetLooback;
											if (instantOnBufferTime > 0 && newestTimecode - timecode < instantOnBufferTime)
												continue; // inside buffer time try to find a further back keyframe
											break;
										}
									}
									else
									{
										if (isKeyframe)
											lastEnhancedSeekFrame = packetLooback;
									}
								}

								if (!isEnhancedSeekCapable && keyFrameIndex != -1)
									break;
							}
						}
						
						if (keyFrameIndex < 0)
							keyFrameIndex = 0;

						packetIndex = keyFrameIndex;
					}

					// if packet index is 0 and last seq sent has been specified then
					// check if we need to seek because we buffered too much data
					if (packetIndex == 0 && lastSeq != -1)
					{
						AMFPacket checkPacket = (AMFPacket) playPackets.get(packetIndex);
						long checkSeq = checkPacket.getSeq();
						// A first buffered packet that does not directly follow lastSeq means
						// packets were lost between passes, so video resumes only at a key frame.
						if (checkSeq != lastSeq + 1)
							waitForKeyFrame = true;
					}

					// tracker of the last write handed to the client
					ClientResponseTracker respTracker = clientWriter.getLastTracker();
					LiveTracker lastTCInfo = respTracker == null ? null : (LiveTracker) respTracker.getInfo(key);

					// calculate predicted current timecode
					if (lastTCInfo != null && lastSentLiveTracker != null && lastTCInfo.trackerSeq >= trackerStartSeq)
					{
						long lastSent = respTracker.getSent();
						long lastTotalSize = respTracker.getSize();
						long predictedTC = lastTCInfo.firstTC + (lastTCInfo.lastTC - lastTCInfo.firstTC) * lastSent / lastTotalSize;						
						currentDelta = lastSentLiveTracker.lastTC - predictedTC - trackerBufferTime;
						
						if (!disableLowBandwidthThrottling)
						{
							if (currentDelta > behindDropAudio)
								dropAudio = true;
							
							if (currentDelta > behindDropKFrames)
							{
								currentFilter = 0;
							}
							else if (currentDelta > behindDropPFrames)
							{
								currentFilter = 1;
							}
							else if (currentDelta > behindDropDFrames)
							{
								currentFilter = 3;
							}
						}

						if (lastTCFilter != currentFilter)
						{
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.concat(35 - 59, "") + key + FileChunk.concat(-33 - -64, "") + lastTCFilter + "" + currentFilter + Base64.subSequence("", 57 * 3) + currentDelta + Base64.subSequence("", 23 * 17) + lastSentLiveTracker.lastTC + Base64.subSequence("", 990 / 145) + lastTCInfo.lastTC + FileChunk.concat(45 - 57, "") + trackerBufferTime + Base64.subSequence("", 1699 / 251) + lastTC);
						}
						lastTCFilter = currentFilter;
					}
					// Keeps this pass's lag, or 0 when no prediction was possible, for
					// getLastTimecodeOffset.
					lastTCOffset = currentDelta;
					
					// negative receive FPS values request a coarser video frame filter
					if (receiveVideoFPS < -1)
					{
						// -2 drops disposable frames only if the lag filter left every frame on;
						// -3 lowers filter 7 or 3 to key frames only and starts a key frame wait;
						// filters already stricter are kept.
						if (receiveVideoFPS == -2)
						{
							if (currentFilter == 7)
								currentFilter = 3;
						}
						else if (receiveVideoFPS == -3)
						{
							if (currentFilter == 7 || currentFilter == 3)
							{
								currentFilter = 1;
								waitForKeyFrame=true;
							}
						}
					}

					// Switch offsets within 300 timecode units are treated as continuous (mode 0);
					// larger ones are carried as switchTimecodeOffset (mode 1).
					int maxPacketTC = 300;
					// prepare a pending stream switch
					if (live != null)
					{
						IMediaStream nextStream = stream.getParent().getStreams().getStream(live.getName());
						List nextPlayPackets = null;
						if (nextStream != null)
							nextPlayPackets = nextStream.getPlayPackets();

						// switch mode -1: not yet decided
						if (live.switchMode == -1)
						{
							// Transition 12 forces mode 1 with an offset of 0, since
							// timecodeOffset is then never computed.
							if (live.getPlayerTransition() == 12)
								live.switchMode = 1;
							
							long timecodeOffset = 0;
							if (live.switchMode == -1)
							{
								int mode = 1;
								
								if (nextPlayPackets != null && nextPlayPackets.size() > 0)
								{
									long[] priorTimecodes = getLastPacketTimecodes(playPackets);
									long[] nextTimecodes = getLastPacketTimecodes(nextPlayPackets);
									
									long timecodeDelta = -1;
									boolean timecodeDeltaChecked = false;
									long videoTimecodeDelta = -1;
									boolean videoTimecodeDeltaChecked = false;
									
									// Compares the newest audio timecodes and the newest video
									// timecodes of both buffers and takes the smaller delta in
									// absolute value, or the one that exists. Example: audio 10000
									// vs 10200 and video 10050 vs 10400 give 200 and 350, so 200
									// is used and mode 0 follows; next timecodes 5000 higher keep
									// offset 5000 in mode 1. An empty next buffer leaves mode 1
									// with offset 0.
									if (priorTimecodes[0] >= 0 && nextTimecodes[0] >= 0)
									{
										timecodeDelta = nextTimecodes[0] - priorTimecodes[0];
										timecodeDeltaChecked = true;
									}

									if (priorTimecodes[1] >= 0 && nextTimecodes[1] >= 0)
									{
										videoTimecodeDelta = nextTimecodes[1] - priorTimecodes[1];
										videoTimecodeDeltaChecked = true;
									}
									
									if (timecodeDeltaChecked && videoTimecodeDeltaChecked)
									{
										// use smallest delta
										if (Math.abs(videoTimecodeDelta) < Math.abs(timecodeDelta))
											timecodeOffset = videoTimecodeDelta;
										else
											timecodeOffset = timecodeDelta;
									}
									else if (videoTimecodeDeltaChecked)
									{
										timecodeOffset = videoTimecodeDelta;
									}
									else 
									{
										timecodeOffset = timecodeDelta;
									}
									
									if (Math.abs(timecodeOffset) <= maxPacketTC)
										mode = 0;
								}
								live.switchMode = mode;
							}

							switch (live.switchMode)
							{
								case 0:
									live.switchTimecodeOffset = 0;
									break;
								case 1:
									live.switchTimecodeOffset = timecodeOffset;
									break;
								default:
									break;
							}
						}

						// On the first pass of a switch, the unsent span of the current buffer
						// (larger of its audio and video spans from packetIndex; an absent type
						// spans 0) is measured, and the next stream is walked back from its newest
						// packet until an audio or video span reaches that length. Example: 2000
						// ms unsent here and next video newest at 50000 stop at the packet at
						// 48000. The next stream's first packet is the fallback.
						if (live.lastSeq == -1)
						{
							// lookup for the next stream
							if (nextPlayPackets != null)
							{
								int nextPlayPacketSize = nextPlayPackets.size();
								if (nextPlayPacketSize > 0)
								{
									long beginVideoTimecode = -1;
									long endAudioTimecode = -1;
									
									long beginAudioTimecode = -1;
									long endVideoTimecode = -1;
									for (int ii = packetIndex; ii < packetSize; ii++)
									{
										AMFPacket reqPacket = (AMFPacket) playPackets.get(ii);
										int packetType = reqPacket.getType();
										long absTimecode = reqPacket.getAbsTimecode();
										if (packetType == IVHost.CONTENTTYPE_AUDIO)
										{
											if (beginAudioTimecode==-1)
												beginAudioTimecode = absTimecode;
											endAudioTimecode = absTimecode;
										}
										else if (packetType == IVHost.CONTENTTYPE_VIDEO)
										{
											if (beginVideoTimecode == -1)
												beginVideoTimecode = absTimecode;
											endVideoTimecode = absTimecode;
										}
									}
									
									long streamDuration = Math.max(endVideoTimecode - beginVideoTimecode, endAudioTimecode - beginAudioTimecode);
									
									beginVideoTimecode = -1;
									endAudioTimecode = -1;
									beginAudioTimecode = -1;
									endVideoTimecode = -1;
									
									// walk back from the newest packet until the same duration is covered
									int lookbackIndex = -1;
									for (int reversePacketIndex = nextPlayPacketSize - 1; reversePacketIndex >= 0; reversePacketIndex--)
									{
										AMFPacket packetLooback = (AMFPacket) nextPlayPackets.get(reversePacketIndex);
										int packetTypeLooback = packetLooback.getType();
										long timecode = packetLooback.getAbsTimecode();
										if (packetTypeLooback == IVHost.CONTENTTYPE_AUDIO)
										{
											if (endAudioTimecode == -1)
												endAudioTimecode = timecode;
											else if (endAudioTimecode - timecode >= streamDuration)
											{
												lookbackIndex = reversePacketIndex;
												break;
											}
										}
										else if (packetTypeLooback == IVHost.CONTENTTYPE_VIDEO)
										{
											if (endVideoTimecode == -1)
												endVideoTimecode = timecode;
											else if (endVideoTimecode - timecode >= streamDuration)
											{
												lookbackIndex = reversePacketIndex;
												break;
											}
										}
									}
									if (lookbackIndex < 0)
										lookbackIndex = 0;
									live.lastSeq = ((AMFPacket) nextPlayPackets.get(lookbackIndex)).getSeq();
								}
							}
						}
						// Scans forward from live.lastSeq to the newest packet, advancing
						// live.lastSeq so later passes resume after it; each key frame overwrites
						// the target, so the newest key frame in the range wins.
						// switchTimecodeTarget is that key frame's timecode moved by the offset
						// into the current stream's timeline. Without a key frame nothing is set
						// and the next pass continues the scan.
						if (live.lastSeq >= 0 && live.switchVideoKeyFrameSeq < 0 && nextPlayPackets != null)
						{
							int nextPlayPacketSize = nextPlayPackets.size();
							if (nextPlayPacketSize > 0)
							{
								long nextFirstSeq = ((AMFPacket) nextPlayPackets.get(0)).getSeq();
								int nextPacketIndex = live.lastSeq == -1 ? 0 : (int) (live.lastSeq - nextFirstSeq + 1);
								if (nextPacketIndex < 0)
									nextPacketIndex = 0;

								if (nextPacketIndex < nextPlayPacketSize)
								{
									for (int ii = nextPacketIndex; ii < nextPlayPacketSize; ii++)
									{
										AMFPacket reqPacket = (AMFPacket) nextPlayPackets.get(ii);
										long nextSeq = reqPacket.getSeq();
										int packetType = reqPacket.getType();

										live.lastSeq = nextSeq;

										if (packetType == IVHost.CONTENTTYPE_VIDEO)
										{
											if (FLVUtils.isVideoKeyFrame(reqPacket))
											{
												int prevByte1 = reqPacket.getFirstByte();
												long absTimecode = reqPacket.getAbsTimecode();

												live.switchVideoKeyFrameSeq = nextSeq - 1;
												live.switchTimecodeTarget = absTimecode - live.switchTimecodeOffset;
											}
										}
									}
								}
							}
						}
					}

					// After the first key frame, turning video reception back on starts a key
					// frame wait; the new setting is recorded either way.
					if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
					{
						if (receiveVideo)
							waitForKeyFrame = true;
						lastReceiveVideo = receiveVideo;
					}

					// Loop through packets
					long thisSeq = -1;
					checkWorkBuffer(sendChunkSize);

					for (int ii = packetIndex; ii < packetSize; ii++)
					{
						AMFObj amfObj = null;
						AMFPacket reqPacket = (AMFPacket) playPackets.get(ii);
						long absTimecode = reqPacket.getAbsTimecode();
						long compositionOffset = 0;
						int packetType = reqPacket.getType();
						int packetDataSize = 0; // for counting flush frames

						// Once a video packet at or past the switch target is reached, the pass
						// stops before sending it and playAll starts the new stream at its key
						// frame.
						if (live != null)
						{
							if (packetType == IVHost.CONTENTTYPE_VIDEO && live.switchVideoKeyFrameSeq >= 0 && absTimecode >= live.switchTimecodeTarget)
							{
								if (!live.switchTimecodeFound)
								{
									live.switchTimecodeFound = true;
								}
							}

							if (live.switchTimecodeFound)
								break;
						}

						switch (packetType)
						{
							case IVHost.CONTENTTYPE_AUDIO: // Audio
								if (receiveAudio && !dropAudio)
								{
									// The first packet of any type actually sent fixes the time
									// base. Example: base 50000 sends a packet at 50040 with
									// offset 40; an audio packet at 49980 gives -20 and is
									// skipped, unlike data packets, which are clamped to 0.
									if (firstPacketTC == -1)
									{
										compositionOffset = 0;
										firstPacketTC = absTimecode;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
									{
										compositionOffset = absTimecode - firstPacketTC;
									}

									if (compositionOffset < 0)
										break;

									amfObj = amfAudioObj;
									lastTC = compositionOffset;
									lastAudioTC = compositionOffset;
									
									packetDataSize = reqPacket.getSize();
									trackCount[0] += packetDataSize;
									trackCount[1]++;
								}
								break;
							case IVHost.CONTENTTYPE_VIDEO: // Video
								int prevByte1 = reqPacket.getFirstByte();
								int prevCodecIdV = FLVUtils.getVideoCodec(prevByte1);
								
								// Without video reception, non-AVC video packets are skipped; AVC
								// packets continue and go out with a truncated body so their seq
								// is kept.
								if (!receiveVideo && prevCodecIdV != 7)
									break;
								
								// Filter 7 sends every frame without a bit test.
								boolean sendThisFrame = (currentFilter == 7) || testVideoFrame(currentFilter, prevByte1);

								if (sendThisFrame)
								{
									// The key frame wait applies only to frames that passed the
									// filter; frames skipped while waiting are not counted in
									// trackCount.
									if (waitForKeyFrame)
									{
										if (!FLVUtils.isVideoKeyFrame(reqPacket))
											break;
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.concat(1008 / 223, ""));
										waitForKeyFrame = false;
									}

									if (firstPacketTC == -1)
									{
										compositionOffset = 0;
										firstPacketTC = absTimecode;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
									{
										compositionOffset = absTimecode - firstPacketTC;
									}

									if (compositionOffset < 0)
										break;

									amfObj = amfVideoObj;
									lastTC = compositionOffset;
									lastVideoTC = compositionOffset;
									
									if (!receiveVideo && prevCodecIdV == 7)
									{
										// truncate to idle packet to preserve seq#
										int idlePacketSize = Math.min(reqPacket.getSize(), 5);
										reqPacket = reqPacket.clone();
										reqPacket.truncatePacket(idlePacketSize);
									}

									packetDataSize = reqPacket.getSize();
									trackCount[2] += packetDataSize;
									trackCount[3]++;
								}
								else
								{
									// Frames removed by the filter are counted in slots 6 and 7
									// and never sent.
									packetDataSize = reqPacket.getSize();
									trackCount[6] += packetDataSize;
									trackCount[7]++;
								}
								break;
							// Both data types share the data channel object and slots 4 and 5;
							// data is never skipped for being earlier than the time base.
							case IVHost.CONTENTTYPE_DATA3:
							case IVHost.CONTENTTYPE_DATA: // Data
								if (firstPacketTC == -1)
								{
									compositionOffset = 0;
									firstPacketTC = absTimecode;
									if (sendOriginalTimecodes)
										firstPacketTC = 0;
								}
								else
								{
									compositionOffset = absTimecode - firstPacketTC;
									if (compositionOffset < 0)
										compositionOffset = 0;
								}

								amfObj = amfDataObj;
								lastTC = compositionOffset;
								lastDataTC = compositionOffset;
								trackCount[4] += reqPacket.getSize();
								trackCount[5]++;
								break;
							// Unknown packet types are only logged; amfObj stays null so nothing
							// is sent, but their seq still advances lastSeq.
							default:
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.subSequence("", 4 + 116) + reqPacket.getType());
								break;
						}

						// Ring update example: after eight 1000-byte packets the total is 8000; a
						// 200-byte packet overwrites slot 0 and the total becomes 7200. Data
						// packets and skipped audio add nothing, since packetDataSize stays 0.
						if (packetDataSize>0)
						{
							avgPacketSizeTotal-=avgPacketSizes[(int) (avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal+=packetDataSize;
							avgPacketSizes[(int) (avgPacketSizeCount % avgPacketSizes.length)]=packetDataSize;
							avgPacketSizeCount++;
						}
						
						// Send packet
						if (amfObj != null)
						{
							// Play start goes out with the first packet actually sent in a play,
							// stamped with that packet's offset and the first packet timecode.
							if (!sentPlayStart)
							{
								// send a stop to finish any previously added play items
								if (sendPlayStop)
								{
									out_len += stream.getParent().sendPlayStop(out, compositionOffset, stream.getParent().getName());
									sendPlayStop = false;
								}

								// send playstart
								out_len += stream.getParent().sendLivePlayStart(out, stream.getParent().getName(), compositionOffset, firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;
				
								stream.getParent().setSendPlayStopLogEvent(true);
								
					    		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(976 / 174, ""), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.concat(33 - -51, ""), "", 200, stream.getParent().getName());

								stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);


								amfDataObj.setNew(true);
								amfAudioObj.setNew(true);
								amfVideoObj.setNew(true);
							}
							// After a switch, the new stream's first sent packet is preceded by a
							// switch notice and the stream's metadata at that packet's timecode.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
								out_len += stream.getParent().sendLivePlaySwitch(out, playerStream.getName(), compositionOffset);

								IMediaStreamMetaDataProvider metaProvider = playerStream.getMetaDataProvider();
								if (metaProvider != null)
								{
									List<AMFPacket> metadataList = new ArrayList<AMFPacket>();
									metaProvider.onStreamStart(metadataList, reqPacket.getAbsTimecode());
									if (metadataList.size() > 0)
									{
										for (AMFPacket metadataPacket : metadataList)
										{
											out_len += packetOutput(out, stream.getParent(), metadataPacket, compositionOffset, amfDataObj, workBuffer, sendChunkSize);
										}
									}
								}
							}

							// Records the absolute timecodes of the first and last packets sent in
							// this pass, for the next pass's lag prediction.
							if (currentLiveTracker == null)
							{
								currentLiveTracker = new LiveTracker();
								currentLiveTracker.firstTC = absTimecode;
							}
							currentLiveTracker.lastTC = absTimecode;

							boolean sentVideoConfig = false;
							// Send codec config
							if (sendFirstKeyFrame)
							{
								// Share metadata
								IMediaStreamMetaDataProvider metaProvider = playerStream.getMetaDataProvider();
								if (metaProvider != null)
								{
									List<AMFPacket> metadataList = new ArrayList<AMFPacket>();
									metaProvider.onStreamStart(metadataList, reqPacket.getAbsTimecode());
									if (metadataList.size() > 0)
									{
										ResponseFunction respFun = null;
										AMFDataObj obj = null;
										respFun = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
										respFun.createSeekMessage(FileChunk.concat(102 - 78, ""));
										respFun.setSrc(stream.getParent().getSrc());
										respFun.setType(IVHost.CONTENTTYPE_DATA);
										respFun.setTimecode(compositionOffset);

										obj = new AMFDataObj();
										obj.put(Base64.subSequence("", 16 + 42), new AMFDataItem(Base64.subSequence("", 26 - 31)));
										respFun.addBody(obj);

										out_len += respFun.write(out, true, sendChunkSize);

										for (AMFPacket metadataPacket : metadataList)
										{
											out_len += packetOutput(out, stream.getParent(), metadataPacket, compositionOffset, amfDataObj, workBuffer, sendChunkSize);
										}
									}
								}

								// Send codec config
								boolean isInstantOnFrame = true;
								// The instant-on key frame found earlier is preferred, otherwise
								// the source's last key frame; without video reception no start
								// key frame is sent.
								if (lastEnhancedSeekFrame == null)
								{
									isInstantOnFrame = false;
									lastEnhancedSeekFrame = getLastKeyFrame(playerStream);
								}
								if (!receiveVideo)
									lastEnhancedSeekFrame = null;

								if (lastEnhancedSeekFrame != null)
								{
									if (sendFirstVideoFrame)
									{
										AMFPacket configPacket = playerStream.getVideoCodecConfigPacket(lastEnhancedSeekFrame.getAbsTimecode());
										if (configPacket != null)
											out_len += packetOutput(out, stream.getParent(), configPacket, compositionOffset, amfObj, workBuffer, sendChunkSize);
										sendFirstVideoFrame = false;
										sentVideoConfig = true;
									}

									if (sentVideoConfig && isEnhancedSeekCapable)
									{
										AMFPacket seekPacket = getEnhanceSeekPacket(stream.getParent(), lastEnhancedSeekFrame.getFirstByte(), true);
										out_len += packetOutput(out, stream.getParent(), seekPacket, compositionOffset, amfObj, workBuffer, sendChunkSize);
									}

									trackCount[2] += lastEnhancedSeekFrame.getSize();
									trackCount[3]++;
									out_len += packetOutput(out, stream.getParent(), lastEnhancedSeekFrame, compositionOffset, amfVideoObj, workBuffer, sendChunkSize);
									amfVideoObj.setNew(true);

									if (isEnhancedSeekCapable)
									{
										// Example: seek frame seq 110 with first buffered seq 100
										// gives 11, the slot just after the key frame at index 10,
										// so the catch-up loop sends the frames between it and the
										// current packet ii, skipping frame type 3 (disposable).
										int lastSeekOffset = (int) (lastEnhancedSeekFrame.getSeq() - firstSeq + 1);
										if (isInstantOnFrame)
											waitForKeyFrame = false;
										if (isInstantOnFrame && lastSeekOffset >= 0 && lastSeekOffset < packetSize)
										{
											// send the non-disposable frames between the seek frame and the current packet
											int preSentPFrames = 0;
											for (int keyIndex = lastSeekOffset; keyIndex < ii; keyIndex++)
											{
												AMFPacket keyPacket = (AMFPacket) playPackets.get(keyIndex);
												if (keyPacket.getType() == IVHost.CONTENTTYPE_VIDEO)
												{
													if (FLVUtils.getFrameType(keyPacket.getFirstByte()) != 3)
													{
														trackCount[2] += keyPacket.getSize();
														trackCount[3]++;
														out_len += packetOutput(out, stream.getParent(), keyPacket, compositionOffset, amfVideoObj, workBuffer, sendChunkSize);
														preSentPFrames++;
													}
												}
											}
										}
									}

									if (sentVideoConfig && isEnhancedSeekCapable)
									{
										AMFPacket seekPacket = getEnhanceSeekPacket(stream.getParent(), lastEnhancedSeekFrame.getFirstByte(), false);
										out_len += packetOutput(out, stream.getParent(), seekPacket, compositionOffset, amfObj, workBuffer, sendChunkSize);
									}

									sentVideoConfig = false;
								}

								// Trackers from before this start have lower sequence numbers, so
								// only this one and later ones feed the lag prediction.
								trackerStartSeq = currentLiveTracker.trackerSeq;
								
								sendFirstKeyFrame = false;
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else
							{
								// A change in audio reception after start sends a seek notice when
								// audio turns back on, and an empty audio packet either way.
								if (lastReceiveAudio != receiveAudio)
								{
									if (receiveAudio)
										out_len += stream.getParent().sendLivePlaySeek(out, stream.getParent().getName(), compositionOffset);

									// send an empty audio packet when audio reception changes
									AMFPacket audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, playerStream.getSrc(), 0);
									if (audioPacket != null)
									{
										// count audio packet
										trackCount[0] += 0;
										trackCount[1]++;

										// send packet
										out_len += packetOutput(out, stream.getParent(), audioPacket, compositionOffset, amfAudioObj, workBuffer, sendChunkSize);
									}
									lastReceiveAudio = receiveAudio;
								}
							}

							// The first audio packet after a start or switch is preceded by an
							// empty audio packet and the audio codec config; the first video
							// packet by the video codec config, which sets sentVideoConfig so that
							// packet is bracketed by seek markers below.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								AMFPacket audioPacket = null;
								if (packetType == IVHost.CONTENTTYPE_AUDIO && sendFirstAudioFrame)
								{
									audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, playerStream.getSrc(), 0);
									if (audioPacket != null)
									{
										// count audio packet
										trackCount[0] += 0;
										trackCount[1]++;

										// send packet
										out_len += packetOutput(out, stream.getParent(), audioPacket, compositionOffset, amfAudioObj, workBuffer, sendChunkSize);
										amfAudioObj.setNew(true);
									}										
									
									audioPacket = playerStream.getAudioCodecConfigPacket(reqPacket.getAbsTimecode());
									if (audioPacket != null)
									{
										out_len += packetOutput(out, stream.getParent(), audioPacket, compositionOffset, amfObj, workBuffer, sendChunkSize);
									}
									sendFirstAudioFrame = false;
								}
								else if (packetType == IVHost.CONTENTTYPE_VIDEO && sendFirstVideoFrame)
								{
									audioPacket = playerStream.getVideoCodecConfigPacket(reqPacket.getAbsTimecode());
									if (audioPacket != null)
									{
										out_len += packetOutput(out, stream.getParent(), audioPacket, compositionOffset, amfObj, workBuffer, sendChunkSize);
									}
									sendFirstVideoFrame = false;
									sentVideoConfig = true;
								}
							}
							
							// Each of the first 30 packets per type resets the reference wall time
							// and timecode; later packets log how far their timecode runs ahead of
							// the wall clock. Example: reference 1000 ms at timecode 0 and a
							// packet at timecode 5000 sent at 5200 give 1000 + 5000 - 5200 = 800;
							// positive values get a leading space.
							if (timecodeDebug != null)
							{
								long currTime = System.currentTimeMillis();
								if (packetType == IVHost.CONTENTTYPE_AUDIO)
								{
									if (timecodeDebug.audioSyncCount < 30)
									{
										timecodeDebug.audioSyncTime = currTime;
										timecodeDebug.audioSyncTimecode = compositionOffset;
										timecodeDebug.audioSyncCount++;
										timecodeDebug.audioLastTimecode = compositionOffset;
									}
									else
									{
										String packetControl = StringUtils.intToHexStr(reqPacket.getFirstByte() & 0xFF, 2);
										String packetSizeStr = StringUtils.intToStr(reqPacket.getSize(), 5);
										long packetTimecodeDebugSync = timecodeDebug.audioSyncTime + (compositionOffset - timecodeDebug.audioSyncTimecode) - currTime;
										String packetTimecodeDebugSyncStr = packetTimecodeDebugSync + "";
										if (packetTimecodeDebugSync > 0)
											packetTimecodeDebugSyncStr = " "+packetTimecodeDebugSync;
										long packetTimecodeDelta = compositionOffset - timecodeDebug.audioLastTimecode;
										
										String str = FileChunk.concat(25 - 38, "")+stream.getParent().getContextStr()+Base64.subSequence("", 34 - 27)+packetControl+FileChunk.concat(63 + 55, "")+packetSizeStr+Base64.subSequence("", 5 + 60)+compositionOffset+""+packetTimecodeDelta+""+currTime+""+packetTimecodeDebugSyncStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(str);
										else
											WMSLoggerFactory.getLogger(null).info(str);
										timecodeDebug.audioLastTimecode = compositionOffset;
									}
								}
								else if (packetType == IVHost.CONTENTTYPE_VIDEO)
								{
									if (timecodeDebug.videoSyncCount < 30)
									{
										timecodeDebug.videoSyncTime = currTime;
										timecodeDebug.videoSyncTimecode = compositionOffset;
										timecodeDebug.videoLastTimecode = compositionOffset;
										timecodeDebug.videoSyncCount++;
									}
									else
									{
										String packetControl = StringUtils.intToHexStr(reqPacket.getFirstByte() & 0xFF, 2);
										String packetSizeStr = StringUtils.intToStr(reqPacket.getSize(), 5);
										long packetTimecodeDebugSync = timecodeDebug.videoSyncTime + (compositionOffset - timecodeDebug.videoSyncTimecode) - currTime;
										String packetTimecodeDebugSyncStr = packetTimecodeDebugSync + "";
										if (packetTimecodeDebugSync > 0)
											packetTimecodeDebugSyncStr = " "+packetTimecodeDebugSync;
										long packetTimecodeDelta = compositionOffset - timecodeDebug.videoLastTimecode;
										
										String str = FileChunk.concat(43 * 59, "")+stream.getParent().getContextStr()+Base64.subSequence("", -18 - 17)+packetControl+FileChunk.concat(13 * 5, "")+packetSizeStr+FileChunk.concat(651 / 127, "")+compositionOffset+""+packetTimecodeDelta+""+currTime+""+packetTimecodeDebugSyncStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(str);
										else
											WMSLoggerFactory.getLogger(null).info(str);
										timecodeDebug.videoLastTimecode = compositionOffset;
									}
								}
							}
							
							// Seek markers surround the current packet only when its codec config
							// was written just before it in this pass.
							if (sentVideoConfig && isEnhancedSeekCapable)
							{
								AMFPacket seekPacket = getEnhanceSeekPacket(stream.getParent(), reqPacket.getFirstByte(), true);
								out_len += packetOutput(out, stream.getParent(), seekPacket, compositionOffset, amfObj, workBuffer, sendChunkSize);
							}

							out_len += packetOutput(out, stream.getParent(), reqPacket, compositionOffset, amfObj, workBuffer, sendChunkSize);

							if (sentVideoConfig && isEnhancedSeekCapable)
							{
								AMFPacket seekPacket = getEnhanceSeekPacket(stream.getParent(), reqPacket.getFirstByte(), false);
								out_len += packetOutput(out, stream.getParent(), seekPacket, compositionOffset, amfObj, workBuffer, sendChunkSize);
							}
						}

						// capture seq
						thisSeq = reqPacket.getSeq();

						// With a positive play length, the pass ends once a packet's offset
						// reaches the rounded length: the stop log fires if pending, play status
						// and stop are sent, and playlistEnd makes later passes return 0.
						if (playLen > 0 && compositionOffset >= Math.round(playLen))
						{
							if (stream.getParent().isSendPlayStopLogEvent())
							{
								stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.subSequence("", 9 * 23), "", 200, stream.getParent().getName());
								stream.getParent().notifyActionStop();
							}
							out_len += stream.getParent().sendPlayStatus(out, compositionOffset, 2, 0, 0);
							out_len += stream.getParent().sendPlayStop(out, compositionOffset, stream.getParent().getName());
							playlistEnd = true;
							break;
						}
					}

					// Filters 0 and 1 skip inter frames, so the next pass resumes video only at a
					// key frame.
					if (currentFilter == 0 || currentFilter == 1)
						waitForKeyFrame = true;

					// lastSeq moves only when at least one packet was processed; a switch break on
					// the first packet leaves it unchanged.
					if (thisSeq != -1)
						lastSeq = thisSeq;
				}
			}
			// avg packet size
			long avgPacketSize=0;
			// The average is used only after more than 16 samples, twice the ring size, and then
			// sets referenceWrite when a threshold is configured. Example: a total of 4000 over 8
			// slots gives 500, which meets the default threshold of 500.
			if (avgPacketSizeCount > (avgPacketSizes.length<<1)) {
				avgPacketSize=avgPacketSizeTotal/avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold>0) {
					referenceWrite=avgPacketSize>=referenceWritePacketSizeThreshold;
				}
			}
				
			if (isDebugLog)
			{
				long currentSendTime = System.currentTimeMillis();
				long timeDelta = lastSendTime == -1 ? 0 : currentSendTime - lastSendTime;
				lastSendTime = currentSendTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.concat(-28 - 44, "") + stream.getParent().getClientId() + Base64.subSequence("", 8 - 10) + out_len+ ""+ avgPacketSize + Base64.subSequence("", 828 / 202) + currentFilter + Base64.subSequence("", 19 * 51) + timeDelta + Base64.subSequence("", 450 / 114) + currentDelta + FileChunk.concat(29 * 55, "") + referenceWrite);
			}

			// Stored in the client writer's pending tracker under the key read at the start of the
			// pass; totalLen is the byte count of the whole pass.
			if (currentLiveTracker != null)
			{
				currentLiveTracker.totalLen = out_len;

				lastSentLiveTracker = currentLiveTracker;
				clientWriter.getPendingTracker().putInfo(key, currentLiveTracker);
			}
		}
		
		return out_len;
	}
	
	/**
	 * Tracing state: reference wall time and timecode, last logged timecode and sample count for
	 * audio and for video, plus the time of the previous pass.
	 */
	private class PacketTimecodeDebug
	{
		long videoSyncTime = -1;
		long videoSyncTimecode = -1;
		long videoLastTimecode = -1;
		int videoSyncCount = 0;
		long audioSyncTime = -1;
		long audioSyncTimecode = -1;
		long audioLastTimecode = -1;
		int audioSyncCount = 0;
		long lastPlayTime = -1;
	}

	/**
	 * playLen 0 selects single key frame mode; any other value, including the default -1, plays
	 * continuously.
	 */
	public int play(IMediaStream playerStream, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] trackCount)
	{
		if (playLen == 0)
			return playKeyFrame(playerStream, out, amfAudioObj, amfVideoObj, amfDataObj, trackCount);
		else
			return playAll(playerStream, out, amfAudioObj, amfVideoObj, amfDataObj, trackCount);
	}

	/**
	 * The source is looked up by the parent's current name on each call, so a name changed by a
	 * switch takes effect on the next call; a missing source sends nothing.
	 */
	public int play(OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] trackCount)
	{
		int out_len = 0;

		if (!stream.getParent().isOpen())
			return out_len;

		IMediaStream playerStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (playerStream != null)
		{
			out_len += play(playerStream, out, amfAudioObj, amfVideoObj, amfDataObj, trackCount);
		}
		return out_len;
	}

	/**
	 * Reports only whether the parent stream is open; nothing is sent.
	 */
	public boolean play(IMediaStream playerStream)
	{
		if (!stream.getParent().isOpen())
			return false;
		return true;
	}

	/**
	 * Sends a stream-not-found notice at most once until the next reset, and reports whether the
	 * source exists now.
	 */
	public boolean play()
	{
		IMediaStream playerStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (playerStream == null && sendStreamNotFound)
		{
			stream.getParent().sendStreamNotFound(stream.getParent().getName());
		}
		sendStreamNotFound = false;
		return playerStream != null;
	}

	/**
	 * Clearing lastSeq makes the next pass compute packetIndex from the head of the source buffer.
	 */
	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}
	
	/**
	 * Restores every per-play field to its initial value under the lock and drops any pending
	 * switch. With isPlay, lastSeq becomes the source's newest packet seq, so play starts with
	 * packets arriving afterwards, unless instant-on picks an earlier start once new packets
	 * arrive.
	 */
	protected void resetInternal(boolean isStreamSwitch, boolean isPlay)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;
	
			// if lookup for last packet
			if (isPlay)
			{
				IMediaStream playerStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
				if (playerStream != null)
				{
					AMFPacket lastPacket = getLastPacket(playerStream);
					if (lastPacket != null)
					{
						lastSeq = lastPacket.getSeq();
					}
				}
			}
		}
	}

	/**
	 * Logs the stop event with the last sent timecode if a play is still open, then resets without
	 * the last-packet lookup, so the next pass starts from the buffer head.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
    		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(57 * 57, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.concat(31 * 9, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(true, false);
	}

	/**
	 * As resetNoLookup, except that lastSeq is set to the source's newest packet.
	 */
	public void reset(boolean isStreamSwitch)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
    		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(39 * 57, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.concat(639 / 101, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(isStreamSwitch, true);
	}

	public void pause(int periodMS, long timecode)
	{
	}

	public void pauseRaw(int periodMS, long timecode)
	{
	}

	public void seek(int period)
	{
	}

	public void setBufferTime(int periodMS)
	{
	}

	public void shutdown()
	{

	}

	public void stopName(String name, String lstratStart, String strStart, String strLen, double start, double len, int reset)
	{

	}

	/**
	 * Maps the target name through the media caster utilities when the parent's stream type
	 * definition enables that property, then stores a new pending switch that replaces any earlier
	 * one; later passes of playAllInternal prepare and apply it.
	 */
	public void switchName(String name, String strStart, String strLen, String strTransition, double iStart, double iLen, int iTransition)
	{
		IMediaStream parentStream = stream.getParent();
		IApplicationInstance parentStreams = parentStream.getStreams().getAppInstance();
		String streamType = stream.getParent().getStreamType();
		// get properties from vhost.xml for that stream type
		StreamItem item = parentStreams.getVHost().getStreamTypes().getStreamDef(streamType);
		boolean mediaCasterStreams = false;
		if(item!=null)
			mediaCasterStreams = item.getProperties().getPropertyBoolean(Base64.subSequence("", -30 - -21),mediaCasterStreams);

		if (mediaCasterStreams)
		{
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(parentStreams, parentStream.getClient(), name);
		}
		liveSwitch.set(new LivePlayerSwitch(name, strStart, iTransition));
	}

	/**
	 * Stores the requested start, length and transition; playLen 0 later selects keyframe-only
	 * play and a positive value ends play at that offset.
	 */
	public void setName(String strStart, String strLen, String strTransition, String strReset, double dStart, double dLen, int dTransitionType)
	{
		playStart = dStart;
		playLen = dLen;
		playTransition = dTransitionType;
	}

	public void interruptPlay()
	{

	}

	public void startPlay()
	{

	}

	public void switchPlay()
	{

	}

	/**
	 * Publishes the last sent timecode, clamped to 0 while nothing has been sent, as a global log
	 * value unless one is already set.
	 */
	public void updateLoggingValues()
	{
		long realTC=lastTC;

		if (realTC<0)
			realTC=0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.concat(-26 - 7, "")))
		{
    		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(-33 - -2, ""), new Long(realTC));
		}
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	/**
	 * Lag computed by the most recent pass for throttling, or 0 when none could be predicted.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	/**
	 * Current frame filter bit mask: 7, 3, 1 or 0.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	/**
	 * Record for one play pass: byte total and first and last absolute timecodes of the packets
	 * sent; the constructor takes the next value of the enclosing player's trackerSeqSource.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		public LiveTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	}
	
	/**
	 * Created by init only when tracing is enabled; while null all tracing code is skipped.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
}
