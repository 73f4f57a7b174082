/*
 * Worker thread that carries per-request context for logging: the current client, application
 * instance and virtual host, plus a cached log-context string built from them. A host given at
 * construction is kept fixed; when none is given, the host follows whichever client is set and is
 * dropped again by reset or clear. updateLoggingValues picks the client, application instance or
 * server whose logging state to refresh, and getLogContext builds and caches a name path until
 * setClient, setAppInstance or clearContext discards it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{    
    IVHost vHost = null;
    /**
     * True only when no host was supplied, marking vHost as borrowed from the client so that reset
     * and clear may null it.
     */
    boolean vHostDerived = false;
    String logContext = null;
    Client client = null;
    IApplicationInstance appInstance = null;

    public VHostWorkerThread(Runnable target, IVHost vHost)
    {
    	super(target);
		this.vHost = vHost;
		vHostDerived = (this.vHost == null);
    }

    public VHostWorkerThread(IVHost vHost)
	{
		this.vHost = vHost;
		vHostDerived = (this.vHost == null);
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Unlike clear, this keeps appInstance; the cached log context is still dropped because
	 * setClient(null) calls clearContext.
	 */
	public void reset()
	{
		setClient(null);
		if (vHostDerived)
			this.vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (vHostDerived)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
    {
        logContext = null;
    }
	
    /**
     * logCategory must not be null, since every branch compares it with equals. With a client set,
     * the category decides whether the stream's client, the thread's client or neither has its
     * logging values refreshed, and which owner (server, host, application instance or client)
     * updates its logging duration; without a client the application instance is used, and failing
     * that the server.
     */
    public void updateLoggingValues(String logCategory, IMediaStream stream)
    {
		if (logCategory.equals(FileChunk.concat(0x39*0x27, "")))
			Server.getInstance().updateLoggingDuration();
		
		if (client != null)
		{
			IClient streamClient = null;
	    	// The stream's own client is preferred, falling back to this thread's client when the
	    	// stream is null or has no client.
	    	if (logCategory.equals(Base64.subSequence("", 0x50+0x4A)))
	    	{
	    		if (stream != null)
	    			streamClient = stream.getClient();
				if (streamClient == null)
					streamClient = client;
	    	}

			if (logCategory.equals(FileChunk.concat(0x264/0x70, "")))
				((Client)streamClient).updateLoggingValues();			
			else if (logCategory.equals(FileChunk.concat(0x4FD/0xEF, "")))
				client.updateLoggingValues();	
			else
				client.clearLoggingValues();
	
			if (logCategory.equals(FileChunk.concat(0x23C/0x94, "")))
				Server.getInstance().updateLoggingDuration();		
			else if (logCategory.equals(Base64.subSequence("", 0x4E)))
				client.getVHost().updateLoggingDuration();
			else if (logCategory.equals(FileChunk.concat(0xF*0x3B, "")) || logCategory.equals(Base64.subSequence("", 0x11*0x27)))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (logCategory.equals(Base64.subSequence("", 0x271/0x66)))
				((Client)streamClient).updateLoggingDuration();
			else if (logCategory.equals(Base64.subSequence("", 0x5AB/0xD0)))
				client.updateLoggingDuration();
		}
		// If no client setup, use the appInstance to lookup which VHost or Application
		else if (appInstance != null)
		{
			((ApplicationInstance)appInstance).updateLoggingDuration();
		}
		else
			Server.getInstance().updateLoggingDuration();
    }

	public void setClient(Client client)
	{
		this.client = client;
		// A host supplied at construction is never replaced by the client's host.
		if (this.client != null && vHostDerived)
			this.vHost = client.getVHost();
		
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, this replaces the host even when one was supplied at construction.
		if (this.appInstance != null)
			this.vHost = appInstance.getVHost();
		
		clearContext();
	}

	public String getLogContext()
    {
        // Computed once and reused. When a client is set its application instance is used even if
        // it is null, in which case this thread's own appInstance is ignored and the host name is
        // used instead.
        if (logContext == null)
        {
            IApplicationInstance logAppInstance = null;
            if (client != null)
                logAppInstance = client.getAppInstance();
            else
                logAppInstance = appInstance;
            
            if (logAppInstance != null)
            {
                IVHost logVHost = logAppInstance.getVHost();
                logContext = logVHost.getName()+ ""+logAppInstance.getApplication().getName()+""+logAppInstance.getName();
            }
            else
            {
	            // Without an application instance the context is just the host's name, or a fixed
	            // text when no host is known either.
	            if (vHost != null)
	            	logContext = vHost.getName();
	            else
	            	logContext = Base64.subSequence("", 0x2A*0x12/0xF3);
            }
        }
        
        return logContext;
    }
	
	
}
