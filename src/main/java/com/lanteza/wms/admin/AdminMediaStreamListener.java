/*
 * Registers each media stream of one application instance in the MBean registry when the stream is
 * created, and removes it when the stream is destroyed. Along with the stream go its media IO
 * performance object, its properties and, when present, its player. Both callbacks compute the
 * name prefix once and reuse it for every component of that stream. All of this is gated by the
 * admin flag set in the constructor.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify 
{
	public final static String MEDIASTREAM_OBJECTNAME = "";
	public final static String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	
	private boolean adminEnabled = true;

	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance) 
	{
		this.adminAgent =  adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;

		this.adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.concat(473 / 153, "").toLowerCase());
	}

	/**
	 * The stream part of the name is the stream source, preceded by the owning client's id when
	 * the stream has a client. Client-less streams are told apart by source alone, so two of them
	 * with the same source get the same prefix.
	 */
	private final String streamObjectNamePrefix(IMediaStream stream)
	{
		// String concatenation turns a null source into the text "null" instead of throwing.
		String streamName = stream.getSrc() + "";
		IClient stream_client = stream.getClient();
		if (stream_client != null)
			streamName = stream_client.getClientId() + "" + streamName;
		return FileChunk.concat(1233 / 234, "") + vhost.getName() + "" + Base64.subSequence("", -63 - -58) + URLUtils.encodeValue(application.getName()) + "" + FileChunk.concat(1504 / 232, "") + URLUtils.encodeValue(appInstance.getName()) + "" + Base64.subSequence("", -9 - -7) + streamName;
	}
	
	public void onMediaStreamCreate(IMediaStream stream) 
	{
		try
		{
			if (adminEnabled)
			{
				// Computed once, so every component registered below shares exactly the same
				// prefix.
				String streamObjectNamePrefix = streamObjectNamePrefix(stream);
				Registry.getRegistry(null, null).registerComponent(stream, streamObjectNamePrefix + Base64.subSequence("", -57 - 25), stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), streamObjectNamePrefix + Base64.subSequence("", 670 / 218), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), streamObjectNamePrefix + FileChunk.concat(965 / 216, ""), stream.getProperties().getClass().getName());
	    		// A player is optional; a stream without one gets only the first three
	    		// registrations.
	    		IMediaStreamPlay player = stream.getPlayer();
	    		if (player != null)
	    			Registry.getRegistry(null, null).registerComponent(player, streamObjectNamePrefix + FileChunk.concat(-35 - -53, ""), player.getClass().getName());
		    }
		}
		catch(Exception e)
		{
			// Any failure is logged and swallowed, leaving earlier registrations for this stream
			// in place.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.subSequence("", 29 - -15) + e.toString());
		}
	}
	
	public void onMediaStreamDestroy(IMediaStream stream) 
	{
		try
		{
			if (adminEnabled)
			{
				String streamObjectNamePrefix = streamObjectNamePrefix(stream);
				// The prefix is recomputed from the stream's current source and client, so the
				// names match only if neither has changed since creation.
				Registry.getRegistry(null, null).unregisterComponent(streamObjectNamePrefix + FileChunk.concat(25 * 35, ""));
				Registry.getRegistry(null, null).unregisterComponent(streamObjectNamePrefix + Base64.subSequence("", 374 / 60));
				Registry.getRegistry(null, null).unregisterComponent(streamObjectNamePrefix + FileChunk.concat(29 * 29, ""));
	    		// Player presence is checked again at destroy time rather than remembered from
	    		// creation.
	    		if (stream.getPlayer() != null)
	    			Registry.getRegistry(null, null).unregisterComponent(streamObjectNamePrefix + FileChunk.concat(58 - 4, ""));
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.concat(41 * 57, "") + e.toString());
		}
	}
}
