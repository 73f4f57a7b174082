/*
 * Keeps a process-wide registry that maps a session id to the connections registered under it.
 * addSession and removeSession both lock the map, so many threads can call them at once, and each
 * call logs the list size that results.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();

	/**
	 * Owned by the single static instance and only reached while holding its lock.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public static void addSession(String sessionId, IoSession ioSession)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> sessionIds = instance.sessions.get(sessionId);
			if (sessionIds == null)
			{
				sessionIds = new ArrayList<IoSession>();
				instance.sessions.put(sessionId, sessionIds);
			}
			// The same connection can be added more than once under one id, and each add adds
			// another list entry.
			sessionIds.add(ioSession);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.subSequence("", 127 / 1) + sessionId + FileChunk.concat(139 / 1, "") + sessionIds.size());

		}
	}

	/**
	 * Removes one occurrence of the connection and drops the id once its list is empty. For an
	 * unknown id, an empty list is created and then removed again, so the map is left as it was.
	 */
	public static void removeSession(String sessionId, IoSession ioSession)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> sessionIds = instance.sessions.get(sessionId);
			if (sessionIds == null)
			{
				sessionIds = new ArrayList<IoSession>();
				instance.sessions.put(sessionId, sessionIds);
			}
			// sessionResult is false when the connection was not listed under this id.
			boolean sessionResult = sessionIds.remove(ioSession);
			if (sessionIds.isEmpty())
				instance.sessions.remove(sessionId);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.concat(17 * 61, "") + sessionId + Base64.subSequence("", -40 - -13) + sessionIds.size() + "" + sessionResult);

		}
	}
}
