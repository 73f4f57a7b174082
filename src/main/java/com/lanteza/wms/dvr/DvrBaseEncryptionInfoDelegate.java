package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Default encryption delegate: hands out the encryption info that was stored with the chunk.
 */
public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * Finds the chunk by the entry's type and index; chunkIndex and appContext are unused here. A
	 * missing store, entry, chunk or holder, or a store without encryption, gives null.
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		if (store == null || entry == null || !store.hasEncryption())
			return null;
		DvrChunk chunk = store.getDvrChunkByIndex(entry.getType(), entry.getIndex());
		if (chunk == null || chunk.getEncryptionHolder() == null)
			return null;
		return chunk.getEncryptionHolder().getEncryption(encryptionType);
	}
}
