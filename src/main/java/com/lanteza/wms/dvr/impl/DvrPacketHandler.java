/*
 * Turns a live stream's audio, video and data packets into DvrPacketHolder objects and feeds them
 * to an IDvrPacketWriter, splitting the output into chunks. handlePacket can first pass packets
 * through a LiveReceiverPacketSorter. handlePacketSorted then drops unwanted or out-of-order
 * packets, pulls codec details from config packets, moves audio timecodes onto a sample clock and
 * groups audio packets. handleHolder passes each holder to handleHolderInternal, which either
 * writes it now or queues it in pendingHolders, and decides when to end the open chunk and replay
 * the queue. setChunkWriter must be called before the first holder is handled.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * Groups the incoming stream packets into holders and hands them to a chunk writer.  A new chunk is started
 * on a keyframe once the minimum chunk duration has elapsed, or when the key count, holder count or target
 * duration limits are reached.
 */
public class DvrPacketHandler {
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;

	/**
	 * Static, so it switches the extra info logging on or off for every instance at once.
	 */
	private static boolean debugLogging = false;

	/**
	 * Set by resetStream. The next video keyframe that reaches handleHolderInternal counts it as a
	 * codec change, which forces a new chunk, and then clears it.
	 */
	private boolean streamReset = false;
	/**
	 * While true, video packets are dropped until a keyframe arrives. It only starts out true when
	 * video can be recorded.
	 */
	private boolean awaitingVideoKey = true;

	/**
	 * Last accepted absolute timecode per packet type, in milliseconds. A value of -1 means none
	 * has been accepted yet, so the next packet of that type always counts as in order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Same as the fields above, but codec config packets never update these.
	 */
	private long lastAudioDataTimecode = -1;
	private long lastVideoDataTimecode = -1;

	/**
	 * Decoded from the latest AAC codec config packet. Its sample rate and per-frame sample count
	 * drive the AAC sample clock.
	 */
	private AACFrame aacFrame = null;
	/**
	 * AAC sample clock: the rate in Hz and the running position counted in samples. Both stay -1
	 * until the first AAC frame is timed.
	 */
	private int audioSampleRate = -1;
	private long audioSampleTimecode = -1;

	/**
	 * MP3 sample clock, kept the same way as the AAC one.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleTimecode = -1;

	/**
	 * Group holder that collects single audio holders. Once it holds audioGroupCount packets it is
	 * handed to handleHolder as one holder.
	 */
	private DvrPacketHolder pendingAudioHolder = null;

	/**
	 * Stream-level codec ids reported by the publisher, -1 until known. handleHolderInternal uses
	 * them to choose the audio-video, video-only or audio-only chunk rules.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Never cleared by resetState. Until it is true, holders are queued while the handler waits
	 * for codec ids.
	 */
	private boolean codecsDetected = false;
	/**
	 * Timecode of the first non-data holder seen during codec detection. waitForCodecTime is
	 * measured from this point.
	 */
	private long startTimecode = -1;

	/**
	 * Passed to startChunk. It is 1 by default and becomes 2 for MP3 or 3 for AAC when codec
	 * detection ends with no recordable video.
	 */
	private int chunkFormat = 1;

	/**
	 * Holders that handleHolderInternal asked to hold back. They are replayed in order when a
	 * flush is required.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	private int audioGroupCount = 3;

	/**
	 * Milliseconds of holder timecode to wait for both codec ids before giving up and flushing.
	 */
	private int waitForCodecTime = 8000;
	private int chunkDurationMinimum = 1500;	// the duration of the chunk that at least should elapse before a keyframe may start a new chunk.
	private int chunkTargetDuration = 2000;		// the duration of the chunk used when there is no video.
	
	private int maxSaveHolderSize = 500;		// number of packet holders to hold while waiting for codec information.

	/**
	 * Largest packet timecode, as returned by getTimecode, accepted for non-config audio and video
	 * packets. Larger ones are dropped with a warning and do not advance the last timecode.
	 */
	private int packetDurationMaximum = 5 * 1000;

	/**
	 * Number of keyframes counted in the current chunk after which the next qualifying keyframe
	 * forces a new chunk, whatever the duration.
	 */
	private int maxChunkKeyCount = 50;

	/**
	 * When true, the video composition offset is added to a holder's timecode before it is
	 * compared with the chunk duration limit.
	 */
	private boolean chunkBreakOnPTS = true;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec info for the current chunk, and whether it has already been passed to the writer. Both
	 * are cleared when a chunk ends, so every chunk receives the info again.
	 */
	private MediaCodecInfoAudio audioHolderCodecInfo = null;
	private boolean audioCodecInfoSent = false;

	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * Start and end timecode of the last audio holder in audio-video mode. The end time is
	 * compared with chunkStartTimecode to tell when audio has caught up with the keyframe chosen
	 * to open the next chunk.
	 */
	private long lastAudioSentTimecode = -1;
	private long lastAudioEndTimecode = -1;

	/**
	 * Timecode of the keyframe chosen to begin the next chunk, and whether such a keyframe has
	 * been chosen.
	 */
	private long chunkStartTimecode = -1;
	private boolean chunkStarted = false;

	/**
	 * First holder timecode, UTC time and keyframe count of the current chunk. They are reset to
	 * -1, -1 and 0 when the chunk ends.
	 */
	private long chunkFirstTimecode = -1;
	private long chunkFirstUtcTimecode = -1;
	private long keyCount = 0;

	/**
	 * chunkStartSent is true once startChunk has been called for the open chunk. chunkEndPending
	 * defers endChunk to the next holder that reaches handleHolderInternal.
	 */
	private boolean chunkStartSent = false;
	private boolean chunkEndPending = false;

	private IDvrPacketWriter chunkWriter = null;

	private String streamName = null;

	/**
	 * Consecutive out-of-order packets per type. More than 10 of either resets the stream.
	 */
	private int outOfOrderAudioCount = 0;
	private int outOfOrderVideoCount = 0;

	/**
	 * Only the first out-of-order packet of each type since the last reset is logged.
	 */
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;

	/**
	 * Codec details parsed from the latest config packet, or for MP3 from the first frame header.
	 * Every holder built afterwards carries them.
	 */
	private MediaCodecInfoAudio audioCodecConfigInfo = null;
	private MediaCodecInfoVideo videoCodecConfigInfo = null;
	private AMFPacket videoConfigPacket = null;
	private boolean metadataSent = false;

	/**
	 * Latest data packet whose AMF method name matched the metadata name. sendStartMetadata
	 * prefers it over the stream's metadata provider.
	 */
	private AMFPacket amfMetadataPacket = null;
	
	private boolean audioRecordable = true;
	private boolean videoRecordable = true;
	private boolean dataRecordable = true;
	
	private boolean debugRawPackets = false;
	/**
	 * A limit of 0 logs every packet.
	 */
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	
	private boolean debugTossedHolders = false;
	
	/**
	 * Sorting window in milliseconds. A value of 0 or less bypasses the sorter.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = null;
	
	public DvrPacketHandler() {
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Call this before packets arrive. It also re-arms the wait for a video keyframe, and that
	 * wait is skipped entirely when video cannot be recorded.
	 */
	public void initCapabilities(boolean audioRecordable, boolean videoRecordable, boolean dataRecordable) {
		this.audioRecordable = audioRecordable;
		this.videoRecordable = videoRecordable;
		this.dataRecordable = dataRecordable;
		
		awaitingVideoKey = canRecordVideo();
	}

	/**
	 * Clears per-stream filter state without setting streamReset, so no chunk break is forced.
	 */
	public void startStream(IMediaStream stream) {
		resetState();
		if (debugLogging) {
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence("", 1059 / 154) + describeStream(stream) + "");
		}
	}

	/**
	 * Clears the same state as startStream but also sets streamReset, so the next keyframe starts
	 * a new chunk. handlePacketSorted calls it after too many out-of-order packets.
	 */
	public void resetStream(IMediaStream stream) {
		resetState();
		streamReset = true;
	}
	
	/**
	 * Resets the timecode filters, out-of-order tracking and metadata flag, throws away queued
	 * holders and replaces the sorter. Any packets still buffered in the old sorter are lost.
	 * Chunk state, codec-detection state, the sample clocks and pendingAudioHolder are kept, so
	 * the open chunk continues.
	 */
	private final void resetState() {
		outOfOrderAudioCount = 0;
		outOfOrderVideoCount = 0;
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;
		
		awaitingVideoKey = canRecordVideo();
		
		metadataSent = false;
		pendingHolders.clear();
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Logs one incoming packet together with its type-specific flags: keyframe, codec config and
	 * codec id for video, and codec config and codec id for audio.
	 */
	private final void logPacket(IMediaStream stream,DvrAMFPacket packet) {
		String streamDesc = String.format(FileChunk.concat(41 * 59, ""), describeStream(stream));
		
		int packetType = packet.getType();
	
		if (packetType == IVHost.CONTENTTYPE_VIDEO) {
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 4 + 42),
				streamDesc,
				packet.getAbsTimecode(),
				isKeyFrame ? Base64.subSequence("", 37 * 19) : Base64.subSequence("", 63 * 11),
				isCodecConfig ? Base64.subSequence("", 573 / 175) : FileChunk.concat(35 * 27, "12345"),
				videoCodecId,
				packet));
		}
		else if (packetType == IVHost.CONTENTTYPE_AUDIO) {
			boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(29 * 61, ""),
				streamDesc,
				packet.getAbsTimecode(),
				isCodecConfig ? Base64.subSequence("", 51 - -39) : FileChunk.concat(28 - 23, "%&'()"),
				audioCodecId,
				packet));
		}
		else if (packetType == IVHost.CONTENTTYPE_DATA) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 36 - 16),
				streamDesc,
				packet.getAbsTimecode(),
				packet));
		}
		else {
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(6 + 59, ""),
				packet.getAbsTimecode(),
				streamDesc,
				packet.getAbsTimecode(),
				packet));			
		}
	}
	
	/**
	 * Joins the application, instance and stream names for use in log messages.
	 */
	private final String describeStream(IMediaStream stream) {
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
	/**
	 * Entry point for each packet. With sorting on, the packet is added to the sorter stamped with
	 * the current system time. getPackets then gets that time and the window, and may release no
	 * packets or several, each of which is processed in the order returned.
	 */
	public void handlePacket(IMediaStream stream,DvrAMFPacket packet) {
		if (debugRawPackets) {
			if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit) {
				debugRawPacketCount++;	
				logPacket(stream, packet);
			}
		}

		if (packetSortTime <= 0) {
			handlePacketSorted(stream, packet);
		}
		else {
			long sysTime = System.currentTimeMillis();
			packetSorter.addPacket(packet,sysTime);
			List packets = packetSorter.getPackets(sysTime,packetSortTime);

			if (packets.size() > 0) {
				for(DvrAMFPacket sortedPacket:(List<DvrAMFPacket>) packets) {
					handlePacketSorted(stream, sortedPacket);					
				}
			}
		}
	}

	/**
	 * Filters one packet and turns it into a holder. Disabled types are ignored. Data packets are
	 * checked for metadata, and missing stream codec ids are taken from the publisher. The
	 * packet's own codec and config are read, then video is gated on the first keyframe. Packets
	 * are dropped if out of order or if their timecode is too large. Audio timecodes are refined,
	 * and audio, video or data holders are built. Exceptions are logged, and the out-of-order
	 * reset check always runs afterwards.
	 */
	public void handlePacketSorted(IMediaStream stream,DvrAMFPacket packet) {
		try {
			int packetType = packet.getType();

			if (shouldIgnorePacket(packet, packetType))
				return;

			long absTimecode = packet.getAbsTimecode();
			// Converts milliseconds to 90 kHz ticks, for example 1000 ms becomes 90000. Audio may
			// replace this value with one taken from its sample clock.
			long timecode = absTimecode * 90;
			
			int size = packet.getSize();

			// Empty packets skip all processing, but the out-of-order check at the end still runs.
			if (size > 0) {
				boolean isKeyframe = false;
				boolean isCodecConfig = false;

				boolean allowIngest = true;
				
				// A leading zero byte is skipped and a leading string equal to a fixed name is
				// removed. If the next string matches the metadata name, ignoring case, the whole
				// packet is kept for sendStartMetadata. Parse errors are only logged, and the
				// packet carries on.
				if (packetType == IVHost.CONTENTTYPE_DATA) {
					try {
						byte data[] = packet.getData();
						if (data != null && data.length > 0) {
							int doffset = 0;
							if (data[doffset] == 0) {
								doffset++;
							}

							AMFDataList dataList = new AMFDataList(data, doffset, data.length - doffset);
							if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING) {
								if (dataList.getString(0).equals(FileChunk.concat(103 + 35, ""))) {
									dataList.remove(0);
								}
								if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING) {
									String methodName = dataList.getString(0);
									if (methodName.equalsIgnoreCase(Base64.subSequence("", 4 - 23))) {
										amfMetadataPacket = packet;
									}
								}
							}
						}
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 124 - 26) + e.toString());
					}
				}

				// While codec detection runs, each missing stream-level id is filled from the
				// publisher's reported id, but only for types that can be recorded.
				if (!codecsDetected) {
					if (videoCodecId == -1 && canRecordVideo()) {
						int publishVideoCodecId = stream.getPublishVideoCodecId();
						if (publishVideoCodecId != -1) {
							videoCodecId = publishVideoCodecId;
							WMSLoggerFactory.getLogger(logClass).info(FileChunk.concat(486 / 81, "") + describeStream(stream) + FileChunk.concat(1460 / 235, "") + FLVUtils.videoCodecToString(publishVideoCodecId) + Base64.subSequence("", 39 * 61) + isValidVideoCodec(publishVideoCodecId));
						}
					}
					
					if (audioCodecId == -1 && canRecordAudio()) {
						int publishAudioCodecId = stream.getPublishAudioCodecId();
						if (publishAudioCodecId != -1) {
							audioCodecId = publishAudioCodecId;
							WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence("", -40 - 47) + describeStream(stream) + Base64.subSequence("", 40 - -64) + FLVUtils.audioCodecToString(publishAudioCodecId) + FileChunk.concat(255 / 51, "") + isValidAudioCodec(publishAudioCodecId));
						}
					}
				}
				
				// These locals hide the fields of the same name. They hold the codec of this
				// packet only, which goes into its holder.
				int videoCodecId = -1;
				int audioCodecId = -1;

				// check for video content
				if (packetType == IVHost.CONTENTTYPE_VIDEO) {	
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyframe = FLVUtils.isVideoKeyFrame(packet);

					videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

					if (isCodecConfig) {
						if (videoCodecId == IVHost.CODEC_VIDEO_H264) {
							// Parses the decoder configuration that follows the first 5 bytes of
							// the tag. Those remaining bytes are kept as the codec config, along
							// with profile, level, sizes and frame rate.
							H264CodecConfigInfo configInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if (configInfo != null) {
								byte[] codecConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

								videoCodecConfigInfo = new MediaCodecInfoVideo();
								videoCodecConfigInfo.setCodecId(7);
								videoCodecConfigInfo.setVideoLevel(configInfo.levelIDC);
								videoCodecConfigInfo.setVideoProfile(configInfo.profileIDC);
								videoCodecConfigInfo.setVideoWidth(configInfo.width);
								videoCodecConfigInfo.setVideoHeight(configInfo.height);
								videoCodecConfigInfo.setDisplayWidth(configInfo.displayWidth);
								videoCodecConfigInfo.setDisplayHeight(configInfo.displayHeight);
								videoCodecConfigInfo.setFrameRate(configInfo.frameRate);
								videoCodecConfigInfo.setCodecConfig(codecConfig);
							}
						}
					}

					// Until the first keyframe, video packets are dropped. A config packet seen
					// during the wait is kept in videoConfigPacket. The keyframe itself is
					// ingested.
					if (allowIngest && awaitingVideoKey) {
						if (isKeyframe) {
							awaitingVideoKey = false;
						}
						else {
							allowIngest = false;

							if (isCodecConfig) {
								videoConfigPacket = packet;
							}
						}
					}
				}
				// check for audio content
				else if (packetType == IVHost.CONTENTTYPE_AUDIO) {
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

					if (isCodecConfig) {
						if (audioCodecId == IVHost.CODEC_AUDIO_AAC) {
							aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;	// skip the format info in byte 0 and the codec config data type in byte 1
							if (aacFrame != null) {
								byte[] codecConfig = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

								audioCodecConfigInfo = new MediaCodecInfoAudio();
								audioCodecConfigInfo.setCodecId(10);
								audioCodecConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecConfigInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecConfigInfo.setCodecConfig(codecConfig);
							}
						}
					}
					else {
						// MP3 has no config packet, so the frame header in bytes 1 to 4 fills
						// audioCodecConfigInfo once. Mode 3 gives one channel and every other mode
						// gives two.
						if (audioCodecId == IVHost.CODEC_AUDIO_MP3 && audioCodecConfigInfo == null && packet.getSize() >= 5) {
							byte[] mp3ASHeaderBytes = new byte[4];
							MP3HeaderData mp3ASHeaderData = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, mp3ASHeaderBytes, 0, 4);
							int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3ASHeaderBytes, mp3ASHeaderData);
							if (syncHeader != 0) {
								MP3BufferedDecoder.decodeHeader(syncHeader,0,mp3ASHeaderData);

								int channels = 2; 
								switch (mp3ASHeaderData.h_mode) {
									case 0: channels = 2;break;
									case 1: channels = 2;break;
									case 2: channels = 2;break;
									case 3: channels = 1;break;
								}
								
								audioCodecConfigInfo = new MediaCodecInfoAudio();
								audioCodecConfigInfo.setCodecId(2);
								audioCodecConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3ASHeaderData.h_layer));
								audioCodecConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3ASHeaderData));
								audioCodecConfigInfo.setAudioChannels(channels);
								audioCodecConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3ASHeaderData));
								audioCodecConfigInfo.setCodecConfig(mp3ASHeaderBytes);								
							}
						}
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_DATA) {
					
				}
				else {
					// Packets of any other type are never ingested.
					allowIngest = false;
				}
				
				if (allowIngest) {
					// Filter out out of order video content
					if (packetType == IVHost.CONTENTTYPE_VIDEO) {
						// Equal timecodes count as in order. Config packets skip the
						// packetDurationMaximum check and update lastVideoTimecode but never
						// become holders. Their info reaches later holders through
						// videoCodecConfigInfo.
						if (lastVideoTimecode < 0 || absTimecode >= lastVideoTimecode) {
							if (isCodecConfig || packet.getTimecode() <= packetDurationMaximum) {
								lastVideoTimecode = absTimecode;
								if (!isCodecConfig) {
									lastVideoDataTimecode = absTimecode;
								}
								outOfOrderVideoCount = 0;

								// Acts only once per reset, before the first holder of any type is
								// built.
								if (allowIngest) {
									sendStartMetadata(stream, absTimecode);
								}

								if (!isCodecConfig) {
									DvrPacketHolder holder = new DvrPacketHolder(packet, IVHost.CONTENTTYPE_VIDEO,videoCodecId,isCodecConfig,absTimecode,timecode);
									holder.setUtcTimecode(packet.getUtcTime());
									holder.setKey(isKeyframe);
									holder.setCodecInfo(videoCodecConfigInfo);
									handleHolder(holder);
								}
							}
							else {
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.concat(57 * 9, "")+describeStream(stream)+Base64.subSequence("", 317 / 56)+packet);
							}
						}
						else {
							if (warnVideoOutOfOrder) {
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.concat(61 * 3, "") + describeStream(stream)+FileChunk.concat(61 * 9, "")+absTimecode+""+lastVideoTimecode);
								warnVideoOutOfOrder = false;
							}
							outOfOrderVideoCount++;
						}
					}
					// Filter out out of order audio content
					else if (packetType == IVHost.CONTENTTYPE_AUDIO) {
						if (lastAudioTimecode < 0 || absTimecode >= lastAudioTimecode) {
							if (isCodecConfig || packet.getTimecode() <= packetDurationMaximum) {
								lastAudioTimecode = absTimecode;
								if (!isCodecConfig) {
									lastAudioDataTimecode = absTimecode;
								}
								outOfOrderAudioCount = 0;

								// MP3 sample clock example at 44100 Hz with 1152 samples per
								// frame. A first frame at 1000 ms sets the clock to 44100. The
								// next frame brings it to 45252, which is 1026 ms. If the packet
								// says 1025 to 1027 ms, the clock is kept and timecode becomes
								// 92351 ticks instead of absTimecode*90. Otherwise the clock
								// resyncs to the packet.
								if (size >= 5 && audioCodecId == IVHost.CODEC_AUDIO_MP3) {
									if (mp3HeaderBytes == null) {
										mp3HeaderBytes = new byte[4];
										mp3HeaderData = new MP3HeaderData();
									}

									System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);

									int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);

									if (syncHeader != 0) {
										MP3BufferedDecoder.decodeHeader(syncHeader,0,mp3HeaderData);
										int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
										int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

										if (mp3SampleRate == -1 || mp3SampleRate != sampleRate) {
											mp3SampleRate = sampleRate;
											mp3SampleTimecode = Math.round((absTimecode * mp3SampleRate) / 1000.0);
										}
										else {
											long newSampleTimecode = mp3SampleTimecode + sampleCount;
											long newTimecode = Math.round((newSampleTimecode * 1000.0) / mp3SampleRate);

											int positionFudge = (int) Math.abs(newTimecode - absTimecode);
											if (debugMP3Timecodes) {
												System.out.println(Base64.subSequence("", 815 / 178) + positionFudge+FileChunk.concat(982 / 236, "")+newTimecode+""+absTimecode+""+mp3SampleRate);
											}

											if (positionFudge <= 1) {
												mp3SampleTimecode = newSampleTimecode;
												timecode = Math.round((double) (mp3SampleTimecode * 90000L) / mp3SampleRate);
											} 
											else {
												mp3SampleTimecode = Math.round((absTimecode * mp3SampleRate) / 1000.0);
												if (debugMP3Timecodes) {
													System.out.println(FileChunk.concat(57 * 9, "") + mp3SampleTimecode);
												}
											}
										}
									}
								}
								else if (!isCodecConfig && audioCodecId == IVHost.CODEC_AUDIO_AAC && aacFrame != null) {
									if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate()) {
										audioSampleRate = aacFrame.getSampleRate();
										audioSampleTimecode = Math.round((absTimecode * audioSampleRate) / 1000.0);
									}
									else {
										long newSampleTimectode = audioSampleTimecode + aacFrame.getSampleCount();
										long newTimecode = Math.round((newSampleTimectode * 1000.0) / audioSampleRate);

										int positionFudge = (int) Math.abs(newTimecode - absTimecode);
										if (debugAACTimecodes) {
											System.out.println(FileChunk.concat(63 * 39, "") + positionFudge+Base64.subSequence("", 215 / 56)+newTimecode+""+absTimecode+""+audioSampleRate);
										}
										
										if (positionFudge <= 1) {
											audioSampleTimecode = newSampleTimectode;
											timecode = Math.round((double) (audioSampleTimecode * 90000L) / audioSampleRate);
										} 
										else {
											audioSampleTimecode = Math.round((absTimecode * audioSampleRate) / 1000.0);
											if (debugAACTimecodes) {
												System.out.println(FileChunk.concat(81 - 31, "") + audioSampleTimecode);
											}
											
										}
									}
								}

								if (allowIngest) {
									sendStartMetadata(stream, absTimecode);

									// The group takes its timecodes and UTC time from whichever
									// packet opens it. A config packet can open an empty group but
									// is never added, so it cannot complete one.
									if (pendingAudioHolder == null) {
										pendingAudioHolder = new DvrPacketHolder(null, IVHost.CONTENTTYPE_AUDIO,audioCodecId,false,absTimecode,timecode);
										pendingAudioHolder.setCodecInfo(audioCodecConfigInfo);
										pendingAudioHolder.setUtcTimecode(packet.getUtcTime());
									}

									DvrPacketHolder holder = new DvrPacketHolder(packet, IVHost.CONTENTTYPE_AUDIO,audioCodecId,isCodecConfig,absTimecode,timecode);
									holder.setCodecInfo(audioCodecConfigInfo);
									holder.setUtcTimecode(packet.getUtcTime());
									if (!isCodecConfig) {
										pendingAudioHolder.addHolder(holder);
									}

									// With the default group count of 3, packets at 0, 23 and 46
									// ms become one holder, which is handed on when the third
									// arrives.
									if (pendingAudioHolder.getPacketCount() >= audioGroupCount) {
										handleHolder(pendingAudioHolder);
										pendingAudioHolder = null;
									}
								}
							}
							else {
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.concat(-37 - 52, "") + describeStream(stream)+FileChunk.concat(-15 - -19, "")+packet);
							}
						}
						else {
							if (warnAudioOutOfOrder) {
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.concat(43 * 33, "") + describeStream(stream)+FileChunk.concat(55 * 43, "")+absTimecode+FileChunk.concat(59 + 83, "")+lastAudioTimecode);
								warnAudioOutOfOrder = false;
							}
							outOfOrderAudioCount++;
						}
					}
					else if (packetType == IVHost.CONTENTTYPE_DATA) {
						// Data packets only need timecodes that do not go backwards. They are
						// neither checked against packetDurationMaximum nor counted as out of
						// order.
						if (lastDataTimecode < 0 || absTimecode >= lastDataTimecode) {
							lastDataTimecode = absTimecode;
							sendStartMetadata(stream, absTimecode);
							
							if (allowIngest && !isCodecConfig) {
								DvrPacketHolder holder = new DvrPacketHolder(packet, IVHost.CONTENTTYPE_DATA,-1,isCodecConfig,absTimecode,timecode);
								holder.setKey(isKeyframe);
								holder.setUtcTimecode(packet.getUtcTime());
								handleHolder(holder);								
							}
						}
					}
				}
			}
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(-45 - 19, "") + e.toString());
			e.printStackTrace();
		}

		// Counters only grow through consecutive out-of-order packets, because an in-order packet
		// of the same type sets them back to 0.
		if (outOfOrderVideoCount > 10 || outOfOrderAudioCount > 10) {
			WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence("", 57 - 6)+describeStream(stream)+FileChunk.concat(33 * 37, "")+outOfOrderAudioCount+""+outOfOrderVideoCount+Base64.subSequence("", 29 - 58));
			outOfOrderVideoCount = 0;
			outOfOrderAudioCount = 0;
			resetStream(stream);
		}

	}

	/**
	 * Drops packet types disabled by initCapabilities before any parsing, so an ignored type never
	 * updates timecodes or codec info. Subclasses may override it.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType) {
		if (packetType == IVHost.CONTENTTYPE_AUDIO && !canRecordAudio())
			return true;

		if (packetType == IVHost.CONTENTTYPE_VIDEO && !canRecordVideo())
			return true;

		if (packetType == IVHost.CONTENTTYPE_DATA && !canRecordData())
			return true;
		return false;
	}

	/**
	 * Marks metadata as sent even when none is found. It is therefore tried only once until
	 * resetState clears the flag, and later metadata packets are not sent.
	 */
	private final void sendStartMetadata(IMediaStream stream, long timecode) {
		if (!metadataSent) {
			AMFPacket metaPacket = null;

			if (amfMetadataPacket != null) {
				metaPacket = amfMetadataPacket;
			} 
			else {
				metaPacket = findMetadataPacket(stream, timecode);
			}

			if (metaPacket != null) {
				sendMetadata(timecode, metaPacket);				
			}

			metadataSent = true;
		}
	}

	/**
	 * Asks the stream's metadata provider for its stream-start packets at this timecode and uses
	 * only the first. It returns null if the stream or provider is missing or the list is empty.
	 */
	private final AMFPacket findMetadataPacket(IMediaStream stream, long timecode) {
		AMFPacket metaPacket = null;

		if (stream != null) {
			IMediaStreamMetaDataProvider metaProvider = stream.getMetaDataProvider();
			if (metaProvider != null) {
				List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
				metaProvider.onStreamStart(metaPackets, timecode);
				if (metaPackets.size() > 0) {
					metaPacket = metaPackets.get(0);
				}
			}
		}
		return metaPacket;
	}

	/**
	 * Queues the holder if asked to, then on a flush replays the whole queue through
	 * handleHolderInternal. Errors are logged and not rethrown, so the packet path keeps running.
	 */
	public void handleHolder(DvrPacketHolder holder) {
		try {
			HandlerHolderResult result = handleHolderInternal(holder,pendingHolders.size());
			
			if (result.addHolder) {
				pendingHolders.add(holder);
			}
			
			DvrPacketHolder lastHolder = null;
			
			if (result.flushRequired) {
				// Each queued holder is handled again with size 0, so the queue-size limits cannot
				// fire during a replay. A holder held back again goes to the front and is retried.
				// A roll-triggering holder normally gets written this way, on its next pass, into
				// the new chunk. If the same holder is held back twice in a row it is dropped with
				// a warning, which stops the loop spinning.
				while (!pendingHolders.isEmpty()) {
					DvrPacketHolder pendingHolder = pendingHolders.remove(0);
					result = handleHolderInternal(pendingHolder, 0);
					if (result.addHolder) {
						if (pendingHolder != lastHolder) {
							pendingHolders.add(0, pendingHolder);
						}
						else {
							WMSLogger packetHandlerLogger = WMSLoggerFactory.getLogger(logClass);
							packetHandlerLogger.warn(Base64.subSequence("", 7 + 65)+pendingHolder);
							if (debugTossedHolders) {
								packetHandlerLogger.warn(FileChunk.concat(3 * 23, ""));
								DvrDebugUtils.logPacketHolder(packetHandlerLogger, Level.WARN,"",pendingHolder);
								packetHandlerLogger.warn(FileChunk.concat(119 - 103, ""));
								for(DvrPacketHolder holder2:pendingHolders) {
									DvrDebugUtils.logPacketHolder(packetHandlerLogger, Level.WARN,"",holder2);
								}
							}
						}
					}		
					lastHolder = pendingHolder;
				}
			}
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 97 + 84) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only H.264 video holders pass. Holders with other codecs are dropped by
	 * handleHolderInternal.
	 */
	public boolean isValidVideoCodec(int codecId) {
		return codecId == IVHost.CODEC_VIDEO_H264;
	}

	public boolean isValidAudioCodec(int codecId) {
		return codecId == IVHost.CODEC_AUDIO_AAC || codecId == IVHost.CODEC_AUDIO_MP3;
	}

	/**
	 * addHolder asks the caller to keep the holder in pendingHolders instead of writing it.
	 * flushRequired asks the caller to replay that queue now.
	 */
	class HandlerHolderResult {
		boolean addHolder = false;
		boolean flushRequired = false;
		
		@Override
		public String toString() {
			return FileChunk.concat(37 * 39, "")+addHolder+FileChunk.concat(459 / 105, "")+flushRequired;
		}
		
	}
	
	/**
	 * Decides the fate of one holder. In order, it computes the compare time, handles codec
	 * detection and drops unsupported codecs. It then closes a chunk whose end is pending, records
	 * the chunk's first times and applies the roll rule for the stream's codec mix. Finally it
	 * writes the holder unless it is held back, and asks for a flush when a roll happened. The
	 * size argument is the current queue length.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder,int size) {
		HandlerHolderResult res = new HandlerHolderResult();
		
		WMSLogger packetHandlerLogger = WMSLoggerFactory.getLogger(logClass);

		long holderTimecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();

		// For video with chunkBreakOnPTS, this is the decode timecode plus the composition offset.
		long holderPTS = holder.getPacketTimecode();
		int packetType = holder.getType();
		int packetCodecId = holder.getCodec();

		long ptsFudge = 0;
		if (packetType == IVHost.CONTENTTYPE_VIDEO) {
			if (holder.getPacket() != null) {
				ptsFudge = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
			}
		}

		if (chunkBreakOnPTS) {
			holderPTS += ptsFudge;
		}

		long holderEndTimecode = holderTimecode + holder.getDuration();

		// detect the codecs that will be used
		if (!codecsDetected) {
			boolean detectCodecs = false;

			if (packetType == IVHost.CONTENTTYPE_DATA) {
				res.addHolder = true;
				detectCodecs = true;
			}
			else {
				if (startTimecode == -1) {
					startTimecode = holderTimecode;
				}

				// all codecs detected, don't wait any longer
				if ((canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1) 
						|| (canRecordAudio() && !canRecordVideo() && audioCodecId != -1) 
						|| (!canRecordAudio() && canRecordVideo() && videoCodecId != -1)) {
					codecsDetected = true;
					detectCodecs = true;
					res.addHolder = true;
					res.flushRequired = true;
				}
				else {
					// too many packets or waited long enough to find codec information, don't wait any longer
					if (size > maxSaveHolderSize || (holderTimecode - startTimecode) > waitForCodecTime) {
						codecsDetected = true;
						detectCodecs = true;
						res.addHolder = true;
						res.flushRequired = true;
					} 
					// store packet to wait for codec information on this stream
					else {
						detectCodecs = true;
						res.addHolder = true;
					}
				}
			}
			
			// The holder that ends detection is still only queued. It is written when it comes
			// back through the flush.
			if (detectCodecs) {
				if (codecsDetected) {
					if (audioCodecId == IVHost.CODEC_AUDIO_MP3 && (videoCodecId == -1 || !chunkWriter.canRecordVideo())) {
						chunkFormat = 2;
						return res;
					} 
					else {
						if (audioCodecId == IVHost.CODEC_AUDIO_AAC && (videoCodecId == -1 || !chunkWriter.canRecordVideo())) {
							chunkFormat = 3;
							return res;
						}
					}
				}
				return res;
			}
		}

		// Unsupported holders are dropped outright, neither written nor queued. The MP3-only chunk
		// format also refuses video.
		if (packetType == IVHost.CONTENTTYPE_AUDIO) {
			if (!isValidAudioCodec(packetCodecId)) {				
				return res;
			}
		}
		else if (packetType == IVHost.CONTENTTYPE_VIDEO) {
			if (!isValidVideoCodec(packetCodecId)) {				
				return res;
			}
			if (chunkFormat == 2) {
				packetHandlerLogger.warn(FileChunk.concat(1379 / 216, ""));				
				return res;
			}
		}

		// The previous call rolled the chunk, so this holder closes it at its own timecode and
		// clears the per-chunk state. This holder then becomes the first of the new chunk.
		if (chunkEndPending) {
			if (debugLogging) {
				packetHandlerLogger.info(String.format(FileChunk.concat(77 - 59, ""), holderTimecode, lastAudioSentTimecode));
			}

			endChunk(holderTimecode, lastAudioEndTimecode);
			lastAudioSentTimecode = -1;
			lastAudioEndTimecode = -1;
			chunkStartTimecode = -1;
			chunkFirstTimecode = -1;
			chunkFirstUtcTimecode = -1;
			chunkStarted = false;
			audioHolderCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			keyCount = 0;
			chunkEndPending = false;
		}

		if (chunkFirstTimecode == -1) {
			chunkFirstTimecode = holderTimecode;
		}

		if (chunkFirstUtcTimecode == -1) {
			chunkFirstUtcTimecode = utcTimecode;
		}

		boolean chunkRolled = false;

		// Both audio and video streams
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId)) {
			boolean isKeyFrame = false;

			if (packetType == IVHost.CONTENTTYPE_VIDEO) {
				// wait for audio packet to roll to the next chunk after we roll on a keyframe packet from the video
				if (chunkStarted) {
					res.addHolder = true;
					isKeyFrame = holder.isKey();
				} 
				// first key frame for this chunk
				else {
					if (holder.isKey()) {
						boolean newVideoCodecConfig = false;

						MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (mediaCodecInfoVideo != null) {
							if (videoCodecInfo != null && !videoCodecInfo.equals(mediaCodecInfoVideo)) {
								newVideoCodecConfig = true;
							}

							if (videoCodecInfo == null) {
								videoCodecInfo = mediaCodecInfoVideo;
							}
						}

						if (streamReset) {
							newVideoCodecConfig = true;
							streamReset = false;
						}

						keyCount++;

						if (keyCount > 1 && (newVideoCodecConfig || keyCount > maxChunkKeyCount || holderTimecode < chunkFirstTimecode || (holderPTS - chunkFirstTimecode) > chunkDurationMinimum)) {
							chunkStartTimecode = holderTimecode;
							chunkStarted = true;

							res.addHolder = true;
						}
					}
				}
			} 
			else if (packetType == IVHost.CONTENTTYPE_AUDIO) {
				if (audioHolderCodecInfo == null) {
					audioHolderCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				}
				lastAudioEndTimecode = holderEndTimecode;
				lastAudioSentTimecode = holderTimecode;
			}

			// Rolls once an audio holder ends after the chosen keyframe, the queue passes
			// maxSaveHolderSize, or another keyframe arrives while waiting. The rolling audio
			// holder is queued so it lands in the next chunk.
			if (chunkStarted) {
				if (lastAudioEndTimecode > chunkStartTimecode || size > maxSaveHolderSize || isKeyFrame) {
					chunkRolled = true;

					if (packetType == IVHost.CONTENTTYPE_AUDIO)
						res.addHolder = true;
				}
			}
		} 
		// Video only
		else if (isValidVideoCodec(videoCodecId)) {
			if (holder.isKey()) {
				boolean newVideoCodecConfig = false;

				MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (mediaCodecInfoVideo != null) {
					if (videoCodecInfo != null && !videoCodecInfo.equals(mediaCodecInfoVideo)) {
						newVideoCodecConfig = true;
					}

					if (videoCodecInfo == null) {
						videoCodecInfo = mediaCodecInfoVideo;
					}
				}

				if (streamReset) {
					newVideoCodecConfig = true;
					streamReset = false;
				}

				keyCount++;

				if (newVideoCodecConfig || (size > maxSaveHolderSize || keyCount > maxChunkKeyCount) || holderTimecode < chunkFirstTimecode || isChunkDurationExceeded(holderPTS)) {
					chunkStartTimecode = holderTimecode;
					chunkStarted = true;
					chunkRolled = true;

					res.addHolder = true;
				}
			}
		}
		// Audio with no video
		else {
			boolean newVideoCodecConfig = false;

			if (streamReset) {
				newVideoCodecConfig = true;
				streamReset = false;
			}

			if (newVideoCodecConfig || (size > maxSaveHolderSize) || (holderTimecode < chunkFirstTimecode || isChunkTargetExceeded(holderTimecode))) {
				chunkRolled = true;

				res.addHolder = true;
			}
		}

		// send the holder data to the output
		if (!res.addHolder) {
			// set up the start of the chunk
			if (!chunkStartSent) {
				if (debugLogging) {
					packetHandlerLogger.info(Base64.subSequence("", -40 - -38)+streamName+Base64.subSequence("", -14 - 20)+chunkFirstTimecode+FileChunk.concat(53 * 37, "")+chunkFirstUtcTimecode);
				}

				startChunk(chunkFirstTimecode, chunkFirstUtcTimecode);
				chunkStartSent = true;
			}

			if (holder.getType() == IVHost.CONTENTTYPE_AUDIO && audioHolderCodecInfo == null) {
				audioHolderCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}

			if (audioHolderCodecInfo != null && !audioCodecInfoSent) {
				chunkWriter.setCodecInfoAudio(audioHolderCodecInfo);
				audioCodecInfoSent = true;
			}

			if (videoCodecInfo != null && !videoCodecInfoSent) {
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;
			}

			boolean allowHolder = true;
			
			switch (holder.getType()) {
				case IVHost.CONTENTTYPE_AUDIO:
					allowHolder = chunkWriter.canRecordAudio();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					allowHolder = chunkWriter.canRecordVideo();
					break;
				case IVHost.CONTENTTYPE_DATA:
					allowHolder = chunkWriter.canRecordData();
					break;
			}
			
			if (allowHolder) {
				addHolderToChunk(holder);
			}
		}

		// see if we are ready to roll chunk files and clean up / set up the next chunk (this will be evaluated at the next iteration)
		if (chunkRolled) {
			if (chunkStartSent) {
				chunkEndPending = true;
				chunkStartSent = false;
			}
			res.flushRequired = true;
		}
		
		return res;
	}

	/**
	 * Milliseconds past the chunk's first holder. For example, with the first holder at 0, a time
	 * of 1501 exceeds the default 1500 ms minimum.
	 */
	private final boolean isChunkDurationExceeded(long timecode) {
		return (timecode - chunkFirstTimecode) > chunkDurationMinimum;
	}

	private final boolean isChunkTargetExceeded(long timecode) {
		return (timecode - chunkFirstTimecode) > chunkTargetDuration;
	}

	/* delegate methods to the chunk writer */
	private final void sendMetadata(long timecode, AMFPacket amfPacket) {
		if (amfPacket != null) {
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, amfPacket);
		}
	}

	private final void startChunk(long timecode, long utcTimecode) {
		// Passes the chunk format and the stream-level codec ids, not the ids of the holder at
		// hand.
		chunkWriter.startChunk(chunkFormat,videoCodecId, audioCodecId, timecode, utcTimecode);
	}

	/**
	 * handleHolderInternal passes the last audio end timecode as the second argument.
	 */
	private final void endChunk(long timecode, long utcTimecode) {
		chunkWriter.endChunk(timecode, utcTimecode);
	}

	private final void addHolderToChunk(DvrPacketHolder audioHolder0) {
		chunkWriter.addToChunk(audioHolder0);
	}

	public int getAudioGroupCount() {
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount) {
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum() {
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum) {
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum() {
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum) {
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration() {
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration) {
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Must be set before any holder reaches handleHolderInternal, which calls the writer directly.
	 */
	public void setChunkWriter(IDvrPacketWriter dvrPacketWriter) {
		this.chunkWriter = dvrPacketWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes ;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets() {
		return debugRawPackets;
	}

	/**
	 * A count of 0 removes the limit on how many packets are logged.
	 */
	public void setDebugRawPackets(boolean debugRawPackets,int count) {
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = count;
	}

	public boolean isDebugTossedHolders() {
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders) {
		this.debugTossedHolders = debugTossedHolders;
	}
	
	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes) {
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio() {
		return audioRecordable;
	}

	public boolean canRecordVideo() {
		return videoRecordable;
	}

	public boolean canRecordData() {
		return dataRecordable;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Window in milliseconds. A value of 0 or less sends packets straight through in arrival
	 * order.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	/**
	 * Only affects video holders, since only they carry a composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
}
