package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerSanJoseIndexTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// a playlist of one video rendition with its own play window, as MediaReaders.xml's list reader gives it
	public static class OneRenditionReader extends MediaListReaderBase
	{
		public void setProperties(WMSProperties properties) {}
		public void open(String basePath, String mediaName) {}
		public void close() {}

		public MediaList getMediaList()
		{
			MediaListRendition rendition = new MediaListRendition();
			rendition.setName("s_800");
			rendition.setType(IVHost.CONTENTTYPE_VIDEO);
			rendition.setBitrateTotal(800000);
			rendition.setPlayStart(5000);
			rendition.setPlayDuration(20000);
			MediaListSegment segment = new MediaListSegment();
			segment.addRendition(rendition);
			MediaList mediaList = new MediaList();
			mediaList.addSegment(segment);
			return mediaList;
		}
	}

	@Test
	public void playlistRenditionsKeepTheirPlayWindow() throws Exception
	{
		TestVHost host = new TestVHost(tmp.newFolder("home"));
		host.mediaReaders.getMediaReaderDefs().put("smil", new MediaReaderItem("smil", OneRenditionReader.class.getName()));
		final IApplicationInstance appInstance = host.newAppInstance("vod");
		IHTTPStreamerApplicationContext appContext = (IHTTPStreamerApplicationContext)Proxy.newProxyInstance(IHTTPStreamerApplicationContext.class.getClassLoader(),
				new Class[] {IHTTPStreamerApplicationContext.class}, (proxy, method, args) -> method.getName().equals("getAppInstance") ? appInstance : null);

		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		index.init(appContext, null, "", "smil", "s", 0, 0);
		index.indexPlaylist();
		HTTPStreamerSanJoseIndexItem item = index.items.get("800000");
		assertEquals(5000, item.getPlayStart());
		assertEquals(20000, item.getPlayDuration());
	}
}
