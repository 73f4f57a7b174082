package com.lanteza.wms.rtp.packetizer;

public class RTPMPEGTSFill
{
	/**
	 * 188 bytes of 0xff, one MPEG-TS packet; shared, so callers must not write to it.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		java.util.Arrays.fill(FILL, (byte)0xff);
	}
}
