package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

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

	// with a configuration URL, an application that has no folder is looked up there, its name sent as one query value
	@Test
	public void appLookedUpAtConfigURLUnderItsName() throws Exception
	{
		final List<String> queries = new ArrayList<String>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		http.start();
		VHost vhost = new VHost("_defaultVHost_");
		TestVHost.setField(vhost, VHost.class, "homePath", tmp.newFolder("vhost").getPath() + File.separator);
		TestVHost.setField(null, Bootstrap.class, "configURL", "http://127.0.0.1:" + http.getAddress().getPort() + "/conf");
		try
		{
			assertFalse(vhost.applicationExists("live&file=Server.xml"));
		}
		finally
		{
			TestVHost.setField(null, Bootstrap.class, "configURL", null);
			http.stop(0);
		}
		assertEquals(1, queries.size());
		assertFalse(queries.get(0), queries.get(0).contains("&file="));
	}
}
