package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hands the packets of a live stream, in order and on the handler thread pool, to the live stream packetizers named for it.
 */
public class LiveStreamPacketizerRunner implements Runnable
{
	private ThreadPool threadPool = null;
	protected IMediaStream stream = null;
	private List<String> packetizerNames = new ArrayList<String>();
	protected Set<String> startedNames = new HashSet<String>();
	private List<AMFPacket> packetQueue = new ArrayList<AMFPacket>();
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamPacketizers(Map liveStreamPacketizers)
	{
		// startedNames is not cleared, so a name that returns is not started again.
		packetizerNames.clear();
		packetizerNames.addAll(liveStreamPacketizers.keySet());
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(packet);
	}

	/**
	 * Queues a stream reset (a null packet): each packetizer starts the stream again.
	 */
	public void resetTimecodes()
	{
		// A null packet in the queue means reset, not data; it is handled in order with the real
		// packets.
		queue(null);
	}

	private void queue(AMFPacket packet)
	{
		synchronized(lock)
		{
			packetQueue.add(packet);
			// scheduled keeps at most one run of this runner in the pool at a time, which keeps
			// packets in queue order.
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
				// Handles at most maxCycleCount (20) packets per run, then gives the pool thread
				// back.
				if (packetQueue.size() == 0 || cycle++ >= maxCycleCount)
				{
					// Cleared only under the lock and only when the queue is empty. A concurrent
					// queue call then either sees scheduled true, so its packet is picked up here,
					// or schedules a new run itself.
					scheduled = packetQueue.size() > 0;
					if (scheduled)
						threadPool.execute(this);
					return;
				}
				packet = packetQueue.remove(0);
			}
			// Runs outside the lock, so queue calls are not blocked while packetizers work.
			handleQueued(packet);
		}
	}

	/**
	 * Hands one queued packet (null: a stream reset) to each packetizer.
	 */
	protected void handleQueued(AMFPacket packet)
	{
		for (String name : packetizerNames)
		{
			try
			{
				// Looked up again for every packet. If the lookup returns null, the packet is
				// skipped for that name and the name is not marked started.
				ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, true);
				if (packetizer == null)
					continue;
				if (packet == null)
				{
					if (startedNames.contains(name))
						packetizer.resetStream(stream);
					continue;
				}
				// startStream runs once per name, before its first packet. After that, resets
				// reach it through the null packet.
				if (startedNames.add(name))
					packetizer.startStream(stream);
				packetizer.handlePacket(stream, packet);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run[" + name + "]: " + e.toString());
			}
		}
	}
}
