package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the server's UDP port pairs (RTP on the even port, RTCP on the next)
 * and keeps track of the socket addresses in use.
 */
public class UDPPortManager
{
	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	/**
	 * -1 makes the next search begin at the starting port. setDatagramStaringPort resets it so
	 * that a new start takes effect.
	 */
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> usedAddresses = new HashSet<SocketAddress>();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return usedAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return usedAddresses.remove(socketAddress);
		}
	}

	public int[] expandToPortPair(int basePort)
	{
		// Rounds down to even. Both 6970 and 6971 give the pair 6970/6971.
		int rtpPort = basePort - (basePort % 2);
		return new int[]{rtpPort, rtpPort + 1};
	}

	/**
	 * Acquire the pair that holds the given port; returns its base (even) port.
	 */
	public int acquireUDPPortPair(int port)
	{
		// The pair is recorded even if it is already in use. It is not added to autoAssignedPorts,
		// so isPortAutoAssigned stays false for it.
		int basePort = expandToPortPair(port)[0];
		synchronized(lock)
		{
			usedPorts.add(new Integer(basePort));
		}
		return basePort;
	}

	/**
	 * Acquire the next free pair from the starting port on; returns its base port or -1.
	 */
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			int start = expandToPortPair(datagramStartingPort)[0];
			// Restarts the search when nextPort is unset, below the start, or past 65534, the last
			// even port.
			if (nextPort < start || nextPort > 65534)
				nextPort = start;
			// Allows one try per even port from start to 65534. A start of 6970 gives (65536 -
			// 6970) / 2 = 29283 tries.
			for(int tries = (65536 - start) / 2; tries > 0; tries--)
			{
				int basePort = nextPort;
				nextPort = nextPort + 2 > 65534 ? start : nextPort + 2;
				// isFree opens and closes a socket on each port, so a pair with either port bound
				// elsewhere at that moment is skipped.
				if (usedPorts.contains(new Integer(basePort)) || !isFree(basePort) || !isFree(basePort + 1))
					continue;
				usedPorts.add(new Integer(basePort));
				autoAssignedPorts.add(new Integer(basePort));
				return basePort;
			}
		}
		// Returned when every pair from the start upward is taken.
		return -1;
	}

	public void releaseUDPPortPair(int port)
	{
		// Either port of a pair releases the whole pair.
		Integer basePort = new Integer(expandToPortPair(port)[0]);
		synchronized(lock)
		{
			usedPorts.remove(basePort);
			autoAssignedPorts.remove(basePort);
		}
	}

	/**
	 * True if the pair of this port was handed out by acquireUDPPortPair().
	 */
	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(new Integer(expandToPortPair(port)[0]));
		}
	}

	private static boolean isFree(int port)
	{
		try
		{
			DatagramSocket socket = new DatagramSocket(port);
			socket.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
