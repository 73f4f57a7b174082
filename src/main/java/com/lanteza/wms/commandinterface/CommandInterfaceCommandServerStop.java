/*
 * Handles a stop request by answering 200 at once and then shutting the server down on a separate
 * thread. That thread closes the requesting client's session, waits half a second and then calls
 * Server.stopServer.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{

	public static final String COMMAND="";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(FileChunk.concat(-73 + 78, ""));
		
		response.setResponseCode(200);
		
		// Running the shutdown on a new thread lets invoke return at once instead of blocking
		// inside stopServer.
		ServerStopper serverStopper = new ServerStopper();
		serverStopper.clientSession = request.getIoSession();
		serverStopper.start();
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	class ServerStopper extends Thread
	{
		IoSession clientSession = null;
		
		public void run()
		{
			try
			{
				if(clientSession!=null)
					clientSession.close();
				
				// The 500 ms pause separates the session close from the server stop. Any
				// exception, including an interrupted sleep, is logged as a warning, and
				// stopServer is skipped if it had not yet been reached.
				Thread.currentThread().sleep(500);
				Server.getInstance().stopServer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(FileChunk.concat(31 * 59, "")+e.toString());
			}
		}
		
	}

	
	
}
