package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

public class RTPMulticastGroup
{
	private IUDPMessageHandler handler = null;
	private UDPRunner runner = new UDPRunner();
	/**
	 * Counts across threads; incPacketCount returns the count including this packet.
	 */
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler handler)
	{
		this.handler = handler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, Object message)
	{
		// The executor is set anew on each message, so the latest one given is used.
		runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, handler, message);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}
}
