/*
 * Holds the main manifest file name and builds a container's manifest name by placing the
 * container name between a fixed prefix and a fixed suffix.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> loggerClass = DvrManifestUtils.class;

	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";
	

	public static String createContainerManifestName(String containerName)
	{
		return FileChunk.concat(-48 - -44, "") + containerName + Base64.subSequence("", 160 / 34);
	}
}
