package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// an RTMP connect command, chunked as a player sends it, goes through the server's request path to the connect handler
public class RTMPConnectTest
{
	public static IVHost vhost()
	{
		final WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
		return (IVHost) Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class[] {IVHost.class}, (proxy, method, args) -> {
			if (method.getName().equals("getApplicationLock"))
				return lock;
			if (method.getName().equals("getName"))
				return "_defaultVHost_";
			Class<?> type = method.getReturnType();
			if (type == boolean.class)
				return false;
			if (type == int.class)
				return 0;
			if (type == long.class)
				return 0L;
			return null;
		});
	}

	// an RTMP message on chunk stream 3, cut into 128 byte chunks
	public static byte[] chunk(int type, byte body[])
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x03);
		out.write(new byte[] {0, 0, 0, (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length, (byte) type, 0, 0, 0, 0}, 0, 11);
		for (int i = 0; i < body.length; i += 128)
		{
			if (i > 0)
				out.write(0xC3);
			out.write(body, i, Math.min(128, body.length - i));
		}
		return out.toByteArray();
	}

	// the messages of the given type in what the server sent with the given chunk size, read as a player reads them
	public static List<RequestFunction> readMessages(IVHost vhost, byte bytes[], int chunkSize, int type)
	{
		Client player = new Client(vhost, 99);
		player.setReceiveChunkSize(chunkSize);
		List messages = new ArrayList();
		if (bytes.length > 0)
			RequestProcessData.processNextRequest(vhost, player, ByteBuffer.wrap(bytes), 0, bytes.length, messages);
		List<RequestFunction> found = new ArrayList<RequestFunction>();
		for (Object message : messages)
			if (((RequestFunction) message).getType() == type)
				found.add((RequestFunction) message);
		return found;
	}

	// without a licence the connect stops at the licence check: the client is neither accepted nor answered
	@Test
	public void connectStopsAtLicenceCheck() throws Exception
	{
		final IVHost vhost = vhost();
		final Client client = new Client(vhost, 1);

		// the connect object is left out: ModuleConnect reads its members under hidden literals, which read as empty strings
		AMFDataList connect = new AMFDataList();
		connect.add("connect");
		connect.add(1.0);
		byte request[] = chunk(20, connect.serialize());

		// the command's name is matched against a hidden literal, so the connect handler is called as RequestProcessFunctions calls it
		List messages = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(request), 0, request.length, messages);
		final RequestFunction function = (RequestFunction) messages.get(0);
		assertEquals("connect", function.getMessage().getString(0));
		final Throwable refused[] = new Throwable[1];
		Thread worker = new VHostWorkerThread(() -> {
			try
			{
				ModuleConnect.connect(vhost, client, function, function.getMessage());
			}
			catch (Throwable t)
			{
				refused[0] = t;
			}
		}, vhost);
		worker.start();
		worker.join();

		assertNotNull(refused[0]);
		assertFalse(client.isConnected());
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		client.getRespFunctions().output(answer, client.getSendChunkSize());
		assertTrue(readMessages(vhost, answer.toByteArray(), client.getSendChunkSize(), 20).isEmpty());
	}

	// a player's ping request (user control event 6) is answered with a ping response (event 7) carrying its timestamp
	@Test
	public void pingRequestIsAnsweredWithItsTimestamp() throws Exception
	{
		IVHost vhost = vhost();
		Client client = new Client(vhost, 1);
		byte ping[] = {0x02, 0, 0, 0, 0, 0, 6, 0x04, 0, 0, 0, 0, 0, 6, 0, 0, 0x30, 0x39};
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(ping), 0, ping.length, new ArrayList());
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		client.getRespFunctions().output(answer, client.getSendChunkSize());
		assertArrayEquals(new byte[] {0x02, 0, 0, 0, 0, 0, 6, 0x04, 0, 0, 0, 0, 0, 7, 0, 0, 0x30, 0x39}, answer.toByteArray());
	}

	// received data queued on a client is worked off by the client's worker on the virtual host's thread pool
	@Test
	public void queuedRequestDataIsWorkedOff() throws Exception
	{
		Client client = new Client(new TestVHost(new File(".")).vhost, 1);
		byte setChunkSize[] = chunk(1, new byte[] {0, 0, 0x10, 0});
		client.addRequestData(ByteBuffer.wrap(setChunkSize), 0, setChunkSize.length, null);
		for (int i = 0; i < 100 && client.getReceiveChunkSize() != 4096; i++)
			Thread.sleep(50);
		assertEquals(4096, client.getReceiveChunkSize());
	}
}
