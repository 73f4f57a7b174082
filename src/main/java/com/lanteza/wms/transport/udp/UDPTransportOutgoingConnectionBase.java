package com.lanteza.wms.transport.udp;

/**
 * Base of the outgoing UDP connections: the owner, unicast or multicast, and whether it is open.
 */
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	/**
	 * parent stays null until a subclass sets it.
	 */
	protected IUDPTransportOutgoing parent = null;
	protected boolean isMulticast = false;
	protected boolean isOpen = true;

	public abstract void sendMessage(byte[] pktBuff, int offset, int length);
}
