package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives packets chunk by chunk: startChunk, then addToChunk for each holder, then endChunk. The
 * isPacketize and isValid calls tell which media it takes.
 */
public interface ILiveStreamPacketizerChunkWriter
{
	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();

	public boolean isValidAudioCodec(int codec);

	public boolean isValidVideoCodec(int codec);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(LiveStreamPacketizerPacketHolder holder);
}
