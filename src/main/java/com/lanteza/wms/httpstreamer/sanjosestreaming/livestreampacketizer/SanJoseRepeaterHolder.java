package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * One SanJose repeater message: chunk start, chunk end, TS data, reset, video or audio codec info,
 * metadata or a text message, with its timecode, sequence and chunk id. serialize and deserialize
 * must keep the same field order.
 */
public class SanJoseRepeaterHolder
{
	public final static int REPEATER_START = 1, REPEATER_END = 2, REPEATER_TS = 3, REPEATER_RESET = 4, REPEATER_SETCODECINFOVIDEO = 5, REPEATER_SETCODECINFOAUDIO = 6, REPEATER_METADATA = 7, REPEATER_MSG = 100;
	private int chunkId = 0;
	private int streamMode = 0, videoCodec = 0, audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	
	/**
	 * Starts empty rather than null, since writeUTF throws on null.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public SanJoseRepeaterHolder()
	{
		
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		// holder must not be null; its timecode becomes the message's.
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Parses what serialize writes: a 2 byte header length, then the header, then for TS and
	 * metadata the data. Fewer than 4 bytes, or a length past len, gives an empty holder of type
	 * 0. A read error gives null.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] block, int offset, int len)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		try
		{
			// Four bytes are enough for the length, the skipped byte and the type.
			if (len >= 4)
			{
				int position = 0;
				int dataLen = 0;

				dataLen = BufferUtils.byteArrayToInt(block, offset + position, 2);
				position += 2;

				// E.g. with len 30, at most 28 header bytes may follow the length.
				if (dataLen > len - position)
				{
					WMSLoggerFactory.getLogger(SanJoseRepeaterHolder.class).error("SanJoseRepeaterHolder.deserialize: header length " + dataLen + " past message length " + len);

				}
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(block, offset + position, dataLen);
					DataInputStream dis = new DataInputStream(bais);
					// position now points past the header, where TS and metadata data begin.
					position += dataLen;
					// The byte serialize writes as 2 is read and skipped.
					dis.readByte();
					repeaterHolder.repeaterType = dis.readByte();

					repeaterHolder.timecode = dis.readLong();
					repeaterHolder.sequence = dis.readLong();

					repeaterHolder.chunkId = dis.readInt();

					int streamDataLen = 0;

					switch (repeaterHolder.repeaterType)
					{

						case REPEATER_START:
						{
							repeaterHolder.streamMode = dis.readInt();
							repeaterHolder.videoCodec = dis.readInt();
							repeaterHolder.audioCodec = dis.readInt();
							repeaterHolder.encUrl = dis.readUTF();
							// load the descriptor
							streamDataLen = dis.readShort();
							if (streamDataLen > 0)
							{
								if (repeaterHolder.encRepeaterBytes == null)
								{
									repeaterHolder.encRepeaterBytes = new byte[streamDataLen];
								}
								dis.read(repeaterHolder.encRepeaterBytes);
							}
							break;

						}

						case REPEATER_TS:
						case REPEATER_METADATA:
						{

							// Same order as serialize: type, codec, key flag and data length.
							int type = dis.readByte();
							int codec = dis.readByte();
							boolean key = (dis.readByte() == 0) ? false : true;
							int tsDataLen = dis.readInt();
							// Everything after the header is this message's data, copied into its
							// own array. A TS header is 29 bytes, so position is 31, and a 200
							// byte message gives 169 data bytes.
							byte[] tsBlock = new byte[len - position];
							System.arraycopy(block, offset + position, tsBlock, 0, tsBlock.length);
							repeaterHolder.holder = new SanJoseTSHolder(type, codec, tsBlock, 0, tsBlock.length, repeaterHolder.timecode);
							repeaterHolder.holder.setKey(key);
							// The data length is kept as sent, apart from the block length.
							repeaterHolder.holder.setDataLen(tsDataLen);
							break;
						}

						case REPEATER_SETCODECINFOVIDEO:
						{
							repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
							readCodecInfo(dis, repeaterHolder.codecInfoVideo);
							break;
						}

						case REPEATER_SETCODECINFOAUDIO:
						{
							repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
							readCodecInfo(dis, repeaterHolder.codecInfoAudio);
							break;
						}

						case REPEATER_MSG:
						{
							repeaterHolder.repeaterMessage = dis.readUTF();
							break;
						}

						case REPEATER_END:
						case REPEATER_RESET:
						{


							break;
						}

					}

				}

			}

		}
		catch (Exception e)
		{
			// Any read past the header's end throws EOFException and lands here.
			WMSLoggerFactory.getLogger(SanJoseRepeaterHolder.class).error("SanJoseRepeaterHolder.deserialize: " + e.toString());
			repeaterHolder = null;
		}
		return repeaterHolder;
	}

	// a codec info as serialize writes it: its length, then its bytes
	private static void readCodecInfo(DataInputStream dis, MediaCodecInfoBase codecInfo) throws IOException
	{
		int codecInfoLen = dis.readInt();
		// A length past the bytes left is refused before allocating. Zero or less reads nothing
		// and leaves codecInfo as constructed.
		if (codecInfoLen > dis.available())
			throw new EOFException("codecInfoLen: " + codecInfoLen);
		if (codecInfoLen > 0)
		{
			byte[] codecData = new byte[codecInfoLen];
			dis.read(codecData);
			codecInfo.deserialize(codecData, 0, codecInfoLen);
		}
	}

	/**
	 * Names for logging. Any other value shows as UNKNOWN(n).
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		switch (repeaterType)
		{
			case REPEATER_START: return "START";
			case REPEATER_END: return "END";
			case REPEATER_TS: return "TS";
			case REPEATER_RESET: return "RESET";
			case REPEATER_SETCODECINFOVIDEO: return "SETCODECINFOVIDEO";
			case REPEATER_SETCODECINFOAUDIO: return "SETCODECINFOAUDIO";
			case REPEATER_METADATA: return "METADATA";
			case REPEATER_MSG: return "MSG";
		}
		return "UNKNOWN(" + repeaterType + ")";
	}

	/**
	 * A MSG holder whose sequence, timecode and chunk id stay 0.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{		
		SanJoseRepeaterHolder cdcHolder = new SanJoseRepeaterHolder();
		cdcHolder.setRepeaterType(REPEATER_MSG);
		cdcHolder.setRepeaterMessage(repeaterMessage);
		return cdcHolder;
	}
	
	/**
	 * Writes the header into header, hoffset and hlen. For TS and metadata the data isn't copied
	 * but referenced through data, doffset and dlen, and goes after the header. On an exception
	 * the header fields stay unset.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized repeaterHolderSerialized = new SanJoseRepeaterHolderSerialized();
		repeaterHolderSerialized.timecode = this.timecode;
		repeaterHolderSerialized.type = this.repeaterType;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Holds the place of the length, which is filled in once the size is known.
			dos.writeShort(0);
			dos.writeByte(2);
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeInt(this.chunkId);
			// START, END, TS, METADATA and both codec info types set the result type to 9. RESET
			// and MSG keep their repeater type.
			switch (this.repeaterType)
			{
				case REPEATER_START:
				{
					repeaterHolderSerialized.type = 9;
					dos.writeInt(this.streamMode);
					dos.writeInt(this.videoCodec);
					dos.writeInt(this.audioCodec);
					dos.writeUTF(this.encUrl);

					if (this.encRepeaterBytes != null)
					{
						// The descriptor length goes out as a short, as deserialize reads it.
						dos.writeShort(this.encRepeaterBytes.length);
						dos.write(this.encRepeaterBytes);
					}
					else
					{
						dos.writeShort(0);
					}
					break;
				}
				
				case REPEATER_END:
				{
					repeaterHolderSerialized.type = 9;
					break;
				}
				
				case REPEATER_METADATA:
				case REPEATER_TS:
				{
					repeaterHolderSerialized.type = 9;
					// These seven bytes end the header, and the data follows it.
					dos.writeByte(this.holder.getType());
					dos.writeByte(this.holder.getCodec());
					dos.writeByte((this.holder.isKey() ? 1 : 0));
					dos.writeInt(this.holder.getDataLen());
					repeaterHolderSerialized.data = this.holder.getBlock();
					repeaterHolderSerialized.doffset = this.holder.getOffset();
					repeaterHolderSerialized.dlen = this.holder.getLen();
					break;
				}
				
				case REPEATER_RESET:
					break;
				
				case REPEATER_SETCODECINFOVIDEO:
				{
					repeaterHolderSerialized.type = 9;
					if (this.codecInfoVideo != null)
					{
						int serializeLen = this.codecInfoVideo.getSerializeSize();
						dos.writeInt(serializeLen);
						byte[] buffer = new byte[serializeLen];
						this.codecInfoVideo.serialize(buffer, 0);
						dos.write(buffer);
					}
					else
					{
						// A zero length tells readCodecInfo there is nothing to read.
						dos.writeInt(0);
					}
					break;
				}

				case REPEATER_SETCODECINFOAUDIO:
				{
					repeaterHolderSerialized.type = 9;
					if (this.codecInfoAudio != null)
					{
						int serializeLen = this.codecInfoAudio.getSerializeSize();
						dos.writeInt(serializeLen);
						byte[] buffer = new byte[serializeLen];
						this.codecInfoAudio.serialize(buffer, 0);
						dos.write(buffer);
					}
					else
					{
						dos.writeInt(0);
					}

					break;
				}

				case REPEATER_MSG:
				{
					// repeaterMessage must not be null here, as writeUTF throws on null.
					dos.writeUTF(this.repeaterMessage);
					break;
				}
	
			}

			byte[] block = baos.toByteArray();
			int blockLen = block.length;
			// The length counts the bytes after itself: a RESET header is 24 bytes, so 22 is
			// written.
			BufferUtils.intToByteArray(blockLen - 2, block, 0, 2);

			repeaterHolderSerialized.header = block;
			repeaterHolderSerialized.hoffset = 0;
			repeaterHolderSerialized.hlen = blockLen;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseRepeaterHolder.class).error("SanJoseRepeaterHolder.serialize: " + e.toString());

		}

		return repeaterHolderSerialized;
	}

	public int getChunkId()
	{
		return chunkId;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}
	
	public int getVideoCodec()
	{
		return videoCodec;
	}
	
	public int getAudioCodec()
	{
		return audioCodec;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public SanJoseTSHolder getHolder()
	{
		return holder;
	}
	
	public long getSequence()
	{
		return sequence;
	}
	
	public int getRepeaterType()
	{
		return repeaterType;
	}
	
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
	
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}


	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}


	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}


	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}
