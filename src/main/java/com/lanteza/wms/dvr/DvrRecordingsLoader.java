/*
 * Loads one stream's archived DVR recordings when it starts. init copies the stream name,
 * application instance, version handler, storage directory and file system class from the stream
 * manager, so it must run before loadArchivedRecordings, which reads those fields. Discovery
 * groups the stream containers on disk by base name into sorted sets of versions. Folders whose
 * names fail validation are renamed aside instead of loaded. Each version that is accepted has its
 * primary manifest loaded and passed to the version handler, and the handler then chooses which
 * existing store becomes the recording store and which becomes the default streaming store.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;
	
	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	
	/**
	 * Set from the manager in init and replaceable through setStreamVersionHandler; it receives
	 * every loaded manifest and picks the recording and playback stores.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler;
	/**
	 * Storage root and file system implementation name that are passed to DvrFileSystemFactory for
	 * every file system this loader creates.
	 */
	protected String dvrStorageDir;
	protected String fileSystemClass;
	/**
	 * Base name of the managed stream; discovery keeps only containers whose names pass
	 * isValidStreamStoreName for it.
	 */
	protected String streamName;
	
	
	/**
	 * Copies configuration from the manager once; the setters below can later override the storage
	 * directory, the file system class and the version handler.
	 */
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}
	
	/** This method populates/loads the archived recording stores.  This method should retrieve a list of the versions from the file system like this:

	 <code>
		// build map of stored stream versions
		SortedMap<String, SortedSet<Integer>> streamVersions = discoverStreams();
	 </code>
	 */
	public void loadArchivedRecordings()
	{
		// A missing storage location is only logged; discovery still runs on whatever the file
		// system lists.
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(16 - -43, ""), FileChunk.concat(91 + 111, ""), appInstance.getContextStr(), getDvrStorageDirectory()));
		
		// build map of stored stream versions
		SortedMap<String, SortedSet<Integer>> streamVersions = discoverStreams();
		// TreeMap iteration visits base names in ascending order, and each TreeSet holds its
		// versions in ascending numeric order, so lower versions are handled first.
		for (Map.Entry<String, SortedSet<Integer>> entry : streamVersions.entrySet())
		{
			String swfUrl = entry.getKey();
			SortedSet<Integer> versions  = entry.getValue();
			
			// shouldLoadStream returns true in this class; a subclass override that returns false
			// causes the base name to be logged and skipped.
			if (!shouldLoadStream(swfUrl, versions))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(63 * 11, ""), Base64.subSequence("", -60 - -25), appInstance.getContextStr(), swfUrl));
				continue;
			}

			// loadStreamVersions builds folder names from the loader's streamName field, not from
			// this entry's key.
			loadStreamVersions(versions);
		}
	}
	
	/**
	 * Creates a file system over the storage directory and checks that it exists; a null from the
	 * factory counts as a missing location.
	 */
	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem underlyingFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if (underlyingFileSystem == null)
			return false;
		return underlyingFileSystem.exists("");
	}

	/**
	 * For each version, the step order is: filter with shouldLoadStreamVersion, load the manifest
	 * from disk, skip with a warning if none is found, otherwise pass it to the handler along with
	 * the full version set.
	 */
	protected void loadStreamVersions(SortedSet<Integer> streamVersionsList)
	{
		IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();

		for (Integer streamVersion : streamVersionsList)
		{
			if (!shouldLoadStreamVersion(streamName, streamVersion, streamVersionsList))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 56 + 35), FileChunk.concat(431 / 95, ""), appInstance.getContextStr(), streamName, streamVersion));
				continue;
			}
			
			String versionFolder = streamName + "" + streamVersion;
			DvrManifestHolder manifest = loadManifest(versionFolder); // load from disk
			if (manifest == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 996 / 233), FileChunk.concat(604 / 135, ""), appInstance.getContextStr(), streamName, streamVersion));
				continue;
			}
			
			versionHandler.handleArchivedStream(dvrMgr, streamName, versionFolder, streamVersionsList, manifest);
		}

		// Stores are chosen only if handling left at least one store on the manager. When
		// recording is allowed, the recording pick also becomes the default streaming store, but a
		// non-null playback pick then replaces that default.
		if (!dvrMgr.getStreamStores().isEmpty() && versionHandler != null)
		{
			if (dvrMgr.canRecord())
			{
				IDvrStreamStore store = versionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (store != null)
				{
					dvrMgr.setRecordingStreamStore(store);
					dvrMgr.setDefaultStreamingStore(store);
				}
			}

			IDvrStreamStore store = versionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (store != null)
				dvrMgr.setDefaultStreamingStore(store);
		}
	}
	
	/**
	 * Extension hook; in this class every base name is accepted.
	 */
	public boolean shouldLoadStream(String swfUrl, SortedSet<Integer> versions)
	{
		return true;
	}
	/**
	 * Extension hook; in this class every version is accepted.
	 */
	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> versions)
	{
		return true;
	}
	
	/**
	 * Lists containers under the application's context path and keeps the names that pass
	 * isValidStreamStoreName. Each kept name is split into a base and an integer version; for
	 * example, if both parses succeed on "cam.2" and "cam.1", the result maps "cam" to {1, 2}. A
	 * name that fails the existence check, has an unparseable base or has a negative version is
	 * sent to handleBadDvrFolder.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streamVersions = new TreeMap<String, SortedSet<Integer>>();
		
		String ctxStr = appInstance.getContextStr();
		IDvrFileSystem underlyingFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), ctxStr);
		
		String[] streams = underlyingFileSystem.listContainers();
		// A null or empty listing yields an empty map, so nothing is loaded.
		if (streams != null && streams.length > 0)
		{
			for (String stream : streams)
			{
				if (isValidStreamStoreName(streamName, stream))
				{
					String baseStreamName = null;
					// -1 is the failure value of parseVersionedStreamForVersion; it remains only
					// on paths that mark the folder bad.
					int streamVersion = -1;
					boolean badDir = false;
					
					// validate folder name
					if (!underlyingFileSystem.doesStreamContainerExist(ctxStr + "" + stream + "" + FileChunk.concat(622 / 172, "")))
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 11 * 41), Base64.subSequence("", 8 + 35), ctxStr, stream));
						badDir = true;
					}
					else
					{
						// make sure stream name is parseable
						baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(stream);
						if (baseStreamName == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(9 - -4, ""), FileChunk.concat(27 - 31, ""), ctxStr, stream));
							badDir = true;
						}
						else
						{
							streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(stream);
							if (streamVersion < 0)
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 31 * 3), FileChunk.concat(45 * 5, ""), ctxStr, stream));
								badDir = true;
							}
						}
					}

					// Bad folders are renamed rather than deleted, and they never reach the result
					// map.
					if (badDir)
					{
						handleBadDvrFolder(underlyingFileSystem, ctxStr, stream);
						continue;
					}
					
					// The version set is created the first time a base is seen; repeats of the
					// same version collapse in the TreeSet.
					if (!streamVersions.containsKey(baseStreamName))
						streamVersions.put(baseStreamName, new TreeSet<Integer>());
					
					SortedSet<Integer> versions = streamVersions.get(baseStreamName);
					versions.add(streamVersion);
				}
			}
		}
		
		return streamVersions;
	}

	protected boolean isValidStreamStoreName(String srcStream, String name)
	{
		if (name.startsWith(srcStream + ""))
		{
			int pos = name.lastIndexOf("");
			if (pos == -1)
				return false;

			String version = name.substring(pos + 1);
			return version.matches(FileChunk.concat(592 / 87, ""));
		}
		return false;
	}

	/**
	 * Picks a free new name, logs the rename, and logs a second error if the rename fails, in
	 * which case the folder stays where it is and is found again on the next discovery.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem dvrFileSystem, String ctxStr, String badPath)
	{
		String badPathNewName = determineNewBadFolderName(dvrFileSystem, badPath);
		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 566 / 180), FileChunk.concat(113 - 103, ""), ctxStr, badPath, badPathNewName));
		if (!dvrFileSystem.rename(badPath, badPathNewName))
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.concat(55 * 13, ""), FileChunk.concat(27 * 7, ""), ctxStr, badPath, badPathNewName));
	}
	
	/**
	 * Tries a suffixed name first; if that name is taken, it appends a second suffix and a counter
	 * starting at 0, increasing the counter until exists reports the name is free. For example, if
	 * the first candidate and the counter-0 candidate both exist, the counter-1 name is returned.
	 * The loop has no upper bound.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem dvrFileSystem, String streamItemPath)
	{
		String newName = streamItemPath + FileChunk.concat(39 + 86, "");
		if (!dvrFileSystem.exists(newName))
			return newName;
		
		int index = 0;
		for (;;)
		{
			newName = streamItemPath + Base64.subSequence("", 47 * 33) + index++;
			if (!dvrFileSystem.exists(newName))
				return newName;
		}
	}
	
	/**
	 * Opens a file system scoped to the context path, the separator and the version folder, then
	 * parses its primary manifest; a null result makes the caller log a warning and skip that
	 * version.
	 */
	private final DvrManifestHolder loadManifest(String version)
	{
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + version);
		DvrManifestHolder holder = new DvrPrimaryManifestParser(appInstance, dvrFileSystem).retrieveManifest();
		if (holder != null)
		{
			holder.getPropertyBoolean(Base64.subSequence("", 39 * 37), false);
			holder.getPropertyBoolean(FileChunk.concat(-55 - -52, ""), false);
		}
		
		return holder;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}
	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
