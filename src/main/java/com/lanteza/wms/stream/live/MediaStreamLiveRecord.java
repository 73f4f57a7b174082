/*
 * Records a live published stream to storage and also feeds every packet to a LiveReceiver. Each
 * add*Data call first hands the bytes to MediaStreamRecord, then copies the track's timecode and
 * size under the lock and forwards them to the receiver. Data packets skip the recording when
 * recordDataPackets is false but still reach the receiver. init sets up the receiver as in the
 * live base class, makes it the metadata provider and reads the recordDataPackets setting. The
 * order of parent and receiver calls differs between shutdown, close, trim and resetTimecodes.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created when the object is built, so init can use it without any subclass setup.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * Decides whether data packets go into the recording; init can override this default.
	 */
	protected boolean recordDataPackets=true;
	
	@Override
	public void init(MediaStreamMap parentMap, int streamid, WMSProperties properties)
	{
		super.init(parentMap, streamid, properties);
		
		this.liveReceiver.init(this);

		// The key comes from Base64.subSequence; if the property is missing, 8000 is used.
		int inboundMaxLatency = this.getProperties().getPropertyInt(Base64.subSequence("", 5-56),8000);
		this.liveReceiver.setMaximumLiveLatency(inboundMaxLatency);
		
		int maxPacketsPerSecond = this.getProperties().getPropertyInt(Base64.subSequence("", -3-55),200);
		this.liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
		
		this.liveReceiver.setSrc(streamid);
		// The recording takes its metadata from the receiver.
		this.setMetaDataProvider(this.liveReceiver);
		
		// The key comes from FileChunk.concat; the current field value is the default, so a
		// missing property leaves it true.
		this.recordDataPackets = this.getProperties().getPropertyBoolean(FileChunk.concat(2023/293, ""), this.recordDataPackets);
	}

	@Override
	public void addVideoData(byte[] videoData, int offset, int length)
	{
		// The recording gets the bytes first; the timecode and size are read only after that call
		// returns.
		super.addVideoData(videoData, offset, length);

		long videoTC=0;
		int videoSize=0;
		
		synchronized(this.lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		
		this.liveReceiver.addVideoData(videoData, offset, length, videoSize, videoTC);
	}

	@Override
	public void addDataData(byte[] dataData, int offset, int length)
	{
		// When false, only the recording is skipped; the receiver below still gets the packet.
		if(this.recordDataPackets)
			super.addDataData(dataData, offset, length);
		
		long dataTC = 0;
		int dataSize = 0;
		
		synchronized(this.lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}

		this.liveReceiver.addDataData(dataData, offset, length, dataSize, dataTC);
	}

	@Override
	public void addAudioData(byte[] audioData, int offset, int length)
	{
		// Same order as addVideoData: first the recording, then the snapshot and the receiver.
		super.addAudioData(audioData, offset, length);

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
	
	/**
	 * The receiver shuts down before the recording side.
	 */
	@Override
	public void shutdown()
	{
		this.liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		// The opposite order to shutdown: the parent closes first, then the receiver.
		super.close();
		this.liveReceiver.close();
	}

	@Override
	public void trim()
	{
		// Both the recording and the receiver are trimmed, parent first.
		super.trim();
		this.liveReceiver.trim();
	}
	
	@Override
	public void updateLoggingValues()
	{
		// The parent always updates; the receiver updates only when this stream is not a play
		// stream.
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
		
	public void resetTimecodes()
	{
		// Recording state is reset before the receiver's timecodes, so both start again together.
		super.resetRecord();
		this.liveReceiver.resetTimecodes();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getAudioCodecConfigPacket(timecode);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return this.liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	/**
	 * Stored only in the receiver; the recording path is not called here.
	 */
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
	 * Readiness comes entirely from the receiver; the flags are passed through unchanged.
	 */
	public boolean isPublishStreamReady(boolean wait4AVCC, boolean wait4AACC)
	{
		return this.liveReceiver.isPublishStreamReady(wait4AVCC, wait4AACC);
	}
}
