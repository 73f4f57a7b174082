/*
 * Encodes one video destination of a live transcode and forwards its output. Decoded frames and
 * pass-through packets are queued through addEncoderFrame and addPassThroughPacket under the
 * session video lock, and run drains that queue in bounded batches. For each decoded frame, run
 * applies the skip and key-frame rules, hands the frame's buffer slot to the native encoder and
 * collects the encoded packets. It sends a codec config first when the destination asks for one,
 * then each packet with a five-byte FLV-style video header, either through the session packet
 * sorter or straight to the destination publisher. init has to come first; setupEncoder then
 * creates and configures the native encoder whose handle run uses.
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{	
    private String destinationName = null;
	private TranscoderStreamDestinationVideo destinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
    private TranscoderWorkerVideoScaler scaler = null;
	
	/**
	 * Index of this destination's frame size among the session's encoder frame sizes. It stays -1
	 * until setupEncoder finds a holder, and run passes it to the native buffer calls.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Written only when videoEncoderAdd returns 0; -1 means no native encoder was created for this
	 * destination.
	 */
	private long encoderHandle = -1;
	/**
	 * Always 0 in this class; passed unchanged as the flags argument of videoEncoderSetDefaults.
	 */
	private long defaultsFlags = 0;
	private long profileId = 0;
	/**
	 * Pending work, guarded by lock and consumed in FIFO order by run. Each holder carries a
	 * decoded frame or a pass-through packet, depending on which add method built it.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codec = -1;
	private int skipFrameCount = 0;
    private TranscoderSessionVideoEncode encode = null;

	/**
	 * Timecode of the last H.264 frame sent by sendH264Frame; -1 means no frame has been sent yet.
	 */
	private long lastTimecode = -1;
 
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * The default of 60 is replaced in init and is only consulted when
	 * keyFrameIntervalFollowSource is false.
	 */
	private int keyFrameInterval = 60;

    /**
     * Passed into every packet sorter holder this worker creates, so sorted packets for this
     * destination go back out through it.
     */
    private ITranscoderWorkerSorterSender sorterSender = null;
	
	public TranscoderWorkerVideoEncoder()
	{}

	/**
	 * Copies the destination's settings into fields and binds to the shared session objects. lock
	 * becomes the session video lock, so the add methods, run and setSourceVideoParams all
	 * serialize on it. Nearly every other method dereferences these fields, so this must run
	 * first.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destinationVideo)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = destinationVideo.getDestination().getName();
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
        this.sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		this.lock = sessionVideo.getLock();
		this.passThrough = destinationVideo.isPassThrough();
		this.disabled = destinationVideo.isDisable();
		
		// Only transcoding destinations register a frame size with the session. Pass-through and
		// disabled ones leave frameSize null, and setupEncoder skips them on the same test.
		if (!this.passThrough && !this.disabled)
		{
			this.frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(), destinationVideo.getFrameSizeHeight(), destinationVideo.getFrameSizeFitMode(), destinationVideo.getCrop(), destinationVideo.getSrcRect(), destinationVideo.getFourcc());
			this.sessionVideo.addEncoderFrameSize(frameSize);
		}

		this.destinationVideo = destinationVideo;
		this.scaler = this.transcodingSession.getVideoScalerWorker();
		// The configured profile is converted to the numeric id that videoEncoderSetDefaults
		// takes.
		this.profileId = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());
		this.codec = destinationVideo.getCodec();
		this.skipFrameCount = destinationVideo.getSkipFrameCount();
		this.encode = this.sessionVideo.getEncode(this.destinationName);
		
		this.keyFrameIntervalFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();

	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * Stores the decoder's output size and frame rate on the shared session. setupEncoder and
	 * sendVP8CodecConfig later read the frame rate from there, so it has to be set before they run
	 * for the value to take effect.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized(lock)
		{
			this.sessionVideo.setDecoderWidth(width);
			this.sessionVideo.setDecoderHeight(height);
			this.sessionVideo.setDecoderFrameRate(frameRate);
		}
	}
	
	/**
	 * Builds the native encoder as a chain: add the encoder, then set defaults, frame rate,
	 * bitrate, frame size, key-frame follow and GPU id, then the optional encoding parameters and
	 * parameter dump, then initialize. Each required step runs only if the previous native call
	 * returned 0. The first non-zero code is logged with the destination and codec, and the
	 * remaining steps are skipped.
	 */
	public void setupEncoder()
	{
		long nativeErr = 0;
		
		try
		{
			if (!destinationVideo.isPassThrough() && !destinationVideo.isDisable())
			{
				// The holder supplies the frame index used for native buffers and the actual width
				// and height that the encoder is configured with below.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(21 * 15, "")+(this.destinationName)+Base64.subSequence("", 1471 / 221) + frameSize.toString());

				}
				else
				{
					this.frameSizeIndex = frameSizeHolder.getFrameIndex();
					
					this.destinationVideo.setFrameSizeIndex(this.frameSizeIndex);
					// Crop takes precedence: when both crop and srcRect are set, only crop reaches
					// the native buffer. Entries are widened one by one to long because the native
					// calls take long arrays. Exactly four entries are read, so a shorter array
					// throws and lands in the catch at the end.
					int crop[] = destinationVideo.getCrop();
					int srcRect[] = destinationVideo.getSrcRect();
		
					if (crop != null)
					{
						long _crop[] = new long[4];
						for(int i=0; i<4; i++)
							_crop[i] = crop[i];
						nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, _crop);
					}
					else if (srcRect != null)
					{
						long _srcRect[] = new long[4];
						for(int i=0; i<4; i++)
							_srcRect[i] = srcRect[i];
						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, _srcRect);
					}
					
					// The native call writes the new encoder handle into this holder's value
					// field.
					TranscoderLongByReference encodeHandlePtr = new TranscoderLongByReference();
					nativeErr = nativeSession.videoEncoderAdd(nativeObj, destinationVideo.getCodec(), destinationVideo.getImplementation(), encodeHandlePtr);
					if (nativeErr != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(1070 / 237, "")+(this.destinationName)+Base64.subSequence("", 49 - 63) + FLVUtils.videoCodecToString(destinationVideo.getCodec()));
					}
					else
					{
						this.encoderHandle = encodeHandlePtr.value;
						// Records a key built from the new handle against destinationName in the
						// session's log context map.
						transcodingSession.addLogContextMap(FileChunk.concat(-12 - -8, "")+this.encoderHandle, destinationName);
			
						doNativeLogging();

						nativeErr = nativeSession.videoEncoderSetDefaults(nativeObj, this.encoderHandle, this.profileId, defaultsFlags);
						doNativeLogging();
						if (nativeErr != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(919 / 229, "")+(this.destinationName)+FileChunk.concat(49 * 55, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.subSequence("", -51 - 23) + nativeErr);
						}
						else
						{
							// The frame rate comes from the decoder values stored by
							// setSourceVideoParams, not from the destination settings.
							nativeErr = nativeSession.videoEncoderSetFrameRate(nativeObj, this.encoderHandle, sessionVideo.getDecoderFrameRate());
							doNativeLogging();
							if (nativeErr != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 25 - 36)+(this.destinationName)+Base64.subSequence("", 35 * 59) + FLVUtils.videoCodecToString(destinationVideo.getCodec())+FileChunk.concat(21 + 70, "") + nativeErr);
							}
							else
							{
								nativeErr = nativeSession.videoEncoderSetBitrate(nativeObj, this.encoderHandle, destinationVideo.getBitrate());
								doNativeLogging();
								if (nativeErr != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 1376 / 213)+(this.destinationName)+FileChunk.concat(95 + 30, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec())+FileChunk.concat(6 + 66, "") + nativeErr);
								}
								else
								{
									// Uses the holder's actual size, the same width and height
									// that are recorded on the encode after initialization.
									nativeErr = nativeSession.videoEncoderSetFrameSize(nativeObj, this.encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
									doNativeLogging();
									if (nativeErr != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 84 - 75)+(this.destinationName)+FileChunk.concat(91 + 106, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec())+FileChunk.concat(282 / 92, "") + nativeErr);
									}
									else
									{
										// The boolean is passed as 1 or 0 because the native
										// interface takes an integer flag.
										nativeErr = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, this.encoderHandle, destinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0);
										doNativeLogging();
										if (nativeErr != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 61 * 29)+(this.destinationName)+Base64.subSequence("", 5 + 21) + FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.subSequence("", 22 - 44) + nativeErr);
										}
										else
										{
											nativeErr = nativeSession.videoEncoderSetGPUID(nativeObj, this.encoderHandle, destinationVideo.getGPUID());
							                doNativeLogging();
							                if (nativeErr != 0)
							                {
							                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 58 - 19)+(this.destinationName)+Base64.subSequence("", -33 - -64) + FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.subSequence("", 51 + 124) + nativeErr);
							                }
							                else
							                {
												// Free-form encoding parameters are resolved against
												// the chosen implementation, and nothing is sent if
												// resolution yields no values. A failure here is
												// logged, but unlike the earlier steps it does not
												// stop initialization.
												Map<String, String> encodingParams = destinationVideo.getEncodingParameters();
												if (encodingParams != null && encodingParams.size() > 0)
												{
													List<TranscoderNativeParameterValue> finalParamList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParams, destinationVideo.getImplementation());
													if (finalParamList != null && finalParamList.size() > 0)
													{
														TranscoderNativeParameterValue parameterValues[] = finalParamList.toArray(new TranscoderNativeParameterValue[finalParamList.size()]);
														nativeErr = nativeSession.videoEncoderSetParameterValues(nativeObj, this.encoderHandle, parameterValues);
														doNativeLogging();
														if (nativeErr != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(105 + 18, "")+(this.destinationName)+FileChunk.concat(610 / 127, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.subSequence("", 654 / 139) + nativeErr);
														}
													}
												}
									
												// print out the encode setup parameters
												if (destinationVideo.isLogEncodingParameters())
												{
													// Reads back the implementation's parameter list
													// with current values and logs each entry's type,
													// description, group, name and value. The array
													// holds parameter holders, so the cast inside the
													// loop holds. A read failure is only logged and
													// initialization continues.
													List<TranscoderNativeParameterHolder> finalParamList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(destinationVideo.getImplementation(), true);
													if (finalParamList != null && finalParamList.size() > 0)
													{
														TranscoderNativeParameterValue parameterValues[] = finalParamList.toArray(new TranscoderNativeParameterValue[finalParamList.size()]);
														nativeErr = nativeSession.videoEncoderGetParameterValues(nativeObj, this.encoderHandle, parameterValues);
														doNativeLogging();
														if (nativeErr != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 61 * 3)+(this.destinationName)+Base64.subSequence("", 61 * 9) + FLVUtils.videoCodecToString(destinationVideo.getCodec())+FileChunk.concat(80 - 72, "") + nativeErr);
														}
														else
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(FileChunk.concat(19 * 29, "")+(this.destinationName)+Base64.subSequence("", 62 + 61));
															for(int i=0; i<parameterValues.length; i++)
															{
																TranscoderNativeParameterHolder parameter = (TranscoderNativeParameterHolder)parameterValues[i];
																
																logger.info(Base64.subSequence("", 7 * 23)+parameter.dataTypeToString() + Base64.subSequence("", 12 + 11) + parameter.getDescription());
																logger.info(parameter.getGroupName() + "" + parameter.getVariableName() + FileChunk.concat(28 - -30, "") + parameter.valueToString());
															}
														}
													}
												}
											
								                // Only after initialize returns 0 does the encode
								                // record the encoder's width, height and frame rate.
								                nativeErr = nativeSession.videoEncoderInitialize(nativeObj, this.encoderHandle);
								                doNativeLogging();
								                if (nativeErr != 0)
								                {
								                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 16 - 7)+(this.destinationName)+Base64.subSequence("", 9 + 63) + FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.subSequence("", 883 / 134) + nativeErr);
								                }
												else
												{
													// Takes the session video lock before the encode's
													// own lock, and looks the encode up again by name
													// rather than using the field.
													synchronized(lock)
													{
														TranscoderSessionVideoEncode encode = sessionVideo.getEncode(this.destinationName);
														if (encode != null)
														{
															synchronized(encode.getLock())
															{
																encode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
																encode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
																encode.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());
															}
														}
													}
												}
							                }
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception in the chain is logged with the last native error code, which is still
			// 0 if no native call had failed yet.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 821 / 173)+(this.destinationName)+Base64.subSequence("", 518 / 84) + nativeErr);
		}
		
		// Reached on every path, including failures, exceptions and pass-through or disabled
		// destinations, so the encode is always marked set up and the transcoder is always
		// notified.
		this.encode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(this.encode);
	}

	/**
	 * Builds one info line from the destination name, the bitrate and, when codec info exists, the
	 * codec, profile, level, coded size, display size and frame rate. It is logged only when
	 * getAndSetLogStop returned false for this call.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo codecInfo = encode.getCodecInfo(); 
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.subSequence("", -57 - 62)+this.destinationName+Base64.subSequence("", 83 + 69));
		sb.append(FileChunk.concat(28 - 4, "")+destinationVideo.getBitrate()+FileChunk.concat(63 * 9, ""));
		if (codecInfo != null)
		{
			sb.append(Base64.subSequence("", 630 / 182)+FLVUtils.videoCodecToString(codecInfo.getCodecId())+Base64.subSequence("", 25 * 7));
			// Codec id 7 is the FLV id for H.264. For that codec, profile and level are printed as
			// names through H264Utils; other codecs print the raw numbers.
			sb.append(Base64.subSequence("", 727 / 217)+(codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : (codecInfo.getVideoProfile()+""))+FileChunk.concat(165 / 36, ""));
			sb.append(Base64.subSequence("", 7 * 45)+(codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : (codecInfo.getVideoLevel()+""))+FileChunk.concat(63 * 31, ""));
			sb.append(Base64.subSequence("", 49 * 3)+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+Base64.subSequence("", 574 / 154));
			sb.append(FileChunk.concat(43 * 53, "")+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+Base64.subSequence("", 485 / 95));
			sb.append(FileChunk.concat(25 + 39, "")+codecInfo.getFrameRate());
		}
		
		if (destinationVideo.getAndSetLogStop() == false)
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, Base64.subSequence("", 37 * 57), "", 200, liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Queues a pass-through packet and calls runIfNeeded under the same lock that run uses to
	 * check the queue and clear isRunning. This keeps the add from falling between run's last
	 * empty check and its exit.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Same as addPassThroughPacket, but for a decoded frame that run will encode.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized(lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * An inactive worker reports no work even when frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return (active == false) ? false : (frameQueue.size() > 0);
		}
	}

	public String getName()
	{
		return this.destinationName;
	}
	
	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	/**
	 * Sends an encoded H.264 packet with a five-byte tag header in front of it. A null or empty
	 * buffer returns false without sending. Delivery errors are caught and logged and still return
	 * true; only an exception before delivery returns false.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				int compositionTimeOffset = 0;
				// The offset is the gap since the previous frame, or 0 for the first one; for
				// example, timecodes 1000 then 1033 give 33. lastTimecode then moves to the
				// current packet.
				long dtsOffset = 0;
				if (lastTimecode >= 0)
					dtsOffset = packet.timecode - lastTimecode;
				else
					dtsOffset = 0;
				
				lastTimecode = packet.timecode;
				
				// fill in the media properties
				byte header[] = new byte[5];
				// The upper nibble holds the frame type and the lower nibble the codec id. H.264
				// (id 7) as a key frame (type 1) gives 0x17, and as an inter frame (type 2) gives
				// 0x27. Byte 1 set to 1 marks NAL unit data, and bytes 2 to 4 hold a 24-bit
				// big-endian composition offset, always 0 here.
				header[0] = (byte)(codec + (packet.frameType << 4));
				header[1] = 0x01;
				header[2] = (byte)((compositionTimeOffset >> 16) & 0xFF);
				header[3] = (byte)((compositionTimeOffset >> 8) & 0xFF);
				header[4] = (byte)(compositionTimeOffset & 0xFF);

				try
				{
				    // With a packet sorter, header and payload become two fragments of one holder
				    // stamped with the packet timecode and handed to the sorter for this
				    // destination. Without one, they are written to the publisher as
				    // startVideoData with the total length plus two incremental adds, under the
				    // destination lock. A missing publisher drops the packet silently.
				    TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
				    if(sorterSession != null)
				    {
                        TranscoderPacketSorterHolder ph = new TranscoderPacketSorterHolder(this.sorterSender, IVHost.CONTENTTYPE_VIDEO, packet.timecode);
                        ph.addFragment(header, 0, header.length);
                        ph.addFragment(packet.buffer, 0, (int)packet.len);
                        sorterSession.addVideoPacket(this.destinationName, ph);
				    }
				    else
				    {
				        synchronized(sessionDestination.getLock())
				        {
				            Publisher publisher = sessionDestination.getPublisher();
				            if (publisher != null)
				            {
				                publisher.startVideoData(header.length + (int)packet.len, packet.timecode);
				                publisher.addVideoDataInc(header, 0, header.length);
				                publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
				            }
				        }
				    }
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(710 / 213, "")+(this.destinationName)+FileChunk.concat(-33 - 17, "") + e.toString());
				}
				
				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 31 * 21)+(this.destinationName)+Base64.subSequence("", 56 - 27) + e.toString());
		}
		
		return result;
	}

	/**
	 * Same flow and return rules as sendH264Frame, except that the composition bytes are written
	 * as literal zeros and no timecode is tracked.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				// fill in the media properties
				byte header[] = new byte[5];
				header[0] = (byte)(codec + (packet.frameType << 4));
				header[1] = 0x01;
				header[2] = (byte)0;
				header[3] = (byte)0;
				header[4] = (byte)0;

				try
				{
                    TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
                    if(sorterSession != null)
                    {
                        TranscoderPacketSorterHolder ph = new TranscoderPacketSorterHolder(this.sorterSender, IVHost.CONTENTTYPE_VIDEO, packet.timecode);
                        ph.addFragment(header, 0, header.length);
                        ph.addFragment(packet.buffer, 0, (int)packet.len);
                        sorterSession.addVideoPacket(this.destinationName, ph);
                    }
                    else
                    {
    				    synchronized(sessionDestination.getLock())
    				    {
    				        Publisher publisher = sessionDestination.getPublisher();
    				        if (publisher != null)
    				        {
    				            publisher.startVideoData(header.length + (int)packet.len, packet.timecode);
    				            publisher.addVideoDataInc(header, 0, header.length);
    				            publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
    				        }
    				    }
                    }
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 87 - 67)+(this.destinationName)+Base64.subSequence("", 29 - -8) + e.toString());
				}
				
				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(-34 - -36, "")+(this.destinationName)+Base64.subSequence("", -23 - -20) + e.toString());
		}
		
		return result;
	}

	/**
	 * Forwards the packet's bytes unchanged at its absolute timecode, as one sorter fragment or
	 * one addVideoData call. It returns false only when an exception is thrown.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		
		try
		{
            TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
            if(sorterSession != null)
            {
                TranscoderPacketSorterHolder ph = new TranscoderPacketSorterHolder(this.sorterSender, IVHost.CONTENTTYPE_VIDEO, packet.getAbsTimecode());
                ph.addFragment(packet.getData(), 0, packet.getSize());
                sorterSession.addVideoPacket(this.destinationName, ph);
            }
            else
            {
                synchronized(sessionDestination.getLock())
                {
                    Publisher publisher = sessionDestination.getPublisher();
                    if (publisher != null)
                    {
                        publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
                    }
                }
            }
				
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(608 / 156, "")+(this.destinationName)+FileChunk.concat(90 + 117, "") + e.toString());
		}
		
		return result;
	}
	
	/**
	 * Builds codec info from the encoder's actual frame size, with coded and display sizes equal.
	 * The decoder frame rate is left unset when it is not positive. The info is published to the
	 * encode, the destination and the transcoder and logged, and then a sequence header is sent.
	 * With no frame-size holder, the first dereference throws and the method returns false.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			
			codecInfoVideo.setCodecId(IVHost.CODEC_VIDEO_VP8);
			codecInfoVideo.setVideoWidth((int)frameSizeHolder.getActualWidth());
			codecInfoVideo.setVideoHeight((int)frameSizeHolder.getActualHeight());
			codecInfoVideo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
			codecInfoVideo.setDisplayHeight((int)frameSizeHolder.getActualHeight());
			double srcFrameRate = sessionVideo.getDecoderFrameRate();
			if (srcFrameRate > 0)
				codecInfoVideo.setFrameRate(srcFrameRate);
			
			encode.setCodecInfo(codecInfoVideo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfoVideo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encode, codecInfoVideo);

			logCodecInfo();

			// The first five bytes of the returned track are overwritten with the tag header. 24
			// is 0x18: frame type 1 in the upper nibble and 8 in the lower. Byte 1 of 0 marks a
			// sequence header, where sendVP8Frame writes 0x01.
			byte singlePacketTrack[] = WebMUtils.videoCodecConfigToWebMTrack(codecInfoVideo, 0, 5);
	
			singlePacketTrack[0] = 24;		// key frame, VP8
			singlePacketTrack[1] = 0x00;	// sequence header
			singlePacketTrack[2] = 0;
			singlePacketTrack[3] = 0;
			singlePacketTrack[4] = 0;
			
			try
			{
                TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
                if(sorterSession != null)
                {
                    TranscoderPacketSorterHolder ph = new TranscoderPacketSorterHolder(this.sorterSender, IVHost.CONTENTTYPE_VIDEO, packet.timecode);
                    ph.addFragment(singlePacketTrack, 0, singlePacketTrack.length);
                    sorterSession.addVideoPacket(this.destinationName, ph);
                }
                else
                {
    				synchronized(sessionDestination.getLock())
    				{
    					Publisher publisher = sessionDestination.getPublisher();
    					if (publisher != null)
    					{
    						publisher.startVideoData(singlePacketTrack.length, packet.timecode);
    						publisher.addVideoDataInc(singlePacketTrack, 0, singlePacketTrack.length);
    					}
    				}
                }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(37 * 39, "")+(this.destinationName)+FileChunk.concat(103 + 22, "") + e.toString());
			}

			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 12 + 43)+(this.destinationName)+Base64.subSequence("", 95 + 29) + e.toString());
		}

		return result;
	}
	
	/**
	 * Derives the codec config from an encoded frame. It extracts the parameter sets from the
	 * frame bytes, converts them to an AVCC record, then decodes that record to read profile,
	 * level, sizes and frame rate. A null at any stage returns false without sending, which leaves
	 * the destination's codec-config request pending in run.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (codecConfigInfo == null)
					return false;
				
				byte codecConfig[] = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
				if (codecConfig == null)
					return false;
	
				H264CodecConfigInfo h264CodecConfig = H264Utils.decodeAVCC(codecConfig, 0);
				if (h264CodecConfig == null)
					return false;
				
				MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
				
				codecInfoVideo.setCodecId(IVHost.CODEC_VIDEO_H264);
				codecInfoVideo.setVideoLevel(h264CodecConfig.levelIDC);
				codecInfoVideo.setVideoProfile(h264CodecConfig.profileIDC);
				codecInfoVideo.setVideoWidth(h264CodecConfig.width);
				codecInfoVideo.setVideoHeight(h264CodecConfig.height);
				codecInfoVideo.setDisplayWidth(h264CodecConfig.displayWidth);
				codecInfoVideo.setDisplayHeight(h264CodecConfig.displayHeight);
				codecInfoVideo.setFrameRate(h264CodecConfig.frameRate);
				codecInfoVideo.setCodecConfig(codecConfig);
				
				encode.setCodecInfo(codecInfoVideo);
				sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfoVideo);
				liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encode, codecInfoVideo);
	
				logCodecInfo();

				int compositionTimeOffset = 0;
				byte header[] = new byte[5];
				// 1 << 4 sets frame type 1, so with H.264 id 7 this byte is 0x17. Byte 1 of 0
				// marks the AVCC sequence header, and the record follows as the payload.
				header[0] = (byte)(codec + (1 << 4));	// I-frame
				header[1] = 0x00;						// AVCC Header
				header[2] = (byte)((compositionTimeOffset >> 16) & 0xFF);
				header[3] = (byte)((compositionTimeOffset >> 8) & 0xFF);
				header[4] = (byte)(compositionTimeOffset & 0xFF);

				try
				{
                    TranscoderPacketSorterSession sorterSession = this.transcodingSession.getPacketSorter();
                    if(sorterSession != null)
                    {
                        TranscoderPacketSorterHolder ph = new TranscoderPacketSorterHolder(this.sorterSender, IVHost.CONTENTTYPE_VIDEO, packet.timecode);
                        ph.addFragment(header, 0, header.length);
                        ph.addFragment(codecConfig, 0, codecConfig.length);
                        sorterSession.addVideoPacket(this.destinationName, ph);
                    }
                    else
                    {
    					synchronized(sessionDestination.getLock())
    					{
    						Publisher publisher = sessionDestination.getPublisher();
    						if (publisher != null)
    						{
    							publisher.startVideoData(header.length + codecConfig.length, packet.timecode);
    							publisher.addVideoDataInc(header, 0, header.length);
    							publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
    						}
    					}
                    }
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(1293 / 196, "")+(this.destinationName)+FileChunk.concat(491 / 94, "") + e.toString());
				}
	
				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 33 + 90)+(this.destinationName)+Base64.subSequence("", -34 + 122) + e.toString());
		}
		
		return result;
	}

	/**
	 * Sets the publisher stream's video codec id under the destination lock; does nothing when
	 * there is no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codecId);
		}
	}
	
	/**
	 * Processes queued entries until the queue is empty, the worker goes inactive, or the cycle
	 * cap is passed. packetCount is checked before each removal, so with maxCycleCount 10 one call
	 * removes 11 entries (counts 0 through 10) and stops when the count reaches 11. Leftover
	 * entries stay queued.
	 */
	public void run()
	{
		int packetCount = 0;
		
		while(true)
		{
			boolean isDone = false;
			TranscoderEncodeFrameHolder nextFrame = null;

			try
			{
				// get the next item from the to-process list if at all
				synchronized(lock)
				{
					if (active == false || packetCount > maxCycleCount) 
					{
						isDone = true;
					}
					else if (frameQueue.size() > 0)
					{
						nextFrame = frameQueue.remove(0);
						packetCount++;
					}
					else
						isDone = true;
				
					if (isDone)
					{
						// isRunning is cleared and runIfNeeded is called while the lock is still
						// held, so a producer cannot add an entry between the final queue check
						// and the flag change.
						isRunning = false;
						runIfNeeded();
						return;  // this will kill the thread
					}
				}
				
				// do the work
				if (nextFrame.encoderNextFrame != null)
				{
					boolean addFrame = true;
					synchronized(lock)
					{
	                    // The configured skip and the encode's runtime skip are added together;
	                    // for example, 1 + 1 gives 2.
	                    int skipFrameCount = this.skipFrameCount + this.encode.getSkipFrameCount();
	                    boolean keyFramesOnly = this.encode.isKeyFramesOnly();
	                    int framesSkipped = this.encode.getFramesSkipped();
						// In key-frames-only mode, only frames of type 1 are encoded and the skip
						// counter is reset.
						if (keyFramesOnly)
						{
							addFrame = (nextFrame.encoderNextFrame.frameType == 1); 
							framesSkipped = 0;
						}
						else if (skipFrameCount > 0)
						{
							// A key frame always passes and resets the counter. With
							// skipFrameCount 2, after a key frame the next two frames are skipped
							// (counter 1, then 2) and the third is sent (2 >= 2, reset to 0), so
							// one frame in three goes out.
							if (nextFrame.encoderNextFrame.frameType == 1 || framesSkipped >= skipFrameCount)
								framesSkipped = 0;
							else
							{
								framesSkipped++;
								addFrame = false;
							}
						}
						else
							framesSkipped = 0;
						// A disabled destination still updates the skip counter but never encodes.
						// Its frame still reaches markEncoderFrameDone below, so the scaler buffer
						// is released either way.
						if (disabled)
							addFrame = false;
						this.encode.setFramesSkipped(framesSkipped);
					}
					
					if (addFrame)
					{
						try
						{
							List<TranscoderPacket> encodedFrameList = new ArrayList<TranscoderPacket>();
						
							long frameFlags = 0;
							long frameNum = incFrameCount();
							// With interval 60, frame numbers 120 and 180 give flag 1 (forced key
							// frame) and 121 gives 2. An interval of 0 makes the modulo throw,
							// which the catch below logs, and that frame is not encoded.
							if (this.keyFrameIntervalFollowSource == false)
								frameFlags = (frameNum % this.keyFrameInterval == 0) ? 1 : 2;  // force keyframe if 1
							
							// The before and after notifications bracket the native encode and any
							// frame grabs.
							encode.notifyOnBeforeEncodeFrame(destinationVideo, frameNum);
							
							long nativeErr = 0;
							// The decoded frame number wraps into the range of encoder buffer
							// slots; with 8 slots, frame 19 uses slot 3. A non-zero error is only
							// logged, and encoded frames are still fetched.
							nativeErr = nativeSession.videoEncoderAddFrame(nativeObj, this.encoderHandle, nextFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, frameFlags);
							doNativeLogging();
							if (nativeErr != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.subSequence("", -13 - 26)+(this.destinationName)+Base64.subSequence("", 1274 / 191) + nativeErr);
							}

							// The list can come back holding any number of packets, including
							// none, and each one is sent in order below.
							nativeErr = nativeSession.videoEncoderGetEncodedFrames(nativeObj, this.encoderHandle, encodedFrameList);
							doNativeLogging();
							if (nativeErr != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.concat(93 + 25, "")+(this.destinationName)+Base64.subSequence("", 478 / 105) + nativeErr);
							}
							
							// Each pending grab reads the same buffer slot at its requested width
							// and height. Grabs that received bytes are handed to the vhost
							// handler thread pool, so image handling runs off this thread. Grabs
							// without bytes are dropped, because the pending list was already
							// cleared.
							if (destinationVideo.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> pendingFrameGrabs = destinationVideo.getAndClearPendingFrameGrabs();
								for(TranscoderFrameGrabHolder pendingFrameGrab : pendingFrameGrabs)
								{
									TranscoderNativeVideoFrame nativeVideoFrame = new TranscoderNativeVideoFrame();
									nativeVideoFrame.setWidth(pendingFrameGrab.width);
									nativeVideoFrame.setHeight(pendingFrameGrab.height);
									nativeErr = nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, nextFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, nativeVideoFrame);
									if (nativeVideoFrame.bytes != null)
									{
										TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(pendingFrameGrab, nativeVideoFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
									}
								}
							}
							
							encode.notifyOnAfterEncodeFrame(destinationVideo, frameNum);

							for(TranscoderPacket encodedFrame : encodedFrameList)
							{
								// While the destination wants a codec config, each packet first
								// tries to send one built from that packet. On success the flag
								// clears and the same packet is then sent as a frame. On failure
								// the flag stays set and the packet is not sent. A codec other
								// than H.264 or VP8 clears the flag without sending anything.
								boolean sendCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if (sendCodecConfig)
								{
									setPublishCodec(codec);
									boolean didSend = false;
									switch(codec)
									{
										case IVHost.CODEC_VIDEO_H264:
											didSend = sendH264CodecConfig(encodedFrame);
											break;
										case IVHost.CODEC_VIDEO_VP8:
											didSend = sendVP8CodecConfig(encodedFrame);
											break;
										default:
											sendCodecConfig = false;
											break;
									}
									if (didSend)
										sendCodecConfig = false;
									sessionDestination.setSendPublisherCodecConfigVideo(sendCodecConfig);
								}
								
								if (!sendCodecConfig)
								{
									switch(codec)
									{
									case IVHost.CODEC_VIDEO_H264:
										sendH264Frame(encodedFrame);
										break;
									case IVHost.CODEC_VIDEO_VP8:
										sendVP8Frame(encodedFrame);
										break;
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence("", 1471 / 220)+(this.destinationName)+Base64.subSequence("", 3 * 51) + e.toString());
						}
					}

					// mark the scaled frame done from the encode worker
					scaler.markEncoderFrameDone(nextFrame.encoderNextFrame.encoderNextFrame);
			  				  			
				}
				
				// A pass-through entry is forwarded as is, after any frame work on the same entry.
				if (nextFrame.packet != null)
					sendPassThroughPacket(nextFrame.packet);

				// Runs after every entry, including skipped frames and pass-through packets.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				// The catch keeps the loop alive: one failing entry is logged and the next is
				// taken.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.concat(629 / 101, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

}
