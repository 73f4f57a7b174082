package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The committed fragments of one track of a live Smooth Streaming packetizer, ordered by start time.
 * Times are in the 100ns units of the manifest; target durations are in milliseconds.
 */
public class SmoothStreamingFragments
{
	private int type = 0;
	/**
	 * Every access to fragments synchronizes on this object. getLock hands it out so that callers
	 * can run several calls under one hold.
	 */
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private int smoothBufferTargetDuration = 0;
	private int smoothManifestTargetDuration = 0;
	private int smoothBufferMinFragmentCount = 0;
	private int smoothManifestMinFragmentCount = 0;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			fragments.put(Long.valueOf(startTimecode), fragment);
		}
	}

	public void trim(long trimTimecode)
	{
		synchronized(lock)
		{
			// The longer of the two target windows applies, converted from milliseconds to 100ns
			// units. For example, trimTimecode 600,000,000 with targets of 30000 and 20000 ms
			// gives a windowStart of 300,000,000.
			long windowStart = trimTimecode - (Math.max(smoothBufferTargetDuration, smoothManifestTargetDuration) * 10000L);
			// At least one fragment always stays, even when both minimum counts are 0.
			int minCount = Math.max(1, Math.max(smoothBufferMinFragmentCount, smoothManifestMinFragmentCount));
			// Fragments are removed from the oldest end only. The loop stops at minCount
			// fragments, or at the first fragment that starts at or after windowStart.
			while(fragments.size() > minCount && fragments.firstKey().longValue() < windowStart)
			{
				Long removed = fragments.firstKey();
				fragments.remove(removed);
				WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).debug("SmoothStreamingFragments.trim[" + contextStr + "][" + type + "]: " + removed);
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getDuration()
	{
		long duration = 0;
		synchronized(lock)
		{
			// Only fragment durations are summed, so gaps between fragments are not counted. The
			// result is 0 when there are no fragments.
			for(SmoothStreamingFragment fragment : fragments.values())
				duration += fragment.getDuration();
		}
		return duration;
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			// Returns -1 when no fragment is held.
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			// The media info comes from the newest fragment only.
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoVideo();
		}
	}

	/**
	 * Returns {first start, last stop, duration of the last minFragmentCount fragments}, or null when empty.
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			SmoothStreamingFragment last = fragments.lastEntry().getValue();
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			// This picks the first of the last minFragmentCount fragments; a count below 1 counts
			// as 1. With 5 fragments and a count of 3, it picks index 2.
			SmoothStreamingFragment minFirst = list.get(Math.max(0, list.size() - Math.max(1, minFragmentCount)));
			// The third value runs from that fragment's start to the last stop, so any gaps inside
			// that span are included.
			return new long[]{fragments.firstKey().longValue(), last.getStopTimecode(), last.getStopTimecode() - minFirst.getStartTimecode()};
		}
	}

	/**
	 * Returns {start, stop} of each fragment that starts inside the window, and at least the last minFragmentCount fragments.
	 */
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minFragmentCount)
	{
		List<long[]> result = new ArrayList<long[]>();
		synchronized(lock)
		{
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			// A minFragmentCount of 0 or less forces nothing, so only the window decides. A count
			// above the list size keeps every fragment.
			int minIndex = Math.max(0, list.size() - minFragmentCount);
			for(int i = 0; i < list.size(); i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				// Both ends of the window are inclusive.
				if (i >= minIndex || (fragment.getStartTimecode() >= startTimecode && fragment.getStartTimecode() <= stopTimecode))
					result.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
		}
		return result;
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean exactMatch)
	{
		return getFragmentBytes(timecode, exactMatch, 0);
	}

	/**
	 * Returns the fragment that starts at timecode; toleranceMillis widens the match to a start that close to it,
	 * and without exactMatch the fragment that holds timecode is returned.
	 */
	public PacketFragmentList getFragmentBytes(long timecode, boolean exactMatch, int toleranceMillis)
	{
		synchronized(lock)
		{
			SmoothStreamingFragment fragment = fragments.get(Long.valueOf(timecode));
			if (fragment == null && toleranceMillis > 0)
			{
				// Converts milliseconds to 100ns units; 40 ms becomes 400,000.
				long tolerance = toleranceMillis * 10000L;
				// The upper bound of subMap is exclusive. The +1 lets a start lying exactly
				// tolerance after timecode still match.
				SortedMap<Long, SmoothStreamingFragment> near = fragments.subMap(Long.valueOf(timecode - tolerance), Long.valueOf(timecode + tolerance + 1));
				long best = Long.MAX_VALUE;
				for(Map.Entry<Long, SmoothStreamingFragment> entry : near.entrySet())
				{
					long diff = Math.abs(entry.getKey().longValue() - timecode);
					// The comparison is strict and entries come in ascending order, so on a tie
					// the earlier start wins.
					if (diff < best)
					{
						best = diff;
						fragment = entry.getValue();
					}
				}
			}
			if (fragment == null && !exactMatch)
			{
				Map.Entry<Long, SmoothStreamingFragment> entry = fragments.floorEntry(Long.valueOf(timecode));
				// A match is returned only when timecode falls before that fragment's stop. A
				// fragment that ended at or before timecode gives null.
				if (entry != null && timecode < entry.getValue().getStopTimecode())
					fragment = entry.getValue();
			}
			return fragment == null ? null : fragment.getFragmentList();
		}
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
