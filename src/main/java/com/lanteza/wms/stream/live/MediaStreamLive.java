/*
 * Implements a published live stream that hands buffering, timecode tracking, codec config caching
 * and packetizer lookup to a LiveReceiver. init first initializes the base stream, then configures
 * the receiver from two integer properties (defaults 8000 and 200) and installs it as the metadata
 * provider. The add*Data and get*Missing methods read the size, and where used the timecode, of
 * the packet being assembled from the superclass under its lock, then pass these values with the
 * bytes to the receiver. Most other methods forward directly to the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * Live stream whose receive-side state is held entirely by liveReceiver.
 */
public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	protected LiveReceiver liveReceiver = new LiveReceiver();
	
	public MediaStreamLive()
	{
		super();
	}

	public void init(MediaStreamMap streamMap, int streamid, WMSProperties props)
	{
		// The base class must be initialized first, since getProperties below reads properties set
		// by it.
		super.init(streamMap, streamid, props);
		liveReceiver.init(this);
		int val = getProperties().getPropertyInt(FileChunk.concat(91 + 8, ""), 8000);
		liveReceiver.setMaximumLiveLatency(val);
		
		val = getProperties().getPropertyInt(Base64.subSequence("", 124 + 1), 200);
		liveReceiver.setMaximumPacketsPerSecond(val);

		// Passes this stream's id to the receiver.
		liveReceiver.setSrc(streamid);
		
		setMetaDataProvider(liveReceiver);
	}
	
	/**
	 * Publishing start and stop have no effect for this stream type.
	 */
	public void startPublishing(){}
	public void stopPublishing(){}
	
	/**
	 * The size is copied under the superclass lock, and the receiver is called after the lock is
	 * released.
	 */
	public int getVideoMissing()
	{
		int size = 0;
		synchronized(super.lock) {
			size = this.videoSize;
		}
		return liveReceiver.getVideoMissing(size);
	}
	
	public int getDataMissing()
	{
		int size = 0;
		synchronized(super.lock) {
			size = this.dataSize;
		}
		return liveReceiver.getDataMissing(size);
	}
	
	public int getAudioMissing()
	{
		int size = 0;
		synchronized(super.lock) {
			size = this.audioSize;
		}
		return liveReceiver.getAudioMissing(size);
	}

	/**
	 * The timecode and size are read in the same locked block so that they describe the same
	 * packet in progress.
	 */
	public void addVideoData(byte[] data, int offset, int length)
	{
		int size = 0;
		long tc = 0;
		synchronized(super.lock) {
			tc = this.videoTC;
			size = super.videoSize;
		}
		
		liveReceiver.addVideoData(data, offset, length, size, tc);
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		int size = 0;
		long tc = 0;
		synchronized(super.lock) {
			tc = this.dataTC;
			size = super.dataSize;
		}

		liveReceiver.addDataData(data, offset, length, size, tc);
	}

	public void addAudioData(byte[] data, int offset, int length)
	{
		int size = 0;
		long tc = 0;
		synchronized(super.lock) {
			tc = super.audioTC;
			size = super.audioSize;
		}

		liveReceiver.addAudioData(data, offset, length, size, tc);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}
	
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}
	
	/**
	 * The receiver is shut down before the base stream.
	 */
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
	
	/**
	 * The receiver is closed before the base stream.
	 */
	public void close()
	{
		liveReceiver.close();
		super.close();
	}
	
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}
	
	/**
	 * Receiver logging values are updated only when this stream is not a play stream, and the RTP
	 * session's values only when both an RTP stream and a session exist.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay()) {
			liveReceiver.updateLoggingValues();
		}
		
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
				rtpSession.updateLoggingValues();	
		}
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}
	
	public long getLastReceivedAudioTC() 
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}
	
	public long getLastSentAudioTC() 
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}
	
	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}
	
	
	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}
	
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}
	
	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Returns the receiver's cached audio codec config packet for the given timecode. The video
	 * variant below works the same way.
	 */
	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		return liveReceiver.getAudioCodecConfigPacket(tc);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		return liveReceiver.getVideoCodecConfigPacket(tc);
	}
	
	public void addAudioCodecConfigPacket(long absTC, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(absTC, packet);
	}

	public void addVideoCodecConfigPacket(long absTC, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(absTC, packet);
	}

	public void flush()
	{
		liveReceiver.flush();
	}
	
	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}
	
	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}
	
	/**
	 * Packetizer lookup by name goes through the receiver.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}
	
	/**
	 * Readiness is decided by the receiver, optionally checking audio and video codecs.
	 */
	public boolean isPublishStreamReady(boolean checkAudioCodec,boolean checkVideoCodec)
	{
		return liveReceiver.isPublishStreamReady(checkAudioCodec,checkVideoCodec);
	}

}
