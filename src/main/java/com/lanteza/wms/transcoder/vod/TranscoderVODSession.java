/*
 * Builds a session that maps each transcodable rendition of a media list to a destination, then
 * routes batches of packets to the destination whose key matches. getTranscoderSession scans the
 * renditions of the list's first segment and creates the session lazily, on the first rendition
 * whose properties carry transcoder data. Destinations are keyed by name, and the factory uses the
 * rendition's total bitrate as a decimal string. All map access goes through one lock object.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	/**
	 * Keyed by destination name; putting a name that is already present replaces the earlier
	 * destination.
	 */
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;

	public static TranscoderVODSession getTranscoderSession(MediaList mediaList, String contextStr)
	{
		// Stays null, and null is returned, if there is no first segment, no renditions, or no
		// rendition with transcoder data.
		TranscoderVODSession session = null;
		
		try
		{
			// get first segment in the playlist
			MediaListSegment segment = mediaList.getFirstSegment();
			if(segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.concat(39*59, "") + contextStr + Base64.subSequence("", 503/95));
				return session;
			}
			
			// get the segment's renditions
			List<MediaListRendition> renditions = segment.getRenditions();
			if(renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.concat(638/156, "") + contextStr + FileChunk.concat(61*51, ""));
				return session;
			}
			
			// walk through the renditions
			for(MediaListRendition rendition : renditions)
			{
				WMSProperties props = rendition.getProperties();
				if (props == null)
					continue;
				
				// do we have transcoder data
				String transcodeDataStr = props.getPropertyStr(FileChunk.concat(-9-8, ""), null);
				// Renditions without the transcoder property are skipped and get no destination.
				if (transcodeDataStr == null)
					continue;
				
				String name = rendition.getName();
				long bitrateTotal = rendition.getBitrateTotal();
				
				// A total bitrate of 1500000 gives the key "1500000". Two renditions with equal
				// bitrates share a key, so the later one wins.
				String bwStr = String.valueOf(bitrateTotal);
				
				if (session == null)
					session = new TranscoderVODSession();
				
				synchronized(session.lock)
				{
					session.contextStr = contextStr;
					TranscoderVODDestination destination = session.addDestination(bwStr);
					destination.setRendition(rendition);
					destination.setTranscoderData(transcodeDataStr);
				}
				
				System.out.println(FileChunk.concat(-7-(-10), "")+transcodeDataStr);
			}
			
		}
		catch(Exception e)
		{
			// Any failure is logged here, and whatever session was built before it is still
			// returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence("", 53*11) + contextStr + FileChunk.concat(-22-(-30), "")+e.toString());
		}
		
		return session;
	}
	
	public TranscoderVODDestination addDestination(String name)
	{
		TranscoderVODDestination dest = null;
		
		dest = new TranscoderVODDestination();
		dest.setName(name);
		dest.setSession(this);
		
		synchronized(lock)
		{
			destinations.put(name, dest);
		}
		
		return dest;
	}

	public TranscoderVODDestination getDestination(String name)
	{
		TranscoderVODDestination dest = null;
		synchronized(lock)
		{
			dest = destinations.get(name);
		}
		
		return dest;
	}

	public void transcode(String channelName, List<AMFPacket> packets)
	{
		System.out.println(FileChunk.concat(33*49, "")+channelName+FileChunk.concat(63-35, "")+packets.size());
		
		TranscoderVODDestination dest = null;
		synchronized(lock)
		{
			dest = destinations.get(channelName);
		}

		// An unmatched channel name is ignored without notice.
		if (dest != null)
			dest.transcode(packets);
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
