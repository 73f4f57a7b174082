/*
 * Turns a MediaStream into a live stream by passing almost every operation to the ILiveReceiver
 * held in liveReceiver. init runs the parent setup, binds the receiver to this stream and sets its
 * limits from the stream properties. Each add*Data and get*Missing method copies the track's
 * counters under the shared lock, then calls the receiver outside it. Timecode, codec-config,
 * packetizer and readiness queries go straight to the receiver. shutdown and close stop the
 * receiver before the parent.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Starts null and is not assigned here, so a subclass must set it before init or any other
	 * method is called.
	 */
	protected ILiveReceiver liveReceiver = null;
	
 
	@Override
	public void init(MediaStreamMap parentMap, int streamid, WMSProperties properties)
	{
		// The parent init runs first; the receiver is bound to this stream only after that.
		super.init(parentMap, streamid, properties);
		
		this.liveReceiver.init(this);

		// Reads an int property whose key comes from Base64.subSequence; if the property is
		// missing, 8000 is used.
		int inboundMaxLatency = this.getProperties().getPropertyInt(Base64.subSequence("", -28-1),8000);
		this.liveReceiver.setMaximumLiveLatency(inboundMaxLatency);
	
		// Same lookup pattern with a different key; if the property is missing, 200 is used.
		int maxPacketsPerSecond = this.getProperties().getPropertyInt(Base64.subSequence("", 19*9),200);
		this.liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
				
		this.liveReceiver.setSrc(streamid);
	}
			
	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void startPublishing()
	{
		
	}

	public void stopPublishing()
	{
		
	}
	
	/**
	 * Copies videoSize under the lock, then calls the receiver after releasing it, so the
	 * receiver's work never holds the stream lock.
	 */
	public int getVideoMissing()
	{
		int videoSize=0;
		
		synchronized(this.lock)
		{
			videoSize = this.videoSize;
		}
		
		return this.liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize=0;
		
		synchronized(this.lock)
		{
			dataSize = this.dataSize;
		}

		return this.liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		int audioSize=0;
		
		synchronized(this.lock)
		{
			audioSize = this.audioSize;
		}

		return this.liveReceiver.getAudioMissing(audioSize);
	}
		
	/**
	 * Timecode and size are read in one synchronized block so they are a matching pair; the bytes,
	 * offset and length go to the receiver unchanged.
	 */
	public void addVideoData(byte[] videoData, int offset, int length)
	{
		long videoTC=0;
		int videoSize=0;
		
		synchronized(this.lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		
		this.liveReceiver.addVideoData(videoData, offset, length, videoSize, videoTC);
	}

	/**
	 * Same snapshot-then-forward pattern as addVideoData, using the data track's counters.
	 */
	public void addDataData(byte[] dataData, int offset, int length)
	{
		long dataTC = 0;
		int dataSize = 0;
		
		synchronized(this.lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}

		this.liveReceiver.addDataData(dataData, offset, length, dataSize, dataTC);
	}

	/**
	 * Same pattern again, using the audio track's counters.
	 */
	public void addAudioData(byte[] audioData, int offset, int length)
	{
		long audioTC = 0;
		int audioSize = 0;
		
		synchronized(this.lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}

		this.liveReceiver.addAudioData(audioData, offset, length, audioSize, audioTC);
	}
	
	public long getMaxTimecode()
	{
		return this.liveReceiver.getMaxTimecode();
	}
	
	public int getPacketCount()
	{
		return this.liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return this.liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return this.liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return this.liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		this.liveReceiver.trim();
	}
			
	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void publish()
	{
		
	}
	
	/**
	 * The receiver stops first, while the parent stream state still exists.
	 */
	@Override
	public void shutdown()
	{
		this.liveReceiver.shutdown();
		super.shutdown();
	}

	/**
	 * Same order as shutdown: the receiver closes before the parent.
	 */
	@Override
	public void close()
	{
		this.liveReceiver.close();
		super.close();
	}
	
	public void resetTimecodes()
	{
		this.liveReceiver.resetTimecodes();
	}

	/**
	 * Receiver values are refreshed only when this stream is not a play stream.
	 */
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!this.isPlay())
			this.liveReceiver.updateLoggingValues();
	}

	public long getTimecodeOffset()
	{
		return this.liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return this.liveReceiver.getLastReceivedAudioTC();
	}
	
	public long getLastReceivedVideoTC()
	{
		return this.liveReceiver.getLastReceivedVideoTC();
	}
	
	public long getLastReceivedDataTC()
	{
		return this.liveReceiver.getLastReceivedDataTC();
	}
	
	public long getLastSentAudioTC()
	{
		return this.liveReceiver.getLastSentAudioTC();
	}
	
	public long getLastSentVideoTC()
	{
		return this.liveReceiver.getLastSentVideoTC();
	}
	
	public long getLastSentDataTC()
	{
		return this.liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return this.liveReceiver.getLastFlushAudioTC();
	}
	
	public long getLastFlushVideoTC()
	{
		return this.liveReceiver.getLastFlushVideoTC();
	}
	
	public long getLastFlushDataTC()
	{
		return this.liveReceiver.getLastFlushDataTC();
	}
	
	public long getLastFlushTimecode()
	{
		return this.liveReceiver.getLastFlushTimecode();
	}
	
	public long getLastFlushRTTimecode()
	{
		return this.liveReceiver.getLastFlushRTTimecode();
	}
	
	public long getLastFlushTime()
	{
		return this.liveReceiver.getLastFlushTime();
	}
	
	public long getLastPacketTC()
	{
		return this.liveReceiver.getLastPacketTC();
	}
	
	public long getFirstPacketTC()
	{
		return this.liveReceiver.getFirstPacketTC();
	}
		
	/**
	 * The lookup by timecode is done entirely by the receiver.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getAudioCodecConfigPacket(timecode);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioCodecConfigPacket)
	{
		this.liveReceiver.addAudioCodecConfigPacket(timecode, audioCodecConfigPacket);
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoCodecConfigPacket)
	{
		this.liveReceiver.addVideoCodecConfigPacket(timecode, videoCodecConfigPacket);
	}
				
    public void flush()
    {
    	this.liveReceiver.flush();
    }
    
	public void startAudioPacket()
	{
		this.liveReceiver.startAudioPacket();
	}
	
	public void startVideoPacket()
	{
		this.liveReceiver.startVideoPacket();
	}
	
	public void startDataPacket()
	{
		this.liveReceiver.startDataPacket();
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return this.liveReceiver.getLiveStreamPacketizer(packetizerName);
	}
	
	public int getPublishVideoCodecId()
	{
		return this.liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return this.liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		this.liveReceiver.setVideoCodecId(videoCodecId);
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		this.liveReceiver.setAudioCodecId(audioCodecId);
	}
	
	/**
	 * Both flags are passed to the receiver unchanged; it alone decides readiness.
	 */
	public boolean isPublishStreamReady(boolean wait4AVCC, boolean wait4AACC)
	{
		return this.liveReceiver.isPublishStreamReady(wait4AVCC, wait4AACC);
	}

}
