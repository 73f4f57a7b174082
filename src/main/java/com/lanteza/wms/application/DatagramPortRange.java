package com.lanteza.wms.application;

/**
 * An inclusive range of UDP ports on which incoming RTP datagrams are accepted.
 */
public class DatagramPortRange
{
	private int minPort = 0;
	private int maxPort = 65535;

	public DatagramPortRange(int minPort, int maxPort)
	{
		this.minPort = minPort;
		this.maxPort = maxPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		// Both bounds are included: a range of 5000 to 5010 accepts 5000 and 5010. If minPort is
		// greater than maxPort, no port is accepted.
		return port >= minPort && port <= maxPort;
	}
}
