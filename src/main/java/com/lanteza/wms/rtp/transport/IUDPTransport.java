package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	/**
	 * Returns the bound address; RTPMulticastTransport returns null when binding fails.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String clientAddressStr, int clientPort, String serverAddressStr, int serverPort, int sessionType);
	public void unbind(InetSocketAddress portAddress);
	public void unbindAll();
	public void copyContext(IUDPTransport transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setLoggingContextStr(String loggingContextStr);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
}
