package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizers;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SmoothStreamingFragmentsTest
{
	private static final long SECOND = 10000000L;

	// answers the names the repeater player asks for, the client and the stream map, and defaults elsewhere
	private static <T> T stub(Class<T> type, final Object[] parts)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
			switch (method.getName())
			{
				case "getName": case "getLiveStreamPacketizer": case "getLiveStreamRepeater": return "stream";
				case "getClient": return parts[0];
				case "getStreams": return parts[1];
			}
			Class<?> result = method.getReturnType();
			return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
		}));
	}

	private static SmoothStreamingFragment add(SmoothStreamingFragments fragments, long start)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(start);
		fragment.setStopTimecode(start + 2 * SECOND);
		fragment.setDuration(2 * SECOND);
		fragments.addFragment(start, fragment);
		return fragment;
	}

	@Test
	public void keepsTheBufferWindowAndFindsFragments()
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		fragments.setSmoothBufferTargetDuration(3000);
		fragments.setSmoothBufferMinFragmentCount(1);
		add(fragments, 0);
		SmoothStreamingFragment second = add(fragments, 2 * SECOND);
		SmoothStreamingFragment third = add(fragments, 4 * SECOND);

		fragments.trim(4 * SECOND);
		assertEquals(2, fragments.size());
		assertEquals(4 * SECOND, fragments.getDuration());
		assertEquals(4 * SECOND, fragments.getLastStartTimecode());
		assertArrayEquals(new long[]{2 * SECOND, 6 * SECOND, 2 * SECOND}, fragments.getStartStopTimecodes(1));

		assertSame(second.getFragmentList(), fragments.getFragmentBytes(2 * SECOND, true));
		assertNull(fragments.getFragmentBytes(5 * SECOND / 2, true));
		assertSame(second.getFragmentList(), fragments.getFragmentBytes(5 * SECOND / 2, false));
		assertSame(third.getFragmentList(), fragments.getFragmentBytes(4 * SECOND + 1000, true, 1));
		assertNull(fragments.getFragmentBytes(0, true));

		List<long[]> timeInfo = fragments.getTimeInfo(5 * SECOND, 6 * SECOND, 1);
		assertEquals(1, timeInfo.size());
		assertArrayEquals(new long[]{4 * SECOND, 6 * SECOND}, timeInfo.get(0));
	}

	@Test
	public void fragmentInfoIsTheMoofBoxAlone()
	{
		final SmoothStreamingPendingFragment pending = new SmoothStreamingPendingFragment();
		pending.startTime = 0;
		SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
		packet.setType(8);
		packet.getFragmentList().addPacketFragment(new PacketFragment(new byte[]{1, 2, 3}, 0, 3));
		pending.frames.add(packet);
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry("sample", "mp4", "1000");
		entry.setMediaReader(new MediaReaderH264SmoothStreamer()
		{
			public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode)
			{
				return createAudioFragment(indexEntry, pending, null, 400000, timecode);
			}
		});

		byte[] info = entry.getAudioFragment(0, true).toByteArray();
		assertEquals("moof", new String(info, 4, 4));
		assertEquals(BufferUtils.byteArrayToInt(info, 0, 4), info.length);
		assertNull(entry.getVideoFragment(0, true));
	}

	@Test
	public void repeaterSendsItsStartMessageBeforeAnyMedia()
	{
		final LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.setLiveStreamPacketizerId(1);
		final Object[] parts = new Object[2];
		Client client = new Client(stub(IVHost.class, parts), 1);
		client.setSendChunkSize(128);
		parts[0] = client;
		parts[1] = new MediaStreamMap(stub(IApplicationInstance.class, parts))
		{
			public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
			{
				return packetizer;
			}
		};
		SmoothStreamerLiveRepeaterPlayer player = new SmoothStreamerLiveRepeaterPlayer();
		player.init(stub(IMediaStream.class, parts), (MediaStreamMap)parts[1]);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		player.play(out, new AMFObj(4), new AMFObj(5), new AMFObj(6), new long[4]);
		assertTrue(out.size() > 0);
	}

	@Test
	public void authorizerThatCannotJoinItsGroupDoesNotRun()
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		long id = authorizers.acquireAuthorizer("127.0.0.1");
		boolean running = authorizers.getAuthorizer(id).isAlive();
		authorizers.releaseAuthorizer(id);
		assertFalse(running);
	}

	@Test
	public void dataTrackFragmentHoldsTheWholeEncodedPayload()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.setDataTrackHandler(new IHTTPStreamerSmoothLivePacketizerDataTrackHandler()
		{
			public String getTrackData(long timecode) { return "caf\u00e9"; }
			public SmoothStreamingDataTrack getTrackInfo() { return null; }
		});
		SmoothStreamingPacketHandler handler = new SmoothStreamingPacketHandler();
		handler.init(packetizer);
		for (long timecode = 0; timecode <= 4000; timecode += 2000)
			handler.performDataTrackCallbacks(timecode);

		byte[] fragment = packetizer.getDataPacket(0, true);
		byte[] payload = "caf\u00e9".getBytes();
		int mdat = fragment.length - payload.length - 8;
		assertEquals("mdat", new String(fragment, mdat + 4, 4));
		assertEquals(8 + payload.length, BufferUtils.byteArrayToInt(fragment, mdat, 4));
		assertArrayEquals(payload, Arrays.copyOfRange(fragment, mdat + 8, fragment.length));
	}
}
