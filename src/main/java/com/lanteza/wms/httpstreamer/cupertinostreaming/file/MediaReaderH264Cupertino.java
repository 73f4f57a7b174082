/*
 * Builds a segment index for an MP4-style file, then reads each indexed segment's samples into
 * packets for a segmenting packetizer. indexFile copies track timing and codec details from the
 * movie header into the index. It then cuts the timeline into items: at video keyframes, or into
 * fixed audio-time slices when there are no keyframes. fillChunk takes one item, moves the shared
 * cursor to its start, wraps each sample in a packet with a short header and a 90 kHz time, and
 * passes the list to a lazily built chunker. Both methods hold the same lock because they move one
 * cursor. Settings loaded by indexFile reach the chunker only if indexing runs before the first
 * fillChunk builds it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reader that adds segment indexing and chunk filling to the base H.264 file reader. Its config
 * flags and audio timestamp tracking fields persist from one fillChunk call to the next.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino {
	
	/**
	 * Subtracted from maxChunkMillis to get the keyframe cut threshold in indexFile; with the
	 * defaults a chunk is cut once it spans at least 9500 ms.
	 */
	private int minChunkMillis = 500;
	/**
	 * Used three ways: in the keyframe cut threshold, as the slice length for files without
	 * keyframes, and (halved) as the window in which audio-only fillChunk skips reseeking.
	 */
	private int maxChunkMillis = 10000;
	/**
	 * A keyframe this close to the requested play start is used as the first chunk's start;
	 * otherwise the last keyframe before the start is used.
	 */
	private int playStartToleranceMillis = 500;
	/**
	 * Copied into the chunker only when getChunker first builds it.
	 */
	private int audioGroupCount = 3;
	/**
	 * Created on first use by getChunker and reused for every later chunk.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	
	/**
	 * Cleared after the first loadProperties call, even with no application context, so later
	 * calls keep the values already set.
	 */
	private boolean needsPropertyLoad = true;
	/**
	 * True means the AVCC block has not been decoded yet; the first video config packet triggers
	 * one decode attempt and clears it.
	 */
	private boolean avccChecked = true;
	/**
	 * Stays true until the first audio config is decoded or the first MP3 payload is read; gates
	 * the one-time rate capture and log.
	 */
	private boolean audioConfigPending = true;
	private boolean forceH264BaselineProfile = false;
	
	/**
	 * Enables console output from the AAC timestamp adjustment.
	 */
	private boolean debugTimestamps = false;
	/**
	 * Taken from the first decoded AAC config; while it is -1 no AAC timestamp adjustment happens.
	 */
	private int audioSampleRate = -1;
	private int audioSamplesPerFrame = -1;
	
	/**
	 * Enables console output from the MP3 timestamp adjustment.
	 */
	private boolean debugMp3Timestamps = false;
	/**
	 * Filled from the first MP3 frame header that syncs; while negative the header is parsed again
	 * on each MP3 sample.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	/**
	 * Scratch buffer and header holder, allocated once and reused for every MP3 header parse.
	 */
	private byte[] mp3SyncHeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	
	/**
	 * Rate and last sample-count timestamp used to predict the next AAC frame time; -1 until the
	 * first adjusted frame seeds them.
	 */
	private long aacSampleRate = -1;
	private long aacLastTimestamp = -1;
	/**
	 * Same pair as the AAC fields, kept separately for MP3 frames.
	 */
	private long mp3SampleRateTracked = -1;
	private long mp3LastTimestamp = -1;
	
	/**
	 * Defaults to true when the application context is not the streamer context; passed to the
	 * chunker when it is built.
	 */
	private boolean enableDataEvents = true;
	
	/**
	 * Selects cursor type 0 before the base open runs, so the setting is in place when the file is
	 * opened.
	 */
	@Override
	public void open(String leadingPath, String fileName) {
		this.setCursorType(0);
		super.open(leadingPath, fileName);
	}
	
	private void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		// Runs only once per reader; the first index passed in decides the context used.
		if(needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext appCtx = index.getApplicationContext();
			if(appCtx != null)
			{
				if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					// Both flags come only from the streamer-specific context; other context types
					// leave the defaults.
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isOnChunkStartResetCounter();
				}

				WMSProperties props = appCtx.getProperties();
				WMSProperties appProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				// Each setting is read from the context properties and then from the instance's
				// HTTP streamer properties. Each read passes the current value as its default, so
				// a missing key keeps the earlier value and a later read wins.
				minChunkMillis = props.getPropertyInt(Base64.subSequence("", 43 * 53),minChunkMillis);
				minChunkMillis = appProps.getPropertyInt(FileChunk.concat(41 - 4, ""),minChunkMillis);
				minChunkMillis = props.getPropertyInt(Base64.subSequence("", 11 * 37),minChunkMillis);
				minChunkMillis = appProps.getPropertyInt(Base64.subSequence("", 40 - 24),minChunkMillis);
				playStartToleranceMillis = props.getPropertyInt(FileChunk.concat(25 * 7, ""),playStartToleranceMillis);
				playStartToleranceMillis = appProps.getPropertyInt(FileChunk.concat(929 / 224, ""),playStartToleranceMillis);
				maxChunkMillis = props.getPropertyInt(Base64.subSequence("", -30 - -7),maxChunkMillis);
				maxChunkMillis = appProps.getPropertyInt(Base64.subSequence("", 1058 / 235),maxChunkMillis);
				maxChunkMillis = props.getPropertyInt(FileChunk.concat(718 / 130, ""),maxChunkMillis);
				maxChunkMillis = appProps.getPropertyInt(FileChunk.concat(15 * 41, ""),maxChunkMillis);
				audioGroupCount = props.getPropertyInt(FileChunk.concat(24 - 33, ""),audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(Base64.subSequence("", -12 - -23),audioGroupCount);
				audioGroupCount = props.getPropertyInt(Base64.subSequence("", 1005 / 180),audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(FileChunk.concat(41 * 35, ""),audioGroupCount);
				// Same layered read for the boolean flags; with no key present the field keeps its
				// false default.
				forceH264BaselineProfile = props.getPropertyBoolean(Base64.subSequence("", 687 / 173), forceH264BaselineProfile);
				forceH264BaselineProfile = props.getPropertyBoolean(Base64.subSequence("", 54 - 41), forceH264BaselineProfile);
				forceH264BaselineProfile = appProps.getPropertyBoolean(Base64.subSequence("", 1424 / 250), forceH264BaselineProfile);
				forceH264BaselineProfile = appProps.getPropertyBoolean(FileChunk.concat(-64 - -41, ""), forceH264BaselineProfile);
				debugTimestamps = props.getPropertyBoolean(FileChunk.concat(33 * 49, ""), debugTimestamps);
				debugTimestamps = appProps.getPropertyBoolean(FileChunk.concat(1536 / 252, ""), debugTimestamps);
				debugMp3Timestamps = props.getPropertyBoolean(Base64.subSequence("", 49 + 59), debugMp3Timestamps);
				debugMp3Timestamps = appProps.getPropertyBoolean(FileChunk.concat(1143 / 238, ""), debugMp3Timestamps);
			}
			// Set outside the context check, so a null context still ends loading with the
			// defaults.
			needsPropertyLoad = false;
		}
	}
	
	/**
	 * Fills the index in one pass under the reader lock: audio and video codec info, bitrates and
	 * duration first, then the list of index items.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index) {

		// Must run before getChunker first builds the chunker, or the chunker keeps the default
		// settings.
		loadProperties(index);
		
		// Same lock as fillChunk, because both move the shared cursor.
		synchronized(lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);

				QTAtommoov moov = container.getMoovAtom();
				
				double audioDuration = 0;
				double videoDuration = 0;
				
				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				if (audioTrack != null) {
					long timescale;
					double duration = 0;

					timescale = audioTrack.getMdiaAtom().getTimescale();
					// Track length in seconds from the media header; e.g. a duration of 2,646,000
					// at timescale 44100 gives 60.0.
					duration = ((double)audioTrack.getMdiaAtom().getDuration())/timescale;
					
					long audioSize = cursor.audioGetTotalTrackSize();

					if(duration >= 0)
					{
						// Bits per second: total sample bytes times 8 over seconds; e.g. 480,000
						// bytes over 60 s gives 64,000.
						index.setAudioBitrate((int)Math.round(audioSize*8L/duration));
						audioDuration = duration;
					}
					
					QTAtomstbl stbl = audioTrack == null?null:audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();

					if (stbl != null) {
						MediaCodecInfoAudio mci = index.getCodecInfoAudio();
						mci.setCodecId(audioCodec);
						mci.setAudioChannels(stbl.getAudioChannels());
						mci.setAudioSampleFrequency((int) audioTrack.getMdiaAtom().getTimescale());
						// Default frame size; for codec 10 it is replaced below by the value
						// decoded from the config.
						mci.setAudioSamplesPerFrame(1024);
						// codec 2 is MP3, everything else is treated as AAC until the codec config says otherwise
						if (audioCodec == 2)
							mci.setAudioObjectType(34);
						else
							mci.setAudioObjectType(2);
						
						// The ESDS spec data is stored as the codec config whatever the codec;
						// only codec 10 decodes it further.
						ESDSData esdsData = stbl.getESDSData();
						if (esdsData != null) {
							byte[] codecConfig = esdsData.getSpecData();
							if (codecConfig != null) {
								mci.setCodecConfig(codecConfig);
								if (audioCodec == 10) {
									AACFrame aacInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacInfo != null) {
										// Decoded AAC values replace the header-derived channel
										// count and rate, which may differ from the track
										// timescale.
										mci.setAudioObjectType(aacInfo.getProfileObjectType());
										mci.setAudioSamplesPerFrame(aacInfo.getSampleCount());
										mci.setAudioChannels(aacInfo.getChannels());
										mci.setAudioSampleFrequency(aacInfo.getSampleRate());
									}
								}
							}
						}
						
						// Picks one of two log messages: one when there are more than two channels
						// or a rate above 48000, the other otherwise.
						if(mci.getAudioChannels() > 2 || mci.getAudioSampleFrequency() > 48000)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 88 - 17)+stream.getContextStr()+FileChunk.concat(15 * 11, "")+mci.toCodecsStr()+Base64.subSequence("", 106 + 25)+FLVUtils.audioCodecToString(mci.getCodecId())+Base64.subSequence("", 2 - -6)+mci.toString());
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 35 * 21)+stream.getContextStr()+FileChunk.concat(169 / 37, "")+mci.toCodecsStr()+Base64.subSequence("", 84 + 82)+FLVUtils.audioCodecToString(mci.getCodecId())+Base64.subSequence("", -53 + 59)+mci.toString());
					}
				}				

				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
				if (videoTrack != null) {
					long timescale;
					double duration = 0;

					timescale = videoTrack.getMdiaAtom().getTimescale();
					duration = ((double)videoTrack.getMdiaAtom().getDuration())/timescale;
					
					long videoSize = cursor.videoGetTotalTrackSize();
					
					if(duration >= 0)
					{
						index.setVideoBitrate((int)Math.round(videoSize*8L/duration));
						videoDuration = duration;
					}

					QTAtomstbl stbl = videoTrack == null?null:videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();						
					
					if (stbl != null) {
						// Video codec info is filled only when the sample table has AVCC data;
						// otherwise the index gets just the video bitrate.
						AVCCData avccData = stbl.getAVCCData();
						if (avccData != null) {
							MediaCodecInfoVideo mci = index.getCodecInfoVideo();
							mci.setCodecId(7);
							mci.setVideoLevel(avccData.getAvcLevel());
							mci.setVideoProfile(avccData.getAvcProfile());
							mci.setVideoWidth(stbl.getFrameWidth());
							mci.setVideoHeight(stbl.getFrameHeight());
							mci.setDisplayWidth(stbl.getDisplayWidth());
							mci.setDisplayHeight(stbl.getDisplayHeight());
							mci.setFrameRate(stbl.getFrameRate());
							byte[] avccBytes = avccData.getAvccBytes();
							if(avccBytes != null)
								mci.setCodecConfig(avccBytes);
							
							// Profile 66 at level 30 or below selects one log message, any other
							// profile or level the other.
							if(mci.getVideoProfile()==66 && mci.getVideoLevel() <= 30)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 7 * 47)+stream.getContextStr()+Base64.subSequence("", 16 - 26)+mci.toCodecsStr()+FileChunk.concat(4 - -33, "")+mci.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 13 * 25)+stream.getContextStr()+Base64.subSequence("", -65 - -32)+mci.toCodecsStr()+FileChunk.concat(27 * 59, "")+mci.toString());
						}
					}
				}
				
				// Index duration is the longer of the two track lengths in seconds; a missing
				// track contributes 0.
				index.setDuration(Math.max(audioDuration, videoDuration));
				
				// Play start and length are compared with keyframe times in milliseconds; a length
				// of 0 or less means no limit.
				long startTime = index.getPlayStart();
				long len = index.getPlayDuration();		
				long startSample = -1;
				long firstTimecode = 0;
				long firstSample = 0;
				long prevTimecode = 0;
				long prevSample = 0;
				int indexCounterId = 0;
				// With no keyframes the else branch builds fixed slices instead.
				int sampleCountId = cursor.getVideoKeyFrameCount();
				if(sampleCountId>0)
				{
					boolean entriesAdded = false;
					boolean addLastItem = true;
					for(int i=0; i<sampleCountId; i++)
					{
						startSample = cursor.getVideoKeyFrameSample(i);
						
						// Negative sample numbers are skipped without ending the loop.
						if(startSample < 0)
							continue;
						
						long tcStart = cursor.videoSampleToTimecode(startSample);
						long mcStart = cursor.videoTimecodeToTimeMillis(tcStart);
						
						// Start alignment applies only before the first item and only when a
						// positive start time was given.
						if(!entriesAdded && startTime > 0)
						{
							// Keyframes before the start are remembered so the chunk can begin at
							// the nearest earlier one.
							if(mcStart<startTime)
							{
								prevTimecode = mcStart;
								prevSample = startSample;
								continue;
							}
							
							// E.g. start 20000, tolerance 500, keyframes at 18000 and 20300: 20300
							// is within 300 ms, so the chunk starts there; a keyframe at 21000
							// would be 1000 ms away, so it starts at 18000.
							if((Math.abs(mcStart-startTime)<playStartToleranceMillis))
							{
								firstTimecode = mcStart;
								firstSample = startSample;
							}
							else
							{
								firstTimecode = prevTimecode;
								firstSample = prevSample;
							}
						}
						
						// With no positive start, firstTimecode and firstSample stay 0, so the
						// first chunk begins at the file start.
						entriesAdded = true;
	
						// only add up to len millis of media
						if(len>0 && mcStart>=startTime+len)
						{
							// Once a keyframe reaches start plus length, one last item ends the
							// list and the loop stops, so no trailing item is added.
							HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
							indexCounterId++;
							item.setIndex(indexCounterId);
							item.setStartTimecode(firstTimecode);
							// duration here is the reader's own value, compared directly with
							// millisecond times; the per-track duration locals exist only inside
							// their blocks.
							item.setStopTimecode(Math.min(startTime+len, duration));
							item.setStartVideoSample(firstSample);
							// -2 tells fillChunk to stop on time rather than on a video sample.
							item.setLastVideoSample(-2);
							index.addIndexItem(item);
							addLastItem = false;
							break;
						}
						
						// only add chunks starting with keyframes
						if(mcStart - firstTimecode >= maxChunkMillis-minChunkMillis)
						{
							// E.g. with defaults (threshold 9500) and keyframes at 0, 4000, 8000
							// and 12000, the first cut happens at 12000, giving item 0 to 12000
							// ending before that keyframe.
							HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
							indexCounterId++;
							item.setIndex(indexCounterId);
							item.setStartTimecode(firstTimecode);
							long stopTime = mcStart;
							item.setStopTimecode(stopTime);
							item.setStartVideoSample(firstSample);
							item.setLastVideoSample(startSample);
							index.addIndexItem(item);
							// The cutting keyframe becomes the start of the next item, so items
							// tile the timeline with no gap.
							firstTimecode = mcStart;
							firstSample = startSample;
						}
					}
					
					// Covers the tail after the last cut; -1 as last sample makes fillChunk read
					// to the end of the file.
					if(addLastItem && sampleCountId>0)
					{
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						indexCounterId++;
						item.setIndex(indexCounterId);
						item.setStartTimecode(firstTimecode);
						if(len>0)
							item.setStopTimecode(Math.min(startTime+len, duration));
						else
							item.setStopTimecode(duration);
						item.setStartVideoSample(firstSample);
						item.setLastVideoSample(-1);
						index.addIndexItem(item);
					}
				}
				else
				{
					// Files with no keyframes get stream mode 2 for codec 2 (MP3) and 3 otherwise,
					// and are sliced by time alone.
					index.setStreamMode(audioCodec == 2 ? 2 : 3);

					long currentTimecode = 0;
					if(startTime>0)
						currentTimecode = startTime;

					// E.g. duration 25000, start 0, length 0 and maxChunkMillis 10000 give slices
					// 0-10000, 10000-20000 and 20000-25000.
					long totalDuration = duration;
					if(len>0)
						totalDuration = Math.min(duration, startTime+len);
					
					while(true)
					{
						// Cutting deltaTime to the remaining span keeps the last slice from
						// passing totalDuration; a start at or past the end gives no items.
						long deltaTime = maxChunkMillis;
						
						// don't add more than totalDuration
						if(currentTimecode+deltaTime > totalDuration) 
							deltaTime = totalDuration - currentTimecode;
						
						// break if the delta time is 0;
						if(deltaTime <= 0)
							break;
						
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						indexCounterId++;
						item.setIndex(indexCounterId);
						item.setStartTimecode(currentTimecode);
						item.setStopTimecode(currentTimecode+deltaTime);
						// -1 start sample routes these items to the audio-only path in fillChunk.
						item.setStartVideoSample(-1);
						item.setLastVideoSample(-1);
						index.addIndexItem(item);
						currentTimecode += deltaTime;
						
						if(currentTimecode >= totalDuration)
							break;
					}					
					
				}
				
				IHTTPStreamerSession httpStreamerSession = index.getHttpStreamerSession();
				if(httpStreamerSession != null) {
					// Publishes the file length and duration, divided by 1000, to the session
					// under the stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, duration / 1000.0);
					httpStreamerSession.putFileInfo(index.getStreamName(), fileInfo);
				}
	
			}
			catch (Exception e)
			{
				// Any failure is logged and the method returns; items added before the failure
				// stay in the index.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.subSequence("", 74 - 47)+e.toString());
			}
		}
	}
	
	/**
	 * Settings are copied only when the chunker is first built; later changes to these fields do
	 * not reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if(chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			if(forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 1 - 56)+appInstance.getContextStr()+""+mediaName+Base64.subSequence("", 21 * 23));
		}
		return chunker;
	}
	
	// Keeps the HTTP session alive while the file is being read
	private final void touchSession(IHTTPStreamerSession httpSesh)
	{
		// Called between steps of a long read so the session is touched while packets are
		// gathered.
		if(httpSesh != null)
			httpSesh.touch(System.currentTimeMillis());
	}
	
	/**
	 * Reads the samples of one index item into packets and lets the chunker build the chunk. Video
	 * items use keyframe sample bounds; audio-only items use time bounds.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, ID3Frames id3Frames, ID3Frames initId3Frames) {
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				IHTTPStreamerSession httpSesh = index.getHttpStreamerSession();
				
				long startTime = item.getStartTimecode();
				long stopTime = item.getStopTimecode();
				// Items must be H.264 items from indexFile; any other type throws here and is
				// caught by the handler below.
				long startVideoSample = ((HTTPStreamerCupertinoIndexItemH264)item).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerCupertinoIndexItemH264)item).getLastVideoSample();
	
				chunk.setStartTimecode(startTime);
				// Chunk timing comes from the index item, not from the samples read.
				chunk.setDuration(stopTime-startTime);
	
				// Video path: only when video is wanted and the item starts at a real keyframe
				// sample.
				if(audioOnly == false && startVideoSample>=0)
				{
					// position the audio and data cursors at the start video sample
					if(cursor.getVideoSample() != startVideoSample)
					{
						// Keyframe sample to timecode to milliseconds, then to the matching audio
						// timecode and sample, so all tracks start at the same moment.
						long startTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long startTimeMillis = cursor.videoTimecodeToTimeMillis(startTimecode);
						startTimecode = cursor.audioTimeMillisToTimecode(startTimeMillis);
						long startAudioSample = cursor.audioTimecodeToSample(startTimecode);

						startTimecode = cursor.dataTimeMillisToTimecode(startTimeMillis);
						long startDataSample = cursor.dataTimecodeToSample(startTimecode);
						if(startDataSample >= 0)
						{
							// Moves the data sample forward at most 10 times until its time
							// reaches the video start. If the next data sample is invalid, -1
							// means no data position.
							for(int i=0; i<10; i++)
							{
								long evStartTimecode = cursor.dataSampleToTimecode(startDataSample);
								long evStartTimeMillis = cursor.dataTimecodeToTimeMillis(evStartTimecode);
								if(evStartTimeMillis>=startTimeMillis)
									break;
								else if(cursor.getDataSampleValid(startDataSample+1))
									startDataSample++;
								else
								{
									startDataSample = -1;
									break;
								}
							}
						}
						
						touchSession(httpSesh);
	
						// step the audio position one sample forward if it does not start after the video position
						startTimecode = cursor.audioSampleToTimecode(startAudioSample);
						long audioStartTimeMillis = cursor.audioTimecodeToTimeMillis(startTimecode);
						
						// Audio that starts at or before the video start moves one sample later,
						// as long as that sample is valid.
						if(audioStartTimeMillis<=startTimeMillis && cursor.getAudioSampleValid(startAudioSample+1))
						{
							startAudioSample++;
							cursor.audioSampleToTimecode(startAudioSample);
						}
						
						// Moves all three track positions together; the at-end resets let reading
						// continue after an earlier chunk hit the end.
						setStreamPosition(new H264StreamPosition(startAudioSample, startVideoSample, startDataSample));
						
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
					
					cursor.getAudioSample();
					
					List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
					
					// -1 matches no descriptor, so the first audio and video sample of each chunk
					// always emits a codec config packet when one exists.
					long prevAudioCodecInfoId = -1;
					long prevVideoCodecInfoId = -1;
					
					long audioTimescale = cursor.getAudioTimescale();
					long videoSample;
					int currentType;
					
					while(true)
					{
						currentType = cursor.getCurrentType();
						long currentTimeMillis = cursor.getTimeMillis();
						// The 90 kHz time carried with each packet; audio may replace it below
						// with a value derived from the frame count.
						long currentTimeMillis90Khz = cursor.getTimeScaled(90000);
						cursor.getSample();
						
						long currentDescrIndex = cursor.getSampleDesc();
	
						touchSession(httpSesh);
						
						// One header byte for every packet; AAC adds one and video adds four more.
						int tagSize = 1;		// flags byte
						AMFPacket packet = null;
						int compositionOffset = 0;
						
						switch (currentType) {
							
							case IVHost.CONTENTTYPE_AUDIO:
	
								// A config packet is emitted only when the sample descriptor
								// changes, ahead of the sample that uses it.
								if (prevAudioCodecInfoId != currentDescrIndex) {
									byte[] audioCodecConfig = getAudioCodecConfig(currentDescrIndex);
									if (audioCodecConfig != null) {
										// audio codec config packet
										packet = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, audioCodecConfig.length + 2);
										packet.setAbsTimecode(currentTimeMillis);
										packets.add(new CupertinoPacketHolder(packet, currentTimeMillis90Khz));
										byte[] packetData = packet.getData();
										// Fixed header byte; bytes not written stay zero and the
										// config follows at offset 2.
										packetData[0] = -81;
										System.arraycopy(audioCodecConfig, 0, packetData, 2, audioCodecConfig.length);
										
										// Only the first decoded config sets the rate and frame
										// size used for timestamp adjustment.
										if (audioConfigPending) {
											AACFrame aacInfo = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
											if (aacInfo != null) {
												audioSampleRate = aacInfo.getSampleRate();
												audioSamplesPerFrame = aacInfo.getSampleCount();
											}
											audioConfigPending = false;
										}
									}
									prevAudioCodecInfoId = currentDescrIndex;
								}
	
								// Adjust timestamps if the sample rate differs from the track timescale
								if (audioSampleRate > 0 && audioTimescale != audioSampleRate) {
									// Predicts the frame time from the running sample count. E.g.
									// rate 44100, 1024 samples per frame, last count 44100: next
									// 45124 gives 1023 ms. If the cursor reads 1023 or 1024 ms,
									// the 90 kHz time becomes round(45124*90000/44100) = 92090.
									if (aacSampleRate != -1 && aacSampleRate == audioSampleRate) {
										long nextTimestamp = aacLastTimestamp + audioSamplesPerFrame;
										long newTimeMilis = Math.round(nextTimestamp * 1000.0 / aacSampleRate);
										int delta = (int) Math.abs(newTimeMilis - currentTimeMillis);
										if (debugTimestamps)
											System.out.println(FileChunk.concat(47 - 26, "") + delta + FileChunk.concat(37 * 45, "") + newTimeMilis + "" + currentTimeMillis + "" + aacSampleRate);
										
										if (delta <= 1) {
											currentTimeMillis90Khz = Math.round((double)(nextTimestamp * 90000L) / aacSampleRate);
											aacLastTimestamp = nextTimestamp;
										}
										else {
											// A gap over 1 ms resyncs the count to the cursor time
											// and keeps the cursor's 90 kHz value.
											aacLastTimestamp = Math.round(currentTimeMillis * aacSampleRate / 1000.0);
											if (debugTimestamps)
												System.out.println(Base64.subSequence("", 25 - 14) + aacLastTimestamp);
										}
									}
									else {
										// First frame, or a changed rate: the count is seeded from
										// the cursor time with no adjustment.
										aacSampleRate = audioSampleRate;
										aacLastTimestamp = Math.round(currentTimeMillis * aacSampleRate / 1000.0);
									}
								}
								
								if (audioCodec == 10)
									tagSize++;		// AAC adds one more byte for the packet type byte
								break;
								
							case IVHost.CONTENTTYPE_VIDEO:

								if (prevVideoCodecInfoId != currentDescrIndex) {
									byte[] videoCodecConfig = getVideoCodecConfig(currentDescrIndex);
									if (videoCodecConfig != null) {
										// video codec config packet
										packet = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, videoCodecConfig.length + 5);
										packet.setAbsTimecode(currentTimeMillis);
										packets.add(new CupertinoPacketHolder(packet, currentTimeMillis90Khz));
										byte[] packetData = packet.getData();
										packetData[0] = 23;
										System.arraycopy(videoCodecConfig, 0, packetData, 5, videoCodecConfig.length);
										
										// One decode attempt per reader; any exception is ignored
										// and the flag is cleared either way.
										if (avccChecked) {
											try {
												H264Utils.decodeAVCC(packet.getData(), 5);
											} catch (Exception e) {}
											
											avccChecked = false;
										}
									}
									prevVideoCodecInfoId = currentDescrIndex;
								}
								
								// allow for composition time
								tagSize += 4;
								
								// composition time
								compositionOffset = cursor.getCTTSMillis();
								// Composition offset in milliseconds for the video sample, written
								// into bytes 2 to 4 below.
								break;
								
							default:
								break;
						}
						
						// File offset and size of the current sample; size 0 or less emits no
						// packet.
						long fileOffset = cursor.getFileLoc();
						int size = (int)cursor.getSize();
						if (size > 0) {
							packet = new AMFPacket(currentType, 0, size + tagSize);
							packet.setAbsTimecode(currentTimeMillis);
							byte[] packetData = packet.getData();
							// Header byte from the base reader; a tag size over 1 marks byte 1,
							// and video writes a 24-bit big-endian offset, e.g. 40 ms becomes 0,
							// 0, 40.
							packetData[0] = getFirstByte(cursor);
							
							// mp4 packet (composition offset)
							if (tagSize > 1)
								packetData[1] = 1;
	
							// composition offset
							if (tagSize > 2) {
								packetData[2] = (byte)((compositionOffset >> 16) & 0xff);
								packetData[3] = (byte)((compositionOffset >> 8) & 0xff);
								packetData[4] = (byte)(compositionOffset & 0xff);
							}
							
							int read = 0;
							// The stream lock keeps the seek and read together so another reader
							// cannot move the offset between them.
							synchronized (videoFileStream) {
								videoFileStream.seek(fileOffset);						
								read = videoFileStream.read(packetData, tagSize, size);
							}
	
							// A short read drops the packet silently; reading continues with the
							// next sample.
							if (size == read) {
								if (size >= 5) {
									if (currentType == IVHost.CONTENTTYPE_AUDIO && audioCodec == 2) {
										if (mp3SampleRate < 0) {
											if (mp3SyncHeaderBytes == null) {
												mp3SyncHeaderBytes = new byte[4];
												mp3HeaderData = new MP3HeaderData();
											}
											
											// The four payload bytes after the one-byte header are
											// tried as an MP3 frame header; rate, frame size and
											// object type are set only when it syncs.
											System.arraycopy(packet.getData(), 1, mp3SyncHeaderBytes, 0, 4);
											int syncHeaderVal = MP3BufferedDecoder.syncHeader((byte) 0, mp3SyncHeaderBytes, mp3HeaderData);
											if (syncHeaderVal != 0) {
												MP3BufferedDecoder.decodeHeader(syncHeaderVal, 0, mp3HeaderData);
												mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
												mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
												mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
											}
										}
										
										if (audioConfigPending) {
											audioConfigPending = false;
										}
										
										// Adjust timestamps if the sample rate differs from the track timescale
										if (mp3SampleRate > 0 && audioTimescale != mp3SampleRate) {
											// Same prediction as for AAC, using MP3 frame sizes
											// and its own tracked rate and count.
											if (mp3SampleRateTracked != -1 && mp3SampleRateTracked == mp3SampleRate) {
												long nextTimestamp = mp3LastTimestamp + mp3SamplesPerFrame;
												long newTimeMilis = Math.round(nextTimestamp * 1000.0 / mp3SampleRateTracked);
												int delta = (int) Math.abs(newTimeMilis - currentTimeMillis);
												if (debugMp3Timestamps)
													System.out.println(FileChunk.concat(25 * 15, "") + delta + Base64.subSequence("", 701 / 118) + newTimeMilis + "" + currentTimeMillis + "" + mp3SampleRateTracked + "" + audioTimescale);
												
												if (delta <= 1) {
													currentTimeMillis90Khz = Math.round((double)(nextTimestamp * 90000L) / mp3SampleRateTracked);
													mp3LastTimestamp = nextTimestamp;
												}
												else {
													mp3LastTimestamp = Math.round(currentTimeMillis * mp3SampleRateTracked / 1000.0);
													if (debugMp3Timestamps)
														System.out.println(FileChunk.concat(-59 - 55, "") + mp3LastTimestamp);
												}
											}
											else {
												mp3SampleRateTracked = mp3SampleRate;
												mp3LastTimestamp = Math.round(currentTimeMillis * mp3SampleRateTracked / 1000.0);
											}
										}
									}
								}
	
								// The holder gets the 90 kHz time after any MP3 adjustment above.
								packets.add(new CupertinoPacketHolder(packet, currentTimeMillis90Khz));
							}
						}
	
						cursor.moveNextSample();
						if(cursor.isAtEnd())
							break;
						// Stop rules: with -2, stop once the next sample passes the stop time;
						// with a sample number, stop at the first video sample at or past it; with
						// -1, run to the end.
						videoSample = cursor.getVideoSample();
						currentType = cursor.getCurrentType();
	
						if(lastVideoSample == -2 && cursor.getTimeMillis()>stopTime)
							break;
						// stop at the video sample that starts the next chunk
						else if(lastVideoSample >= 0 && currentType == IVHost.CONTENTTYPE_VIDEO && videoSample >= lastVideoSample) 
						{
							break;
						}
					}
					
					// All packets go to the chunker in one call with the file's video and audio
					// codecs.
					chunker.fillChunk(appCtx, index, item, audioOnly, chunk, packets, videoCodec, audioCodec, id3Frames, initId3Frames);
				}
				else
				{
					// Audio-only path, used when audio alone is requested or the item has no start
					// keyframe.
					chunk.setStreamMode(audioCodec == 2 ? 2 : 3);
	
					long currentTimeMillis;
					long currentTimeMillis90Khz;
					// At end of file the time is taken as 0, which falls outside the window below
					// and forces a reseek.
					if(cursor.isAtEnd())
					{
						currentTimeMillis = 0;
						currentTimeMillis90Khz = 0;
					}
					else
					{
						currentTimeMillis = cursor.getTimeMillis();
						currentTimeMillis90Khz = cursor.getTimeScaled(90000);
					}
					
					// don't recalc if the current time is already within half a chunk after the start time
					if(currentTimeMillis>=startTime && currentTimeMillis<startTime + (maxChunkMillis/2))
					{

					}
					else
					{
						// Reseeks only when the cursor is outside the start time plus half a
						// chunk; e.g. start 20000 with maxChunkMillis 10000 keeps a cursor at
						// 23000 and reseeks one at 26000.
						long startTimecode = cursor.audioTimeMillisToTimecode(startTime);
						long startAudioSample = cursor.audioTimecodeToSample(startTimecode);
	
						cursor.setAudioSample(startAudioSample);
					}
					
					touchSession(httpSesh);
	
					List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
					
					// -1 matches no descriptor, so the first audio sample of the chunk always
					// emits its config packet if one exists.
					long prevAudioCodecInfoId = -1;
					int currentType = -1;
					long currentDescrIndex = 0;
					do {
						currentType = cursor.getCurrentType();
						currentTimeMillis = cursor.getTimeMillis();
						currentTimeMillis90Khz = cursor.getTimeScaled(90000);
						
						long sample = cursor.getSample();
						// Descriptor lookup uses the sample number and type rather than the cursor
						// call used on the video path.
						currentDescrIndex = getSampleDesc(cursor, sample, currentType);
	
						touchSession(httpSesh);
						
						AMFPacket packet = null;
						int tagSize = 1;
						int compositionOffset = 0;
						boolean readPacket = true;
	
						switch (currentType) {
	
							case IVHost.CONTENTTYPE_AUDIO:
	
								if (prevAudioCodecInfoId != currentDescrIndex) {
									byte[] audioCodecConfig = getAudioCodecConfig(currentDescrIndex);
									if (audioCodecConfig != null) {
										// audio codec config packet
										packet = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, audioCodecConfig.length + 2);
										packet.setAbsTimecode(currentTimeMillis);
										packets.add(new CupertinoPacketHolder(packet, currentTimeMillis90Khz));
										byte[] packetData = packet.getData();
										packetData[0] = -81;
										System.arraycopy(audioCodecConfig, 0, packetData, 2, audioCodecConfig.length);
										
										// One-time decode that only logs; one message for more
										// than two channels or above 48000 Hz, another otherwise.
										if (audioConfigPending) {
											AACFrame aacInfo = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
											if (aacInfo != null) {
												if(aacInfo.getChannels() > 2 || aacInfo.getSampleRate() > 48000) {
													WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 1500 / 248)+stream.getContextStr()+FileChunk.concat(37 * 29, "")+aacInfo.toString());
												}
												else {
													WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 1226 / 210)+stream.getContextStr()+Base64.subSequence("", 21 * 19)+aacInfo.toString());
												}
											}
											audioConfigPending = false;
										}
									}
									prevAudioCodecInfoId = currentDescrIndex;
								}
	
								if (audioCodec == 10)
									tagSize++;		// AAC adds one more byte for the packet type byte
								break;
							// Data samples are kept except the metadata sample, which is not sent
							// again.
							case IVHost.CONTENTTYPE_DATA:
							case IVHost.CONTENTTYPE_DATA3:
	
								// the onMetaData sample is not sent again
								if (onMetadataSample >= 0 && sample == onMetadataSample)
									readPacket = false;
	
								break;
							// Any other type, video included, is stepped over without reading.
							default:
								readPacket = false;
								break;
	
						}
	
						if (readPacket) {
							long fileOffset = cursor.getFileLoc();
							int size = (int)cursor.getSize();
							if (size > 0) {
								packet = new AMFPacket(currentType, 0, size + tagSize);
								packet.setAbsTimecode(currentTimeMillis);
								byte[] packetData = packet.getData();
								packetData[0] = getFirstByte(cursor);
								
								// allow for mp4 packet (composition offset)
								if (tagSize > 1)
									packetData[1] = 1;
	
								// composition offset
								if (tagSize > 2) {
									packetData[2] = (byte)((compositionOffset >> 16) & 0xff);
									packetData[3] = (byte)((compositionOffset >> 8) & 0xff);
									packetData[4] = (byte)(compositionOffset & 0xff);
								}
	
								int read = 0;
	
								synchronized (videoFileStream) {
									videoFileStream.seek(fileOffset);
									read = videoFileStream.read(packetData, tagSize, size);
								}
	
								// As on the video path, a short read drops the packet.
								if (size == read) {
									packets.add(new CupertinoPacketHolder(packet, currentTimeMillis90Khz));
								}
							}
						}
						
						// Loop ends at end of file or once the next sample's time reaches the stop
						// time.
						cursor.moveNextSample();
					}
					while(!cursor.isAtEnd() && cursor.getTimeMillis()<stopTime);
	
					// -1 for the video codec, since this path sends no video packets.
					chunker.fillChunk(appCtx, index, item, audioOnly, chunk, packets, -1, audioCodec, id3Frames, initId3Frames);
				}
			}
			catch(Exception e)
			{
				// Failures are logged with a stack trace; packets gathered so far are not passed
				// to the chunker.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.subSequence("", 23 * 37)+e.toString());
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Set from the streamer context in loadProperties or by the setter; the chunker copies it only
	 * when getChunker first builds it.
	 */
	private boolean onChunkStartResetCounter = false;
	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	
}
