package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

/**
 * Receives what a ShoutCast stream yields: header fields, metadata, AAC codec config and frames,
 * and MP3 frames.
 */
public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerData);
	public void onMetaData(Map<String, String> metaData);
	public void onCodecConfigAAC(AACFrame frame, byte[] buffer, long bufferIndex);
	public void onFrameAAC(AACFrame frame, byte[] buffer, long bufferIndex);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] frame, byte[] header, byte[] trailer);
	public void onTrim();
}
