package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * Manifest of a recording store: each change is written through the manifest persister.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	private IDvrManifestPersister persister;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super(store);
		this.persister = persister;
	}

	@Override
	public void initialize()
	{
		// Base state is updated first so the persisted main manifest includes it.
		super.initialize();
		if (persister != null)
			persister.persistMainManifest();
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> diff)
	{
		super.addToManifest(diff);
		// A null or empty diff writes nothing; without a persister changes stay in memory only.
		if (persister != null && diff != null && !diff.isEmpty())
			persister.persistManifestRecord(diff);
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryGroup)
	{
		List<DvrManifestEntry> purged = super.purgeEntries(entryGroup);
		// A purge rewrites the whole main manifest, not a single record.
		if (persister != null)
			persister.persistMainManifest();
		return purged;
	}
}
