package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Live receiver that keeps no packets: it only tracks how much of each packet has arrived. Repeater receivers extend it.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;
	protected int audioLevel = 0;
	protected int dataLevel = 0;
	protected int videoLevel = 0;
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;
	protected AMFPacket audioCodecConfigPacket = null;
	protected AMFPacket videoCodecConfigPacket = null;

	public void addAudioData(byte[] buffer, int start, int length, int completeLength, long timecode)
	{
		// audioLevel counts the bytes of the current packet and returns to 0 once completeLength
		// is reached. Example: completeLength 300 with pieces of 128, 128 and 44 gives 128, then
		// 256, then 0.
		audioLevel += length;
		if (audioLevel >= completeLength)
			audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int start, int length, int completeLength, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= completeLength)
			dataLevel = 0;
	}

	public void addVideoData(byte[] buffer, int start, int length, int completeLength, long timecode)
	{
		videoLevel += length;
		if (videoLevel >= completeLength)
			videoLevel = 0;
	}

	public void close()
	{
	}

	public void flush()
	{
	}

	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		return audioCodecConfigPacket;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public int getAudioMissing(int defaultValue)
	{
		// Example: defaultValue 300 with 256 bytes received gives 44.
		return defaultValue - audioLevel;
	}

	public int getDataMissing(int defaultValue)
	{
		return defaultValue - dataLevel;
	}

	public long getFirstPacketTC()
	{
		// Packets are not kept, so this and every other timecode getter below return -1.
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public AMFPacket getLastKeyFrame()
	{
		// null because no packets are kept.
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerId)
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// A new empty list on every call.
		return new ArrayList<AMFPacket>();
	}

	public long getTimecodeOffset()
	{
		return -1;
	}

	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		return videoCodecConfigPacket;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getVideoMissing(int defaultValue)
	{
		return defaultValue - videoLevel;
	}

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isPublishStreamReady(boolean audioReq, boolean videoReq)
	{
		// Always ready, whatever audio and video are required.
		return true;
	}

	public void resetTimecodes()
	{
		// Only partial packet counts are cleared; codec ids and configuration packets are kept.
		audioLevel = 0;
		dataLevel = 0;
		videoLevel = 0;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public void setMaximumLiveLatency(int maxLatency)
	{
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void shutdown()
	{
	}

	public void startAudioPacket()
	{
		// Drops any partial count, so the new packet is counted from 0.
		audioLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void trim()
	{
	}

	public void updateLoggingValues()
	{
	}

	public void addAudioCodecConfigPacket(long tc, AMFPacket amfPacket)
	{
		// tc is ignored, and the new packet replaces the one kept before.
		audioCodecConfigPacket = amfPacket;
	}

	public void addVideoCodecConfigPacket(long tc, AMFPacket amfPacket)
	{
		videoCodecConfigPacket = amfPacket;
	}
}
