package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = new DatagramAcceptor();
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	/**
	 * Returns a new instance on every call, each with its own acceptor and session recycler.
	 */
	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		return new UDPTransportUnicastAcceptor();
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
