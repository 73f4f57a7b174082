package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class ServerHandlerTest
{
	// a message whose handling throws leaves the session served: the next message is handled, not queued for ever
	@Test
	public void sessionServedAfterFailedMessage() throws Exception
	{
		final RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		info.setProtocol(RtmpSessionInfo.PROTOCOL_RTSP);
		// the licence check meets every session's first message: the test begins behind it, with the session open
		info.setOpen(true);
		final int packets[] = new int[1];
		info.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress address, byte[] data, int offset, int length)
			{
				if (packets[0]++ == 0)
					throw new IllegalStateException("packet not parsed");
			}
		});
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getAttribute"))
					return info;
				return method.getReturnType() == long.class ? Long.valueOf(0) : null;
			}
		});
		ServerHandler handler = new ServerHandler("vhost", false, null, null);
		for (int i = 0; i < 2; i++)
		{
			RtmpRequestMessage message = new RtmpRequestMessage(info, "vhost", RtmpSessionInfo.PROTOCOL_RTSP, false);
			message.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 1, 9}));
			try
			{
				handler.messageReceived(session, message);
			}
			catch (IllegalStateException e)
			{
			}
		}
		assertEquals(2, packets[0]);
		assertEquals(0, info.getInHandler());
	}
}
