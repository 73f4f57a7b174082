/*
 * Runs one multicast socket on its own thread, either receiving (mode 1) or sending (mode 2). bind
 * must be called before start, since run reads the config, handler and address it stores. run
 * opens the socket, joins the group, opens a transport session with the handler and loops. In
 * receive mode each datagram is handed to UDPRunner with the handler, and messages queued by write
 * are sent between reads. In send mode the thread waits on the queue and flushes it. unbind leaves
 * the group and sets the stop flag that the receive loop checks.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

@SuppressWarnings("unused")
public class RTPMulticastListener extends Thread {

	private boolean running = true;
	/**
	 * Set by unbind and read by run under the object lock; run then clears running.
	 */
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();
	private int timeToLive = 63;
	
	class SendMessage {
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	/**
	 * Filled by write from any thread and drained by flushSendQueue on the listener thread; the
	 * list itself serves as the lock and the wait/notify monitor.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	
	private UDPRunner udpRunner = new UDPRunner();
	// 1: receive, 2: send
	private int mode = 1;

	private InetAddress groupAddress = null;	
	private InetAddress multicastInterface = null;
	private String loggingContext = "";
	
	public synchronized boolean isRunning() {
		return running;
	}
	public long getReceivedPacketCount() {
		return receivedCount.get();
	}
	public long getSentPacketCount() {
		return sentCount.get();
	}
	/**
	 * Only requests the stop; the receive loop ends at its next check, after a datagram arrives or
	 * the socket read times out.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
			
			long receivedPacketCount = receivedCount.get();
			long sentPacketCount = sentCount.get();
				
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.concat(93 - 54, "")+loggingContext+Base64.subSequence("", -60 - 43)+address+""+port+FileChunk.concat(15 * 57, "")+sentPacketCount+FileChunk.concat(49 - -39, "")+receivedPacketCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.concat(236 / 72, "")+e.toString());
		}
		finally
		{
			// Placed in finally so the thread is still asked to stop when leaving the group
			// throws.
			stopRequested = true;
		}
	}

	public int getTimeToLive() {
		return timeToLive;
	}
	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}
	
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port, int mode)
	{
		try
		{
			this.config = config;
			messageHandler = handler;
			this.address = address;
			this.port = port;
			this.mode = mode;
			udpRunner.setExecutor(executor);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence("", 815 / 166)+e.toString());
		}
	}
	
	private final void openSocket() 
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 538 / 135)+loggingContext+Base64.subSequence("", 40 - -41)+address+""+port);
			
			groupAddress = InetAddress.getByName(address);
			
			socket = null;
			// Send mode needs no fixed port, so the socket binds to any free local port.
			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch(Exception e) {}
				}
			}
			else
			{
				// Binds to the group address when config asks for it; if that fails, the next
				// attempt uses just the port on the wildcard address. Each failure is swallowed so
				// the next attempt can run.
				if (config.isMulticastBindToAddress() && socket==null)
				{
					try
					{
						socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
					}
					catch(Exception e) {}
				}

				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch(Exception e) {}
				}
			}
			
			// If every attempt failed, socket is null and this call throws, which the outer catch
			// logs; run then sees the null socket and ends.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The read timeout wakes the receive loop so it can flush sends and check the stop
			// flag.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);
	
			if (multicastInterface != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 61 * 57)+multicastInterface.toString());
				socket.setInterface(multicastInterface);
			}
			
			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
			// With a configured interface address, the group is joined on that NetworkInterface;
			// otherwise the join uses the interface set above or the system default.
			if (multicastInterfaceAddress != null)
			{
				NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress isa = new InetSocketAddress(groupAddress, port);
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.concat(469 / 72, "")+isa.toString()+""+ni.toString());
				socket.joinGroup(isa, ni);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.concat(349 / 116, "")+groupAddress.toString());
				socket.joinGroup(groupAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence("", 12 - 3) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage m = new SendMessage();
		m.buffer = buffer;
		m.offset = offset;
		m.len = len;
		m.destination = destination;
		synchronized(sendQueue)
		{
			sendQueue.add(m);
			sendQueue.notify();
		}
	}
	
	/**
	 * Takes the queue's contents under its lock, then sends without holding the lock, so write
	 * does not wait on network I/O.
	 */
	private final void flushSendQueue() {

		List<SendMessage> messages = null;
		synchronized(sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				messages = new ArrayList<SendMessage>();
				messages.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		if (messages == null)
			return;

		for(SendMessage message : messages)
		{
			try {
				sentCount.incrementAndGet();
				// Every packet is addressed to the group address and port; sentCount rises before
				// the send, so failed sends are counted too.
				DatagramPacket packet = new DatagramPacket(message.buffer, message.offset, message.len, groupAddress, port);
				socket.send(packet);
			}
			catch(Exception e)
			{
			}
		}	
		
	}
	
	public void run() 
	{
		openSocket();
		
		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		// The session is opened before the socket check, so sessionOpened and sessionClosed are
		// both called even when no socket could be opened.
		messageHandler.sessionOpened(session);
		
		if (socket != null)
		{
			if (mode == 2)
			{
				// Send loop: waits up to 1000 ms for write to notify, then flushes whatever is
				// queued.
				while(true)
				{
					try
					{
						synchronized(sendQueue)
						{
							if (sendQueue.size()<=0)
								sendQueue.wait(1000);
						}
					}
					catch (Exception e) {}
					flushSendQueue();
				}
			}
			
			int maxPacketSize = config.getDatagramMaximumPacketSize();
			byte[] packetBuffer = null;
			DatagramPacket packet = null;
			
			while(true)
			{
				try
				{
					// Uses a fresh array per datagram, because ByteBuffer.wrap shares the array
					// with the buffer handed on, and reusing it would overwrite data still being
					// handled.
					packetBuffer = new byte[maxPacketSize];
					packet = new DatagramPacket(packetBuffer, maxPacketSize);
					
					socket.receive(packet);
		
					int packetSize = packet.getLength();
					if (packetSize > 0)
					{
						ByteBuffer buffer = ByteBuffer.wrap(packetBuffer,0,packetSize);
						udpRunner.handleMessage(packet.getSocketAddress(), messageHandler, buffer);
			
						long count = receivedCount.incrementAndGet();
						// Logs only the first packet received.
						if (count == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", -39 - -21)+address+""+port);
					}
					
					// Queued sends also go out in receive mode, after each datagram.
					flushSendQueue();
					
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
					flushSendQueue();
					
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
					// Other errors end the loop only when stop was requested; otherwise reading
					// resumes.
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
		}
		else
		{
			synchronized (this)
			{
				running = false;
			}			
		}
		
		try
		{
			if (session != null)
				messageHandler.sessionClosed(session);
				
			session = null;
			
			if (socket != null)
				socket.close();
		}
		catch(Exception e) {}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.concat(76 + 110, ""));
	}
	public InetAddress getInterfaceAddress()
	{
		return multicastInterface;
	}
	
	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.multicastInterface = interfaceAddress;
	}
	
	public String getLoggingContextStr()
	{
		return loggingContext;
	}
	public void setLoggingContextStr(String contextStr)
	{
		this.loggingContext = contextStr;
	}
}
