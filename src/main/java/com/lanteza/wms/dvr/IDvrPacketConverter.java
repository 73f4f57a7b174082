package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Each method builds one DvrChunk; the onMetadata chunk takes a single AMF packet instead of a
 * packet holder.
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStartSeconds, int sequenceNumber, int duration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrVideoChunk(long dvrStartSeconds, int sequenceNumber, int duration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrDataChunk(long dvrStartSeconds, int sequenceNumber, int duration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrOnMetadataChunk(long dvrStartSeconds, long timecode, AMFPacket amfPacket);
}
