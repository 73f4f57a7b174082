/*
 * Keeps the RTP sessions of one virtual host in a map keyed by session id, and keeps listeners to
 * notify when sessions are created or destroyed. Ids come from the server-wide client id generator
 * and are handed back to it when a session is removed. The map and the listener list are each
 * guarded by their own monitor. Notification copies the listener list first, so callbacks run
 * outside the lock and can add or remove listeners.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	
	private IVHost vHost = null;
	
	private List<IRTPSessionNotify> sessionNotifiers = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public String getNextSessionId()
	{
		// Ids are numeric values turned into strings, which releaseSessionId relies on to parse
		// them back.
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}
	
	public List<String> getSessionIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized(sessions)
		{
			// Returns a copy, so callers can iterate while sessions are added or removed.
			list.addAll(sessions.keySet());
		}
		return list;
	}
	
	public void releaseSessionId(String sessionId)
	{
		int id = -1;

		try
		{
			// Example: "abc" fails to parse, so id stays -1 and nothing is released; negative
			// numbers are also never released.
			id = Integer.parseInt(sessionId);			
		}
		catch (Exception e)
		{
			
		}
		if (id >= 0) Server.getInstance().getClientIdGenerator().releaseId(id);
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.get(sessionId);
		}
		return session;
	}
	
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.remove(sessionId);
		}
		
		// The id is released even if no session was registered under it.
		releaseSessionId(sessionId);
		
		return session;
	}
	
	public RTPSession removeSession(RTPSession session)
	{
		RTPSession remsession = null;
		synchronized(sessions)
		{
			remsession = sessions.remove(session.getSessionId());
		}

		releaseSessionId(session.getSessionId());	
		
		return remsession;
	}
	
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			session.setVHost(vHost);
			// An existing session with the same id is replaced, and its id is not released.
			sessions.put(session.getSessionId(), session);
		}
		
		return session;
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IRTPSessionNotify sessionNotifier)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.add(sessionNotifier);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify sessionNotifier)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.remove(sessionNotifier);
		}
	}
	
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		try
		{
			// A failing listener does not prevent the application module call below; a null
			// appInstance surfaces there as an exception that is caught and logged.
			notifySessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.concat(63 + 24, "") + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.subSequence("", 59 * 23) + e.toString());
		}
	}
	
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		try
		{
			notifySessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.concat(58 - -21, "") + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.concat(526 / 140, "") + e.toString());
		}
	}	

	public void notifySessionCreate(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> notifiers = null;
		synchronized(sessionNotifiers)
		{
			// Copying under the lock lets listeners change the list during the callbacks without a
			// ConcurrentModificationException.
			notifiers = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
		}
		
		for (IRTPSessionNotify notifier : notifiers)
		{
			// An exception from one listener stops the remaining ones in this loop and propagates
			// to the caller.
			notifier.onRTPSessionCreate(session);
		}
	}
	
	public void notifySessionDestroy(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> notifiers = null;
		synchronized(sessionNotifiers)
		{
			notifiers = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
		}
		
		for (IRTPSessionNotify notifier : notifiers)
		{
			notifier.onRTPSessionDestroy(session);
		}
	}

}
