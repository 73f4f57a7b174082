package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Aligns each store by one offset: its first chunk starts the playlist at its own dvr time.
 */
public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private IDvrMbrPlaylistAlignment playlistAlignment;

	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
	}

	public void createAlignment()
	{
		int manifestType = playlistAlignment.getAlignmentType();
		for (Long bitRate : playlistAlignment.getBitRates())
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store == null ? null : store.getManifest();
			// Stores with no manifest, or with no entries, are left out of the alignment.
			if (manifest == null)
				continue;
			DvrManifestEntry firstEntry = manifest.getFirstEntry(manifestType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestType);
			if (firstEntry == null || lastEntry == null)
				continue;
			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
			// Playlist index 0 maps to the store's first chunk index, with delta 0, so its dvr
			// times are used unchanged.
			entry.addSpan(0, firstEntry.getIndex(), firstEntry.getStartTimecode(), 0);
			// The next playlist index is the chunk count. For example, first index 5 and last 14
			// give 10, covering playlist indexes 0 to 9.
			entry.markLastAlignment(lastEntry.getIndex() - firstEntry.getIndex() + 1, lastEntry.getStopTimecode());
			playlistAlignment.add(entry);
		}
	}

	public void updateAlignment()
	{
		// Runs the full creation again rather than extending the earlier result.
		createAlignment();
	}
}
