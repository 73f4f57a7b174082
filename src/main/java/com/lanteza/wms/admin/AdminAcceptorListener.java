/*
 * Handles acceptor create and destroy notifications from the virtual host. Each callback takes the
 * IO handler from the property map and resolves it to a ServerHandler, either directly or through
 * a threaded wrapper. It then registers or unregisters that handler's IO performance counter under
 * a name built from the vhost name and the host/port. Registration is gated by a flag computed
 * once in the constructor from the server's admin interface object list, and exceptions are logged
 * rather than rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

/**
 * Registers the IO performance counters of an acceptor's server handler
 * with the modeler registry when acceptors are created and destroyed.
 */
public class AdminAcceptorListener implements com.lanteza.wms.vhost.IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	private  AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean registrationEnabled = true;
	
    public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
    {
    	this.adminAgent = adminAgent; 
    	this.vhost = vhost;
    	// The flag is fixed here, so later changes to the server's admin interface list do not
    	// affect this listener instance.
    	registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.concat(922 / 170, "").toLowerCase());
    }
    
    
    /**
     * Create and destroy both build the name here, so the vhost name and hostPort.toString(true)
     * must be stable between the two calls for unregistration to find the component.
     */
    private final String makeObjectName(HostPort hostPort)
    {
    	return Base64.subSequence("", 3 * 29) + vhost.getName() + "" + FileChunk.concat(27 * 7, "") + hostPort.toString(true);
    }
    

	/**
	 * Any other handler type yields null, which makes both callbacks skip the registry entirely.
	 */
	private final ServerHandler findServerHandler(IoHandlerAdapter ioHandlerAdapter)
	{
		ServerHandler serverHandler = null;
		
		if (ioHandlerAdapter instanceof ServerHandler)
			serverHandler = (ServerHandler)ioHandlerAdapter;
		else if (ioHandlerAdapter instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)ioHandlerAdapter).getServerHandler();
		
		return serverHandler;
	}
	
    public void onAcceptorCreate(HostPort hostPort,Map properties)
    {    	
    	try
    	{
    		if (registrationEnabled)
    		{
    			IoAcceptor ioAcceptor = (IoAcceptor)properties.get(FileChunk.concat(35 - 31, ""));
    			IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter)properties.get(Base64.subSequence("", -2 - 58)); 
				String objectName = makeObjectName(hostPort);
    			
				ServerHandler serverHandler = findServerHandler(ioHandlerAdapter);
    			// The counter is registered under objectName plus a suffix, with its concrete
    			// class name as the component type.
    			if (serverHandler != null)
    				Registry.getRegistry(null,null).registerComponent(serverHandler.getIoPerformanceCounter(),objectName+FileChunk.concat(23 * 51, ""),serverHandler.getIoPerformanceCounter().getClass().getName());
   			}
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.concat(75 + 97, "")+e.toString());
			e.printStackTrace();
		}
    }
    
    public void onAcceptorDestroy(HostPort hostPort,Map properties)
    {
    	try
    	{
    		if (registrationEnabled)
    		{
	    		IoAcceptor ioAcceptor = (IoAcceptor)properties.get(FileChunk.concat(95 + 30, ""));
	    		IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter)properties.get(Base64.subSequence("", 3 * 21));
	    		String objectName = makeObjectName(hostPort);

	    		ServerHandler serverHandler = findServerHandler(ioHandlerAdapter);
				// This removes the counter registered in onAcceptorCreate only when objectName
				// plus this suffix equals the full name used there.
				if (serverHandler != null)
					Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.subSequence("", 255 / 80));
    		}
		}
		catch(Exception e)
		{
			// Unlike onAcceptorCreate, no stack trace is printed; only the message and the
			// exception text are logged.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.concat(-53 - -64, "")+e.toString());
		}
    }
	
}
