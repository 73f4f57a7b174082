package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = new DatagramConnector();
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	/**
	 * Returns a new instance on every call, each with its own connector and session recycler.
	 */
	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		return new UDPTransportUnicastConnector();
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
