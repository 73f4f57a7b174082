package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	/**
	 * The length of a string in a bootstrap box: its bytes and the closing zero.
	 */
	public static int getABSTStringLength(String value)
	{
		// E.g. "abc" gives 4, and null gives 1 for the zero alone. The bytes use the platform
		// charset.
		return (value == null ? 0 : value.getBytes().length) + 1;
	}

	/**
	 * The packet of a holder as an FLV tag: the 11 byte tag header, the data and the 4 byte size of the tag.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			packet = holder.getMetaDataPacket();
		if (packet == null)
			return null;

		byte[] data = packet.getData();
		int dataLen = packet.getSize();
		// The timecode is cut to 32 bits.
		int timecode = (int)holder.getTimecode();
		byte[] block = new byte[11 + dataLen + 4];
		block[0] = (byte)holder.getType();
		// Data size in 3 bytes, then the timecode's low 24 bits with its top byte after them.
		// Bytes 8 to 10 stay 0.
		block[1] = (byte)((dataLen >> 16) & 0xff);
		block[2] = (byte)((dataLen >> 8) & 0xff);
		block[3] = (byte)(dataLen & 0xff);
		block[4] = (byte)((timecode >> 16) & 0xff);
		block[5] = (byte)((timecode >> 8) & 0xff);
		block[6] = (byte)(timecode & 0xff);
		block[7] = (byte)((timecode >> 24) & 0xff);
		System.arraycopy(data, 0, block, 11, dataLen);
		// The trailing size counts header and data: 100 data bytes give 111.
		int tagLen = 11 + dataLen;
		block[11 + dataLen] = (byte)((tagLen >> 24) & 0xff);
		block[12 + dataLen] = (byte)((tagLen >> 16) & 0xff);
		block[13 + dataLen] = (byte)((tagLen >> 8) & 0xff);
		block[14 + dataLen] = (byte)(tagLen & 0xff);
		return block;
	}
}
