package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Packets for a chunk are passed between startChunk and endChunk; the canRecord methods tell which
 * tracks are accepted.
 */
public interface IDvrPacketWriter
{
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void startChunk(int chunkId, int videoCodecId, int audioCodecId, long videoTimecode, long audioTimecode);
	public void endChunk(long videoTimecode, long audioTimecode);
	public void addToChunk(DvrPacketHolder packet);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void sendOnMetadata(long timecode, AMFPacket metadataPacket);
}
