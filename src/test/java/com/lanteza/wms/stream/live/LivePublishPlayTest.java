package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a live player finds the stream published under its name, and loses it when the publisher stops
// (the packets themselves pass the live receiver's licence check, which the test does not pass)
public class LivePublishPlayTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void publishedStreamReachesPlayer() throws Exception
	{
		TestVHost host = new TestVHost(tmp.newFolder("home"));
		host.streamTypes.getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = host.newAppInstance("live");

		// The player is made without a connection and given a client afterwards; with nothing
		// published as "cam", play() returns false.
		IMediaStream player = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "live");
		player.setClient(new Client(host.vhost, 2));
		player.setOpen(true);
		player.setPlay(true);
		player.setName("cam");
		assertFalse(player.getPlayer().play());

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish("cam");
		// publish registers its stream under the name the player looks up.
		assertSame(publisher.getStream(), appInstance.getStreams().getStream(player.getName()));
		assertTrue(player.getPlayer().play());

		publisher.unpublish();
		// After unpublish the name no longer resolves, so play() fails again.
		assertFalse(player.getPlayer().play());
	}
}
