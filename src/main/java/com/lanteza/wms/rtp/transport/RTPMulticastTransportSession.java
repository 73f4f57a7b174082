package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Writes go through the listener given to init; call init before write, as listener starts out
 * null.
 */
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buf, int offset, int len, SocketAddress toAddress)
	{
		listener.write(buf, offset, len, toAddress);
	}
}
