package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	/**
	 * Sends len bytes of buf from offset to the given address.
	 */
	public void write(byte[] buf, int offset, int len, SocketAddress toAddress);
}
