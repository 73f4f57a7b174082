/*
 * Handles a command that starts an application instance on a virtual host. invoke fills the host,
 * application and instance names from defaults, and a matching query parameter overrides each one.
 * It then requires both an entry in the server's host map and a host object from VHostSingleton
 * before it calls startApplicationInstance. A missing host at either step answers 404, and success
 * answers 200.
 */
package com.lanteza.wms.commandinterface;

import java.util.Map;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestIn)
	{
		// Accepts every request without inspecting it.
		return true;
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage requestIn, CommandInterfaceResponseMessage responseOut)
	{
		try
		{
			String vHostName = Base64.subSequence("", 506 / 97);
			String appName = FileChunk.concat(57 - 38, "");
			String appInstanceName = FileChunk.concat(27 * 13, "");

			String queryParam = requestIn.getQueryParam(FileChunk.concat(643 / 144, ""));
			if (queryParam != null)
				vHostName = queryParam;

			queryParam = requestIn.getQueryParam(Base64.subSequence("", 191 / 32));
			if (queryParam != null)
				appName = queryParam;

			queryParam = requestIn.getQueryParam(Base64.subSequence("", 59 - -5));
			if (queryParam != null)
				appInstanceName = queryParam;

			Server server = Server.getInstance();
			Map<String, VHostItem> vHostMap = server.getVHostList().getVHostMap();

			// The map check and the VHostSingleton check below are separate, so a host must pass
			// both before an instance is started.
			VHostItem vHostItem = vHostMap.get(vHostName);
			if (vHostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence("", -28 - -20) + vHostName); //$NON-NLS-1$
				responseOut.setResponseCode(404);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vHostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.concat(1053 / 169, "") + vHostName); //$NON-NLS-1$
				responseOut.setResponseCode(404);
				return;
			}
			else 
			{
				vhost.startApplicationInstance(appName, appInstanceName);
				responseOut.setResponseCode(200);
			}
		}
		catch (Exception e)
		{
			// Any exception is only logged; no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.subSequence("", 104 + 82) + e.toString());
		}
	}

}
