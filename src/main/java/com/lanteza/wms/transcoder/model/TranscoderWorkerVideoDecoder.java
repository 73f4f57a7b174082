/*
 * Decodes a live stream's video packets with a native decoder and hands each decoded picture to
 * the session's scaler worker, while pass-through encoders receive copies of the raw packets.
 * handlePacket queues packets into shared session video state under the session video lock and
 * wakes the worker. run pops one packet at a time, applies key-frame filtering and calls
 * decodePacket outside the lock. The first codec config packet creates and configures the native
 * decoder when encoders exist, allocates encoder buffers and sets up every encoder; ordinary
 * frames are dropped until those steps are done. A FIFO of frame records pairs each decoded
 * picture with the timecode and frame type of the packet submitted for it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;

	/**
	 * Cleared only after a codec config packet arrives while at least one encoder exists; while
	 * true, every ordinary frame is returned undecoded, so with zero encoders no frame is ever
	 * decoded.
	 */
	private boolean decoderCreatePending = true;
	/**
	 * Cleared once encoder setup has run after the first codec config packet that the native
	 * decoder accepted.
	 */
	private boolean encoderSetupPending = true;

	/**
	 * One record is appended per frame submitted to the native decoder and the head is removed per
	 * picture returned, so pictures are matched to packets purely by submission order.
	 */
	private List<TranscoderDecodedFrame> decodedFrames = new ArrayList<TranscoderDecodedFrame>();

	/**
	 * Runs super.init before the lines that read this.transcodingSession. The lock is replaced
	 * with the session video lock, so this worker, the session video queue and callers of
	 * handlePacket all synchronize on one object.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = this.sessionVideo.getLock();
		
		this.streamSource = streamSource;
		this.videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
	}

	/**
	 * Buffer sets are created for the encoder's total frame count, then one native buffer is added
	 * per encoder frame size. A nonzero result from the set creation stops before any buffer is
	 * added.
	 */
	public void allocateEncoderBuffers(long decodeDisplayWidth, long decodeDisplayHeight)
	{
		long rc = 0;
		try
		{
			rc = this.nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.subSequence("", 49 - -60) + e.toString());
		}
		
		if (rc != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(73 + 119, "") + this.sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			for(TranscoderVideoFrameSizeHolder frameSizeHolder : this.sessionVideo.getEncoderFrameSizes())
			{
				// The actual size is derived from the decoded display size, so this must run after
				// the codec config gives width and height.
				frameSizeHolder.calculateActualSize(decodeDisplayWidth, decodeDisplayHeight);
				
				TranscoderLongByReference bufferIndex = new TranscoderLongByReference();
				// Starts at -1 so a native call that throws or never writes the index still counts
				// as a failure below: rc may still be 0 from the earlier call, but the index check
				// catches it.
				bufferIndex.value = -1;
				
				TranscoderVideoFrameSize videoFrameSize = frameSizeHolder.getVideoFrameSize();
				
				try
				{
					rc = this.nativeSession.videoEncoderBufferAdd(nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), bufferIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(17 * 31, "") + frameSizeHolder.toString() + FileChunk.concat(745 / 109, "") + e.toString());
				}
				
				// On failure the holder's frame index is left unset and the loop continues with
				// the next size.
				if (rc != 0 || bufferIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -37 - -53) + frameSizeHolder.toString() + FileChunk.concat(846 / 134, ""));
				}
				else
					frameSizeHolder.setFrameIndex(bufferIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(98 - 17, "") + e.toString());
		}
	}
	
	/**
	 * Each native step's nonzero result is only logged and the next step still runs; an exception
	 * skips all remaining steps, including the codec info log.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			long rc = 0;
			
			// The implementation is chosen per codec id by the transcoder, and the source fourcc
			// is passed with it.
			rc = this.nativeSession.videoDecoderCreate(nativeObj, codecId, this.liveStreamTranscoder.getDecoderVideoImplementation(codecId),streamSource.getFourcc());
			doNativeLogging();
            if (rc != 0)
            {
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 399 / 125) + rc);
            }
            
            rc = this.nativeSession.videoDecoderSetGPUID(nativeObj, this.streamSource.getGPUID());
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(363 / 84, "") + rc);
			}
			
            Map parameters = this.streamSource.getEncodingParameters();
            if(parameters != null && parameters.size() > 0)
            {
            	// Parameters resolve against implementation 0, the same value used for the logging
            	// list below.
            	List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(parameters, 0);
            	if(parameterList != null && parameterList.size() > 0)
            	{
            		TranscoderNativeParameterValue[] parameterArray = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
                    rc = this.nativeSession.videoDecoderSetParameterValues(nativeObj, parameterArray);
        			doNativeLogging();
                    if (rc != 0)
                    {
            			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 79 + 66) + rc);
                    }
            	}
            }

            if(this.streamSource.isLogDecodingParameters())
            {
            	List<TranscoderNativeParameterHolder> parameterList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
            	if(parameterList != null && parameterList.size() > 0)
            	{
            		// The list holds holders while the array is typed as parameter values; the
            		// loop casts each element back to read its description and value as filled by
            		// the native call.
            		TranscoderNativeParameterValue[] parameterArray = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
                    rc = this.nativeSession.videoDecoderGetParameterValues(nativeObj, parameterArray);
        			doNativeLogging();
        			if (rc != 0)
        			{
        				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(116 + 113, "") + rc);
        			}
        			else
        			{
        				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
        				logger.info(FileChunk.concat(210 / 32, ""));
        				for(TranscoderNativeParameterValue p : parameterArray)
        				{
        					TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)p;
        					logger.info(FileChunk.concat(20 - 50, "") + holder.dataTypeToString() + Base64.subSequence("", 47 * 21) + holder.getDescription());
        					logger.info(holder.getGroupName() + "" + holder.getVariableName() + FileChunk.concat(37 * 9, "") + holder.valueToString());
        				}
        			}
            	}
            }
            
			rc = this.nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
            if (rc != 0)
            {
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 38 - 33) + rc);
            }
			
            // Decoder buffers are sized by the decoder total frame count, which decodePacket also
            // uses as the modulus when picking a decode slot.
            rc = this.nativeSession.videoDecoderBuffersCreate(nativeObj, this.sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
            if (rc != 0)
            {
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 36 + 47) + rc);
            }
            
            MediaCodecInfoVideo codecInfo = this.sessionVideo.getCodecInfo();
            
            StringBuffer infoStr = new StringBuffer();
			if (codecInfo != null)
			{
				infoStr.append(Base64.subSequence("", 57 * 49) + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + FileChunk.concat(27 + 36, ""));
				// In FLV, codec id 7 is AVC, so H.264 profile and level are printed as names;
				// other codecs print the raw numbers.
				infoStr.append(Base64.subSequence("", 87 + 3) + (codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile()+"") + Base64.subSequence("", 115 + 116));
				infoStr.append(FileChunk.concat(29 - -47, "") + (codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel()+"") + FileChunk.concat(1536 / 254, ""));
				infoStr.append(FileChunk.concat(29 * 3, "") + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight() + Base64.subSequence("", 25 * 51));
				infoStr.append(Base64.subSequence("", 56 + 41) + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + Base64.subSequence("", 12 - -60));
				infoStr.append(FileChunk.concat(-63 - -37, "") + codecInfo.getFrameRate());
			}

			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + infoStr.toString() + "", null, FileChunk.concat(1092 / 196, ""), "", 200, this.liveStreamTranscoder.getStreamName());
			
			this.streamSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
			logger.error(FileChunk.concat(61 * 23, "") + e.toString());
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		// An inactive worker reports no work even when packets are queued.
		synchronized(this.lock)
		{
			if (this.active == false)
				return false;
			
			return sessionVideo.isDecoderWorkWaiting();
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(this.lock)
		{
			// Packets are queued even while the worker is inactive; run decides whether to use
			// them.
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			this.runIfNeeded();
		}
	}
	
	/**
	 * Advances the session's decoder frame counter, then calls runIfNeeded under the same lock, as
	 * handlePacket does, so the worker can resume.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(this.lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			this.runIfNeeded();
		}
	}
	
	/**
	 * Each pass picks what to decode under the lock, then decodes outside it. While a packet is
	 * still in process, packet stays null and processPacket stays true, so decodePacket is called
	 * with null only to drain more output from the decoder. The loop stops when inactive, when the
	 * cycle cap is passed, when no decode frame is free or when the queue is empty.
	 */
	public void run()
	{
		int cycleCount = 0;
		long lastFrame = -1;
		
		while(true)
		{
			try
			{
				AMFPacket packet = null;
				long nextDecodeFrame = -1;
				boolean processPacket = true;
				synchronized(this.lock)
				{
					boolean doStop = false;
					// The cap is checked before the increment, so with maxCycleCount 10 a run
					// makes 11 decodePacket calls and stops on the 12th pass.
					if (!this.active || cycleCount > this.maxCycleCount)
					{
						doStop = true;
					}
					else
					{
						nextDecodeFrame = sessionVideo.getDecoderNextFrame();
						if(nextDecodeFrame < 0)
						{
							doStop = true;
						}
						else
						{
							if (sessionVideo.isPacketInProcess() == false)
							{
								// take the next packet to decode
								TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
								if (packetHolder == null)
								{
									doStop = true;
								}
								else
								{
									packet = packetHolder.packet;
		
									processPacket = true;
									
									// Codec config packets skip all filtering so decoder and
									// encoder setup always see them.
									if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
									{
						    			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						    			boolean lastFrameWasKeyframe = sessionVideo.isLastDecodeKeyFrame();
										int decoderFilter = sessionVideo.getDecoderFilter();
										// filter 255 drops everything, filter 1 drops frames unless this or the last decoded frame is a key frame
										if ((decoderFilter == 255) || 
												(decoderFilter == 1 && !isKeyFrame && !lastFrameWasKeyframe))
										{
											processPacket = false;
										}
										else if (sessionVideo.isWaitForKeyFrame())
							        	{
											// Once a key frame passes, the wait flag is cleared
											// and later frames flow normally.
											if (!isKeyFrame)
												processPacket = false;
											else
												sessionVideo.setWaitForKeyFrame(false);
							        	}
									}
								}
							}
							
							if (!doStop && processPacket)
								cycleCount++;
						}
					}
					
					if (doStop)
					{
						// isRunning is cleared while the lock is still held, before runIfNeeded,
						// so that call sees this run as finished.
						this.isRunning = false;
						this.runIfNeeded();
						break;
					}
				}
	
				// Native decoding runs outside the lock so handlePacket and incDecoderCurrentFrame
				// are not blocked during it.
				if (processPacket)
					decodePacket(packet, nextDecodeFrame);
			}
			catch (Exception e)
			{
				// The loop keeps going after an exception; cycleCount was already counted, so the
				// cap still ends the run.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence("", 54 - -8) + e.toString());
			}
		}
	}

	/**
	 * For a non-null packet, this distributes pass-through copies, handles codec config or submits
	 * a frame, then drains decoder output; a null packet only drains. Non-video, too-short, config
	 * and pre-setup packets return before the drain loop.
	 */
	private final void decodePacket(AMFPacket packet, long nextDecodeFrame)
	{
		try
		{
			long rc = 0;

			long totalDecoderFrames = sessionVideo.getDecoderTotalFrames();

			if (packet != null)
			{
				if (packet.getType() != IVHost.CONTENTTYPE_VIDEO)
					return;

				boolean omitDecoding = false;
				if (sessionVideo.getPassThroughCount() > 0)
				{
					int disabledEncoderCount = 0;

					// send a copy of the packet to each pass through encoder and count the others
					List<TranscoderWorkerVideoEncoder> encoderWorkers = this.transcodingSession.getVideoEncoderWorkers();
					for (TranscoderWorkerVideoEncoder encoderWorker : encoderWorkers)
					{
						if (encoderWorker.isPassThrough())
							encoderWorker.addPassThroughPacket(packet);
						else
							disabledEncoderCount++;
					}

					// When every encoder is pass-through, the frame is counted as sent and all
					// encoder frames are marked done without decoding; codec config is still
					// handled below.
					if (disabledEncoderCount == 0)
					{
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						
						omitDecoding = true;
					}
				}

				boolean codecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);

				// Only ordinary frames set the flag that decoder filter 1 in run reads.
				if (!codecConfig)
					sessionVideo.setLastDecodeKeyFrame(keyFrame);

				byte[] videoData = packet.getData();
				int videoSize = packet.getSize();
				// The FLV video tag header is 5 bytes (frame type and codec, AVC packet type,
				// 3-byte composition time), so a size of 5 or less has no payload; the payload
				// starts at offset 5 with length size minus 5.
				if (videoSize <= 5)
					return;

				long packetTimecode = packet.getAbsTimecode();
				long compositionTime = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = FLVUtils.getFrameType(videoData[0]);
				int videoCodec = FLVUtils.getVideoCodec(videoData[0]);
				// The presentation time adds the composition offset, e.g. absolute timecode 1000
				// plus offset 66 gives 1066.
				long videoTimecode = packetTimecode + compositionTime;

				if (codecConfig)
				{
					int width = 0;
					int height = 0;
					double frameRate = 0.0;
					
					
					// Any other codec id, or an unparsable config, leaves width, height and frame
					// rate at 0.
					switch(videoCodec)
					{
						case IVHost.CODEC_VIDEO_MPEG4:
						{
							MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(videoData, 5, videoData.length-5);
							if (info != null)
							{
								System.out.println(Base64.subSequence("", 56 + 35) + info.toString());
								sessionVideo.setDecoderConfigInfo(info);
								
								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								
								byte config[] = new byte[videoData.length-5];
								System.arraycopy(videoData, 5, config, 0, config.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(info.level);
								codecInfo.setVideoProfile(info.profile);
								
								codecInfo.setVideoWidth(info.frameWidth);
								codecInfo.setVideoHeight(info.frameHeight);
								codecInfo.setDisplayWidth(info.displayWidth);
								codecInfo.setDisplayHeight(info.displayHeight);

								codecInfo.setFrameRate(info.frameRate);
								codecInfo.setCodecConfig(config);
								
								width = info.displayWidth;
								height = info.displayHeight;

								frameRate = info.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;
						case IVHost.CODEC_VIDEO_MPEG2:
						{
							MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(videoData, 5, videoData.length-5);
							if (info != null)
							{
								sessionVideo.setDecoderConfigInfo(info);
								
								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								
								byte config[] = new byte[videoData.length-5];
								System.arraycopy(videoData, 5, config, 0, config.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(info.level);
								codecInfo.setVideoProfile(info.profile);
								
								codecInfo.setVideoWidth(info.frameWidth);
								codecInfo.setVideoHeight(info.frameHeight);
								codecInfo.setDisplayWidth(info.displayWidth);
								codecInfo.setDisplayHeight(info.displayHeight);

								codecInfo.setFrameRate(info.frameRate);
								codecInfo.setCodecConfig(config);
								
								width = info.displayWidth;
								height = info.displayHeight;

								frameRate = info.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;
						case IVHost.CODEC_VIDEO_H264:
						{
							H264CodecConfigInfo info = H264Utils.decodeAVCC(videoData, 5);
							if (info != null)
							{
								sessionVideo.setDecoderConfigInfo(info);
								
								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								
								byte config[] = new byte[videoData.length-5];
								System.arraycopy(videoData, 5, config, 0, config.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(info.levelIDC);
								codecInfo.setVideoProfile(info.profileIDC);
								
								codecInfo.setVideoWidth(info.width);
								codecInfo.setVideoHeight(info.height);
								codecInfo.setDisplayWidth(info.displayWidth);
								codecInfo.setDisplayHeight(info.displayHeight);

								codecInfo.setFrameRate(info.frameRate);
								codecInfo.setCodecConfig(config);
								
								width = info.displayWidth;
								height = info.displayHeight;

								frameRate = info.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;
					}
					
					// A missing rate falls back to the source stream rate.
					if(frameRate <= 0)
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(53 - -10, "") + this.liveStreamTranscoder.getContextStr() + Base64.subSequence("", 548 / 90) + frameRate);
					}
					
					double sourceStreamMaxFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A rate above a positive maximum is also replaced, e.g. maximum 60 and config
					// rate 120 give the source stream rate.
					if(sourceStreamMaxFrameRate > 0 && frameRate > this.liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 51 + 98) + this.liveStreamTranscoder.getContextStr() + Base64.subSequence("", 32 + 66) + sourceStreamMaxFrameRate + FileChunk.concat(55 - -42, "") + frameRate);
					}

					if (sessionVideo.getEncoderCount() > 0)
					{
						if(this.decoderCreatePending)
						{
							createDecoder(videoCodec);
							
							// Buffers are allocated only when the config gave a positive display
							// size.
							if(width > 0 && height > 0)
								allocateEncoderBuffers(width, height);
							
							decoderCreatePending = false;
						}

						// Every codec config packet is sent to the native decoder, not just the
						// first. A failure returns before encoder setup, so encoderSetupPending
						// stays true and frames keep being dropped until a later config succeeds.
						rc = this.nativeSession.videoDecoderDecodeCodecConfig(nativeObj, videoData, 5L, videoSize-5);
						doNativeLogging();
						if (rc != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 1164 / 188) + rc);
							return;
						}
					}
					
					if(this.encoderSetupPending)
					{
						List<TranscoderWorkerVideoEncoder> encoderWorkers = this.transcodingSession.getVideoEncoderWorkers();
						for(TranscoderWorkerVideoEncoder encoderWorker : encoderWorkers)
						{
							// Encoders are set up once, with whatever size and rate the config
							// gave, which may be 0 for an unparsed codec.
							encoderWorker.setSourceVideoParams(width, height, frameRate);
					
							encoderWorker.setupEncoder();
						}
						encoderSetupPending = false;
					}
				}

				if ( omitDecoding || (codecConfig || decoderCreatePending || encoderSetupPending) )
					return;

				sessionVideo.notifyOnBeforeDecodeFrame(this.streamSource, frameCount);

				// queue the decoded frame so I can match it with the metadata
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = videoTimecode;
				decodedFrame.frameType = frameType;
				decodedFrames.add(decodedFrame);

				// The record is queued before this call so its position matches the order in which
				// the decoder returns pictures.
				this.nativeSession.videoDecoderAddFrame(nativeObj, videoData, 5L, videoSize-5, videoTimecode, frameType);
				doNativeLogging();

				// While set, run takes no new packet and instead calls here with null until the
				// decoder reports the input consumed.
				sessionVideo.setPacketInProcess(true);

				sessionVideo.notifyOnAfterDecodeFrame(this.streamSource, frameCount);

				frameCount++;
			}

			TranscoderLongByReference inStatus = new TranscoderLongByReference();

			boolean done = false;
			while (!done)
			{
				inStatus.value = 0;
				// The decode slot wraps around the decoder buffers, e.g. next frame 13 with 8
				// buffers uses slot 5.
				rc = this.nativeSession.videoDecoderDecode(nativeObj, nextDecodeFrame % totalDecoderFrames, inStatus);
				doNativeLogging();

				TranscoderDecodedFrame decodedFrame = null;

				// status bit 0x1: the input packet has been consumed; a failed call gives it up
				if (rc != 0 || (inStatus.value & 1) == 1)
				{
					// A failed call also releases the packet, so run can pop the next one instead
					// of draining forever.
					sessionVideo.setPacketInProcess(false);

					done = true;
				}

				// status bits 0x2 and 0x4: a decoded picture is available
				if ((inStatus.value & 2) == 2 && (inStatus.value & 4) == 4)
				{
					// With no pending record the picture is neither counted nor forwarded.
					if (decodedFrames.size() > 0)
						decodedFrame = decodedFrames.remove(0);

					boolean statusBit8 = (inStatus.value & 8) == 8;

					synchronized(this.lock)
					{
						if (decodedFrame != null)
						{
							sessionVideo.incDecoderSentFrames();
														
							if(videoScalerWorker != null)
							{
								// The unwrapped frame counter goes with the picture so the scaler
								// knows which decoder frame holds it.
								decodedFrame.decoderNextFrame = nextDecodeFrame;
								videoScalerWorker.addDecodedFrame(decodedFrame);
							}
						}

						// At most one picture is taken per call; any further output is drained on
						// later calls with a null packet while the packet is still in process.
						done = true;
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(82 + 66, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
