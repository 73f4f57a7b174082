/*
 * Opens outgoing RTMP socket connections for a virtual host. The first connect lazily builds a
 * single MINA connector and config from the host's processor count, thread pool and host-port
 * settings, adding the RTMP codec filter to the chain. Each connect then sets the timeout on that
 * shared config, blocks until the attempt finishes, and returns the session, or null on failure.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private org.apache.mina.transport.socket.nio.SocketConnectorConfig connectorConfig = null;
	private Object lock = new Object();

	public NetConnectionConnection(VHost vhostObj)
	{
		vhost = vhostObj;
	}

	/**
	 * Creation happens under the lock, so concurrent first calls build only one connector and
	 * config.
	 */
	private final SocketConnector getConnector()
	{
		synchronized (lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), new ExecutorExecutor(vhost.getThreadPool().getExecutor()));
				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				connectorConfig.getFilterChain().addLast(FileChunk.concat(28 - 39, ""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}

		return connector;
	}

	public IoSession connect(INetConnection netConnectionObj, String ip, int port, int timeOut)
	{
		return connect(netConnectionObj, ip, port, timeOut, null);
	}

	/**
	 * Without a handler, a NetConnectionSessionHandler bound to netConnectionObj receives the
	 * session events.
	 */
	public IoSession connect(INetConnection netConnectionObj, String ip, int port, int timeOut, IoHandlerAdapter handler)
	{
		SocketConnector connector = getConnector();
		IoSession ioSession = null;
		try
		{
			if (handler == null)
				handler = new NetConnectionSessionHandler(netConnectionObj);

			// The timeout is taken in milliseconds and converted to whole seconds, rounded down
			// with a minimum of 1. For example, 2500 gives 2 and 500 gives 1.
			int connectTimeout = timeOut / 1000;
			if (connectTimeout == 0)
				connectTimeout = 1;

			connectorConfig.setConnectTimeout(connectTimeout);

			ConnectFuture connectFuture = connector.connect(new InetSocketAddress(ip, port), handler, connectorConfig);
			// join blocks the calling thread until the connection attempt completes or times out.
			connectFuture.join();
			ioSession = connectFuture.getSession();
		}
		catch (RuntimeIOException ex)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(FileChunk.concat(-64 - 45, "") + ip + "" + port + FileChunk.concat(95 + 116, "") + ex.toString());
		}

		// A RuntimeIOException while connecting is logged and leaves the session null, so callers
		// must check for null.
		return ioSession;
	}

}
