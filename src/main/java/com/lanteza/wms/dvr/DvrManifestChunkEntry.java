/*
 * Holds one media chunk's timing plus its optional stored artifact and encryption data, and writes
 * it both as a binary record and as a manifest text line. serialize lays fields out in the same
 * order DvrManifestEntryFactory reads back for the audio, video and data types, so the two must
 * change together. The text form is the base class prefix followed by the stop time, the artifact
 * text and the encryption text, and either of the last two may be empty.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;
	
	protected DvrChunkArtifact artifact = null;
	protected DvrEncryptionInfoHolder encryptions = null;
	
	/**
	 * Leaves the encryption holder null, which serialize records as a single zero length.
	 */
	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact) {
		this(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, null);
	}
	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions) {
		super(type, index, dvrStart, dvrStop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}
		
	public DvrChunkArtifact getDvrArtifact()
	{
		return this.artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	/**
	 * Layout: version byte, type and index ints, four longs (start, stop, packet, UTC), then
	 * container and artifact name each as an int length plus one byte per char, the size int, then
	 * an int-prefixed encryption blob. Errors are logged and not rethrown, so the stream keeps
	 * only what was written before the failure.
	 */
	public void serialize(DataOutputStream out) {
		try {
			out.writeByte(SERIALIZE_CURRENT_VERSION);
			
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(dvrStop);
			out.writeLong(packetTime);
			out.writeLong(utcTime);
						
			if ( artifact != null ) {
				out.writeInt(artifact.container.length());
				out.writeBytes(artifact.container);
				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);
				out.writeInt(artifact.size);
			} else {
				// Three zero ints stand for an empty container, an empty name and a zero size; the
				// factory turns the zero lengths back into a null artifact.
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}
			
			// encryptions
			if (encryptions != null) {
				byte[] ser = encryptions.serialize();
				out.writeInt(ser.length);
				out.write(ser);
			} else
				out.writeInt(0);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(1000/207,"") + e.toString());
			e.printStackTrace();
		}
	}
	public String getManifestRepresentation() {
		String stopStr 			= String.format(FileChunk.concat(27*31,""), Base64.subSequence("", 659/96), dvrStop);
		String artifactsStr 	= getArtifactsTextRepresentation(); 
		String encryptionsStr 	= getEncryptionsTextRepresentation(); 
					
		return getCommonInitialTextRepString() + stopStr + artifactsStr + encryptionsStr + Base64.subSequence("", 27*31);
	}
	protected String getEncryptionsTextRepresentation()
	{
		String retv = "";
		// An empty holder is left out of the text just as a null one is.
		if(this.encryptions != null && !this.encryptions.isEmpty()){
			retv = String.format(FileChunk.concat(7*49,""), FileChunk.concat(-5+100,""), Base64.encodeBytes(this.encryptions.serialize()));
		}
		return retv;
	}
	protected String getArtifactsTextRepresentation() {
		String retv = "";
		// Only the artifact size and name go into the text; the container is not part of this
		// form.
		if ( artifact != null ) {
			retv = String.format(Base64.subSequence("",123 + 53), 
					Base64.subSequence("",13 * 43), artifact.size, 
					Base64.subSequence("",3), artifact.artifact);
		}
		return retv;
	}
	/**
	 * Also reports the duration, e.g. start 2000 and stop 6000 give 4000.
	 */
	public String toString() {
		return String.format(Base64.subSequence("",103 + 77), 
				Base64.subSequence("",45 + 61), type, index, dvrStart, dvrStop, 
				dvrStop-dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}
}
