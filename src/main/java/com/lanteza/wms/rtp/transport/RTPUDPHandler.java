package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * MINA handler for UDP ports: wraps each session in a transport session and passes received
 * messages to the message handler.
 */
public class RTPUDPHandler extends IoHandlerAdapter
{
	private static final String TRANSPORTSESSION = "rtpUDPTransportSession";

	private IUDPMessageHandler messageHandler = null;
	private Set<IoSession> activeSessions = new HashSet<IoSession>();
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	private boolean bound = true;

	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress bindAddress, RTPContext rtpContext)
	{
		this.messageHandler = messageHandler;
	}

	public void sessionOpened(IoSession session)
	{
		// The wrapper is stored on the session before the message handler hears of it, so
		// sessionClosed can find the same wrapper.
		RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
		transportSession.init(session, this);
		session.setAttribute(TRANSPORTSESSION, transportSession);
		synchronized(activeSessions)
		{
			activeSessions.add(session);
		}
		messageHandler.sessionOpened(transportSession);
	}

	public void sessionClosed(IoSession session)
	{
		synchronized(activeSessions)
		{
			activeSessions.remove(session);
		}
		// Null if the session was never opened through this handler; then the message handler gets
		// no close.
		RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(TRANSPORTSESSION);
		if (transportSession != null)
			messageHandler.sessionClosed(transportSession);
	}

	public void messageReceived(IoSession session, Object message)
	{
		// After unbind, datagrams that still arrive are dropped and not counted.
		if (!bound)
			return;
		receivedPacketCount.incrementAndGet();
		messageHandler.handleMessage(session.getRemoteAddress(), message);
	}

	public void unbind()
	{
		bound = false;
	}

	public Set<IoSession> getActiveSessions()
	{
		synchronized(activeSessions)
		{
			// Returns a copy, so callers can iterate it without holding the lock.
			return new HashSet<IoSession>(activeSessions);
		}
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	public void incSentPacketCount()
	{
		sentPacketCount.incrementAndGet();
	}
}
