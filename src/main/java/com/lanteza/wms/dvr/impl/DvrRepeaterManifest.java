package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * In-memory manifest of a repeater (edge) store, filled from the origin's manifest entries.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	/**
	 * Adds nothing to DvrManifestBase; nothing is persisted.
	 */
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super(store);
	}
}
