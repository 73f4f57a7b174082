package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.Test;

public class TranscoderFrameGrabTest
{
	@Test
	public void grabbedFrameIsHandedOnAsAnImage()
	{
		final BufferedImage[] grabbed = new BufferedImage[1];
		TranscoderStreamSourceVideo sourceVideo = new TranscoderStreamSourceVideo();
		sourceVideo.grabFrame(new ITranscoderFrameGrabResult()
		{
			public void onGrabFrame(BufferedImage image)
			{
				grabbed[0] = image;
			}
		}, 2, 1);

		List<TranscoderFrameGrabHolder> pending = sourceVideo.getAndClearPendingFrameGrabs();
		assertEquals(1, pending.size());

		// 2x1 frame, 4 bytes a pixel: B, G, R, A
		TranscoderVideoOverlayFrame frame = new TranscoderVideoOverlayFrame(2, 1, new byte[] {0x10, 0x20, 0x30, 0, (byte)0xff, 0, 0, 0});
		new TranscoderFrameGrabRunner(pending.get(0), frame.getVideoFrame()).run();

		assertNotNull(grabbed[0]);
		assertEquals(0x302010, grabbed[0].getRGB(0, 0) & 0xffffff);
		assertEquals(0x0000ff, grabbed[0].getRGB(1, 0) & 0xffffff);
	}
}
