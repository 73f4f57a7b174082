/*
 * Turns live AMF packets (audio, video, data) into chunks handed to a chunk writer. handlePacket
 * optionally reorders packets by arrival time, drops packets with bad codecs or backwards
 * timecodes, and derives codec info from configuration packets. It also smooths AAC and MP3
 * timecodes onto a 90 kHz clock. Each accepted packet is wrapped in a holder and passed to
 * handleHolder, which uses handleHolderInternal to decide whether the holder goes into the open
 * chunk now or waits in savedHolders. When a chunk must close, all saved holders are replayed in
 * order. chunkWriter must be set before the first packet, because codec checks and all output go
 * through it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Stream modes passed to the writer on startChunk; audio-only mode is chosen at codec lock
	 * when no video codec is known or the writer does not packetize video, and video holders are
	 * skipped from then on.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	/**
	 * Result of one holder decision: saveHolder makes handleHolder keep the holder in savedHolders
	 * for later replay, and closeChunk makes it replay every saved holder.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean closeChunk = false;
	}

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * Read and cleared by handleHolderInternal; when true, the next key frame (or the next holder
	 * without valid video) forces a chunk break.
	 */
	protected boolean didStreamReset = false;
	/**
	 * While true, video packets are dropped until a key frame arrives; doStreamReset sets it
	 * again.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Timecodes of the last accepted packet per type in milliseconds; -1 means none yet, so the
	 * first packet is never treated as backwards.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	/**
	 * Decoded from the last AAC configuration packet; its sample count per frame drives AAC
	 * timecode smoothing.
	 */
	protected AACFrame aacFrame = null;
	protected int lastAACSampleRate = -1;
	/**
	 * Measured in samples at lastAACSampleRate, not milliseconds.
	 */
	protected long lastAACTimecode = -1;
	protected int lastMP3SampleRate = -1;
	/**
	 * Measured in samples at lastMP3SampleRate, not milliseconds.
	 */
	protected long lastMP3Timecode = -1;
	/**
	 * Collects audio holders until audioGroupCount of them are present, then goes to handleHolder
	 * as one holder.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	/**
	 * Stays false until both publish codecs are known or a save-size or time limit is reached;
	 * until then every holder is saved.
	 */
	protected boolean codecIsLocked = false;
	/**
	 * Timecode of the first holder seen before the lock; the waitForCodecTime window is measured
	 * from here.
	 */
	protected long codecLockStartTimecode = -1;
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	/**
	 * Holders held back from the current chunk, in arrival order; replayed when a chunk closes.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected int audioGroupCount = 0;
	/**
	 * Milliseconds to wait for both codecs before locking with what is known.
	 */
	protected int waitForCodecTime = 9000;
	/**
	 * Width in milliseconds of the grid that chunk stop points are aligned to.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	protected int maxSaveHolderSize = 500;
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition offset is added to the timecode before it is compared with
	 * chunkStopKeyTimecode.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Reorder window passed to the packet sorter; zero or less processes packets as they arrive.
	 */
	protected int packetSortTime = 0;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	/**
	 * Reused for every MP3 frame so the header is parsed without a new allocation per packet.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	protected boolean enableDataEvents = true;

	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	/**
	 * End timecode (start plus duration) of the last audio holder seen in this chunk; the chunk
	 * closes once it reaches chunkHitEndKeyTimecode.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	/**
	 * Set when a key frame marks the end of the current chunk; later video is saved for the next
	 * chunk.
	 */
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartKeyTimecode = -1;
	/**
	 * Next multiple of chunkDurationTarget above the chunk's first key frame; a key frame at or
	 * past it ends the chunk.
	 */
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected boolean isChunkOpen = false;
	/**
	 * A closed chunk is not ended at once; the end is sent when the next holder is processed.
	 */
	protected boolean sendEndChunk = false;

	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	// video codec config seen while waiting for the first key frame,
	// sent ahead of the key frame once it arrives

	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Count of consecutive backwards timecodes per type; reset by any forward packet, and more
	 * than 10 forces a stream reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * Allow one backwards-timecode warning per type until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * Replaced on every reset, so packets still held by the previous sorter are no longer read.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public LiveStreamPacketizerPacketHandler()
	{
	}

	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 27 * 7) + getContextStr(stream) + "");
	}

	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
	}

	/**
	 * Clears timestamp tracking and the key frame wait only; codec lock, chunk state, savedHolders
	 * and smoothing anchors are left as they are.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	protected String getContextStr(IMediaStream stream)
	{
		// Builds the application, instance and stream identity used as a prefix in log lines.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			// Ordering uses wall-clock arrival time; the sorter returns the packets whose window
			// has passed, and each goes through handlePacketSorted in that order.
			long tc = System.currentTimeMillis();
			packetSorter.addPacket(packet, tc);
			List<AMFPacket> packetList = packetSorter.getPackets(tc, packetSortTime);
			if (packetList.size() > 0)
			{
				for (AMFPacket amfp : packetList)
					handlePacketSorted(stream, amfp);
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * Works in three phases on one packet: capture publish codecs before lock, classify the packet
	 * and decode any codec configuration, then check timecode order and build holders for
	 * handleHolder.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean saved)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
			int size = packet.getSize();

			// Empty packets are skipped, but the backwards-timecode check at the end still runs.
			if (size > 0)
			{
				boolean isKeyFrame = false;
				boolean isCodecConfig = false;
				boolean isValid = true;

				// check for codec info

				if (!codecIsLocked)
				{
					// Each codec id is taken once from the publish metadata and kept; after the
					// lock it is no longer read.
					if (videoCodec == -1)
					{
						int tmpCodecId = stream.getPublishVideoCodecId();
						if (tmpCodecId != -1)
						{
							videoCodec = tmpCodecId;
							WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 84 + 12) + getContextStr(stream) + Base64.subSequence("", 37 * 47) + FLVUtils.videoCodecToString(tmpCodecId) + FileChunk.concat(91 - 34, "") + isValidVideoCodec(tmpCodecId));
						}
					}

					if (audioCodec == -1)
					{
						int tmpCodecId = stream.getPublishAudioCodecId();
						if (tmpCodecId != -1)
						{
							audioCodec = tmpCodecId;
							WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 3 + 80) + getContextStr(stream) + FileChunk.concat(35 * 9, "") + FLVUtils.audioCodecToString(tmpCodecId) + Base64.subSequence("", 3 - 35) + isValidAudioCodec(tmpCodecId));
						}
					}
				}

				// check packet type

				int audioCodecId = -1;
				int videoCodecId = -1;

				if (type == IVHost.CONTENTTYPE_VIDEO)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
					isValid = isValidVideoCodec(videoCodecId);

					if (isValid)
					{
						if (isCodecConfig)
						{
							switch (videoCodecId)
							{
								// FLV video tags carry five header bytes (codec and frame byte,
								// packet type, three-byte composition time), so the AVC
								// configuration record starts at offset 5; if it fails to decode,
								// codecInfoVideo keeps its earlier value.
								case 7: // H.264
									int offset = 5;
									H264CodecConfigInfo configInfo = null;
									if (packet.getSize() > offset)
										configInfo = H264Utils.decodeAVCC(packet.getData(), offset);

									if (configInfo != null)
									{
										byte[] codecConfig = new byte[packet.getSize() - 5];
										System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

										codecInfoVideo = new MediaCodecInfoVideo();
										codecInfoVideo.setCodecId(7);
										codecInfoVideo.setVideoLevel(configInfo.levelIDC);
										codecInfoVideo.setVideoProfile(configInfo.profileIDC);
										codecInfoVideo.setVideoWidth(configInfo.width);
										codecInfoVideo.setVideoHeight(configInfo.height);
										codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
										codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
										codecInfoVideo.setFrameRate(configInfo.frameRate);
										codecInfoVideo.setCodecConfig(codecConfig);
									}
									break;

								case 8: // WebM video track
									byte[] codecConfigBuffer = packet.getData();
									int configOffset = 5;
									// The whole tag body after the five header bytes is passed as
									// the track description.
									codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(codecConfigBuffer, configOffset, codecConfigBuffer.length - configOffset);
									break;
							}

						}

						if (waitForKeyFrame)
						{
							if (isKeyFrame)
								waitForKeyFrame = false;
							else
							{
								isValid = false;
								// Only the latest configuration is kept, since each one overwrites
								// saveVideoCodecConfig.
								if (isCodecConfig)
									saveVideoCodecConfig = packet;
							}
						}

					}

				}
				else if (type == IVHost.CONTENTTYPE_AUDIO)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
					isValid = isValidAudioCodec(audioCodecId);

					if (isValid)
					{
						if (isCodecConfig)
						{
							switch (audioCodecId)
							{
								case 10: // AAC

									aacFrame = null;
									// After the two-byte FLV audio header (format byte and AAC
									// packet type), at least two bytes of AudioSpecificConfig are
									// required before decoding.
									if (packet.getSize() >= 4)
										aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
									if (aacFrame != null)
									{
										byte[] codecConfig = new byte[packet.getSize() - 2];
										System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

										codecInfoAudio = new MediaCodecInfoAudio();
										codecInfoAudio.setCodecId(10);
										codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfoAudio.setAudioChannels(aacFrame.getChannels());
										codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
										codecInfoAudio.setCodecConfig(codecConfig);
									}
									break;

								case 9: // WebM audio track
									byte[] codecConfigBuffer = packet.getData();
									int configOffset = 2;
									codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(codecConfigBuffer, configOffset, codecConfigBuffer.length - configOffset);
									break;
							}

						}

						if (audioCodecId == 2) // MP3
						{
							// MP3 has no configuration packet, so codec info is built once from
							// the header of the first frame after the FLV format byte, and only
							// while no audio codec info exists.
							if (codecInfoAudio == null && packet.getSize() >= 5)
							{
								byte[] heassBuf = new byte[4];
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, heassBuf, 0, 4);

								int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte) 0x00, heassBuf, mp3HeaderData);
								if (mp3HeaderInt != 0)
								{
									MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3HeaderData);

									int channels = 2;
									// Header mode 3 is single channel; the other modes (stereo,
									// joint stereo, dual channel) count as two channels.
									switch (mp3HeaderData.h_mode)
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

									codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(2);
									codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
									codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
									codecInfoAudio.setAudioChannels(channels);
									codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
								}
							}
						}

					}

				}
				else if (type != IVHost.CONTENTTYPE_DATA)
				{
					isValid = false;
				}

				// process data

				if (isValid)
				{
					if (type == IVHost.CONTENTTYPE_VIDEO)
					{
						// A video packet older than the last one is dropped rather than reordered,
						// and the last timecode is left unchanged.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 23 * 35) + getContextStr(stream) + Base64.subSequence("", 1177 / 195) + timecode + "" + lastVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							lastAdjVideoTimecodeBackwardsCount = 0;
							if (isValid)
							{
								if (saveVideoCodecConfig != null)
								{
									// The held configuration gets the key frame's timecode and is
									// handled just before it; timecode * 90 converts milliseconds
									// to 90 kHz ticks, so 1000 ms becomes 90000.
									LiveStreamPacketizerPacketHolder saveConfigHolder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, IVHost.CONTENTTYPE_VIDEO, videoCodecId, true, timecode, timecode * 90);
									saveVideoCodecConfig = null;
									handleHolder(saveConfigHolder);
								}

								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, IVHost.CONTENTTYPE_VIDEO, videoCodecId, isCodecConfig, timecode, timecode * 90);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(codecInfoVideo);
								handleHolder(holder);
							}
						}
					}
					else if (type == IVHost.CONTENTTYPE_AUDIO)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", -59 - -37) + getContextStr(stream) + Base64.subSequence("", -88 + 117) + timecode + "" + lastAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}
							lastAdjAudioTimecodeBackwardsCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							lastAdjAudioTimecodeBackwardsCount = 0;

							// Default 90 kHz timecode; MP3 and AAC frames may replace it with a
							// value computed from the running sample count.
							long adjTimecodePdj = timecode * 90;
							if (size >= 5 && audioCodecId == 2)
							{
								if (mp3HeaderBuf == null)
								{
									mp3HeaderBuf = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
								int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3HeaderBuf, mp3HeaderData);
								if (mp3HeaderInt != 0)
								{
									MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3HeaderData);
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

									// Predicts this frame's start from the previous one. At 44100
									// Hz, 1152 samples per frame and a previous count of 44100,
									// the prediction is 45252 samples, which rounds to 1026 ms; an
									// actual timecode of 1026 is within 1 ms, so the adjusted
									// value becomes round(45252 * 90000 / 44100) = 92351 instead
									// of 92340.
									if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleRate)
									{
										long calsTC = lastMP3Timecode + samplesPerFrame;
										long calcTCms = Math.round(((double) calsTC * 1000) / (double) lastMP3SampleRate);
										int calcTCDiff = (int) Math.abs(calcTCms - timecode);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.concat(8 + 10, "") + calcTCDiff + FileChunk.concat(17 * 61, "") + calcTCms + "" + timecode + "" + lastMP3SampleRate);

										if (calcTCDiff <= 1)
										{
											// The multiplication is done on long values, so large
											// sample counts do not overflow int.
											adjTimecodePdj = Math.round((double) (calsTC * 90000L) / (double) lastMP3SampleRate);
											lastMP3Timecode = calsTC;
										}
										else
										{
											// A gap above 1 ms re-anchors the sample count on the
											// packet's own timecode, which keeps its plain 90 kHz
											// value.
											lastMP3Timecode = Math.round(((double) timecode * lastMP3SampleRate) / 1000);
											if (debugMP3Timecodes)
												System.out.println(Base64.subSequence("", -49 + 112) + lastMP3Timecode);
										}
									}
									else
									{
										// On a first frame or a rate change, the count starts at
										// timecode * rate / 1000, e.g. 1000 ms at 44100 Hz gives
										// 44100.
										lastMP3SampleRate = sampleRate;
										lastMP3Timecode = Math.round(((double) timecode * lastMP3SampleRate) / 1000);
									}
								}
							}
							else if (isCodecConfig == false && audioCodecId == 10 && aacFrame != null)
							{
								if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
								{
									long calsTC = lastAACTimecode + aacFrame.getSampleCount();
									long calcTCms = Math.round(((double) calsTC * 1000) / (double) lastAACSampleRate);
									int calcTCDiff = (int) Math.abs(calcTCms - timecode);
									if (debugAACTimecodes)
										System.out.println(FileChunk.concat(28 - 9, "") + calcTCDiff + Base64.subSequence("", 3 + 7) + calcTCms + "" + timecode + "" + lastAACSampleRate);

									if (calcTCDiff <= 1)
									{
										adjTimecodePdj = Math.round((double) (calsTC * 90000L) / (double) lastAACSampleRate);
										lastAACTimecode = calsTC;
									}
									else
									{
										lastAACTimecode = Math.round(((double) timecode * lastAACSampleRate) / 1000);
										if (debugAACTimecodes)
											System.out.println(FileChunk.concat(51 * 11, "") + lastAACTimecode);
									}
								}
								else
								{
									lastAACSampleRate = aacFrame.getSampleRate();
									lastAACTimecode = Math.round(((double) timecode * lastAACSampleRate) / 1000);
								}
							}

							if (isValid)
							{
								LiveStreamPacketizerPacketHolder packetHolder = new LiveStreamPacketizerPacketHolder(packet, IVHost.CONTENTTYPE_AUDIO, audioCodecId, isCodecConfig, timecode, adjTimecodePdj);
								packetHolder.setCodecInfo(codecInfoAudio);

								// A group takes the timecodes of its first packet and goes out
								// only once it holds audioGroupCount packets; a partial group
								// waits for more audio, and values of 1 or less disable grouping.
								if (audioGroupCount > 1)
								{
									if (audioGroupPacket == null)
									{
										audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, IVHost.CONTENTTYPE_AUDIO, audioCodecId, false, timecode, adjTimecodePdj);
										audioGroupPacket.setCodecInfo(codecInfoAudio);
									}

									audioGroupPacket.addHolder(packetHolder);
									if (audioGroupPacket.getPacketCount() >= audioGroupCount)
									{
										handleHolder(audioGroupPacket);
										audioGroupPacket = null;
									}
								}
								else
									handleHolder(packetHolder);
							}
						}

					}
					else if (type == IVHost.CONTENTTYPE_DATA)
					{
						// Backwards data packets are dropped without a warning and are not counted
						// toward a reset.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							if (isValid)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, IVHost.CONTENTTYPE_DATA, -1, isCodecConfig, timecode, timecode * 90);
								holder.setKey(isKeyFrame);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure drops this packet only; later packets are still processed.
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.concat(26 - -18, "") + e.toString());
			e.printStackTrace();
		}

		// Counts above 10 mean at least 11 backwards packets in a row; the reset makes video wait
		// for a new key frame and clears the last timecodes so packets resume.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.concat(-6 - -60, "") + getContextStr(stream) + FileChunk.concat(7 * 5, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + FileChunk.concat(-17 - -28, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * @param holder
	 *            - packet holder
	 */

	public void handleHolder(LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			// The current saved count is passed so handleHolderInternal can enforce
			// maxSaveHolderSize.
			HandlerHolderResult holderResult = handleHolderInternal(holder, false, savedHolders.size());

			if (holderResult.saveHolder)
				savedHolders.add(holder);

			// On close, every saved holder, including the one just added, is evaluated again in
			// order with a count of 0, so the size limit cannot trigger during replay; holders
			// that ask to be saved again carry over to the new list.
			if (holderResult.closeChunk)
			{
				List<LiveStreamPacketizerPacketHolder> newSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				for (LiveStreamPacketizerPacketHolder oldSaveHolder : savedHolders)
				{
					HandlerHolderResult oldHolderResult = handleHolderInternal(oldSaveHolder, true, 0);
					if (oldHolderResult.saveHolder)
						newSavedHolders.add(oldSaveHolder);
				}
				savedHolders.clear();
				savedHolders = newSavedHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 654 / 209) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the decision for one holder and, as a side effect, opens chunks, writes holders and
	 * marks chunks for closing; the chunk fields above carry its state between calls.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean previouslySaved, int savedHolderCount)
	{
		HandlerHolderResult holderResult = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		// timecodePts starts equal to timecode and gets the video composition offset added only
		// when chunkBreakOnPTS is set; chunk stop points compare against it.
		long timecodePts = holder.getTimecode();

		int type = holder.getType();
		long ptsOffet = 0;
		if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			if (holder.getPacket() != null)
				ptsOffet = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS)
			timecodePts = timecodePts + ptsOffet;

		long timecodeEnd = timecode + holder.getDuration();
		int codec = holder.getCodec();

		// Before the lock every holder is saved. Locking also requests a close so the saved
		// holders are replayed through the locked path. With a first holder at 5000 ms and the
		// default 9000 ms wait, a holder at 14001 ms locks.
		if (!codecIsLocked)
		{
			boolean allowStreamMode2 = false;

			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;

			// already got audio and video codec

			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				holderResult.saveHolder = true;
				holderResult.closeChunk = true;
				allowStreamMode2 = true;
			}
			else
			{
				boolean allowTimeout = true;

				// wait for codecs at most waitForCodecTime

				if (allowTimeout)
				{
					// max holder size

					if (savedHolderCount > maxSaveHolderSize)
					{
						codecIsLocked = true;
						holderResult.saveHolder = true;
						holderResult.closeChunk = true;
						allowStreamMode2 = true;
					}
					else if ((timecode - codecLockStartTimecode) > (long) waitForCodecTime)
					{
						codecIsLocked = true;
						holderResult.saveHolder = true;
						holderResult.closeChunk = true;
						allowStreamMode2 = true;
					}
					else
					{
						holderResult.saveHolder = true;
					}
				}
				else
					holderResult.saveHolder = true;
			}

			// if no video or not packetizing video, set stream type 2 (audio only)

			if (allowStreamMode2 && codecIsLocked)
			{
				// This runs only on the call that locks, so the stream mode is fixed from then on.
				if (videoCodec == -1 || !chunkWriter.isPacketizeVideo())
					streamMode = STREAMMODE_AUDIO;
			}
			return holderResult;
		}

		// skip packets with an unsupported codec, and video when the stream is audio only

		if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			// Holders with an unsupported codec are neither saved nor written.
			if (!isValidAudioCodec(codec))
				return holderResult;
		}
		else if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			if (!isValidVideoCodec(codec) || streamMode == STREAMMODE_AUDIO)
				return holderResult;
		}

		// if last chunk sent then end
		// new chunk can not be started until set of
		// startChunk and any number of addToChunk

		if (sendEndChunk)
		{
			// The end of the previous chunk takes the timecode of the first holder after the
			// close, and then all per-chunk state is cleared so a new chunk can begin.
			endChunk(timecode);
			sendEndChunk = false;

			// clear codec info

			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;

			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;

			chunkKeyCount = 0;

		}

		// Also takes the start of a chunk from the first holder processed after a reset of chunk
		// state.
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		boolean closeChunk = false;
		// Three cases follow: valid audio and video, valid video only, and no valid video, where
		// audio-only chunks are cut by duration.
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			// if video stream mode 1, need to start packet on video key frame

			boolean isEndKey = false;

			if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				// Once the end key frame is found, video belongs to the next chunk; a further key
				// frame closes the chunk even if audio has not caught up.
				if (chunkHitEndKey)
				{
					// keep saving until last audio at key frame timecode
					holderResult.saveHolder = true;

					isEndKey = holder.isKey();
				}
				else if (holder.isKey())
				{
					// check codec info

					boolean checkCodecChanged = false;

					// check video codec changed

					MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (holderCodecInfo != null)
					{
						if (chunkCodecInfoVideo != null)
						{
							if (!chunkCodecInfoVideo.equals(holderCodecInfo))
								checkCodecChanged = true;
						}

						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = holderCodecInfo;
					}

					if (didStreamReset)
					{
						checkCodecChanged = true;
						didStreamReset = false;
					}

					// if chunk has max allowed key frames, maxChunkKeyCount, then create new chunk

					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = timecodePts;
						// With the default 10000 ms target and a first key frame at 23400, the
						// stop point is (2 + 1) * 10000 = 30000, so a key frame at 30033 ends the
						// chunk; the target must not be zero.
						chunkStopKeyTimecode = ((timecodePts / chunkDurationTarget) + 1) * chunkDurationTarget;
					}

					// A chunk also ends on a codec change, when it holds more than
					// maxChunkKeyCount key frames, or when the timecode falls below the chunk
					// start.
					if (checkCodecChanged || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || timecodePts >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						holderResult.saveHolder = true;
					}
				}

			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				if (chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();

				// keep sending audio for chunk
				chunkLastAudioTimecode = timecodeEnd;
			}

			// after the end key frame, close once audio has caught up, the next key frame arrives or too many holders are saved

			if (chunkHitEndKey && (savedHolderCount > maxSaveHolderSize || isEndKey || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))
			{
				// The audio holder that triggers the close is saved, so it starts the next chunk
				// instead of ending this one.
				closeChunk = true;
				if (type == IVHost.CONTENTTYPE_AUDIO)
					holderResult.saveHolder = true;
			}
		}
		else if (isValidVideoCodec(videoCodec))
		{
			// Without valid audio there is nothing to wait for, so the chunk closes as soon as an
			// ending key frame arrives, and that key frame is saved for the next chunk.
			if (holder.isKey())
			{
				// check codec info

				boolean checkCodecChanged = false;

				// check video codec changed

				MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (holderCodecInfo != null)
				{
					if (chunkCodecInfoVideo != null)
					{
						if (!chunkCodecInfoVideo.equals(holderCodecInfo))
							checkCodecChanged = true;
					}
					if (chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = holderCodecInfo;
				}

				if (didStreamReset)
				{
					checkCodecChanged = true;
					didStreamReset = false;
				}

				// if chunk has max allowed key frames, maxChunkKeyCount, then create new chunk

				chunkKeyCount++;
				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = timecodePts;
					chunkStopKeyTimecode = ((timecodePts / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				if (checkCodecChanged || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || timecodePts >= chunkStopKeyTimecode)
				{
					chunkHitEndKeyTimecode = timecode;
					chunkHitEndKey = true;
					closeChunk = true;
					holderResult.saveHolder = true;
				}
			}
		}
		else
		{
			boolean checkCodecChanged = false;

			if (didStreamReset)
			{
				checkCodecChanged = true;
				didStreamReset = false;
			}

			// Audio-only chunks close on elapsed time: with a start of 0 and a 10000 ms target, a
			// holder ending at 10020 closes the chunk after being written to it.
			if (checkCodecChanged || (savedHolderCount > maxSaveHolderSize || timecodeEnd < chunkStartTimecode) || ((timecodeEnd - chunkStartTimecode) >= (chunkDurationTarget)))
			{
				closeChunk = true;
			}
		}

		if (holderResult.saveHolder == false)
		{
			// Chunks open lazily on the first holder that is written, so a chunk made only of
			// saved holders is never started.
			if (isChunkOpen == false)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}

			if (holder.getType() == IVHost.CONTENTTYPE_AUDIO && chunkCodecInfoAudio == null)
				chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();

			// Codec info goes to the writer once per chunk, ahead of the first holder written.
			if (chunkCodecInfoAudio != null && chunkCodecInfoAudioSent == false)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}

			if (chunkCodecInfoVideo != null && chunkCodecInfoVideoSent == false)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}

			boolean addHolder = true;

			// A holder of a type the writer does not packetize is dropped here but still counts
			// toward the chunk decisions above.
			switch (holder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					addHolder = chunkWriter.isPacketizeAudio();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					addHolder = chunkWriter.isPacketizeVideo();
					break;
				case IVHost.CONTENTTYPE_DATA:
					addHolder = chunkWriter.isPacketizeData();
					break;
			}

			if (addHolder)
				addToChunk(holder);
		}

		if (closeChunk)
		{
			// sendEndChunk is set only when a chunk is actually open, while closeChunk is always
			// returned so saved holders get replayed.
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}
			holderResult.closeChunk = true;
		}

		return holderResult;
	}

	protected void startChunk(long timecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);
	}

	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 0 or 1 send each audio holder on its own.
	 */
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
		// Must be positive, since key frame timecodes are divided by it.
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

	/**
	 * Must be set before packets arrive; codec validity checks, stream-mode choice and all chunk
	 * output go through this writer.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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

	/**
	 * Above this count, saved holders force the codec lock or close a chunk that is waiting for
	 * audio to catch up.
	 */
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

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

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

	/**
	 * Supported codecs are decided by the chunk writer, not by this class.
	 */
	protected boolean isValidAudioCodec(int codec)
	{
		return chunkWriter.isValidAudioCodec(codec);
	}

	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}
}
