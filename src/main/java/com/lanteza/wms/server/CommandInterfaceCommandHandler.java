/*
 * Keeps a registry that maps an action name to an ordered list of command objects, with all access
 * guarded by one lock. Commands are added either as instances or by class name, which is
 * instantiated reflectively through a no-argument constructor, at an optional position. getCommand
 * walks the list in order and returns the first command whose canHandle accepts the request, so
 * earlier positions take priority. Readers get copies of the names and lists, so they can iterate
 * without holding the lock.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{

	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	/**
	 * The single monitor for every read and write of commandsByName, which is a plain HashMap.
	 */
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{
	}
	
	public void addCommand(String name, String cmdClassName)
	{
		// A position of -1 means append at the end.
		addCommand(name, cmdClassName, -1);
	}

	public void addCommand(String name, ICommandInterfaceCommand cmdClassRef)
	{
		addCommand(name, cmdClassRef, -1);
	}

	/**
	 * Class lookup, instantiation or cast failures are logged and nothing is registered.
	 */
	public void addCommand(String name, String cmdClassName, int position)
	{
		ICommandInterfaceCommand cmdClass = null;

		try
		{
			Class<?> cmdDriverClass = Class.forName(cmdClassName);
			if (cmdDriverClass == null)
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.concat(858 / 151, "")+cmdClassName);
			else
			{
				cmdClass = (ICommandInterfaceCommand) cmdDriverClass.newInstance();
				if (cmdClass == null)
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.subSequence("", 1197 / 207)+cmdClassName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.subSequence("", 119 - 42)+e.toString());
		}

		
		if (cmdClass != null)
			addCommand(name, cmdClass, position);
	}

	public void addCommand(String name, ICommandInterfaceCommand cmd, int position)
	{
		synchronized(lock)
		{
			
			List<ICommandInterfaceCommand> commands = commandsByName.get(name);
			if (commands == null)
			{
				commands = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(name, commands);
			}
			
			// Out-of-range positions append: with 2 commands, position 1 inserts between them,
			// while 5 or -1 adds at the end.
			if (position >= 0 && position < commands.size())
				commands.add(position, cmd);
			else
				commands.add(cmd);
		}
	}	
	
	public Set<String> getCommandNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(lock)
		{
			names.addAll(commandsByName.keySet());
		}
		return names;
	}

	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> result = new ArrayList<ICommandInterfaceCommand>();
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commands = commandsByName.get(name);
			if (commands != null)
				result.addAll(commands);
		}
		
		return result;
	}

	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage request)
	{
		ICommandInterfaceCommand result = null;
		
		// canHandle runs while the lock is held, so a slow check delays registrations and other
		// lookups.
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commands = commandsByName.get(name);
			if (commands != null)
			{
				for(ICommandInterfaceCommand cmd : commands)
				{
					boolean canHandle = false;
					try
					{
						// An exception from canHandle counts as a refusal, and the search moves to
						// the next command.
						canHandle = cmd.canHandle(request);
					}
					catch(Exception e)
					{}
					
					if (canHandle)
					{
						result = cmd;
						break;
					}
				}
			}
		}
		
		return result;
	}

}
