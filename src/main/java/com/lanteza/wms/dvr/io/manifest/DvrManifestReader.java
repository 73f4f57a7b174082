/*
 * Rebuilds an in-memory DVR manifest from the file system. The primary manifest is parsed first.
 * Then each container's manifest is read through DvrManifestContainerParser, and each raw holder
 * becomes a chunk, metadata, time-map or codec entry according to its type. One container's
 * entries go into the manifest as one list, and afterwards the entries that getEntriesToPurge
 * selects for the recorded purge timecode are removed. Call setArtifactDoesntNeedToExistToLoad
 * before loading to skip the artifact existence check, and read the getters after loading because
 * every load resets them.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;
	
	private IDvrFileSystem fileSystem;
	private IApplicationInstance appInstance;
	/**
	 * Replaced by a fresh instance at the start of every load, so after a failed load it is empty
	 * or partly filled, never the previous manifest.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	/**
	 * Null until a load parses a primary manifest, and reset to null at the start of each load.
	 */
	private DvrManifestHolder mainManifestInfo = null;
	/**
	 * When true, chunk and metadata entries are built even if their artifact file is missing;
	 * time-map and codec entries are never checked against files.
	 */
	private boolean artifactDoesntNeedToExist = false;
	
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	
	public IDvrManifest getManifest()
	{
		return this.manifest;
	}
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return this.mainManifestInfo;
	}
	
	public void setArtifactDoesntNeedToExistToLoad(boolean setFlagTo)
	{
		this.artifactDoesntNeedToExist = setFlagTo;
	}
	
	
	/**
	 * Returns true only when the primary manifest parsed and the container and purge steps ran
	 * without an exception. A null primary manifest gives false with an empty manifest, and any
	 * exception is logged and also gives false.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean success = false;
		
		this.manifest = new DvrInternalManifest();
		mainManifestInfo = null;
		
		try
		{
			mainManifestInfo = (new DvrPrimaryManifestParser(appInstance, fileSystem)).retrieveManifest();
						
			if(mainManifestInfo != null)
			{
				DvrManifestContainerParser parser = new DvrManifestContainerParser(appInstance, fileSystem);
				
				String[] containers = fileSystem.listContainers();
				// A null or empty container list still counts as success, with no entries added.
				if(containers != null && containers.length > 0)
				{
					// for each container folder, build the manifest
					for(int i=0; i<containers.length; i++)
					{
						String containerName = containers[i];
						List<DvrManifestEntry> containerEntryList = null;
						DvrManifestEntry entry = null;
						List<DvrEntryHolder> holders = parser.retrieveContainerManifest(containerName);
						// A container whose manifest cannot be retrieved is skipped without
						// failing the load; an empty holder list still adds an empty list.
						if(holders != null)
						{
							containerEntryList = new ArrayList<DvrManifestEntry>();
							for(DvrEntryHolder h : holders)
							{
								entry = null;
								switch(h.type)
								{
									case IVHost.CONTENTTYPE_AUDIO:
									case IVHost.CONTENTTYPE_VIDEO:
									case IVHost.CONTENTTYPE_DATA:
										{
											// Entries whose artifact is missing are dropped
											// silently unless the flag allows them.
											if(artifactDoesntNeedToExist == true || doesArtifactExist(containerName, h.path))
											{
												DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, h.path, h.size);
												entry = new DvrManifestChunkEntry(h.type, h.index, h.start, h.stop, h.packetTime, h.utcTime, artifact);
												
												// encryptions
												if(h.encBase64 != null)
												{
													// Encryption info is attached only when the holder
													// carries a Base64 string; otherwise the chunk entry
													// has none.
													DvrEncryptionInfoHolder eih = new DvrEncryptionInfoHolder();
													eih.deserializeBase64(h.encBase64);
													((DvrManifestChunkEntry)entry).setEncryptions(eih);
												}
											}
										}
										break;

									case 0:
										{	
											if(artifactDoesntNeedToExist == true || doesArtifactExist(containerName, h.path))
											{
												DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, h.path, h.size);
												// The metadata arrives Base64 encoded and is passed
												// to the entry as raw bytes.
												byte[] metaData = Base64.decode(h.metadata);
												entry = new DvrManifestOnMetadataEntry(h.index, h.start, h.packetTime, h.utcTime, artifact, metaData);
											}
										}
										break;

									case 998:
										{
											// Time-map entries carry no artifact, so they are kept
											// whether or not any file exists.
											TimeMapRecord record = new TimeMapRecord(h.dvrTime, h.packetTime, h.utcTime, h.name);
											entry = new DvrManifestTimeMapEntry(h.index, h.chunkIndex, h.start, h.packetTime, h.utcTime, record);
										}
										break;
										
									case 999:
										{
											MediaCodecInfoAudio audioInfo = null;
											// Audio and video info are each optional: a decode
											// giving null or zero bytes leaves that side null in
											// the codec entry.
											byte[] audioInfoBytes = Base64.decode(h.audioCodec);
											if(audioInfoBytes != null && audioInfoBytes.length > 0)
											{
												audioInfo = new MediaCodecInfoAudio();
												audioInfo.deserialize(audioInfoBytes, 0, audioInfoBytes.length);
											}
											
											MediaCodecInfoVideo videoInfo = null;
											byte[] videoInfoBytes = Base64.decode(h.videoCodec);
											if(videoInfoBytes != null && videoInfoBytes.length > 0)
											{
												videoInfo = new MediaCodecInfoVideo();
												videoInfo.deserialize(videoInfoBytes, 0, videoInfoBytes.length);
											}
	
											entry = new DvrManifestCodecEntry(h.index, h.start, h.packetTime, h.utcTime, audioInfo, videoInfo);
										}
										break;
										
									default:
										{
											WMSLogger logger = WMSLogger.getLogger(loggerClass);
											// An unknown type is logged together with its holder,
											// and the entry stays null, so it is skipped without
											// stopping the container.
											logger.warn(FileChunk.concat(577 / 178, "")+h);							
										}
										break;
								}
								
								if(entry != null)
									containerEntryList.add(entry);
							}
							
							manifest.addToManifest(containerEntryList);
						}
					}				
				}
				
				// handle Purging
				long catalog_lastManifestPurgeIndexTimecode = mainManifestInfo.getPropertyLong(Base64.subSequence("", 106 + 30), 0);
				// Purging runs only when both timecodes, which default to 0 when absent, are
				// positive and differ by more than 10000. For example, purge 50000 and update
				// 58000 differ by 8000, so nothing is purged.
				if(catalog_lastManifestPurgeIndexTimecode > 0)
				{
					long catalog_lastManifestUpdateIndexTimecode = mainManifestInfo.getPropertyLong(FileChunk.concat(11 - -33, ""), 0);
					if(catalog_lastManifestUpdateIndexTimecode > 0)
					{
						if(Math.abs(catalog_lastManifestUpdateIndexTimecode-catalog_lastManifestPurgeIndexTimecode) > 10000)
						{
							// only if there is enough difference between the last update and purge times
							DvrManifestEntryRangeGroup range = manifest.getEntriesToPurge(catalog_lastManifestPurgeIndexTimecode);
							manifest.purgeEntries(range);
						}
					}
				}
				
				// all good!
				success = true;
			}
		}
		catch(Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(String.format(Base64.subSequence("", 37 * 49), Base64.subSequence("", 7 * 27)), ex);
			ex.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Returns false when no file system was given, so with the flag off every chunk and metadata
	 * entry would be dropped.
	 */
	protected boolean doesArtifactExist(String containerName, String path)
	{
		boolean exists = false;
		if(fileSystem != null)
			exists = fileSystem.exists(containerName, path);
		return exists;
	}
}
