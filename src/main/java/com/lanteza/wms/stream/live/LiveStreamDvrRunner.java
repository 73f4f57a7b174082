package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hands the packets of a live stream, in order and on the handler thread pool, to the DVR recorders of the stream.
 */
public class LiveStreamDvrRunner implements Runnable
{
	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>();
	private Set<String> startedNames = new HashSet<String>();
	private List<AMFPacket> packetQueue = new ArrayList<AMFPacket>();
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamDvrs(Map liveStreamDvrs)
	{
		this.liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>(liveStreamDvrs);
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(packet);
	}

	/**
	 * Queues a stream reset (a null packet) for each recorder.
	 */
	public void resetTimecodes()
	{
		queue(null);
	}

	private void queue(AMFPacket packet)
	{
		synchronized(lock)
		{
			packetQueue.add(packet);
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void run()
	{
		int cycle = 0;
		while (true)
		{
			AMFPacket packet = null;
			synchronized(lock)
			{
				if (packetQueue.size() == 0 || cycle++ >= maxCycleCount)
				{
					scheduled = packetQueue.size() > 0;
					if (scheduled)
						threadPool.execute(this);
					return;
				}
				packet = packetQueue.remove(0);
			}

			for (Map.Entry<String, ILiveStreamDvrRecorder> entry : liveStreamDvrs.entrySet())
			{
				ILiveStreamDvrRecorder recorder = entry.getValue();
				try
				{
					if (packet == null)
					{
						if (startedNames.contains(entry.getKey()))
							recorder.resetStream(stream);
						continue;
					}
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
}
