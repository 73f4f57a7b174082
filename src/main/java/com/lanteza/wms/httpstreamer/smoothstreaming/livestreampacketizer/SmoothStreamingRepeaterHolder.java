package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * One step of a live Smooth Streaming packetizer, as it is sent to an edge: the start, media packets,
 * header and end of a fragment, a reset, the PlayReady key or a message.
 */
public class SmoothStreamingRepeaterHolder
{
	/**
	 * repeaterType goes out as one byte, so these values form part of the serialized block and
	 * must not change.
	 */
	public final static int REPEATER_START = 1, REPEATER_MEDIAPACKET = 2, REPEATER_HEADER = 3, REPEATER_END = 4, REPEATER_RESET = 5, REPEATER_PLAYREADYKEY = 6, REPEATER_MSG = 100;

	private int type = 0;
	private int repeaterType = 0;
	private long sequence = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		// A message holder keeps type, sequence and times at 0 until they are set.
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.repeaterType = REPEATER_MSG;
		holder.repeaterMessage = repeaterMessage;
		return holder;
	}

	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized serialized = new SmoothStreamingRepeaterHolderSerialized();
		// Milliseconds, taken from startTime.
		serialized.timecode = getTimecode();
		serialized.type = 9;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Placeholder for the length of the rest of the block. It is filled in once the block
			// is complete.
			dos.writeShort(0);
			dos.writeByte(1);
			// This field order is the serialized layout. Reordering or adding a field changes
			// every block sent.
			dos.writeByte(repeaterType);
			dos.writeByte(type);
			dos.writeLong(sequence);
			dos.writeLong(fragmentId);
			dos.writeLong(startTime);
			dos.writeLong(endTime);
			switch (repeaterType)
			{
				case REPEATER_MEDIAPACKET:
					// The packet bytes go into data, not into the header block.
					dos.writeLong(mediaPacket.getTimecode());
					dos.writeInt(mediaPacket.getCTTS());
					dos.writeByte(mediaPacket.getFrameType());
					byte[] packetData = mediaPacket.getFragmentList().toByteArray();
					serialized.data = packetData;
					serialized.dlen = packetData.length;
					break;

				case REPEATER_HEADER:
					// Audio is used when both infos are set. The byte 8 or 9 says which info
					// follows, matching the track types of SmoothStreamingRepeaterList.
					if (mediaInfoAudio != null)
					{
						dos.writeByte(8);
						dos.writeInt(mediaInfoAudio.getAudioBitrate());
						dos.writeInt(mediaInfoAudio.getAudioSamplingRate());
						dos.writeInt(mediaInfoAudio.getAudioChannels());
						dos.writeInt(mediaInfoAudio.getAudioBitsPerSample());
						dos.writeInt(mediaInfoAudio.getAudioPacketSize());
						dos.writeUTF(mediaInfoAudio.getAudioFourCC() == null ? "" : mediaInfoAudio.getAudioFourCC());
						dos.writeUTF(mediaInfoAudio.getAudioTag() == null ? "" : mediaInfoAudio.getAudioTag());
						writeBytes(dos, mediaInfoAudio.getAudioWaveFormatEx());
					}
					else if (mediaInfoVideo != null)
					{
						dos.writeByte(9);
						dos.writeInt(mediaInfoVideo.getVideoBitrate());
						dos.writeInt(mediaInfoVideo.getVideoWidth());
						dos.writeInt(mediaInfoVideo.getVideoHeight());
						dos.writeInt(mediaInfoVideo.getDisplayWidth());
						dos.writeInt(mediaInfoVideo.getDisplayHeight());
						dos.writeUTF(mediaInfoVideo.getVideoFourCC() == null ? "" : mediaInfoVideo.getVideoFourCC());
						writeBytes(dos, mediaInfoVideo.getVideoCodecPrivateData());
					}
					else
						dos.writeByte(0);
					// The header bytes travel as data, with the offset and length of the
					// PacketFragment.
					if (fragmentHeader != null && fragmentHeader.getHeaderData() != null)
					{
						PacketFragment headerData = fragmentHeader.getHeaderData();
						serialized.data = headerData.getBuffer();
						serialized.doffset = headerData.getOffset();
						serialized.dlen = headerData.getLen();
					}
					break;

				case REPEATER_PLAYREADYKEY:
					// The key id is written as a string, followed by the raw content key with its
					// length.
					dos.writeUTF(playReadyKeyInfo.getKeyIdAsString());
					writeBytes(dos, playReadyKeyInfo.getContentKey());
					break;

				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
			}
			byte[] block = baos.toByteArray();
			// Overwrites the two placeholder bytes with the length that follows them; for example,
			// a 45 byte block stores 43.
			BufferUtils.intToByteArray(block.length - 2, block, 0, 2);
			serialized.header = block;
			serialized.hoffset = 0;
			serialized.hlen = block.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: " + e.toString());
		}
		return serialized;
	}

	private static void writeBytes(DataOutputStream dos, byte[] bytes) throws java.io.IOException
	{
		// A length prefix, then the bytes. Null and empty arrays both go as length 0 with nothing
		// after.
		dos.writeInt(bytes == null ? 0 : bytes.length);
		if (bytes != null)
			dos.write(bytes);
	}

	public long getTimecode()
	{
		// startTime is in 100ns units, so 1,234,560,000 becomes 123,456 ms.
		return startTime / 10000;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
}
