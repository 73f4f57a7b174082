/*
 * Mirrors the shared objects of one application instance into the Commons Modeler registry as
 * managed components. Each object is registered when it is created and unregistered when it is
 * destroyed, and both paths rebuild the name from the vhost, application, instance and shared
 * object. A flag read once at construction decides whether either path touches the registry.
 * Registry exceptions are logged, not passed back to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean objectListEnabled = true;
	
	public AdminSharedObjectListener(AdminAgent adminAgent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		// Read only here, so a later change to the server's object list does not affect this
		// listener; when false, create and destroy both do nothing.
		objectListEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.concat(45 * 49, "").toLowerCase());
	}

	// Builds the registry object name from the vhost, application, instance and shared object names
	private final String buildObjectName(ISharedObject sharedObject)
	{
		// Application and instance names are URL-encoded while the vhost and shared object names
		// are not, and isPersistent picks one of two segments so persistent and non-persistent
		// objects with the same name get separate entries.
		return FileChunk.concat(61 - 4, "")+vhost.getName()+""+FileChunk.concat(1437 / 220, "")+URLUtils.encodeValue(application.getName())+""+Base64.subSequence("", 44 + 98)+URLUtils.encodeValue(applicationInstance.getName())+""+(sharedObject.isPersistent()?FileChunk.concat(59 + 84, ""):Base64.subSequence("", 27 * 7))+sharedObject.getName();
	}
	
	public void onSharedObjectCreate(ISharedObject sharedObject)
	{
		try
		{
			if(this.objectListEnabled)
				Registry.getRegistry(null, null).registerComponent(sharedObject, buildObjectName(sharedObject)+FileChunk.concat(56 - 55, ""), sharedObject.getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.subSequence("", 37 * 27)+e.toString());
		}
	}

	public void onSharedObjectDestroy(ISharedObject sharedObject)
	{
		try
		{
			if(this.objectListEnabled)
			{
				// The suffix appended here must give exactly the name registered in
				// onSharedObjectCreate, or the component stays in the registry.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(sharedObject)+Base64.subSequence("", 19 - 43));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.concat(469 / 68, "")+e.toString());
		}
	}

	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
	}

	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
	}
}
