package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	/**
	 * Creates and initializes a transcoder for the stream. On any failure it logs the error and
	 * returns null.
	 */
	public static ILiveStreamTranscoder createInstance(IMediaStream mediaStream, LiveStreamTranscoderItem transcoderItem)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		try
		{
			String streamName = mediaStream.getName();
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

			// The configured class must have a public no-argument constructor and implement
			// ILiveStreamTranscoder; otherwise the exception is caught below.
			liveStreamTranscoder = (ILiveStreamTranscoder)Class.forName(transcoderItem.getBaseClass()).newInstance();
			// Listeners hear of the transcoder before init runs, and of its init afterwards.
			appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, mediaStream);
			liveStreamTranscoder.init(streamName, mediaStream, transcoderItem.getName(), appInstance, transcoderItem);
			appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, mediaStream);
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance: " + transcoderItem.getBaseClass() + ": " + e.toString());
			liveStreamTranscoder = null;
		}
		return liveStreamTranscoder;
	}
}
