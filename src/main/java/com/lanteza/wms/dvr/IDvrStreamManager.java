package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

import java.util.List;

/**
 * Holds the stream stores of one stream base name in one application instance: one store records,
 * one serves by default, and archived stores load on request.
 */
public interface IDvrStreamManager
{
	public IDvrStreamStore getStreamStore(String storeName);
	public IDvrStreamStore getDefaultStreamingStore();
	public IDvrStreamStore getHighestVersionedStore();
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getArchiveStrategy();
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getRecordingStreamStore();
	public IDvrStreamStore loadArchivedStore(String requestedStoreName,DvrManifestHolder mainInfo);
	public IApplicationInstance getApplicationInstance();
	public String getStreamBaseName();
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public WMSProperties getProperties();
	public int getDvrStorageWindowSeconds();
	public void stateChange(String storeName, DvrStreamStoreState state);
	/**
	 * This method, stateChange and purgeManifestEntries name the store by string, not by
	 * reference, so the name must match a store of this manager.
	 */
	public void addManifestEntries(String storeName, List<DvrManifestEntry> entries);
	/**
	 * Parameters line up with IDvrRecordingListener.timeReset.
	 */
	public void notifyTimeReset(IDvrStreamStore store, long newTime,long originalPTS,TimeMapRecord mapRecord);
	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup ranges);
	public String getDvrFileSystemClass();
	public String getDvrStorageDir();
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public void resetStream();
	/**
	 * Takes one track id and packet holder each for video, audio and data.
	 */
	public long storeChunks(int videoTrackId,DvrPacketHolder videoHolder, int audioTrackId,DvrPacketHolder audioHolder, int dataTrackId, DvrPacketHolder dataHolder);
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public boolean canRecord();
	public void setRecordingStreamStore(IDvrStreamStore recordingStore);
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem storeDir, boolean succeeded);
	public int getMinimumAvailableChunks();
	public String getEncryptionRepeaterSharedSecret();
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> holders);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> holders, long startingSeq);
	public void addRepeaterHeartBeatItem();
	public String getContextStr();
	public boolean isActive();
	public boolean storeOnMetadata(long videoTime, long metaTime, AMFPacket metaPacket);
}
