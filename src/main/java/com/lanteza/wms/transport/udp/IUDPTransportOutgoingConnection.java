package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	/**
	 * Sends the length bytes of pktBuff that start at offset as one message.
	 */
	public void sendMessage(byte[] pktBuff, int offset, int length);
}
