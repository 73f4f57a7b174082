package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import org.apache.mina.common.ByteBuffer;

/**
 * Thread that binds one DatagramSocket, receives on it until unbind, and sends through it as its
 * own transport session.
 */
public class RTPUDPListener extends Thread implements IUDPTransportSession
{
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = null;
	private DatagramSocket socket = null;
	private boolean quit = false;

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config == null ? new RTPUDPDatagramConfig() : config;
		this.bindAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	public void write(byte[] buf, int offset, int len, SocketAddress toAddress)
	{
		try
		{
			// Read once so the null check and the send use the same socket; writes before bind or
			// to a null address are dropped.
			DatagramSocket sendSocket = socket;
			if (sendSocket != null && toAddress != null)
				sendSocket.send(new DatagramPacket(buf, offset, len, toAddress));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPListener.class).error("RTPUDPListener.write: " + e.toString());
		}
	}

	public synchronized void quit()
	{
		quit = true;
	}

	private synchronized boolean isQuit()
	{
		return quit;
	}

	public void unbind()
	{
		quit();
		// Closing the socket ends a blocked receive at once instead of waiting up to the
		// one-second timeout.
		DatagramSocket closeSocket = socket;
		if (closeSocket != null)
			closeSocket.close();
	}

	public void run()
	{
		try
		{
			socket = new DatagramSocket(null);
			socket.setReuseAddress(config.isReuseAddress());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setTrafficClass(config.getTrafficClass());
			// The receive timeout makes the loop recheck isQuit at least once a second.
			socket.setSoTimeout(1000);
			socket.bind(bindAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPListener.class).error("RTPUDPListener.bind: " + bindAddress + ": " + e.toString());
			// On bind failure the message handler gets neither sessionOpened nor sessionClosed.
			return;
		}

		messageHandler.sessionOpened(this);
		int maxPacketSize = config.getDatagramMaximumPacketSize();
		while(!isQuit())
		{
			try
			{
				// A new buffer for each datagram: the wrapped buffer may sit in the UDPRunner
				// queue and must not be overwritten by the next receive. Longer datagrams are cut
				// to maxPacketSize.
				byte[] packetBuffer = new byte[maxPacketSize];
				DatagramPacket packet = new DatagramPacket(packetBuffer, maxPacketSize);
				socket.receive(packet);
				if (packet.getLength() > 0)
					runner.handleMessage(packet.getSocketAddress(), messageHandler, ByteBuffer.wrap(packetBuffer, 0, packet.getLength()));
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				// Errors caused by unbind closing the socket are not logged.
				if (!isQuit())
					WMSLoggerFactory.getLogger(RTPUDPListener.class).error("RTPUDPListener.run: " + e.toString());
			}
		}
		messageHandler.sessionClosed(this);
		socket.close();
	}
}
