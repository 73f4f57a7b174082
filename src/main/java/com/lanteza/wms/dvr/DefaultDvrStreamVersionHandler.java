/*
 * Default DVR stream version policy, driven by the archive strategy string the manager reports.
 * The policy picks which existing store to record into or play from, whether an archived version
 * is loaded, and whether one is deleted. Every decision reads the strategy through
 * getArchiveStrategy, which falls back to a fixed string when the manager throws. Store selection
 * scans the manager's store list from its end, so the last store able to record or play wins.
 * handleArchivedStream applies shouldLoadArchivedStream and then either loads the archive through
 * the manager or logs that it was skipped.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {

    private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

    public DefaultDvrStreamVersionHandler() {
    }

    /**
     * Any exception from the manager is swallowed and the fixed default is returned instead, so an
     * error there never reaches the callers.
     */
    public String getArchiveStrategy(IDvrStreamManager manager, String streamBaseName)
    {
        String archiveStrategy = FileChunk.concat(52 - 20, "");
        
        try
        {
            archiveStrategy = manager.getArchiveStrategy();
        }
        catch (Exception e)
        {   
        }
        
        return archiveStrategy;
    }


    /**
     * Returns null unless the strategy equals one specific value and at least one store can
     * record.
     */
    public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager manager, String streamBaseName)
    {
        IDvrStreamStore recordingStore = null;
        
        String archiveStrategy = getArchiveStrategy(manager, streamBaseName);
        if(Base64.subSequence("",35 * 31).equals(archiveStrategy))
        {
            List<IDvrStreamStore> domains = manager.getStreamStores();
            if(domains != null && !domains.isEmpty())
            {
                // Reverses the list in place so the scan begins at its last entry.
                Collections.reverse(domains);
                
                for(IDvrStreamStore domain : domains)
                {
                    if(domain.canRecord())
                    {
                        recordingStore = domain;
                        break;
                    }
                }
            }
            
        }
        
        return recordingStore;
    }
    
    /**
     * Prefers the manager's current recording store when it can play. Otherwise it picks the last
     * playable store in the list, or null if there is none.
     */
    public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager manager, String streamBaseName)
    {
        IDvrStreamStore store = null;
        
        store = manager.getRecordingStreamStore();
        if(store == null || !store.canPlay())
        {
            store = null;
            // otherwise take the last playable store
            List<IDvrStreamStore> domains = manager.getStreamStores();
            if(domains != null && !domains.isEmpty())
            {
                Collections.reverse(domains);
                
                for(IDvrStreamStore domain : domains)
                {
                    if (domain.canPlay())
                    {
                        store = domain;
                        break;
                    }
                }
            }
        }
        
        return store;
    }

    /**
     * Returns true only when the archive was passed to loadArchivedStore; otherwise it logs an
     * info line with the context string and file name.
     */
    public boolean handleArchivedStream(IDvrStreamManager manager, String streamBaseName,  String fileName, SortedSet<Integer> versions, DvrManifestHolder manifestHolder)
    {
        boolean loadedStore = false;

        boolean shouldLoad = shouldLoadArchivedStream(manager, streamBaseName, fileName, versions, manifestHolder);
        if(shouldLoad)
        {   
            
            manager.loadArchivedStore(fileName, manifestHolder);
            
            loadedStore = true;
        }
        else
        {
    		WMSLoggerFactory.getLogger(loggerClass).info( 
                String.format( FileChunk.concat(21 - -31, ""), 
                             Base64.subSequence("",-21 - -54),
                             manager.getApplicationInstance().getContextStr(),
                             fileName) );
        }
        
        return loadedStore;
    }
    
    /**
     * Under one strategy, only the file whose parsed version equals the highest in versions loads.
     * With versions {1,2,3}, a version-3 file loads and a version-2 file does not, and an empty
     * set makes last() throw NoSuchElementException. Under any other strategy, two boolean
     * manifest properties (each defaulting to false) decide, and either one being true is enough.
     */
    public boolean shouldLoadArchivedStream(IDvrStreamManager domainManager, String streamBaseName, String fileName,SortedSet<Integer> versions, DvrManifestHolder manifestHolder)
    {
        boolean shouldLoad = false;
        String archiveStrategy = getArchiveStrategy(domainManager, streamBaseName);
        if(archiveStrategy.equals(FileChunk.concat(53 - 26, "")))
        {   
            // only the newest version's archive is loaded
            int archiveStreamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(fileName);
            int newestArchiveStreamVersion = versions.last();
            if (newestArchiveStreamVersion == archiveStreamVersion)
            {
                shouldLoad = true;
            }

        }
        else
        {
            boolean continueRecording = manifestHolder.getPropertyBoolean(Base64.subSequence("",731 / 135),false);
            boolean unlimitedArchive = manifestHolder.getPropertyBoolean(FileChunk.concat(3 + 23, ""),false);
            if(continueRecording || unlimitedArchive)
                shouldLoad = true;
        }
        
        return shouldLoad;
    }
    
    /**
     * Deletes only when the strategy equals one specific fixed value.
     */
    public boolean shouldDeleteArchivedStream(IDvrStreamManager manager, IDvrStreamStore streamStore)
    {
        boolean shouldDelete = false;
        String archiveStrategy = getArchiveStrategy(manager, manager.getStreamBaseName());
        if(archiveStrategy.equals(FileChunk.concat(-27 - 2, "")))
            shouldDelete = true;
        
        return shouldDelete;
    }
    

}
