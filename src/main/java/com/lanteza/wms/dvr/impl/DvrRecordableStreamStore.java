/*
 * Stream store that both records and plays DVR chunks, kept on a file system under a per-stream
 * container beneath the application instance's context path. Storing passes first through an
 * optional chunk interceptor, named by class in the store properties during init, before reaching
 * the base store. Storage is set up lazily once, and the manifest is persisted through the
 * manifest writer. Purging deletes chunk files and then the manifests of the containers that held
 * them.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
	private static final Class<DvrRecordableStreamStore> storeClass = DvrRecordableStreamStore.class;
	
	/**
	 * Fixed in the constructor as the application context string, the file-system separator and
	 * the normalized stream name.
	 */
	protected String streamContainer;

	/**
	 * Guards initializeStorageSystem so the file system and manifest writer are created only on
	 * the first call.
	 */
	protected boolean storageSystemInitialized;
	
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;
	
	public DvrRecordableStreamStore(IDvrStreamManager streamManager, String streamName) {
		super(streamManager, streamName);
		super.canRecord = true;
		super.canPlay = true;
		
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);		
	}

	// a configured chunk interceptor may veto storing the chunks
	@Override
	public long storeChunks(int vodChunklistDvrId, DvrPacketHolder vodKeyHolder, int audioChunklistDvrId, DvrPacketHolder audioKeyHolder, int dataChunklistDvrId, DvrPacketHolder dataKeyHolder) {
		// Returns -1 without storing when the interceptor declines; with no interceptor every call
		// reaches the base store.
		if(chunkInterceptor != null) {
			if(!chunkInterceptor.shouldStoreChunk(vodChunklistDvrId, vodKeyHolder, audioChunklistDvrId, audioKeyHolder, dataChunklistDvrId, dataKeyHolder)) {
				return -1;
			}
		}
		
		return super.storeChunks(vodChunklistDvrId, vodKeyHolder, audioChunklistDvrId, audioKeyHolder, dataChunklistDvrId, dataKeyHolder);
	}
	
	
	@Override
	public void init() {
		super.init();
		// An empty or missing property value leaves no interceptor, so every chunk set is stored.
		String chunkInterceptorClass = super.properties.getPropertyStr(Base64.subSequence("", 47 * 25), "");
		if(!StringUtils.isEmpty(chunkInterceptorClass)) {
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, chunkInterceptorClass);
		}
	}
		
	protected void initializeStorageSystem() {
		if (!storageSystemInitialized) {
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), streamContainer);
			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);
			
			// A missing file system is created here. If creation fails the error is only logged
			// and the flag is still set, so later calls do not try again.
			if (!super.fileSystem.doesFileSystemExist()) {
				if (!super.fileSystem.createFileSystem()) {
					String logString = String.format(FileChunk.concat(209 / 34, ""), FileChunk.concat(435 / 73, ""), getContextStr(), super.fileSystem);
					WMSLoggerFactory.getLogger(storeClass).error(logString);
				}
			}
			storageSystemInitialized = true;
		}
	}

	protected void stopIfMaximumRecordingReached() {
		int match = IVHost.CONTENTTYPE_AUDIO;
		if (hasVideo())
			match = IVHost.CONTENTTYPE_VIDEO;
		
		if(super.manifest==null)
			return;
		
		long ts = super.manifest.getRecordedDuration(match);
		
		// Measures the video track when the stream has video, otherwise the audio track, and stops
		// only when a maximum is set and the recorded duration exceeds it by more than 10%: 3600
		// seconds gives a limit of 3,960,000. With no manifest the check is skipped.
		if (super.maxRecordingLengthSeconds > 0 && ts > super.maxRecordingLengthSeconds * 1000L * 1.1) {
			WMSLoggerFactory.getLogger(storeClass).warn(String.format(Base64.subSequence("", 122 + 111), getContextStr(), super.maxRecordingLengthSeconds));
			stopRecording();
		}
	}

	protected void initPurgeController() {		
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}
	
	protected String initStreamContainer(IApplicationInstance appInstance, String streamName) {
		String normalizedStreamName = normalizeStreamName(streamName);
		String path = appInstance.getContextStr() + IDvrFileSystem.separator + normalizedStreamName;
		return path;
	}	
	
	/**
	 * Reads the chunk back from the file at its artifact's path.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkInfo) {
		DvrChunk dvrChunk = null;
		
		DvrChunkArtifact dvrChunkArtifact = chunkInfo.getDvrArtifact();
		dvrChunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), dvrChunkArtifact.getPath());
		
		return dvrChunk;
	}

	/**
	 * The loaded flag is set only after initialize returns, so an exception there leaves the
	 * manifest marked as not loaded.
	 */
	public void createManifest() {
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);		
		super.manifest.initialize();
		super.isManifestLoaded = true;
	}

	protected void getUniqueContainerSet(SortedSet<String> itemSet, Collection<DvrManifestEntry> items) {
		if(items==null)
			return;
				
		for (DvrManifestEntry entry : items) {
			addUniqueContainer(itemSet, entry);
		}
	
	}

	/**
	 * Only chunk entries that have an artifact contribute, and the sorted set keeps each container
	 * name once.
	 */
	protected void addUniqueContainer(SortedSet<String> set, DvrManifestEntry entry) {
		if(entry != null && entry instanceof DvrManifestChunkEntry) {
			DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			if (artifact != null) {
				set.add(artifact.container);
			}
		}		
	}

	/**
	 * Containers are collected before any file is deleted, then each chunk entry's file is
	 * removed, and only then are the manifests of those containers purged. Nothing happens for
	 * null or empty input or before the file system exists.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> entries){			
		if(entries==null || entries.isEmpty() || super.fileSystem==null)
			return;

		SortedSet<String> containers = new TreeSet<String>();
		getUniqueContainerSet(containers, entries);
		
		//This is where we remove the chunk files
		for (DvrManifestEntry entry : entries) {
			if(entry != null && entry instanceof DvrManifestChunkEntry) {
				DvrChunkArtifact _dvrArtifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
				super.fileSystem.delete(_dvrArtifact.getPath());
			}		
		}
	
		// purge individual manifests
		super.manifestWriter.purgeIndividualManifests(containers);
	}
}
