package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import java.util.List;

/**
 * Receiving side of a live stream. A packet can arrive in pieces: start*Packet begins one, and
 * each add*Data call gives the piece length and the complete packet length. NullLiveReceiver
 * reports get*Missing as defaultValue minus the bytes received so far.
 */
public interface ILiveReceiver
{
	public void addAudioData(byte[] buffer, int start, int length, int completeLength, long timecode);
	public void addDataData(byte[] buffer, int start, int length, int completeLength, long timecode);
	public void addVideoData(byte[] buffer, int start, int length, int completeLength, long timecode);
	public void close();
	public void flush();
	/**
	 * NullLiveReceiver ignores tc and returns the last configuration packet added. Other receivers
	 * may use tc to choose among several.
	 */
	public AMFPacket getAudioCodecConfigPacket(long tc);
	public int getAudioCodecId();
	public int getAudioMissing(int defaultValue);
	public int getDataMissing(int defaultValue);
	public long getFirstPacketTC();
	public long getLastFlushAudioTC();
	public long getLastFlushDataTC();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public long getLastFlushTimecode();
	public long getLastFlushVideoTC();
	public AMFPacket getLastKeyFrame();
	public AMFPacket getLastPacket();
	public long getLastPacketTC();
	public long getLastReceivedAudioTC();
	public long getLastReceivedDataTC();
	public long getLastReceivedVideoTC();
	public long getLastSentAudioTC();
	public long getLastSentDataTC();
	public long getLastSentVideoTC();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerId);
	public long getMaxTimecode();
	public int getPacketCount();
	public List<AMFPacket> getPlayPackets();
	public long getTimecodeOffset();
	public AMFPacket getVideoCodecConfigPacket(long tc);
	public int getVideoCodecId();
	public int getVideoMissing(int defaultValue);
	public void init(IMediaStream stream);
	public boolean isPublishStreamReady(boolean audioReq, boolean videoReq);
	public void resetTimecodes();
	public void setAudioCodecId(int audioCodecId);
	public void setMaximumLiveLatency(int maxLatency);
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond);
	public void setSrc(int src);
	public void setVideoCodecId(int videoCodecId);
	public void shutdown();
	public void startAudioPacket();
	public void startDataPacket();
	public void startVideoPacket();
	public void trim();
	public void updateLoggingValues();
	/**
	 * These pair with get*CodecConfigPacket(tc); NullLiveReceiver keeps only the last packet added
	 * for each.
	 */
	public void addAudioCodecConfigPacket(long tc,AMFPacket amfPacket);
	public void addVideoCodecConfigPacket(long tc,AMFPacket amfPacket);

}
