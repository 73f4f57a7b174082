package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.impl.io.DvrDefaultChunkReader;
import com.lanteza.wms.dvr.impl.io.DvrDefaultChunkWriter;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.DvrChunkReaderFactory;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrChunkWriterFactory;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrStoreTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void chunkIsWrittenToTheStoreAndReadBack() throws Exception
	{
		DvrDefaultFileSystem fileSystem = new DvrDefaultFileSystem();
		fileSystem.init(null, folder.getRoot().getPath(), "live/myStream");
		assertTrue(fileSystem.createFileSystem());
		assertTrue(fileSystem.createContainer("0000"));

		byte[] bytes = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
		IDvrChunkWriter writer = DvrChunkWriterFactory.createInstance(null, null, DvrDefaultChunkWriter.class.getName(), fileSystem, "0000/v_0");
		writer.open();
		writer.write(bytes, 0, bytes.length);
		writer.close();
		assertEquals(bytes.length, fileSystem.getSize("0000/v_0"));

		IDvrChunkReader reader = DvrChunkReaderFactory.createInstance(null, null, DvrDefaultChunkReader.class.getName(), fileSystem, "0000/v_0");
		assertArrayEquals(bytes, DvrChunkReaderUtils.readChunkFile(reader));
	}

	@Test
	public void manifestReadsBackFromItsSerializedForm()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 5000, 100000, new TimeMapRecord(0, 5000, 100000)));
		entries.add(new DvrManifestChunkEntry(9, 0, 0, 2000, 5000, 100000, new DvrChunkArtifact("0000", "v_0", 100)));
		entries.add(new DvrManifestChunkEntry(9, 1, 2000, 4000, 7000, 102000, new DvrChunkArtifact("0000", "v_1", 100)));
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(entries);

		DvrInternalManifest reloaded = new DvrInternalManifest();
		reloaded.deserialize(manifest.serialize(false));

		assertEquals(2, reloaded.getRecordedEntries(9).size());
		assertEquals(2000, reloaded.getRecordedEntryByIndex(9, 1).getStartTimecode());
		assertEquals(1, reloaded.getTimeMap().getRecordedEntries().size());
	}

	@Test
	public void packetTimeRequestIsMappedThroughTheTimeMap()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 5000, 100000, new TimeMapRecord(0, 5000, 100000)));
		// the stream was interrupted: packet time jumped ahead to 20000 at dvr time 10000
		entries.add(new DvrManifestTimeMapEntry(1, 5, 10000, 20000, 110000, new TimeMapRecord(10000, 20000, 110000)));
		manifest.addToManifest(entries);

		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		request.setPlaylistStart(8000);
		assertEquals(3000, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request).getPlaylistStart());

		request.setPlaylistStart(17000);
		assertNull(DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request));
		request.setPlaylistStart(21000);
		assertEquals(11000, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request).getPlaylistStart());

		request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		request.setPlaylistStart(90000);
		assertNull(DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request));
		request.setPlaylistStart(111000);
		assertEquals(11000, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request).getPlaylistStart());
	}

	// the entries inside the history window stay, however often the same index is purged
	@Test
	public void purgeKeepsTheHistoryWindow()
	{
		DvrChannelManifest manifest = new DvrChannelManifest(9, false, 2, 2);
		for (int i = 0; i < 8; i++)
			manifest.addToManifest(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, 5000 + i * 2000, 100000 + i * 2000, new DvrChunkArtifact("0000", "v_" + i, 100)));
		assertEquals(4, manifest.purge(5).size());
		assertEquals(0, manifest.purge(5).size());
		assertEquals(4, manifest.getRecordedEntryByIndex(4).getIndex());
	}

	@Test
	public void rangesThatDoNotOverlapHaveAnEmptyIntersection()
	{
		assertTrue(IndexRange.intersection(new IndexRange(0, 2), new IndexRange(5, 7)).isEmpty());
		assertEquals(5, IndexRange.intersection(new IndexRange(0, 5), new IndexRange(5, 7)).getEndIndex());
	}
}
