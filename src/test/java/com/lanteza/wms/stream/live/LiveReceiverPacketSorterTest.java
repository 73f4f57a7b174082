package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

// the packet sorter holds packets for the sort window and lets them out in timecode order
public class LiveReceiverPacketSorterTest
{
	static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 1);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void packetsComeOutInTimecodeOrderAfterTheWindow()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addVideo(packet(9, 80), 1000);
		sorter.addAudio(packet(8, 40), 1010);
		sorter.addData(packet(18, 60), 1020);
		sorter.addVideo(packet(9, 120), 1200);

		// No packet has been held 250 ms by 1100, since the earliest came at 1000.
		assertTrue(sorter.getPackets(1100, 250).isEmpty());

		// By 1300 the three added up to 1020 are due and come out in timecode order across audio,
		// video and data; the one added at 1200 waits.
		List<AMFPacket> out = sorter.getPackets(1300, 250);
		assertEquals(3, out.size());
		assertEquals(40, out.get(0).getAbsTimecode());
		assertEquals(60, out.get(1).getAbsTimecode());
		assertEquals(80, out.get(2).getAbsTimecode());

		out = sorter.getPackets(1500, 250);
		assertEquals(1, out.size());
		assertEquals(120, out.get(0).getAbsTimecode());
	}
}
