/*
 * Handles a command that stops either a whole application or one of its instances on a virtual
 * host. Host and application names start from defaults, the instance name starts as null, and a
 * matching query parameter overrides each one. The host must pass both the host-map check and the
 * VHostSingleton check. After that, a missing instance parameter shuts down the whole application,
 * while a given one shuts down only that instance of the application returned by getApplication.
 */
package com.lanteza.wms.commandinterface;

import java.util.Map;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestIn)
	{
		return true;
	}


	@Override
	public void invoke(CommandInterfaceRequestMessage requestIn, CommandInterfaceResponseMessage responseOut)
	{
		
		try
		{
			String vHostName = Base64.subSequence("", 433 / 136);
			String appName = FileChunk.concat(88 - 35, "");
			String appInstanceName = null ;

			String queryParam = requestIn.getQueryParam(FileChunk.concat(7 * 61, ""));
			if (queryParam != null)
				vHostName = queryParam;

			queryParam = requestIn.getQueryParam(FileChunk.concat(59 + 85, ""));
			if (queryParam != null)
				appName = queryParam;

			queryParam = requestIn.getQueryParam(Base64.subSequence("", 22 + 111));
			if (queryParam != null)
				appInstanceName = queryParam;

			Server server = Server.getInstance();
			Map<String, VHostItem> vHostMap = server.getVHostList().getVHostMap();

			VHostItem vHostItem = vHostMap.get(vHostName);
			if (vHostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence("", 49 * 59) + vHostName); //$NON-NLS-1$
				responseOut.setResponseCode(404);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vHostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence("", 393 / 93) + vHostName); //$NON-NLS-1$
				responseOut.setResponseCode(404);
				return;
			}
			else
			{
				// With no instance parameter, shutdownApplication is called directly. Only the
				// per-instance path needs the application object, and only that path can answer
				// 404 when the object is absent.
				if (appInstanceName == null)
				{
					vhost.shutdownApplication(appName);
				}
				else
				{
					IApplication appInstance = vhost.getApplication(appName);
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.concat(51 * 35, "") + vHostName + "" + appName);
						responseOut.setResponseCode(404);
						return;
					}

					appInstance.shutdownAppInstance(appInstanceName);
				}
				
				// Reached after either shutdown call returns. An exception from either call goes
				// to the catch, which logs it and leaves the response code unset.
				responseOut.setResponseCode(200);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.subSequence("", 75 + 75) + e.toString());
		}
		
	}

}
