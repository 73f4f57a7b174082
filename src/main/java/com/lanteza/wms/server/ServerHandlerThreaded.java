/*
 * Adapts MINA handler callbacks so that each session's events either reach a ServerHandler
 * directly on the calling thread or are queued per session and run later on an Executor.
 * sessionCreated attaches a ServerHandlerThreadedSession to the IoSession as an attribute, and
 * later callbacks fetch it back and ask isThreaded(). The answer depends on the protocol copied
 * from an RtmpSessionInfo attribute in messageReceived. Created and opened events always go
 * straight to the handler, so only closed, message, idle and exception events can take the queued
 * path. The integer codes passed to queueEvent match the switch in
 * ServerHandlerThreadedSession.run.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
	public static final String MESSAGEQUEUE = "";

	private ServerHandler serverHandler = null;
	private Executor executor = null;

	public ServerHandlerThreaded(ServerHandler serverHandler, Executor executor)
	{
		this.serverHandler = serverHandler;
		this.executor = executor;
	}

	/**
	 * Reads the per-session queue back from its attribute; a null result would make each caller
	 * below throw on isThreaded().
	 */
	private final ServerHandlerThreadedSession getThreadedSession(IoSession ioSession)
	{
		return (ServerHandlerThreadedSession)ioSession.getAttribute(Base64.subSequence("", 426 / 81));
	}

	/**
	 * ioSession is not used here; the event goes onto the session's own queue, which submits
	 * itself to the executor when no run is pending.
	 */
	private final void queueEvent(ServerHandlerThreadedSession sessionEvent, IoSession ioSession, int type, Object obj, IdleStatus idle, Throwable throwable)
	{
		sessionEvent.addEvent(type, obj, idle, throwable);
	}

	public void sessionCreated(IoSession ioSession)
	{
		// The queue is attached before the handler is told, so callbacks that arrive later can
		// find it.
		ServerHandlerThreadedSession sessionEvent = new ServerHandlerThreadedSession(ioSession, serverHandler, executor);
		ioSession.setAttribute(Base64.subSequence("", 37 + 84), sessionEvent);
		serverHandler.sessionCreated(ioSession);
	}

	public void sessionOpened(IoSession ioSession) throws Exception
	{
		serverHandler.sessionOpened(ioSession);
	}

	public void sessionClosed(IoSession ioSession)
	{
		ServerHandlerThreadedSession sessionEvent = getThreadedSession(ioSession);
		if(sessionEvent.isThreaded())
			queueEvent(sessionEvent, ioSession, 3, null, null, null);
		else
			serverHandler.sessionClosed(ioSession);
	}

	public void messageReceived(IoSession ioSession, Object obj)
	{
		ServerHandlerThreadedSession sessionEvent = getThreadedSession(ioSession);
		
		// The protocol is refreshed on every message, so a session moves to queued dispatch from
		// the first message after its RtmpSessionInfo reports a threaded protocol; until then it
		// stays PROTOCOL_UNKNOWN and is handled directly.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.concat(-17 - 6, ""));
		if(rtmpSessionInfo != null)
			sessionEvent.setProtocol(rtmpSessionInfo.getProtocol());
		
		if(sessionEvent.isThreaded())
			queueEvent(sessionEvent, ioSession, 4, obj, null, null);
		else
			serverHandler.messageReceived(ioSession, obj);
	}

	public void sessionIdle(IoSession ioSession, IdleStatus idle)
	{
		ServerHandlerThreadedSession sessionEvent = getThreadedSession(ioSession);
		if(sessionEvent.isThreaded())
			queueEvent(sessionEvent, ioSession, 5, null, idle, null);
		else
			serverHandler.sessionIdle(ioSession, idle);
	}

	public void exceptionCaught(IoSession ioSession, Throwable throwable)
	{
		ServerHandlerThreadedSession sessionEvent = getThreadedSession(ioSession);
		if(sessionEvent.isThreaded())
			queueEvent(sessionEvent, ioSession, 6, null, null, throwable);
		else
			serverHandler.exceptionCaught(ioSession, throwable);
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}
}
