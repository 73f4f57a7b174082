/*
 * Turns a live stream's audio, video and data packets into Smooth Streaming fragments. Each packet
 * is routed by content type: AAC or MP3 audio frames and H.264 video frames are gathered into
 * pending fragments, which are closed on video keyframes or duration limits. A closed fragment
 * gets its MP4 moof/mdat header only once enough later fragments exist to supply read-ahead
 * timing. Timecodes are kept in 100-nanosecond units, ten thousand per millisecond, and every
 * fragment start, media packet, end and header goes to the shared packetizer, so init must run
 * before startStream. Audio cut points follow video keyframes through a shared flag, and a run of
 * backward timecodes makes the handler call resetStream.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds per-stream packetizing state; its methods are driven one packet at a time through
 * handlePacket, so the fields below carry state from one call to the next.
 */
public class SmoothStreamingPacketHandler 
{	
	/**
	 * Split SPS/PPS parts from the last H.264 codec config; video frames are only fragmented once
	 * this is non-null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded codec config giving frame size and the NAL length-field size used when rewriting
	 * frames.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Used only to derive a fallback duration step when two audio packets share a timecode.
	 */
	protected int audioSamplesPerFrame = 1024;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	
	/**
	 * Fragments still being filled; a null value means the next accepted packet opens a new one.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	
	/**
	 * Closed fragments waiting for headers; each keeps at least readAheadSize newer fragments
	 * behind it before a header is built.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	
	/**
	 * While true, video frames are dropped until the first keyframe arrives; only
	 * resetPipelineState sets it back.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per track, in 100-ns units, or -1 before any; used to reject packets
	 * that go backwards.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Allow one backward-timecode warning per track until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Consecutive backward packets per track; more than 10 on either track triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
    /**
     * Set once any H.264 frame arrives; with alignAudioWithVideo it switches audio to cutting on
     * video keyframes.
     */
    protected boolean videoExists = false;
    /**
     * Set by every video keyframe and cleared only when an audio fragment is flushed, so audio
     * cuts follow the video's keyframes.
     */
    protected boolean videoHitKeyFrame = false;
    /**
     * Counts keyframes on which a video flush was held back for being under the minimum duration.
     */
    protected int videoMinDurationSkipBreakCount = 0;
    protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;
    
    /**
     * Durations of the first three video fragments, summarised in a single log line once the third
     * one closes.
     */
    protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;

	/**
	 * Reorders packets by time when packetSortTime is positive; replaced, not cleared, on every
	 * reset.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Queued data-track fragments awaiting enough read-ahead successors for their headers.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Millisecond timecode of the last data-track callback, or -1 to force one on the next packet.
	 */
	protected long lastLiveDataRequestTimecode = -1;

	
	/**
	 * Must precede startStream, because every reset and packet path dereferences the packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
    /**
     * Clears all fragment and timing state before the first packet of a new stream, then logs with
     * the packetizer's context string.
     */
    public void startStream(IMediaStream stream)
    {
    	resetPipelineState();
        WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.concat(565 / 87, "") + smoothStreamingPacketizer.getContextStr() + "");
    }
	
    /**
     * Restarts only timing checks and packet sorting; pending fragments, keyframe waiting and the
     * duration summary survive, so fragments already in progress continue.
     */
    public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
        videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
		// A fresh sorter drops any packets still held for ordering.
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset used on stream start: besides the timing state it empties every pending queue and
	 * also clears the packetizer's own audio and video fragments.
	 */
	private final void resetPipelineState()
	{
		waitingForKeyFrame = true;
		
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
	    videoMinDurationSkipBreakCount = 0;
		videoExists = false;
	    videoHitKeyFrame = false;
	    fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Estimates a fragment's length by summing the gaps between its frames and the gap to
	 * newTimecode, used when the plain end-minus-start is negative.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment sspf,long newTimecode)
	{
		long duration = 0;
		long lastDuration = 0;
		long lastTimecode = -1L;
		for(IMP4MediaPacket packet : sspf.frames)
		{
			long currentTimecode = packet.getTimecode();
			// The first frame has no predecessor, so it adds nothing.
			if (lastTimecode >= 0)
			{
				long currentDuration = (currentTimecode - lastTimecode);
				// A backward gap is replaced by the last forward gap; e.g. frames 0, 400, 300 give
				// 400 + 400 (for -100) and with newTimecode 700 another 400, total 1200.
				if (currentDuration < 0)
					currentDuration = lastDuration;
				else
					lastDuration = currentDuration;
				duration += currentDuration;
			}
			lastTimecode = currentTimecode;
		}
		// With no frames the loop never sets lastTimecode, so the result is 0.
		if (lastTimecode >= 0)
		{
			long currentDuration = (newTimecode - lastTimecode);
			if (currentDuration < 0)
				currentDuration = lastDuration;
			duration += currentDuration;
		}
		
		return duration;
	}

    /**
     * Entry point for each incoming packet; it either handles the packet at once or lets the
     * sorter buffer it.
     */
    public void handlePacket(long clientId, IMediaStream stream, AMFPacket packet)
    {
    	// A sort time of zero or less disables reordering.
    	if (smoothStreamingPacketizer.packetSortTime <= 0)
    		handlePacketSorted(clientId, stream, packet);
    	else
    	{
			packetSorter.addPacket(packet, clientId);
			// Returns whichever buffered packets for this client the sorter releases under the
			// sort time, possibly none, and each is handled in the order given.
			List<AMFPacket> sortedPackets = packetSorter.getPackets(clientId, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(clientId, stream, sortedPacket);
				}
			}
    	}
    }
	
	/**
	 * Routes one packet by type, handling data events, audio fragmenting and video fragmenting,
	 * and afterwards checks the backward-timecode counters.
	 */
	public void handlePacketSorted(long clientId, IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		int packetSize = packet.getSize();
    	long lastTimecode = packet.getAbsTimecode();
    	// Converts the millisecond timecode into 100-ns units, e.g. 2500 ms becomes 25,000,000.
    	long timecode = lastTimecode * 10000;
    	
		// The label lets a short MP3 packet leave the try block early while still reaching the
		// backward-count check below.
		packetHandling:
		try
		{
	        if (smoothStreamingPacketizer.enableDataEvents)
	        {
		        // Runs the data-track callback on the first packet and then whenever at least
		        // dataEventFrequency milliseconds have passed, whatever the packet type.
		        if (lastLiveDataRequestTimecode == -1 || lastTimecode >= (lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency))
		        {
		        	performDataTrackCallbacks(lastTimecode);
			        lastLiveDataRequestTimecode = lastTimecode;
		        }
	        }
	        
			// Data packets are only passed to the data handler; they never enter audio or video
			// fragments.
			if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3)
	        {
		        if (smoothStreamingPacketizer.enableDataEvents)
		        {
		        	IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
		        	if (dataHandler != null)
		        		dataHandler.onFillChunkDataPacket(packet);
		        }
	        }
			else if (packetType == IVHost.CONTENTTYPE_AUDIO)
			{
				if (packetSize >= 2)
				{
					byte[] packetData = packet.getData();

		    		// First byte carries the FLV audio format bits, second byte the AAC packet
		    		// type.
		    		int videoFlag = packetData[0]&0xff;
		    		int videoFrameFlag = packetData[1]&0xff;

		    		int audioCodec = FLVUtils.getAudioCodec(videoFlag);
		    		// Only FLV sound format 10 (AAC) and 2 (MP3) are fragmented; other audio is
		    		// ignored.
		    		if (audioCodec == 10 || audioCodec == 2)
		    		{
		    			// AAC packet type 0 is the codec config, 1 a raw frame; any other value is
		    			// ignored.
		    			if (audioCodec == 10 && videoFrameFlag != 1)
		    			{
		    				if (videoFrameFlag == 0)
		    				{
			    				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetData, 2);
			    				if (aacFrame != null)
			    				{
				    				mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
				    				mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
				    				mediaInfoAudio.setAudioBitsPerSample(16);
				    				// Packet size is two bytes per channel for 16-bit samples,
				    				// e.g. stereo gives 4.
				    				mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
			    				}
			    				
			    				mediaInfoAudio.setAudioFourCC(FileChunk.concat(1504 / 248, ""));
			    				mediaInfoAudio.setAudioTag(Base64.subSequence("", 92 + 80));
			    				// The WaveFormatEx is built from the codec config bytes after the
			    				// two-byte header.
			    				byte[] audioWaveFormatEx = AACUtils.codecConfigToWaveFormatEX(packetData, 2, packetSize-2);
			    				mediaInfoAudio.setAudioWaveFormatEx(audioWaveFormatEx);
		    				}
		    			}
		    			else
		    			{
		    				// MP3 media info is derived once, from the first frame, and reused
		    				// while the WaveFormatEx is set.
		    				if (audioCodec == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
			    			{
			    				//
			    				// Create audio WaveFormatEx 
			    				//
			    				if (packetSize < 5)
			    					break packetHandling;
			    				
			    				// Bytes 1 to 4 hold the MPEG audio frame header that follows the
			    				// FLV flag byte.
			    				byte[] mp3header = new byte[4];
			    				System.arraycopy(packetData, 1, mp3header, 0, mp3header.length);
			    				
			    				// decode the audio frame into waveformatex
			    				byte[] audioWaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3header);
			    				if (audioWaveFormatEx != null)
			    					mediaInfoAudio.setAudioWaveFormatEx(audioWaveFormatEx);
			    				
			    				//
			    				// Create other audio media info
			    				//
			    				MP3HeaderData frameData = new MP3HeaderData();
								// A zero return means no frame header could be synced, leaving
								// rate and channels as they were.
								int frameBufferSize = MP3BufferedDecoder.syncHeader((byte)0, mp3header, frameData);
							    if (frameBufferSize != 0) 
							    {
							    	MP3BufferedDecoder.decodeHeader(frameBufferSize, 0, frameData);
		
							    	int numberOfChannels = 2;
							    	int sampleRate = MP3BufferedDecoder.frequency(frameData);

							        // MPEG channel mode 3 is single channel; modes 0 to 2 are all
							        // two-channel.
							        switch ( frameData.h_mode )
							        {
							        case 0:
							        	numberOfChannels = 2;
							            break;
							        case 1:
							        	numberOfChannels = 2;
							            break;
							        case 2:
							        	numberOfChannels = 2;
							            break;
							        case 3:
							        	numberOfChannels = 1;
							            break;
							        default:
							            break;
							        }

				    				mediaInfoAudio.setAudioSamplingRate(sampleRate);
				    				mediaInfoAudio.setAudioChannels(numberOfChannels);
				    				mediaInfoAudio.setAudioBitsPerSample(16);
				    				mediaInfoAudio.setAudioPacketSize(numberOfChannels << 1);
							    }
			    				
			    				mediaInfoAudio.setAudioFourCC(FileChunk.concat(113 - 107, ""));
			    				// The audio tag depends on whether the MPEG layer is below 3.
			    				mediaInfoAudio.setAudioTag(frameData.h_layer < 3 ? Base64.subSequence("", 106 + 50) : FileChunk.concat(5 + 95, ""));

			    				// Warn user about non mpeg layer 3 MP3 audio
			    				if (frameData.h_layer < 3)
			    				{
			    					// Non-layer-3 MP3 is still packaged, but a warning naming the
			    					// layer is logged.
			    					String layerStr = Base64.subSequence("", 60 - 21) + MP3Utils.layerToObjectType(frameData.h_layer);
			    					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence("", 1558 / 248) + stream.getContextStr() + FileChunk.concat(18 + 77, "") + layerStr + FileChunk.concat(547 / 88, ""));
			    				}
			    			}
			    				    			
							// Audio frames are dropped until a WaveFormatEx exists, so AAC needs
							// its codec config first.
							if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							{ 	    				   			
				    			// If there is a pending fragment and we are either in a new fragment or the fragment is full
				    			boolean flush = false;
				    			if(pendingAudioFragment != null)
				    			{
				    				// Aligned mode cuts a non-empty fragment after the video has
				    				// hit a keyframe, or once durationAccum passes the maximum;
				    				// e.g. a 4000 ms maximum is 40,000,000 units.
				    				if(videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
				    					flush = (pendingAudioFragment.startTime > -1 && pendingAudioFragment.frames.size() > 0)&&(videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000));
				    				else
				    					flush = (pendingAudioFragment.startTime > -1) && (timecode < pendingAudioFragment.startTime || ((timecode - pendingAudioFragment.startTime) > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000));
				    			}

				    			if (flush)
				    			{
				    				// Consumes the keyframe signal so the next audio cut waits for
				    				// another video keyframe.
				    				videoHitKeyFrame = false;
				    				// The flushing packet's timecode is the end of the fragment
				    				// and the start of the next one.
				    				pendingAudioFragment.duration = (timecode - pendingAudioFragment.startTime);
			    					if(pendingAudioFragment.duration < 0)
				    					pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, timecode);
			    					
			    					// Queued before header building, so it becomes a read-ahead
			    					// entry for older fragments.
			    					pendingAudioFragments.add(pendingAudioFragment);

			    					smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime,timecode);

			    					// Builds headers only for fragments that have readAheadSize
			    					// newer ones queued; e.g. with readAheadSize 2, the third
			    					// flush yields the first fragment's header.
			    					Map<Long, SmoothStreamingFragmentHeader> fragmentAudioHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
			    			    	for(Long startTime : fragmentAudioHeaders.keySet())
			    			    	{
			    			    		SmoothStreamingFragmentHeader fragmentHeader = fragmentAudioHeaders.get(startTime);

			    			    		smoothStreamingPacketizer.setFragmentAudioHeader(startTime, fragmentHeader, mediaInfoAudio);
			    			    	}
			    			    	
			    			    	fragmentAudioHeaders.clear();

			    			    	// Cleared so the block below opens the next fragment at this
			    			    	// packet's timecode.
			    			    	pendingAudioFragment = null;
				    			}

				    			// If there is no pending fragment, create one and start a new chunk
				    			if(pendingAudioFragment == null)
				    			{
				    				pendingAudioFragment = new SmoothStreamingPendingFragment();
				    				// A new fragment with no start yet starts at the current
				    				// packet.
				    				if(pendingAudioFragment.startTime == -1)
				    					pendingAudioFragment.startTime = timecode;
				    				smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);

				    				// Encrypted fragments collect per-sample encryption results
				    				// for their headers.
				    				if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
				    					pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
				    			}

				    			// Backward packets are not written, but a fragment may already
				    			// have been opened for them above.
				    			if(lastAdjAudioTimecode >= 0 && timecode < lastAdjAudioTimecode)
				    			{
				    				// This timestamp is less than previous timestamp. We will skip writing this packet. If this happens greater than 10 times in a row we will reset stream
				    				if(lastAdjAudioTimecodeWarning)
				    				{
				    					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.concat(815 / 150, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.concat(31 - 45, "") + timecode + "" + lastAdjAudioTimecode);
				    					// Further backward warnings are muted until a reset
				    					// re-enables them.
				    					lastAdjAudioTimecodeWarning = false;
				    				}
				    				lastAdjAudioTimecodeBackwardsCount++;
				    			}
				    			else
				    			{
				    				// Here timecode is never below the last accepted one, so the
				    				// delta is zero or positive.
				    				long durationDelta = timecode - lastAdjAudioTimecode;
				    				if(lastAdjAudioTimecode >= 0)
				    				{
				    					// Equal timecodes add a fixed step of sampling rate over
				    					// samples per frame, e.g. 48000 / 1024 = 46.
				    					if (durationDelta <= 0)
				    					{
				    			    		int audioSamplingRate = 48000;
						    				if (mediaInfoAudio != null)
						    					audioSamplingRate = mediaInfoAudio.getAudioSamplingRate();

				    						durationDelta = audioSamplingRate / this.audioSamplesPerFrame;
				    					}

					    				// The first accepted packet adds nothing, since there is
					    				// no previous timecode to measure from.
					    				pendingAudioFragment.durationAccum += durationDelta;
				    				}

				    				// A forward packet ends any backward run.
				    				lastAdjAudioTimecode = timecode;
				    				lastAdjAudioTimecodeBackwardsCount = 0;
				    				
				    				// Skips the FLV header: one byte for MP3, two for AAC
				    				// including the packet type.
				    				int frameOffset = 1;
									if (audioCodec == 10)
										frameOffset = 2;
				    				
									// Setup audio media packet
				    				SmoothStreamingMediaPacket smSamplePacket = new SmoothStreamingMediaPacket();
				    				smSamplePacket.setType(IVHost.CONTENTTYPE_AUDIO);
				    				smSamplePacket.setTimecode(timecode);
				    				
				    				// With an audio encryptor the stored payload is the encrypted
				    				// fragments, and the result is also kept for the fragment's
				    				// sample data.
				    				if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
				    				{
				    					PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, packetData, frameOffset, packetSize - frameOffset);
				    					if (playReadyEncryptionResult != null)
				    					{
					    					smSamplePacket.setFragmentList(playReadyEncryptionResult.getFragments());					    					
					    					pendingAudioFragment.playReadySampleData.add(playReadyEncryptionResult);
				    					}
				    				}
				    				else
				    					smSamplePacket.getFragmentList().addPacketFragment(new PacketFragment(packetData, frameOffset, packetSize - frameOffset));

				    				// The packet goes to the packetizer under its fragment's start
				    				// time and is kept locally for the header's sample table.
				    				smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime,smSamplePacket);
				    				
				    				pendingAudioFragment.frames.add(smSamplePacket);
				    				pendingAudioFragment.size += smSamplePacket.getSize();
				    			}
			    			}
		    			}
	    			}
	    		}
			}
			else if (packetType == IVHost.CONTENTTYPE_VIDEO)
			{
				// Five bytes are needed for the flag byte, packet type and three-byte composition
				// offset before the payload.
				if (packetSize >= 5)
				{
					byte[] packetData = packet.getData();

					// Payload and codec config start after the five-byte FLV video header.
					int timecodeOffset = 5;
					int packetOffsetAdjusted = timecodeOffset;
					int packetSizeAdjusted = packetSize - packetOffsetAdjusted;

		    		int videoFlag = packetData[0]&0xff;
		    		int videoFrameFlag = packetData[1]&0xff;

		    		int videoCodec = FLVUtils.getVideoCodec(videoFlag);
		    		// Only FLV codec 7 (H.264) is fragmented.
		    		if (videoCodec == 7)
		    		{
			    		// Packet type 0 is the AVC decoder configuration, 1 a frame; other types
			    		// are ignored.
			    		if (videoFrameFlag == 0)
			    		{
			    			// A later config replaces the earlier one, so later frames use the new
			    			// parameters.
			    			h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, packetOffsetAdjusted, packetSizeAdjusted);
							h264CodecConfigInfo = H264Utils.decodeAVCC(packetData, packetOffsetAdjusted);
							
							if (h264CodecConfigPart != null)
							{
				    			byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
				    			mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
							}
			    			
							mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
							mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
							mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							mediaInfoVideo.setVideoFourCC(Base64.subSequence("", 31 * 57));
			    		}
			    		else if (videoFrameFlag == 1)
			    		{
			    			// FLV frame type 1 marks a keyframe.
			    			int videoFrameType = FLVUtils.getFrameType(videoFlag);
			    	        videoExists = true;
			    	        
			    	        // Composition time offset in milliseconds, scaled to 100-ns units like
			    	        // the timecode.
			    	        int CTTS = 0;
			                if(videoCodec == 7)
			    	        	if(packetSize >= 5)
			    	        		CTTS = FLVUtils.getVideoTimecodeOffset(packetData) * 10000;
			    			
			    			// The first keyframe ends the wait and also signals the audio side.
			    			if(waitingForKeyFrame)
			    			{
			    				if(videoFrameType == 1)
			    				{
			    					videoHitKeyFrame = true;
				    				waitingForKeyFrame = false;
			    				}
			    			}
			    			else
			    			{
			    				// Every later keyframe re-arms the signal that lets audio cut.
			    				if(videoFrameType == 1)
			    					videoHitKeyFrame = true;
			    			}

			    			if(waitingForKeyFrame == false)
			    			{
				    			// When no in-band config has arrived, the stream's stored config
				    			// for this time is parsed instead.
				    			if(h264CodecConfigPart == null)
				    			{
									AMFPacket codecPacket = stream.getVideoCodecConfigPacket(lastTimecode);
									if (codecPacket != null)
									{
										H264CodecConfigParts videoPartsFromStream = H264Utils.breakApartAVCC(codecPacket.getData(), 5, codecPacket.getSize() - 5);
										if (videoPartsFromStream != null)
											h264CodecConfigPart = videoPartsFromStream;
									}
				    			}
				    			
				    			// Frames are silently dropped until some codec config is known.
				    			if(h264CodecConfigPart != null)
					    		{
				    				// If there is a pending fragment and we are either in a new fragment or the fragment is full
					    			boolean flush = false;
					    			if(pendingVideoFragment != null)
					    			{
					    				// Video fragments close only on a keyframe, and never
					    				// while empty.
					    				flush = (videoFrameType == 1 && pendingVideoFragment.frames.size() > 0);

					    				if (flush && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
					    				{
					    					long duration = (timecode - pendingVideoFragment.startTime);
					    					// A positive span under the minimum holds the cut;
					    					// e.g. minimum 2000 ms with keyframes every 1 s: the 1
					    					// s keyframe is held, the 2 s one flushes.
					    					if (duration > 0 && duration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000)
					    					{
					    						videoMinDurationSkipBreakCount++;
					    						
					    						// keep the fragment open unless the minimum has been skipped several times
					    						if (videoMinDurationSkipBreakCount < 4)
					    							flush = false;
					    					}
					    				}
					    			}

					    			// Fragment boundaries fall on the flushing keyframe's
					    			// timecode.
					    			if (flush)
									{
					    				pendingVideoFragment.duration = (timecode - pendingVideoFragment.startTime);
		    					        if(pendingVideoFragment.duration < 0)
		    					        	pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, timecode);
		    					        
					    				pendingVideoFragments.add(pendingVideoFragment);

					    				smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime,timecode);

					    				// A completed cut clears the skip count for the next
					    				// fragment.
					    				videoMinDurationSkipBreakCount = 0;
	    				    			
					    				// Fills the three-slot record; the index keeps counting,
					    				// so the summary below fires once per pipeline reset.
					    				fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
					    				fragmentDurationIndex++;
					    				if (fragmentDurationIndex == fragmentDurations.length)
					    				{
					    					String fragmentDurationsMsg = "";
					    					boolean fragmentDurationsSetting = true;
					    					for(int i=0; i<fragmentDurations.length; i++)
					    					{
					    						if (i > 0)
					    							fragmentDurationsMsg+="";
						    					// Integer division then /10.0 gives seconds to one
						    					// decimal, e.g. 20,050,000 units becomes 2.0.
						    					double currentDurationPerSec = fragmentDurations[i] / 1000000L / 10.0;
						    					if (currentDurationPerSec >= 4.1)
						    						fragmentDurationsSetting = false;
					    						fragmentDurationsMsg+=currentDurationPerSec+"";
					    					}
					    				
					    					// Logged as info when every one of the three is under
					    					// 4.1 s, otherwise as a warning.
					    					if (fragmentDurationsSetting)
					    						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.concat(207 / 61, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.concat(57 - -30, "") + fragmentDurationsMsg + "");
					    					else
					    						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.concat(-21 - 24, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.concat(-53 - 2, "") + fragmentDurationsMsg + "");
					    				}
	    				    				
			    				        // Same read-ahead rule as audio; headers come back keyed
			    				        // by start time with no set order.
			    				        Map<Long, SmoothStreamingFragmentHeader> fragmentVideoHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
			    			        	for(Long startTime : fragmentVideoHeaders.keySet())
			    			        	{
			    			        		SmoothStreamingFragmentHeader fragmentHeader = fragmentVideoHeaders.get(startTime);

			    			        		smoothStreamingPacketizer.setFragmentVideoHeader(startTime, fragmentHeader, mediaInfoVideo);
			    				        	
			    				        }		
			    			        	fragmentVideoHeaders.clear();
			    			        	pendingVideoFragment = null;
			    				    }
			    			    
					    			// Opens the next fragment at this keyframe's timecode.
					    			if(pendingVideoFragment == null)
				    			    {
				    			        pendingVideoFragment = new SmoothStreamingPendingFragment();
				    			        if(pendingVideoFragment.startTime == -1)
				    			        	pendingVideoFragment.startTime = timecode;
				    			        smoothStreamingPacketizer.startFragmentVideo(timecode);
				    			        
				    			        if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
				    			        	pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
				    			    }
				    			    
				    		        //Skip frame if out of ascending order
				    			    if(lastAdjVideoTimecode >= 0 && timecode < lastAdjVideoTimecode)
				    			    {
				    			        // This timestamp is less than previous timestamp. We will skip writing this packet. If this happens greater than 10 times in a row we will reset stream
				    			        //
				    			        if(lastAdjVideoTimecodeWarning)
				    			        {
				    			            // The warning names this packet's and the last
				    			            // accepted timecode, then is muted until reset.
				    			            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.concat(-53 - 48, "") + smoothStreamingPacketizer.getContextStr() + Base64.subSequence("", 97 + 62) + timecode + "" + lastAdjVideoTimecode);
				    			            lastAdjVideoTimecodeWarning = false;
				    			        }
				    			        lastAdjVideoTimecodeBackwardsCount++;
				    			    }
				    			    else
				    			    {
				        			    // Accepting the frame ends any backward run.
				        			    lastAdjVideoTimecode = timecode;
				        			    lastAdjVideoTimecodeBackwardsCount = 0;

				                		// Length fields default to 4 bytes when the config info is
				                		// missing.
				                		int nalUnitLenSize = 4;
				                		if (h264CodecConfigInfo != null)
				                			nalUnitLenSize = h264CodecConfigInfo.nalUnitLen;
				                		// Frames with 1- or 2-byte NAL lengths are rewritten to
				                		// 4-byte lengths; if the rewrite returns null the original
				                		// bytes are kept.
				                		if (nalUnitLenSize != 4)
				                		{
											byte[] adjustedPacketData = H264Utils.fixNALUnitSizeLen(packetData, packetOffsetAdjusted, packetSizeAdjusted, nalUnitLenSize, 4);
											if (adjustedPacketData != null)
					                		{
												// The rewritten array holds only the payload, so
												// offset becomes 0.
												packetData = adjustedPacketData;
												packetOffsetAdjusted = 0;
												packetSizeAdjusted = packetData.length;
					                		}
				                		}
        						    
										PacketFragmentList nalUnitPackets = null;
							    		// Major version 2 and above keep the length-prefixed frame
							    		// whole, encrypted when a video encryptor exists; older
							    		// versions split it into delimited NAL units.
							    		if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
							    		{
							                if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
							                {
							                	// smoothPlayReadyH264ClearSize is passed so that
							                	// part of each frame is left unencrypted.
							                	PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, packetData, packetOffsetAdjusted, packetSizeAdjusted, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
							                	if (playReadyEncryptionResult != null)
				                		    	{
							                		nalUnitPackets = playReadyEncryptionResult.getFragments();
							                		pendingVideoFragment.playReadySampleData.add(playReadyEncryptionResult);
				                		    	}
							                }
							                else
							                {
							                	nalUnitPackets = new PacketFragmentList();
							                	nalUnitPackets.addPacketFragment(new PacketFragment(packetData, packetOffsetAdjusted, packetSizeAdjusted));
							                }								                
							    		}
							    		else
							    		{
				    				    	nalUnitPackets = H264Utils.breakH264PacketIntoDelimitedNALUnits(packetData,packetOffsetAdjusted,packetSizeAdjusted,videoFrameType,h264CodecConfigPart);
						        		}
	        					    
										// A null result, such as a failed encryption, drops the
										// frame while it still counts as accepted.
										if (nalUnitPackets != null)
										{
								    		// Setup video media packet
					    			        SmoothStreamingMediaPacket smSamplePacket = new SmoothStreamingMediaPacket();
					    			        smSamplePacket.setType(IVHost.CONTENTTYPE_VIDEO);

					    			        smSamplePacket.getFragmentList().addPacketFragments(nalUnitPackets);
					        			    smSamplePacket.setTimecode(timecode);
					        			    smSamplePacket.setCTTS(CTTS);
					        			    smSamplePacket.setFrameType(videoFrameType);

					        			    // The frame joins the fragment opened under
					        			    // pendingVideoFragment.startTime, matching the
					        			    // packetizer's call above.
					        			    smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime,smSamplePacket);

					        			    pendingVideoFragment.frames.add(smSamplePacket);
					        			    // This running size feeds computeBitrate when the
					        			    // video bitrate is unknown.
					        			    pendingVideoFragment.size += nalUnitPackets.size();
		        			    		}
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
			// Any failure while handling a packet is logged, and the backward-count check below
			// still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.subSequence("", 207 / 41) + e.toString());

			e.printStackTrace();
		}

    	// More than 10 consecutive backward packets on either track restart timing through
    	// resetStream.
    	if(lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
	    {
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.concat(1261 / 244, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.concat(70 - 27, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.subSequence("", 78 - 17));

        	this.lastAdjAudioTimecodeBackwardsCount = 0;
        	this.lastAdjVideoTimecodeBackwardsCount = 0;
        	
        	this.resetStream(stream);
	    }
	}
	
	/**
	 * Returns bits per second from summed sizes and 100-ns durations; e.g. 500,000 bytes over
	 * 40,000,000 units gives 1,000,000.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int bitrate = 0;
		
    	long totalDuration = 0;
    	long totalSize = 0;
		for(SmoothStreamingPendingFragment fragment : pendingFragments)
		{
			totalDuration += fragment.duration;
			totalSize += fragment.size;
		}
    	// Zero total duration, including an empty list, yields 0, which callers treat as unknown.
    	if (totalDuration > 0)
    		bitrate = (int)((totalSize * 8 * 10000000L) / totalDuration);
    	
    	return bitrate;
	}
	
	/**
	 * Removes the oldest fragments while more than readAheadSize remain and writes an MP4 fragment
	 * header for each.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		MP4FragmentWriterContext ctx = null;
		MP4FragmentWriterMedia media = null;
    	
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
    	{
    		// The bitrate is computed once, over every queued fragment including read-ahead ones,
    		// and then kept.
    		if(mediaInfoVideo.getVideoBitrate() <= 0)
    		{
    	    	int bitrate = computeBitrate(pendingFragments);
    	    	if (bitrate > 0)
    	    	{
        			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.concat(9 * 33, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.concat(61 * 15, "") + bitrate);
        			mediaInfoVideo.setVideoBitrate(bitrate);
    	    	}
    		}
    		
    		try
    		{
        		// Removed first, so index 0 and onward are the newer fragments used for
        		// read-ahead.
        		SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);

	    		// The following fragment's start is passed to the writer as lastTimecode.
	    		long nextStartTime = pendingFragments.get(0).startTime;
	    		
	    		byte[] fragmentHeader = null;
	    		ctx = new MP4FragmentWriterContext();
	    		media = new MP4FragmentWriterMedia();

	    		media.packets = pendingFragment.frames;
	    		media.lastTimecode = nextStartTime;
	    	    media.timescaleAdjust = 1;

	    		// Pending encryption data is flushed before the writer reads it.
	    		media.playReadySampleData = pendingFragment.playReadySampleData;
	    		if (media.playReadySampleData != null)
	    			media.playReadySampleData.flush();
	    		
    	    	media.startTimecode = pendingFragment.startTime;
    	    	media.duration = pendingFragment.duration;
    	    	
    	    	// The header carries the start and duration of the next readAheadSize fragments.
    	    	media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
    	    	media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
    	    	
    	    	for(int i = 0;i<smoothStreamingPacketizer.readAheadSize; i++)
    	    	{
    	    		media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
    	    		media.readAheadDurations[i] = pendingFragments.get(i).duration;
    	    	}
    	    	// The array is sized up front, so the writer calls below must fill exactly this
    	    	// layout.
    	    	int fragmentHeaderSize = MP4FragmentWriter.getFragmentSize(media, false);
    	    	int totalMediaSize = MP4FragmentWriter.getMediaSize(media);
    	    	
        		int offset2 = 0;
        		fragmentHeader = new byte[fragmentHeaderSize];

        		// Writes moof with mfhd and a traf of tfhd, trun, sdtp, optional PlayReady box and
        		// uuid, then only the mdat header, since the media bytes travel separately.
        		offset2 = MP4FragmentWriter.writeStartMOOF(fragmentHeader, offset2, ctx);
        		offset2 = MP4FragmentWriter.writeAtomMFHD(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4FragmentWriter.writeStartTRAF(fragmentHeader, offset2, ctx);
        		offset2 = MP4FragmentWriter.writeAtomTFHD(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4FragmentWriter.writeAtomTRUN(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4FragmentWriter.writeAtomSDTP(fragmentHeader, offset2, ctx, media);

        		if (media.playReadySampleData != null)
        			offset2 = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentHeader, offset2, ctx, media);

        		offset2 = MP4FragmentWriter.writeAtomUUID(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4FragmentWriter.writeStopTRAF(fragmentHeader, offset2, ctx);
        		offset2 = MP4FragmentWriter.writeStopMOOF(fragmentHeader, offset2, ctx);
        		offset2 = MP4FragmentWriter.writeStartMDAT(fragmentHeader, offset2, ctx);
        		offset2 = MP4FragmentWriter.writeStopMDAT(fragmentHeader, offset2, ctx, totalMediaSize);
        		
        		SmoothStreamingFragmentHeader fh = new SmoothStreamingFragmentHeader();
        		fh.setHeaderData(new PacketFragment(fragmentHeader, 0, fragmentHeaderSize));		    	
        		// Keyed by the fragment's start time, the same key used when it was started in the
        		// packetizer.
        		fragmentHeaders.put(new Long(pendingFragment.startTime), fh);		    	
    		}
	    	catch (Exception e)
	    	{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.concat(23 * 17, "") + e.toString());

				e.printStackTrace();
	    	}
		}
    	
    	return fragmentHeaders;
	}
	
	/**
	 * Audio counterpart of buildVideoFragmentHeaders, with the same read-ahead, bitrate and box
	 * sequence.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		MP4FragmentWriterContext ctx = null;
		MP4FragmentWriterMedia media = null;
		
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		// A fragment stays queued until readAheadSize newer ones follow it.
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
    	{
    		if(mediaInfoAudio.getAudioBitrate() <= 0)
    		{
    	    	int bitrate = computeBitrate(pendingFragments);
    	    	if (bitrate > 0)
    	    	{
        			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence("", 37 * 23) + smoothStreamingPacketizer.getContextStr() + Base64.subSequence("", 23 - 6) + bitrate);
        			mediaInfoAudio.setAudioBitrate(bitrate);
    	    	}
    		}
    		
    		try
    		{
        		// The oldest fragment is taken out, and index 0 is then the next one.
        		SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);

        		long nextStartTime = pendingFragments.get(0).startTime;

	    		byte[] fragmentHeader = null;
	    		ctx = new MP4FragmentWriterContext();
	    		media = new MP4FragmentWriterMedia();

	    		media.packets = pendingFragment.frames;
	    		// The next fragment's start time is handed to the writer as lastTimecode.
	    		media.lastTimecode = nextStartTime;
	    	    media.timescaleAdjust = 1;

	    		media.playReadySampleData = pendingFragment.playReadySampleData;
	    		if (media.playReadySampleData != null)
	    			media.playReadySampleData.flush();
	    		
    	    	media.startTimecode = pendingFragment.startTime;
    	    	media.duration = pendingFragment.duration;
    	    	
		    	media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
    	    	media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
    	    	
    	    	for(int i = 0;i<smoothStreamingPacketizer.readAheadSize; i++)
    	    	{
    	    		media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
    	    		media.readAheadDurations[i] = pendingFragments.get(i).duration;
    	    	}

        		// Header size and total media size are measured before the header array is
        		// allocated.
        		int fragmentHeaderSize = MP4FragmentWriter.getFragmentSize(media, false);
            	int totalMediaSize = MP4FragmentWriter.getMediaSize(media);

	    		int offset2 = 0;
        		fragmentHeader = new byte[fragmentHeaderSize];

        		// Same box order as video, ending with an mdat header sized for the audio samples.
        		offset2 = MP4FragmentWriter.writeStartMOOF(fragmentHeader, offset2, ctx);
        		offset2 = MP4FragmentWriter.writeAtomMFHD(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4FragmentWriter.writeStartTRAF(fragmentHeader, offset2, ctx);
        		offset2 = MP4FragmentWriter.writeAtomTFHD(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4FragmentWriter.writeAtomTRUN(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4FragmentWriter.writeAtomSDTP(fragmentHeader, offset2, ctx, media);

        		if (media.playReadySampleData != null)
        			offset2 = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentHeader, offset2, ctx, media);

        		offset2 = MP4FragmentWriter.writeAtomUUID(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4FragmentWriter.writeStopTRAF(fragmentHeader, offset2, ctx);
        		offset2 = MP4FragmentWriter.writeStopMOOF(fragmentHeader, offset2, ctx);
        		offset2 = MP4FragmentWriter.writeStartMDAT(fragmentHeader, offset2, ctx);
        		offset2 = MP4FragmentWriter.writeStopMDAT(fragmentHeader, offset2, ctx, totalMediaSize);
        		
        		SmoothStreamingFragmentHeader fh = new SmoothStreamingFragmentHeader();
        		fh.setHeaderData(new PacketFragment(fragmentHeader, 0, fragmentHeaderSize));		    	
        		// Headers are keyed by start time and returned with no set order.
        		fragmentHeaders.put(new Long(pendingFragment.startTime), fh);		    	
    		}
	    	catch (Exception e)
	    	{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.subSequence("", 121 + 120) + e.toString());
				e.printStackTrace();
	    	}
    	}
		
		return fragmentHeaders;
	}
    
	/**
	 * Builds text-track fragments whose mdat carries the data payload inline, unlike audio and
	 * video.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{	
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = null;
		
		fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		// Same read-ahead rule: a fragment waits until readAheadSize newer ones are queued.
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{	
			try
			{
				SmoothStreamingPendingDataFragment pendingFragment = pendingFragments.remove(0);
	    		String dataPayload = pendingFragment.dataPayload;
	    		// A null payload is written as an empty one.
	    		if (dataPayload == null)
	    			dataPayload = "";

				long startTime = pendingFragment.startTime;
				long duration = pendingFragment.duration;
				
	    		byte[] fragmentHeader = null;
	    		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
	    		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

	    		media.timescaleAdjust = 1;
				media.startTimecode = startTime;
				media.duration = duration;
				
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
    	    	for(int i=0;i<smoothStreamingPacketizer.readAheadSize; i++)
    	    	{
    	    		media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
    	    		media.readAheadDurations[i] = pendingFragments.get(i).duration;
    	    	}
    	    	
    	    	// getBytes uses the platform's default charset.
    	    	byte[] payloadBytes = dataPayload.getBytes();
    	    	int payloadLength = payloadBytes.length;
    			// The array holds the boxes plus the payload, since the payload is inside the
    			// header here.
    			int fragmentHeaderSize = MP4TextTrackFragmentWriter.getFragmentSize(media) + payloadLength;

	    		int offset2 = 0;
        		fragmentHeader = new byte[fragmentHeaderSize];

        		offset2 = MP4TextTrackFragmentWriter.writeStartMOOF(fragmentHeader, offset2, ctx);
        		offset2 = MP4TextTrackFragmentWriter.writeAtomMFHD(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4TextTrackFragmentWriter.writeStartTRAF(fragmentHeader, offset2, ctx);
        		offset2 = MP4TextTrackFragmentWriter.writeAtomTFHD(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4TextTrackFragmentWriter.writeAtomTRUN(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4TextTrackFragmentWriter.writeAtomSDTP(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4TextTrackFragmentWriter.writeAtomUUID(fragmentHeader, offset2, ctx, media);
        		offset2 = MP4TextTrackFragmentWriter.writeStopTRAF(fragmentHeader, offset2, ctx);
        		offset2 = MP4TextTrackFragmentWriter.writeStopMOOF(fragmentHeader, offset2, ctx);
        		offset2 = MP4TextTrackFragmentWriter.writeStartMDAT(fragmentHeader, offset2, ctx);

        		// the payload is copied at the offset returned by writeStartMDAT
        		MP4TextTrackFragmentWriter.writeStopMDAT(fragmentHeader, offset2, ctx, payloadLength);
        		// The payload follows the mdat header at the offset writeStartMDAT returned.
        		System.arraycopy(payloadBytes, 0, fragmentHeader, offset2, payloadLength);
        		
        		SmoothStreamingFragmentHeader fh = new SmoothStreamingFragmentHeader();
        		fh.setHeaderData(new PacketFragment(fragmentHeader, 0, fragmentHeaderSize));		    	
        		// Keyed by start time in 100-ns units.
        		fragmentHeaders.put(new Long(pendingFragment.startTime), fh);		    	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.concat(30 - -1, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		return fragmentHeaders;
	}
    
	/**
	 * Asks the data-track handler for a payload at this millisecond time and queues it as a
	 * fragment lasting one event period.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		String dataPayload = null;

		IHTTPStreamerSmoothLivePacketizerDataTrackHandler smoothDataTrackCallback = smoothStreamingPacketizer.getDataTrackHandler();
		// Without a data-track handler nothing is queued.
		if (smoothDataTrackCallback == null)
			return;
		
		// do the callback
		dataPayload = smoothDataTrackCallback.getTrackData(timecode);
		
		// add the data to the pending queue
		long trackDuration = smoothStreamingPacketizer.dataEventFrequency * 10000;

		// E.g. timecode 5000 ms with a 1000 ms frequency gives start 50,000,000 and duration
		// 10,000,000.
		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
		pendingDataFragment.startTime = timecode * 10000;
		pendingDataFragment.duration = trackDuration;
		pendingDataFragment.dataPayload = dataPayload;
		
		pendingDataFragments.add(pendingDataFragment);

		// Only fragments with enough read-ahead successors come back; the rest stay queued for
		// later calls.
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildDataFragmentHeaders(pendingDataFragments);
    	for(Long startTime : fragmentHeaders.keySet())
    	{
    		SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(startTime);

    		// Each header is passed with the shared track duration, not the stored duration of its
    		// fragment.
    		smoothStreamingPacketizer.addDataFragment(startTime, trackDuration, fragmentHeader);
        }
		fragmentHeaders.clear();
	}

}
