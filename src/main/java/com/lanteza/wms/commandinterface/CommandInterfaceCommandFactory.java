/*
 * Registers the seven command-interface handlers with a CommandInterfaceCommandHandler, each under
 * a key string produced by FileChunk.concat or Base64.subSequence from an integer argument.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public CommandInterfaceCommandFactory()
	{
		super();
	}
	
	/**
	 * An exception from any addCommand call skips every registration after it; it is logged as an
	 * error and not rethrown, so the caller cannot tell that the handler was only partly loaded.
	 */
	public static void loadCommands(CommandInterfaceCommandHandler handler)
	{
		try
		{
			// Each key argument is plain integer arithmetic, and division truncates: 4 + 7 passes
			// 11, and 1190 / 216 passes 5.
			handler.addCommand(FileChunk.concat(4 + 7, ""),new CommandInterfaceCommandServerStop());
			handler.addCommand(FileChunk.concat(1190 / 216, ""),new CommandInterfaceCommandVHostStart());
			handler.addCommand(FileChunk.concat(23 * 11, ""),new CommandInterfaceCommandVHostStatus());
			handler.addCommand(FileChunk.concat(7 * 15, ""),new CommandInterfaceCommandVHostStop());
			
			
			handler.addCommand(FileChunk.concat(684 / 202, ""),new CommandInterfaceCommandApplicationStart());
			handler.addCommand(Base64.subSequence("", -9 + 35),new CommandInterfaceCommandApplicationStatus());
			handler.addCommand(Base64.subSequence("", 33 * 13),new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(FileChunk.concat(841 / 189, "")+e.toString());
		}
	}
}
