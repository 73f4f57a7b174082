package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.HostPortServeTest;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class BootstrapTest
{
	@Test
	public void startAnswersCommandInterfaceAndStops() throws Exception
	{
		int port;
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();

		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		Server.getInstance().setCommandInterfaceHostPort(hostPort);

		Server server = Bootstrap.start(Files.createTempDirectory("serverhome").toString(), null);
		try
		{
			Socket socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			out.write("GET /?action=vhoststatus HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("US-ASCII"));
			out.flush();
			InputStream in = socket.getInputStream();
			byte[] buf = new byte[1024];
			int len = in.read(buf);
			socket.close();
			assertTrue(len > 0);
			// no admin digest was sent: the command is refused as unauthenticated
			assertTrue(new String(buf, 0, len, "US-ASCII").contains("404"));
		}
		finally
		{
			server.stopServer();
		}
		assertFalse(server.isRunning());
		assertTrue("command interface still listening", HostPortServeTest.refused(port));
	}
}
