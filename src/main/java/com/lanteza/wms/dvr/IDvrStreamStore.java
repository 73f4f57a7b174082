package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * A given media stream has a DvrStreamStore object attached to it for storing the recorded media packets.
 *
 */
public interface IDvrStreamStore
{
	public abstract void init();
	public abstract void reset();
	public abstract void shutdown();
	
	/**
	 * Returns the current Module DVR properties
	 * @return WMSProperties
	 */
	public abstract WMSProperties getProperties();
	
	/**
	 * Returns the storage window length in seconds
	 * @return Time in seconds
	 */
	public abstract int getDvrStorageWindowSeconds();
	
	/**
	 * Returns the name of the stream
	 * @return String
	 */
	public abstract String getStreamName();
	
	/**
	 * Returns the DVR context string
	 * @return String
	 */
	public abstract String getContextStr();
	
	/**
	 * Returns the DVR stream manager associated with this store
	 * @return IDvrStreamManager
	 */
	public abstract IDvrStreamManager getDvrManager();
	
	/**
	 * Returns the application instance associated with this DVR store
	 * @return IApplicationInstance
	 */
	public abstract IApplicationInstance getAppInstance();
	
	/**
	 * Returns the manifest container for the recorded chunks
	 * @return IDvrManifest
	 */
	public abstract IDvrManifest getManifest();
	
	/**
	 * Returns the manifest timemapper for converting between time bases
	 * @return DvrTimeMapper
	 */
	public abstract DvrTimeMapper getTimeMapper();
	
	/**
	 * Returns the current purge controller for handling manifest entries.
	 * @return IDvrPurgeController
	 */
	public abstract IDvrPurgeController getPurgeController();
	
	/**
	 * Returns the current file system for I/O access to storage
	 * @return IDvrFileSystem
	 */
	public abstract IDvrFileSystem getFileSystem();
	
	
	/**
	 * Returns the current chunker used to generate the stored DVR chunks
	 * @return IDvrChunker
	 */
	public abstract IDvrChunker getChunker();

	
	/**
	 * Returns if the store is allowed to store recorded chunks
	 * @return boolean
	 */
	public abstract boolean canRecord();
	
	/**
	 * Returns if the store is loaded
	 * @return boolean
	 */
	public abstract boolean isLoaded();
	/**
	 * Set to allow the store to store recorded chunks
	 */
	public abstract void setCanRecord(boolean canRecord);
	
	/**
	 * Returns if the store is allowed to deliver recorded chunks
	 * @return boolean
	 */
	public abstract boolean canPlay();
	
	/**
	 * Set to allow the store to deliver recorded chunks
	 */
	public abstract void setCanPlay(boolean canPlay);

	/**
	 * Sets whether the chunks in the store are encrypted
	 */
	public abstract void setHasEncryption(boolean encrypted);
	
	/**
	 * Returns if the chunks in the store are encrypted
	 * @return boolean
	 */
	public boolean hasEncryption();
	
	
	/**
	 * Returns if the chunks in the store have video
	 * @return boolean
	 */
	public abstract boolean hasVideo();
	
	/**
	 * Returns if the chunks in the store have audio
	 * @return boolean
	 */
	public abstract boolean hasAudio();
	
	/**
	 * Returns if the chunks in the store have data
	 * @return boolean
	 */
	public abstract boolean hasData();
	
	/**
	 * Returns if the chunks in the store have onMetaData
	 * @return boolean
	 */
	public abstract boolean hasOnMetadata();
	
	/**
	 * Called to start recording chunks to this store
	 * @return boolean 
	 */
	public abstract boolean startRecording();
	
	/**
	 * Called to pause recording chunks to this store
	 * @return boolean 
	 */
	public abstract boolean pauseRecording();
	
	/**
	 * Called to resume recording chunks to this store that was previously paused.
	 * @return boolean 
	 */
	public abstract boolean resumeRecording();
	
	/**
	 * Called to stop recording chunks to this store.
	 * @return boolean 
	 */
	public abstract boolean stopRecording();
	
	/**
	 * @return boolean
	 */
	public abstract boolean isRecordingPaused();
	
	/**
	 * @return boolean
	 */
	public abstract boolean isRecording();
	
	/**
	 * @return boolean
	 */
	public abstract boolean isLive();
	
	/**
	 * Called to store the recorded chunks from the chunker
	 * @return long 
	 */
	public abstract long storeChunks(int trackIdVideo, DvrPacketHolder dvrHolderVideo, int trackIdAudio, DvrPacketHolder dvrHolderAudio, int trackIdData, DvrPacketHolder dvrHolderData);
	
	/**
	 * Called to store the recorded onMetadata packet from the chunker
	 * @return boolean 
	 */
	boolean storeOnMetadata(long dvrTime, long packetBaseTime90100, AMFPacket metaDataPacket);	
	
	/**
	 * Provided a list of manifest entries, delete those chunks from the store
	 */
	public abstract void purgeEntries(DvrManifestEntryRangeGroup toPurgeList);	
	
	/**
	 * Called to add a set of manifest entries to the store manifest for tracking.
	 */
	public abstract void addManifestEntries(List<DvrManifestEntry> dvrManifestEntries);
	
	/**
	 * Called to add a DvrStore chunk listener which provides notification upon chunks being added
	 * and removed
	 */
	public abstract void addDvrChunkListener(IDvrStoreChunkListener dvrChunkListener);

	/**
	 * Called to remove a DvrStore chunk listener
	 */
	public abstract void removeDvrChunkListener(IDvrStoreChunkListener dvrChunkListener);

	/**
	 * Return a list of manifest entries for a given track starting at a specified time up to a maximum count limit. 
	 * <p/>
	 * @param trackId
	 * @param fromStartTime time whose entry should begin the list.
	 * @param maxCount the maximum count of entries that the list should contain.
	 * @return list of manifest entries, or null.
	 */
	public abstract List<DvrManifestEntry> getRecordedEntriesWithLimit(int trackId, long fromStartTime, int maxCount);

	/**
	 * Given a chunk index value, return the corresponding manifest entry value for it.
	 * <p/>
	 * @param trackId the Track ID for the entry to retrieve.
	 * @param chunkIndex index for the chunk
	 * @return DvrManifestEntry of the current entry for the given index.
	 */
	public abstract DvrManifestEntry getRecordedEntryByIndex(int trackId, int chunkIndex);

	/**
	 * Given a specified DVR time, return the current manifest entry for that time.
	 * <p/>
	 * @param trackId the track ID to pull the entry for
	 * @param dvrManifestTime the DVR manifest time for the entry.
	 * @return DvrManifestEntry for the given time or null if the time occurs beyond the range of the manifest.
	 */
	public abstract DvrManifestEntry getRecordedEntryByTime(int trackId, long dvrManifestTime);
	
	/**
	 * Given a chunk index value, return the corresponding chunk for it.
	 * <p/>
	 * @param trackId the Track ID for the chunk to retrieve.
	 * @param chunkIndex index for the chunk
	 * @return DvrChunk for the given index.
	 */
	public abstract DvrChunk getDvrChunkByIndex(int trackId, int chunkIndex);

	/**
	 * Given a specified DVR time, return the chunk for that time.
	 * <p/>
	 * @param trackId the track ID to pull the chunk for
	 * @param dvrManifestTime the DVR manifest time for the chunk.
	 * @return DvrChunk for the given time or null if the time occurs beyond the range of the manifest.
	 */
	public abstract DvrChunk getDvrChunkAtTime(int trackId, long dvrManifestTime);

	/**
	 * Given a specified DVR time, return the current chunk for the requested datetime or the next one which starts
	 * closest to the datetime requested.
	 * <p/>
	 * @param trackId of the chunk to retrieve.
	 * @param dvrTime of the desired chunk.
	 * @param maxForwardSkipMs number of milliseconds forward to skip when trying to find chunk closest to the requested seek time.
	 * @return DvrChunk for the given time or null if the time occurs beyond the range of the manifest.
	 */
	public abstract DvrChunk getDvrChunkNearTime(int trackId, long dvrTime, long maxForwardSkipMs);
	
	
	/**
	 * Return the closest boundary time that represents the start of the chunk/clip
	 * for seeking to windows in the client.
	 * <p/>
	 * This time should represent the beginning of the chunk for the time boundary in question. 
	 * This normally relates to the DVR start time of the corresponding chunk in the manifest.
	 * Note, this time may not correspond to any actual recorded frame in the stream, you should 
	 * seek to the closest I-Frame after this time within your playout engine.
	 * <p/>
	 * 
	 * @param trackId the track to return the timestamp start time for
	 * @param requestTime the timestamp in DVR time for the boundary to find
	 * @return DVR start timestamp for the nearest chunk boundary to the requested timestamp.
	 */
	public abstract long getClosestStartTime(int trackId, long requestTime);

}
