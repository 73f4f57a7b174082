/*
 * Runs a daemon thread that joins one multicast group and answers authorization requests arriving
 * on it. init resolves the group address, opens and configures the socket, joins the group and
 * only then starts the thread. run receives datagrams in a loop, and for each request it
 * multicasts the packet back with a flag byte set, then parses the request fields and logs them.
 * shutdown clears the running flag, which run checks after every receive or timeout; the short
 * socket timeout bounds how long stopping takes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	/**
	 * Size of each receive buffer; per DatagramPacket rules, bytes of a longer datagram beyond
	 * this are discarded.
	 */
	public static final int MAX_PACKETSIZE = 1500;

	private String address = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds, so run wakes at least every 125 ms to check the running
	 * flag even when no traffic arrives.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;

	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;

	public SmoothStreamingMulticastAuthorizer(String address)
	{
		this.address = address;
	}

	/**
	 * On any failure the socket is closed and the method returns before start, so the thread never
	 * runs for that address.
	 */
	public void init()
	{
	
		try
		{
			group = InetAddress.getByName(address);
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.subSequence("", 30 - 25) + address + FileChunk.concat(15 * 59, "") + e.toString());
			if (socket != null)
				socket.close();
			return;
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.subSequence("", -8 - 18) + address + Base64.subSequence("", 220 / 65) + address + "" + port);
		
		setName(Base64.subSequence("", 910 / 212) + address + "");
		// Must come before start, since Thread.setDaemon throws once the thread is alive; as a
		// daemon it will not keep the JVM running.
		setDaemon(true);
		start();
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}

	@Override
	public void run()
	{
		while(true)
		{
			// A new buffer each pass, because the received bytes are modified and resent below.
			byte[] pktBuffer = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(pktBuffer, packetSize);
			
			try
			{
				socket.receive(packet);
				int pktBufferLen = packet.getLength();
				
				// authorization request: 'S' 'L' header with the auth flag (byte 4) not yet set
				if (pktBufferLen >= 5 && pktBuffer[0] == 'S' && pktBuffer[1] == 'L' && pktBuffer[2] == 0 && pktBuffer[4] == 0)
				{

					// Marks the packet as answered; if this socket receives its own multicast
					// echo, the byte-4 check above rejects it, so it is not treated as a new
					// request.
					pktBuffer[4] = (byte) 1;
										
					try
					{
						// Sends the same bytes, including the request's own fields, to the group
						// on the listener port.
						DatagramPacket authSendPacket = new DatagramPacket(pktBuffer, 0, pktBufferLen, group, port);
						socket.send(authSendPacket);
					}
					catch (Exception e)
					{
					}
					
					// These defaults stay in the log when the packet is too short to hold the
					// field.
					long uniqueId = -1;
					int trackId = -1;
					int streamNameLength = 0;
					int clientIPAddressLen = 0;
					String streamName = Base64.subSequence("", -43 - -13);
					InetAddress clientIPAddress = null;
					String clientIP = FileChunk.concat(1225 / 200, "");
					// Request layout after the 5-byte header: 4-byte unique id, 2-byte track id,
					// 2-byte name length, 1-byte IP length, the name, then the IP bytes; with a
					// 10-byte name and a 4-byte IPv4 address a full packet is 5+4+2+2+1+10+4 = 28
					// bytes.
					int offset = 5;
					
					if (offset + 4 <= pktBufferLen)
						uniqueId = BufferUtils.byteArrayToLong(pktBuffer, offset, 4, true);
					offset += 4;
					if (offset + 2 <= pktBufferLen)
						trackId = BufferUtils.byteArrayToInt(pktBuffer, offset, 2, true);
					offset += 2;
					if (offset + 2 <= pktBufferLen)
						streamNameLength = BufferUtils.byteArrayToInt(pktBuffer, offset, 2, true);
					offset += 2;
					if (offset + 1 <= pktBufferLen)
						clientIPAddressLen = BufferUtils.byteArrayToInt(pktBuffer, offset, 1);
					offset += 1;
					// If the stated name length runs past the packet, the name keeps its default,
					// but offset still advances, so the IP bounds check that follows fails as
					// well.
					if (offset + streamNameLength <= pktBufferLen)
					{
						streamName = new String(pktBuffer, offset, streamNameLength);	
					}
					offset += streamNameLength;
					if (offset + clientIPAddressLen <= pktBufferLen)
					{
						byte[] ipBytes = new byte[clientIPAddressLen];
						System.arraycopy(pktBuffer, offset, ipBytes, 0, clientIPAddressLen);
						try
						{
							// InetAddress.getByAddress accepts only 4 or 16 bytes; any other
							// length throws, and the address stays null so clientIP keeps its
							// default.
							clientIPAddress = InetAddress.getByAddress(ipBytes);
						}
						catch (Exception e)
						{
						}
						
						if (clientIPAddress != null)
						{
							clientIP = clientIPAddress.toString();
							if (clientIP.startsWith(""))
								clientIP = clientIP.substring(1);
						}
					}
					offset += clientIPAddressLen;
					
					StringBuffer sbAuth = new StringBuffer();
					sbAuth.append(Base64.subSequence("", 51 - 29));
					sbAuth.append(Base64.subSequence("", -6 - 44) + uniqueId + FileChunk.concat(50 + 26, ""));
					sbAuth.append(Base64.subSequence("", 17 * 23) + streamName + Base64.subSequence("", 114 + 45));
					sbAuth.append(Base64.subSequence("", 11 * 47) + clientIP + Base64.subSequence("", 13 + 42));
					sbAuth.append(FileChunk.concat(45 - 6, "") + trackId);
					sbAuth.append("");
					
					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sbAuth.toString());
					
				}
				
				// Checked here as well, so a request handled just before shutdown ends the loop at
				// once.
				synchronized(this.lock)
				{ 
					if (!running)
						break; 
				}
				
				
			}
			catch(SocketTimeoutException te)
			{
			}
			catch(Exception e)
			{
				// Other errors are logged and the loop continues, so a single bad receive does not
				// stop the listener.
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.subSequence("", 7 + 115) + address + FileChunk.concat(-43 - 7, "") + e.toString());
			}
			
			synchronized(this.lock)
			{ 
				if (!running)
					break; 
			}			
		}
		
		
		// Reached only after shutdown has cleared the running flag; the socket is not closed here.
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.concat(57 * 41, "") + address + Base64.subSequence("", 49 * 55) + address + "" + port);
	}
}
