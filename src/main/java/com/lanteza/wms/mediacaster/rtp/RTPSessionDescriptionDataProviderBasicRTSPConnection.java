/*
 * Keeps one shared MINA socket connector that opens TCP connections with address reuse and
 * keep-alive. getInstance returns a lazily created singleton; the connector and its config are
 * built on the first connect, and each connect sets its timeout on that shared config before
 * connecting.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	/**
	 * Singleton, created and read under instanceLock.
	 */
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object instanceLock = new Object();
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig(); 
	
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(instanceLock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{	
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	/**
	 * Blocks until the attempt finishes; when localAddr is given the socket binds to it with port
	 * 0, letting the system choose the port. A failed connection raises RuntimeIOException from
	 * getSession, which is logged and makes the method return null, so callers must check for
	 * null.
	 */
	public IoSession connect(IoHandlerAdapter ioHandler, String host, int port, int timeout, String localAddr)
	{
		IoSession ioSession = null;
		
		try {
			SocketConnector connector = getConnector();
			connectorConfig.setConnectTimeout(timeout);
			ConnectFuture future = null;
			if (localAddr != null)
			{
				future = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(localAddr, 0), ioHandler, connectorConfig);
			}
			else
			{
				future = connector.connect(new InetSocketAddress(host, port), ioHandler, connectorConfig);
			}
			future.join();
			ioSession = future.getSession();
		} 
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.subSequence("", 63 + 84) + host + "" + port + FileChunk.concat(919 / 159, "") + e.toString());
		}
		
		return ioSession;
	}

}
