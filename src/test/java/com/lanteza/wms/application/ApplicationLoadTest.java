package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// an application instance loads with its application and virtual host, and creates its streams by stream type
public class ApplicationLoadTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void appInstanceLoadsAndCreatesStreams() throws Exception
	{
		TestVHost host = new TestVHost(tmp.newFolder("home"));
		host.streamTypes.getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		ApplicationInstance appInstance = host.newAppInstance("live");

		assertEquals("live", appInstance.getApplication().getName());
		assertSame(host.vhost, appInstance.getVHost());
		assertSame(appInstance, appInstance.getStreams().getAppInstance());

		IMediaStream stream = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "live");
		assertEquals(MediaStreamLive.class, stream.getClass());
		assertEquals(MediaStreamLivePlay.class, stream.getPlayer().getClass());
		assertSame(stream, stream.getPlayer().getParent());
		assertNull(appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "unknown"));
	}
}
