package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

/**
 * Server wide settings, counters, thread pools and the UDP port manager.
 */
public interface IServer
{
	public WMSProperties getProperties();

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public void addServerListener(IServerNotify listener);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public List<String> getAdminInterfaceObjectList();

	public UDPPortManager getUDPPortManager();

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int protocol);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int protocol);

	public ThreadPool getHandlerThreadPool();

	public ThreadPool getTransportThreadPool();

	/**
	 * Server returns false on the first call for a name and marks it loaded, so later calls return
	 * true.
	 */
	public Properties getDynamicLogProperties();

	public boolean isDynamicLogContextLoaded(String contextName);
}
