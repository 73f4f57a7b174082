/*
 * Runs one RTPUDPListener thread per local UDP address, and all of them share a single UDPRunner
 * built from the base class executor on the first bind. bind picks a specific or wildcard address
 * on clientPort, replaces any listener already registered there, and starts the new one. unbind
 * and unbindAll stop listeners and drop them from the map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String serverAddressStr, int clientPort, String clientAddressStr, int serverPort, int sessionType)
	{
		InetSocketAddress bindAddress = null;

		try
		{
			Executor executor = getExecutor();
			
			// The runner is created once and reused by every later listener, so the executor
			// captured here is the one from the first bind.
			if (runner == null)
			{
			    runner = new UDPRunner();
			    runner.setExecutor(executor);
			}
			
			// bind to a specific address
			if (serverAddressStr != null && !serverAddressStr.equals(Base64.subSequence("", 48 - -59)) && !serverAddressStr.equals(Base64.subSequence("", -45 - 14)) && !serverAddressStr.equals(""))
				bindAddress = new InetSocketAddress(serverAddressStr, clientPort);
			else
				bindAddress = new InetSocketAddress(clientPort);
			
			// Rebinding the same address first unbinds and stops the old listener, so at most one
			// listener per address stays in the map.
			RTPUDPListener listener=listeners.remove(bindAddress);
			if (listener!=null)
			{
				listener.unbind();
				listener.quit();
			}
			listener=new RTPUDPListener(config, bindAddress, messageHandler,runner);
			listeners.put(bindAddress, listener);
			
			listener.setDaemon(true);
			listener.setName(FileChunk.concat(32 - 38, "")+bindAddress.toString());
			// Priority 10 is Thread.MAX_PRIORITY; being a daemon thread keeps the listener from
			// holding the JVM open.
			listener.setPriority(10);
			listener.start();
		}
		catch (Exception e)
		{
			// On any failure the error is logged and bindAddress is still returned; it is null if
			// the failure came before the address was built.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence("", 3 * 17) + bindAddress + FileChunk.concat(120 + 51, "") + e.toString());
		}
		
		return bindAddress;

	}

	public void unbind(InetSocketAddress portAddress)
	{
		try
		{
			RTPUDPListener listener=listeners.remove(portAddress);
			if (listener!=null)
			{
				listener.unbind();
				listener.quit();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence("", 19 * 53) + portAddress + FileChunk.concat(-26 - -53, "") + e.toString());
		}
	}
	
	public void unbindAll()
	{
		// Keys are copied first because unbind removes entries from listeners while this loop
		// runs; the cast holds because bind only stores InetSocketAddress keys.
		List<SocketAddress> socketAddresses = new ArrayList<SocketAddress>(listeners.keySet());
		Iterator<SocketAddress> iter=socketAddresses.iterator();
		while(iter.hasNext())
		{
			InetSocketAddress addr=(InetSocketAddress)iter.next();
			unbind(addr);
		}
	}
	
}
