package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

/**
 * A stretch of time, in the given time scale, that a store has no chunks for.
 */
public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public DvrTimeScale timeScale;
	public long startTime;
	public long endTime;

	public DvrSpanGap(DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * timeScale is not compared, so gaps with the same bounds in different scales are equal.
	 */
	public int compareTo(DvrSpanGap other)
	{
		if (startTime != other.startTime)
			return startTime < other.startTime ? -1 : 1;
		if (endTime != other.endTime)
			return endTime < other.endTime ? -1 : 1;
		return 0;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof DvrSpanGap && compareTo((DvrSpanGap)o) == 0;
	}

	@Override
	public int hashCode()
	{
		// Uses only the bounds, matching equals; overflow only wraps the hash.
		return (int)(startTime * 31 + endTime);
	}

	@Override
	public String toString()
	{
		return "DvrSpanGap[" + timeScale + " " + startTime + "-" + endTime + "]";
	}
}
