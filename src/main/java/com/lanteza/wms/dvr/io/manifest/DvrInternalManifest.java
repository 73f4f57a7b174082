package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * Manifest that belongs to no store: used to read back a persisted manifest or a repeated one.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	/**
	 * Takes no store; all state starts from the base manifest.
	 */
	public DvrInternalManifest()
	{
		super();
	}
}
