package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps the playlist indexes and times of one store of an aligned group to the store's own
 * chunk indexes, or to chunks of another store where this one has a gap.
 */
public class DvrPlaylistAlignmentEntry
{
	/**
	 * One run of the playlist, starting at playlistIndex. storeIndex is the chunk index at that
	 * start, which belongs to the alternate store when altEntry is set. delta is subtracted from a
	 * playlist dvr time to get this store's own time.
	 */
	public static class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;

		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			return "AlignerItem[playlistIndex:" + playlistIndex + " storeIndex:" + storeIndex + " dvrStart:" + dvrStart + " delta:" + delta + " alt:" + altEntry + "]";
		}
	}

	private IDvrMbrPlaylistAlignment playlistAlignment;
	private IDvrStreamStore store;
	private Long bitRate;
	/**
	 * Both maps are keyed by the start of each run, and lookups take the floor entry. An item
	 * therefore covers everything up to the next item's key, and a new item with the same key
	 * replaces the old one.
	 */
	private TreeMap<Long, AlignerItem> itemsByIndex = new TreeMap<Long, AlignerItem>();
	private TreeMap<Long, AlignerItem> itemsByTime = new TreeMap<Long, AlignerItem>();
	private int nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	/**
	 * Stays -1 until markLastAlignment finds a run of this store's own chunks before the given
	 * index.
	 */
	private int lastAlignmentStoreIndex = -1;
	private long lastAlignmentStoreTime = 0;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore store, Long bitRate)
	{
		this.playlistAlignment = playlistAlignment;
		this.store = store;
		this.bitRate = bitRate;
	}

	private void addItem(AlignerItem item)
	{
		itemsByIndex.put(item.playlistIndex, item);
		itemsByTime.put(item.dvrStart, item);
	}

	public void addSpan(int playlistIndex, long storeIndex, long playlistDvrTime, long delta)
	{
		addItem(new AlignerItem(playlistIndex, storeIndex, playlistDvrTime, delta, null));
	}

	public void addGaps(int playlistIndex, DvrMbrAlternateEntry alternateEntry, int chunkIndex, long playlistDvrTime, long delta)
	{
		addItem(new AlignerItem(playlistIndex, chunkIndex, playlistDvrTime, delta, alternateEntry));
	}

	public void markLastAlignment(int playlistIndex, long playlistDvrTime)
	{
		this.nextPlaylistIndex = playlistIndex;
		this.nextPlaylistDvrTime = playlistDvrTime;
		Map.Entry<Long, AlignerItem> last = itemsByIndex.lowerEntry(Long.valueOf(playlistIndex));
		if (last != null && last.getValue().altEntry == null)
			lastAlignmentStoreIndex = (int)(last.getValue().storeIndex + (playlistIndex - 1 - last.getKey().longValue()));
		// Snapshot of the store's last stop time; this is the baseline for
		// getDeltaSinceLastAlignment.
		lastAlignmentStoreTime = lastStoreTime(playlistAlignment.getAlignmentType());
	}

	private long lastStoreTime(int alignmentType)
	{
		DvrManifestEntry lastEntry = store.getManifest() == null ? null : store.getManifest().getLastRecordedEntry(alignmentType);
		// Returns 0 when there is no manifest or no recorded entry.
		return lastEntry == null ? 0 : lastEntry.getStopTimecode();
	}

	/**
	 * Returns how much this store has recorded since the last alignment.
	 */
	public long getDeltaSinceLastAlignment(int alignmentType)
	{
		return lastStoreTime(alignmentType) - lastAlignmentStoreTime;
	}

	private AlignerItem itemForIndex(long playlistIndex)
	{
		Map.Entry<Long, AlignerItem> entry = itemsByIndex.floorEntry(Long.valueOf(playlistIndex));
		return entry == null ? null : entry.getValue();
	}

	private AlignerItem itemForTime(long dvrTime)
	{
		Map.Entry<Long, AlignerItem> entry = itemsByTime.floorEntry(Long.valueOf(dvrTime));
		return entry == null ? null : entry.getValue();
	}

	public boolean hasAlternative(long playlistIndex)
	{
		AlignerItem item = itemForIndex(playlistIndex);
		// True both before the first run and inside an alternate run.
		return item == null || item.altEntry != null;
	}

	public boolean hasAlternativeByTime(long dvrTime)
	{
		AlignerItem item = itemForTime(dvrTime);
		return item == null || item.altEntry != null;
	}

	public boolean hasEntry(long playlistIndex)
	{
		long storeIndex = getStoreIndex(playlistIndex);
		// -1 covers both positions before the first run and alternate runs. The cast assumes the
		// store index fits in an int.
		return storeIndex >= 0 && store.getRecordedEntryByIndex(playlistAlignment.getAlignmentType(), (int)storeIndex) != null;
	}

	public boolean hasEntryByTime(long dvrTime)
	{
		AlignerItem item = itemForTime(dvrTime);
		return item != null && item.altEntry == null && store.getRecordedEntryByTime(playlistAlignment.getAlignmentType(), getStoreAdjustedTime(dvrTime)) != null;
	}

	public long getStoreIndex(long playlistIndex)
	{
		AlignerItem item = itemForIndex(playlistIndex);
		if (item == null || item.altEntry != null)
			return -1;
		// For example, a run at playlist 3 and store 20 maps playlist 7 to 24. There is no upper
		// bound; hasEntry is what checks that the store really has that chunk.
		return item.storeIndex + (playlistIndex - item.playlistIndex);
	}

	public long getStoreDelta(long playlistIndex)
	{
		AlignerItem item = itemForIndex(playlistIndex);
		// Gives the delta of an alternate run too, and 0 before the first run.
		return item == null ? 0 : item.delta;
	}

	public long getStoreAdjustedTime(long dvrTime)
	{
		AlignerItem item = itemForTime(dvrTime);
		// Before the first run the time passes through unchanged.
		return item == null ? dvrTime : dvrTime - item.delta;
	}

	/**
	 * Linear scan that keeps the last own run, in playlist order, whose store index is at or below
	 * storeIndex. This assumes store indexes rise with playlist indexes; it returns -1 if there is
	 * no such run.
	 */
	public long getPlaylistIndex(long storeIndex)
	{
		AlignerItem found = null;
		for (AlignerItem item : itemsByIndex.values())
		{
			if (item.altEntry == null && item.storeIndex <= storeIndex)
				found = item;
		}
		if (found == null)
			return -1;
		return found.playlistIndex + (storeIndex - found.storeIndex);
	}

	public List<AlignerItem> getStoreItems()
	{
		// A new list in playlist-index order, but the items themselves are shared and mutable.
		return new ArrayList<AlignerItem>(itemsByIndex.values());
	}

	public int getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	public long getLastPlaylistIndex()
	{
		// -1 while nothing has been aligned.
		return nextPlaylistIndex - 1;
	}

	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public String getStreamName()
	{
		return store.getStreamName();
	}

	public Long getBitRate()
	{
		return bitRate;
	}

	@Override
	public String toString()
	{
		return "DvrPlaylistAlignmentEntry[" + getStreamName() + " bitrate:" + bitRate + " next:" + nextPlaylistIndex + "/" + nextPlaylistDvrTime + " items:" + itemsByIndex.values() + "]";
	}
}
