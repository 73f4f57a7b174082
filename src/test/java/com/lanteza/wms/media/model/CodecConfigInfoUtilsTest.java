package com.lanteza.wms.media.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class CodecConfigInfoUtilsTest
{
	// decoder configuration record of a 176x144 25 fps baseline stream made by x264
	private static final String AVCC = "0142c00bffe10016" + "6742c00bd902c4ec0440000003004000000c83c50a92" + "010005" + "68cb83cb20";

	@Test
	public void h264ConfigGivesSizeProfileLevelAndFrameRate()
	{
		// 7 is the H.264 codec id. The config is parsed from its hex form.
		ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(7, BufferUtils.decodeHexString(AVCC));
		assertEquals(176, info.getDisplayWidth());
		assertEquals(144, info.getDisplayHeight());
		assertEquals(66, info.getProfile());
		assertEquals(11, info.getLevel());
		assertEquals(25.0, info.getFrameRate(), 0.001);
	}
}
