package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

// the MINA handler of a NetConnection's session: hands what the server sends to NetConnectionAdapter and writes its answer
public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	// the attribute the RTMP decoder reads the session info from
	public static final String SESSIONINFO_ATTRIBUTE = "";

	private INetConnection netConnection;

	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public void sessionCreated(IoSession session)
	{
		// Client-side session info for plain RTMP. It is set at creation so the decoder finds it
		// before any data arrives.
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setProtocol(RtmpSessionInfo.PROTOCOL_RTMP);
		session.setAttribute(SESSIONINFO_ATTRIBUTE, sessionInfo);
	}

	// the handshake starts as soon as the session is open
	public void sessionOpened(IoSession session)
	{
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionOpened(netConnection, session);
		// The empty request runs the adapter with no input, and whatever it produces is written
		// out.
		service(session, new RtmpRequestMessage());
	}

	public void messageReceived(IoSession session, Object message)
	{
		service(session, (RtmpRequestMessage) message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onIdle(netConnection, session);
		// Idle also runs a service pass with an empty request, so pending output goes out without
		// incoming data.
		service(session, new RtmpRequestMessage());
	}

	public void sessionClosed(IoSession session)
	{
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionClosed(netConnection, session);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).error("NetConnectionSessionHandler.exceptionCaught: " + cause.toString());
		// Any exception closes the session after it is logged.
		session.close();
	}

	private void service(IoSession session, RtmpRequestMessage request)
	{
		RtmpResponseMessage response = new RtmpResponseMessage(request.getVHostName());
		// The adapter runs under the connection's monitor, so received messages and open and idle
		// passes never service it at once. The write happens outside the lock.
		synchronized (netConnection)
		{
			NetConnectionAdapter.service(netConnection, request, response);
		}
		ByteBuffer body = response.getBody();
		// Nothing is written when the response body is null or empty.
		if (body != null && body.remaining() > 0)
			session.write(body);
	}
}
