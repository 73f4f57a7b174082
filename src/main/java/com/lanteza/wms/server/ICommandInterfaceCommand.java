package com.lanteza.wms.server;

/**
 * A command interface command; canHandle tells whether it takes the given request.
 */
public interface ICommandInterfaceCommand
{
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);

	public boolean canHandle(CommandInterfaceRequestMessage request);
}
