package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * True when the store's packet time never went back at a time reset, so that
	 * packet time can align it with other stores.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		if (store == null || store.getManifest() == null || store.getManifest().getTimeMap() == null)
			return false;
		// Every recorded entry must be a DvrManifestTimeMapEntry, or the cast throws
		// ClassCastException.
		List<DvrManifestEntry> entries = store.getManifest().getTimeMap().getRecordedEntries();
		long lastPacketTime = Long.MIN_VALUE;
		for (DvrManifestEntry entry : entries)
		{
			TimeMapRecord record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
			// Entries without a mapping neither pass nor fail the check.
			if (record == null)
				continue;
			// Equal packet times still count as increasing; only a strict drop fails.
			if (record.packetTimecode < lastPacketTime)
				return false;
			lastPacketTime = record.packetTimecode;
		}
		return true;
	}

	/**
	 * Falls back to UTC_TIME as soon as one store fails, including a null store or one without a
	 * time map. An empty list gives PACKET_TIME.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		for (IDvrStreamStore store : stores)
		{
			if (!arePacketTimesIncreasing(store))
				return IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
