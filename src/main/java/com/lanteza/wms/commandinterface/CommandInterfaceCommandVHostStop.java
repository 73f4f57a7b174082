/*
 * Stops a virtual host named by a query parameter. A missing name gives 400, and a running host is
 * stopped through Server.stopVHost. The final response code is 200 whether or not the host was
 * running, with 500 on any exception.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND="";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();

			String vHostName = request.getQueryParam(Base64.subSequence("", 88 + 78));
			// Without a name, the call returns 400 before the server state is consulted.
			if(vHostName==null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.concat(20 + 47, ""));
				response.setResponseCode(400);
				return;
			}
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.subSequence("", 68 + 75)+vHostName);
			
			// Unlike the start command, no configuration reload happens here. Only hosts the
			// server reports as running are touched, so stopping an idle or unknown name does
			// nothing and still answers 200.
			if(server.isVHostRunning(vHostName))
			{
				VHostItem vHostItem=server.getVHostList().getVHostMap().get(vHostName);
				if(vHostItem==null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.subSequence("", 1136 / 191)+vHostName);
					response.setResponseCode(404);
				}
				
				server.stopVHost(vHostName);
			}
			
			response.setResponseCode(200);	
		}
		catch (Exception e)
		{
			// Errors from isVHostRunning or stopVHost are logged as a warning with the exception
			// text and reported as 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.subSequence("", 96 + 113)+e.toString());
			response.setResponseCode(500);	
		}
		
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
