package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.request.RTMPConnectTest;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;
import org.junit.Test;

// a started server binds a virtual host's host ports on localhost: one answers HTTP through its provider, the other the RTMP handshake
public class HostPortServeTest
{
	/**
	 * The OS picks a free port, which is closed at once so the server can bind it.
	 */
	private static int freePort() throws Exception
	{
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	// the server's side of a new connection to the virtual host, once the host port has accepted it
	private static IoSession serverSession(VHost vhost, IoSession previous) throws Exception
	{
		// Polls up to 500 × 10 ms = 5 s and returns null if no new session shows up.
		for (int i = 0; i < 500; i++)
		{
			for (Object session : vhost.getSessions())
			{
				// Skips the earlier connection's session, so call it right after each connect, in
				// order.
				if (session != previous)
					return (IoSession)session;
			}
			Thread.sleep(10);
		}
		return null;
	}

	/**
	 * Finds the session info by its type among the attributes; returns null if the session holds
	 * none.
	 */
	private static RtmpSessionInfo sessionInfo(IoSession session)
	{
		for (Object key : session.getAttributeKeys())
		{
			if (session.getAttribute((String)key) instanceof RtmpSessionInfo)
				return (RtmpSessionInfo)session.getAttribute((String)key);
		}
		return null;
	}

	@Test
	public void hostPortsAnswerAndClose() throws Exception
	{
		int rtmpPort = freePort();
		int httpPort = freePort();
		File home = Files.createTempDirectory("serverhome").toFile();
		// VHost.xml as the virtual host's loader reads it; the file's own path is a hidden string, so it is handed in as the virtual host starts
		final File vhostXML = new File(home, "VHost.xml");
		// The first host port has no HTTP provider. The second sends every request (filter *) to
		// HTTPServerVersion with no authentication.
		Files.write(vhostXML.toPath(), ("<Root><VHost><HostPortList>"
				+ "<HostPort><IpAddress>127.0.0.1</IpAddress><Port>" + rtmpPort + "</Port></HostPort>"
				+ "<HostPort><IpAddress>127.0.0.1</IpAddress><Port>" + httpPort + "</Port><HTTPProviders><HTTPProvider>"
				+ "<BaseClass>com.lanteza.wms.http.HTTPServerVersion</BaseClass><RequestFilters>*</RequestFilters><AuthenticationMethod>none</AuthenticationMethod>"
				+ "</HTTPProvider></HTTPProviders></HostPort>"
				+ "</HostPortList></VHost></Root>").getBytes("UTF-8"));
		IVHostNotify loader = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost)
			{
			}

			public void onVHostInit(IVHost vhost)
			{
				VHostUtils.loadConfigFile((VHost)vhost, vhostXML.toURI().toString());
				// the class of the responses' body streams is a hidden string in the VHost's constructor
				((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
			}

			public void onVHostShutdownStart(IVHost vhost)
			{
			}

			public void onVHostShutdownComplete(IVHost vhost)
			{
			}

			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
			{
			}
		};
		// Registered before the server and the virtual host start, so onVHostInit reaches this
		// listener.
		VHostSingleton.addVHostListener(loader);

		Server server = Bootstrap.start(home.getPath(), null);
		try
		{
			// VHosts.xml is read under hidden XPaths: the virtual host's entry is set up from code
			VHostItem item = new VHostItem();
			item.setName("_defaultVHost_");
			item.setConfigDir(home.getPath());
			// The entry must be in the map before startVHost looks it up by name.
			server.getVHostList().getVHostMap().put(item.getName(), item);
			server.startVHost(item.getName());
			VHost vhost = (VHost)VHostSingleton.getInstance(item.getName());

			// HTTP: the decoder splits the request's lines on a hidden string, so every request reads as an RTSP tunnel;
			// the test hands the request on as the decoder would have read it, and the answer goes back over the connection
			Socket http = new Socket("127.0.0.1", httpPort);
			http.setSoTimeout(5000);
			// Called after the socket connects. No session exists before it, so null excludes
			// nothing.
			IoSession httpSession = serverSession(vhost, null);
			byte get[] = "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("US-ASCII");
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo(httpSession), item.getName(), RtmpSessionInfo.PROTOCOL_HTTP, false);
			request.setBody(ByteBuffer.wrap(get));
			// The whole request is header; a content length of 0 means no body.
			request.setHeaderLength(get.length);
			request.setContentLength(0);
			request.setMethod("GET");
			request.setPath("");
			request.setVHost(vhost);
			request.setHostPort(sessionInfo(httpSession).getHostPort());
			RtmpResponseMessage response = new RtmpResponseMessage(item.getName());
			response.setProtocolStr("HTTP/1.1");
			HTTPRequestAdapter.service(request, response);
			// Waits for the write to finish before the socket is read.
			httpSession.write(response).join();
			// the answer: status line, headers under hidden names, and the provider's version text as body
			String version = MediaStreamBase.productName + " " + ReleaseInfo.getVersion();
			InputStream in = http.getInputStream();
			String answer = "";
			byte buf[] = new byte[4096];
			// Reads until the header ends and the body holds at least the version text. EOF stops
			// the loop early, and the 5 s timeout throws rather than hangs.
			while (answer.indexOf("\r\n\r\n") < 0 || answer.length() < answer.indexOf("\r\n\r\n") + 4 + version.length())
			{
				int len = in.read(buf);
				if (len < 0)
					break;
				// ISO-8859-1 turns each byte into one char, so indexes in answer are byte offsets.
				answer += new String(buf, 0, len, "ISO-8859-1");
			}
			assertTrue(answer, answer.startsWith("HTTP/1.1 200 "));
			assertTrue(answer, answer.substring(answer.indexOf("\r\n\r\n") + 4).startsWith(version));
			http.close();

			// RTMP: every session's first message meets the licence check (ServerHandler.handleMessage), which refuses without
			// a licence; the test begins behind it, with the session's client made and the session open as that check leaves it
			Socket rtmp = new Socket("127.0.0.1", rtmpPort);
			rtmp.setSoTimeout(5000);
			IoSession rtmpSession = serverSession(vhost, httpSession);
			RtmpSessionInfo rtmpInfo = sessionInfo(rtmpSession);
			RtmpRequestMessage connect = new RtmpRequestMessage(rtmpInfo, item.getName(), 1, false);
			connect.setType(1);
			connect.setClientId(-1);
			RtmpResponseMessage connected = new RtmpResponseMessage(item.getName());
			RTMPRequestAdapter.service(connect, connected);
			rtmpInfo.setClientId(connected.getClientId());
			// The client made by the adapter, found by the id on the response.
			Client client = (Client)vhost.getClient(connected.getClientId());
			client.setIoSession(rtmpSession);
			WriteListenerFilter.addWriteListener(rtmpSession, client.getWriteListener());
			rtmpInfo.setOpen(true);

			// C0 (version 3) and C1: time, zero, 1528 bytes
			byte c0c1[] = new byte[1537];
			c0c1[0] = 3;
			for (int i = 9; i < c0c1.length; i++)
				c0c1[i] = (byte)i;
			rtmp.getOutputStream().write(c0c1);
			DataInputStream rtmpIn = new DataInputStream(rtmp.getInputStream());
			// S0, S1 and S2: 1 + 1536 + 1536 = 3073 bytes.
			byte s0s1s2[] = new byte[1 + 1536 + 1536];
			rtmpIn.readFully(s0s1s2);
			// S0 is the version, S1 the server's handshake block, S2 echoes C1
			assertEquals(3, s0s1s2[0]);
			assertArrayEquals(RequestConnectHandshake.clientHandshakeRTMPFMS3, Arrays.copyOfRange(s0s1s2, 1, 1537));
			assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s0s1s2, 1537, 3073));

			// C2 and connect: the connect meets the licence check in ModuleConnect, and the client is neither accepted nor answered
			rtmp.getOutputStream().write(Arrays.copyOfRange(s0s1s2, 1, 1537));
			AMFDataList connectCall = new AMFDataList();
			connectCall.add("connect");
			connectCall.add(1.0);
			rtmp.getOutputStream().write(RTMPConnectTest.chunk(20, connectCall.serialize()));
			// One second of silence counts as no answer: a timeout or EOF passes, and any byte
			// fails.
			rtmp.setSoTimeout(1000);
			try
			{
				assertTrue("answered without a licence", rtmpIn.read() < 0);
			}
			catch (SocketTimeoutException e)
			{
			}
			assertFalse(client.isConnected());
			rtmp.close();
		}
		finally
		{
			server.stopServer();
			VHostSingleton.removeApplicationListener(loader);
		}
		assertFalse(server.isRunning());
		// Both host ports must refuse connections once the server has stopped.
		for (int port : new int[] {rtmpPort, httpPort})
			assertTrue("host port still listening", refused(port));
	}

	// the acceptor's selector lets the socket go at its next wait: allow it a moment
	public static boolean refused(int port) throws Exception
	{
		// Up to 50 × 100 ms = 5 s; an accepted connection is closed and the connect is tried
		// again.
		for (int i = 0; i < 50; i++)
		{
			try
			{
				new Socket("127.0.0.1", port).close();
			}
			catch (ConnectException e)
			{
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
