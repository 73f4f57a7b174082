package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used chunks of a store in memory.
 */
public class DvrChunkMemoryCache implements IDvrChunkMemoryCache
{
	public static final int MAX_CHUNKS = 32;

	/**
	 * Access order plus removeEldestEntry makes this least-recently-used with at most MAX_CHUNKS.
	 * get also reorders entries, so reads need the lock too.
	 */
	private Map<String, DvrChunk> chunks = new LinkedHashMap<String, DvrChunk>(16, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<String, DvrChunk> eldest)
		{
			return size() > MAX_CHUNKS;
		}
	};

	public void init(IDvrStreamStore store)
	{
	}

	private static String keyOf(DvrManifestChunkEntry entry)
	{
		// Type plus index, e.g. "1:7", keeps equal indexes of different channels apart.
		return entry.getType() + ":" + entry.getIndex();
	}

	public synchronized void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		chunks.put(keyOf(entry), chunk);
	}

	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry)
	{
		return chunks.get(keyOf(entry));
	}
}
