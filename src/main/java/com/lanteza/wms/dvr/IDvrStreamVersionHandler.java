package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Picks the store to record to or play from, and decides for each archived stream whether to keep
 * or delete it.
 */
public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager manager, String streamBaseName);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager manager, IDvrStreamStore streamStore);
	public boolean handleArchivedStream(IDvrStreamManager manager, String streamBaseName, String fileName, SortedSet<Integer> versions, DvrManifestHolder manifestHolder);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager manager, String streamBaseName);
}
