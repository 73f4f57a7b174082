package com.lanteza.wms.transport.udp;

/**
 * The owner of outgoing UDP connections.
 */
public interface IUDPTransportOutgoing
{
}
