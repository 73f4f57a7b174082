package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The repeater items of one track (8 audio, 9 video) of a live Smooth Streaming packetizer, numbered in order.
 */
public class SmoothStreamingRepeaterList
{
	/**
	 * The lock comes from the caller, so this list can share a monitor with other state of the
	 * track.
	 */
	private Object lock = null;
	private int type = 0;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder)
	{
		synchronized(lock)
		{
			repeaterHolder.setType(type);
			// Sequences start at 0 and rise by one per item, so getRepeaterLastSeqence gives -1
			// while the list is empty.
			repeaterHolder.setSequence(nextSequence++);
			items.add(repeaterHolder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return nextSequence - 1;
		}
	}

	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> repeaterList, long lastSequenceNumber)
	{
		synchronized(lock)
		{
			for(SmoothStreamingRepeaterHolder item : items)
			{
				// lastSequenceNumber itself is included. Items come out in the order they were
				// added.
				if (item.getSequence() >= lastSequenceNumber)
					repeaterList.add(item);
			}
		}
	}

	/**
	 * Drops whole fragments from the front while more than minFragmentCount remain and they start before
	 * targetDuration (milliseconds) ahead of lastStartTimecode.
	 */
	public void trim(int minFragmentCount, int targetDuration, long lastStartTimecode)
	{
		synchronized(lock)
		{
			// Converts milliseconds to 100ns units, matching the item start times.
			long windowStart = lastStartTimecode - (targetDuration * 10000L);
			while(true)
			{
				int fragmentCount = 0;
				int firstEnd = -1;
				for(int i = 0; i < items.size(); i++)
				{
					// Each REPEATER_END item closes one fragment. The first one closes the oldest
					// fragment.
					if (items.get(i).getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_END)
					{
						fragmentCount++;
						if (firstEnd < 0)
							firstEnd = i;
					}
				}
				// Stops when no fragment is complete, when only minFragmentCount fragments remain,
				// or when the oldest fragment starts inside the window.
				if (firstEnd < 0 || fragmentCount <= minFragmentCount || items.get(firstEnd).getStartTime() >= windowStart)
					break;
				// Removes everything up to and including the first END, then counts again.
				items.subList(0, firstEnd + 1).clear();
			}
		}
	}
}
