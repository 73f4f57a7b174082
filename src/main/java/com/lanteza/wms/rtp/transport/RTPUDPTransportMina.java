/*
 * Binds RTP UDP ports through Apache MINA, using a pooled DatagramConnector for session type 2 and
 * a pooled DatagramAcceptor for every other type. Each bind first reserves the address under the
 * base class socket lock and may fall back to the wildcard address on the same port. It then wires
 * an RTPUDPHandler and an executor filter into the MINA config and records an AcceptorHolder keyed
 * by the requested address. unbind and unbindAll remove holders, release the reservation, unbind
 * any acceptor and close the handler's active sessions, while packet counts are read from the
 * holder's handler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the address first requested in bind, not by the address actually bound, so callers
	 * must unbind with the value bind returned; writes synchronize on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptors = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	/**
	 * Keeps what unbind needs: the handler whose sessions get closed, the acceptor (null for
	 * connector sessions), the session type and the real bound address.
	 */
	class AcceptorHolder
	{
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}

		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
	}

	/**
	 * Tests whether the address is free by opening a DatagramSocket on it and closing it at once;
	 * any exception while opening gives false. The port is free again when this returns, so
	 * another socket could take it before the real bind.
	 */
	final private boolean canBindAddress(InetSocketAddress inetSocketAddress)
	{
		boolean bCanBind = false;
		DatagramSocket testSocket = null;
		try
		{
			testSocket = new DatagramSocket(inetSocketAddress);
			bCanBind = true;
		}
		catch (Exception e)
		{

		}
		try
		{
			if(testSocket!=null)
				testSocket.close();
			testSocket = null;
		}
		catch (Exception e)
		{

		}
		
		return bCanBind;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String clientAddressStr, int clientPort, String serverAddressStr, int serverPort, int sessionType)
	{
		// A null client address means the wildcard address on clientPort.
		InetSocketAddress initialAddress = clientAddressStr == null ? new InetSocketAddress(clientPort) : new InetSocketAddress(clientAddressStr, clientPort);
		
		InetSocketAddress bindAddress = initialAddress;
		boolean acquireResult = false;
		synchronized(getSocketLock())
		{
			// Reservation happens under the shared socket lock so two binds cannot claim the same
			// address; a failed reservation makes bind return null without touching MINA.
			acquireResult = acquireSocketAddress(initialAddress);
			if(!acquireResult)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.concat(7 * 43, "") + loggingContextStr + Base64.subSequence("", 43 * 61) + initialAddress.toString());
			}
			else
			{
				if(clientAddressStr != null)
				{
					// If the specific address cannot be opened, the bind falls back to the
					// wildcard address on the same port, while the map key and return value stay
					// the requested address.
					if(canBindAddress(bindAddress))
					{
					}
					else
					{
						bindAddress = new InetSocketAddress(clientPort);
					}
				}
			}
		}

		if(!acquireResult)
			return null;
		
		Executor executor = getExecutor();

		boolean binOK = false;
		try
		{
			// Session type 2 connects outward through a shared connector; all other types listen
			// through a shared acceptor.
			if (sessionType == 2)
			{

				InetSocketAddress connectAddress = null;

				// With serverPort zero or negative, connectAddress stays null and is passed to
				// connect as is.
				if (serverPort > 0)
				{
					connectAddress = serverAddressStr == null ? new InetSocketAddress(serverPort) : new InetSocketAddress(serverAddressStr, serverPort);
				}

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				
				UDPTransportUnicastConnector udpTransportConnector = rtpContext.getUDPTransportManager().getNextConnector();

				// The MANUAL thread model plus the ExecutorFilter makes handler events run on the
				// base class executor.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				connectorConfig.getFilterChain().addLast(Base64.subSequence("", 7 - 6), new ExecutorFilter(new ExecutorExecutor(executor)));
				connectorConfig.setSessionRecycler(udpTransportConnector.getRecycler());

				IoSessionConfig ioConfig = connectorConfig.getSessionConfig();
				if (config != null && ioConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) ioConfig);

				RTPUDPHandler adapter = new RTPUDPHandler(messageHandler, bindAddress, rtpContext);

				DatagramConnector connector = udpTransportConnector.getConnector();

				// A failed connect is only logged: binOK still becomes true, so the holder is
				// recorded and the reservation kept until unbind.
				boolean connectOK = false;
				String errorString = Base64.subSequence("", 30 + 2);
				try
				{
					connector.connect(connectAddress, bindAddress, adapter, connectorConfig);
					connectOK = true;
				}
				catch (Exception e)
				{
					errorString = e.toString();
				}

				if (connectOK)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.concat(45 + 123, "") + loggingContextStr + Base64.subSequence("", 51 * 59) + bindAddress.toString() + Base64.subSequence("", 47 * 45) + (connectAddress == null ? FileChunk.concat(40 - 1, "") : connectAddress.toString()));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.concat(30 - -6, "") + loggingContextStr + Base64.subSequence("", 63 * 63) + bindAddress.toString() + FileChunk.concat(63 * 13, "") + errorString);
			
				binOK = true;

				synchronized (acceptors)
				{
					acceptors.put(initialAddress, new AcceptorHolder(adapter, null, sessionType, bindAddress));
				}

			}
			else
			{
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				
				UDPTransportUnicastAcceptor udpTransportAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();

				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(FileChunk.concat(47 * 47, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// With disconnect-on-unbind off, unbinding the acceptor leaves its sessions open;
				// unbind closes them itself through the handler.
				acceptorConfig.setDisconnectOnUnbind(false);
				acceptorConfig.setSessionRecycler(udpTransportAcceptor.getRecycler());

				IoSessionConfig ioConfig = acceptorConfig.getSessionConfig();
				if (config != null && ioConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) ioConfig);

				RTPUDPHandler adapter = new RTPUDPHandler(messageHandler, bindAddress, rtpContext);

				DatagramAcceptor acceptor = udpTransportAcceptor.getAcceptor();

				boolean bindOK = false;
				String errorString = FileChunk.concat(-58 - 27, "");
				try
				{
					acceptor.bind(bindAddress, adapter, acceptorConfig);
					bindOK = true;
				}
				catch (Exception e)
				{
					errorString = e.toString();
				}

				if (bindOK)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.concat(57 * 51, "") + loggingContextStr + FileChunk.concat(57 * 9, "") + bindAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.concat(66 + 6, "") + loggingContextStr + Base64.subSequence("", 33 + 114) + bindAddress.toString() + FileChunk.concat(-10 - -28, "") + errorString);

				// As with the connector, a failed acceptor bind is logged but still counts as
				// bound here.
				binOK = true;

				synchronized (acceptors)
				{
					acceptors.put(initialAddress, new AcceptorHolder(adapter, acceptor, sessionType, bindAddress));
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence("", -38 - 57) + loggingContextStr + Base64.subSequence("", 25 * 35) + e.toString());
			e.printStackTrace();
		}

		// Only an exception thrown outside the inner connect or bind tries, such as from the
		// transport manager or the session config, leaves binOK false and releases the
		// reservation.
		if (!binOK)
		{
			if(initialAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.concat(-10 - 28, "") + loggingContextStr + FileChunk.concat(9 * 43, "") + initialAddress.toString());
				releaseSocketAddress(initialAddress);
			}
		}

		// Returns the requested address even after a fallback to the wildcard address, because
		// that is the map key.
		return initialAddress;
	}

	public void unbindAll()
	{
		try
		{
			// Holders are copied and the map cleared under its lock, then torn down after it, so
			// the lock is not held while sessions close.
			Map<InetSocketAddress, AcceptorHolder> acceptorsCopy = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized (acceptors)
			{
				acceptorsCopy.putAll(acceptors);
				acceptors.clear();
			}

			Iterator<InetSocketAddress> iter = acceptorsCopy.keySet().iterator();
			while (iter.hasNext())
			{
				InetSocketAddress portAddress = iter.next();

				AcceptorHolder holder = acceptorsCopy.get(portAddress);

				if (holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.concat(43 * 5, "") + loggingContextStr + FileChunk.concat(59 * 29, "") + portAddress.toString());
					// The reservation is released before the acceptor unbind, and an exception
					// while tearing down one holder is swallowed so the remaining holders are
					// still processed.
					releaseSocketAddress(portAddress);
					try
					{
						if(holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
						holder.handlerAdapter.unbind();
						Iterator<IoSession> iter2 = holder.handlerAdapter.getActiveSessions().iterator();
						while (iter2.hasNext())
						{
							IoSession session = iter2.next();
							session.close();
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence("", 388 / 72) + loggingContextStr + Base64.subSequence("", -8 - -49) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress portAddress)
	{
		long receivedPacketCount = 0;
		// Reads the map without its lock and returns 0 when no holder exists for the address.
		AcceptorHolder holder = acceptors.get(portAddress);
		if (holder != null)
		{
			receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
		}
		return receivedPacketCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress portAddress)
	{
		long sentPacketCount = 0;
		// Same lookup as the received count, also 0 for an unknown address.
		AcceptorHolder holder = acceptors.get(portAddress);
		if (holder != null)
		{
			sentPacketCount = holder.handlerAdapter.getSentPacketCount();
		}
		return sentPacketCount;
	}

	public void unbind(InetSocketAddress portAddress)
	{
		try
		{
			AcceptorHolder holder=null;
			synchronized(acceptors)
			{
				holder=acceptors.remove(portAddress);
			}

			if (holder != null)
			{
				// Counts are read before teardown, so the log line reports the totals as of
				// removal.
				long receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = holder.handlerAdapter.getSentPacketCount();
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 158 / 46) + loggingContextStr + Base64.subSequence("", 53 + 70) + portAddress.toString() + Base64.subSequence("", 17 * 13) + sentPacketCount + Base64.subSequence("", -64 - -12) + receivedPacketCount);
				releaseSocketAddress(portAddress);
				try
				{
					// Connector holders have a null acceptor, so for them only the handler is
					// unbound and its sessions closed.
					if(holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
					Iterator<IoSession> iter2=holder.handlerAdapter.getActiveSessions().iterator();
					while(iter2.hasNext())
					{
						IoSession session = iter2.next();
						session.close();
					}
				}
				catch(Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence("", 41 * 29) + loggingContextStr + Base64.subSequence("", -65 - -49) + e.toString());
			e.printStackTrace();
		}
	}
}
