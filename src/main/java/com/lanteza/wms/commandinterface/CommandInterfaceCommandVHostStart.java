/*
 * Starts a virtual host named by a query parameter. The response is 400 when the name is missing
 * and 404 when the name is absent from the freshly reloaded configuration. It is 200 after a start
 * or when the host is already running, and 500 on any exception.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND="";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			String vHostName = request.getQueryParam(Base64.subSequence("", 53 - 49));
			// A missing name returns before the server state is checked, so nothing is reloaded or
			// started.
			if(vHostName==null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.concat(17 + 7, ""));
				response.setResponseCode(400);
				return;
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.subSequence("", 783 / 194)+vHostName);
			}
			
			// The configuration is reloaded only for a host that is not running, so a host added
			// after startup can be found before startVHost. A running host is left alone and still
			// gets 200.
			if(!server.isVHostRunning(vHostName))
			{
				server.reloadVHostConfig();
				if(server.getVHostList().getVHostMap().get(vHostName)==null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence("", 15 * 45)+vHostName);
					response.setResponseCode(404);
					return;
				}
				
				server.startVHost(vHostName);
			}
		
			response.setResponseCode(200);	
		}
		catch (Exception e)
		{
			// Failures from reloadVHostConfig or startVHost land here and are reported as 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.concat(49 * 31, "")+e.toString());
			response.setResponseCode(500);	
		}
		
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
