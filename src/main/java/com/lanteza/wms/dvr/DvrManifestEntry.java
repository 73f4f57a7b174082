/*
 * Base type for manifest entries: keeps the shared type, index and timeline values, and leaves the
 * binary and text forms to subclasses. The no-argument serialize runs the subclass writer into
 * memory, and getCommonInitialTextRepString supplies the prefix each subclass text form starts
 * with.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS= "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	
	/**
	 * The factory reads packetTime and utcTime only when the version byte is above 1, so version 1
	 * records come back with both at 0.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;
	
	protected long dvrStart = 0;
	protected long dvrStop = 0;
	protected long packetTime = 0;
	protected long utcTime = 0;
	
	protected int index = 0;
	/**
	 * Selects the subclass on read: 999 for codec, 998 for time map, 0 for metadata, or a content
	 * type for chunks.
	 */
	protected int type;
	
	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime) {
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}
	
	
	public long getStartTimecode() {
		return this.dvrStart;
	}
	
	public long getStopTimecode() {
		return this.dvrStop;
	}
	
	public long getPacketStartTime() {
		return this.packetTime;
	}
	
	public long getUtcStartTime() {
		return this.utcTime;
	}
	
	
	/**
	 * For example, start 1000 and stop 3500 give 2500; codec entries have stop equal to start and
	 * so give 0.
	 */
	public long getDuration() {
		return this.dvrStop-this.dvrStart;
	}
	
	public int getType() {
		return this.type;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public abstract void serialize(DataOutputStream stream);
	public abstract String getManifestRepresentation();
	
	/**
	 * Covers index, type, start, packet time and UTC time but not the stop time, which subclasses
	 * add when they have one.
	 */
	protected String getCommonInitialTextRepString()
	{
		return String.format(FileChunk.concat(101-19,""), Base64.subSequence("3588&",53+37), index, FileChunk.concat(49*51, "7=5#"), 
				type, FileChunk.concat(31+66, "26\"61"), dvrStart, Base64.subSequence("",4+63), packetTime, Base64.subSequence("",-7+26), utcTime);
	}
	
	/**
	 * Null and zero-length input both map to an empty string, so absent data adds nothing to the
	 * text.
	 */
	protected String encodeBytes(byte[] buffer) {
		if ( buffer == null || buffer.length == 0 )
			return "";
		else
			return Base64.encodeBytes(buffer);
	}
	
	/**
	 * Subclass writers log and swallow their errors, so the array may hold only part of a record
	 * if writing failed.
	 */
	public byte[] serialize()
	{
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    this.serialize(new DataOutputStream(bos));
	    byte[] serializedBuf = bos.toByteArray();
		return serializedBuf;
	}
}
