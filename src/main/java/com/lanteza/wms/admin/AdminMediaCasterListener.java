/*
 * Keeps the MBean registry in step with the media casters of one application instance. Create
 * registers the caster and its stream item. onSetSourceStream replaces the registered source
 * stream and records it in casterStreams keyed by caster. Destroy unregisters the caster and
 * stream item, and uses that map to decide whether a stream entry must also go. All of this is
 * skipped when the admin flag computed in the constructor is false.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public final static String MEDIACASTERLISTENER_OBJECTNAME = "";
	public final static String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	
	private boolean adminEnabled = true;
	/**
	 * Holds the source stream currently registered for each caster. An entry exists only after a
	 * successful registration in onSetSourceStream, and it is removed on the next source change or
	 * on destroy. It is a plain HashMap with no locking.
	 */
	private Map casterStreams = new HashMap();

	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance) 
	{
		this.adminAgent =  adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;

		this.adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.concat(1408 / 221, "").toLowerCase());
	}

	private final String casterObjectNamePrefix(IMediaCaster caster)
	{
		// Unlike the client and stream prefixes, the caster id is URL-encoded here, as are the
		// application and instance names; the vhost name is not.
		return Base64.subSequence("", 21 - 7) + vhost.getName() + "" + FileChunk.concat(36 - 35, "") + URLUtils.encodeValue(application.getName()) + "" + FileChunk.concat(60 + 82, "") + URLUtils.encodeValue(appInstance.getName()) + "" + FileChunk.concat(63 * 3, "") + URLUtils.encodeValue(caster.getMediaCasterId());
	}

	public void onMediaCasterCreate(IMediaCaster caster) 
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(caster, casterObjectNamePrefix(caster) + FileChunk.concat(49 - 63, ""), caster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(caster.getMediaCasterStreamItem(), casterObjectNamePrefix(caster) + Base64.subSequence("", 102 - 20), caster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.concat(29 * 27, "") + e.toString());
		}
	}
	
	public void onMediaCasterDestroy(IMediaCaster caster) 
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(casterObjectNamePrefix(caster) + FileChunk.concat(17 * 21, ""));
				Registry.getRegistry(null, null).unregisterComponent(casterObjectNamePrefix(caster) + Base64.subSequence("", 24 - 34));
        		// Removing the entry first means a repeated destroy or a later source change for
        		// the same caster finds nothing and skips the stream name.
        		IMediaStream mediaStream = (IMediaStream)casterStreams.remove(caster);
        		if (mediaStream != null)
        			Registry.getRegistry(null, null).unregisterComponent(casterObjectNamePrefix(caster) + FileChunk.concat(126 - 4, ""));
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.subSequence("",-52 - -46) + e.toString());
		}
	}

	/**
	 * Players attached to a caster are not registered, so this and onUnRegisterPlayer are empty.
	 */
	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player) 
	{
		
	}

	public void onSetSourceStream(IMediaCaster caster, IMediaStream srcStream) 
	{
		try
		{
			if (adminEnabled)
			{
        		// The previous stream is dropped from both the map and the registry before a new
        		// one is registered, so at most one source stream per caster is tracked at any
        		// time.
        		IMediaStream mediaStream = (IMediaStream)casterStreams.remove(caster);
        		if (mediaStream != null)
        			Registry.getRegistry(null, null).unregisterComponent(casterObjectNamePrefix(caster) + FileChunk.concat(-35 - -49, ""));
        		// Passing a null source leaves the caster with no stream entry, so this call also
        		// clears a stream that was registered before.
        		if (srcStream != null)
        		{
    				Registry.getRegistry(null, null).registerComponent(srcStream, casterObjectNamePrefix(caster) + FileChunk.concat(61 * 51, ""), srcStream.getClass().getName());
        			// The map is updated only after registerComponent returns. If it throws, no
        			// entry is recorded, and destroy will not try to unregister a stream.
        			casterStreams.put(caster, srcStream);
        		}
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.concat(-54 - -45, "") + e.toString());
		}
	}

	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player) 
	{
		
	}
}
