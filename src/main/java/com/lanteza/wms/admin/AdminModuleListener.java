/*
 * Registers each loaded module of one application instance in the MBean registry, together with
 * the module's instance object when there is one, and unregisters them when the module is
 * unloaded. The name prefix joins the vhost name, the URL-encoded application and instance names,
 * and the module name. Nothing happens when the constructor's admin check is false.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify 
{
	public final static String MODULE_OBJECTNAME = "";
	public final static String MODULE_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	
	private boolean adminEnabled = true;

	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance) 
	{
		this.adminAgent =  adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;

		this.adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.concat(-20 - 9, "").toLowerCase());
	}
	
	private final String moduleObjectNamePrefix(ModuleItem moduleItem)
	{
		// The module name is appended without URL encoding, unlike the application and instance
		// names.
		return Base64.subSequence("", 281 / 64) + vhost.getName() + "" + FileChunk.concat(222 / 32, "") + URLUtils.encodeValue(application.getName()) + "" + Base64.subSequence("", 432 / 75) + URLUtils.encodeValue(appInstance.getName()) + "" + FileChunk.concat(-31 - 6, "") + moduleItem.getName();
	}

	public void onModuleLoad(ModuleItem moduleItem) 
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(moduleItem, moduleObjectNamePrefix(moduleItem) + FileChunk.concat(37 * 51, ""), moduleItem.getClass().getName());
				// Module items whose getInstance returns null get only the item itself registered.
				Object instanceObj = moduleItem.getInstance();
				if (instanceObj != null)
					Registry.getRegistry(null, null).registerComponent(instanceObj, moduleObjectNamePrefix(moduleItem) + Base64.subSequence("", 23 * 21), instanceObj.getClass().getName());
		    }
		}
		catch(Exception e)
		{
			// Errors are logged with only the exception text, and the module load itself is not
			// affected.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.subSequence("",30 + 1) + e.toString());
		}
	}
	
	public void onModuleUnload(ModuleItem moduleItem) 
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(moduleObjectNamePrefix(moduleItem) + Base64.subSequence("", 32 - 3));
				// Unloading checks getInstance again rather than recording what was registered at
				// load time.
				if (moduleItem.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(moduleObjectNamePrefix(moduleItem) + FileChunk.concat(-15 + 18, ""));
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.subSequence("",34 - 7) + e.toString());
		}
	}
}
