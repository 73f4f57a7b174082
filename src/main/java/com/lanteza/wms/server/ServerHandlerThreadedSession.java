/*
 * Serializes one session's handler callbacks onto an Executor. addEvent appends an event under
 * lock and submits this Runnable only when no run is pending, and run drains the queue one event
 * at a time until it is empty. The scheduled flag, guarded by lock, keeps at most one run per
 * session queued or active. As a result, a session's events are handled in arrival order and never
 * at the same time. Handler calls happen outside the lock, so producers are not held up by a slow
 * handler.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession  implements Runnable
{
	private IoSession					session		= null;
	private ServerHandler		handler		= null;
	private Executor			executor	= null;
	private boolean				scheduled	= false;
	private Object				lock		= new Object();
	private int					protocol	= RtmpSessionInfo.PROTOCOL_UNKNOWN;
	private LinkedList<ServerHandlerEvent> events  		= new LinkedList<ServerHandlerEvent>();
	
	/**
	 * Only these three protocols use the queue; every other value, including unknown, is
	 * dispatched directly by ServerHandlerThreaded.
	 */
	public boolean isThreaded(){return protocol == RtmpSessionInfo.PROTOCOL_RTMP || protocol == RtmpSessionInfo.PROTOCOL_MEDIACASTER || protocol == RtmpSessionInfo.PROTOCOL_NETCONNECTION;}
	public boolean isProtocolUnknown(){return protocol == RtmpSessionInfo.PROTOCOL_UNKNOWN;}
	public void setProtocol(int protocol){this.protocol = protocol;}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor exec)
	{
		this.session = session;
		this.handler = handler;
		this.executor = exec;
	}

	public void addEvent(int type, Object obj, IdleStatus idle, Throwable throwable)
	{
		synchronized (lock)
		{
			// an idle event directly after another queued idle event is dropped
			boolean skip = false;
			// Worked example: a queue of [4, 5] plus a new 5 drops the new one, while [5, 4] plus
			// 5 appends it.
			if (type == 5 && events.size()>0 )
			{
				skip = events.getLast().getType()==5;
			}
			if (!skip)
			{
				ServerHandlerEvent se = new ServerHandlerEvent(type, obj, idle, throwable);
				events.add(se);
				// If a run is already pending it will still see this event, because run clears
				// scheduled only after finding the queue empty under this same lock.
				if(scheduled == false)
				{
					
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}

	public void run()
	{
		do
		{
			ServerHandlerEvent event = null;
			synchronized(lock)
			{
				// Polling and clearing scheduled in one locked block means an addEvent racing with
				// the end of a run either lands before the poll or finds scheduled false and
				// submits a new run.
				event = events.poll();
				if(event == null)
				{
					scheduled = false;
					return;
				}
			}
			
			// A handler exception is logged at debug level and the loop goes on, so one failing
			// event does not stop the ones queued after it.
			try
			{
				switch(event.getType())
				{
			        case 1:
			        {
						handler.sessionCreated(session);
			        	break;
			        }
			        case 2: 
			        {   	
			        	handler.sessionOpened(session);
			        	break;
			        }	
			        case 3:
			        {
			        		   	
						handler.sessionClosed(session);
			        	break;
			        }
			        case 4:
			        {			        	
						handler.messageReceived(session, event.getMessage());
			        	break;
			        }
			        case 5:
			        {
						handler.sessionIdle(session, event.getStatus());
			        	break;
			        }
			        case 6:
			        {
						handler.exceptionCaught(session, event.getCause());
			        	break;
			        }
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.subSequence("", 86 - 75) + e.toString());
			}
		}
		while(true);
	}
}
