package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	private List<MediaCasterStreamItem> lockedStreams = new ArrayList<MediaCasterStreamItem>();
	private List<String> lockedNames = new ArrayList<String>();

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String streamPacketizer, String streamRepeater, String streamType)
	{
		for(String streamName : streamNames)
			lockRepeaterStreams(streamName, appInstance, streamPacketizer, streamRepeater, streamType);
	}

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String streamPacketizer, String streamRepeater, String streamType)
	{
		if (appInstance == null || streamName == null)
			return;
		synchronized(lockedStreams)
		{
			// Each name is acquired at most once per lock object, so repeated calls take no extra
			// holds.
			if (lockedNames.contains(streamName))
				return;
			try
			{
				MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().acquire(streamName, streamPacketizer, streamRepeater, streamType);
				// A null result, or an exception (which is logged and swallowed), leaves the name
				// unrecorded, so a later call tries again.
				if (mediaCasterStreamItem != null)
				{
					lockedStreams.add(mediaCasterStreamItem);
					lockedNames.add(streamName);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams[" + streamName + "]: " + e.toString());
			}
		}
	}

	/**
	 * Releases every held stream and forgets the names. With a null application the lists are
	 * cleared without releasing anything.
	 */
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(lockedStreams)
		{
			if (appInstance != null)
			{
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				for(MediaCasterStreamItem mediaCasterStreamItem : lockedStreams)
					mediaCasterStreams.release(mediaCasterStreamItem);
			}
			lockedStreams.clear();
			lockedNames.clear();
		}
	}
}
