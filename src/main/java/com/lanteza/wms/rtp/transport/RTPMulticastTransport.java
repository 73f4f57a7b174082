package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<InetSocketAddress, RTPMulticastListener> listeners = new HashMap<InetSocketAddress, RTPMulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String clientAddressStr, int clientPort, String serverAddressStr, int serverPort, int sessionType)
	{
		// receive (1) joins the group the ports are bound to, send (2) writes to the outgoing group
		String address = sessionType == 2 ? serverAddressStr : clientAddressStr;
		int port = sessionType == 2 ? serverPort : clientPort;
		// The listeners key: binding the same address and port again replaces and unbinds the old
		// listener.
		InetSocketAddress bindAddress = new InetSocketAddress(address, port);
		try
		{
			RTPMulticastListener listener = new RTPMulticastListener();
			listener.bind(config, getExecutor(), messageHandler, address, port, sessionType);
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setLoggingContextStr(loggingContextStr);
			// Daemon, so listener threads never keep the JVM from exiting.
			listener.setDaemon(true);
			listener.setName("RTPMulticastListener-" + bindAddress.toString());
			synchronized(listeners)
			{
				// Replacing and unbinding the old listener happen under one lock, so no other bind
				// comes between them.
				RTPMulticastListener oldListener = listeners.put(bindAddress, listener);
				if (oldListener != null)
					oldListener.unbind();
			}
			listener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error("RTPMulticastTransport.bind[" + loggingContextStr + "]: " + bindAddress + ": " + e.toString());
			// A failure before the put stores nothing, and null tells the caller nothing was
			// bound.
			return null;
		}
		return bindAddress;
	}

	public void unbind(InetSocketAddress portAddress)
	{
		RTPMulticastListener listener = null;
		synchronized(listeners)
		{
			// Unbinding outside the lock keeps a slow unbind from blocking other binds.
			listener = listeners.remove(portAddress);
		}
		if (listener != null)
			listener.unbind();
	}

	public void unbindAll()
	{
		List<InetSocketAddress> addresses = null;
		synchronized(listeners)
		{
			// A copy of the keys, so unbind can take the lock and change the map during the loop.
			addresses = new ArrayList<InetSocketAddress>(listeners.keySet());
		}
		for(InetSocketAddress address : addresses)
			unbind(address);
	}
}
