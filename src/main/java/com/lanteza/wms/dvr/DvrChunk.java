/*
 * Holds one DVR media chunk: its start in several time bases, its duration, optional audio and
 * video codec info, encryption info, a bitrate and the raw payload bytes. serialize writes the
 * fields in a fixed order with length-prefixed optional blocks, and deserialize must read them
 * back in exactly that order. deepCopy makes independent copies of the nested objects and the
 * payload. equals and hashCode compare the same set of fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private final static Class<DvrChunk> loggerClass = DvrChunk.class; 
	
	/**
	 * Start positions in DVR, UTC and packet time, plus packetStart90; all are -1 until set, as
	 * the constructor shows.
	 */
	private long dvrStart;
	private long utcStart;
	private long packetStart;
	private long packetStart90;
	private int duration;
	private byte[] bytes = null;
	private int bitrate = 0;
	
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	
	/**
	 * Starts as an empty holder rather than null; setEncrypts can replace it, including with null,
	 * which serialize and equals both handle.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder(); 
	
	public DvrChunk()
	{
		dvrStart = -1;
		utcStart = -1;
		packetStart = -1;
		packetStart90 = -1;
		duration = 0;
	}
	
	public long getDvrStart()
	{
		return dvrStart;
	}
	public void setDvrStart(long dvrStart) 
	{
		this.dvrStart = dvrStart;
	}
	
	public long getUtcStart() 
	{
		return utcStart;
	}
	public void setUtcStart(long utcStart) 
	{
		this.utcStart = utcStart;
	}
	
	public int getDuration() 
	{
		return duration;
	}
	
	public void setDuration(int duration) 
	{
		this.duration = duration;
	}
	
	
	public long getPacketStart() {
		return packetStart;
	}

	public void setPacketStart(long packetStart) {
		this.packetStart = packetStart;
	}

	public long getPacketStart90() {
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90) {
		this.packetStart90 = packetStart90;
	}

	public byte[] getBytes() 
	{
		return bytes;
	}
	public void setBytes(byte[] bytes) 
	{
		this.bytes = bytes;
	}

	public MediaCodecInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}
	
	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public MediaCodecInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encryptionHolder) {
		this.encryptionHolder = encryptionHolder;
	}
	
	public DvrEncryptionInfoHolder getEncryptionHolder() {
		return this.encryptionHolder;
	}
	
	public void serialize(DataOutputStream dos, boolean serializeEncryption)
	{
		byte[] audioBytes = null;
		byte[] videoBytes = null;
		
		try {
			
			// Layout: the version byte 1, dvrStart as a long, duration as an int, then utcStart,
			// packetStart and packetStart90 as longs (37 bytes so far). Four int-length-prefixed
			// blocks follow, for audio info, video info, encryption and payload. A chunk with no
			// optional data therefore serializes to 37 + 4*4 = 53 bytes.
			dos.writeByte(1);
			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			// An absent block is written as length 0 so the reader can still find the next length
			// prefix.
			if (mediaInfoAudio != null)
				audioBytes = mediaInfoAudio.serialize();

			if (audioBytes != null)
			{
				dos.writeInt(audioBytes.length);
				dos.write(audioBytes);
			} 
			else
				dos.writeInt(0);

			if (mediaInfoVideo != null)
				videoBytes = mediaInfoVideo.serialize();
			
			if (videoBytes != null)
			{
				dos.writeInt(videoBytes.length);
				dos.write(videoBytes);
			} 
			else
				dos.writeInt(0);
			
			byte[] arr = null; 
			// With serializeEncryption false, the encryption block is written as length 0, the
			// same as an empty holder.
			if (serializeEncryption && encryptionHolder != null)
				arr = encryptionHolder.serialize();
				
			if (arr != null && arr.length > 0) {
				dos.writeInt(arr.length);
				dos.write(arr);
			} 
			else
				dos.writeInt(0);
		
			arr = null; 
			// The payload goes last; bitrate is not part of this layout.
			if (bytes != null)
			{
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
			else
				dos.writeInt(0);
		}
		catch(Exception e)
		{
			// Errors are logged and not rethrown; whatever was written before the failure stays in
			// the stream.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.concat(55 * 23, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize(boolean serializeEncryption)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
	
		serialize(dos, serializeEncryption);
		
		// DataOutputStream writes straight through to the byte array stream, so no flush is needed
		// before toByteArray.
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}
	
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			// The version byte is read and discarded. Field order must match serialize exactly,
			// since nothing else marks where a field begins.
			buffer.get(); // version
			dvrStart = buffer.getLong();
			duration = buffer.getInt();
			utcStart = buffer.getLong();
			
			packetStart = buffer.getLong();
			packetStart90 = buffer.getLong();
			
			int len = buffer.getInt();
			// A zero length skips the block and leaves the current field as it was, so a reused
			// chunk can keep older audio, video, encryption or payload values.
			if (len > 0) {
				byte[] bytes = new byte[len];
				buffer.get(bytes, 0, bytes.length);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(bytes, 0, bytes.length);
			} 

			len = buffer.getInt();
			if (len > 0) {
				byte[] bytes = new byte[len];
				buffer.get(bytes, 0, bytes.length);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(bytes, 0, bytes.length);
			}

			len = buffer.getInt();
			if (len > 0) {
				byte[] bytes = new byte[len];
				buffer.get(bytes, 0, bytes.length);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(bytes);
			}
			
			len = buffer.getInt();
			if (len > 0) {
				byte[] bytes = new byte[len];
				buffer.get(bytes, 0, bytes.length);
				this.bytes = bytes;
			}
		}
		catch(Exception e)
		{
			// On a short buffer or a bad block, the error is logged with the buffer's capacity and
			// position. Fields read before the failure keep their new values.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.concat(67 + 105, "") + buffer.capacity() + "" +  buffer.position() + FileChunk.concat(53 * 15, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void deepCopy(DvrChunk chunk) {
		
		// A null source leaves this chunk untouched.
		if (chunk == null)
			return;

		dvrStart = chunk.dvrStart;
		utcStart = chunk.utcStart;
		packetStart = chunk.packetStart;
		packetStart90 = chunk.packetStart90;
		duration = chunk.duration;
		bitrate = chunk.bitrate;
		
		// Nested info objects are rebuilt rather than shared; where the source has null, this
		// chunk keeps its own value.
		if (chunk.mediaInfoVideo != null) {
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deepCopy(chunk.mediaInfoVideo);
		}
		if (chunk.mediaInfoAudio != null) {
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deepCopy(chunk.mediaInfoAudio);
		}
		
		DvrEncryptionInfoHolder encryHolder = chunk.getEncryptionHolder();
		
		if (encryHolder != null) {
			encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encrypts = encryHolder.getEncrypts();
			
			if (!CollectionUtils.isEmpty(encrypts)) {
				for(IDvrEncryptionInfo encryption : encrypts) {
					try {
						// Each encryption entry is cloned; an entry whose clone fails is skipped
						// after its stack trace is printed.
						encryptionHolder.addEncryption((IDvrEncryptionInfo)encryption.clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (chunk.bytes != null) 
		{
			// The payload is copied into a new array, so later changes to either chunk's bytes do
			// not affect the other.
			bytes = new byte[chunk.bytes.length];
			System.arraycopy(chunk.bytes, 0, bytes, 0, bytes.length);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		
		if( (o == null) || (o instanceof DvrChunk == false) ) {
			return false;
		}
		
		DvrChunk chunk = (DvrChunk)o;
		return dvrStart == chunk.dvrStart && 
				duration == chunk.duration &&
				packetStart == chunk.packetStart &&
				packetStart90 == chunk.packetStart90 && 
				utcStart == chunk.utcStart && 
				bitrate == chunk.bitrate &&
				(mediaInfoAudio == null ? chunk.mediaInfoAudio == null : mediaInfoAudio.equals(chunk.mediaInfoAudio)) && 
				(mediaInfoVideo == null ? chunk.mediaInfoVideo == null : mediaInfoVideo.equals(chunk.mediaInfoVideo)) && 
				(encryptionHolder == null ? chunk.encryptionHolder == null : encryptionHolder.equals(chunk.encryptionHolder)) &&
				Arrays.equals(bytes, chunk.bytes);
	}
	
	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal chunks hash equally; the long fields are cast
		// to int, which keeps only their low 32 bits.
		int hash = 1;
		hash = 31 * hash + (int)dvrStart;
		hash = 31 * hash + duration;
		hash = 31 * hash + (int)packetStart;
		hash = 31 * hash + (int)packetStart90;
		hash = 31 * hash + (int)utcStart;
		hash = 31 * hash + bitrate;
		hash = 31 * hash + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		hash = 31 * hash + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		hash = 31 * hash + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		hash = 31 * hash + Arrays.hashCode(bytes);
		return hash;
	}
	
	@Override
	public String toString() {
		String formatString = FileChunk.concat(870 / 194, "");
		// Formats the timing fields, the bitrate, the payload length (0 when null), the codec info
		// and the encryption holder's size.
		return String.format(formatString ,dvrStart, duration, packetStart, packetStart90, utcStart, bitrate, bytes == null ? 0 : bytes.length, mediaInfoAudio, mediaInfoVideo, encryptionHolder.size());
	}
}
