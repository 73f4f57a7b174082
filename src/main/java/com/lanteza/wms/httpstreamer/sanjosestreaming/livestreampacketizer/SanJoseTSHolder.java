package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;

/**
 * A block of a SanJose chunk: the Cupertino TS holder, with no 90 kHz timecode.
 */
public class SanJoseTSHolder extends CupertinoTSHolder
{
	/**
	 * The 90 kHz timecode is always passed as 0.
	 */
	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		super(type, codec, block, offset, len, timecode, 0);
	}

	/**
	 * For logging: every field that describes the block.
	 */
	@Override
	public String toString()
	{
		return "SanJoseTSHolder[type:" + getType() + " key:" + isKey() + " codec:" + getCodec() + " timecode:" + getTimecode() + " offset:" + getOffset() + " len:" + getLen() + " dataLen:" + getDataLen() + "]";
	}
}
