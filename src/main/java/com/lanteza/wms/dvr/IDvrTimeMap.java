package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean includeExactTime);
	public DvrManifestEntry getLastRecordedEntry();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int start, int end);
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);
	/**
	 * Returns -1 when the time lies in no record, as DvrTimeMap does.
	 */
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
}
