package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class ID3V2FrameBodyTest
{
	@Test
	public void bufferSizeBodyReadsAllEightBytes()
	{
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		frame.deserializeBody(BufferUtils.decodeHexString("0010000100000100"), 0, 8);
		assertEquals(4096, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(256, frame.getOffsetToNextTag());
	}

	@Test
	public void synchronizedTextKeepsTheLastTimecodeAtTheFrameEnd()
	{
		// encoding, "eng", milliseconds, lyrics, then "la" at 1000 ms and "lo" at 2000 ms
		byte[] body = BufferUtils.decodeHexString("00656e670201" + "6c6100000003e8" + "6c6f00000007d0");
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText("SYLT", 0);
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("lo", frame.getContentDescriptors().get(1).getValue());
		assertEquals(2000, frame.getContentDescriptors().get(1).getTimecode());
	}
}
