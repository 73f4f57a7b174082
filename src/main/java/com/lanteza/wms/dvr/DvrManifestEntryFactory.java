/*
 * Rebuilds manifest entries from the binary records the entry classes write. It reads a version
 * byte and a type int, then switches on type: 999 gives a codec entry, 998 a time map entry, 0 a
 * metadata entry, and the audio, video and data content types a chunk entry. Each branch reads
 * fields in its writer's order, with packet and UTC time present only from version 2 on. An
 * unknown type yields null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;
	
	public DvrManifestEntryFactory() {
	}
	
	/**
	 * The buffer must begin at a record's version byte.
	 */
	public static DvrManifestEntry deserialize(byte[] buf) {
		ByteBuffer reader = ByteBuffer.wrap(buf);
		return deserialize(reader);
	}
	
	/**
	 * Advances the reader past the bytes it consumes, so records can be read back to back from one
	 * buffer.
	 */
	public static DvrManifestEntry deserialize(ByteBuffer reader) {
		DvrManifestEntry entry = null;
		try {
			long packetTime = 0;
			long utcTime = 0;
			
			byte version = reader.get();
			int type = reader.getInt();
			switch(type)
			{
				case 999: {
					int index = reader.getInt();
					long dvrStart = reader.getLong();
					// Version 1 records lack these two longs, so both stay 0.
					if ( version > 1 ) {
						packetTime = reader.getLong();
						utcTime = reader.getLong();
					}
					
					MediaCodecInfoVideo videoCodec = null;
					// Video precedes audio here, matching the codec entry writer.
					int videoCodecLength = reader.getInt();
					// A zero or negative length means there is no codec and no bytes to skip.
					if ( videoCodecLength > 0 ) {
						byte[] videoCodecBuf = new byte[videoCodecLength];
						reader.get(videoCodecBuf, 0, videoCodecLength);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(videoCodecBuf, 0 ,videoCodecLength);
					}
					
					MediaCodecInfoAudio audioCodec = null;
					int audioCodecLength = reader.getInt();
					if ( audioCodecLength > 0 ) {
						byte[] audioCodecBuf = new byte[audioCodecLength];
						reader.get(audioCodecBuf, 0, audioCodecLength);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(audioCodecBuf, 0 ,audioCodecLength);
					}
					
					entry = new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, audioCodec, videoCodec);
				}
				break;
				
				// Type 0 has no stop time in its layout.
				case 0: {
					int index = reader.getInt();
					long dvrStart = reader.getLong();
					if ( version > 1 ) {
						packetTime = reader.getLong();
						utcTime = reader.getLong();
					}
					
					int containerLength = reader.getInt();
					String container = null;
					if ( containerLength > 0 ) {
						byte[] _buffer = new byte[containerLength];
						reader.get(_buffer, 0, containerLength);
						container = new String(_buffer);
					} 
					
					int artifactNameLength = reader.getInt();
					String artifactName = null;
					if ( artifactNameLength > 0 ) {
						byte[] _buffer = new byte[artifactNameLength];
						reader.get(_buffer, 0, artifactNameLength);
						artifactName = new String(_buffer);
					}
					
					int artifactSize = reader.getInt();
					DvrChunkArtifact artifact = null;
					// Both strings must be non-empty for an artifact to exist; a zero-length
					// container or name drops the artifact even when a size was read.
					if ( container != null && artifactName != null ) {
						artifact = new DvrChunkArtifact(container, artifactName, artifactSize);
					}
						
					int metadataLength = reader.getInt();
					// Without metadata bytes no entry is built, and null is returned.
					if ( metadataLength > 0 ) {
						byte[] _buffer = new byte[metadataLength];
						reader.get(_buffer, 0, metadataLength);
						entry = new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, artifact, _buffer);
					}
				}
				break;
				// These constants share a switch with 0, 998 and 999, so the language requires
				// their values to differ from those.
				case IVHost.CONTENTTYPE_AUDIO:
				case IVHost.CONTENTTYPE_VIDEO:
				case IVHost.CONTENTTYPE_DATA: {
					int index = reader.getInt();
					long dvrStart = reader.getLong();
					long dvrStop = reader.getLong();
					if ( version > 1 ) {
						packetTime = reader.getLong();
						utcTime = reader.getLong();
					}
					
					int containerLength = reader.getInt();
					String container = null;
					if ( containerLength > 0 ) {
						byte[] _buffer = new byte[containerLength];
						reader.get(_buffer, 0, containerLength);
						container = new String(_buffer);
					} 
					
					int artifactNameLength = reader.getInt();
					String artifactName = null;
					if ( artifactNameLength > 0 ) {
						byte[] _buffer = new byte[artifactNameLength];
						reader.get(_buffer, 0, artifactNameLength);
						artifactName = new String(_buffer);
					}
					
					int artifactSize = reader.getInt();
					DvrChunkArtifact artifact = null;
					if ( container != null && artifactName != null ) {
						artifact = new DvrChunkArtifact(container, artifactName, artifactSize);
					}						
					
					// optional encryption info
					DvrEncryptionInfoHolder encryptor = null;
					// A length of 0, as written for a null holder, leaves the chunk without
					// encryption info.
					int encryptionInfoLength = reader.getInt();
					if ( encryptionInfoLength > 0 ) {
						byte[] _buffer = new byte[encryptionInfoLength];
						reader.get(_buffer, 0, encryptionInfoLength);
						encryptor = new DvrEncryptionInfoHolder();
						encryptor.deserialize(_buffer);
					}
					
					entry = new DvrManifestChunkEntry(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, encryptor);
				}
				break;
				
				case 998: {
					int index = reader.getInt();
					long dvrStart = reader.getLong();
					int folderIndex = 0;
					// The folder index comes before the two times and exists only in version 2 and
					// later.
					if ( version > 1 ) {
						folderIndex = reader.getInt();
						packetTime = reader.getLong();
						utcTime = reader.getLong();
					}
						
					TimeMapRecord record = null;
					int recordLength = reader.getInt();
					if ( recordLength > 0 ) {
						byte[] buf = new byte[recordLength];
						reader.get(buf, 0, recordLength);
						record = new TimeMapRecord();
						record.deserialize(buf, 0, recordLength);
					}
					
					entry = new DvrManifestTimeMapEntry(index, folderIndex, dvrStart, packetTime, utcTime, record);
				}
				break;
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 85+90) + e.toString());
			e.printStackTrace();
		}
		// A truncated buffer or a failing nested read lands in the catch before entry is assigned,
		// so the caller gets null and must check for it.
		return entry;
	}
	
}
