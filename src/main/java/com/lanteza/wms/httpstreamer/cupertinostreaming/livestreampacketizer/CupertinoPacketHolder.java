/*
 * Wraps one AMF media packet with its millisecond and 90 kHz timecodes, type, codec and flags, or
 * acts as a group of such holders. addHolder builds a group: the first member supplies the group's
 * packet and timecodes, and later members extend its duration. dataLen sums the payload size of
 * counted packets, leaving out codec config holders and adding 5 bytes for each AAC audio packet.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public CupertinoPacketHolder()
	{
	}

	/**
	 * This constructor has no codec config flag, so any non-null packet is counted in dataLen.
	 */
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null)
			dataLen += computePacketLen(packet);
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec config packets are kept but left out of dataLen.
		if (packet != null && !codecConfig)
			dataLen += computePacketLen(packet);
	}

	/**
	 * Uses the packet size, plus 5 for audio whose FLV codec id is 10 (AAC), e.g. a 300-byte AAC
	 * tag counts as 305.
	 */
	private final int computePacketLen(AMFPacket packet)
	{
		int tagSize = packet.getSize();

		// need to include extra 5 bytes for AAC bit stream
		if (packet.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			int acodec = FLVUtils.getAudioCodec(packet);
			if (acodec == 10)
				tagSize = tagSize + 5;
		}

		return tagSize;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long tc)
	{
		this.timecode = tc;
	}

	public void setTimecode90(long tc)
	{
		this.timecode90 = tc;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * Non-config members raise packetCount and dataLen; config members are stored but not counted.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();

		holders.add(holder);

		// do not count codec packets
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += computePacketLen(holder.getPacket());
		}

		// The group adopts the first member's packet and timecodes, e.g. members at 1000, 1033 and
		// 1066 ms give timecode 1000 and, after the third, duration 66.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
		{
			duration = (int) (holder.timecode - this.timecode);
		}
	}

	/**
	 * True once any holder has been added, even a codec config one.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}

	public int getDuration()
	{
		return duration;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	/**
	 * Overwrites the total that the constructors and addHolder have built up.
	 */
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@SuppressWarnings("boxing")
	@Override
	public String toString()
	{
		// Formats the ten fields in the order given for logging.
		return String.format(com.lanteza.io.FileChunk.concat((-45 - 40), ""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}
}
