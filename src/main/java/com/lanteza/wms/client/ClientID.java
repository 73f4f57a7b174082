package com.lanteza.wms.client;

// the next client id of a virtual host
public class ClientID
{
	private int nextId;

	/**
	 * nextId starts at firstId.
	 */
	public ClientID(int firstId)
	{
		nextId = firstId;
	}
}
