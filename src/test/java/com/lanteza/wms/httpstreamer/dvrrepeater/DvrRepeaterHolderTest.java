package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrRepeaterHolderTest
{
	@Test
	public void manifestEntriesReachTheEdge()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestChunkEntry(8, 0, 0, 2000, 0, 100000, new DvrChunkArtifact("0000", "a_0", 50)));
		entries.add(new DvrManifestChunkEntry(8, 1, 2000, 4000, 2000, 102000, new DvrChunkArtifact("0000", "a_1", 50)));
		DvrRepeaterHolder origin = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 7, "myStream_0", entries);
		DvrRepeaterHolderSerialized sent = origin.serialize(null);

		DvrRepeaterHolder edge = DvrRepeaterHolder.deserialize(sent.getHeader(), sent.getHoffset(), sent.getHlen(), null);
		assertEquals(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, edge.getRepeaterType());
		assertEquals(7, edge.getSequence());
		assertEquals("myStream_0", edge.getVersionedStreamName());
		assertEquals(2, edge.getManifestEntries().size());
		assertEquals(4000, edge.getManifestEntries().get(1).getStopTimecode());
	}

	@Test
	public void manifestEntriesOverSixtyFourKilobytesReachTheEdge()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestOnMetadataEntry(0, 0, 0, 100000, new DvrChunkArtifact("0000", "m_0", 70000), new byte[70000]));
		DvrRepeaterHolderSerialized sent = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 7, "myStream_0", entries).serialize(null);

		DvrRepeaterHolder edge = DvrRepeaterHolder.deserialize(sent.getHeader(), sent.getHoffset(), sent.getHlen(), null);
		assertEquals(70000, ((DvrManifestOnMetadataEntry)edge.getManifestEntries().get(0)).getData().length);
	}
}
