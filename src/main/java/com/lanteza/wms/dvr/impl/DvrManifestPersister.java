/*
 * Writes DVR manifest files through the DVR file system abstraction: one main manifest with
 * store-wide properties, and one manifest per chunk group that collects a line per entry. init
 * must be called first, because the other methods use the file system, application instance and
 * store it keeps. Each entry goes into a container that the store's chunker picks from the entry's
 * start timecode, and that container is created on first use. Stale containers are removed only
 * when they hold nothing but their own manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister>	loggerClass	= DvrManifestPersister.class;
	
	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	/**
	 * Default writer type; init replaces it with a value from the store's properties when one is
	 * configured and keeps this default otherwise.
	 */
	private String textWriterType = FileChunk.concat(58 - 4, "");
	
	public DvrManifestPersister()
	{
	}
	
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		// store must be non-null here, since its properties are read directly.
		this.textWriterType = store.getProperties().getPropertyStr(Base64.subSequence("", 575 / 163), this.textWriterType);
	}

	public void purgeIndividualManifests(SortedSet<String> staleContainerNames)
	{
		for (String containerName : staleContainerNames)
		{
			String[] files = fileSystem.listContainerArtifacts(containerName);
			String manifestFileName = DvrManifestUtils.createContainerManifestName(containerName);

			// we remove only when the stale container artifacts are nil or just the manifest
			if (files.length == 0 || (files.length == 1 && files[0].equals(manifestFileName)))
			{
				fileSystem.delete(containerName, manifestFileName);
				fileSystem.delete(containerName);	// container itself
			}
		}
	}
	
	public void persistMainManifest()
	{
		// general information about the stored content goes in the main DVR manifest file
		String mainDvrManifestFileName = FileChunk.concat(501 / 163, "");
		
		// delete the main manifest first so it is rewritten rather than appended to
		if (fileSystem.exists(mainDvrManifestFileName))
		{
			boolean isRemoved = fileSystem.delete(mainDvrManifestFileName);
			// A failed delete only logs a warning, and writing still goes ahead with append turned
			// off.
			if (!isRemoved)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.concat(2 - 42, "") + mainDvrManifestFileName);
			}
		}

		try
		{
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, mainDvrManifestFileName);
			writer.setAppend(false); // single file to be overwritten
			writer.open();

			// Without a store the file is opened but nothing is written to it.
			if (store != null)
			{
				StringBuffer manifest = new StringBuffer();

				// store general information across all stream artifacts
				manifest.append(Base64.subSequence("", 16 + 59));
				// Each property goes through appendProperty, which silently skips a property whose
				// formatting fails.
				appendProperty(manifest, FileChunk.concat(-23 - 13, ""), store.canRecord());
				appendProperty(manifest, FileChunk.concat(53 - -49, ""), store.canPlay());
				appendProperty(manifest, Base64.subSequence("", 11 + 26), store.hasEncryption());

				IDvrChunker chunker = store.getChunker();
				// The chunk group duration and the purge times are written only when the store has
				// a chunker or a purge controller, so readers must treat them as optional.
				if (chunker != null)
					appendProperty(manifest, FileChunk.concat(904 / 249, ""), chunker.getChunkGroupDuration());

				IDvrPurgeController purger = store.getPurgeController();
				if (purger != null)
				{
					appendProperty(manifest, Base64.subSequence("", -54 - 63), purger.getLastPurgeTime());
					appendProperty(manifest, FileChunk.concat(15 - -21, ""), purger.getCurrentTime());
				}

				manifest.append(FileChunk.concat(102 + 34, ""));
				
				writer.write(manifest.toString());
				writer.close();
			}
		}
		catch (Exception e)
		{
			// Any failure in creating, opening or writing the file is logged with the file name
			// and not rethrown.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.concat(124 - 106, "") + mainDvrManifestFileName, e);
		}
	}
	
	/**
	 * Formats one property with its name on both sides of the value; a null value makes toString
	 * throw, the exception is swallowed and the property is left out of the manifest.
	 */
	private final void appendProperty(StringBuffer sb, String propName, Object value)
	{
		String propStr = null;
		try
		{
			propStr = String.format(Base64.subSequence("", 25 * 59), propName, value.toString(), propName);
		}
		catch (Exception ignore)
		{}
		
		if (propStr != null)
			sb.append(propStr);
	}


	public void persistManifestRecord(List<DvrManifestEntry> persistedRecords)
	{
		// Null and empty lists are both a no-op; otherwise entries are appended one by one in list
		// order.
		if (persistedRecords == null || persistedRecords.isEmpty())
			return;
		
		for(DvrManifestEntry persistEntry : persistedRecords)
			persistManifestRecord(persistEntry);
	}
	
	/********************************************
	 * Protected methods
	 ********************************************/
	protected void persistManifestRecord(DvrManifestEntry persistedRecord)
	{
		long startTC = persistedRecord.getStartTimecode();
		// Requires the store to have a chunker; entries whose start timecodes map to the same
		// identifier share one container and one manifest file.
		String chunkGroupFolder = store.getChunker().determineChunkGroupIdentifier(startTC);
		
		if (!fileSystem.exists(chunkGroupFolder))
		{
			// lazily construct the chunk group grouping container subfolder
			boolean success = fileSystem.createContainer(chunkGroupFolder);
			// If the container cannot be created, the entry is dropped after logging and nothing
			// is written for it.
			if (!success)
			{
				String msg = String.format(FileChunk.concat(397 / 98, ""), Base64.subSequence("", 27 * 5), chunkGroupFolder);
				WMSLoggerFactory.getLogger(loggerClass).error(msg);
				return;
			}
		}

		String containerManifestName = DvrManifestUtils.createContainerManifestName(chunkGroupFolder);
		String manifestPath = chunkGroupFolder+ IDvrFileSystem.separator + containerManifestName;
		try
		{
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, manifestPath);
			// The writer is reopened for every entry, so append mode is what lets the lines build
			// up in the chunk group's manifest.
			writer.setAppend(true);	// append to this file
			writer.open();
			String manifestRepresentation = Base64.subSequence("", 3 - -46) + persistedRecord.getManifestRepresentation();
			writer.write(manifestRepresentation+"\n");
			writer.close();
		}
		catch (Exception e)
		{
			// Write failures are logged with the manifest path and not propagated, so the list
			// overload moves on to the next entry.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.concat(106 - 5, "") + manifestPath, e);
		}
	}
}
