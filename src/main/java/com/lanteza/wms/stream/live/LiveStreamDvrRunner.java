package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the packets of a live stream, in order and on the handler thread pool, to the DVR recorders of the stream.
 */
public class LiveStreamDvrRunner extends LiveStreamPacketizerRunner
{
	private Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map liveStreamDvrs)
	{
		// Copies the caller's map (raw type, unchecked), so later changes to that map do not reach
		// this runner.
		this.liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>(liveStreamDvrs);
	}

	/**
	 * Hands one queued packet (null: a stream reset) to each recorder.
	 */
	protected void handleQueued(AMFPacket packet)
	{
		for (Map.Entry<String, ILiveStreamDvrRecorder> entry : liveStreamDvrs.entrySet())
		{
			ILiveStreamDvrRecorder recorder = entry.getValue();
			try
			{
				if (packet == null)
				{
					// A reset goes only to recorders that have already started; the others get
					// startStream with their first real packet.
					if (startedNames.contains(entry.getKey()))
						recorder.resetStream(stream);
					continue;
				}
				// Set.add returns true only the first time, so startStream runs once, before that
				// recorder's first packet.
				if (startedNames.add(entry.getKey()))
					recorder.startStream(stream);
				recorder.handlePacket(stream, packet);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.run[" + entry.getKey() + "]: " + e.toString());
			}
		}
	}
}
