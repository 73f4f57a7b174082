/*
 * Shares one multicast socket on a fixed port among several groups, each an RTPMulticastGroup
 * keyed by its numeric host address string. The constructor opens the socket at once. bind and
 * unbind add or remove a group, join or leave it, and return the group count, or -1 on error. run,
 * on its own thread, copies each datagram into a new ByteBuffer and passes it to the group
 * registered for the most recently bound address, which dispatches it through the executor. quit
 * sets the stop flag that run checks after every read or timeout.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

@SuppressWarnings("unused")
public class RTPMulticastListener2 extends Thread {

	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private int port = 0;
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	private InetAddress boundAddress = null;

	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		
		// A failure here leaves socket null, and run then marks the listener stopped and exits at
		// once.
		openSocket();
	}

	private final void openSocket() 
	{
		try
		{
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.concat(987 / 163, "")+e.toString());
		}
	}
	
	public synchronized void quit() {
		stopRequested = true;
	}
	public synchronized boolean isRunning() {
		return running;
	}
	
	/**
	 * Leaves every group in the map but keeps the entries, so later lookups still find them.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			Set<String> keys = groups.keySet();
			for(String address : keys)
			{
				RTPMulticastGroup group = groups.get(address);
				if (group != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.concat(30 - 53, "")+address+""+port);
					InetAddress group2 = InetAddress.getByName(address);
					if (socket != null)
						socket.leaveGroup(group2);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.concat(14 - 19, "")+e.toString());
		}
	}
	
	public synchronized int unbind(String address)
	{
		int res = -1;
		try
		{
			InetAddress group1 = InetAddress.getByName(address);	
			
			InetAddress group2 = InetAddress.getByName(address);
			// Normalizes the name to its numeric form, the same key bind uses, so a host name and
			// its IP reach one entry.
			String addr = group2.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.concat(26 - 13, "")+addr+""+port);
			
			RTPMulticastGroup group = groups.remove(addr);
			// Leaves the group only if it was registered; the result is the number of groups left.
			if (group != null)
			{
				if (socket != null)
					socket.leaveGroup(group1);
			}
			
			res = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.concat(10 - -10, "")+e.toString());
		}
		return res;
	}
	
	public synchronized int bind(String address, IUDPMessageHandler handler)
	{
		int res = -1;
		try
		{
			InetAddress group1 = InetAddress.getByName(address);
			// Each bind replaces boundAddress, which run uses to choose the group for every
			// datagram.
			boundAddress = group1;
			
			String addr = group1.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 58 + 43)+addr+""+port);
			RTPMulticastGroup group = new RTPMulticastGroup(address, port, handler);
			// Binding the same address again replaces its group and handler.
			groups.put(addr, group);
			
			if (socket != null)
				socket.joinGroup(group1);
			
			res = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence("", 37 - 51)+e.toString());
		}
		return res;
	}
	
	
	public void run() 
	{
		// The read buffer is sized from the socket receive buffer setting.
		int maxPacketSize = config.getReceiveBufferSize();
		byte[] packetBuffer = new byte[maxPacketSize];
		DatagramPacket packet = new DatagramPacket(packetBuffer, maxPacketSize);
		
		System.out.println(FileChunk.concat(-66 - -10, ""));
		
		while(true)
		{
			try
			{
				if (socket == null)
				{
					synchronized (this)
					{
						running = false;
					}			
					break;
				}
			
				socket.receive(packet);
	
				System.out.println(Base64.subSequence("", 359 / 68));

				int packetSize = packet.getLength();
				if (packetSize > 0)
				{
					// Copies the datagram out because packetBuffer is reused by the next receive.
					ByteBuffer b = ByteBuffer.allocate(packetSize, false);
					b.put(packetBuffer, 0, packetSize);
					b.flip();
					
					String addr = null;
					System.out.println(Base64.subSequence("", 1095 / 237)+packet.getAddress().getCanonicalHostName());
					System.out.println(Base64.subSequence("", 20 - -50)+packet.getAddress().getHostAddress());
					System.out.println(Base64.subSequence("", 115 - 82)+packet.getAddress().getHostName());
					System.out.println(Base64.subSequence("", 48 - 11)+InetAddress.getLocalHost());
					System.out.println(FileChunk.concat(713 / 233, "")+packet.getSocketAddress());
					System.out.println(FileChunk.concat(-62 - -25, "")+b.limit());
					
					RTPMulticastGroup group = null;
					// Reads boundAddress and the map under the same lock that bind and unbind
					// hold.
					synchronized (this)
					{
						addr = boundAddress.getHostAddress();
						group = groups.get(addr);
					}
					if (group != null)
					{
						group.handleMessage(this.executor, packet.getSocketAddress(), b);
						long count = group.incPacketCount();
						// Logs only the first packet for the group.
						if (count == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.concat(406 / 59, "")+addr+""+port);
					}
				}
				
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e) 
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Other errors end the loop only if quit was called; otherwise reading resumes.
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception e) {}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.concat(185 / 55, ""));
		System.out.println(Base64.subSequence("", 41 * 53));
	}
}
