/*
 * Writes a DvrChunk's bytes to storage through a writer whose class is read from the store's
 * properties, with a built-in default. persistChunk always returns the chunk it was given, so the
 * result does not show whether anything was written; failures appear only in the log.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
		
	/**
	 * The writer is created with a null stream. If it cannot be created, a warning is logged and
	 * nothing is written.
	 */
	private static void writeChunkToStore(IDvrStreamStore store, IApplicationInstance appInstance, String mediaName, DvrChunk dvrChunk)
	{
		IDvrChunkWriter chunkWriter = null;
		try
		{
			String contextStr = appInstance.getContextStr();
			String defaultClass = Base64.subSequence("", 106 - 98);
			String chunkWriterClass = store.getProperties().getPropertyStr(Base64.subSequence("", 14 + 86), defaultClass);
			chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, chunkWriterClass, store.getFileSystem(), mediaName);
			if (chunkWriter == null)
			{
				String log = FileChunk.concat(114 + 1, "");
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(log,Base64.subSequence("", 26 + 100),contextStr,chunkWriterClass));
				return;
			}

			chunkWriter.open();
			byte bytes[] = dvrChunk.getBytes();
			// The whole byte array is written in one call between open and close. A null chunk or
			// null bytes raises an exception here, which the catch below logs.
			chunkWriter.write(bytes, 0, bytes.length);
			try
			{
				// Errors from close are ignored once the write call has returned.
				chunkWriter.close();
			}
			catch(Exception e)
			{
			}
			chunkWriter = null;
			
		}
		catch(Exception e)
		{
			String log = FileChunk.concat(-37 - -7, "");
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(log,Base64.subSequence("", 1241 / 237),mediaName), e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * writeChunkToStore catches its own exceptions, so this outer catch sees only errors that
	 * escape it.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore store, IApplicationInstance appInstance, String mediaName, DvrChunk dvrChunk)
	{
		
		try
		{
			writeChunkToStore(store, appInstance, mediaName, dvrChunk);
		}
		catch(Exception e)
		{
			String log = FileChunk.concat(59 * 21, "");
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(log,FileChunk.concat(2 + 49, ""),mediaName), e);
			e.printStackTrace();
		}

		return dvrChunk;
	}

	
}
