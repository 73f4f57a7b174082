package com.lanteza.wms.media.ts;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	@Test
	public void pcrPacketKeepsHeaderCounterAndPcr()
	{
		byte[] data = new byte[TransportStreamUtils.TS_PACKETLEN];
		TransportStreamUtils.fillPCR(data, 0, 5, true, 1000);
		// 1000 ms is a PCR base of 90000, stored shifted right by one in bytes 6 to 9
		assertEquals("47010025b790", BufferUtils.encodeHexString(data, 0, 6));
		assertEquals("0000afc87e00ff", BufferUtils.encodeHexString(data, 6, 7));
		assertEquals((byte) 0xff, data[TransportStreamUtils.TS_PACKETLEN - 1]);
	}
}
