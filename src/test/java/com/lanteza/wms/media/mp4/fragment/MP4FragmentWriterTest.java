package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;

import java.util.List;

import org.junit.Test;

public class MP4FragmentWriterTest
{
	@Test
	public void smoothVideoFragmentHoldsItsSamples()
	{
		SmoothStreamingPendingFragment pending = new SmoothStreamingPendingFragment();
		pending.startTime = 0;
		// Two frames 400000 apart in an 800000 fragment; both trun records are expected to last
		// 400000, which for the second is also 800000 − 400000 to the fragment's end.
		pending.duration = 800000;
		byte[][] frames = {{1, 2, 3}, {4, 5, 6, 7, 8}};
		for (int i = 0; i < frames.length; i++)
		{
			SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
			packet.setType(9);
			packet.setTimecode(i * 400000L);
			// The first frame is typed 1 and the second 2; the sdtp bytes checked below must tell
			// them apart.
			packet.setFrameType(i == 0 ? 1 : 2);
			packet.getFragmentList().addPacketFragment(new PacketFragment(frames[i], 0, frames[i].length));
			pending.frames.add(packet);
		}

		byte[] fragment = new MediaReaderH264SmoothStreamer().createVideoFragment(new HTTPStreamerSmoothStreamerIndexEntry("sample", "mp4", "1000"), pending, null, 800000, 0).toByteArray();

		IAtom root = new AtomBytesToTree().bytesToAtoms(fragment);
		IAtom traf = root.getAtom("moof").getAtom("traf");
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(traf.getAtom("trun")).records;
		assertEquals(2, records.size());
		assertEquals(400000, records.get(0).duration);
		assertEquals(3, records.get(0).size);
		assertEquals(400000, records.get(1).duration);
		assertEquals(5, records.get(1).size);
		// One sdtp byte per sample: 0x20 sets sample_depends_on to 2 (depends on no other sample),
		// 0x10 sets it to 1.
		assertArrayEquals(new byte[]{0x20, 0x10}, AtomDetailParser.parseSdtpAtom(traf.getAtom("sdtp")).data);
		// mdat holds the payloads back to back in frame order, 3 then 5 bytes, matching the trun
		// sizes.
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, root.getAtom("mdat").getData());
	}
}
