package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

/**
 * A server application, with its named application instances, connection and I/O counters, and
 * properties.
 */
public interface IApplication
{
	/**
	 * Listeners receive the IApplicationInstanceNotify calls.
	 */
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public IApplicationInstance getAppInstance(String appInstanceNameIn);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int typeId);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int i);
	public String getName();
	public WMSProperties getProperties();
	/**
	 * This method is void and takes an array: results go into the array the caller passes in.
	 */
	public void getProtocolUsage(boolean[] protocolTypesUsedOut);
	public double getTimeRunningSeconds();
	public IVHost getVHost();
	public boolean isAppInstanceLoaded(String appInstanceName);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void shutdown(boolean waitForShutdown);
	public void shutdownAppInstance(String appInstanceName);

	public int getInstanceCount();
	public void removeAppInstance(IApplicationInstance appInstance);
	public void doWatchdog();
	public void setName(String appNameIn);
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance);
	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance);
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter in);
	public IOPerformanceCounter addIOPerformance(int i, IOPerformanceCounter in);
}
