package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

// the renditions of a multi-bitrate DVR recording are lined up in one playlist; a rendition's gap is filled with another's chunks
public class DvrMbrAlignmentTest
{
	// a store holding only its manifest, as a recording store holds it once chunks are stored
	private static DvrStreamStoreBase store(final String name)
	{
		DvrStreamStoreBase store = new DvrStreamStoreBase(new DvrLiveStreamManager(), name)
		{
			protected void initializeStorageSystem() {}
			protected void initPurgeController() {}
			public void createManifest() { manifest = new DvrInternalManifest(); }
			protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry) { return null; }
			protected void removeArtifacts(Collection<DvrManifestEntry> entries) {}
			public String getContextStr() { return name; }
		};
		store.createManifest();
		addChunks(store, 0, 2, true);
		return store;
	}

	// video chunks of 2 s, from index first up to last; packet time starts at 5000
	private static void addChunks(IDvrStreamStore store, int first, int last, boolean withTimeMap)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		if (withTimeMap)
			entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 5000, 100000, new TimeMapRecord(0, 5000, 100000)));
		for (int i = first; i < last; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, 5000 + i * 2000, 100000 + i * 2000, new DvrChunkArtifact("", "", 100)));
		store.addManifestEntries(entries);
	}

	// the higher rendition falls behind after the first alignment: the update fills its missing chunk with the lower one's
	@Test
	public void updateFillsAGapWithTheAlternateChunkAtItsPlaylistTime()
	{
		IDvrStreamStore low = store("gap_low");
		IDvrStreamStore high = store("gap_high");
		DvrMbrPlaylistAlignment alignment = (DvrMbrPlaylistAlignment)DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(null, Arrays.asList(1L, 2L), Arrays.asList(low, high));
		addChunks(low, 2, 4, false);
		addChunks(high, 2, 3, false);
		alignment.recalculateAlignment();

		DvrPlaylistAlignmentEntry entry = alignment.getAlignmentByBitrate(2L);
		assertTrue(entry.hasAlternative(3));
		// the low chunk 3 starts at 6000, the very playlist time it fills
		assertEquals(0, entry.getStoreDelta(3));
	}
}
