package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/**
 * Picks the server's handshake type and fills the server handshake from the client's.
 */
public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte clientVersion);

	public void generateServerHandshake(byte outHandshake[], Client client, byte inHandshake[], int offset, int clientVersion);
}
