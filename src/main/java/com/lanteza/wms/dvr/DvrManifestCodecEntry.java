/*
 * Carries the audio and video codec descriptions that apply from one point on the DVR timeline, as
 * a zero-length entry of fixed type 999. Its binary form is read back by the factory's 999 case,
 * and its text form appends the Base64 of each codec to the shared prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{	
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;
	
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	public DvrManifestCodecEntry(int index, long dvrStart, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec) {
		// 999 is the code the factory switches on; stop equals start, so getDuration returns 0.
		super(999, index, dvrStart, dvrStart, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
	
	public MediaCodecInfoVideo getVideoCodec() {
		return this.videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec() {
		return this.audioCodec;
	}
	
	/**
	 * Unlike chunk entries, no stop time is written, since it always equals start. Video is
	 * written before audio even though the constructor takes audio first, matching the factory's
	 * read order. Each codec is an int byte count followed by its bytes, or a single 0 when
	 * absent.
	 */
	public void serialize(DataOutputStream out) {
		try {
			out.writeByte(SERIALIZE_CURRENT_VERSION);
			
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(packetTime);
			out.writeLong(utcTime);
			
			if ( videoCodec == null ) {
				out.writeInt(0);
			} else {
				int ser_size = videoCodec.getSerializeSize();
				byte[] serialized = new byte[ser_size];
				videoCodec.serialize(serialized, 0);
				out.writeInt(ser_size);
				out.write(serialized);
			}
			
			if ( audioCodec == null ) {
				out.writeInt(0);
			} else {
				int ser_size = audioCodec.getSerializeSize();
				byte[] serialized = new byte[ser_size];
				audioCodec.serialize(serialized, 0);
				out.writeInt(ser_size);
				out.write(serialized);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 7*9) + e.toString());
			e.printStackTrace();
		}
	}
	
	public String getManifestRepresentation() {
		// A null codec passes null to encodeBytes, which yields an empty string rather than
		// failing.
		String str = String.format(Base64.subSequence("",11*61), 
					Base64.subSequence("",61*9), encodeBytes(audioCodec == null ? null : audioCodec.serialize()), 
					FileChunk.concat(104 + 108,""), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		
		return getCommonInitialTextRepString() + 
				str + 
				Base64.subSequence("", 55*63);
	}
	
	public String toString() {
		return String.format(FileChunk.concat(1379/206,""), 
				Base64.subSequence("",7*5), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}
}
