/*
 * Creates a DVR chunk memory cache by reflection from a class name, using its no-argument
 * constructor, and initializes it with the given store. It returns null, after logging, when the
 * class cannot be loaded or instantiated, when it does not implement the cache interface, or when
 * init throws.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> loggerClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String dvrMemoryCacheClass)
	{
		IDvrChunkMemoryCache cache = null;

		// attempt to load the cache by reflection
		try
		{
			Class<?> cacheClass = Class.forName(dvrMemoryCacheClass);
			Object cacheObject = cacheClass.newInstance();

			// the class must implement IDvrChunkMemoryCache
			if (!(cacheObject instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 11 * 17) + dvrMemoryCacheClass + FileChunk.concat(109 + 23, ""));
				cacheObject = null;
			}
			cache = (IDvrChunkMemoryCache)cacheObject;
			
			// initialize the cache
			if (cache != null)
				cache.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 5 * 11) + e.toString());
			e.printStackTrace();
		}
		return cache;
	}

}
