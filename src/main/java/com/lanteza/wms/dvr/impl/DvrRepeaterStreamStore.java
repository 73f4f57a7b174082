/*
 * Provides a DVR stream store that can only play. The constructor marks it as not recordable, not
 * recording and not live. The storage, purge and artifact-removal hooks do nothing, and chunk
 * retrieval returns null. Each recording control logs a warning with the store context and returns
 * false. Its manifest is a DvrRepeaterManifest, created and initialized in createManifest, and
 * liveness is the one flag changed afterwards, through setIsLive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String manifestURI) {
		super(streamManager, manifestURI);

		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;

	}

	@Override
	public void init() {
		super.init();

	}

	protected void initPurgeController() {

	}

	protected void initializeStorageSystem() {

	}

	/**
	 * Returns no chunk for any manifest entry, so this store never supplies chunk data from its
	 * own storage.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkFile) {
		return null;
	}

	public void createManifest() {
		// The manifest receives this store and is initialized straight away, so the store must be
		// constructed before createManifest is called.
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> expiredManifestChunks) {

	}

	/**
	 * Writes the inherited flag directly. This is the only place in this class that can make the
	 * store live after construction.
	 */
	public void setIsLive(boolean isLive) {
		super.isLive = isLive;
	}

	/**
	 * Recording is refused. The warning carries the store's context string, and false tells the
	 * caller that nothing started.
	 */
	public boolean startRecording() {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 110 + 26), FileChunk.concat(37 + 119, ""), getContextStr()));
		return false;
	}

	public boolean pauseRecording() {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", -65 - 9), Base64.subSequence("", -65 - -44), getContextStr()));
		return false;
	}

	public boolean resumeRecording() {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(161 / 48, ""), FileChunk.concat(37 * 39, ""), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording() {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 48 - 54), FileChunk.concat(13 + 108, ""), getContextStr()));
		return false;
	}

}
