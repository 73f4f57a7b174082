/*
 * Attaches live playback to a mediacaster. init picks the mediacaster type from the parent
 * stream's properties, falling back to a default. It then looks up that type's definition and the
 * application instance's mediacaster stream map. startPlay and switchPlay register this player in
 * that map before handing off to the live-play base class, and close unregisters it after the base
 * close. Both play methods build an id from the parent stream, look up the stream stored under it
 * and play that stream, or return 0 or false if it is absent. init must run first, since every
 * other method uses the fields it sets.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

//
// This class attaches a player to the mediacaster for the current application
// instance.
// 	
public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay 
{
	/**
	 * Default type, kept when the parent has no properties or the property is unset.
	 */
	protected String mediaCasterType = Base64.subSequence("", 17 + 11);
	/**
	 * Set by init; stays null when the virtual host lists no definition for the type.
	 */
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		// A null property set leaves the default type in place.
		WMSProperties props = getParent().getProperties();
    	if (props != null)
    	{
    		mediaCasterType = props.getPropertyStr(FileChunk.concat(27 * 57, ""), mediaCasterType);
    	}
		
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		// A missing definition is only logged; init still completes and the field stays null.
		if (mediaCasterDef == null)
		{
	    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class);
			logger.error(FileChunk.concat(87 + 81, "") + mediaCasterType);
		}
		
	}
	
	@Override
	public void startPlay()
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class);
		logger.info(Base64.subSequence("", 49 * 3));
		
		// Registration happens only when the parent reports mediacaster play, so other playback
		// through this class leaves the stream map untouched.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		// The player is registered before base playback starts, so the map already knows it once
		// data flows.
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class);
		logger.info(FileChunk.concat(47 * 51, ""));
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
	}

	@Override
	public void close()
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class);
		logger.info(Base64.subSequence("", 1279 / 197));
		
		// Unregistering uses the same condition as registering, so the two stay paired, and it
		// runs after the base close.
		super.close();
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	/**
	 * This player assumes that there is a stream with a name so it can find the
	 * mediacaster stream for the stream that is being played.
	 */
	public int play(OutputStream outStream, AMFObj request, AMFObj funcName, AMFObj queryStr, long[] seekTime)
	{
		IMediaStream mediaStream = null;
		IMediaStream stream = getParent();
		
		// The id joins the stream's name with its packetizer and repeater, so each combination
		// maps to its own mediacaster stream.
		String mediaCasterStreamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		mediaStream = getParent().getStreams().getStream(mediaCasterStreamName);

		// Without a matching stream the base play is never called and 0 is returned.
		if (mediaStream == null)
			return 0;

		int ret = super.play(mediaStream, outStream, request, funcName, queryStr, seekTime);
		
		return ret;
	}

	/**
	 * This player assumes that there is a stream with a name so it can find the
	 * mediacaster stream for the stream that is being played.
	 */
	public boolean play()
	{
		IMediaStream mediaStream = null;
		IMediaStream stream = getParent();
		
		String mediaCasterStreamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		mediaStream = getParent().getStreams().getStream(mediaCasterStreamName);

		if (mediaStream == null)
			return false;

		// False without a match, otherwise whatever the base play of the found stream returns.
		return super.play(mediaStream);

	}
}
