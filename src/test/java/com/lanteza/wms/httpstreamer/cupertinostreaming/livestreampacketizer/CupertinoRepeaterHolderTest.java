package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CupertinoRepeaterHolderTest
{
	@Test
	public void transportStreamPacketsReachTheEdgeUnchanged()
	{
		byte[] data = new byte[188];
		// A single 188-byte transport stream packet with its 0x47 sync byte. The last byte is set
		// so that a shifted or truncated copy fails the comparison.
		data[0] = 0x47;
		data[187] = 5;
		// The timecode is 2000, and its 90 kHz form is 2000 * 90 = 180000.
		CupertinoTSHolder tsHolder = new CupertinoTSHolder(9, 7, data, 0, data.length, 2000L, 2000L * 90);
		tsHolder.setKey(true);
		tsHolder.setDuration(33);

		CupertinoRepeaterHolderSerialized serialized = new CupertinoRepeaterHolder(11L, 4, tsHolder).serialize();
		// Header and data are joined into one message, as the edge receives them.
		byte[] message = new byte[serialized.getHlen() + serialized.getDlen()];
		System.arraycopy(serialized.getHeader(), serialized.getHoffset(), message, 0, serialized.getHlen());
		System.arraycopy(serialized.getData(), serialized.getDoffset(), message, serialized.getHlen(), serialized.getDlen());
		assertEquals(2000L, serialized.getTimecode());

		CupertinoRepeaterHolder received = CupertinoRepeaterHolder.deserialize(message, 0, message.length);
		assertEquals(CupertinoRepeaterHolder.REPEATER_TS, received.getRepeaterType());
		assertEquals(11L, received.getSequence());
		assertEquals(4, received.getChunkId());
		CupertinoTSHolder receivedTS = received.getHolder();
		assertTrue(receivedTS.isKey());
		assertEquals(33, receivedTS.getDuration());
		assertEquals(2000L * 90, receivedTS.getTimecode90());
		byte[] block = new byte[receivedTS.getLen()];
		System.arraycopy(receivedTS.getBlock(), receivedTS.getOffset(), block, 0, block.length);
		assertArrayEquals(data, block);
	}
}
