/*
 * Keeps one process-wide registry of virtual hosts by name, plus a list of listeners told about
 * vhost creation, init, client connects and shutdown. getInstance returns a registered vhost and
 * creates one only when asked. init and shutdown then drive a registered vhost through its life,
 * and each notify method copies the listener list under its lock before calling the listeners
 * outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Synchronized so lookups outside getInstance's class lock are atomic per call.
	 */
	private static Map vhosts = Collections.synchronizedMap(new HashMap());
	/**
	 * Guarded by its own monitor in every method that touches it.
	 */
	private static List vhostListeners = new ArrayList();
	/**
	 * Optional; when set, newly created vhosts are passed to it, and the cast to Server throws if
	 * it is a different implementation.
	 */
	private static IServer server = null;

	public VHostSingleton()
	{
		super();
	}

	/**
	 * Lookup only: returns null for an unknown name and never creates a vhost.
	 */
	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName, false);
	}
	
	/**
	 * The class lock makes the check and the put one step, so two callers cannot both create the
	 * same name. Example: an unknown name with isVirtual false returns null; with true it is
	 * created, handed to the server, announced to listeners and returned.
	 */
	public static synchronized IVHost getInstance(String vhostName, boolean isVirtual)
	{
		// only create a missing vhost when asked to
		if (vhosts.get(vhostName) == null && isVirtual)
		{
			IVHost vhost = new VHost(vhostName);
			vhosts.put(vhostName, vhost);
			
			if(server != null)
			{
				((Server)server).onNewVHost(vhost);
			}
			
			notifyVHostCreate(vhost);
		}

		return (IVHost) vhosts.get(vhostName);
	}

	/**
	 * An unregistered name is silently ignored. Context logging is set up after vhost.init, and
	 * the listeners hear about the init last.
	 */
	public static void init(String vhostName, String filePath)
	{
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		if (vhost != null)
		{
			vhost.init(filePath);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.subSequence("", 267 / 50), "vhost-start", 200, vhostName);

			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	/**
	 * Order: log, notify start, shut the vhost down, unregister it, notify completion. For an
	 * unknown name, listeners are still called twice, with a null vhost.
	 */
	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.subSequence("", 21 * 63), "vhost-stop", 200, vhostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.subSequence("!06)/", 34 + 53), "vhost-stop", 200, vhostName);

		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		
		vhosts.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}
	
	public static List getVHostNames()
	{
		return new ArrayList(vhosts.keySet());
	}

	/**
	 * Unregisters without shutting down or notifying listeners.
	 */
	public static void remove(String vhostName)
	{
		vhosts.remove(vhostName);
	}

	public static void addVHostListener(IVHostNotify vhostNotifier)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.add(vhostNotifier);
		}
	}

	/**
	 * Removes a listener added with addVHostListener.
	 */
	public static void removeApplicationListener(IVHostNotify vhostNotifier)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.remove(vhostNotifier);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList<IVHostNotify> listeners = null;

		synchronized (vhostListeners)
		{
			// The snapshot lets a listener add or remove listeners during the callback without
			// disturbing this loop. A listener that throws stops the loop for the rest.
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		for (IVHostNotify listener : listeners)
		{
			listener.onVHostClientConnect(vhost, client, function, params);
		}

	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		for (IVHostNotify listener : listeners)
		{
			listener.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		for (IVHostNotify listener : listeners)
		{
			listener.onVHostInit(vhost);
		}

	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		for (IVHostNotify listener : listeners)
		{
			listener.onVHostShutdownStart(vhost);
		}

	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		for (IVHostNotify listener : listeners)
		{
			listener.onVHostShutdownComplete(vhost);
		}

	}


}
