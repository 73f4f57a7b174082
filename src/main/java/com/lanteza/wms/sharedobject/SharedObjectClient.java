package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;

// a client connected to a shared object, with the shared object version it was last brought up to
public class SharedObjectClient
{
	private Client client;
	/**
	 * -1 means the client has not been brought up to any version yet.
	 */
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		// Only Client instances are accepted; any other IClient throws ClassCastException here.
		this.client = (Client) client;
	}

	public Client getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
