/*
 * A daemon-style thread that joins a multicast group and prints each received packet's bytes, and
 * the text after its header, to standard output. Receives time out every 100 ms so the loop can
 * check the quit flag, and quit also closes the socket to end a blocked receive. The running and
 * quitRequested flags are read and written under the thread's own monitor.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	private int port = 9875;
	private String multicastAddress = Base64.subSequence("", 9 * 23);
	private boolean running = true;
	private boolean quitRequested = false;
	/**
	 * This timeout sets the longest delay before the loop notices a quit request.
	 */
	private int socketTimeout = 100;	// msec
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;

	private MulticastSocket socket = null;
	private DatagramPacket packet = null;

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	public synchronized void quit()
	{
		this.quitRequested = true;
		
		if (this.socket != null)
			this.socket.close();
	}

	/**
	 * If the socket constructor throws, socket stays null and run ends at once with running set
	 * false.
	 */
	private final void openSocket()
	{
		try
		{
			byte buffer[] = new byte[this.receiveBufferSize];
			this.packet = new DatagramPacket(buffer, buffer.length);
			this.socket = new MulticastSocket(this.port);
			this.socket.setSoTimeout(this.socketTimeout);
			this.socket.setReceiveBufferSize(this.receiveBufferSize);
			this.socket.setReuseAddress(this.reuseAddress);
			this.socket.joinGroup(InetAddress.getByName(this.multicastAddress));
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSAPListener.class);
			logger.error(FileChunk.concat(21 * 3, "")+e.toString());
		}
	}

	@Override
	public void run()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSAPListener.class);
		logger.info(FileChunk.concat(2 + 67, "")+this.multicastAddress+""+this.port);

		openSocket();

		while(true)
		{
			if (this.socket == null)
			{
				synchronized(this)
				{
					this.running = false;
				}

				break;
			}

			try
			{
				this.socket.receive(this.packet);

				if(this.packet.getLength() > 0)
				{
					byte[] buffer = this.packet.getData();
					
					int packetLength = this.packet.getLength();
					
					System.out.println(FileChunk.concat(11 + 110, "") + packetLength + FileChunk.concat(283 / 67, "") + DebugUtils.formatBytes(buffer, 0, packetLength));
					
					// Packets of 8 bytes or fewer are printed but not parsed.
					if (packetLength > 8)
					{
						// payload starts after the 8-byte header plus the authentication data, whose length byte 1 gives in 32-bit words
						int payloadOffset = 8+BufferUtils.byteArrayToInt(buffer, 1, 1)*4;
						
						// Example: byte 1 equal to 2 gives offset 8+2*4 = 16, so a 20-byte packet
						// yields a 4-byte message. The bound check keeps the copy length from
						// going negative.
						if (payloadOffset >= 0 && payloadOffset <= packetLength)
						{
							byte[] msgBytes = new byte[packetLength-payloadOffset];
							System.arraycopy(buffer, payloadOffset, msgBytes, 0, msgBytes.length);
							String msg = new String(msgBytes, Base64.subSequence("", 6 + 73));
							System.out.println(msg);
						}
					}
				}
				
				// The quit flag is checked after every packet as well as after every timeout.
				synchronized (this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				synchronized (this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				logger.error(FileChunk.concat(55 * 23, "") + e.toString());
				this.running = false;
				break;
			}
		}

		logger.info(Base64.subSequence("", 45 * 27));
	}
}
