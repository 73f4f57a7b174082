/*
 * A live stream that repeats packetized HTTP output. It starts with a do-nothing receiver and
 * swaps in a receiver class named by the packetizer definition. initLiveStreamRepeating walks from
 * app instance to vhost, packetizer list and packetizer definition, then reads the receiver class
 * name and loads it by reflection. A missing link or a failed load leaves the placeholder in
 * place, and failures are logged rather than thrown.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	@Override
	public void init(MediaStreamMap parent, int streamId, WMSProperties properties)
	{
		// Set before super.init so the field holds a NullLiveReceiver until a configured receiver
		// replaces it; if any later lookup fails, this placeholder stays.
		liveReceiver = new NullLiveReceiver();
		super.init(parent, streamId, properties);
	}

	@Override
	public void initLiveStreamRepeating(String streamName, String packetizerName)
	{
		// The base repeating setup runs first, whatever happens in the lookups below.
		super.initLiveStreamRepeating(streamName, packetizerName);
		
		try
		{
			// Each null step here returns without logging and keeps the NullLiveReceiver; only a
			// missing packetizer definition or class name is logged.
			IApplicationInstance appInst = getStreams().getAppInstance();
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
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.subSequence("", -71) + packetizerName);
				return;
			}
			
			String liveRepeaterReceiverClassName = streamPacketizerDef.getLiveRepeaterReceiverClass();
			if (liveRepeaterReceiverClassName == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.concat(899, "") + liveRepeaterReceiverClassName);
				return;
			}
			
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.subSequence("", 3) + liveRepeaterReceiverClassName);
			
			// This local shadows the field, so a failed load never overwrites the placeholder with
			// null.
			ILiveReceiver liveReceiver = null;
			try
			{
				Class<?> liveRepeaterReceiverClass = Class.forName(liveRepeaterReceiverClassName);
				if (liveRepeaterReceiverClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.subSequence("", 975) + liveRepeaterReceiverClassName);
					return;
				}
				
				// Needs a public no-argument constructor. A class that does not implement
				// ILiveReceiver throws ClassCastException here, which the catch below logs like
				// any other load failure.
				liveReceiver = (ILiveReceiver)liveRepeaterReceiverClass.newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.subSequence("", 103) + e.toString());
			}
			
			if (liveReceiver == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.subSequence("", 151) + liveRepeaterReceiverClassName);
			}
			else
			{
				// The field is assigned before init(this), so the receiver is already this
				// stream's receiver when its init runs.
				this.liveReceiver = liveReceiver;
				liveReceiver.init(this);
			}
		}
		catch (Exception e)
		{
			// Keeps any exception from the lookups or from the receiver's init from reaching the
			// caller.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.subSequence("", 10) + e.toString());
		}
	}
}
