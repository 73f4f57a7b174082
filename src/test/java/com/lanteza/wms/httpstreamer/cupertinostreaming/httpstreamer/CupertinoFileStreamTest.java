package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderMP3Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// an MP3 file asked for over Cupertino streaming: the master playlist gives its bandwidth and codec and names the
// session's chunk list, and the chunk list holds the file's chunks with their durations (the chunks themselves stop at
// the hidden ID3 header of packed audio, LiveStreamPacketizerCupertinoChunker.getAudioID3TagHeader)
public class CupertinoFileStreamTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the licence check of the session's validation (HTTPStreamerAdapterBase.markSessionValid) refuses without a licence:
	// the adapter's sessions begin behind it, validated as it leaves them
	static class ValidatedSessionAdapter extends HTTPStreamerAdapterCupertinoStreamer
	{
		public IHTTPStreamerSession createHTTPSessionInstance()
		{
			return new HTTPStreamerSessionCupertino()
			{
				{
					setValidated(true);
				}
			};
		}
	}

	RtmpResponseMessage get(HTTPStreamerAdapterCupertinoStreamer adapter, IHTTPStreamerApplicationContext appContext, String fileName) throws Exception
	{
		// the request as the adapter's service reads it: the URL's parts are split on hidden strings, so they are set
		// as the path gives them, and the application's context is handed in (see below)
		String path = "/vod/s/" + fileName;
		CupertinoStreamingURL url = new CupertinoStreamingURL(path, true);
		url.setAppName("vod");
		url.setStreamName("s");
		url.setQueryStr("");
		byte get[] = ("GET " + path + " HTTP/1.1\r\n\r\n").getBytes("US-ASCII");
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), "cupertinoTest", RtmpSessionInfo.PROTOCOL_HTTP, false);
		request.setBody(ByteBuffer.wrap(get));
		request.setHeaderLength(get.length);
		request.setContentLength(0);
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		request.setHostPort(hostPort);
		RtmpResponseMessage response = new RtmpResponseMessage("cupertinoTest");
		response.setResponseCode(200);
		assertTrue(fileName, adapter.onRequest(appContext, url, fileName, new HTTPStreamerRequest(request), new HTTPStreamerResponse(response)));
		return response;
	}

	static String body(RtmpResponseMessage response) throws Exception
	{
		ByteBuffer body = response.getBody();
		byte bytes[] = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes, "ISO-8859-1");
	}

	@Test
	public void servesPlaylistsOfMP3File() throws Exception
	{
		final TestVHost host = new TestVHost(tmp.newFolder("home"));
		// the stream name's extension is hidden, so it reads as "": the reader list holds the Cupertino mp3 reader under it
		MediaReaderItem item = new MediaReaderItem("", MediaReaderMP3Cupertino.class.getName());
		item.setFileExtension("mp3");
		host.mediaReaders.getMediaReaderDefs().put("", item);
		// HTTPStreamers.xml's entry, read under hidden names
		HTTPStreamerItem streamerDef = new HTTPStreamerItem("cupertinostreaming", "cupertino");
		streamerDef.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		host.vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(streamerDef.getName(), streamerDef);
		host.vhost.getIOScheduler().init(2);
		// the test host leaves the virtual host's HTTP streamer context null: a host that holds one stands over it,
		// and the application instance is made on it as TestVHost.newAppInstance makes one
		final HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(host.vhost);
		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class[] {IVHost.class},
				(proxy, method, args) -> method.getName().equals("getHTTPStreamerContext") ? httpStreamerContext : method.invoke(host.vhost, args));
		Constructor<ApplicationInstance> newAppInstance = ApplicationInstance.class.getDeclaredConstructor(String.class, IApplication.class);
		newAppInstance.setAccessible(true);
		ApplicationInstance appInstance = newAppInstance.newInstance("_definst_", new Application("vod", vhost));
		appInstance.init();
		MediaReaderMP3Test.giveReaderClass(appInstance);
		// 400 frames: 10.45 s
		try (FileOutputStream file = new FileOutputStream(new File(appInstance.getStreamStoragePath(), "s.mp3")))
		{
			file.write(MediaReaderMP3Test.mp3(400));
		}

		String sessionId = null;
		HTTPStreamerAdapterCupertinoStreamer adapter = new ValidatedSessionAdapter();
		adapter.setVHost(vhost);
		adapter.setHTTPStreamerItem(streamerDef);
		adapter.init();
		// the application's context, begun behind its lookup: Application.getAppInstance holds the licence check, and
		// the application's HTTP streamer list is split on a hidden string, so the context is had by the streamer's name
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(streamerDef.getName(), true);

		try
		{
			// the master playlist: the file's bandwidth and codec, and the chunk list of the session it made
			RtmpResponseMessage master = get(adapter, appContext, "playlist.m3u8");
			assertEquals(200, master.getResponseCode());
			assertEquals("application/vnd.apple.mpegurl", master.getHeaders().get("Content-Type"));
			String lines[] = body(master).split("\n");
			// 400 frames of 417 bytes in 10.449 s; MPEG audio layer III
			assertEquals("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=" + Math.round(400 * 417 * 8 / 10.449) + ",CODECS=\"34\"", lines[1]);
			assertTrue(lines[2], lines[2].matches("chunklist_w\\d+\\.m3u8"));
			sessionId = lines[2].substring(11, lines[2].length() - 5);

			// the chunk list, from the session's index of the file: its tags are hidden strings, so it reads as the version,
			// the target duration, and each chunk's duration and sequence number: a chunk of 10 s and one of the last 0.45 s
			RtmpResponseMessage chunkList = get(adapter, appContext, lines[2]);
			assertEquals(200, chunkList.getResponseCode());
			assertEquals("3\n10\n10\n1\n1\n2\n", body(chunkList));
		}
		finally
		{
			if (sessionId != null)
				httpStreamerContext.getSessions().getSession(sessionId).shutdown();
			host.vhost.getIOScheduler().terminate();
		}
	}

	// a chunk whose encryption fails (the key file's key had the wrong length, so no key bytes) is not served in the clear
	@Test
	public void chunkThatFailsToEncryptKeepsNoPlainBytes()
	{
		byte[] plain = new byte[188];
		plain[0] = 0x47;
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(plain, 0, plain.length);
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, new CupertinoEncInfo("00112233", null, "http://127.0.0.1/key"));
		assertEquals(0, chunk.getBlockList().size());

		// a live or DVR chunk's encryptor whose cipher could not be set up, here for a key of five bytes
		CupertinoEncryptor encryptor = new CupertinoEncryptor();
		encryptor.init(new CupertinoEncInfo("0011223344", new byte[5], "http://127.0.0.1/key"), 1);
		assertEquals(0, encryptor.encryptChunk(plain, 0, plain.length, true).length);
	}
}
