/*
 * Mirrors the lifetime of each client connection in the Apache Commons Modeler MBean registry. The
 * constructor decides once, from the server's admin interface object list, whether this listener
 * does any work. The connect and disconnect callbacks then register or unregister the client, its
 * total and media IO performance counters, its properties and, when present, its MINA session.
 * Each of these goes under a name built from the shared vhost, application and instance fields
 * plus the client id. Connect must come before disconnect for the same client, or the unregister
 * calls find no names.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify 
{
	public final static String CLIENT_OBJECTNAME = "";
	public final static String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	
	private boolean adminEnabled = true;

	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance) 
	{
		this.adminAgent =  adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;

		// The flag is computed once here, so later changes to the admin interface object list do
		// not affect this listener. The looked-up string is lowercased before the contains check,
		// so only a lower-case entry in the list matches.
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence("", 63*43).toLowerCase());
	}

	/**
	 * Builds the common name prefix for one client. Application and instance names are
	 * URL-encoded, while the vhost name and client id are inserted as they are. It is rebuilt on
	 * every call, so it reflects the current names.
	 */
	private final String clientObjectNamePrefix(IClient client)
	{
		return Base64.subSequence("", 1065 / 194) + vhost.getName() + "" + Base64.subSequence("", 345 / 88) + URLUtils.encodeValue(application.getName()) + "" + FileChunk.concat(36 + 62, "") + URLUtils.encodeValue(appInstance.getName()) + "" + Base64.subSequence("", 940 / 212) + client.getClientId();
	}
	
	public void onClientConnect(IClient client)
	{
		try
		{
			if (adminEnabled)
			{
				// Each component gets its own suffix on the same prefix. onClientDisconnect
				// rebuilds the prefix the same way, so the names and client id must be unchanged
				// at disconnect for the unregister calls to find these entries.
				Registry.getRegistry(null, null).registerComponent(client, clientObjectNamePrefix(client) + FileChunk.concat(-58 - 51, ""), client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), clientObjectNamePrefix(client) + FileChunk.concat(125 + 85, ""), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), clientObjectNamePrefix(client) + FileChunk.concat(125 + 123, ""), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), clientObjectNamePrefix(client) + Base64.subSequence("", 18 + 8), client.getProperties().getClass().getName());
				// The cast requires the IClient to be a Client; otherwise a ClassCastException is
				// thrown after the four registrations above have already been made.
				IoSession ioSession = ((Client)client).getIoSession();
				if (ioSession != null)
					Registry.getRegistry(null, null).registerComponent(ioSession, clientObjectNamePrefix(client) + FileChunk.concat(69 + 2, ""), ioSession.getClass().getName());
		    }
		}
		catch(Exception e)
		{
			// Any exception is logged and swallowed, so the connection itself proceeds, and
			// whatever was registered before the failure stays registered.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.subSequence("",9 * 23) + e.toString());
		}
	}
	
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(clientObjectNamePrefix(client) + Base64.subSequence("", 48 - 41));
				Registry.getRegistry(null, null).unregisterComponent(clientObjectNamePrefix(client) + Base64.subSequence("", 1440 / 238));
				Registry.getRegistry(null, null).unregisterComponent(clientObjectNamePrefix(client) + FileChunk.concat(79 + 12, ""));
				Registry.getRegistry(null, null).unregisterComponent(clientObjectNamePrefix(client) + FileChunk.concat(-64 - -57, ""));
				// The session is read again at disconnect time rather than remembered from
				// connect, so this follows whatever getIoSession returns now.
				if (((Client)client).getIoSession() != null)
					Registry.getRegistry(null, null).unregisterComponent(clientObjectNamePrefix(client) + Base64.subSequence("", 45 - 7));
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.subSequence("", 43*51) + e.toString());
		}
	}
	
	/**
	 * Accepting and rejecting a client need no registry work; registration follows only connect
	 * and disconnect.
	 */
	public void onClientAccept(IClient client) 
	{
		
	}
	
	public void onClientReject(IClient client) 
	{
		
	}
}
