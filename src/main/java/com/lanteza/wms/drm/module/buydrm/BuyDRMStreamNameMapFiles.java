/*
 * Process-wide registry of BuyDRMStreamNameMapFile objects keyed by absolute path, plus the shared
 * name delimiter, which defaults to "=". Instance creation and map lookups both synchronize on the
 * same static lock.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BuyDRMStreamNameMapFiles
{

	private static BuyDRMStreamNameMapFiles instance = null;
	private static Object lock = new Object();

	/**
	 * Read by every BuyDRMStreamNameMapFile load, so setNameDelimeter only affects files loaded or
	 * reloaded afterwards.
	 */
	public static String nameDelimiter = "=";

	public static void setNameDelimeter(String nameDelimiter)
	{
		BuyDRMStreamNameMapFiles.nameDelimiter = nameDelimiter;
	}

	public static String getNameDelimeter()
	{
		return nameDelimiter;
	}

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
			{
				instance = new BuyDRMStreamNameMapFiles();
			}
			return instance;
		}
	}

	/**
	 * Returns null when the file does not exist. Otherwise the first call for a path builds, loads
	 * and caches the map file, and later calls return that same object, which reloads itself when
	 * the file changes.
	 */
	public BuyDRMStreamNameMapFile getMapFile(File mapFile)
	{
		synchronized (lock)
		{
			BuyDRMStreamNameMapFile streamNameMap = null;
			if (mapFile.exists())
			{
				String fileNameKey = mapFile.getAbsolutePath();
				streamNameMap = mapFiles.get(fileNameKey);
				if (streamNameMap == null)
				{
					streamNameMap = new BuyDRMStreamNameMapFile(mapFile);
					mapFiles.put(fileNameKey, streamNameMap);
				}
			}
			return streamNameMap;
		}
	}
}
