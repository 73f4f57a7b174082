/*
 * Routes each UDP bind either to a UDPPortSharingManager or to one lazily created inner transport,
 * multicast or MINA unicast. It remembers which route each address took, so unbind goes back the
 * same way. init must set the sharing manager before bind, which queries it on every request. The
 * lock guards both the route map and the creation of the inner transport.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	/**
	 * Keyed by the requested bind address; a repeat bind of the same address replaces the earlier
	 * route.
	 */
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	private Object lock = new Object();
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	class AddressHolder
	{
		InetSocketAddress address = null;
		boolean usesPortSharing = false;
		
		AddressHolder(InetSocketAddress address, boolean usesPortSharing)
		{
			this.address = address;
			this.usesPortSharing = usesPortSharing;
		}
	}

	/**
	 * Creates the inner transport once, copying this object's context into it, then keeps
	 * returning that instance; Java monitors are reentrant, so callers already holding lock can
	 * call this.
	 */
	private IUDPTransport getOrCreateTransport()
	{
		IUDPTransport retObj = null;
		synchronized(lock)
		{
			if(transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				transport.copyContext(this);
			}
			retObj = transport;
		}
		return retObj;
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String clientAddressStr, int clientPort, String serverAddressStr, int serverPort, int sessionType)
	{
		InetSocketAddress inBindAddress = clientAddressStr == null ? new InetSocketAddress(clientPort) : new InetSocketAddress(clientAddressStr, clientPort);
		
		// Session type 1 on a port the manager did not auto-assign shares the port; type 1 on an
		// auto-assigned port, or any other type, goes to the inner transport.
		boolean usesPortSharing = (sessionType == 1 && !portSharingManager.isPortAutoAssigned(clientPort));

		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.subSequence("", 27 * 53)+getLoggingContextStr()+FileChunk.concat(9 * 15, "")+clientPort+Base64.subSequence("", 57 * 61)+(sessionType == 1)+FileChunk.concat(25 * 37, "") + portSharingManager.isPortAutoAssigned(clientPort)+FileChunk.concat(652 / 186, "") + usesPortSharing);

		IUDPTransport transportToUse = null;
		synchronized(lock)
		{
			if(!usesPortSharing)
				transportToUse = getOrCreateTransport();
			
			// The route is recorded before the bind itself, so it stays recorded even if the later
			// bind fails.
			addressHolders.put(inBindAddress, new AddressHolder(inBindAddress, usesPortSharing));
		}
		
		InetSocketAddress managedAddress = inBindAddress;
		// Bind
		Executor executor = getExecutor();

		if(transportToUse != null)
		{
			// The inner transport's return value is ignored; the caller always gets the requested
			// address.
			transportToUse.bind(config, messageHandler, clientAddressStr, clientPort, serverAddressStr, serverPort, sessionType);
		}
		else
		{
			portSharingManager.bind(this, managedAddress, messageHandler, executor, config);
		}

		return inBindAddress;
	}
	
	
	/**
	 * udpTransport is null only for port-sharing holders, which never use it.
	 */
	protected void unbind(AddressHolder addressHolder, IUDPTransport udpTransport)
	{
		if(addressHolder != null)
		{
    		if(!addressHolder.usesPortSharing)
    		{
    			udpTransport.unbind(addressHolder.address);
    		}
    		else
    		{
    			portSharingManager.unbind(this, addressHolder.address);
    		}
		}
	}

	@Override
	public void unbind(InetSocketAddress portAddress)
	{
		AddressHolder addressHolder = null;
		IUDPTransport udpTransport = null;
		synchronized(lock)
		{
			addressHolder = addressHolders.remove(portAddress);
			if(addressHolder != null && !addressHolder.usesPortSharing)
				udpTransport = getOrCreateTransport();
		}
		unbind(addressHolder, udpTransport);
	}

	@Override
	public void unbindAll()
	{
		List<AddressHolder> addressHoldersCopy = new ArrayList<AddressHolder>();
		IUDPTransport udpTransport = null;
		synchronized(lock)
		{
			// One inner transport reference is fetched if any holder needs it, and it is the same
			// instance for all of them.
			for(AddressHolder addressHolder : addressHolders.values())
			{
				if(addressHolder != null)
				{
		    		if(!addressHolder.usesPortSharing)
		    			udpTransport = getOrCreateTransport();
		    		addressHoldersCopy.add(addressHolder);
				}
			}
			addressHolders.clear();
		}
		
		// Teardown runs outside the lock, after the map has been cleared.
		for(AddressHolder addressHolder : addressHoldersCopy)
			unbind(addressHolder, udpTransport);
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}
	
	public void setMulticast(boolean flag)
	{
		multicast = flag;
	}
}
