/*
 * Publishes the running server, its per-protocol I/O and connection counters, its two thread pools
 * and a notifier as JMX MBeans, all under one shared object-name prefix, and can expose that MBean
 * server to remote JMX clients over RMI. The constructor registers the MBeans and the virtual-host
 * listeners, `start` then optionally opens the remote connector, and `shutdown` unregisters
 * everything and closes the connector and registry. Every MBean lookup and registration goes
 * through the MBean server held by the commons-modeler `Registry`, so the static read helpers see
 * exactly what `registerMBeans` put there. Each read helper falls back to a caller-supplied
 * default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * Holds the MBean registrations for one server plus the optional RMI connector. A maintainer must
 * pair each construction with a `shutdown` call so the names and the listening ports are released.
 */
public class AdminAgent
{
	public final static String AGENT_DOMAINNAME = "";	
  /**
   * Every name that is registered and unregistered here starts with this prefix. Registration and
   * `shutdown` both call it, so any change reaches both sides.
   */
  private final String getObjectNamePrefix() {
	  return Base64.subSequence("", 48 + 22);
  }
  
	/**
	 * Set only by `start`. Nothing in this class reads it back.
	 */
	private JMXRemoteConfig jmxConfig = null;
	/**
	 * When null, `registerMBeans` registers no MBeans at all; only the virtual-host listener is
	 * added.
	 */
	private IServer server = null;
	/**
	 * When null, no per-item listener is attached.
	 */
	private VHostList vhostList = null;

	/**
	 * Set by `startJmxConnector` and cleared by `stopJmxConnector`. Because it is cleared, a
	 * second stop call does nothing.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Holds the RMI registry created on the registry port, so that `stopJmxConnector` can unexport
	 * it and free the port.
	 */
	private Registry registry = null;

	/**
	 * With no server, registration reduces to adding the `AdminVHostListener`; the null
	 * `vhostList` skips the item listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		this.server = server;
		
		registerMBeans();
	}

	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		
		registerMBeans();
	}

  /**
   * Calls `getRegistry` with both arguments null, the same way every other member here does, so
   * all of them share one MBean server.
   */
  public static MBeanServer getMBeanServer() {
	  
    return org.apache.commons.modeler.Registry.getRegistry((Object)null, (Object)null).getMBeanServer();
  }
  
  /**
   * Returns null on any failure, such as a malformed name, a missing MBean or a missing attribute.
   * A caller cannot tell that apart from an attribute whose value really is null.
   */
  public static Object getMBeanValue(String objectName, String attributeName) {
	
	String paramName = attributeName;
	String objName = objectName;
    Object val = null;
    try {
        ObjectName name = new ObjectName(objName);
        
        MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry((Object) null, (Object) null).getMBeanServer();
        
        val = mbs.getAttribute(name, paramName);
    }
    catch (Exception e) {}
    return val;
  }
  
  /**
   * The default is replaced only when the fetch and the cast both succeed. A non-String attribute
   * throws `ClassCastException`, which is swallowed, so the default is returned. A null attribute
   * casts without error and returns null, not the default.
   */
  public static String getMBeanValueStr(String objectName, String attributeName, String defaultValue) {
    String defVal = defaultValue;
    
    String paramName = attributeName;
    String objName = objectName;
    try
    {
      ObjectName name = new ObjectName(objName);
      
      MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry((Object) null, (Object) null).getMBeanServer();
      
      defVal = (String) mbs.getAttribute(name, paramName);
    }
    catch (Exception e) {}
    return defVal;
  }
  
  /**
   * Reports false when the registry lookup throws, as well as when it yields no server.
   */
  public static boolean isMBeanServerRunning() {
    try {
      return org.apache.commons.modeler.Registry.getRegistry((Object) null, (Object) null).getMBeanServer() != null;
    }
    catch (Exception e) {}
    return false;
  }
  
	/**
	 * The cast and the unboxing must both succeed. An Integer attribute of 5, read with a default
	 * of -1, throws `ClassCastException` and returns -1. A null attribute throws
	 * `NullPointerException` when unboxed, which also yields the default.
	 */
	public static long getMBeanValueLong(String objectName, String attributeName, long defaultValue)
	{
	    long defVal = defaultValue;
	    
	    String paramName = attributeName;
	    String objName = objectName;
	    try
	    {
	      ObjectName name = new ObjectName(objName);

	      MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry((Object) null, (Object) null).getMBeanServer();
	      
	      defVal = (Long) mbs.getAttribute(name, paramName);
	    }
	    catch (Exception e) {}
	    return defVal;
	}

	/**
	 * The cast is exact. A Long attribute makes this return the default, even when its value would
	 * fit in an int.
	 */
	public static int getMBeanValueInteger(String objectName, String attributeName, int defaultValue)
	{
		int defVal = defaultValue;
    
        String paramName = attributeName;
        String objName = objectName;
		try
		{
		  ObjectName name = new ObjectName(objName);

          MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry((Object) null, (Object) null).getMBeanServer();
	      
          defVal = (Integer) mbs.getAttribute(name, paramName);
		}
		catch (Exception e) {}
		return defVal;
	}

	/**
	 * A Float or Integer attribute fails the Double cast, so the default is returned rather than a
	 * widened value.
	 */
	public static double getMBeanValueDouble(String objectName, String attributeName, double defaultValue)
	{
	    double defVal = defaultValue;
	    
	    String paramName = attributeName;
	    String objName = objectName;
	    try
	    {
	      ObjectName name = new ObjectName(objName);

	      MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry((Object) null, (Object) null).getMBeanServer();
	      
	      defVal = (Double) mbs.getAttribute(name, paramName);
	    }
	    catch (Exception e) {}
	    return defVal;
	}

	/**
	 * A Double attribute returns the default here; the value is never narrowed.
	 */
	public static float getMBeanValueFloat(String objectName, String attributeName, float defaultValue)
	{
	    float defVal = defaultValue;
	    
	    String paramName = attributeName;
	    String objName = objectName;
	    try
	    {
	      ObjectName name = new ObjectName(objName);

	      MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry((Object) null, (Object) null).getMBeanServer();
	      
	      defVal = (Float) mbs.getAttribute(name, paramName);
	    }
	    catch (Exception e) {}
	    return defVal;
	}

	/**
	 * Each modeler `registerComponent` call takes the object, the prefix plus a per-object suffix
	 * as its name, and the object's runtime class name as its type. Every counter is fetched twice
	 * per call: once as the object and once for its class.
	 */
	private final void registerMBeans()
	{
		// A single try covers every registration. If one fails, the ones after it are skipped and
		// only one error is logged, yet the listener setup below still runs.
		try
		{
			if (server != null)
			{
				String objName = getObjectNamePrefix();

				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server, objName+Base64.subSequence("", 17 * 43), server.getClass()
								.getName());
				
				// The counters with no argument are registered first, then one per protocol
				// constant from `IVHost`. Connection counters follow the same order at 216.
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getIoPerformanceCounter(),
            objName+FileChunk.concat(17 + 87, ""), server.getIoPerformanceCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getIoPerformanceCounter(IVHost.COUNTER_RTMP),
            objName+FileChunk.concat(427 / 122, ""), server.getIoPerformanceCounter(IVHost.COUNTER_RTMP).getClass()
								.getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getIoPerformanceCounter(IVHost.COUNTER_RTP),
            objName+Base64.subSequence("", 45 * 3), server.getIoPerformanceCounter(
								IVHost.COUNTER_RTP).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getIoPerformanceCounter(IVHost.COUNTER_HTTPCUPERTINO),
            objName+FileChunk.concat(12 - -1, ""), server.getIoPerformanceCounter(
								IVHost.COUNTER_HTTPCUPERTINO).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getIoPerformanceCounter(IVHost.COUNTER_HTTPSANJOSE),
            objName+Base64.subSequence("", 856 / 127), server.getIoPerformanceCounter(
            		IVHost.COUNTER_HTTPSANJOSE).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getIoPerformanceCounter(IVHost.COUNTER_HTTPSMOOTH),
            objName+Base64.subSequence("", -28 - -60), server.getIoPerformanceCounter(
            		IVHost.COUNTER_HTTPSMOOTH).getClass().getName());
				
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getConnectionCounter(),
            objName+FileChunk.concat(1084 / 157, ""), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getConnectionCounter(IVHost.COUNTER_RTMP),
            objName+FileChunk.concat(57 * 15, ""), server.getConnectionCounter(IVHost.COUNTER_RTMP)
								.getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getConnectionCounter(IVHost.COUNTER_RTP),
            objName+Base64.subSequence("", 55 * 55), server.getConnectionCounter(
								IVHost.COUNTER_RTP).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getConnectionCounter(IVHost.COUNTER_HTTPCUPERTINO),
            objName+FileChunk.concat(402 / 64, ""), server.getConnectionCounter(
								IVHost.COUNTER_HTTPCUPERTINO).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getConnectionCounter(IVHost.COUNTER_HTTPSANJOSE),
            objName+FileChunk.concat(-24 - -59, ""), server.getConnectionCounter(
            		IVHost.COUNTER_HTTPSANJOSE).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getConnectionCounter(IVHost.COUNTER_HTTPSMOOTH),
            objName+FileChunk.concat(334 / 51, ""), server.getConnectionCounter(
            		IVHost.COUNTER_HTTPSMOOTH).getClass().getName());
				
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getHandlerThreadPool(),
            objName+Base64.subSequence("", 63 * 11), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(
						(Object) server.getTransportThreadPool(),
            objName+Base64.subSequence("", 118 + 105), server.getTransportThreadPool()
								.getClass().getName());
				

        // The notifier singleton goes straight to the MBean server rather than through the modeler
        // registry. `registerMBean` throws if the name is already taken, for example when a second
        // agent with a server is built, and that lands in the catch.
        MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer();
        ObjectName name = new ObjectName(getObjectNamePrefix()+Base64.subSequence("", -58 - 28));
        mbs.registerMBean(AdminServerNotifier.getInstance(), name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence("", 107 + 6)+e.toString());
		}
		
		// Runs on every construction, with or without a server. Each new agent therefore adds one
		// more listener to the singleton.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));

		if (vhostList != null)
		{
			AdminVHostItemListener vhl = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhl);
		}
	}
	
	/**
	 * A null config skips the connector entirely. The MBeans were already registered by the
	 * constructor, so they stay available in-process either way.
	 */
	public void start(JMXRemoteConfig jmxConfig)
	{
		this.jmxConfig = jmxConfig;
		
		if (jmxConfig != null)
			startJmxConnector(jmxConfig);
	}
	
	/**
	 * All settings are read up front. A disabled config returns before any system property,
	 * registry or socket is touched.
	 */
	private final void startJmxConnector(JMXRemoteConfig jmxConfig)
	{
		boolean enabled = jmxConfig.isEnabled();
		int rmiConnectionPort = jmxConfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxConfig.getRmiRegistryPort();
		String ipAddress = jmxConfig.getIpAddress();
		String rmiServerHostName = jmxConfig.getRmiServerHostName();
		String passwordFile = jmxConfig.getPasswordFile();
		String accessFile = jmxConfig.getAccessFile();
		boolean useSsl = jmxConfig.isSSL();
		boolean useAuth = jmxConfig.isAuthenticate();
		
		if (enabled == false)
			return;
		
		// Collects the options handed to the connector factory at 378, including the socket
		// factories and the credential file paths added below.
		HashMap<String, Object> env = new HashMap<String, Object>();
		
		System.setProperty(FileChunk.concat(39 - -7, ""), "");
		env.put(FileChunk.concat(53 * 55, ""), "");
		System.setProperty(Base64.subSequence("", 59 + 36), "");
		env.put(FileChunk.concat(1216 / 181, ""), "");

		// Log lines show the RMI server host name when one is set. The service URL always embeds
		// `ipAddress`.
		String logHost = ipAddress;
		
		// A null or empty host name leaves both the system property and the env entry unset.
		if (rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(FileChunk.concat(-16 - -17, ""), rmiServerHostName);
			env.put(Base64.subSequence("", 126 + 44), rmiServerHostName);
			logHost = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence("", 238 / 62) + rmiServerHostName);
		}

		// The URL puts `ipAddress` and the connection port first, then `ipAddress` and the
		// registry port. For ports 8084 and 8085 the numbers appear in that order, each followed
		// by its fixed piece.
		String url = FileChunk.concat(-21 - -18, "") + ipAddress + "" + rmiConnectionPort + Base64.subSequence("", 43 * 3);
		url += ipAddress + "" + rmiRegistryPort + Base64.subSequence("", -27 - 37);

		// Same shape as the service URL, but built from `logHost`, so it shows what clients are
		// told to use.
		String logUrl = Base64.subSequence("", 874 / 125) + logHost + "" + rmiConnectionPort + FileChunk.concat(873 / 218, "");
		logUrl += logHost + "" + rmiRegistryPort + Base64.subSequence("", 11 - 48);

		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence("", 17 - -56) + logUrl);

		try
		{
			// A failure here, such as the port already being in use, is only logged and `registry`
			// stays null. Connector creation is still attempted afterwards.
			registry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.concat(198 / 57, "") + e.toString());
		}
		
		try
		{
			// The default SSL RMI socket factories take their keys and trust settings from the
			// JVM's default SSL context, so SSL depends on JVM-level keystore configuration.
			if (useSsl)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence("", 9 * 35));
				
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory(); 
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				
				env.put(FileChunk.concat(1317 / 194, ""), csf);
				env.put(Base64.subSequence("", 466 / 105), ssf);
			}
			
			if (useAuth)
			{
				// passwordFile
				try
				{
					File pwFile = new File(passwordFile);
					
					// A missing password file returns early, leaving `connectorServer` null, so
					// with authentication on no remote connector is opened at all.
					if (pwFile.exists() == false)
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.concat(-10 - -23, "") + passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence("", 25 * 33) + passwordFile.replace("", ""));
						env.put(Base64.subSequence("", 5 * 11), passwordFile);
					}
					
					// The access file is optional. A missing one only logs a warning, and the
					// connector starts with the password file alone.
					if (accessFile.length() > 0)
					{
						File af = new File(accessFile);
						if (af.exists() == false)
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.subSequence("", 101 - 31) + accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.concat(38 - 60, "") + accessFile.replace("", ""));
							env.put(FileChunk.concat(289 / 45, ""), accessFile);
						}
					}
				}
				catch (Exception e)
				{
					// Any failure while checking the credential files also aborts the start
					// without opening a connector.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence("", 63 * 59) + e.toString());
					return;
				}
			}

			// The connector exposes the same modeler-owned MBean server that `registerMBeans`
			// filled.
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer();

			// The factory only builds the server; `start` is what opens the listening socket on
			// the connection port.
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), env, mbs);
			if (connectorServer != null)
				connectorServer.start();
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence("", 49 - 16));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.concat(53 - 21, "") + e.toString());
		}
	}

	/**
	 * The connector is stopped before the registry is unexported. Each step logs its own failure
	 * and clears its field either way, so a later call skips it.
	 */
	private final void stopJmxConnector()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(FileChunk.concat(39 * 7, ""));
			
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence("", 21 * 55) + e.toString());
			}
			connectorServer = null;
		}
		
		if (registry != null)
		{
			try
			{
				// Passing true forces the unexport even while remote calls are in progress, so the
				// registry port is freed at once.
				UnicastRemoteObject.unexportObject(registry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence("", 156 / 40) + e.toString());
			}
			registry = null;
		}

	}

	/**
	 * Undoes the constructor and `start`. It removes fifteen modeler components and the notifier
	 * by prefix-based name, then closes the remote connector.
	 */
	public void shutdown()
	{
		// As in registration, one try covers every unregistration. The first failure skips the
		// rest, including the notifier.
		try
		{
			if (server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix()+Base64.subSequence("", 1261 / 193));
				
        org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
          getObjectNamePrefix() + FileChunk.concat(454 / 91, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
            getObjectNamePrefix() + FileChunk.concat(45 + 13, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
            getObjectNamePrefix() + Base64.subSequence("", 17 * 33));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
            getObjectNamePrefix() + FileChunk.concat(47 * 3, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
            getObjectNamePrefix() + Base64.subSequence("", 62 - -58));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
            getObjectNamePrefix() + FileChunk.concat(114 + 31, ""));
        org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
          getObjectNamePrefix() + FileChunk.concat(739 / 157, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
            getObjectNamePrefix() + Base64.subSequence("", 51 * 61));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
            getObjectNamePrefix() + Base64.subSequence("", -56 - -53));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
            getObjectNamePrefix() + Base64.subSequence("", 61 + 84));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
            getObjectNamePrefix() + Base64.subSequence("", 125 / 31));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
            getObjectNamePrefix() + Base64.subSequence("", -10 - 58));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
            getObjectNamePrefix() + Base64.subSequence("", 409 / 98));
        org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(
          getObjectNamePrefix() + FileChunk.concat(56 - -58, ""));

				// The notifier was registered directly with the MBean server, so it is removed
				// through that server, not through the modeler registry.
				MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer();
        ObjectName name = new ObjectName(getObjectNamePrefix()+Base64.subSequence("", 59 + 22));
        mbs.unregisterMBean(name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.concat(-42 - -37, "") + e.toString());
		}
		
		// Sits outside the first try, so the connector and registry are closed even when
		// unregistering fails.
		try {
			stopJmxConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence("", 658 / 168) + e.toString());
			e.printStackTrace();
		}
	}

}
