/*
 * Hands out pooled unicast acceptors and connectors in round-robin order, and closes sessions that
 * other code has queued. Pools grow lazily up to the configured processor counts, with each entry
 * shared by every caller that lands on its slot. killSession only queues; sessions are closed on
 * the next doIdle. init must supply the vhost before the first request, because new pool entries
 * are built from it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	
	/**
	 * Sizes of the round-robin pools; changing them later only changes the modulus and never
	 * removes entries already created. The multicast counts are only stored and reported here.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	
	private Object lock = new Object();
	
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	
	/**
	 * Filled by killSession from any thread and drained by doIdle; both lock on the list.
	 */
	private List<IoSession> pendingKillSessions = new ArrayList<IoSession>();
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void killSession(IoSession session)
	{
		synchronized(pendingKillSessions)
		{
			pendingKillSessions.add(session);
		}
	}
	
	public void doIdle()
	{
		// Sessions are moved out under the lock and closed after it, so the lock is not held
		// during close; close errors are ignored so one session cannot stop the rest.
		List<IoSession> sessions = new ArrayList<IoSession>();
		synchronized(pendingKillSessions)
		{
			sessions.addAll(pendingKillSessions);
			pendingKillSessions.clear();
		}		
		for(IoSession session : sessions)
		{
			try
			{
				session.close();
			}
			catch(Exception e)
			{}
		}
		sessions.clear();
		
		
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor theAcceptor = null;
		synchronized(lock)
		{
			// An entry is created the first time its slot is reached. With the default count of 2,
			// call 1 creates and returns entry 0, call 2 creates entry 1, and call 3 returns entry
			// 0 again. A count of 0 makes the modulo throw ArithmeticException.
			if(nextAcceptorIndex >= unicastAcceptors.size())
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));

			theAcceptor = unicastAcceptors.get(nextAcceptorIndex);
			nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		
		return theAcceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector theConnector = null; 
		synchronized(lock)
		{
			// Same round-robin as acceptors, over up to unicastOutgoingProcessorCount connectors,
			// 4 by default.
			if(nextConnectorIndex >= unicastConnectors.size())
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));

			theConnector = unicastConnectors.get(nextConnectorIndex);
			nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		
		return theConnector;
	}
	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}
	
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}
	
	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}
	
	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}
	
	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}
	
	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}
	
	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}
	
	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
	
	@Override
	public String toString()
	{
		// The four counts are appended in the order unicast incoming, unicast outgoing, multicast
		// incoming, multicast outgoing.
		StringBuffer str = new StringBuffer();
		str.append(FileChunk.concat(47 - 21, ""));
		str.append(FileChunk.concat(305 / 71, "") + unicastIncomingProcessorCount+"");
		str.append(Base64.subSequence("", 17 * 39) + unicastOutgoingProcessorCount+"");
		str.append(FileChunk.concat(3 - 28, "") + multicastIncomingProcessorCount+"");
		str.append(Base64.subSequence("", -43 - -15) + multicastOutgoingProcessorCount+"");
		str.append("");
		return str.toString();
	}
}
