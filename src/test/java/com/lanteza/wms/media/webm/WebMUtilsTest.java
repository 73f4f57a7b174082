package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

public class WebMUtilsTest
{
	@Test
	public void vp8TrackGivesPixelAndDisplaySize()
	{
		MediaCodecInfoVideo sent = new MediaCodecInfoVideo();
		sent.setDisplayWidth(320);
		sent.setDisplayHeight(240);
		byte[] track = WebMUtils.videoCodecConfigToWebMTrack(sent, 0, 5);
		MediaCodecInfoVideo got = WebMUtils.webmTrackToVideoCodecConfig(track, 5, track.length - 5);
		assertEquals(320, got.getVideoWidth());
		assertEquals(240, got.getVideoHeight());
		assertEquals(320, got.getDisplayWidth());
	}
}
