package com.lanteza.wms.bootstrap;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * The program's start: finds the server home, starts the Server and waits until it stops.
 * Usage: Bootstrap [serverHome] (default: the working directory).
 * The optional system property lanteza.configURL serves the configuration from a URL instead.
 */
public class Bootstrap
{
	private static String serverHome = null;
	private static String configURL = null;

	public static void main(String[] args) throws Exception
	{
		// With no argument the working directory is the server home.
		String home = args.length > 0 ? args[0] : System.getProperty("user.dir");
		Server server = start(home, System.getProperty("lanteza.configURL"));
		server.waitForStop();
		// Ends the JVM once the server has stopped, even if other threads are still running.
		System.exit(0);
	}

	/**
	 * Set the server home and the optional configuration URL and start the server.
	 */
	public static Server start(String home, String url)
	{
		// Made absolute once here, so the paths built below do not depend on how the home was
		// given.
		serverHome = new File(home).getAbsolutePath();
		configURL = url;
		Server server = Server.getInstance();
		server.startServer();
		return server;
	}

	/**
	 * The server home: 1 is the configuration home, 2 the installation home (the same folder here).
	 */
	public static String getServerHome(int which)
	{
		return serverHome;
	}

	public static String getConfigURL()
	{
		return configURL;
	}

	public static boolean isServerURLConfig()
	{
		return configURL != null;
	}

	public static String getVHostsXMLURL()
	{
		// A configuration URL takes precedence over the server home; with neither set the result
		// is null.
		if (isServerURLConfig())
			return URLUtils.appendParamsToUrl(configURL, "file=VHosts.xml");
		if (serverHome == null)
			return null;
		return URLUtils.pathToFileURL(serverHome + File.separatorChar + "conf" + File.separatorChar + "VHosts.xml");
	}

	public static String getNativeLibPath()
	{
		return serverHome + File.separatorChar + "lib-native";
	}
}
