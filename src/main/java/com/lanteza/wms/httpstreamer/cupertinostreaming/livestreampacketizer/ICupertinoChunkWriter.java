package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Builds chunks from packet holders. The three isPacketize flags say which kinds of packets this
 * writer takes.
 */
public interface ICupertinoChunkWriter
{
	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(CupertinoPacketHolder holder);
}
