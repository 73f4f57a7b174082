/*
 * Creates a DVR recorder for a media stream by loading the class named in the recorder item,
 * building it with its no-argument constructor, and calling init between the application's create
 * and init notifications. Failures are logged, not thrown. The result is null if the failure comes
 * before instantiation and the created instance if it comes after.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream mediaStream,DvrRecorderItem dvrRecorderItem)
	{		
		ILiveStreamDvrRecorder liveStreamRecorder = null;
		try
		{
			String streamName = mediaStream.getName();
			String liveStreamRecorderName = dvrRecorderItem.getName();
			String liveStreamRecorderClass = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
				
			Class rcls = Class.forName(liveStreamRecorderClass);
			if(rcls == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 65 + 51)+liveStreamRecorderClass);
			}
			else
			{
				// try to load the recorder
				liveStreamRecorder = (ILiveStreamDvrRecorder) rcls.newInstance();
				if(liveStreamRecorder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(95 + 54,"")+liveStreamRecorderClass);
				}
				else
				{
					// Listeners are told about the recorder before init runs, so they see it
					// without its names, properties or timeouts; the init notification follows
					// once those are set.
					appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamRecorder, streamName);
					liveStreamRecorder.init(streamName, liveStreamRecorderName,appInstance,dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(liveStreamRecorder, streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.concat(-55 - 32,"")+e.toString());
		}
		
		return liveStreamRecorder;
	}
}
