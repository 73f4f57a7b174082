package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPTransportShared;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Lets several UDP transports share one bound port: each port is bound once and
 * every message that arrives on it is handed to all the transports that share it.
 */
public class UDPPortSharingManager
{
	private UDPPortManager portManager = null;
	/**
	 * Keyed by the full address, so the same port on two local addresses makes two shared ports.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();

	public UDPPortSharingManager(UDPPortManager portManager)
	{
		this.portManager = portManager;
	}

	class SharedPort implements IUDPMessageHandler
	{
		IUDPTransport transport = null;
		Map<UDPTransportShared, IUDPMessageHandler> handlers = new HashMap<UDPTransportShared, IUDPMessageHandler>();

		/**
		 * Copies the handlers under the manager's monitor. Callbacks then run without holding it
		 * and may bind or unbind from inside a callback.
		 */
		private List<IUDPMessageHandler> getHandlers()
		{
			synchronized(UDPPortSharingManager.this)
			{
				return new ArrayList<IUDPMessageHandler>(handlers.values());
			}
		}

		public void sessionOpened(IUDPTransportSession transportSession)
		{
			for(IUDPMessageHandler handler : getHandlers())
				handler.sessionOpened(transportSession);
		}

		public void sessionClosed(IUDPTransportSession transportSession)
		{
			for(IUDPMessageHandler handler : getHandlers())
				handler.sessionClosed(transportSession);
		}

		public void handleMessage(SocketAddress remoteAddress, Object message)
		{
			for(IUDPMessageHandler handler : getHandlers())
				handler.handleMessage(remoteAddress, message);
		}
	}

	public IUDPTransport getTransport(boolean multicast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, multicast);
		return transport;
	}

	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}

	public void bind(UDPTransportShared owner, InetSocketAddress address, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort = null;
		boolean doBind = false;
		synchronized(this)
		{
			sharedPort = sharedPorts.get(address);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				// A multicast group gets a multicast transport. An unresolved or unicast address
				// gets RTPUDPTransportMina.
				sharedPort.transport = address.getAddress() != null && address.getAddress().isMulticastAddress() ? new RTPMulticastTransport() : new RTPUDPTransportMina();
				// The context is copied from the first owner only; later owners share the same
				// transport.
				sharedPort.transport.copyContext(owner);
				sharedPorts.put(address, sharedPort);
				doBind = true;
			}
			// A later owner on the same address only adds its handler and does not bind again.
			sharedPort.handlers.put(owner, messageHandler);
		}
		// The bind runs outside the lock, so a slow bind does not hold up other bind or unbind
		// calls.
		if (doBind)
		{
			// A wildcard or unresolved address is passed as a null host, which binds all
			// interfaces.
			String addressStr = address.getAddress() == null || address.getAddress().isAnyLocalAddress() ? null : address.getAddress().getHostAddress();
			// an address that another transport holds is not bound: the next bind tries again
			if (sharedPort.transport.bind(config, sharedPort, addressStr, address.getPort(), null, 0, 1) == null)
			{
				synchronized(this)
				{
					// The entry is removed only if it is still this one, because an unbind and a
					// new bind may have replaced it meanwhile. Handlers added to it are dropped
					// with it.
					if (sharedPorts.get(address) == sharedPort)
						sharedPorts.remove(address);
				}
			}
		}
	}

	public void unbind(UDPTransportShared owner, InetSocketAddress address)
	{
		SharedPort sharedPort = null;
		synchronized(this)
		{
			sharedPort = sharedPorts.get(address);
			if (sharedPort == null)
				return;
			sharedPort.handlers.remove(owner);
			// The transport stays bound while any owner remains.
			if (sharedPort.handlers.size() > 0)
				return;
			sharedPorts.remove(address);
		}
		// Unbinding happens outside the lock, after the entry is gone, so a new bind creates a
		// fresh shared port.
		sharedPort.transport.unbind(address);
	}
}
