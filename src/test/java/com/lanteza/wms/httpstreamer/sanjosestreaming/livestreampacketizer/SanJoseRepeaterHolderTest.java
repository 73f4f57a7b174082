package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class SanJoseRepeaterHolderTest
{
	private static SanJoseRepeaterHolder roundTrip(SanJoseRepeaterHolder holder)
	{
		SanJoseRepeaterHolderSerialized serialized = holder.serialize();
		byte[] message = new byte[serialized.getHlen() + serialized.getDlen()];
		System.arraycopy(serialized.getHeader(), serialized.getHoffset(), message, 0, serialized.getHlen());
		if (serialized.getDlen() > 0)
			System.arraycopy(serialized.getData(), serialized.getDoffset(), message, serialized.getHlen(), serialized.getDlen());
		return SanJoseRepeaterHolder.deserialize(message, 0, message.length);
	}

	@Test
	public void fragmentDataReachesTheEdgeUnchanged()
	{
		byte[] data = new byte[]{9, 0, 0, 3, 1, 2, 3};
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(9, 7, data, 0, data.length, 1234L);
		tsHolder.setKey(true);
		tsHolder.setDataLen(5);

		SanJoseRepeaterHolder received = roundTrip(new SanJoseRepeaterHolder(42L, 3, tsHolder));
		assertEquals(SanJoseRepeaterHolder.REPEATER_TS, received.getRepeaterType());
		assertEquals(42L, received.getSequence());
		assertEquals(3, received.getChunkId());
		assertEquals(1234L, received.getTimecode());
		SanJoseTSHolder receivedTS = received.getHolder();
		assertEquals(9, receivedTS.getType());
		assertEquals(7, receivedTS.getCodec());
		assertTrue(receivedTS.isKey());
		assertEquals(5, receivedTS.getDataLen());
		byte[] block = new byte[receivedTS.getLen()];
		System.arraycopy(receivedTS.getBlock(), receivedTS.getOffset(), block, 0, block.length);
		assertArrayEquals(data, block);
	}

	@Test
	public void chunkStartCarriesTheEncryption()
	{
		byte[] key = new byte[]{1, 2, 3, 4};
		SanJoseRepeaterHolder received = roundTrip(new SanJoseRepeaterHolder(7L, 2, 1, 10, 7, "http://localhost/key", 500L, key));
		assertEquals(SanJoseRepeaterHolder.REPEATER_START, received.getRepeaterType());
		assertEquals(2, received.getChunkId());
		assertEquals(1, received.getStreamMode());
		assertEquals(10, received.getVideoCodec());
		assertEquals(7, received.getAudioCodec());
		assertEquals("http://localhost/key", received.getEncUrl());
		assertEquals(500L, received.getTimecode());
		assertArrayEquals(key, received.getEncRepeaterBytes());
	}

	@Test
	public void multibitrateManifestSkipsRenditionWithoutChunks()
	{
		// a rendition that has no chunk yet leaves its size out; the manifest, with its title, is still built
		String manifest = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M("title", new HTTPStreamerSanJoseIndex(),
				new ArrayList<String>(), Collections.singletonMap("s", new LiveStreamPacketizerSanJose()));
		assertTrue(manifest, manifest.contains("title"));
	}
}
