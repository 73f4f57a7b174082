package com.lanteza.wms.client;

// one connection as the connection counters see it: counted once when accepted or rejected, once when it ends
public class ConnectionHolder
{
	private IClient client;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	// true the first time only, so that a connection is counted once
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		// A later grab keeps the accepted value of the first one.
		this.accepted = accepted;
		return true;
	}

	// {was counted, was accepted}; the connection is no longer counted afterwards
	public synchronized boolean[] releaseConnection()
	{
		// Releasing a holder that was never grabbed gives {false, false}; after a release it can
		// be grabbed again.
		boolean result[] = new boolean[] {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return result;
	}
}
