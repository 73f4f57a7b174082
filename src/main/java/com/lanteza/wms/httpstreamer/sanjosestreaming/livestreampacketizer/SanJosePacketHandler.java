package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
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

public class SanJosePacketHandler
{
	private boolean		resetPending						= false;
	private boolean		awaitingFirstKeyFrame				= true;
	private long		lastAudioTimecode					= -1;
	private long		lastVideoTimecode					= -1;
	private long		lastDataTimecode					= -1;
	private boolean		needVideoCodecConfig				= true;
	private boolean		needAudioCodecConfig				= true;
	private AACFrame    aacFrame							= null;
    private int			audioSampleRate						= -1;
    private long		audioSampleTimecode					= -1;
	private SanJosePacketHolder lastPacketHolder			= null;
	private int			videoCodecId						= -1;
	private int			audioCodecId						= -1;
	/**
	 * Whether the chunk stream has been started.
	 */
	private boolean		started								= false;

	/**
	 * The absolute start timestamp of the first ingested packet.
	 */
	private long		firstTimecode						= -1;
	private int			chunkNumber							= 1;
	private List<SanJosePacketHolder> pendingHolders				= new ArrayList<SanJosePacketHolder>();
	
	/**
	 * Maximum time to wait for codec-config packets before starting the stream.
	 */
	private int			waitForCodecTime					= 9000;
	/**
	 * Target duration (milliseconds) for each chunk when breaking on key frames.
	 */
	private int			chunkDurationTarget					= 10000;
	/**
	 * Chunk duration tolerance (milliseconds); stored but not used by the chunking logic.
	 */
	private int			chunkDurationTolerance				= 500;
	/**
	 * Maximum number of packets allowed to be held in the pending queue before forcing a flush.
	 */
	private int			maxSaveHolderSize					= 500;	
	private int			maxChunkKeyCount					= 50;	
	private boolean		chunkBreakOnPTS 					= true;
    private int			packetSortTime						= 0;
    private boolean		debugAACTimecodes 					= false;

    /**
     * Runtime state variables used while deciding when a chunk should end.
     */
	private long		lastAudioEndTimecode				= -1;
	private long		keyChunkTimecode					= -1;
	private boolean		chunkBreakRequested					= false;
	private long		currentChunkStart					= -1;
	private long		chunkVideoStart						= -1;
	private long		nextChunkBoundary					= -1;
	private long		keyCountInChunk						= 0;
	private boolean		chunkStarted						= false;
	private boolean		chunkEndPending						= false;
	
	private ISanJoseChunkWriter chunkWriter					= null;
	private int			audioPacketsInChunk					= 0;
	private int			videoPacketsInChunk					= 0;
	private int			dataPacketsInChunk					= 0;	
	private boolean		enabled								= true;

	/**
	 * Codec information objects parsed from the stream and the ones
	 * handed to the chunk writer for the current chunk.
	 */
	private MediaCodecInfoAudio	audioCodecInfo				= null;
	private MediaCodecInfoVideo	videoCodecInfo				= null;
	private MediaCodecInfoAudio	chunkAudioCodecInfo			= null;
	private boolean				audioCodecInfoWritten		= false;
	private MediaCodecInfoVideo	chunkVideoCodecInfo			= null;
	private boolean				videoCodecInfoWritten		= false;
	private AMFPacket			metaDataPacket				= null;
	private boolean				metaDataWritten				= false;

	
	private int audioDropCount 								= 0;
	private int videoDropCount 								= 0;
	private boolean audioDropWarned 						= true;
	private boolean videoDropWarned 						= true;
    private LiveReceiverPacketSorter packetSorter			= new LiveReceiverPacketSorter();


	/**
	 * Start the stream and initialize internal state.
	 *
	 * @param stream the IMediaStream instance for logging/diagnostics
	 */
    public void startStream(IMediaStream stream)
    {
    	resetChunkState();
        WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.concat(169 / 41, "") + getStreamPath(stream) + "");	
    }

	/**
	 * Reset stream state but preserve the detected codec ids.
	 * @param stream the stream being reset
	 */
    public void resetStream(IMediaStream stream)
    {
        audioDropCount = 0;
        videoDropCount = 0;
        audioDropWarned = true;
        videoDropWarned = true;
        lastAudioTimecode = -1;
        lastVideoTimecode = -1;
        awaitingFirstKeyFrame = true;
        resetPending = true;
        packetSorter = new LiveReceiverPacketSorter();
    }

	private final void resetChunkState()
	{
        audioDropCount = 0;
        videoDropCount = 0;
        audioDropWarned = true;
        videoDropWarned = true;
        lastAudioTimecode = -1;
        lastVideoTimecode = -1;
        awaitingFirstKeyFrame = true;
    	packetSorter = new LiveReceiverPacketSorter();
	}

	private final String getStreamPath(IMediaStream stream)
    {
        return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
    }

    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
    	handlePacket(stream, packet, false);
    }

	/**
	 * Handle an incoming {@link com.lanteza.wms.amf.AMFPacket} from the stream.
	 * @param stream the IMediaStream instance
	 * @param packet the amf packet to handle
	 * @param isFinal flag passed through to handlePacketSorted
	 */
    public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isFinal)
	{
    	if (packetSortTime <= 0)
    		handlePacketSorted(stream, packet, isFinal);
    	else
    	{
    		long now = System.currentTimeMillis();
    		packetSorter.addPacket(packet, now);
    		List<AMFPacket> packets = packetSorter.getPackets(now, packetSortTime);
    		if (packets.size() > 0)
    			for(AMFPacket p : packets)
    				handlePacketSorted(stream, p, isFinal);
    	}
	}

	/**
	 * Internal handler after optional packet sorting.
	 * Parses the input {@link AMFPacket}, creates a {@link SanJosePacketHolder}
	 * and delegates to {@link #handleHolder(SanJosePacketHolder)}.
	 *
	 * @param stream the IMediaStream instance, used for logging, the metadata provider and publish codec lookup
	 * @param packet the raw AMF packet
	 * @param isFinal currently unused
	 */
    public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean isFinal)
	{
		try
		{
			// Basic packet metadata
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();

			// Only handle packets that contain data
			if (packet.getSize() > 0)
			{
				boolean isCodecConfig = false;
				boolean isKeyFrame = false;
				// By default assume we should process the packet; some branches disable it
				boolean process = true;
				int audioCodec = -1;
				int videoCodec = -1;

				// Inspect data packets and capture the stream's metadata packet
				// so it can be written to chunks.
				if (packetType == IVHost.CONTENTTYPE_DATA)
				{
					try 
					{
						byte[] data = packet.getData();
						if (data != null && data.length > 0)
						{
							int p = 0;
							// skip leading type byte if present
							if (data[p] == 0)
								p++;
							AMFDataList list = new AMFDataList(data, p, data.length - p);
							if (list.size() > 1 && list.get(0).getType() == 2)
							{
								String s = list.getString(0);
								if (s.equals(Base64.subSequence("", 24 - -64)))
									list.remove(0);
								if (list.size() > 1 && list.get(0).getType() == 2)
								{
									String resultName = list.getString(0);
									if (resultName.equalsIgnoreCase(FileChunk.concat(27 * 13, "")))
									{
										metaDataPacket = packet;  // capture packet for chunk writing
									}
								}
							}
						}
					}
					catch (Exception es)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(FileChunk.concat(720 / 169, "") + es.toString());
					}
				}
				
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket>	dataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(dataPackets, timecode);
						if (dataPackets.size() > 0)
						{
							AMFPacket p = dataPackets.get(0);
							if (p != null)
							{
								metaDataPacket = p;  // capture packet for chunk writing
							}
						}
					}					
				}
				
				// If the stream isn't started yet, record the published codec ids.
				if (!started)
				{
					if (videoCodecId == -1)
					{
						videoCodec = stream.getPublishVideoCodecId();
						if (videoCodec != -1)
						{
							videoCodecId = videoCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence("", 46 - -48) + getStreamPath(stream) + FileChunk.concat(618 / 96, "") + FLVUtils.videoCodecToString(videoCodec));
						}	
					}
					if (audioCodecId == -1)
					{
						audioCodec = stream.getPublishAudioCodecId();
						if (audioCodec != -1)
						{
							audioCodecId = audioCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence("", 272 / 85) + getStreamPath(stream) + FileChunk.concat(11 * 61, "") + FLVUtils.audioCodecToString(audioCodec));
						}
					}					
				}

				// Determine codec type and codec-config / keyframe status from FLV headers
				if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					
					if (isCodecConfig)
					{
						switch (videoCodecId)
						{
							case 7:
								// Decode AVCC codec config from the packet (skip 5-byte header)
								H264CodecConfigInfo avcC = (packet.getSize() > 5) ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (avcC != null)
								{
									// Extract codec-specific config bytes (msdc)
									byte[] msdc = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, msdc, 0, msdc.length);
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(avcC.levelIDC);
									videoCodecInfo.setVideoProfile(avcC.profileIDC);
									videoCodecInfo.setVideoWidth(avcC.width);
									videoCodecInfo.setVideoHeight(avcC.height);
									videoCodecInfo.setDisplayWidth(avcC.displayWidth);
									videoCodecInfo.setDisplayHeight(avcC.displayHeight);
									videoCodecInfo.setFrameRate(avcC.frameRate);
									videoCodecInfo.setCodecConfig(msdc);
									if (needVideoCodecConfig)
									{
										needVideoCodecConfig = false;
									}
								}
								break;
		
							default:
								break;
						}
					}

					// Ensure we don't emit frames until first key frame if required
					if (awaitingFirstKeyFrame)
					{
						if (isKeyFrame)
						{
							awaitingFirstKeyFrame = false;
						}
						else
						{
							process = false;
						}
					}

				}
				else if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

					if (isCodecConfig)
					{
						if (audioCodec == 10)
						{
							// decode AAC codec config (AudioSpecificConfig) from packet
							aacFrame = (packet.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if (aacFrame != null)
							{
								// extract audio config bytes and populate codec info
								byte[] esds = new byte[packet.getSize()-2];
								System.arraycopy(packet.getData(), 2, esds, 0, esds.length);
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(esds);

								if (needAudioCodecConfig)
								{
									needAudioCodecConfig = false;
								}
							}
						}
					}

			        // if we have an MP3 get the header data - skip first byte
			        if (audioCodec == 2 && audioCodecInfo == null && packet.getSize() >= 5)
			        {
			        	byte[] header = new byte[4];
			        	MP3HeaderData hd = new MP3HeaderData();
			        	System.arraycopy(packet.getData(), 1, header, 0, 4);
		                int headerS = MP3BufferedDecoder.syncHeader((byte)0, header, hd);
		                if (headerS != 0)
		                {
		                	MP3BufferedDecoder.decodeHeader(headerS, 0, hd);
		                	
							int channels = 2;
							switch (hd.h_mode)
							{
								case 0:	// stereo
									channels = 2;
									break;
								case 1:	// joint stereo
									channels = 2;
									break;
								case 2:	// dual channel
									channels = 2;
									break;
								case 3:	// single channel
									channels = 1;
									break;
							}
		                	
		                	audioCodecInfo = new MediaCodecInfoAudio();
		                	audioCodecInfo.setCodecId(2);
		                	audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(hd.h_layer));
		                	audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hd));
		                	audioCodecInfo.setAudioChannels(channels);
		                	audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hd));

		                	if (needAudioCodecConfig)
		                	{
		                		String codecsStr = audioCodecInfo.toCodecsStr();
		                		if (audioCodecInfo.getAudioObjectType() != 34)
		                			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.concat(54 + 48, "") + getStreamPath(stream) + Base64.subSequence("", 1490 / 239) + codecsStr + Base64.subSequence("", 1442 / 252));
			                	needAudioCodecConfig = false;
		                	}
		                }
			        }
					
				}
				else if (packetType != IVHost.CONTENTTYPE_DATA)
				{
					// not audio/video/data handled by this method
					process = false;
				}

				if (process)
				{
					if (packetType == IVHost.CONTENTTYPE_VIDEO)
					{
						// For video, ensure timecodes are non-decreasing (drop out-of-order packets)
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.concat(38 - -5, "") + getStreamPath(stream) + FileChunk.concat(3 * 13, "") + timecode + "" + lastVideoTimecode);
								videoDropWarned = false;
							}
							videoDropCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							videoDropCount = 0;
							if (process)
							{
								// Wrap the amf packet reference in a holder with codec metadata
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, IVHost.CONTENTTYPE_VIDEO, videoCodec, isCodecConfig, timecode);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (packetType == IVHost.CONTENTTYPE_AUDIO)
					{
						// Audio handling: also ensure non-decreasing timecodes
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.concat(4 + 24, "") + getStreamPath(stream) + Base64.subSequence("", 96 + 126) + timecode + "" + lastAudioTimecode);
								audioDropWarned = false;
							}
							audioDropCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							audioDropCount = 0;
							long tc = timecode * 90L;
							
							if (!isCodecConfig)
							{
								if (audioCodec == 10)
								{
									if (aacFrame != null)
									{
										if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
					                    {
											// if the sample rate is the same then try to calculate the timecode assuming no dropped packets 
											long t = audioSampleTimecode + aacFrame.getSampleCount();
											
											// timecode in milliseconds
											long approxTimecode = Math.round(t * 1000.0 / audioSampleRate);
											int sampleChange = (int)Math.abs(approxTimecode - timecode);

											if (debugAACTimecodes)
												System.out.println(FileChunk.concat(-65 - -56, "") + sampleChange + Base64.subSequence("", 912 / 220) + approxTimecode + "" + timecode + "" +  audioSampleRate);
											
											if (sampleChange <= 1) //ms, should be almost the same if not it's better to use the original timecode.
											{
												tc = Math.round(t * 90000.0 / audioSampleRate);
						                        audioSampleTimecode = t;
											}
											else
											{
												// the calculated value differs from the packet timecode, so reset it here
												audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
												
												if (debugAACTimecodes)
													System.out.println(Base64.subSequence("", 547 / 97) + audioSampleTimecode);
											}
					                    }
					                    else
					                    {
											audioSampleRate = aacFrame.getSampleRate();
											audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
					                    }
									}
								}
							}
							
							if (process)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, IVHost.CONTENTTYPE_AUDIO, audioCodec, isCodecConfig, timecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (packetType == IVHost.CONTENTTYPE_DATA)
					{
						// Data packets: keep if timecode valid
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							
							if (process)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, IVHost.CONTENTTYPE_DATA, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.concat(883 / 184, "") + e.toString());
			e.printStackTrace();
		}
		
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.subSequence("", 26 + 24) + getStreamPath(stream) + FileChunk.concat(974 / 248, "")+audioDropCount+""+videoDropCount+Base64.subSequence("", 340 / 96));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}
    
	/**
	 * Top-level holder handler: queues the holder when required and processes
	 * the pending queue when a flush is requested.
	 *
	 * @param holder parsed packet wrapper
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult holderResult = handleHolderInternal(holder, false, pendingHolders.size());
			if (holderResult.queueHolder)
				pendingHolders.add(holder);
			
			if (holderResult.flushQueue)
			{
				List<SanJosePacketHolder> saveHolders = new ArrayList<SanJosePacketHolder>();
				for(SanJosePacketHolder holder2 : pendingHolders)
				{
					holderResult = handleHolderInternal(holder2, true, 0);
					if (holderResult.queueHolder)
						saveHolders.add(holder2);
				}
				pendingHolders.clear();
				pendingHolders = saveHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 874 / 142) + e.toString());
			e.printStackTrace();
		}
	}

	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean flushQueue = false;
	}
	
	/**
	 * Core holder processing logic. This method:
	 *  - waits for codecs or threshold before starting the stream
	 *  - decides when to break chunks based on keyframes and duration targets
	 *  - creates chunk start/end and writes codec-config packets to chunks
	 *
	 * @param holder the packet holder to process
	 * @param isFlushing whether this call is part of a flush of pending holders
	 * @param queueLen the current queue length used to make threshold decisions
	 * @return HandlerHolderResult indicating whether to queue the holder and/or flush
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean isFlushing, int queueLen)
	{
		HandlerHolderResult holderResult = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long endTimecode = timecode + holder.getDuration();

		boolean saveHolder = false;
		
        long chunkTCOffset = 0;
        long durCheckTimecode = timecode;

        if (holder.getType() == IVHost.CONTENTTYPE_VIDEO && holder.getPacket() != null)
        {
    		chunkTCOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
        }
        
        // Optionally add the video timecode offset to the timecode used for chunk duration checks
        if (chunkBreakOnPTS)
        	durCheckTimecode += chunkTCOffset;
        
		// The required codec configuration has now been found for audio and/or video
		// or the wait time for missing codec configuration has been exceeded
		if (!started)
		{
			if (firstTimecode == -1)
				firstTimecode = timecode;
			
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				started = true;
				holderResult.queueHolder = true;
				holderResult.flushQueue = true;
				saveHolder = true;
			}
			else
			{
				if (queueLen > maxSaveHolderSize || ((timecode - firstTimecode) > waitForCodecTime))
				{
					holderResult.queueHolder = true;
					holderResult.flushQueue = true;
					saveHolder = true;
					started = true;
				}
				else
				{
					holderResult.queueHolder = true;
					saveHolder = true;
				}
			}
			if (saveHolder)
				return holderResult;
		}
		
        /**
         * The following code determines whether to break a chunk or not based on the holder
         * codec and input timecode. This logic must correctly handle video-only, audio-only
         * and combined audio/video streams.
         */
        
		// finish a pending chunk and reset the per-chunk state
		if (chunkEndPending)
		{
			endChunk(timecode);
			lastAudioEndTimecode = -1;
			keyChunkTimecode = -1;
			currentChunkStart = -1;
			chunkVideoStart = -1;
			nextChunkBoundary = -1;
			chunkBreakRequested = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoWritten = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoWritten = false;			
			metaDataWritten = false;
			keyCountInChunk = 0;
			chunkEndPending = false;
		}
		
		// remember the start of the current chunk
		if (currentChunkStart == -1)
		{
			currentChunkStart = timecode;
		}
		
		boolean endChunk = false;
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean isKey = false;
			if (holder.getType() == IVHost.CONTENTTYPE_VIDEO)
			{
				if (chunkBreakRequested)
				{
					saveHolder = true;
					isKey = holder.isKey();
				}
				else if (holder.isKey())
				{
					// don't break chunk on duration if not complete codec info
					boolean codecChanged = false;
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
							codecChanged = true;
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = videoCodecInfo;
					}

					if (resetPending)
					{
						codecChanged = true;
						resetPending = false;
					}

					keyCountInChunk++;
					if (chunkVideoStart < 0)
					{
						chunkVideoStart = durCheckTimecode;
						nextChunkBoundary = ((durCheckTimecode/chunkDurationTarget)+1)*chunkDurationTarget;
					}
					
					if (codecChanged || keyCountInChunk > maxChunkKeyCount || timecode < currentChunkStart || durCheckTimecode >= nextChunkBoundary)
					{
						keyChunkTimecode = timecode;
						chunkBreakRequested = true;
						saveHolder = true;
					}
				}
			}
			else if (holder.getType() == IVHost.CONTENTTYPE_AUDIO)
			{
				if (chunkAudioCodecInfo == null)
				{
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				
				lastAudioEndTimecode = endTimecode;
			}

			if (chunkBreakRequested && (queueLen > maxSaveHolderSize || (isKey || lastAudioEndTimecode >= keyChunkTimecode)))
			{
				endChunk = true;
				if (holder.getType() == IVHost.CONTENTTYPE_AUDIO)
					saveHolder = true;
			}

		}
		// video only stream
		else if (videoCodecId != -1)
		{
			if (holder.isKey())
			{
				// don't break chunk on duration if not complete codec info
				boolean codecChanged = false;
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
						codecChanged = true;
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}

				if (resetPending)
				{
					codecChanged = true;
					resetPending = false;
				}

				keyCountInChunk++;
				if (chunkVideoStart < 0)
				{
					chunkVideoStart = durCheckTimecode;
					nextChunkBoundary = ((durCheckTimecode/chunkDurationTarget)+1)*chunkDurationTarget;
				}
				
				if (codecChanged || keyCountInChunk > maxChunkKeyCount || timecode < currentChunkStart || durCheckTimecode >= nextChunkBoundary)
				{
					keyChunkTimecode = timecode;
					chunkBreakRequested = true;
					saveHolder = true;
					endChunk = true;
				}
			}
		}
		// audio only stream
		else
		{
			boolean codecChanged = false;
			if (resetPending)
			{
				codecChanged = true;
				resetPending = false;
			}

			if (codecChanged || queueLen > maxSaveHolderSize || (endTimecode < currentChunkStart || (endTimecode - currentChunkStart) >= chunkDurationTarget))
			{
				endChunk = true;
			}
		}

		
		/**
		 *  This code handles starting and ending the chunks as needed.
		 */
		if (!saveHolder)
		{
			if (!chunkStarted)
			{
				startChunk(currentChunkStart);
				chunkStarted = true;
			}
			
			if (!metaDataWritten)
			{
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, IVHost.CONTENTTYPE_DATA, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataWritten = true;
				}
			}
			
			if (holder.getType() == IVHost.CONTENTTYPE_AUDIO && chunkAudioCodecInfo == null)
			{
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			if (chunkAudioCodecInfo != null && !audioCodecInfoWritten)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoWritten = true;
			}
			if (chunkVideoCodecInfo != null && !videoCodecInfoWritten)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoWritten = true;
			}
						
			boolean addHolder = true;
			switch(holder.getType())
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
				writeToChunk(holder);
		}
		
		// always break on an end chunk marker
		if (endChunk)
		{
			if (!chunkStarted)
			{
				System.out.println(FileChunk.concat(67 - 38, ""));	
			}
			if (chunkStarted)
			{
				chunkEndPending = true;					
				chunkStarted = false;
			}
			holderResult.flushQueue = true;
		}
				
		holderResult.queueHolder = saveHolder;
		
		return holderResult;
	}
	
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkNumber, videoCodecId, audioCodecId, timecode);
		audioPacketsInChunk = 0;		
		videoPacketsInChunk = 0;		
		dataPacketsInChunk = 0;		
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		audioPacketsInChunk = 0;		
		videoPacketsInChunk = 0;		
		dataPacketsInChunk = 0;		
	}

	private final void writeToChunk(SanJosePacketHolder holder)
	{
		int packetType = holder.getType();

		// check if codec info and data chunks are needed - if this is the first packet
		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();

			// handle video codec info
			if (packetType == IVHost.CONTENTTYPE_VIDEO && videoPacketsInChunk == 0)
			{
				if(holder.getCodec() ==  7)
				{
					MediaCodecInfoVideo chunkVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (chunkVideoCodecInfo != null)
					{
						// create codec info packet
						byte[] msdc = chunkVideoCodecInfo.getCodecConfig();
						if (msdc != null)
						{
							byte[] vbody = new byte[msdc.length+5];
							vbody[0] = 23;	// AVC key frame
							vbody[1] = 0;	// AVC sequence header
							System.arraycopy(msdc, 0, vbody, 5, msdc.length);
							AMFPacket videoInitPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, vbody.length);		
							videoInitPacket.setAbsTimecode(timecode);
							videoInitPacket.addData(vbody, 0, vbody.length);
							
							SanJosePacketHolder videoInitChunk = new SanJosePacketHolder(videoInitPacket, IVHost.CONTENTTYPE_VIDEO, 7, false, timecode);
							chunkWriter.addToChunk(videoInitChunk);
						}
					}					
				}
			}
			
			// handle audio codec info
			if (packetType == IVHost.CONTENTTYPE_AUDIO && audioPacketsInChunk == 0)
			{
				if(holder.getCodec() ==  10)
				{
					MediaCodecInfoAudio chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
					if (chunkAudioCodecInfo != null)
					{
						// create codec info packet
						byte[] mpgd = chunkAudioCodecInfo.getCodecConfig();
						if (mpgd != null)
						{
							byte[] abody = new byte[mpgd.length+2];
							abody[0] = (byte)0xAF;	// sound structure bits for AAC
							abody[1] = 0;			// config flag;
							System.arraycopy(mpgd, 0, abody, 2, mpgd.length);
							AMFPacket audioInitPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, abody.length);
							audioInitPacket.setAbsTimecode(timecode);
							audioInitPacket.addData(abody, 0, abody.length);
							
							SanJosePacketHolder audioInitChunk = new SanJosePacketHolder(audioInitPacket, IVHost.CONTENTTYPE_AUDIO, 10, false, timecode);
							chunkWriter.addToChunk(audioInitChunk);
						}
					}					
				}
			}
			
			chunkWriter.addToChunk(holder);
		}

		// increment counters
		if (packetType == IVHost.CONTENTTYPE_VIDEO)
			videoPacketsInChunk++;
		else if (packetType == IVHost.CONTENTTYPE_AUDIO)
			audioPacketsInChunk++;
		else
			dataPacketsInChunk++;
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

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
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
}
