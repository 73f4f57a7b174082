/*
 * Manages one output of a transcoding session: it owns a Publisher that republishes the encoded
 * stream under a destination name, and it rebuilds the onMetaData data message for that output.
 * Encoders report codec info through updateEncodeCodecInfoVideo/Audio, and source metadata arrives
 * through updateOnMetadata. Each of these calls updateWaitingOnMetadata, which merges everything
 * into an AMF list and stages it as pending. sendOnMetadataUpdate later serializes the staged list
 * and hands it to the session's data encoder worker for this name. Most state is guarded by the
 * single lock object, which getLock exposes so callers can hold it across several calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	/**
	 * Set in the constructor by splitting the destination's configured stream name; init may later
	 * expand variables in it.
	 */
	private String dstStreamName = null;
	private String dstStreamExt = null;
	/**
	 * Null until init runs.
	 */
	private String srcStreamName = null;

	/**
	 * Replaced by init and set to null by shutdown; always read and written under lock.
	 */
	private Publisher publisher = null;

	private Object lock = new Object();

	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;

	/**
	 * Raw bytes of the last source data packet; they are parsed afresh on every
	 * updateWaitingOnMetadata call.
	 */
	private byte[] onMetadataData = null;
	/**
	 * Serialized form of the last list sent, taken before any name item is prepended;
	 * updateWaitingOnMetadata compares against it to skip unchanged updates.
	 */
	private byte[] lastSentOnMetadata = null;
	

    /**
     * Latest staged list; a newer staging replaces it, so only the most recent one is sent.
     */
    private AMFDataList pendingOnMetadata = null;
	private long onMetadataTimecode = -1;
	/**
	 * True when the staged list came from a sendNow update, which tells sendOnMetadataUpdate not
	 * to prepend its extra string item.
	 */
	private boolean metaDataNameSent = false;
    
    /**
     * Both flags are reset to true by reset and close.
     */
    private boolean sendPublisherCodecConfigVideo = true;
    private boolean sendPublisherCodecConfigAudio = true;
    
    /**
     * Meant to be consumed once through getAndClearLogEncoderStartAudio/Video.
     */
    private boolean logEncoderStartAudio = true;
    private boolean logEncoderStartVideo = true;

    
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.name = destination.getName();
		
		// The destination's stream name is split into a base name, at index 0, and an extension,
		// at index 1; the second argument is passed as the default.
		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(destination.getStreamName(), FileChunk.concat(54 - 39, ""));
		
		this.dstStreamName = streamNameAndExt[0];
		this.dstStreamExt = streamNameAndExt[1];
	}
	
	/**
	 * Callers may synchronize on this same monitor to make several getter and setter calls atomic
	 * with respect to this object.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Records the source name, then creates, configures and publishes a new Publisher outside the
	 * lock, and finally swaps it in under the lock. If Publisher.createInstance throws, the
	 * exception is logged and the current publisher is kept.
	 */
	public void init(IMediaStream stream)
	{		
		synchronized(lock)
		{
			this.srcStreamName = stream.getName();
			
			Map<String, String> appProperties = new HashMap<String, String>();
			// The map holds a single entry whose value is the source stream name, so the expansion
			// can substitute that name into the destination name.
			appProperties.put(FileChunk.concat(-14 - 17, ""), srcStreamName);
			this.dstStreamName = SystemUtils.expandEnvironmentVariables(this.dstStreamName, appProperties);
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.subSequence("", 41 * 49)+appInstance.getContextStr()+""+stream.getName()+Base64.subSequence("", 120 - 77)+dstStreamName);
		
		Publisher newPublisher = null;

		// Because this setup runs outside the lock, threads calling the synchronized getters are
		// not blocked while the stream is created.
		try
        {
			newPublisher = Publisher.createInstance(appInstance);

            newPublisher.setFileExtension(getDstStreamExt());
            newPublisher.setStreamType(appInstance.getStreamType());
			newPublisher.createStream();

			IMediaStream mediaStream = newPublisher.getStream();
			
			// Marks the new stream as the output of a transcode.
			mediaStream.setTranscodeResult(true);
			
			// The value is cast to BigInteger and turned into its two's-complement bytes, which
			// are then hex-encoded into the seed below.
			BigInteger pidValue = (BigInteger)MediaStreamBase.sinfo.get("");

			byte[] sb = pidValue.toByteArray();

			String seed =  getDstStreamExt() + getDstStreamName()+BufferUtils.encodeHexString(sb)+Base64.subSequence("", 35 + 82);         

			byte[] bits = seed.getBytes(); 
			// This is a 32-bit hash of the seed bytes, starting from Integer.MAX_VALUE. The shifts
			// add up to multiplying by 16777619 (1+2+16+128+256+2^24), with int overflow wrapping,
			// and each byte is then XORed in. Masking with Integer.MAX_VALUE clears the sign bit,
			// so setTss always receives a value from 0 to Integer.MAX_VALUE.
			int v1=Integer.MAX_VALUE; 
			for (int i=0; i < bits.length; i++) 
			{
				v1=((v1 + ((v1 << 1) + (v1 << 4) + (v1 << 7) + (v1 << 8) + (v1 << 24))) ^ (int)bits[i]); 
			}

			((MediaStream)mediaStream).setTss(v1&Integer.MAX_VALUE);

			// Publishing happens after setTss, so the stream already carries that value when it
			// goes live.
			newPublisher.publish(getDstStreamName());

			// add license
			appInstance.getStreams().addLicense(mediaStream, 2);
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 23 + 97)+appInstance.getContextStr()+""+stream.getName()+Base64.subSequence("", 924 / 157)+dstStreamName + FileChunk.concat(96 + 28, "") + e.toString());
        	e.printStackTrace();
		}

		synchronized(lock)
		{
			// A swap happens only when a Publisher instance was created.
			if (newPublisher != null)
			{
				// The old publisher is unpublished and closed before it is replaced; if that
				// fails, the error is logged and the swap still happens.
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(42 + 112, "")+dstStreamName + FileChunk.concat(151 / 45, "") + e.toString());
						e.printStackTrace();
					}
				}
				
				this.publisher = newPublisher;
			}
		}
		
		
	}
	
	/**
	 * Re-arms both codec-config flags and restarts timecodes on the publisher's stream when it
	 * implements IMediaStreamTimecodeControl. The publisher stays published.
	 */
	public void reset()
	{
		synchronized(lock)
		{
		     sendPublisherCodecConfigVideo = true;
		     sendPublisherCodecConfigAudio = true;

		     if (publisher != null)
	            {
	                try
	                {
	                    IMediaStream mediaStream = publisher.getStream();
	                    if (mediaStream != null && mediaStream instanceof IMediaStreamTimecodeControl)
	                    {
	                        ((IMediaStreamTimecodeControl)mediaStream).resetTimecodes();
	                    }
	                }
	                catch (Exception e)
	                {
	                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 12 - 16)+dstStreamName + Base64.subSequence("", 7 * 51) + e.toString());
	                    e.printStackTrace();
	                }
	            }
		}
	}

	/**
	 * Re-arms the codec-config flags and closes the publisher's media stream, then sets it open
	 * again. Unlike shutdown, it keeps the Publisher reference.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream mediaStream = publisher.getStream();
					if (mediaStream != null)
					{
						mediaStream.close();
						mediaStream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(482 / 77, "")+dstStreamName + Base64.subSequence("", 65 - 22) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Unpublishes and closes the publisher. The reference is set to null even if that throws, so
	 * getPublisher returns null until init runs again.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(762 / 171, "")+dstStreamName + Base64.subSequence("", 33 * 43) + e.toString());
					e.printStackTrace();
				}
			}

			publisher = null;			
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * The codec info is stored under the lock, which is released before the rebuild; the rebuild
	 * then reads whatever state is current when it takes the lock again. sendNow is false, so the
	 * result is staged only if its bytes changed.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo encodeCodecInfoVideo)
	{
		synchronized(lock)
		{
			this.videoCodecInfo = encodeCodecInfoVideo;
		}
		updateWaitingOnMetadata(timecode, false);
	}
	
	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio encodeCodecInfoAudio)
	{
		synchronized(lock)
		{
			this.audioCodecInfo = encodeCodecInfoAudio;
		}
		updateWaitingOnMetadata(timecode, false);
	}

	/**
	 * When updateLive is false, sendNow becomes true, which stages the list even if it matches the
	 * last one sent and marks the name item as already present.
	 */
	public void updateOnMetadata(AMFPacket dataPacket, long timecode, boolean updateLive)
	{
		boolean sendNow = false;
		synchronized(lock)
		{
			this.onMetadataData = dataPacket.getData();
			sendNow = !updateLive;
		}
		
		updateWaitingOnMetadata(timecode, sendNow);
	}

	/**
	 * Parses the stored source metadata if it has the expected shape, otherwise starts from an
	 * empty object. It then replaces the video and audio entries for each side that is not passed
	 * through, optionally adds transcoder settings, serializes the result, and stages it for
	 * sendOnMetadataUpdate.
	 */
	public void updateWaitingOnMetadata(long timecode, boolean sendNow)
	{
		synchronized(lock)
		{
			AMFDataList amfData = null;
			IAMFDataObj metaDataObj = null;
			AMFDataArray metaDataArray = null;
			
			try
			{
				if (this.onMetadataData != null && this.onMetadataData.length > 0)
				{
					int metaDataOffset = 0;	
					// A leading 0x00 byte is skipped. For example, 10 bytes starting with 0x00 are
					// parsed from offset 1 with length 9.
					if (this.onMetadataData[0] == 0x00)
						metaDataOffset++;
						
					AMFDataList amfDataTmp = new AMFDataList(this.onMetadataData, metaDataOffset, this.onMetadataData.length-metaDataOffset);
					// At least two items are needed: a handler string plus the object after it.
					if (amfDataTmp.size() > 1)
					{
						// get handler (type 2 is an AMF string)
						if (amfDataTmp.get(0).getType() == AMFData.DATA_TYPE_STRING)
						{
							String nameStr = amfDataTmp.getString(0);
							// If the first string equals one fixed value, the name is read from
							// index 1 instead of 0. For example, the list [that value, name, obj]
							// gives nameIndex 1, and the object is taken from index 2.
							int nameIndex = 0;
							if (nameStr.equals(FileChunk.concat(125 + 105, "")))
							{
								nameIndex++;
							}
							
							if (amfDataTmp.size() > nameIndex+1 && amfDataTmp.get(nameIndex).getType() == AMFData.DATA_TYPE_STRING)
							{
								nameStr = amfDataTmp.getString(nameIndex);
								
								if (nameStr.equalsIgnoreCase(Base64.subSequence("", 23 * 55)))
								{
									amfData = amfDataTmp;
									
									// A non-object item here throws ClassCastException, which the
									// catch below logs.
									if (amfData.size() > nameIndex+1)
										metaDataObj = (IAMFDataObj)amfData.get(nameIndex+1);
								}
							}
						}
					}
				}
	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence("", 122 - 14)+name+FileChunk.concat(7 - -15, "") + e.toString());
			}
			
			// Falls back to an empty mixed array when the source gave no usable metadata object.
			if (metaDataObj == null)
				metaDataObj = new AMFDataMixedArray();

			// Without a usable source list, a fresh two-item list is built: a fixed name string
			// followed by the object.
			if (amfData == null)
			{
				amfData = new AMFDataList();
				amfData.add(new AMFDataItem(Base64.subSequence("", 739 / 110)));
				amfData.add((AMFData)metaDataObj);
			}

			// The track list is stored under a fixed key in the object; it is created and inserted
			// if missing.
			if (metaDataObj != null)
				metaDataArray = (AMFDataArray)metaDataObj.get(Base64.subSequence("", 123 + 119));

			if (metaDataArray == null)
			{
				metaDataArray = new AMFDataArray();
				metaDataObj.put(FileChunk.concat(27 + 90, ""),metaDataArray);
			}

			// Video entries are rewritten only when video is transcoded; for pass-through, the
			// source's entries are kept as they are.
			if (destination.isVideoPassThru() == false)
			{
				// remove old video info
				metaDataObj.remove(FileChunk.concat(100 - 7, ""));
				metaDataObj.remove(FileChunk.concat(11 * 27, ""));

				metaDataObj.remove(FileChunk.concat(17 - 31, ""));

				metaDataObj.remove(Base64.subSequence("", 514 / 96));
				metaDataObj.remove(Base64.subSequence("", 39 * 9));

				metaDataObj.remove(FileChunk.concat(101 + 115, ""));
				metaDataObj.remove(Base64.subSequence("", -7 - 19));

				metaDataObj.remove(FileChunk.concat(51 + 66, ""));

				metaDataObj.remove(Base64.subSequence("", 23 * 39));

				if (metaDataArray != null)
				{
					// Walks backward and removes only the last track whose type matches; the break
					// caps it at one removal per call, and the new track is appended below.
					for(int i=metaDataArray.size()-1;i>=0;i--)
					{
						AMFDataObj trackObj = (AMFDataObj)metaDataArray.get(i);
						String type = trackObj.getString(Base64.subSequence("", 635 / 192));
						if (type != null && type.equalsIgnoreCase(Base64.subSequence("", -58 - -3)))
						{
							metaDataArray.remove(i);
							break;
						}
					}
				}

				// With no codec info yet, the old entries stay removed and nothing replaces them.
				if (videoCodecInfo != null)
				{
					int videoWidth = videoCodecInfo.getVideoWidth();
					int videoHeight = videoCodecInfo.getVideoHeight();
					
					// Sampling dimensions default to the coded width and height.
					int samplingWidth = videoCodecInfo.getVideoWidth();
					int samplingHeight = videoCodecInfo.getVideoHeight();
					
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					
					double frameRate = 0.0;
					
					AMFDataObj trackObj = new AMFDataObj();
					trackObj.put(FileChunk.concat(35 * 41, ""), "");

					byte[] videoCodecConfig = videoCodecInfo.getCodecConfig();
					if (videoCodecConfig != null)
					{
						// Only H.264 configuration is parsed. Other codecs get only the codec
						// string and the reported dimensions.
						switch(videoCodecInfo.getCodecId())
						{
							case IVHost.CODEC_VIDEO_H264:
								try
								{
									H264CodecConfigParts avccData = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
									if (avccData != null)
									{
										String profileLevelId = avccData.getProfileLevelIdStr();
										String spropParameterSets = avccData.getSpropParameterSetsStr();
										
										trackObj.put(Base64.subSequence("", 53 - 21), profileLevelId);
										trackObj.put(Base64.subSequence("", 711 / 115), spropParameterSets);
									}
									
									H264CodecConfigInfo avccInfo = H264Utils.decodeAVCC(videoCodecConfig);
									if (avccInfo != null)
									{
										trackObj.put(FileChunk.concat(62 - 18, ""), avccInfo.toString());		

										// Dimensions from the AVCC are used only when both
										// reported values are <= 0. For example, 0x0 reported with
										// a 1280x720 AVCC fills all six values from the AVCC:
										// sampling from width/height, the rest from the display
										// sizes.
										if (videoWidth <= 0 && videoHeight <= 0)
										{
											videoWidth = avccInfo.displayWidth;
											videoHeight = avccInfo.displayHeight;
											samplingWidth = avccInfo.width;
											samplingHeight = avccInfo.height;
											displayWidth = avccInfo.displayWidth;
											displayHeight = avccInfo.displayHeight;
										}
										// The frame rate comes from the AVCC whenever it decodes,
										// whatever the reported size.
										frameRate = avccInfo.frameRate;
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence("", 40 - 58)+name+FileChunk.concat(-39 - 31, "") + e.toString());
								}
								break;													
						}
					}

					metaDataObj.put(Base64.subSequence("", 830 / 150), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));

					// Dimension entries are written only when both width and height are positive.
					if (videoWidth > 0 && videoHeight > 0)
					{
						metaDataObj.put(Base64.subSequence("", 598 / 99), new AMFDataItem(videoWidth));
						metaDataObj.put(FileChunk.concat(46 - -12, ""), new AMFDataItem(videoHeight));
						metaDataObj.put(Base64.subSequence("", 119 + 25), new AMFDataItem(samplingWidth));
						metaDataObj.put(FileChunk.concat(608 / 123, ""), new AMFDataItem(samplingHeight));
						metaDataObj.put(Base64.subSequence("", 546 / 173), new AMFDataItem(displayWidth));
						metaDataObj.put(FileChunk.concat(58 + 36, ""), new AMFDataItem(displayHeight));
					}
					
					if (frameRate > 0)
						metaDataObj.put(Base64.subSequence("", 49 * 15), new AMFDataItem(frameRate));
					
					TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
					if (videoDestination != null)
					{
						int videoBitRate = videoDestination.getBitrate();
						// The bitrate is divided by 1024 using integer division: 1500000 gives
						// 1464.
						if (videoBitRate > 0)
							metaDataObj.put(FileChunk.concat(13 * 57, ""), new AMFDataItem(videoBitRate/1024));
					}
					
					// The track is appended even when no AVCC details were added to it.
					metaDataArray.add(trackObj);
				}
			}


			// Audio follows the same pattern: it runs only when audio is transcoded.
			if (destination.isAudioPassThru() == false)
			{
				// remove old audio info
				metaDataObj.remove(FileChunk.concat(-2 - 29, ""));

				metaDataObj.remove(Base64.subSequence("", 29 * 41));
				metaDataObj.remove(Base64.subSequence("", 15 * 13));

				metaDataObj.remove(FileChunk.concat(-4 - 27, ""));

				if (metaDataArray != null)
				{
					for(int i=metaDataArray.size()-1;i>=0;i--)
					{
						AMFDataObj trackObj = (AMFDataObj)metaDataArray.get(i);
						String type = trackObj.getString(Base64.subSequence("", 77 + 63));
						if (type != null && type.equalsIgnoreCase(Base64.subSequence("", -65 - -55)))
						{
							metaDataArray.remove(i);
							break;
						}
					}
				}

				if (audioCodecInfo != null)
				{
					AMFDataObj trackObj = new AMFDataObj();
					trackObj.put(Base64.subSequence("", 1197 / 192), "");
					
					int audioChannels = audioCodecInfo.getAudioChannels();
					int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();

					byte[] audioCodecConfig = audioCodecInfo.getCodecConfig();
					if (audioCodecConfig != null)
					{
						// The raw codec config is stored on the track as a hex string.
						trackObj.put(Base64.subSequence("", 118 - 74), BufferUtils.encodeHexString(audioCodecConfig));
						switch(audioCodecInfo.getCodecId())
						{
							case IVHost.CODEC_AUDIO_AAC:
								try
								{
									// A decoded AAC config overrides the channel count and sample
									// rate taken from the codec info.
									AACFrame aacInfo = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
									if (aacInfo != null)
									{
										trackObj.put(Base64.subSequence("", 5 + 73), aacInfo.toString());
										audioChannels = aacInfo.getChannels();
										audioSampleRate = aacInfo.getSampleRate();
									}								
								}						
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.concat(17 * 9, "")+name+Base64.subSequence("", 542 / 98) + e.toString());
								}
								break;													
						}
					}
					String audioCodec = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());

					// Channels, sample rate and codec are always written once codec info exists,
					// even when they are zero.
					metaDataObj.put(Base64.subSequence("", 5 - -47), new AMFDataItem(audioChannels));
					metaDataObj.put(Base64.subSequence("", 18 + 98), new AMFDataItem(audioSampleRate));
					metaDataObj.put(Base64.subSequence("", 1186 / 206), new AMFDataItem(audioCodec));
					
					TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
					if (audioDestination != null)
					{
						int audioBitRate = audioDestination.getBitrate();
						if (audioBitRate > 0)
							metaDataObj.put(FileChunk.concat(80 - 29, ""), new AMFDataItem(audioBitRate/1024));
					}
	
					metaDataArray.add(trackObj);
				}
			}

			// Adds an object describing the configured audio and video destinations when the live
			// transcoder enables it.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcodeObj = new AMFDataObj();

				TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
				if (audioDestination != null)
				{
					if (audioDestination.isPassThrough())
						transcodeObj.put(FileChunk.concat(-20 - -26, ""), "");
					else
						transcodeObj.put(FileChunk.concat(608 / 172, ""), FLVUtils.audioCodecToString(audioDestination.getCodec()));
	
					if (audioDestination.getBitrateStr() != null)
						transcodeObj.put(Base64.subSequence("", 21 * 29), audioDestination.getBitrateStr());
					else
						transcodeObj.put(Base64.subSequence("", 95 + 4), audioDestination.getBitrate());
					
					if (!audioDestination.isPassThrough())
					{
						// Records whether any custom encoding parameters are configured.
						transcodeObj.put(FileChunk.concat(528 / 96, ""), (audioDestination.getEncodingParameters().size() > 0));				
					}
				}

				TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
				if (videoDestination != null)
				{
					if (videoDestination.isPassThrough())
						transcodeObj.put(Base64.subSequence("", 15 * 5), "");
					else
						transcodeObj.put(Base64.subSequence("", 47 * 19), FLVUtils.videoCodecToString(videoDestination.getCodec()));
	
					if (videoDestination.getBitrateStr() != null)
						transcodeObj.put(Base64.subSequence("", 18 - 49), videoDestination.getBitrateStr());
					else
						transcodeObj.put(FileChunk.concat(29 + 5, ""), videoDestination.getBitrate());
	
					if (!videoDestination.isPassThrough())
					{
						transcodeObj.put(Base64.subSequence("", 53 - -12), TranscoderStreamUtils.videoEncoderImplementationIdToString(videoDestination.getCodec(), videoDestination.getImplementation()));
						transcodeObj.put(Base64.subSequence("", -25 - 11), videoDestination.getProfile().toUpperCase());
						transcodeObj.put(FileChunk.concat(-14 - 61, ""), TranscoderStreamUtils.frameSizeFitModeToString(videoDestination.getFrameSizeFitMode()));
						transcodeObj.put(Base64.subSequence("", 13 * 31), videoDestination.getFrameSizeWidth());
						transcodeObj.put(Base64.subSequence("", 39 + 84), videoDestination.getFrameSizeHeight());
						transcodeObj.put(Base64.subSequence("", -13 - -44), videoDestination.isKeyFrameIntervalFollowSource());
						// The interval is written only when key frames do not follow the source.
						if (!videoDestination.isKeyFrameIntervalFollowSource())
							transcodeObj.put(FileChunk.concat(11 * 23, ""), videoDestination.getKeyFrameIntervalInterval());					
	
						transcodeObj.put(Base64.subSequence("", 184 / 47), (videoDestination.getEncodingParameters().size() > 0));				
					}
				}

				// The object is non-empty exactly when an audio or video destination exists, since
				// each one adds at least one entry.
				if (transcodeObj.size() > 0)
					metaDataObj.put(Base64.subSequence("", 41 * 5), transcodeObj);
			}
			
			byte[] dataBuffer = null;
			try
			{
				// If serialization fails, dataBuffer stays null and nothing is staged.
				dataBuffer = amfData.serialize();
			}

			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.concat(61 * 19, "")+name+FileChunk.concat(13 * 31, "")+ e.toString());
			}
			
			if (dataBuffer != null)
			{
				boolean updateOnMetadata = false;
				if (sendNow)
		        	updateOnMetadata = true;
				else
				{		        	
		        	// Arrays.equals returns false when lastSentOnMetadata is null, so the first
		        	// list is always staged.
		        	if (!Arrays.equals(dataBuffer, lastSentOnMetadata))
		        		updateOnMetadata = true;
				}
				
		        if (updateOnMetadata)
		        {
		    		// This replaces any staged list that has not been sent yet.
		    		pendingOnMetadata = amfData;
	    			onMetadataTimecode = timecode;
	    			if (sendNow)
	    				metaDataNameSent = true;
		        }
			}
		}
	}

	/**
	 * Under the lock, serializes the pending list, records those bytes as last sent, prepends a
	 * fixed string item unless metaDataNameSent is set, and clears the pending state. Outside the
	 * lock, the bytes are wrapped in a data packet and passed to this destination's data encoder
	 * worker; the packet is dropped if there is no such worker.
	 */
	public void sendOnMetadataUpdate()
	{
	    byte[] onMetaDataBuffer = null;
		
		synchronized(lock)
		{
		    if (pendingOnMetadata != null)
		    {
				try
				{
					onMetaDataBuffer = pendingOnMetadata.serialize();
					// The bytes are recorded before the prepend, so they match what
					// updateWaitingOnMetadata serializes when it compares.
					lastSentOnMetadata = onMetaDataBuffer;

					if (metaDataNameSent == false)
					{
						pendingOnMetadata.add(0, new AMFDataItem(Base64.subSequence("", 37 * 23)));
						onMetaDataBuffer = pendingOnMetadata.serialize();
					}
				}

				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.concat(55 - 29, "")+name+FileChunk.concat(-44 - -20, "") + e.toString());
				}
				
		        // Cleared even when serialization failed, so a failed update is not retried.
		        pendingOnMetadata = null;
		        metaDataNameSent = false;
		    }
		}

        if (onMetaDataBuffer != null)
        {
            // create on metadata packet
            AMFPacket dataPacket = new AMFPacket(IVHost.CONTENTTYPE_DATA,0,onMetaDataBuffer.length);
            // onMetadataTimecode is read here outside the lock, after the staged state was
            // cleared.
            dataPacket.setAbsTimecode(onMetadataTimecode);
    		dataPacket.addData(onMetaDataBuffer,0,onMetaDataBuffer.length);
    		TranscoderWorkerDataEncoder worker = session.getDataEncoderWorker(name);
    		if (worker != null)
    			worker.addPassThroughOnMetadataUpdate(dataPacket);
        }

	}

    public boolean isSendPublisherCodecConfigVideo()
    {
    	synchronized(lock)
    	{
    		return sendPublisherCodecConfigVideo;
    	}
    }
    
    public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
    {
    	synchronized(lock)
    	{
    		this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
       	}
   }
    
    public boolean isSendPublisherCodecConfigAudio()
    {
    	synchronized(lock)
    	{
    		return sendPublisherCodecConfigAudio;
    	}
    }
    
    public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
    {
    	synchronized(lock)
    	{
    		this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
    	}
   }

    public boolean isLogEncoderStartAudio()
    {
    	synchronized(lock)
    	{
    		return logEncoderStartAudio;
    	}
    }
    
    /**
     * Returns the current value and sets it to false under the lock, so only the first caller
     * after it was set to true sees true.
     */
    public boolean getAndClearLogEncoderStartAudio()
    {
    	synchronized(lock)
    	{
    		boolean lval = logEncoderStartAudio;
    		logEncoderStartAudio = false;
    		return lval;
    	}
   }
        
    public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
    {
    	synchronized(lock)
    	{
    		this.logEncoderStartAudio = logEncoderStartAudio;
    	}
   }

    public boolean isLogEncoderStartVideo()
    {
    	synchronized(lock)
    	{
    		return logEncoderStartVideo;
    	}
    }
    
    /**
     * Same read-then-clear behaviour as the audio variant, for the video flag.
     */
    public boolean getAndClearLogEncoderStartVideo()
    {
    	synchronized(lock)
    	{
    		boolean lval = logEncoderStartVideo;
    		logEncoderStartVideo = false;
    		return lval;
    	}
   }
        
    public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
    {
    	synchronized(lock)
    	{
    		this.logEncoderStartVideo = logEncoderStartVideo;
    	}
   }	
}
