package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public abstract class UDPTransportBase implements IUDPTransport
{
	private static Object socketLock = new Object();
	/**
	 * Shared by all transports in the JVM and guarded by socketLock, so no two transports hold the
	 * same address.
	 */
	private static Set<InetSocketAddress> acquiredAddresses = new HashSet<InetSocketAddress>();

	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;

	/**
	 * Does nothing unless the other transport is also a UDPTransportBase.
	 */
	public void copyContext(IUDPTransport transport)
	{
		if (transport instanceof UDPTransportBase)
		{
			UDPTransportBase other = (UDPTransportBase)transport;
			this.rtpContext = other.rtpContext;
			this.loggingContextStr = other.loggingContextStr;
			this.timeToLive = other.timeToLive;
			this.multicastInterfaceAddress = other.multicastInterfaceAddress;
		}
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public long getReceivedPacketCount(InetSocketAddress portAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress portAddress)
	{
		return 0;
	}

	protected Executor getExecutor()
	{
		// Needs setRTPContext first; rtpContext starts out null.
		return rtpContext.getVHost().getHandlerThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		return socketLock;
	}

	protected boolean acquireSocketAddress(InetSocketAddress address)
	{
		// Returns false if the address is already held, also by this same transport; each
		// successful acquire needs one release.
		synchronized(socketLock)
		{
			return acquiredAddresses.add(address);
		}
	}

	protected void releaseSocketAddress(InetSocketAddress address)
	{
		synchronized(socketLock)
		{
			acquiredAddresses.remove(address);
		}
	}
}
