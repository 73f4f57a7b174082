/*
 * Carries one media packet and its attributes (type, codec, timecode, key, codec-config and
 * force-flush flags, codec info and an optional metadata packet) from one packetizer stage to the
 * next. The full constructor sets dataLen from the packet's size, except for codec-config packets,
 * which count as zero bytes of data. The remaining fields are set through setters, and toString
 * formats the main ones for logging.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder
{

	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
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
	
	public SanJosePacketHolder()
	{
	}
	
	/**
	 * dataLen stays 0 when the packet is null or codecConfig is true, e.g. a 40-byte config packet
	 * gives 0, while a 40-byte media packet gives 40.
	 */
	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		
		if (packet != null)
		{
			if (!codecConfig)
			{
				this.dataLen = this.dataLen + packet.getSize();
			}
		}
	}
	
	public AMFPacket getPacket()
	{
		return this.packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public long getTimecode()
	{
		return this.timecode;
	}

	public int getDuration()
	{
		return this.duration;
	}

	public int getPacketCount()
	{
		return this.packetCount;
	}

	public int getCodec()
	{
		return this.codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getType()
	{
		return this.type;
	}	
	
	public void setType(int type)
	{
		this.type = type;
	}	
	
	public boolean isCodecConfig()
	{
		return this.codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return this.key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public boolean isForceFlush()
	{
		return this.forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen()
	{
		return this.dataLen;
	}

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

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	@Override
	public String toString()
	{
		// The format string takes five arguments in order: type, codec, one of two strings picked
		// by codecConfig, timecode and dataLen.
		return String.format(FileChunk.concat(1 - -20, ""), type, codec, codecConfig ? FileChunk.concat(733 / 136, "") : Base64.subSequence("", 55 * 45),timecode,dataLen);
	}
}
