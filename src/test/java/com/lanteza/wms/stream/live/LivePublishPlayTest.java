package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a live player finds the stream published under its name, and loses it when the publisher stops
// (the packets themselves pass the live receiver's licence check, which the test does not pass)
public class LivePublishPlayTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// a live stream whose packets the test puts in place, behind the receiver
	public static class PacketStream extends MediaStreamLive
	{
		final List<AMFPacket> packets = new ArrayList<AMFPacket>();

		public List<AMFPacket> getPlayPackets()
		{
			return packets;
		}

		void addKeyFrames(long... timecodes)
		{
			for (long timecode : timecodes)
			{
				AMFPacket packet = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 1, 2);
				packet.addData(new byte[] {0x12, 0}, 0, 2);
				packet.setAbsTimecode(timecode);
				packet.setSeq(packets.size());
				packets.add(packet);
			}
		}
	}

	IApplicationInstance appInstance(Class<?> streamClass) throws Exception
	{
		TestVHost host = new TestVHost(tmp.newFolder("home"));
		host.streamTypes.getStreamDefs().put("live", new StreamItem("live", streamClass.getName(), MediaStreamLivePlay.class.getName()));
		return host.newAppInstance("live");
	}

	IMediaStream player(IApplicationInstance appInstance, String name)
	{
		IMediaStream player = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "live");
		player.setClient(new Client(appInstance.getVHost(), 2));
		player.setOpen(true);
		player.setPlay(true);
		player.setName(name);
		return player;
	}

	Publisher publish(IApplicationInstance appInstance, String name)
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish(name);
		return publisher;
	}

	@Test
	public void publishedStreamReachesPlayer() throws Exception
	{
		IApplicationInstance appInstance = appInstance(MediaStreamLive.class);
		IMediaStream player = player(appInstance, "cam");
		assertFalse(player.getPlayer().play());

		Publisher publisher = publish(appInstance, "cam");
		assertSame(publisher.getStream(), appInstance.getStreams().getStream(player.getName()));
		assertTrue(player.getPlayer().play());

		publisher.unpublish();
		assertFalse(player.getPlayer().play());
	}

	// the next stream runs 5 s ahead: its last key frame at 6200 stands at 1200 on the playing stream
	@Test
	public void switchFiresAtTheKeyFrameOfTheNextStream() throws Exception
	{
		IApplicationInstance appInstance = appInstance(PacketStream.class);
		((PacketStream) publish(appInstance, "cam1").getStream()).addKeyFrames(1000, 1100, 1200);
		((PacketStream) publish(appInstance, "cam2").getStream()).addKeyFrames(6000, 6100, 6200);
		IMediaStream player = player(appInstance, "cam1");
		player.setBufferTime(0);

		player.getPlayer().switchName("cam2", null, null, null, 0, -1, 0);
		player.getPlayer().play(new ByteArrayOutputStream(), new AMFObj(4), new AMFObj(5), new AMFObj(6), new long[8]);
		assertEquals("cam2", player.getName());
	}

	// a stream that starts publishing while its client sends the direct messages of its publish streams waits for that pass
	@Test
	public void publishWaitsForTheDirectMessagePass() throws Exception
	{
		final CountDownLatch sending = new CountDownLatch(1);
		final CountDownLatch added = new CountDownLatch(1);
		final Client client = new Client(new TestVHost(tmp.newFolder("home")).vhost, 1);
		client.addPublishStreams(new MediaStreamLive()
		{
			public void processSendDirectMessages()
			{
				sending.countDown();
				try
				{
					added.await(500, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		Thread publisher = new Thread(() -> {
			try
			{
				sending.await();
			}
			catch (InterruptedException e)
			{
			}
			client.addPublishStreams(new MediaStreamLive());
			added.countDown();
		});
		publisher.start();
		client.getStreamSendDirectMessages();
		publisher.join();
		assertEquals(2, client.getPublishStreams().size());
	}
}
