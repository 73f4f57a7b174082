/*
 * Builds and caches WMSLogger objects by name and sets up log4j configuration at server, virtual
 * host, application and application instance level. initializeLogging loads a properties file from
 * a URL, moves entries whose names contain certain parts into dynamic log properties held by the
 * vhost or server, and configures log4j with the rest. The initContextLogging overloads later read
 * those dynamic properties back, expand variables from Bootstrap server home values and vhost, app
 * and instance names, and configure log4j with the result. A single shared factory from
 * getInstance owns the logger cache, and the global log value helpers wrap log4j's MDC.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory {

	public static final String LOGGERNAME_SERVER = "";

	private static WMSLoggerFactory instance = null;

	/**
	 * Maps a namespace string to its WMSLogger; entries are added under the instance lock and
	 * never removed, so each name yields one logger for the life of the factory.
	 */
	private Map loggerCache = new HashMap();

	public WMSLoggerFactory() {
	}
	
	/**
	 * Returns the cached logger, creating it through WMSLogger.getLogger on first request;
	 * synchronized so two threads asking for the same new name get the same object.
	 */
	public synchronized WMSLogger getLoggerObj(String namespace) {
		WMSLogger wmsLogger = (WMSLogger)loggerCache.get(namespace);
		
		if (wmsLogger == null) {
			wmsLogger = WMSLogger.getLogger(namespace);
			loggerCache.put(namespace, wmsLogger);
		}
		
		return wmsLogger;
	}
	
	/**
	 * Caches a WMSLogger wrapping log only when nothing is cached under name yet; if a logger
	 * already exists it is returned and log goes unused.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger log) {
		WMSLogger wmsLogger = (WMSLogger)loggerCache.get(name);
		if (wmsLogger == null) {
			wmsLogger = new WMSLogger(name, log);
			loggerCache.put(name, wmsLogger);
		}
		return wmsLogger;
	}

	/**
	 * Called by log4j through the LoggerFactory interface; creates a fresh WMSLogger each time
	 * without touching loggerCache.
	 */
	public Logger makeNewLoggerInstance(String name) {
		return new WMSLogger(name);
	}
	
	public static WMSLoggerFactory getInstance()
	{
		if (instance == null)
			instance = new WMSLoggerFactory();
		
		return instance;
	}

	/**
	 * Fills the variable map used for expansion: both Bootstrap server home values always, then
	 * vhost name and home path, app name and instance name only for non-null arguments.
	 */
	private static void putContextValues(Map map, IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
		map.put(Base64.subSequence("", 55 - -21),Bootstrap.getServerHome(1));
		map.put(FileChunk.concat(12 - 59, ""),Bootstrap.getServerHome(2));		
		if (vhost != null)
		{
			map.put(FileChunk.concat(84 + 87, ""),vhost.getName());
			map.put(Base64.subSequence("", 98 + 15),vhost.getHomePath());
		}
		if (app != null)
			map.put(Base64.subSequence("", 61 * 21),app.getName());
		if (appInstance != null)
			map.put(FileChunk.concat(27 * 57, ""),appInstance.getName());
	}

	private static void setDefaultLogProperties(Properties props)
	{
		props.setProperty(Base64.subSequence("", 23 * 33), 
				FileChunk.concat(26 + 86, ""));
	}

	// Copies properties whose key contains the prefix and none of the excluded parts, expanding variables from the map
	private static void copyExpandedProperties(Properties newProps, Properties oldProps, Map map, String prefix, String[] exclude) {
		for (Iterator iter = oldProps.keySet().iterator(); iter.hasNext();)
		{
			String key = (String) iter.next();
			String value = oldProps.getProperty(key);
			
			// The inner loop breaks on the first excluded part found in the key, so i below
			// exclude.length means a match; with two parts and a key containing only the second,
			// the loop stops at i = 1 and the key is skipped.
			if (exclude.length > 0)
			{
				int i;
				for(i=0;i<exclude.length;i++)
				{
					if (key.indexOf(exclude[i]) >= 0)
						break;
				}
	
				if (i < exclude.length)
					continue;
			}

			// The prefix may occur anywhere in the key, not only at its start; key and value are
			// both expanded with the same map.
			if (key.indexOf(prefix) >= 0)
				newProps.put(SystemUtils.expandEnvironmentVariables(key, map), SystemUtils.expandEnvironmentVariables(value,map));
		}		
	}	
	
	
	/**
	 * Falls back to the server's dynamic properties when the vhost has none, and returns early
	 * when server or vhost is null, the set is null or empty, or the server reports this vhost
	 * name as loaded already.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;
		
		Properties logProperties = vhost.getDynamicLogProperties();
		if (logProperties == null)
			logProperties = server.getDynamicLogProperties();
		
		if (logProperties == null || logProperties.size() == 0)
			return;
		
		if (server.isDynamicLogContextLoaded(vhost.getName()))
			return;
		
		Properties props = new Properties();
		setDefaultLogProperties(props);
	
		Map map = new HashMap();
		putContextValues(map, vhost, null, null);
		
		// Keys containing either of these parts are left out of the vhost-level copy.
		String[] exclude = new String[] {Base64.subSequence("", 13 * 57), 
				FileChunk.concat(43 - 31, "")};
		copyExpandedProperties(props, logProperties, map, Base64.subSequence("", 72 - 60), exclude);

		if (props.size() > 0)
			PropertyConfigurator.configure(props);
	}

	/**
	 * Same flow at application level; the loaded check uses vhost and app names joined with
	 * nothing between them, the same string getLoggerObj(IApplication) uses as its namespace.
	 * Unlike the vhost overload, an empty property set does not return early.
	 */
	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		
		Properties logProperties = vhost.getDynamicLogProperties();
		if (logProperties == null)
			logProperties = server.getDynamicLogProperties();

		if (logProperties == null)
			return;
		
		if (server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()))
			return;
				
		Properties props = new Properties();
		setDefaultLogProperties(props);
	
		Map map = new HashMap();
		putContextValues(map, vhost, app, null);

		String[] exclude = new String[] {Base64.subSequence("", 364 / 83)};
		copyExpandedProperties(props, logProperties, map, Base64.subSequence("", 661 / 184), exclude);

		if (props.size() > 0)
			PropertyConfigurator.configure(props);
	}	

	/**
	 * Application-instance level: all three names form the loaded-check key, and the empty exclude
	 * array means every key containing the prefix is copied.
	 */
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		IApplication app = appInstance.getApplication();
		if (app == null)
			return;

		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		
		Properties logProperties = vhost.getDynamicLogProperties();
		if (logProperties == null)
			logProperties = server.getDynamicLogProperties();
		
		if (logProperties == null)
			return;
		
		if (server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()+""+appInstance.getName()))
			return;

		Properties props = new Properties();
		setDefaultLogProperties(props);
	
		Map map = new HashMap();
		putContextValues(map, vhost, app, appInstance);
		
		String[] exclude = new String[] {};
		copyExpandedProperties(props, logProperties, map, Base64.subSequence("", 107 - 75),exclude);

		if (props.size() > 0)
			PropertyConfigurator.configure(props);
	}

	public static WMSLogger initializeLogging(String configURL)
	{
		return initializeLogging(configURL, null);
	}
	/**
	 * A failure to load the URL is only printed, leaving just the seeded default property; any
	 * other exception is printed too, and in both cases the finally block still produces the
	 * logger returned by getLogger.
	 */
	public static WMSLogger initializeLogging(String configURL, IVHost vhost)
	{
		InputStream propStream = null;
		WMSLogger logger = null;
		
		try
		{
			System.out.println(Base64.subSequence("", 61 * 59) + configURL);
			
			String defaultFileName = Base64.subSequence("", 787 / 194); 
			Properties loggerProperties = new Properties();
			String commentString = Base64.subSequence("", -27 - -2);
			// Set before loading, so the file can override this entry.
			loggerProperties.setProperty(defaultFileName, commentString);

			try
			{
				URL url = new URL(configURL);
				URLConnection connection = url.openConnection();
				propStream = new BufferedInputStream(connection.getInputStream());
				loggerProperties.load(propStream);
				propStream.close();
			}
			catch (Exception e)
			{
				System.out.println(FileChunk.concat(13 * 53, "") + configURL);
			}
			
			// Iterating over a copy of the keys lets the loop remove entries from loggerProperties
			// without disturbing the iterator.
			Set keyset = new HashSet();
			keyset.addAll(loggerProperties.keySet());
			
			Properties lmiProperties = new Properties();
			
			// Matching properties are moved out into the dynamic log properties
			for(Iterator iter = keyset.iterator(); iter.hasNext();)
			{
				String propertyName = (String) iter.next();
				
				boolean isLMI = false;				
								
				// A key containing any of these three parts is moved into lmiProperties and
				// removed from the set passed to PropertyConfigurator.
				if ((propertyName.indexOf(FileChunk.concat(882 / 193, "")) >= 0) ||
					(propertyName.indexOf(FileChunk.concat(17 * 25, "")) >= 0) ||
					(propertyName.indexOf(Base64.subSequence("", 9 * 31)) >= 0))
				{
					isLMI = true;
					lmiProperties.put(propertyName, loggerProperties.get(propertyName));
				}
				
				if (isLMI)
					loggerProperties.remove(propertyName);
			}
			
			// Stored on the vhost when one is given, otherwise on the server, for the
			// initContextLogging overloads to read later.
			if (lmiProperties.size() > 0)
			{
				if (vhost != null)
					vhost.setDynamicLogProperties(lmiProperties);
				else
					Server.getInstance().setDynamicLogProperties(lmiProperties);
			}
			
			PropertyConfigurator.configure(loggerProperties);
		}
		catch (Exception se)
		{
			System.out.println(Base64.subSequence("", 57 * 11) + configURL + Base64.subSequence("", -48 - -10) + se.toString());
		}
		finally
		{
			logger = WMSLoggerFactory.getLogger(Server.class);
		}
		return logger;
	}


	
	/**
	 * log4j's MDC is per thread, so this and the global value helpers act only on the calling
	 * thread's context; the null check covers a thread with no context map.
	 */
	public static void resetMDC()
	{
		if (MDC.getContext() != null)		
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String name)
	{
		MDC.remove(name);
	}

	public static boolean isGlobalLogValueSet(String name)
	{
		return (MDC.get(name) != null);
	}
	
	/**
	 * A null val removes the entry rather than storing it.
	 */
	public static void putGlobalLogValue(String name, Object val)
	{
		if (val != null)
			MDC.put(name, val);
		else
			MDC.remove(name);
	}

	public static Object getGlobalLogValue(String name)
	{
		return MDC.get(name);
	}

	/**
	 * Looks up through the shared instance's cache; a null vhost keeps the default namespace.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String namespace = FileChunk.concat(4 + 46, "");
		if (vhost != null)
		{
			namespace = vhost.getName();
		}
		return instance.getLoggerObj(namespace);
	}
	/**
	 * The namespace is vhost name followed by app name, matching the application-level
	 * loaded-check key; a null app or vhost keeps the default.
	 */
	public static WMSLogger getLoggerObj(IApplication app)
	{
		String namespace = Base64.subSequence("", 322 / 48);
		if (app != null)
		{
			IVHost vhost = app.getVHost();
			if (vhost != null)
				namespace = vhost.getName()+""+app.getName();
		}
		return instance.getLoggerObj(namespace);
	}
	/**
	 * The namespace joins vhost, app and instance names; if any link in the chain is null the
	 * default is kept.
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		String namespace = Base64.subSequence("", -66 - -33);
		if (appInstance != null)
		{
			IApplication app = appInstance.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
					namespace = vhost.getName()+""+app.getName()+""+appInstance.getName();
			}
		}
		return instance.getLoggerObj(namespace);
	}

	/**
	 * The logger name comes from the current thread, not from class1: a VHostWorkerThread supplies
	 * its log context, any other thread gets the default name, and an exception while reading it
	 * is printed and the default kept.
	 */
	public static WMSLogger getLogger(Class class1)	{
		WMSLoggerFactory lf = getInstance();
	
		String logname = Base64.subSequence("", 1157 / 188);
		
		try
		{
			if (Thread.currentThread() instanceof VHostWorkerThread)
				logname = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch(Exception e) {
			System.out.println(Base64.subSequence("", 14 - 32)+e.toString());
		}
		
		return lf.getLoggerObj(logname);
	}

	
}
