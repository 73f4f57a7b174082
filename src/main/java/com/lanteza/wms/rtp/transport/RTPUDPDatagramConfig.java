package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPDatagramConfig
{
	private int trafficClass = 0;
	private int receiveBufferSize = 1048576;
	private int sendBufferSize = 65536;
	private boolean reuseAddress = true;
	private int multicastTimeout = 50;
	private int datagramMaximumPacketSize = 8192;
	private String multicastInterfaceAddress = null;
	private boolean multicastBindToAddress = false;

	/**
	 * Copies only the buffer sizes, address reuse and traffic class onto the MINA session config;
	 * the multicast fields and maximum packet size are read through the getters instead.
	 */
	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		sessionConfig.setReceiveBufferSize(receiveBufferSize);
		sessionConfig.setSendBufferSize(sendBufferSize);
		sessionConfig.setReuseAddress(reuseAddress);
		sessionConfig.setTrafficClass(trafficClass);
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}
}
