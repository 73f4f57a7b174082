package com.lanteza.wms.transcoder.model;

/**
 * The Class TranscoderPacket.
 */
public class TranscoderPacket
{
	
	/** The buffer. */
	public byte buffer[] = null;
	
	/** The offset. */
	public int offset = 0;
	
	/** The len. */
	public long len = 0;
	
	/** The type. */
	public int type = 0;
	
	/** The timecode. */
	public long timecode = 0;
	
	/** The timecode offset. */
	public long timecodeOffset = 0;
	
	/** The frame type. */
	public int frameType = 0;
	
	/** The sample rate. */
	public int sampleRate = 0;
	
	/** The channels. */
	public int channels = 0;
}
