package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public int getMinimumGapSize();
	public WMSProperties getProperties();
	/**
	 * Keys for getStore; the simple resolver skips a bit rate whose store is null.
	 */
	public Set<Long> getBitRates();
	public IDvrStreamStore getStore(Long bitRate);
	/**
	 * Passed as the type argument of the store's and manifest's entry lookups.
	 */
	public int getAlignmentType();
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public Set<Long> getLowerBitRates(Long bitRate);
	public Set<Long> getHigherBitRates(Long bitRate);
	public IDvrConstants.DvrTimeScale getTimeScale();
	public void add(DvrPlaylistAlignmentEntry alignment);
	public DvrPlaylistAlignmentEntry get(String streamName);
	public String getId();
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long i);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long i);
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long i);
}
