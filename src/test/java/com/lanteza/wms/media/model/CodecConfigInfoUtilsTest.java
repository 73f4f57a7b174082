package com.lanteza.wms.media.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CodecConfigInfoUtilsTest
{
	// decoder configuration record of a 176x144 25 fps baseline stream made by x264
	private static final String AVCC = "0142c00bffe10016" + "6742c00bd902c4ec0440000003004000000c83c50a92" + "010005" + "68cb83cb20";

	@Test
	public void h264ConfigGivesSizeProfileLevelAndFrameRate()
	{
		ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(7, BufferUtils.decodeHexString(AVCC));
		assertEquals(176, info.getDisplayWidth());
		assertEquals(144, info.getDisplayHeight());
		assertEquals(66, info.getProfile());
		assertEquals(11, info.getLevel());
		assertEquals(25.0, info.getFrameRate(), 0.001);
	}

	// the packet made from an RTP stream's SPS and PPS is a sequence header that carries that configuration
	@Test
	public void h264ConfigPacketFromSPSAndPPSIsASequenceHeader()
	{
		byte[] data = RTPUtils.formatH264CodecConfigPacket(BufferUtils.decodeHexString(AVCC.substring(16, 60)), List.of(BufferUtils.decodeHexString(AVCC.substring(66))), null);
		AMFPacket packet = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, data.length);
		packet.addData(data, 0, data.length);
		assertTrue(FLVUtils.isVideoCodecConfig(packet));
		assertEquals(176, CodecConfigInfoUtils.parseCodecConfigInfoVideo(7, Arrays.copyOfRange(data, 5, data.length)).getDisplayWidth());
	}
}
