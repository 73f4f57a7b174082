package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, String> httpOriginIds = new HashMap<String, String>();
	private SecureRandom random = new SecureRandom();

	public Object getLock()
	{
		return lock;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		synchronized(lock)
		{
			return sessions.get(sessionId);
		}
	}

	public void addSession(IHTTPStreamerSession httpSession)
	{
		synchronized(lock)
		{
			sessions.put(httpSession.getSessionId(), httpSession);
		}
	}

	public String getNextSessionId(String requestedSessionId)
	{
		synchronized(lock)
		{
			// A requested id is used only if no session holds it. Otherwise random ids from 0 to
			// Integer.MAX_VALUE - 1 are drawn until one is unused.
			if (requestedSessionId != null && !sessions.containsKey(requestedSessionId))
				return requestedSessionId;
			String sessionId;
			do
			{
				sessionId = Long.toString(random.nextInt(Integer.MAX_VALUE));
			}
			while(sessions.containsKey(sessionId));
			return sessionId;
		}
	}

	public String httpOriginIdToSessionId(String httpOriginId)
	{
		synchronized(lock)
		{
			String sessionId = httpOriginIds.get(httpOriginId);
			if (sessionId == null)
			{
				// getNextSessionId takes the same lock again; Java monitors are reentrant, so this
				// does not block.
				sessionId = getNextSessionId(null);
				httpOriginIds.put(httpOriginId, sessionId);
			}
			return sessionId;
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		addSession(httpSession);
		WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).debug("HTTPStreamerSessions.notifySessionCreate: " + httpSession.getSessionId());
	}

	public void doWatchdog(long curTime)
	{
		// Expired sessions are removed under the lock but destroyed after it is released, so
		// session shutdown and listeners run without holding it.
		List<IHTTPStreamerSession> expired = new ArrayList<IHTTPStreamerSession>();
		synchronized(lock)
		{
			Iterator<IHTTPStreamerSession> iter = sessions.values().iterator();
			while(iter.hasNext())
			{
				IHTTPStreamerSession httpSession = iter.next();
				if (httpSession.isTimeout(curTime))
				{
					iter.remove();
					// Drops the origin mapping that points at this session, so that origin id gets
					// a fresh session id next time.
					httpOriginIds.values().remove(httpSession.getSessionId());
					expired.add(httpSession);
				}
			}
		}
		for(IHTTPStreamerSession httpSession : expired)
			destroySession(httpSession);
	}

	public void shutdown()
	{
		// Same snapshot-then-destroy order as the watchdog; the maps are already empty when
		// sessions shut down.
		List<IHTTPStreamerSession> all;
		synchronized(lock)
		{
			all = new ArrayList<IHTTPStreamerSession>(sessions.values());
			sessions.clear();
			httpOriginIds.clear();
		}
		for(IHTTPStreamerSession httpSession : all)
			destroySession(httpSession);
	}

	private void destroySession(IHTTPStreamerSession httpSession)
	{
		// Errors are logged, not thrown, so one failing session does not stop the remaining
		// sessions in the loop from being destroyed.
		try
		{
			// The application is read before shutdown and passed to the notify call after it.
			// Without an application, no notify is sent.
			IApplicationInstance appInstance = httpSession.getAppInstance();
			httpSession.shutdown();
			if (appInstance != null && httpSession instanceof IHTTPSessionNotify)
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionDestroy(appInstance, httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.destroySession: " + e.toString());
		}
	}
}
