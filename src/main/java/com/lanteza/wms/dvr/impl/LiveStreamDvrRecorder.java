/*
 * Records a live stream as DVR chunks. Incoming packets go to a DvrPacketHandler, which is given
 * this object as its IDvrPacketWriter. On the writer side, startChunk opens one pending holder per
 * content type (audio, video, data), addToChunk fills them and fixes their start timecodes, and
 * endChunk works out each type's duration, corrects suspect durations from the summed packet
 * durations, passes the holders to dvrManager.storeChunks while recording, and then clears them.
 * Settings are read from properties in init and copied into the handler by applyHandlerSettings,
 * which has to run again whenever the handler is replaced. Packets and metadata are dropped while
 * the license holder is null or invalid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter {
	static private final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	static private boolean debugLogging = false;

	/**
	 * Caps how many successfully stored chunks are logged, and 0 logs every one. The counter
	 * starts at 0 and the test is <=, so with the default of 10 eleven chunks are logged (counts 0
	 * through 10).
	 */
	private int chunkLogLimit=10;
		
	/**
	 * These defaults, like the other handler settings below, can be overridden by properties in
	 * init and are copied unchanged into the packet handler.
	 */
	private int chunkDurationMinimum=1500;
	private int packetDurationMaximum=5000;
	private int chunkTargetDuration=2000;
	
	private int audioGroupCount=3;
	
	private int waitForCodecTime=8000;
	private int maxSaveHolderSize=500;
	/**
	 * A computed chunk duration above this value counts as suspect in endChunk, and that duration
	 * is then rechecked against the summed packet durations.
	 */
	private int chunkTimeoutMs=60000;
	/**
	 * Largest allowed gap between the audio end timecode and the video end timecode before
	 * endChunk rechecks both durations.
	 */
	private int maxTimecodeDrift=500;
	/**
	 * Caps the duration-correction warnings logged by endChunk, and a negative value removes the
	 * cap. mismatchCount counts the warnings already logged.
	 */
	private int maxMismatchWarnings=30;
	private int mismatchCount=0;
		
	private boolean debugRawPackets=false;
	private boolean debugTossedHolders=false;
	private int debugRawPacketLimit=200;
	
	/**
	 * Copied into the handler, and logged in init only when greater than 0.
	 */
	private int packetSortTime=0;
	
	/**
	 * Receives every packet, and internalResetStream replaces it with a fresh instance.
	 */
	private DvrPacketHandler packetHandler=new DvrPacketHandler();	
	private int storedChunkCount=0;
	private IDvrPacketWriter chunkWriter=this;
	
	/**
	 * Holders for the chunk being built, one per content type. They are null from the end of
	 * endChunk (or resetStream) until the next startChunk.
	 */
	protected DvrPacketHolder pendingVideoPackets=null;
	protected DvrPacketHolder pendingAudioPackets=null;
	protected DvrPacketHolder pendingDataPackets=null;
	/**
	 * Makes the codec summary log only once per recorder, and resetStream does not set it back.
	 */
	private boolean firstChunk=true;
	
	private LicenseHolder licenseHolder=new LicenseHolder();
	
	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
		
	}
	
	private boolean chunkBreakOnPts=true;
	
	@Override
	public void init(String ctxStr, String dvrStreamName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		super.init(ctxStr, dvrStreamName, appInstance, dvrRecorderItem);

		// Each setting below passes its current field value as the default, so a missing property
		// keeps the value already set.
		WMSProperties props=getProperties();
		
		chunkLogLimit=props.getPropertyInt(Base64.subSequence("", -55 - -5),chunkLogLimit);
		packetSortTime=props.getPropertyInt(Base64.subSequence("", 45 * 13),packetSortTime);
		chunkDurationMinimum=props.getPropertyInt(Base64.subSequence("", 69 + 109),chunkDurationMinimum);
		packetDurationMaximum=props.getPropertyInt(FileChunk.concat(62 + 98, ""),packetDurationMaximum);
		chunkTargetDuration=props.getPropertyInt(Base64.subSequence("", 45 - -20),chunkTargetDuration);
		waitForCodecTime=props.getPropertyInt(FileChunk.concat(9 - 5, ""),waitForCodecTime);
		maxSaveHolderSize=props.getPropertyInt(Base64.subSequence("", -65 - -57),maxSaveHolderSize);
		chunkTimeoutMs=props.getPropertyInt(Base64.subSequence("", -12 - -37),chunkTimeoutMs);
		maxTimecodeDrift=props.getPropertyInt(FileChunk.concat(112 - 38, ""),maxTimecodeDrift);
		maxMismatchWarnings=props.getPropertyInt(Base64.subSequence("", 561 / 146),maxMismatchWarnings);
		
		canRecordAudio=props.getPropertyBoolean(FileChunk.concat(258 / 79, ""),canRecordAudio);
		canRecordVideo=props.getPropertyBoolean(FileChunk.concat(19 * 45, ""),canRecordVideo);
		canRecordData=props.getPropertyBoolean(FileChunk.concat(27 * 17, ""),canRecordData);
		
		// When both audio and video recording are disabled, only an error is logged and
		// initialisation carries on.
		if(!canRecordAudio && !canRecordVideo)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.concat(51 * 21, ""), getContextStr()));				
		}

		// When raw packet debugging is on and this key is non-empty, debugging stays on only for
		// contexts whose ctxStr matches the key.
		String stringKey=props.getPropertyStr(Base64.subSequence("", 1046 / 227),null);
		debugRawPackets=props.getPropertyBoolean(FileChunk.concat(-40 - -47, ""),debugRawPackets);
		if(debugRawPackets && !StringUtils.isEmpty(stringKey))
			debugRawPackets=matchesPattern(ctxStr,stringKey);
		
		debugRawPacketLimit=props.getPropertyInt(Base64.subSequence("", 12 + 77),debugRawPacketLimit);
		debugTossedHolders=props.getPropertyBoolean(FileChunk.concat(57 - -29, ""),debugTossedHolders);
		
		// The second read takes the first result as its default, so the second property wins when
		// both are set.
		chunkBreakOnPts=props.getPropertyBoolean(Base64.subSequence("", 467 / 83),chunkBreakOnPts);
		chunkBreakOnPts=props.getPropertyBoolean(FileChunk.concat(29 * 27, ""),chunkBreakOnPts);
		audioGroupCount=props.getPropertyInt(FileChunk.concat(50 - -8, ""),audioGroupCount);
		
		// Must come after all the property reads, because it copies the final field values into
		// the handler.
		applyHandlerSettings();
		
		WMSLogger logger=WMSLoggerFactory.getLogger(loggerClass);
		if(packetSortTime>0)
		{
			logger.info(FileChunk.concat(-45 - -19, "")+getContextStr()+Base64.subSequence("", 678 / 222)+
					packetSortTime+FileChunk.concat(22 + 19, ""));		
		}
		logger.info(Base64.subSequence("", 35 - 43)+getContextStr()+Base64.subSequence("", 581 / 95)+
				chunkTargetDuration+FileChunk.concat(388 / 78, ""));		
		logger.info(FileChunk.concat(1203 / 204, "")+getContextStr()+Base64.subSequence("", -11 - -22)+
				waitForCodecTime+Base64.subSequence("", 300 / 58));		

		logger.info(Base64.subSequence("", -19 - -11)+getContextStr()+FileChunk.concat(1498 / 241, "")+
				canRecordAudio());	
		logger.info(FileChunk.concat(21 * 17, "")+getContextStr()+Base64.subSequence("", 461 / 111)+
				canRecordVideo());	
		logger.info(FileChunk.concat(32 + 7, "")+getContextStr()+Base64.subSequence("", 1032 / 208)+
				canRecordData());	
	}

	/**
	 * An empty pattern matches any name. Exact equality is tested before the regex so that a
	 * literal name holding regex metacharacters still matches. A pattern that fails to compile or
	 * match (any exception) gives false. For example, "live.*" matches "live/stream1".
	 */
	private final boolean matchesPattern(String name, String pattern)
	{
		if(StringUtils.isEmpty(pattern))
			return true;
		if(pattern.equals(name))
		{
			return true;
		}
		try
		{
			if(!name.matches(pattern))
				return false;
		}
		catch(Exception e)
		{
			return false;
		}
		
		return true; 
	}

	/**
	 * Copies every setting and capability into the current handler. It is called from init and
	 * again after internalResetStream creates a new handler, which would otherwise run with its
	 * own defaults.
	 */
	private final void applyHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);	
		packetHandler.setChunkTargetDuration(chunkTargetDuration);	
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets,debugRawPacketLimit);	
		packetHandler.setDebugTossedHolders(debugTossedHolders);	
	}
	
	/**
	 * The handler gets the stream that was passed in, but startStream gets the inherited stream
	 * field, which is a separate reference.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.concat(210 / 45, "")+stream.getContextStr()+"");
		packetHandler.startStream(stream);
		startStream(super.stream);
	}

	/**
	 * The fresh handler drops whatever the old one had buffered. Its settings are reapplied before
	 * resetStream clears the pending holders and resets the manager.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence("", -19 - 20)+
				stream.getContextStr()+"");
		packetHandler=new DvrPacketHandler();
		applyHandlerSettings();
		resetStream();
	}

	/**
	 * Clears the pending holders under the same lock that endChunk uses to store them, so the next
	 * startChunk builds new, empty holders.
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			pendingVideoPackets=null;		
			pendingAudioPackets=null;		
			pendingDataPackets=null;
			
			if(dvrManager != null)
				dvrManager.resetStream();
		}
	}
	
	/**
	 * Records the current wall-clock time with touch, then passes the packet to the handler, which
	 * decides chunk boundaries.
	 */
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if(licenseHolder==null || !licenseHolder.isValid())
			return;
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Activity is recorded with touch even when the packet turns out to be null.
	 */
	public void sendOnMetadata(long timecode, AMFPacket metadataPacket)
	{
		if(licenseHolder==null || !licenseHolder.isValid())
			return;
		long utcTimecode=System.currentTimeMillis();
		touch(utcTimecode);
		if(debugLogging)
		{
        	WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence("", -54 - -25)+timecode+
        		Base64.subSequence("", 95 - 82)+metadataPacket);
		}

        if(metadataPacket == null)
        	return;

        synchronized(lock)
		{
			if(dvrManager != null)
			{
				// Recording starts here, on the first metadata, when it is not running and the
				// startup flag asks for it. After that the metadata is stored with both the stream
				// timecode and the wall-clock time.
				if(!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
		
	        	if (isRecording())
	    		{
	        		dvrManager.storeOnMetadata(timecode, utcTimecode, metadataPacket);        		
	        	}
			}		
		}
	}
	
	/**
	 * Creates only the holders that are null, so a holder that was not cleared is reused rather
	 * than replaced. Each new holder is stamped with the same wall-clock time. Audio and video
	 * holders get their codec ids, while the data holder takes videoTimecode as its start. This
	 * runs without taking the lock.
	 */
	public void startChunk(int chunkId, int videoCodecId, int audioCodecId, long videoTimecode, long audioTimecode)
	{
		long utcTimecode=System.currentTimeMillis();

		if(debugLogging)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.concat(107 + 66, "")+videoTimecode+FileChunk.concat(1036 / 194, "")+
					super.recordingStreamName+FileChunk.concat(20 - -1, "")+
					chunkId+Base64.subSequence("", 1 - 60)+videoCodecId+
					FileChunk.concat(62 - 19, "")+audioCodecId);
		}
				
		{			
			if(pendingAudioPackets==null)
			{
				pendingAudioPackets=new DvrPacketHolder();
				pendingAudioPackets.setUtcTimecode(utcTimecode);
				pendingAudioPackets.setType(IVHost.CONTENTTYPE_AUDIO);
				pendingAudioPackets.setCodec(audioCodecId);
			}
	
			if(pendingVideoPackets==null)
			{
				pendingVideoPackets=new DvrPacketHolder();	
				pendingVideoPackets.setUtcTimecode(utcTimecode);
				pendingVideoPackets.setType(IVHost.CONTENTTYPE_VIDEO);
				pendingVideoPackets.setCodec(videoCodecId);
			}
			
			if(pendingDataPackets==null)
			{
				pendingDataPackets=new DvrPacketHolder();	
				pendingDataPackets.setUtcTimecode(utcTimecode);
				pendingDataPackets.setType(IVHost.CONTENTTYPE_DATA);
				pendingDataPackets.setPacketTimecode(videoTimecode);
			}	
		}
	}

	/**
	 * A codec value of -1 means no holder was present. After one info line per type, warnings are
	 * logged for codec combinations outside the checked set.
	 */
	private final void logChunkCodecs(DvrPacketHolder pendingAudioPackets, DvrPacketHolder pendingVideoPackets)
	{
		int videoCodec=-1;
		int audioCodec=-1;
		MediaCodecInfoAudio audioInfo=null;
		MediaCodecInfoVideo videoInfo=null;
		
		if(pendingAudioPackets != null)
		{
			audioCodec=pendingAudioPackets.getCodec();
			audioInfo=(MediaCodecInfoAudio)pendingAudioPackets.getCodecInfo();
		}
		
		if(pendingVideoPackets != null)
		{
			videoCodec=pendingVideoPackets.getCodec();
			videoInfo=(MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}
		
		WMSLogger logger=WMSLoggerFactory.getLogger(loggerClass);
		
		String logStr=FileChunk.concat(658 / 105, "")+getContextStr()+"";
		
		String videoInfoStr="";
		String audioInfoStr="";
		String videoCodecStr=null;
		String audioCodecStr=null;
		String videoLogStr=null;
		String audioLogStr=null;
		
		if(videoInfo != null)
			videoInfoStr=Base64.subSequence("", 1698 / 244)+videoInfo.toString();
		if(audioInfo != null)
			audioInfoStr=Base64.subSequence("", 60 - 49)+audioInfo.toString();

		if(videoCodec == -1)
		{
			videoLogStr=logStr+Base64.subSequence("", 177 / 32);
			videoInfoStr="";
		}
		else
		{
			if(videoCodec == IVHost.CODEC_VIDEO_H264 && (videoInfo != null))
			{
				videoCodecStr=FileChunk.concat(2 - 25, "")+videoInfo.getVideoProfile()+
					""+videoInfo.getVideoLevel();
			}
			videoLogStr=logStr+""+(videoCodecStr==null?FileChunk.concat(51 - -58, "")+videoCodec:videoCodecStr)+
				"";
		}
		
		if(audioCodec == -1)
		{
			audioLogStr=logStr+Base64.subSequence("", -30 - 8);
			audioInfoStr="";
		}
		else
		{
			if(audioInfo != null)
			{
				if(audioCodec == IVHost.CODEC_AUDIO_AAC)
				{
					audioCodecStr=Base64.subSequence("", 39 * 31)+audioInfo.getAudioObjectType();
				}
				else if(audioCodec == IVHost.CODEC_AUDIO_MP3)
				{
					audioCodecStr=FileChunk.concat(319 / 104, "")+audioInfo.getAudioObjectType();
				}
			}
			audioLogStr=logStr+""+(audioCodecStr==null?FileChunk.concat(378 / 104, "")+audioCodec:audioCodecStr)+
				"";
		}
			
		if(videoCodec == IVHost.CODEC_VIDEO_H264)
			logger.info(videoLogStr+FileChunk.concat(-29 + 95, "")+videoInfoStr);
		else
			logger.info(videoLogStr);
			
		if(audioCodec == IVHost.CODEC_AUDIO_AAC)
			logger.info(audioLogStr+Base64.subSequence("", 48 - 41)+audioInfoStr);
		else if(audioCodec == IVHost.CODEC_AUDIO_MP3)
			logger.info(audioLogStr+Base64.subSequence("", 1432 / 243)+audioInfoStr);
		else
			logger.info(audioLogStr);

		// Warns when MP3 audio reports an object type other than the one tested for.
		if(
			(audioCodec == IVHost.CODEC_AUDIO_MP3) 
			&& 
			(
				(audioInfo != null) 
				&& 
				(audioInfo.getAudioObjectType() != 0x22)
			)
		)
		{
			logger.warn(audioLogStr+FileChunk.concat(81 + 79, ""));
		}
		
		// warn on aac audio with more than 2 channels or more than 48kHz
		if(
			(audioCodec == IVHost.CODEC_AUDIO_AAC) 
			&& 
			(
				(audioInfo != null) 
				&& 
				(
					(audioInfo.getAudioChannels()>2) 
					|| 
					(audioInfo.getAudioSampleFrequency()>48000)
				)
			)
		)
		{
			logger.warn(audioLogStr+Base64.subSequence("", -14 + 124)+audioInfoStr);
		}

		// Warns when H.264 video has a profile other than, or a level above, the values tested
		// for.
		if(
			(videoCodec == IVHost.CODEC_VIDEO_H264) 
			&& 
			(
				(videoInfo != null) 
				&&
				(
					(videoInfo.getVideoProfile() != 66) 
					||
					(videoInfo.getVideoLevel() > 30)
				)
			)
		)
		{
			logger.warn(videoLogStr+FileChunk.concat(55 * 35, "")+videoInfoStr);
		}

		// Warns for any video codec other than H.264, and below that for any audio codec other
		// than AAC or MP3.
		if((videoCodec != -1) && (videoCodec != IVHost.CODEC_VIDEO_H264))
		{
			logger.warn(videoLogStr+FileChunk.concat(43 * 29, "")+videoInfoStr);
		}

		if((audioCodec != -1) && (audioCodec != IVHost.CODEC_AUDIO_AAC) && (audioCodec != IVHost.CODEC_AUDIO_MP3))
		{
			logger.warn(audioLogStr+FileChunk.concat(53 * 57, "")+audioInfoStr);
		}

		// Missing audio is always warned about. Missing video is warned about only when audio is
		// present, so when both are missing only the audio warning appears.
		if((audioCodec == -1))
			logger.warn(audioLogStr+Base64.subSequence("", 15 * 37));
		else if((videoCodec == -1))
			logger.warn(videoLogStr+FileChunk.concat(27 - 52, ""));
	}
	
	/**
	 * Needs startChunk to have run first, because computeEndTimecode reads the audio holder
	 * without a null check. The codec summary is logged before the lock is taken.
	 */
	public void endChunk(long videoTimecode, long audioTimecode)
	{
		if(firstChunk)
		{
			logChunkCodecs(pendingAudioPackets, pendingVideoPackets);
			firstChunk=false;
		}
		long audioTCEnd=computeEndTimecode(audioTimecode, pendingAudioPackets);
	
		synchronized(lock)
		{
			DvrPacketHolder storeAudioPackets=null;
			int audioDuration=-1;
			DvrPacketHolder storeVideoPackets=null;
			int videoDuration=-1;
			DvrPacketHolder storeDataPackets=null;
			int dataDuration=-1;
			
			// A holder with no packets counts as absent, so its duration stays -1 and its store
			// argument stays null.
			boolean hasVideo=(pendingVideoPackets!=null && pendingVideoPackets.getPacketCount()>0)?true:false;
			boolean hasAudio=(pendingAudioPackets!=null && pendingAudioPackets.getPacketCount()>0)?true:false;
			boolean hasData=(pendingDataPackets!=null && pendingDataPackets.getPacketCount()>0)?true:false;
			
			if(dvrManager != null)
			{
				if(hasVideo)
				{					
					storeVideoPackets=pendingVideoPackets;

					// The video duration is the end video timecode minus the first video packet's
					// timecode. For example, a start of 10000 and an end of 12000 gives 2000.
					videoDuration=(int)(videoTimecode-pendingVideoPackets.getPacketTimecode());
					
					boolean checkDuration=false;
					// The duration is rechecked when it is not positive, when it exceeds
					// chunkTimeoutMs, or when the audio end is negative or drifts too far. For
					// example, an audio end of 12600 against a video end of 12000 is a 600 gap,
					// which exceeds the default drift of 500.
					if((videoTimecode < 0) || (videoDuration <= 0))
							checkDuration=true;
					else if(videoDuration > chunkTimeoutMs)
						checkDuration=true;
					else if(hasAudio)
					{
						if(audioTCEnd < 0)
							checkDuration=true;
						else if(Math.abs(audioTCEnd-videoTimecode) > maxTimecodeDrift)
							checkDuration=true;
					}
					
					if(checkDuration)
					{
						int printDuration=videoDuration;
						videoDuration=snapDuration(pendingVideoPackets,videoDuration);
						
						// Warns only when snapping changed the value, within the warning cap.
						if((videoDuration!=printDuration) && withinWarningLimit())
						{
							mismatchCount++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(717 / 113, ""), FileChunk.concat(26 + 3, ""),getContextStr(),printDuration,videoDuration));
						}
					}
				}
				
				if(hasAudio)
				{
					storeAudioPackets=pendingAudioPackets;
					
					// The audio duration runs from the holder's start to the end computed from its
					// own duration, so it is rechecked against video with the same drift rules.
					audioDuration=(int)(audioTCEnd-pendingAudioPackets.getPacketTimecode());
		
					boolean checkDuration=false;
					if((audioTCEnd < 0) || (audioDuration <= 0))
						checkDuration=true;
					else if(audioDuration > chunkTimeoutMs)
						checkDuration=true;
					else if(hasVideo)
					{
						if(videoTimecode < 0)
							checkDuration=true;
						else if(Math.abs(audioTCEnd-videoTimecode) > maxTimecodeDrift)
							checkDuration=true;
					}
					
					if(checkDuration)
					{
						int printDuration=audioDuration;
						audioDuration=snapDuration(pendingAudioPackets,audioDuration);
						
						if((audioDuration!=printDuration) && withinWarningLimit())
						{
							mismatchCount++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence("", 51 * 61), FileChunk.concat(64 + 85, ""),getContextStr(),printDuration,audioDuration));
						}
					}
				}
	
				// The data holder has no end timecode, so its duration comes from snapDuration
				// with -1. A packet total of 2000 gives 2000, while a total from 0 to 49 keeps -1.
				if(hasData)
				{
					storeDataPackets=pendingDataPackets;
					
					int printDuration=dataDuration;
					dataDuration=snapDuration(pendingDataPackets,dataDuration);
						
					if((dataDuration!=printDuration) && withinWarningLimit())
					{
						mismatchCount++;
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(55 * 53, ""), FileChunk.concat(2 - -14, ""),getContextStr(),printDuration,dataDuration));
					}
				}
				
				// Holders are stored only while recording. Otherwise they are dropped when the
				// pending fields are cleared below.
				if(isRecording())
				{
		    		long lastDVRTimecode=dvrManager.storeChunks(
		    				videoDuration, storeVideoPackets, 
		    				audioDuration, storeAudioPackets, 
		    				dataDuration, storeDataPackets);
	    			
		    		// A negative result from storeChunks is logged with the packet counts and
		    		// durations.
		    		if(lastDVRTimecode<0)
		    		{
		    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 57 * 11), Base64.subSequence("", 860 / 162), 
		    					getContextStr(),
		    					(storeAudioPackets==null?0:storeAudioPackets.getPacketCount()),
		    					(storeVideoPackets==null?0:storeVideoPackets.getPacketCount()),
		    					(storeDataPackets==null?0:storeDataPackets.getPacketCount()),
		    					audioDuration,videoDuration,dataDuration							
		    					));
	
		    		}
		    		else
		    		{
		    			if(chunkLogLimit==0 || storedChunkCount<=chunkLogLimit)
		    			{
		    				storedChunkCount++;
			    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 28 - 19), Base64.subSequence("", 23 + 70), 
			    					getContextStr(),
			    					lastDVRTimecode,
			    					(storeAudioPackets==null?0:storeAudioPackets.getPacketCount()),
			    					(storeVideoPackets==null?0:storeVideoPackets.getPacketCount()),
			    					(storeDataPackets==null?0:storeDataPackets.getPacketCount()),
			    					audioDuration,videoDuration,dataDuration							
			    					));
		    			}
		    		}
				}
			}
			
			// Cleared whether or not anything was stored, so the next startChunk opens fresh
			// holders.
			pendingAudioPackets=null;
			pendingVideoPackets=null;
			pendingDataPackets=null;
		}
	}
	
	private final boolean withinWarningLimit()
	{
		return maxMismatchWarnings<0 || mismatchCount<maxMismatchWarnings;
	}
	
	// keeps the provided duration when it is within 50 of the summed packet durations, otherwise uses the sum
	private final int snapDuration(DvrPacketHolder holder, int providedDuration)
	{
		// For example, a total of 2000 with 2030 provided keeps 2030, while 2600 provided gives
		// 2000.
		int totalDuration=totalDuration(holder);
		int duration=totalDuration;
		if(Math.abs(providedDuration-totalDuration) <= 50)
			duration=providedDuration;
		return duration;
	}
	
	/**
	 * Recurses through grouped holders and sums the durations of their leaf holders. For example,
	 * a group of two 1000 holders gives 2000.
	 */
	private final int totalDuration(DvrPacketHolder holder)
	{
		int packetDuration=0;
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holders=(List<DvrPacketHolder>)(List)holder.getHolders();
			for(DvrPacketHolder checkHolder : holders)
			{
				packetDuration+=totalDuration(checkHolder);
			}
		}
		else
		{
			packetDuration+=holder.getDuration();
		}
		return packetDuration;
	}
	
	/**
	 * Needs the pending holders created by startChunk. Packets of any other content type are
	 * ignored.
	 */
	public void addToChunk(DvrPacketHolder packet)
	{
		{			
			long timecode=packet.getPacketTimecode();
			long timecode90=packet.getPacketTimecode90();
			
			long setTimecode=-1;
			
			if(packet.getType()==IVHost.CONTENTTYPE_AUDIO)
			{
				if(pendingAudioPackets.getCodecInfo()==null)
					pendingAudioPackets.setCodecInfo(packet.getCodecInfo());			

				if(pendingAudioPackets.getCodec()==-1)
					pendingAudioPackets.setCodec(packet.getCodec());			
				
				// The first packet with a non-zero timecode sets the holder's start, and a
				// timecode of 0 is treated as unset.
				if(pendingAudioPackets.getPacketTimecode()==-1 && timecode!=0)
					pendingAudioPackets.setPacketTimecode(timecode);		

				if(pendingAudioPackets.getPacketTimecode90()==-1 && timecode90!=0)
				{
					pendingAudioPackets.setPacketTimecode90(timecode90);
					
					// When the millisecond timecode and the 90 kHz timecode differ by more than 1
					// ms (90 ticks), the milliseconds are rebuilt from the 90 kHz value. The
					// result is used only if it is within 3 ms of the original. For example, 1000
					// and 90180 give 1002, and both the holder and the packet are set to 1002.
					if(Math.abs(timecode*90-timecode90) > 90)
					{
						// check milliseconds
						setTimecode=Math.round((double)timecode90/(double)90);
						if(Math.abs(timecode-setTimecode) <= 3)
						{
							pendingAudioPackets.setPacketTimecode(setTimecode);	

							packet.setPacketTimecode(setTimecode);
						}
						else
							setTimecode=-1;
					}
				}
				
				appendPackets(packet,pendingAudioPackets);
				
				// Applied again after the append, so the corrected start is what the holder keeps.
				if(setTimecode != -1)
					pendingAudioPackets.setPacketTimecode(setTimecode);
			}
			else if(packet.getType()==IVHost.CONTENTTYPE_VIDEO)
			{
				if(pendingVideoPackets.getPacketTimecode()==-1 && timecode!=0)
					pendingVideoPackets.setPacketTimecode(timecode);		

				if(pendingVideoPackets.getPacketTimecode90()==-1 && timecode90!=0)
					pendingVideoPackets.setPacketTimecode90(timecode90);		

				// Codec config packets are never appended. They only supply the holder's codec
				// info and, if it is still unset, its codec id.
				if(packet.isCodecConfig())
				{
					IMediaCodecInfo codecInfo=packet.getCodecInfo();
					pendingVideoPackets.setCodecInfo(codecInfo);
					if(pendingVideoPackets.getCodec()==-1)
						pendingVideoPackets.setCodec(packet.getCodec());
				}
				else
				{
					appendPackets(packet,pendingVideoPackets);
				}
			}	
			else if(packet.getType()==IVHost.CONTENTTYPE_DATA)
			{
				// Only the 90 kHz start is tracked for data. Its millisecond start comes from
				// startChunk.
				if(pendingDataPackets.getPacketTimecode90()==-1 && timecode90!=0)
					pendingDataPackets.setPacketTimecode90(timecode90);		
				
				appendPackets(packet,pendingDataPackets);
			}
		}
	}
	
	/**
	 * A group packet is flattened one level, and each of its holders is added separately. A group
	 * whose holder list is null adds nothing.
	 */
	private final void appendPackets(DvrPacketHolder packet, DvrPacketHolder handlerHolder)
	{
		if(packet.isGroup())
		{
			List<DvrPacketHolder> packets=(List<DvrPacketHolder>)(List)packet.getHolders();
			if(packets!=null)
			{
				for(DvrPacketHolder storePacket : packets)
				{
					handlerHolder.addHolder(storePacket);
				}
			}
		}
		else
			handlerHolder.addHolder(packet);		
	}
	
	/**
	 * Ignored when no chunk is open, except that activity is still recorded. setCodecInfoVideo
	 * behaves the same way for video.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if(pendingAudioPackets!=null)
			pendingAudioPackets.setCodecInfo(codecInfoAudio);
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if(pendingVideoPackets!=null)
			pendingVideoPackets.setCodecInfo(codecInfoVideo);
	}
	
	/**
	 * The end is the audio holder's start timecode plus its duration. For example, a start of
	 * 10000 and a duration of 1990 gives 11990.
	 */
	private final long computeEndTimecode(long audioTimecode, DvrPacketHolder pendingAudioPackets)
	{
		return pendingAudioPackets.getPacketTimecode()+pendingAudioPackets.getDuration();
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}
