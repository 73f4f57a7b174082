/*
 * Turns a live stream's FLV-style audio, video and data packets into holders and cuts them into
 * chunks through an ICupertinoChunkWriter. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter. It learns codec settings from H.264, AAC and MP3 config packets or
 * frame headers, drops out-of-order and pre-keyframe packets, derives 90 kHz PTS values and
 * batches audio before calling handleHolder. handleHolderInternal decides for each holder whether
 * to write it to the current chunk or hold it in pendingHolders. handleHolder replays the held
 * list whenever a chunk closes or the codecs become known. setChunkWriter must be called before
 * holders reach the writer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;
	/**
	 * Stays false until both codec ids are known or the wait limits in handleHolderInternal run
	 * out; until then every holder is only buffered.
	 */
	private boolean codecsDetermined = false;

	/**
	 * Last decoded AAC config; its sample rate and per-frame sample count drive the AAC PTS
	 * calculation.
	 */
	private AACFrame aacFrame = null;
	private int lastAacSampleRate = -1;
	/**
	 * Running AAC sample position measured from timecode zero; -1 until the first AAC frame seeds
	 * it.
	 */
	private long aacSamplePosition = -1L;

	private int mp3SampleRate = -1;
	/**
	 * MP3 counterparts of the AAC rate and sample position, kept separately and seeded from the
	 * first MP3 frame header.
	 */
	private long mp3SamplePosition = -1L;

	/**
	 * Scratch buffers reused for every MP3 header parsed on the PTS path, allocated on first use.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec info handed to the chunk writer once per chunk; the matching Set flag records that it
	 * was sent, and both are cleared when a chunk ends.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSet = false;

	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSet = false;

	/**
	 * Publish-time codec ids, -1 until the stream reports them; 7 is handled as H.264, 10 as AAC
	 * and 2 as MP3.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * When set, a stream whose video codec is still unknown after the codec wait is treated as
	 * codec 7.
	 */
	private boolean assumeStreamHasVideo = false;

	/**
	 * Timecode of the first holder seen, the origin for the waitForCodecTime limit.
	 */
	private long firstTimecode = -1L;

	private long lastAudioTimecode = -1L;
	/**
	 * End time (timecode plus duration) of the latest audio holder in the A/V path; audio reaching
	 * chunkKeyTimecode closes the chunk.
	 */
	private long lastAudioEnd = -1L;
	private long lastVideoTimecode = -1L;
	private long lastDataTimecode = -1L;
	/**
	 * True after start or reset: video is dropped until a key frame arrives.
	 */
	private boolean waitingForVideoKey = true;
	/**
	 * Set once a key frame has been chosen to start the next chunk; from then on, video is held
	 * back until the current chunk closes.
	 */
	private boolean chunkStarted = false;
	private long chunkKeyTimecode = -1L;
	/**
	 * Start timecode of the current chunk, taken from the first holder after a chunk ends; -1
	 * between chunks.
	 */
	private long groupStartTimecode = -1L;

	/**
	 * Consecutive out-of-order drops per type; more than 10 of either resets the stream.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	/**
	 * Limit the out-of-order warning to one per type until the next reset.
	 */
	private boolean warnAudioOrder = true;
	private boolean warnVideoOrder = true;

	/**
	 * Timecode of the chunk's first key frame and the next multiple of chunkDurationTarget after
	 * it; a key frame at or past ptsBoundary may start a new chunk.
	 */
	private long ptsStart = -1L;
	private long ptsBoundary = -1L;
	/**
	 * Forces a chunk break at the next eligible key frame, or the next holder when there is no
	 * video, after resetStream.
	 */
	private boolean pendingCodecChange = false;
	/**
	 * Key frames seen in the current chunk; exceeding maxChunkKeyCount forces a break.
	 */
	private long keyFrameCount = 0L;
	/**
	 * chunkBreakPending is true while a chunk has been started on the writer and is taking
	 * holders; on close it moves to chunkOpen, and the next holder processed calls endChunk with
	 * its own timecode.
	 */
	private boolean chunkOpen = false;
	private boolean chunkBreakPending = false;

	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;

	/**
	 * Passed to startChunk: 1 by default, switched to 2 for MP3-only and 3 for AAC-only output
	 * once codecs are determined.
	 */
	private int chunkType = 1;

	/**
	 * Holders kept back by handleHolderInternal, replayed in order by handleHolder on a flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	/**
	 * Audio packets per group holder; waitForCodecTime and chunkDurationTarget are milliseconds of
	 * stream timecode.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Cap on pendingHolders, used both to end the codec wait and to force a chunk close.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * Sort window passed to the packet sorter; 0 or less skips sorting.
	 */
	private int packetSortTime = 0;
	/**
	 * When true, the video composition offset is added to the timecode used for chunk boundaries.
	 */
	private boolean chunkBreakOnPTS = true;
	private boolean enableDataEvents = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * Codec config packet seen before the first key frame, emitted just before the next accepted
	 * video packet.
	 */
	private AMFPacket videoConfigPacket = null;

	private boolean sendAudioVideo = true;

	private String streamName = null;

	/**
	 * Codec settings parsed from config packets or MP3 headers and attached to each holder.
	 */
	private MediaCodecInfoAudio audioCodecConfig = null;
	private MediaCodecInfoVideo videoCodecConfig = null;

	/**
	 * Audio group being filled; handed to handleHolder when it holds audioGroupCount packets.
	 */
	private CupertinoPacketHolder audioGroup = null;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public CupertinoPacketHandler()
	{
	}

	/**
	 * Clears order tracking and the sorter before logging the stream start; unlike resetStream it
	 * does not force a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetSortState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(FileChunk.concat(120 - 49, "") + getStreamName(stream) + "");
	}

	/**
	 * Clears order tracking, waits for a new video key frame, replaces the sorter and sets
	 * pendingCodecChange so the next chunk starts fresh; handlePacket calls it after too many
	 * drops.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDropCount = 0;
		videoDropCount = 0;
		warnAudioOrder = true;
		warnVideoOrder = true;

		lastAudioTimecode = -1L;
		lastVideoTimecode = -1L;
		waitingForVideoKey = true;

		pendingCodecChange = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetSortState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		warnAudioOrder = true;
		warnVideoOrder = true;

		lastAudioTimecode = -1L;
		lastVideoTimecode = -1L;
		waitingForVideoKey = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application, app-instance and stream names for log lines; streamName caches the
	 * result for handleHolderInternal's warnings.
	 */
	private final String getStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// The sorter is fed and drained with wall-clock time; the packets it releases for this
			// window are processed in the order returned, and the rest wait for a later call.
			long millisNow = System.currentTimeMillis();
			packetSorter.addPacket(packet, millisNow);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(millisNow, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for (AMFPacket p : sortedPackets)
					handlePacketSorted(stream, p);
			}
		}
	}

	/**
	 * Refreshes streamName, then runs the main per-packet path with fp9 false.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamName = getStreamName(stream);
		if (sendAudioVideo)
			handlePacket(stream, packet, false);
	}

	/**
	 * Main per-packet path: parse codec settings, gate on key frames and timecode order, compute
	 * PTS, then wrap the packet in a holder for handleHolder.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean fp9)
	{

		try
		{
			boolean sendPacket = true;
			boolean keyFrame = false;
			boolean isCodecConfig = false;
			int videoCodec = -1;
			int audioCodec = -1;

			int packetType = packet.getType();
			int packetSize = packet.getSize();
			long packetAbsTimecode = packet.getAbsTimecode();

			// Codec ids are read from the stream only until known; each is fixed once it is no
			// longer -1.
			if (packetSize > 0 && !codecsDetermined)
			{
				if (videoCodecId == -1)
				{
					int codecId = stream.getPublishVideoCodecId();
					if (codecId != -1)
					{
						videoCodecId = codecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 11 + 10) + getStreamName(stream) + FileChunk.concat(25 * 57, "") + FLVUtils.videoCodecToString(codecId) + FileChunk.concat(6 - 41, "") + isValidVideoCodec(codecId));
					}
				}

				if (audioCodecId == -1)
				{
					int codecId = stream.getPublishAudioCodecId();
					if (codecId != -1)
					{
						audioCodecId = codecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 117 + 56) + getStreamName(stream) + Base64.subSequence("", 39 * 61) + FLVUtils.audioCodecToString(codecId) + Base64.subSequence("", 679 / 103) + isValidAudioCodec(codecId));
					}
				}
			}

			if (packetSize > 0)
			{
				if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					keyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					if (isCodecConfig)
					{
						switch (videoCodecId)
						{
							case 7:
								{
									// Offset 5 skips the FLV video tag header byte, the AVC packet
									// type byte and the 3-byte composition time; the AVCC record
									// after it is decoded and stored as the codec config.
									H264CodecConfigInfo h264Info = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
									if (h264Info != null)
									{
										byte[] codecConfig = new byte[packet.getSize() - 5];
										System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

										videoCodecConfig = new MediaCodecInfoVideo();
										videoCodecConfig.setCodecId(7);
										videoCodecConfig.setVideoLevel(h264Info.levelIDC);
										videoCodecConfig.setVideoProfile(h264Info.profileIDC);
										videoCodecConfig.setVideoWidth(h264Info.width);
										videoCodecConfig.setVideoHeight(h264Info.height);
										videoCodecConfig.setDisplayWidth(h264Info.displayWidth);
										videoCodecConfig.setDisplayHeight(h264Info.displayHeight);
										videoCodecConfig.setFrameRate(h264Info.frameRate);
										videoCodecConfig.setCodecConfig(codecConfig);

										if (logVideoConfig)
										{
											String codecConfigStr = FileChunk.concat(33 * 19, "") + h264Info.profileIDC + "" + h264Info.levelIDC;
											// Chooses between two log messages depending on
											// whether the profile is 66 with level at most 30;
											// logging happens only for the first config.
											if (h264Info.profileIDC == 66 && h264Info.levelIDC <= 30)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.concat(-54 - 29, "") + getStreamName(stream) + Base64.subSequence("\r\n", 5 - 21) + codecConfigStr + FileChunk.concat(-24 - -37, "") + h264Info.toString());
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 55 * 59) + getStreamName(stream) + FileChunk.concat(9 * 5, "") + codecConfigStr + FileChunk.concat(1069 / 172, "") + h264Info.toString());

											logVideoConfig = false;
										}
									}

								}
								break;
						}
					}

					// Before the first key frame, non-key video is dropped, but a codec config
					// among it is kept so it can still reach the chunk.
					if (waitingForVideoKey)
					{
						if (keyFrame)
							waitingForVideoKey = false;
						else
						{
							sendPacket = false;
							if (isCodecConfig)
								this.videoConfigPacket = packet;
						}
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

					if (isCodecConfig && audioCodec == 10)
					{
						// Offset 2 skips the FLV audio header byte and the AAC packet type byte;
						// at least 4 bytes means at least 2 bytes of config to decode.
						aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] codecConfig = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

							audioCodecConfig = new MediaCodecInfoAudio();
							audioCodecConfig.setCodecId(10);
							audioCodecConfig.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecConfig.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecConfig.setAudioChannels(aacFrame.getChannels());
							audioCodecConfig.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecConfig.setCodecConfig(codecConfig);

							if (logAudioConfig)
							{
								String codecConfigStr = Base64.subSequence("", 33 * 13) + aacFrame.getProfileObjectType();
								if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.concat(35 - 34, "") + getStreamName(stream) + Base64.subSequence("", 59 * 37) + codecConfigStr + Base64.subSequence("", 59 * 35) + aacFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 35 * 7) + getStreamName(stream) + Base64.subSequence("", 22 + 17) + codecConfigStr + Base64.subSequence("", 23 * 31) + aacFrame.toString());

								logAudioConfig = false;
							}
						}
					}

					if (audioCodec == 2)
					{
						// MP3 has no config packet, so the first frame header (bytes 1 to 4, after
						// the FLV audio header byte) is parsed once to build audioCodecConfig.
						if (audioCodecConfig == null && packet.getSize() >= 5)
						{
							byte[] headerBytes = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);

							int headerCode = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, headerData);
							// A zero header code means no sync was found and nothing is set; the
							// next MP3 packet tries again.
							if (headerCode != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerCode, 0, headerData);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);
								int frequency = MP3BufferedDecoder.frequency(headerData);
								int channels = 2;

								// only mode 3 (single channel) is mono
								switch (headerData.h_mode)
								{
									case 0:
										channels = 2;
										break;
									case 1:
										channels = 2;
										break;
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
								}

								audioCodecConfig = new MediaCodecInfoAudio();
								audioCodecConfig.setCodecId(2);
								audioCodecConfig.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								audioCodecConfig.setAudioSamplesPerFrame(samplesPerFrame);
								audioCodecConfig.setAudioChannels(channels);
								audioCodecConfig.setAudioSampleFrequency(frequency);

								if (logAudioConfig)
								{
									String codecConfigStr = audioCodecConfig.toCodecsStr();
									if (audioCodecConfig.getAudioObjectType() != 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence("", 54 - -64) + getStreamName(stream) + FileChunk.concat(-2 - -18, "") + codecConfigStr + FileChunk.concat(234 / 58, ""));
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.concat(124 - 79, "") + getStreamName(stream) + FileChunk.concat(38 + 81, "") + codecConfigStr + FileChunk.concat(57 - 6, ""));

									logAudioConfig = false;
								}
							}
						}
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_DATA)
				{
				}
				else
					sendPacket = false;
			}

			if (packetSize > 0 && sendPacket)
			{
				if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					// Video older than the last accepted video timecode is dropped and counted;
					// equal timecodes pass.
					if (lastVideoTimecode >= 0L && packetAbsTimecode < lastVideoTimecode)
					{
						if (warnVideoOrder)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.concat(41 * 51, "") + getStreamName(stream) + FileChunk.concat(53 * 51, "") + packetAbsTimecode + "" + lastVideoTimecode);
							warnVideoOrder = false;
						}

						videoDropCount++;
					}
					else
					{
						lastVideoTimecode = packetAbsTimecode;

						videoDropCount = 0;

						if (sendPacket)
						{
							if (this.videoConfigPacket != null)
							{
								// The saved config packet goes first, stamped with the current
								// packet's timecodes, so it precedes the key frame in the chunk.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(videoConfigPacket, IVHost.CONTENTTYPE_VIDEO, videoCodec, true, packetAbsTimecode, packetAbsTimecode * 90);
								this.videoConfigPacket = null;
								handleHolder(holder);
							}

							// PTS is the millisecond timecode times 90, the 90 kHz clock: 1000 ms
							// gives 90000.
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, IVHost.CONTENTTYPE_VIDEO, videoCodec, isCodecConfig, packetAbsTimecode, packetAbsTimecode * 90);
							holder.setKey(keyFrame);
							holder.setCodecInfo(videoCodecConfig);
							handleHolder(holder);
						}
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					if (lastAudioTimecode >= 0L && packetAbsTimecode < lastAudioTimecode)
					{
						if (warnAudioOrder)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.concat(759 / 114, "") + getStreamName(stream) + Base64.subSequence("", 659 / 153) + packetAbsTimecode + "" + lastAudioTimecode);
							warnAudioOrder = false;
						}

						audioDropCount++;
					}
					else
					{
						lastAudioTimecode = packetAbsTimecode;
						audioDropCount = 0;

						// Default PTS from the timecode; the MP3 and AAC paths below may replace
						// it with a sample-accurate value.
						long ptsTimecode = packetAbsTimecode * 90;

						// derive the PTS from the running sample count while it stays within 1ms of the packet timecode
						if (packetSize >= 5 && audioCodec == 2)
						{
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}

							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);

							int headerCode = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
							if (headerCode != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerCode, 0, mp3HeaderData);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);

								// Example at 44100 Hz with 1152-sample frames: seeded at 1000 ms
								// the position is 44100; the next frame makes it 45252, or
								// round(1026.12) = 1026 ms. If the packet says 1026, PTS becomes
								// round(45252 * 90000 / 44100) = 92351 instead of 92340; if it is
								// off by more than 1 ms, the position is reseeded and the default
								// PTS stays.
								if (mp3SampleRate != -1 && mp3SampleRate == frequency)
								{
									mp3SamplePosition += samplesPerFrame;
									long calcTimecode = Math.round(mp3SamplePosition * 1000.0 / mp3SampleRate);
									int timecodeDelta = (int) Math.abs(calcTimecode - packetAbsTimecode);
									if (debugMP3Timecodes)
										System.out.println(Base64.subSequence("", 251 / 61) + timecodeDelta + FileChunk.concat(55 * 35, "") + calcTimecode + "" + packetAbsTimecode + "" + mp3SampleRate);

									if (timecodeDelta <= 1)
									{
										ptsTimecode = Math.round((double) (mp3SamplePosition * 90000L) / mp3SampleRate);
									}
									else
									{
										mp3SamplePosition = Math.round(packetAbsTimecode * mp3SampleRate / 1000.0);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.concat(12 + 83, "") + mp3SamplePosition);
									}
								}
								else
								{
									// First MP3 frame or a sample-rate change: seed the position
									// from the timecode and keep the timecode-based PTS.
									mp3SampleRate = frequency;
									mp3SamplePosition = Math.round(packetAbsTimecode * mp3SampleRate / 1000.0);
								}
							}

						}
						else if (!isCodecConfig && audioCodec == 10 && aacFrame != null)
						{
							if (lastAacSampleRate != -1 && lastAacSampleRate == aacFrame.getSampleRate())
							{
								aacSamplePosition += aacFrame.getSampleCount();

								long calcTimecode = Math.round(aacSamplePosition * 1000.0 / lastAacSampleRate);
								int timecodeDelta = (int) Math.abs(calcTimecode - packetAbsTimecode);
								if (debugAACTimecodes)
									System.out.println(Base64.subSequence("", 21 + 116) + timecodeDelta + FileChunk.concat(53 * 7, "") + calcTimecode + "" + packetAbsTimecode + "" + lastAacSampleRate);

								if (timecodeDelta <= 1)
								{
									ptsTimecode = Math.round((double) (aacSamplePosition * 90000L) / lastAacSampleRate);
								}
								else
								{
									aacSamplePosition = Math.round(packetAbsTimecode * lastAacSampleRate / 1000.0);
									if (debugAACTimecodes)
										System.out.println(FileChunk.concat(-23 + 97, "") + aacSamplePosition);
								}
							}
							else
							{
								lastAacSampleRate = aacFrame.getSampleRate();
								aacSamplePosition = Math.round(packetAbsTimecode * lastAacSampleRate / 1000.0);

							}
						}

						if (sendPacket)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, IVHost.CONTENTTYPE_AUDIO, audioCodec, isCodecConfig, packetAbsTimecode, ptsTimecode);
							holder.setCodecInfo(audioCodecConfig);
							// Audio is batched: with audioGroupCount 3, the group holder (no
							// packet of its own, timed by its first member) is handed on when the
							// third packet joins; a partial group waits for more audio.
							if (audioGroup == null)
							{
								audioGroup = new CupertinoPacketHolder(null, IVHost.CONTENTTYPE_AUDIO, audioCodec, false, packetAbsTimecode, ptsTimecode);
								audioGroup.setCodecInfo(audioCodecConfig);
							}
							audioGroup.addHolder(holder);
							if (audioGroup.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroup);
								audioGroup = null;
							}

						}
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_DATA)
				{
					// Data packets going backwards in time are dropped without being counted.
					if (lastDataTimecode < 0L || packetAbsTimecode >= lastDataTimecode)
					{
						lastDataTimecode = packetAbsTimecode;
						if (sendPacket)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, IVHost.CONTENTTYPE_DATA, -1, isCodecConfig, packetAbsTimecode, packetAbsTimecode * 90);
							holder.setKey(keyFrame);
							handleHolder(holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.concat(14 + 74, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive out-of-order packets of either type resets the stream, which
		// also forces a new chunk at the next break.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.concat(23 * 29, "") + getStreamName(stream) + FileChunk.concat(53 * 13, "") + audioDropCount + "" + videoDropCount + Base64.subSequence("", 812 / 228));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Result of handleHolderInternal: addHolder asks the caller to keep the holder in
	 * pendingHolders instead of it being written now, and flushHolders asks for the pending list
	 * to be replayed.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushHolders = false;
	}

	/**
	 * Entry point for each holder: a held holder joins pendingHolders before any flush, so a flush
	 * replays it too.
	 */
	public void handleHolder(CupertinoPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult handlerHolderResult = handleHolderInternal(packetHolder, false, pendingHolders.size());
			if (handlerHolderResult.addHolder)
				pendingHolders.add(packetHolder);

			if (handlerHolderResult.flushHolders)
			{
				// During replay the pending count is passed as 0, so the size cap cannot close a
				// chunk; holders that ask to be kept again become the new pending list.
				List<CupertinoPacketHolder> saveHolders = new ArrayList<CupertinoPacketHolder>();

				for (CupertinoPacketHolder holder : pendingHolders)
				{
					handlerHolderResult = handleHolderInternal(holder, true, 0);
					if (handlerHolderResult.addHolder)
						saveHolders.add(holder);
				}
				pendingHolders.clear();
				pendingHolders = saveHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.concat(-5 - 16, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isValidVideoCodec(int videoCodecId)
	{
		// Only codec id 7 is packetized as video.
		return videoCodecId == 7;
	}

	public boolean isValidAudioCodec(int audioCodecId)
	{
		// Codec ids 10 and 2 are packetized as audio.
		return audioCodecId == 10 || audioCodecId == 2;
	}

	/**
	 * Decides a holder's fate from shared chunk state: holds it, writes it to the current chunk,
	 * and/or closes the chunk; the branch taken depends on whether valid video, valid audio or
	 * both are present.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder packetHolder, boolean priority, int pendingHolderCount)
	{
		HandlerHolderResult handlerHolderResult = new HandlerHolderResult();

		long timecode = packetHolder.getTimecode();
		// Boundary decisions use the millisecond timecode, shifted by the video composition offset
		// when chunkBreakOnPTS is set; the holder's 90 kHz PTS is not used here.
		long ptsTimecode = packetHolder.getTimecode();
		int packetType = packetHolder.getType();

		long timecodeOffset = 0L;
		if (packetType == IVHost.CONTENTTYPE_VIDEO && packetHolder.getPacket() != null)
		{
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		}
		if (chunkBreakOnPTS)
		{
			ptsTimecode = ptsTimecode + timecodeOffset;
		}

		long timecodeEnd = timecode + packetHolder.getDuration();
		int codecId = packetHolder.getCodec();

		// Codec wait phase: every holder is held and the method returns before any chunk logic.
		if (!codecsDetermined)
		{
			boolean determineCodecs = false;

			if (firstTimecode == -1L)
				firstTimecode = timecode;

			// Both ids known: hold this holder too and flush, replaying everything held through
			// the normal path below.
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecsDetermined = true;
				determineCodecs = true;
				handlerHolderResult.addHolder = true;
				handlerHolderResult.flushHolders = true;
			}
			else if (pendingHolderCount <= maxSaveHolderSize && (timecode - firstTimecode) <= waitForCodecTime)
			{
				determineCodecs = true;
				handlerHolderResult.addHolder = true;
			}
			else
			{
				codecsDetermined = true;
				determineCodecs = true;
				handlerHolderResult.addHolder = true;
				handlerHolderResult.flushHolders = true;

				if (assumeStreamHasVideo && videoCodecId == -1)
				{
					videoCodecId = 7;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence("", 15 + 9), Base64.subSequence("", 54 + 53), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
				}
			}

			if (determineCodecs)
			{
				if (codecsDetermined)
				{
					if (videoCodecId != -1 && videoCodecId != 7)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.concat(31 * 45, ""), Base64.subSequence("", 59 * 23), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
					}

					if (videoCodecId == 7)
					{
						if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.concat(35 * 31, ""), FileChunk.concat(1065 / 240, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId) + FileChunk.concat(363 / 72, "") + FLVUtils.audioCodecToString(audioCodecId)));
					}

					if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence("", 170 / 56), Base64.subSequence("", -27 - 38), StringUtils.valueOf(streamName), FLVUtils.audioCodecToString(audioCodecId)));

					// audio-only chunk types when there is no video to packetize
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
						chunkType = 2;
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
						chunkType = 3;
				}

				return handlerHolderResult;
			}
		}

		// Audio or video with an unsupported codec, and all video in MP3-only mode, is dropped
		// with neither flag set; data holders pass.
		if (packetType == IVHost.CONTENTTYPE_AUDIO ? !isValidAudioCodec(codecId) : packetType == IVHost.CONTENTTYPE_VIDEO ? !isValidVideoCodec(codecId) || (chunkType == 2) : false)
		{
			return handlerHolderResult;
		}

		// A chunk closed by an earlier call ends here, at this holder's timecode, and per-chunk
		// state is cleared so this holder can start the next one.
		if (chunkOpen)
		{
			endChunk(timecode);
			lastAudioEnd = -1L;
			chunkKeyTimecode = -1L;
			groupStartTimecode = -1L;

			ptsStart = -1L;
			ptsBoundary = -1L;

			chunkStarted = false;

			audioCodecInfo = null;
			audioCodecInfoSet = false;

			videoCodecInfo = null;
			videoCodecInfoSet = false;

			keyFrameCount = 0L;

			chunkOpen = false;
		}

		if (groupStartTimecode == -1L)
			groupStartTimecode = timecode;

		boolean closeChunk = false;

		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean videoInKeyFrame = false;

			if (packetType == IVHost.CONTENTTYPE_VIDEO)
			{
				// Once a break key frame is chosen, further video is held for the next chunk; a
				// second key frame closes the current one.
				if (chunkStarted)
				{
					handlerHolderResult.addHolder = true;
					videoInKeyFrame = packetHolder.isKey();
				}
				else
				{
					if (packetHolder.isKey())
					{
						boolean codecChanged = false;
						// A change in the attached H.264 settings, compared with equals, counts as
						// a codec change and forces a break.
						MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
						if (holderCodecInfo != null)
						{
							if (videoCodecInfo != null && !videoCodecInfo.equals(holderCodecInfo))
								codecChanged = true;

							if (videoCodecInfo == null)
								videoCodecInfo = holderCodecInfo;
						}

						if (pendingCodecChange)
						{
							codecChanged = true;
							pendingCodecChange = false;
						}

						keyFrameCount++;

						// Set once per chunk, at its first key frame: with the default 10000 ms
						// target, a key frame at 23456 ms gives boundary 30000, so a later key
						// frame at 30010 ms qualifies.
						if (ptsStart < 0L)
						{
							ptsStart = ptsTimecode;

							// next multiple of the chunk duration target
							ptsBoundary = ((ptsTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
						}

						boolean timecodeExceeded = (ptsTimecode >= ptsBoundary);
						// Break conditions: codec change or reset, too many key frames, time
						// running backwards, or boundary reached. The key frame is held and
						// becomes the first holder of the next chunk.
						if (codecChanged || (keyFrameCount > maxChunkKeyCount) || ((timecode < groupStartTimecode) || timecodeExceeded))
						{
							chunkKeyTimecode = timecode;
							chunkStarted = true;
							handlerHolderResult.addHolder = true;
						}
					}
				}
			}
			else if (packetType == IVHost.CONTENTTYPE_AUDIO)
			{
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();
				lastAudioEnd = timecodeEnd;
			}

			if (chunkStarted)
			{
				// The chunk closes when the held list is over the cap, a second key frame arrives,
				// or audio has reached the key frame time; a closing audio holder is held so it
				// goes into the next chunk.
				if (pendingHolderCount > maxSaveHolderSize || videoInKeyFrame || lastAudioEnd >= chunkKeyTimecode)
				{
					closeChunk = true;

					if (packetType == IVHost.CONTENTTYPE_AUDIO)
						handlerHolderResult.addHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			if (packetHolder.isKey())
			{
				boolean codecChanged = false;
				MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
				if (holderCodecInfo != null)
				{
					if (videoCodecInfo != null && !videoCodecInfo.equals(holderCodecInfo))
						codecChanged = true;

					if (videoCodecInfo == null)
						videoCodecInfo = holderCodecInfo;
				}

				if (pendingCodecChange)
				{
					codecChanged = true;
					pendingCodecChange = false;
				}

				keyFrameCount++;

				if (ptsStart < 0L)
				{
					ptsStart = ptsTimecode;
					ptsBoundary = ((ptsTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				boolean timecodeExceeded = ptsTimecode >= ptsBoundary;
				if (codecChanged || (keyFrameCount > maxChunkKeyCount)
						|| ((timecode < groupStartTimecode) || timecodeExceeded))
				{
					chunkKeyTimecode = timecode;
					chunkStarted = true;
					closeChunk = true;
					handlerHolderResult.addHolder = true;
				}
			}
		}
		else
		{
			boolean codecChanged = false;
			if (pendingCodecChange)
			{
				codecChanged = true;
				pendingCodecChange = false;
			}

			if ((codecChanged || pendingHolderCount > maxSaveHolderSize || (timecodeEnd < groupStartTimecode || (timecodeEnd - groupStartTimecode) >= chunkDurationTarget)))
				closeChunk = true;
		}

		// A holder that is not held belongs to the current chunk, which is opened on the writer on
		// first use with the group start timecode.
		if (!handlerHolderResult.addHolder)
		{
			if (!chunkBreakPending)
			{
				startChunk(groupStartTimecode);
				chunkBreakPending = true;
			}

			if (packetHolder.getType() == IVHost.CONTENTTYPE_AUDIO && audioCodecInfo == null)
				audioCodecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();

			// Codec info reaches the writer once per chunk, as soon as it is known.
			if (audioCodecInfo != null && !audioCodecInfoSet)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSet = true;
			}

			if (videoCodecInfo != null && !videoCodecInfoSet)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSet = true;
			}

			boolean addToChunk = true;

			// Writer flags decide per type whether the holder is written; skipped holders have
			// still counted toward chunk timing above.
			switch (packetHolder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					if (!chunkWriter.isPacketizeAudio())
						addToChunk = false;
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					if (!chunkWriter.isPacketizeVideo())
						addToChunk = false;
					break;
				case IVHost.CONTENTTYPE_DATA:
					if (!chunkWriter.isPacketizeData())
						addToChunk = false;
					break;
			}

			if (addToChunk)
			{
				addToChunk(packetHolder);
			}
		}

		// Closing only marks the chunk for ending; endChunk runs when the next holder arrives,
		// while the flush replays held holders now.
		if (closeChunk)
		{
			if (chunkBreakPending)
			{
				this.chunkOpen = true;
				chunkBreakPending = false;
			}

			handlerHolderResult.flushHolders = true;
		}

		return handlerHolderResult;
	}

	/**
	 * Thin wrappers over chunkWriter, which must be set before the first holder is written.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, timecode);
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	private final void addToChunk(CupertinoPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Values above 0 route every later packet through the sorter.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Affects only chunk-boundary timing, not the PTS stored in holders.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Consulted only when the codec wait times out without a video codec id.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}
}
