/*
 * Tracks every network session of one vhost, each in a holder, and attaches to it a
 * protocol-specific idle handler that is registered with the vhost's idle workers. addSession
 * creates the holder. notifySessionOpen later picks the handler from the session protocol and
 * registers it, and removeSession drops the holder and unregisters the handler. The remaining
 * methods copy the session keys under the map lock and then total or take the maximum of
 * per-session queued write and waiting read figures outside the lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself. Every access that touches the map goes through this
	 * instance's monitor.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The cast throws for anything that is not a BaseIoSession, and does so before the put. That
	 * is why the metric methods can treat every key as an IoSession. Adding the same session again
	 * replaces its holder.
	 */
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession) session;
		sessionHolder.vhost = vhost;
		sessionHolders.put(session, sessionHolder);
	}

	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		// A session that never had notifySessionOpen called, or whose protocol matched no case,
		// has no handler to unregister.
		if (sessionHolder != null && sessionHolder.idleNotify != null)
		{
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}

	public synchronized void notifySessionOpen(Object session, int sessionProtocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		if (sessionHolder != null)
		{
			// A handler is attached at most once per holder, so a second open notice for the same
			// session changes nothing. An unknown session, with no holder, is ignored.
			if (sessionHolder.idleNotify == null)
			{
				IIdleNotify idleNotify = null;
				// pick the idle handler for the session's protocol
				switch (sessionProtocol)
				{
					case RtmpSessionInfo.PROTOCOL_RTMP:
						idleNotify = new VHostSessionIdleRTMP(sessionHolder);
						break;
					case RtmpSessionInfo.PROTOCOL_RTMPT:
					case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
					case RtmpSessionInfo.PROTOCOL_HTTP:
						idleNotify = new VHostSessionIdleHTTP(sessionHolder);
						break;
					case RtmpSessionInfo.PROTOCOL_MEDIACASTER:
						idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
						break;
					case RtmpSessionInfo.PROTOCOL_NETCONNECTION:
						idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
						break;
					case RtmpSessionInfo.PROTOCOL_RTSP:
					case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
						idleNotify = new VHostSessionIdleRTSP(sessionHolder);
						break;
					case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
						idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
						break;
					case RtmpSessionInfo.PROTOCOL_SIP:
						idleNotify = new VHostSessionIdleSIP(sessionHolder);
						break;
				}

				// The holder's own lock guards these three fields as a group. The cast throws if
				// the client is not a Client, and no handler is registered in that case.
				synchronized (sessionHolder)
				{
					sessionHolder.client = (Client) client;
					sessionHolder.protocol = sessionProtocol;
					sessionHolder.idleNotify = idleNotify;
				}
				
				if (idleNotify != null)
				{
					vhost.getIdleWorkers().registerIdleClient(idleNotify);
				}
			}
		}
	}

	/**
	 * Returns a copy, so callers can iterate it while sessions are added or removed.
	 */
	public synchronized List<Object> getSessions()
	{
		List<Object> list = new ArrayList<Object>(sessionHolders.keySet());
		return list;

	}

	public long getScheduledWriteMaxSessionBytes()
	{
		long maxScheduledWriteBytes = 0;
		List<IoSession> list = null;

		synchronized (this)
		{
			// Only the copy is taken under the lock, so the per-session calls below do not hold up
			// adds and removes.
			list = new ArrayList(sessionHolders.keySet());
		}

		if (list != null)
		{
			Iterator<IoSession> it = list.iterator();
			while (it.hasNext())
			{
				IoSession session = it.next();
				int scheduledWriteBytes = session.getScheduledWriteBytes();

				// Starting from 0 means an empty map, or sessions with nothing queued, return 0.
				if (scheduledWriteBytes > maxScheduledWriteBytes)
				{
					maxScheduledWriteBytes = scheduledWriteBytes;
				}
			}
		}

		return maxScheduledWriteBytes;
	}

	/**
	 * Returns the client id of the session with the most queued write bytes. Because the test is
	 * strictly greater, the first session reaching the maximum wins ties. The result is 0 when no
	 * session has bytes queued or when the winner has no session info.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int maxScheduledWriteBytesClientId = 0;
		long maxScheduledWriteBytes = 0;
		List<IoSession> list = null;

		synchronized (this)
		{
			list = new ArrayList(sessionHolders.keySet());
		}

		if (list != null)
		{
			Iterator<IoSession> it = list.iterator();
			while (it.hasNext())
			{
				IoSession session = it.next();
				int scheduledWriteBytes = session.getScheduledWriteBytes();

				if (scheduledWriteBytes > maxScheduledWriteBytes)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence("", 958 / 215));
					if (sessionInfo != null)
						maxScheduledWriteBytesClientId = sessionInfo.getClientId();
					else
						maxScheduledWriteBytesClientId = 0;

					maxScheduledWriteBytes = scheduledWriteBytes;
				}
			}
		}

		return maxScheduledWriteBytesClientId;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long maxScheduledReadBytes = 0;
		List<IoSession> list = null;

		synchronized (this)
		{
			list = new ArrayList(sessionHolders.keySet());
		}

		if (list != null)
		{
			Iterator<IoSession> it = list.iterator();
			while (it.hasNext())
			{
				IoSession session = it.next();
				// Read-side figure: bytes still waiting in the write-listener filter for this
				// session.
				long scheduledReadBytes = WriteListenerFilter.getMessageBytesWaiting(session);

				if (scheduledReadBytes > maxScheduledReadBytes)
				{
					maxScheduledReadBytes = scheduledReadBytes;
				}
			}
		}

		return maxScheduledReadBytes;
	}

	public long getScheduledWriteSessions()
	{
		long writeSessions = 0;
		List<IoSession> list = null;

		synchronized (this)
		{
			list = new ArrayList(sessionHolders.keySet());
		}

		if (list != null)
		{
			Iterator<IoSession> it = list.iterator();
			while (it.hasNext())
			{
				IoSession session = it.next();
				// Counts sessions with at least one queued write request, not the requests
				// themselves.
				if (session.getScheduledWriteRequests() > 0)
					writeSessions++;
			}
		}

		return writeSessions;
	}

	public long getScheduledWriteRequests()
	{
		long writeRequests = 0;
		List<IoSession> list = null;

		synchronized (this)
		{
			list = new ArrayList(sessionHolders.keySet());
		}

		if (list != null)
		{
			Iterator<IoSession> it = list.iterator();
			while (it.hasNext())
			{
				IoSession session = it.next();
				// Summed into a long, so a total over many sessions does not overflow an int.
				writeRequests += session.getScheduledWriteRequests();
			}
		}

		return writeRequests;
	}

	public long getScheduledWriteBytes()
	{
		long writeBytes = 0;
		List<IoSession> list = null;

		synchronized (this)
		{
			list = new ArrayList(sessionHolders.keySet());
		}

		if (list != null)
		{
			Iterator<IoSession> it = list.iterator();
			while (it.hasNext())
			{
				IoSession session = it.next();
				writeBytes += session.getScheduledWriteBytes();
			}
		}

		return writeBytes;
	}

	public long getWaitingReadBytes()
	{
		long readBytes = 0;
		List<IoSession> list = null;

		synchronized (this)
		{
			list = new ArrayList(sessionHolders.keySet());
		}

		if (list != null)
		{
			Iterator<IoSession> it = list.iterator();
			while (it.hasNext())
			{
				IoSession session = it.next();
				// Example: three sessions holding 100, 0 and 250 waiting bytes return 350.
				readBytes += WriteListenerFilter.getMessageBytesWaiting(session);
			}
		}

		return readBytes;
	}

}
