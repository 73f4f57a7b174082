package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{
	}
	public DvrPacketHolder(AMFPacket packet, int type, int codec,	boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		if (packet != null && !codecConfig)
		{
			dataLen += computeDataLen(packet);
			duration = (int)packet.getTimecode();
		}
	}
	
	private final int computeDataLen(AMFPacket packet)
	{
		int dataLen = packet.getSize();
		if (packet.getType() == IVHost.CONTENTTYPE_AUDIO && FLVUtils.getAudioCodec(packet) == IVHost.CODEC_AUDIO_AAC)
			dataLen += 5;
			
		return dataLen;
		
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}
	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}
	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		holders.add(holder);
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += computeDataLen(holder.getPacket());
		}
		if (holders.size() == 1)
		{
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
		}
		else if (holders.size() > 1)
		{
			duration = (int)(holder.packetTimecode - packetTimecode + holder.duration);
		}
	}
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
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
	public int getDuration()
	{
		return duration;
	}
	public int getDataLen()
	{
		return dataLen;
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
	
	public static AMFPacket getLastPacket(DvrPacketHolder holderInfo)
	{
		AMFPacket packet = null;
		if (holderInfo.isGroup())
		{
			List<DvrPacketHolder> hs = holderInfo.getHolders();
			packet = DvrPacketHolder.getLastPacket(hs.get(hs.size()-1));
		}
		else
		{
			packet = holderInfo.getPacket();
		}
		return packet;
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holderInfo)
	{
		AMFPacket packet = null;
		if (holderInfo.isGroup())
		{
			List<DvrPacketHolder> hs = holderInfo.getHolders();
			packet = DvrPacketHolder.getFirstPacket(hs.get(0));
		}
		else
		{
			packet = holderInfo.getPacket();
		}
		return packet;
	}
	
	public void addEncryption(IDvrEncryptionInfo encryptionInfo)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		
		encryptions.addEncryption(encryptionInfo);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();
		
		this.encryptions.addEncryptions(encryptions);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public String toString()
	{
		String keyString = key ? Base64.subSequence("HA\\*'",35*33) : "";
		String codecConfigString = codecConfig ? FileChunk.concat(351/58, "otKfnno") : "";
		
		codecConfigString = String.format(FileChunk.concat(41*31,"\u007f}*z~/t"), keyString, codecConfigString);
		
		String dataTypeDesc = "D";
		if (type == IVHost.CONTENTTYPE_AUDIO)
			dataTypeDesc = "A";
		if (type == IVHost.CONTENTTYPE_VIDEO)
			dataTypeDesc = "V";
	
		return String.format(FileChunk.concat(72+52,"'\u0019(-P`ahaqNhdmoy6-zv`t(6g5fc\"<~;ii}%%e\"gqw<\"l)/x,nakur(6p5xbuI{xwxjlzd&c $2&\u0004,$qi)n*>2|=np2w(2.a'x-\"="), dataTypeDesc, packetTimecode, utcTimecode, duration, codecConfigString, codec, packetCount, dataLen, encryptions.size(), packet);
	}
}
