package com.lanteza.wms.netconnection;

// the ids of the server's own RTMP connections of a virtual host
public class NetConnectionID
{
	private int nextId;

	public NetConnectionID(int firstId)
	{
		nextId = firstId;
	}

	public int incNetConnectionID()
	{
		// Returns firstId first, then each next integer. It is not synchronized.
		return nextId++;
	}
}
