package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPConnectTest;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// a connection the server opens to another server answers that server's pings and acknowledges the bytes it received
public class NetConnectionAdapterTest
{
	static NetConnection connection()
	{
		final VHost vhost = new VHost("test");
		IApplicationInstance appInstance = (IApplicationInstance) Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class[] {IApplicationInstance.class},
				(proxy, method, args) -> method.getName().equals("getVHost") ? vhost : null);
		NetConnection connection = new NetConnection(appInstance, 1);
		connection.setHandshake(2);
		return connection;
	}

	// what the connection writes back for the given bytes from the other server
	static byte[] serve(NetConnection connection, byte request[])
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(request));
		message.setContentLength(request.length);
		RtmpResponseMessage response = new RtmpResponseMessage("none");
		NetConnectionAdapter.service(connection, message, response);
		ByteBuffer body = response.getBody();
		byte reply[] = new byte[body.remaining()];
		body.get(reply);
		return reply;
	}

	// the server pings, as a user control event 6 on chunk stream 2; the reply it reads back settles its ping
	@Test
	public void pingIsAnsweredWithItsTimestamp() throws Exception
	{
		IVHost vhost = RTMPConnectTest.vhost();
		Client server = new Client(vhost, 99);
		final boolean answered[] = new boolean[1];
		int id = server.ping((client, elapsed, number, result) -> answered[0] = result);
		byte ping[] = {0x02, 0, 0, 0, 0, 0, 6, 0x04, 0, 0, 0, 0, 0, 6, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id};

		byte reply[] = serve(connection(), ping);
		RequestProcessData.processNextRequest(vhost, server, ByteBuffer.wrap(reply), 0, reply.length, new ArrayList());
		assertTrue(answered[0]);
	}

	// past its confirm threshold the connection acknowledges the bytes received so far: chunk stream 2, type 3
	@Test
	public void receivedBytesAreAcknowledged()
	{
		NetConnection connection = connection();
		connection.setNextConfirmBytesReceived(0);
		byte reply[] = serve(connection, RTMPConnectTest.chunk(1, new byte[] {0, 0, 0x10, 0}));
		assertArrayEquals(new byte[] {0x02, 0, 0, 0, 0, 0, 4, 0x03, 0, 0, 0, 0, 0, 0, 0, 16}, reply);
	}
}
