/*
 * Converts one repeater event (stream start or end, a TS packet, a reset, codec info or a text
 * message) to and from a compact big-endian binary record. serialize writes a header made of a
 * 2-byte length prefix, a format byte, the type byte, timecode, sequence and chunk id. Fields
 * chosen by the type follow the header. TS packet bytes are not copied into the header but are
 * handed back by reference beside it. deserialize reads the same layout from a block and, for TS
 * records, points a new CupertinoTSHolder at the bytes that follow the header. The typed
 * constructors and createRepeaterMessage set the repeater type, which decides which fields are
 * written and read.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class CupertinoRepeaterHolder
{
	/**
	 * Record type codes, each written as one byte. The audio variants share the layout of their
	 * non-audio counterparts in both serialize and deserialize.
	 */
	public final static int REPEATER_START = 1, REPEATER_END = 2, REPEATER_TS = 3, REPEATER_RESET = 4, REPEATER_SETCODECINFOVIDEO = 5, REPEATER_SETCODECINFOAUDIO = 6, REPEATER_AUDIOSTART = 11, REPEATER_AUDIOEND = 12, REPEATER_AUDIOTS = 13, REPEATER_MSG = 100;
	private int chunkId = 0;
	private int streamMode = 0, videoCodec = 0, audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	
	private String encUrl = "";
	/**
	 * Descriptor bytes for start records, written after encUrl with a 2-byte length; a null array
	 * is written as length 0.
	 */
	private byte[] encRepeaterBytes = null;
	
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public String getAudioCodecDescription()
	{
		return null;
	}

	public String getVideoCodecDescription()
	{
		return null;
	}

	public CupertinoRepeaterHolder()
	{
		
	}

	/**
	 * Builds a REPEATER_START record carrying the stream mode, the codec ids, the URL string and
	 * the descriptor bytes.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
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

	/**
	 * Builds a REPEATER_END record, which serializes with only the common header fields.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Builds a REPEATER_TS record; the timecode is read from the packet holder, so holder must not
	 * be null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Builds a REPEATER_RESET record; chunk id and timecode stay 0 in the header.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Parses one record starting at offset; len covers the header and, for TS records, the packet
	 * payload that follows it. Returns null when any read throws, but returns a holder with type 0
	 * when len is under 4 or when the length prefix exceeds the bytes available.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] block, int offset, int len)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
		try
		{
			if (len >= 4)
			{
				int position = 0;
				int dataLen = 0;

				dataLen = BufferUtils.byteArrayToInt(block, offset + position, 2);
				position += 2;

				// Example: with len 30 and a prefix of 40, the header claims more than the 28
				// bytes after the prefix, so nothing is parsed.
				if (dataLen > len - position)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.concat(355 / 56, "") + dataLen + "" + len);

				}
				else
				{
					// The stream is bounded to dataLen bytes, so a field that runs past the header
					// ends in an EOFException and a null result.
					ByteArrayInputStream bais = new ByteArrayInputStream(block, offset + position, dataLen);
					DataInputStream dis = new DataInputStream(bais);
					// position now marks the first byte after the header, which TS records use as
					// the payload start.
					position += dataLen;
					// Skips the format byte that serialize writes as 2; its value is not checked.
					dis.readByte();
					repeaterHolder.repeaterType = dis.readByte();

					repeaterHolder.timecode = dis.readLong();
					repeaterHolder.sequence = dis.readLong();

					repeaterHolder.chunkId = dis.readInt();

					int streamDataLen = 0;

					switch (repeaterHolder.repeaterType)
					{

						case REPEATER_START:
						case REPEATER_AUDIOSTART:
						{
							repeaterHolder.streamMode = dis.readInt();
							repeaterHolder.videoCodec = dis.readInt();
							repeaterHolder.audioCodec = dis.readInt();
							repeaterHolder.encUrl = dis.readUTF();
							// load the descriptor
							streamDataLen = dis.readShort();
							// A length of 0 leaves encRepeaterBytes null, which matches what
							// serialize writes for a null descriptor.
							if (streamDataLen > 0)
							{
								// On a freshly built holder this is always null, so the array is
								// sized from the record.
								if (repeaterHolder.encRepeaterBytes == null)
								{
									repeaterHolder.encRepeaterBytes = new byte[streamDataLen];
								}
								dis.read(repeaterHolder.encRepeaterBytes);
							}
							break;

						}

						case REPEATER_TS:
						case REPEATER_AUDIOTS:
						{

							int type = dis.readByte();

							long timecode90;
							int duration;
							int codec;
							long streamTimecode = repeaterHolder.timecode;
							timecode90 = dis.readLong();
							duration = dis.readInt();
							codec = dis.readByte();
							boolean key;
							key = (dis.readByte() == 0) ? false : true;
							// The packet bytes are not copied: the holder references block from
							// just after the header to the end of len. Example: offset 10, a
							// 40-byte header body (position 42) and len 100 give a payload offset
							// of 52 and a length of 58.
							repeaterHolder.holder = new CupertinoTSHolder(type, codec, block, offset + position, len - position, streamTimecode, timecode90);
							repeaterHolder.holder.setKey(key);
							repeaterHolder.holder.setDuration(duration);
							break;
						}

						case REPEATER_SETCODECINFOVIDEO:
						{

							repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();

							int codecInfoLen = dis.readInt();
							// Rejects a length larger than the bytes left in the header; the
							// EOFException is caught below and the method returns null.
							if (codecInfoLen > dis.available())
							{
								throw new EOFException("codecInfoLen: " + codecInfoLen);
							}
							if (codecInfoLen > 0)
							{
								byte[] codecData = new byte[codecInfoLen];
								dis.read(codecData);
								repeaterHolder.codecInfoVideo.deserialize(codecData, 0, codecInfoLen);
							}

							break;
						}

						case REPEATER_SETCODECINFOAUDIO:
						{

							repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();

							int codecInfoLen = dis.readInt();
							if (codecInfoLen > dis.available())
							{
								throw new EOFException("codecInfoLen: " + codecInfoLen);
							}
							if (codecInfoLen > 0)
							{
								byte[] codecData = new byte[codecInfoLen];
								dis.read(codecData);
								repeaterHolder.codecInfoAudio.deserialize(codecData, 0, codecInfoLen);
							}

							break;
						}

						case REPEATER_MSG:
						{
							repeaterHolder.repeaterMessage = dis.readUTF();
							break;
						}

						// These types carry nothing beyond the common header.
						case REPEATER_END:
						case REPEATER_RESET:
						case REPEATER_AUDIOEND:
						{


							break;
						}

					}

				}

			}

		}
		catch (Exception e)
		{
			// Any parse failure is logged and reported to the caller as null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.concat(609 / 106, "") + e.toString());
			repeaterHolder = null;
		}
		return repeaterHolder;
	}

	/**
	 * Builds a REPEATER_MSG record, whose only payload is the UTF string.
	 */
	public static CupertinoRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{		
		CupertinoRepeaterHolder cdcHolder = new CupertinoRepeaterHolder();
		cdcHolder.setRepeaterType(REPEATER_MSG);
		cdcHolder.setRepeaterMessage(repeaterMessage);
		return cdcHolder;
	}
	
	/**
	 * Writes the header into a new byte array and fills the returned object's header, hoffset and
	 * hlen. For TS records, data, doffset and dlen point at the packet holder's own block. The
	 * result type is 9 for most records, but REPEATER_RESET, REPEATER_MSG and unmatched types keep
	 * their own code. On an exception the error is logged and the header fields are left unfilled.
	 */
	public CupertinoRepeaterHolderSerialized serialize()
	{
		CupertinoRepeaterHolderSerialized repeaterHolderSerialized = new CupertinoRepeaterHolderSerialized();
		repeaterHolderSerialized.timecode = this.timecode;
		repeaterHolderSerialized.type = this.repeaterType;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Placeholder for the length prefix, which is patched once the full size is known.
			dos.writeShort(0);
			dos.writeByte(2);
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeInt(this.chunkId);
			switch (this.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIOSTART:
				{
					repeaterHolderSerialized.type = 9;
					dos.writeInt(this.streamMode);
					dos.writeInt(this.videoCodec);
					dos.writeInt(this.audioCodec);
					// writeUTF throws on a null string, so encUrl must be set; the exception is
					// caught and logged below.
					dos.writeUTF(this.encUrl);

					if (this.encRepeaterBytes != null)
					{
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
				case REPEATER_AUDIOEND:
				{
					repeaterHolderSerialized.type = 9;
					break;
				}
				
				case REPEATER_AUDIOTS:
				case REPEATER_TS:
				{
					repeaterHolderSerialized.type = 9;
					// Only packet metadata goes into the header. The payload bytes are passed by
					// reference in data, doffset and dlen, and deserialize expects them to follow
					// the header directly.
					dos.writeByte(this.holder.getType());
					dos.writeLong(this.holder.getTimecode90());
					dos.writeInt(this.holder.getDuration());
					dos.writeByte(this.holder.getCodec());
					dos.writeByte((this.holder.isKey() ? 1 : 0));
					repeaterHolderSerialized.data = this.holder.getBlock();
					repeaterHolderSerialized.doffset = this.holder.getOffset();
					repeaterHolderSerialized.dlen = this.holder.getLen();
					break;
				}
				
				// Reset records keep their own type code in the result rather than 9.
				case REPEATER_RESET:
					break;
				
				case REPEATER_SETCODECINFOVIDEO:
				{
					repeaterHolderSerialized.type = 9;
					if (this.codecInfoVideo != null)
					{
						// Example: a 20-byte codec blob is written as the int 20 followed by those
						// 20 bytes, while null codec info writes just the int 0.
						int serializeLen = this.codecInfoVideo.getSerializeSize();
						dos.writeInt(serializeLen);
						byte[] buffer = new byte[serializeLen];
						this.codecInfoVideo.serialize(buffer, 0);
						dos.write(buffer);
					}
					else
					{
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
					// A null message makes writeUTF throw; the error is logged and the header is
					// left unset.
					dos.writeUTF(this.repeaterMessage);
					break;
				}
	
			}

			byte[] block = baos.toByteArray();
			int blockLen = block.length;
			// The prefix counts the bytes after itself. Example: an END record is 2+1+1+8+8+4 = 24
			// bytes, so the prefix holds 22.
			BufferUtils.intToByteArray(blockLen - 2, block, 0, 2);

			repeaterHolderSerialized.header = block;
			repeaterHolderSerialized.hoffset = 0;
			repeaterHolderSerialized.hlen = blockLen;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence("", 115 + 72) + e.toString());

		}

		return repeaterHolderSerialized;
	}

	public int getChunkId()
	{
		return chunkId;
	}
	
	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	public int getVideoCodec()
	{
		return videoCodec;
	}
	
	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}
	
	public int getAudioCodec()
	{
		return audioCodec;
	}
	
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public CupertinoTSHolder getHolder()
	{
		return holder;
	}
	
	public void setHolder(CupertinoTSHolder holder)
	{
		this.holder = holder;
	}
	
	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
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
	
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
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
