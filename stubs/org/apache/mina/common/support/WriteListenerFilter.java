// Stand-in: the session hooks of the MINA build the server was made for (write listeners, write request ids,
// message bytes waiting), which the served MINA 1.0.10 lacks. A filter at the head of a session's chain gives
// each write request an id and tells the session's IWriteListeners when a request is queued, written and
// completed; it also counts the bytes of received messages that are still being handled.
package org.apache.mina.common.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

public class WriteListenerFilter extends IoFilterAdapter
{
	private static final String NAME = WriteListenerFilter.class.getName();
	private static final String LISTENERS = NAME + ".listeners";
	private static final String PENDING = NAME + ".pending";
	private static final String WAITING = NAME + ".waiting";

	private static final AtomicLong nextWriteId = new AtomicLong();
	private static final Map<IoFilter.WriteRequest, Long> writeIds = Collections.synchronizedMap(new WeakHashMap<IoFilter.WriteRequest, Long>());

	public static synchronized void addWriteListener(IoSession session, IWriteListener listener)
	{
		if (!session.getFilterChain().contains(NAME))
		{
			session.setAttribute(LISTENERS, new ArrayList<IWriteListener>());
			session.setAttribute(PENDING, new LinkedList<IoFilter.WriteRequest>());
			session.setAttribute(WAITING, new AtomicLong());
			session.getFilterChain().addFirst(NAME, new WriteListenerFilter());
		}
		List<IWriteListener> listeners = listeners(session);
		synchronized (listeners)
		{
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public static void clearWriteListeners(IoSession session)
	{
		List<IWriteListener> listeners = listeners(session);
		if (listeners != null)
		{
			synchronized (listeners)
			{
				listeners.clear();
			}
		}
	}

	public static long getWriteId(IoFilter.WriteRequest writeRequest)
	{
		Long id = writeIds.get(writeRequest);
		return id == null ? -1 : id.longValue();
	}

	// the id of the oldest write request not yet sent, -1 when none waits
	public static long getFirstWriteRequestId(IoSession session)
	{
		LinkedList<IoFilter.WriteRequest> pending = pending(session);
		if (pending == null)
			return -1;
		synchronized (pending)
		{
			return pending.isEmpty() ? -1 : getWriteId(pending.getFirst());
		}
	}

	public static long getMessageBytesWaiting(IoSession session)
	{
		AtomicLong waiting = (AtomicLong)session.getAttribute(WAITING);
		return waiting == null ? 0 : waiting.get();
	}

	@SuppressWarnings("unchecked")
	private static List<IWriteListener> listeners(IoSession session)
	{
		return (List<IWriteListener>)session.getAttribute(LISTENERS);
	}

	@SuppressWarnings("unchecked")
	private static LinkedList<IoFilter.WriteRequest> pending(IoSession session)
	{
		return (LinkedList<IoFilter.WriteRequest>)session.getAttribute(PENDING);
	}

	private static IWriteListener[] listenerArray(IoSession session)
	{
		List<IWriteListener> listeners = listeners(session);
		synchronized (listeners)
		{
			return listeners.toArray(new IWriteListener[listeners.size()]);
		}
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		writeIds.put(writeRequest, new Long(nextWriteId.incrementAndGet()));
		LinkedList<IoFilter.WriteRequest> pending = pending(session);
		synchronized (pending)
		{
			pending.add(writeRequest);
		}
		IWriteListener[] listeners = listenerArray(session);
		for (int i = 0; i < listeners.length; i++)
			listeners[i].onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		IoFilter.WriteRequest writeRequest = null;
		LinkedList<IoFilter.WriteRequest> pending = pending(session);
		synchronized (pending)
		{
			Iterator<IoFilter.WriteRequest> it = pending.iterator();
			while (it.hasNext())
			{
				IoFilter.WriteRequest request = it.next();
				if (request.getMessage() == message)
				{
					writeRequest = request;
					it.remove();
					break;
				}
			}
		}
		if (writeRequest != null)
		{
			long writeSize = message instanceof ByteBuffer ? ((ByteBuffer)message).limit() : 0;
			IWriteListener[] listeners = listenerArray(session);
			for (int i = 0; i < listeners.length; i++)
			{
				listeners[i].onWriteWriteRequest(writeRequest, writeSize);
				listeners[i].onCompleteWriteRequest(writeRequest);
			}
			writeIds.remove(writeRequest);
		}
		nextFilter.messageSent(session, message);
	}

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		AtomicLong waiting = (AtomicLong)session.getAttribute(WAITING);
		long size = message instanceof ByteBuffer ? ((ByteBuffer)message).remaining() : 0;
		waiting.addAndGet(size);
		try
		{
			nextFilter.messageReceived(session, message);
		}
		finally
		{
			waiting.addAndGet(-size);
		}
	}
}
