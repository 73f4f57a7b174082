/*
 * Represents a manifest entry that pairs an optional chunk artifact reference and a raw byte
 * payload with the DVR timing fields inherited from DvrManifestEntry. serialize writes a
 * fixed-order binary record to a DataOutputStream. getManifestRepresentation builds the text form
 * by appending, in order, the common prefix, the stop time, the artifact text and the encoded
 * data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;
	
	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public DvrManifestOnMetadataEntry(int suffix, long dvrStart, long packetArrivalTime, long packetUtcTime, DvrChunkArtifact artifact, byte[] data)
	{
		// dvrStart is passed for both time arguments of the superclass constructor, and 0 is
		// passed as the first argument.
		super(0, suffix, dvrStart, dvrStart, packetArrivalTime, packetUtcTime);
		this.artifact = artifact;
		this.data = data;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// The order of these writes is the record layout, so reordering or dropping any write
			// changes the bytes that a reader must match.
			out.writeByte(2);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(packetTime);
			out.writeLong(utcTime);
			
			if (artifact != null)
			{
				// writeBytes emits one byte per char and drops the high byte, so length() equals
				// the number of bytes that follow the prefix.
				out.writeInt(artifact.container.length());
				out.writeBytes(artifact.container);

				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);

				out.writeInt(artifact.size);
			}
			else
			{
				// Three zero ints keep the record the same shape without an artifact: empty
				// container, empty artifact name and a size of 0.
				out.writeInt(0);

				out.writeInt(0);

				out.writeInt(0);
			}
			
			// A null array and a zero-length array both serialize as a single length of 0 with no
			// payload bytes.
			if (data != null && data.length > 0)
			{
				out.writeInt(data.length);
				out.write(data);
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// The error is logged and not rethrown, so the caller gets no signal, and any bytes
			// already written stay in the stream.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("GrwKff`ln\u007fyAa]tfrptbv]wnie3mzrhcom\u007fc=(",195/49) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String durationString = String.format(Base64.subSequence("#!v;%-m(+",748/201), Base64.subSequence("<$>\"",9*23), dvrStop);
		String artifactsString = getArtifactsTextRepresentation();
		String dataString = String.format(Base64.subSequence("&\"{4(.\u007f/./",207/31), Base64.subSequence("r%5#'%1'",37*19), encodeBytes(data));

		StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(getCommonInitialTextRepString());
      stringBuilder.append(durationString);
      stringBuilder.append(artifactsString);
      stringBuilder.append(dataString);
      stringBuilder.append(FileChunk.concat(79+119,"iy"));
		return stringBuilder.toString();
	}
	
	protected String getArtifactsTextRepresentation()
	{
		String artifactsString = "";
		if (artifact != null)
		{
			// This runs only when an artifact is present; otherwise the empty string adds nothing
			// to the manifest line.
			artifactsString = String.format(Base64.subSequence("-+|-37w653d%;?h>=",15*3), Base64.subSequence("wl|b",405/96), artifact.size, Base64.subSequence("tdcq\u007f{xh",13*41), artifact.artifact);
		}
		return artifactsString;
	}
	
	@Override
	public String toString()
	{
		// The data length is reported as 0 when data is null.
		return String.format(Base64.subSequence("'x-\u007f48xf e/),,2qi)n<$0 'np%w9+.2:<=+:$q#`drf&eoe1(jr",10-46), FileChunk.concat(-18- -55,"ApuEhdbjh}{_\u007f_v`trvlx_uhog"), type, index, dvrStart, artifact, data != null ? data.length : 0);
	}
}
