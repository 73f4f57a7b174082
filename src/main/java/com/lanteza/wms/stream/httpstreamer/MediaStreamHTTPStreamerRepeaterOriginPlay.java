/*
 * A live play handler for an origin repeater. It begins with a NullLivePlayer and swaps in a
 * player class named by the packetizer definition. initLiveStreamRepeating runs the base setup,
 * then walks from app instance to vhost, packetizer list and definition. It reads the player class
 * name, instantiates it by reflection, installs it as the player and initialises it with this
 * handler's parent and stream map. Any missing link or load failure keeps the placeholder, and
 * exceptions are logged rather than propagated.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Assigned before super.init so a usable player exists until a configured one replaces it.
		player = new NullLivePlayer();
		super.init(parent, streams);
	}

	@Override
	public void initLiveStreamRepeating(String streamName, String packetizerName)
	{
		super.initLiveStreamRepeating(streamName, packetizerName);
		
		try
		{
			// The application instance is reached through the parent stream's map, not the streams
			// field later passed to the new player.
			IApplicationInstance appInst = getParent().getStreams().getAppInstance();
			if (appInst == null)
				return;
			
			IVHost host = appInst.getVHost();
			if (host == null)
				return;
			
			LiveStreamPacketizerList streamPacketizerList = host.getLiveStreamPacketizerList();
			if (streamPacketizerList == null)
				return;
			
			LiveStreamPacketizerItem streamPacketizerDef = streamPacketizerList.getLiveStreamPacketizerDef(packetizerName);
			if (streamPacketizerDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class)
						.warn(Base64.subSequence("", 2021) + packetizerName);
				return;
			}
			
			// This reads the player class of the definition, not the receiver class that the
			// buffer stream uses.
			String liveRepeaterPlayerClassName = streamPacketizerDef.getLiveRepeaterPlayerClass();
			if (liveRepeaterPlayerClassName == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.concat(6, "") + liveRepeaterPlayerClassName);
				return;
			}
			
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(FileChunk.concat(245, "") + liveRepeaterPlayerClassName);
			
			// A local variable is used so that the player field changes only after instantiation
			// succeeds.
			ILivePlayer livePlayer = null;
			try
			{
				Class<?> liveRepeaterPlayerClass = Class.forName(liveRepeaterPlayerClassName);
				if (liveRepeaterPlayerClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class)
						.warn(FileChunk.concat(-66, "") + liveRepeaterPlayerClassName);
					return;
				}
				
				// Needs a public no-argument constructor. A class that is not an ILivePlayer
				// throws ClassCastException, which the catch below logs.
				livePlayer = (ILivePlayer)liveRepeaterPlayerClass.newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.subSequence("", 61) + e.toString());
			}
			
			if (livePlayer == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.concat(627, "") + liveRepeaterPlayerClassName);
			}
			else
			{
				// The field is set before init, so the new player is already installed when its
				// init runs.
				this.player = livePlayer;
				livePlayer.init(parent, streams);
			}
			
		}
		catch (Exception e)
		{
			// Catches exceptions from the lookups and from the player's init, so
			// initLiveStreamRepeating never throws to its caller.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.concat(3, "") + e.toString());
		}
	}
}
