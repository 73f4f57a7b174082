/*
 * Opens outbound TCP connections for media casters on behalf of one `VHost`. The MINA
 * `SocketConnector` and its configuration are created lazily on first use and reused after that.
 * Each `connect` call waits until the connection attempt finishes and then returns the resulting
 * session, or null on an I/O failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Built once and reused: the processor count comes from the vhost's media caster settings,
	 * work runs on the vhost thread pool, and the socket options come from the host/port
	 * configuration.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(),new ExecutorExecutor(vhost.getThreadPool().getExecutor()));
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter protocolHandler, final String host, final int port, final int connectTimeout)
    {
    	return connect(protocolHandler, host, port, connectTimeout, null);
    }
    
	/**
	 * `localAddr` binds the outgoing socket to that local address with port 0, which lets the OS
	 * choose the local port; null leaves binding to the OS.
	 */
	public IoSession connect(IoHandlerAdapter protocolHandler, final String host, final int port, final int connectTimeout,String localAddr)
    {
    	IoSession ret = null;
		SocketConnector connector = getConnector();
		try
		{
			ConnectFuture connectFuture = null;
			if (localAddr != null)
			{
				connectFuture = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(localAddr, 0), protocolHandler, connectorConfig);
			}
			else
			{
				connectFuture = connector.connect(new InetSocketAddress(host, port), protocolHandler, connectorConfig);
			}
			// Blocks the calling thread until the attempt finishes; a failed connect surfaces as
			// `RuntimeIOException` from `getSession`.
			connectFuture.join();
	    	ret = connectFuture.getSession();
		}
		catch (RuntimeIOException e)
		{
	    	WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(FileChunk.concat(17-3, "")+host+""+port+Base64.subSequence("", 1022/160)+e.toString());
	    	ret = null;
		}

    	return ret;
    }
}
