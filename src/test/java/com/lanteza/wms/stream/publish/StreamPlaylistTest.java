package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a server-side stream plays the items of its playlist one after the other, each for its length
public class StreamPlaylistTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void streamPlaysPlaylistInOrder() throws Exception
	{
		TestVHost host = new TestVHost(tmp.newFolder("home"));
		StreamItem live = new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName());
		host.streamTypes.getStreamDefs().put("live", live);
		IApplicationInstance appInstance = host.newAppInstance("live");
		// the stream type that a Stream's publisher starts with
		host.streamTypes.getStreamDefs().put(Publisher.createInstance(appInstance).getStreamType(), live);

		Stream channel = Stream.createInstance(appInstance, "channel");
		assertNotNull(channel.getPublisher().getStream());
		final List<String> events = new ArrayList<String>();
		channel.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream stream, PlaylistItem item)
			{
				synchronized (events)
				{
					events.add("start " + item.getName());
				}
			}

			public void onPlaylistItemStop(Stream stream, PlaylistItem item)
			{
				synchronized (events)
				{
					events.add("stop " + item.getName());
				}
			}
		});
		channel.setRepeat(false);
		channel.setTimesInMilliseconds(true);
		channel.setPollingInterval(10);
		// an item picked by its index on the empty playlist: none to play
		channel.play(1);
		channel.play("a", -2, 100, true);
		channel.play("b", -2, 100, false);

		for (int i = 0; i < 300; i++)
		{
			synchronized (events)
			{
				if (events.size() >= 4)
					break;
			}
			Thread.sleep(10);
		}
		channel.close();

		synchronized (events)
		{
			assertEquals(Arrays.asList("start a", "stop a", "start b", "stop b"), events);
		}
	}
}
