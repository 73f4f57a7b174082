package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Manifest channel of the time map entries (type 998). Each record maps a time reset:
 * from its dvr time on, the other time bases advance at the same rate as dvr time.
 */
public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	public DvrTimeMap()
	{
		super(998, false, Integer.MAX_VALUE / 2, 0);
	}

	/**
	 * Start of a record in the given time base; DVR_TIME falls to dvrTime.
	 */
	private static long timeOf(TimeMapRecord record, IDvrConstants.DvrTimeScale timeScale)
	{
		switch (timeScale)
		{
			case PACKET_TIME:
				return record.packetTimecode;
			case UTC_TIME:
				return record.utcTimecode;
			default:
				return record.dvrTime;
		}
	}

	/**
	 * Returns the time map record whose span holds the given time, or null.
	 */
	protected TimeMapRecord findRecord(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		List<DvrManifestEntry> entries = getRecordedEntries();
		// Newest first, so the first record starting at or before the time is the one that
		// applies.
		for (int i = entries.size() - 1; i >= 0; i--)
		{
			TimeMapRecord record = ((DvrManifestTimeMapEntry)entries.get(i)).getTimeMapping();
			if (record == null)
				continue;
			long start = timeOf(record, timeScale);
			if (time < start)
				continue;
			// The newest record is open-ended. In dvr time no span check is needed, because a
			// later record starting at or before the time would have been returned first.
			if (i == entries.size() - 1 || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
				return record;
			TimeMapRecord next = ((DvrManifestTimeMapEntry)entries.get(i + 1)).getTimeMapping();
			// In other scales a span is as long as its dvr span. Example: dvr 1000 at packet
			// 50000, next at dvr 4000, so packets 50000 to 52999 match. A gap gives null, not an
			// older record.
			if (next == null || time < start + (next.dvrTime - record.dvrTime))
				return record;
			return null;
		}
		return null;
	}

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		return findRecord(time, timeScale) != null;
	}

	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		TimeMapRecord record = findRecord(time, timeScale);
		if (record == null)
			return -1;
		// The offset carries over: packet 50500 gives dvr 1500.
		return record.dvrTime + (time - timeOf(record, timeScale));
	}
}
