package com.lanteza.wms.transcoder.model;

/**
 * A frame in the native decoder's buffers, and the encoder buffer it was transferred to.
 */
public class TranscoderDecodedFrame
{
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = 0;
	public long frameType = 0;
}
