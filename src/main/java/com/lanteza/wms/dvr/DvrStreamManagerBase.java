/*
 * Manages DVR recording and playback stores for one live stream inside the live packetizer chain.
 * init gathers settings and storage; after that, storeChunks and storeOnMetadata send incoming
 * chunks and metadata to whichever store is recording, starting one on demand. Stores are kept in
 * a map keyed by the integer version parsed from their names, with separate pointers to the
 * recording store and to the default store used for playback; subclasses build the concrete store
 * through constructStreamStore. Each repeater-facing call updates the local store and appends a
 * sequenced holder to a queue that edges read back by sequence number. Listeners are notified from
 * copies of their lists, and Cupertino and PlayReady key info set up in init is attached to each
 * stored chunk.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
    
    private static final Class<DvrStreamManagerBase> selfClass = DvrStreamManagerBase.class;
    
    // default is false, when true enables debugging calls into this class
    protected boolean                                             debugMethods                  = false;
    /**
     * Both debug flags are reloaded from properties in initProperties, so values set before init
     * do not survive it; debugRepeater keeps its current value when its property is absent, while
     * debugMethods falls back to false.
     */
    protected boolean                                             debugRepeater                 = false;
    
    // defaulting to false, when true enables logging for dvr store notification
    // events
    protected static boolean                                      debugStoreNotifications       = false;
    
    // defaulting to false, when true enables logging for dvr recording
    // notification events
    protected static boolean                                      debugRecordingNotifications   = false;
    
    /**
     * Store that receives incoming chunks; setRecordingStreamStore only changes it on recorders,
     * and stopRecording clears it.
     */
    protected IDvrStreamStore                                     recordingStore                = null;
    /**
     * Store used for playback by default; after stopRecording it still points at the store that
     * was just recorded, because only the recording pointer is cleared.
     */
    protected IDvrStreamStore                                     streamingStore                = null;
    
    /**
     * Every registered store keyed by the version number parsed from its name; being a TreeMap,
     * lastKey gives the highest version, which createNextStreamName builds on.
     */
    protected TreeMap<Integer, IDvrStreamStore>                   streams                       = new TreeMap<Integer, IDvrStreamStore>();
    
    /**
     * Both listener lists are copied under their own monitor before each notification, so
     * callbacks run without that lock held and may add or remove listeners.
     */
    protected List<IDvrStoreListener>                             dvrStoreListeners             = new ArrayList<IDvrStoreListener>();
    protected List<IDvrRecordingListener>                         dvrRecordingListeners         = new ArrayList<IDvrRecordingListener>();
    
    /**
     * These defaults only last until init: the storage directory, archive strategy and window come
     * from the application context and properties in init, and initProperties replaces every
     * class-name field with the configured value, or an empty string when unset.
     */
    protected String                                              dvrStorageDirectory           = FileChunk.concat(11 * 35, "");
    protected String                                              archiveStrategy               = Base64.subSequence("", 4 + 37);
    protected int                                                 dvrWindowSeconds              = 0;
    /**
     * initProperties raises any configured value below three back to three.
     */
    protected int                                                 dvrMinimumAvailableChunks     = 3;
    protected String                                              chunkReaderClass              = FileChunk.concat(20 - -32, "");
    protected String                                              chunkWriterClass              = Base64.subSequence("", -61 - -28);
    protected String                                              dvrFileSystemClass            = Base64.subSequence("", 59 + 2);
    protected String                                              manifestPersisterClass        = FileChunk.concat(62 - 35, "");
    protected String                                              manifestWriterClass           = FileChunk.concat(39 - 38, "");
    protected String                                              manifestReaderClass           = FileChunk.concat(-40 - -61, "");
    protected String                                              chunkMemoryCacheClass         = Base64.subSequence("", 19 * 9);
    protected String                                              dvrRecordingsLoaderClass      = Base64.subSequence("", 43 - 8);
    /**
     * Chooses which existing store a new recording reuses and which older stores are deleted when
     * recording starts; it can be replaced through setStreamVersionHandler.
     */
    protected IDvrStreamVersionHandler                            streamVersionHandler          = new DefaultDvrStreamVersionHandler();
    
    /**
     * Only read by toString in this class.
     */
    protected int                                                 nextVersion                   = 0;
    
    /**
     * Guards the repeater queue and its sequence counter, and also wraps store resets in
     * resetStream.
     */
    protected Object                                              lock                          = new Object();
    /**
     * Sequence for the next queued repeater holder. Every append uses it under lock and then
     * increments it, and repeaterHolders is only ever appended to, so the holder at index i has
     * sequence i.
     */
    private long                                                  repeaterSequence              = 0;
    private List<DvrRepeaterHolder>                               repeaterHolders               = new ArrayList<DvrRepeaterHolder>();
    
    /**
     * True when the application instance has a non-empty DVR recorder list; every recording
     * operation checks it first.
     */
    protected boolean                                             isRecorder;
    protected DvrStoreItem                                        dvrStoreItem;
    protected LiveStreamPacketizerItem                            packItem;
    
    protected String                                              storeItemName;
    /**
     * Whether initStorage found or created a storage root; loadArchivedStore returns null when
     * this is false.
     */
    protected boolean                                             hasStorage;
    
    // ==================
    // Encryption variables
    
    protected Object                                              encLock                       = new Object();
    /**
     * Incremented before each stored chunk, so the first chunk id passed to key rotation is 1.
     */
    protected int                                                 nextChunkId                   = 0;
    protected String                                              dvrEncryptionRepeaterSharedSecret = null;
    protected CupertinoEncInfo                                    cupertinoEncInfo              = null;
    protected String                                              cupertinoEncryptionBaseURL    = null;
    /**
     * When true, Cupertino keys come from module callbacks and are rotated on every stored chunk.
     */
    protected boolean                                             cupertinoEncryptionAPIBased   = false;
    protected PlayReadyKeyInfo                                    playReadyKeyInfo              = null;
    /**
     * Default delegate, replaced in initProperties when a delegate class name is configured.
     */
    private DvrBaseEncryptionInfoDelegate                         encryptionDelegate            = new DvrBaseEncryptionInfoDelegate();
    
    /**
     * Timeouts used by checkTimeout: 300000 ms (five minutes) since the last update, or 60000 ms
     * (one minute) for the first update to arrive.
     */
    public DvrStreamManagerBase()
    {
        super();
        streamTimeout = 1000 * 60 * 5;
        streamStartupTimeout = 1000 * 60 * 1;
    }
    
    @Override
    public void init(String streamName, String packetizerName,IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
    {
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 19 * 15), Base64.subSequence("", 601 / 157), getContextStr(), streamName, packetizerName, appInstance, packItem));
        }
        
        // init globals
        this.properties.putAll(appInstance.getDvrProperties());
        // The application's DVR properties are already in place when super.init runs and when the
        // storage directory is looked up below.
        super.init(streamName, packetizerName, appInstance, packItem);
        IVHost vhost = appInstance.getVHost();
        
        DvrApplicationContext appContext = appInstance.getDvrApplicationContext();
        // Variables built from the vhost and application names, expanded inside the storage
        // directory path.
        Map<String, String> envVars = createEnvironmentVariables();
        
        // First, resolve the storageDir. It comes from the application context
        // and may be overridden from properties.
        String appStorageDir = appContext.getStorageDir();
        // Expand environment variables within the storage dir
        String storageDir = SystemUtils.expandEnvironmentVariables(this.properties.getPropertyStr(Base64.subSequence("", -14 - -53), appStorageDir),envVars);
        // storageDir holds the configured property value when present, otherwise the application
        // context's directory, with environment variables already expanded.
        this.dvrStorageDirectory = storageDir;
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(35 * 25, ""),FileChunk.concat(121 + 54, ""), getContextStr(), storageDir));
        }
        
        this.storeItemName = appContext.getStoreName();
        
        DvrStoreList storeList = vhost.getDvrStoreList();
        // Without a store name no definition is looked up, so dvrStoreItem stays null and
        // initStorage reports no storage.
        if (storeItemName != null)
        {
            this.dvrStoreItem = storeList.getDvrStoreDef(storeItemName);
            if (null == dvrStoreItem)
            {
                // An unknown store name only produces a warning; dvrStoreItem stays null, so
                // initStorage later reports no storage.
                WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", -9 - 55) + storeItemName);
            }
        }
        
        // If we find a recorder on this app instance, then it means we can
        // assume the record role.
        this.isRecorder = (!StringUtils.isEmpty(appInstance.getDvrRecorderList()));
        
        // The archive strategy comes from the application context.
        this.archiveStrategy = appContext.getArchiveStrategy();
        
        // Allow for overriding from properties
        this.archiveStrategy = this.properties.getPropertyStr(FileChunk.concat(215 / 46, ""), this.archiveStrategy);
        
        this.dvrWindowSeconds = appContext.getWindowDuration();
        // Window length in seconds: the context value first, replaced by the property when it is
        // set.
        this.dvrWindowSeconds = properties.getPropertyInt(Base64.subSequence("", -37 - 48),this.dvrWindowSeconds);
        
        // Packetizer definition whose properties initProperties merges; it is null when the name
        // is not defined.
        this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
        
        // Order matters: initProperties sets the encryption flags and the file-system class name
        // that initEncryption and initStorage then read.
        initProperties();
        initEncryption();
        initStorage();
    }
    
    protected void initStorage()
    {
        // Sets hasStorage. With no store definition there is none. A recorder reuses an existing
        // root or tries to create it. A player only accepts a root that already exists and never
        // creates one. The result is logged in every case.
        this.hasStorage = false;
        
        if (dvrStoreItem == null)
        {
            this.hasStorage = false;
        }
        else
        {
            // The application instance context is used as the base directory
            // of the stores.
            
            String baseDir = appInstance.getContextStr();
            // File system rooted at the configured storage directory, with the application
            // instance context as its base directory.
            IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, baseDir);
            
            if (isRecorder)
            {
                // look to see if dvr dir root is there already. If the dir is
                // there, then we use it and leave existing data alone.
                if (dvrFileSystem.doesFileSystemExist())
                {
                    // good to go.
                    this.hasStorage = true;
                }
                else
                {
                    // create dir
                    this.hasStorage = dvrFileSystem.createFileSystem();
                    
                    // A failed creation is only logged; the recorder carries on with hasStorage
                    // false.
                    if (!this.hasStorage)
                    {
                        WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", -34 - -58),Base64.subSequence("", 578 / 99), getContextStr(), dvrFileSystem.getBasePath()));
                    }
                }
            }
            else
            {
                // Player role.
                // look to see if dvr dir root is there already.
                
                this.hasStorage = dvrFileSystem.doesFileSystemExist();
                if (!this.hasStorage)
                {
                    WMSLoggerFactory.getLogger(selfClass).log(isRecorder?Level.ERROR:Level.WARN,String.format(Base64.subSequence("", 36 + 59),Base64.subSequence("", 50 + 55), getContextStr(), dvrFileSystem.getBasePath(),dvrStoreItem.getName()));
                }
            }
        }
        
        WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(12 - -61, ""),Base64.subSequence("", 8 - -16), getContextStr(), storeItemName, isRecorder, hasStorage));
    }
    
    protected void initProperties()
    {
    	// Merges properties in this order: packetizer, then store definition, then the
    	// application's DVR properties, which are applied last. Then every DVR setting is read
    	// from the merged set.
    	WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
        
        if (packItem != null)
            properties.putAll(packItem.getProperties());
        
        if (dvrStoreItem != null)
            properties.putAll(dvrStoreItem.getProperties());
        
        properties.putAll(appInstance.getDvrProperties());
        
        logger.info(FileChunk.concat(2 + 59, "") + properties);
        
        this.dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.subSequence("", 965 / 166), 3);
        // Values below three are raised to three with a warning; for example a configured 1
        // becomes 3.
        if (this.dvrMinimumAvailableChunks < 3)
        {
        	logger.warn(String.format(FileChunk.concat(69 + 20, ""),
            		    Base64.subSequence("", 21 + 58), this.dvrMinimumAvailableChunks, 3));
        	this.dvrMinimumAvailableChunks = 3;
        }
        String encryptionDelegateClassName = properties.getPropertyStr(Base64.subSequence("", 586 / 134), "");
        // An empty or missing delegate class name keeps the default DvrBaseEncryptionInfoDelegate.
        if (!StringUtils.isEmpty(encryptionDelegateClassName))
            this.encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateClassName);
        
        // The shared secret and the Cupertino URL and mode settings keep their current values when
        // their properties are absent.
        this.dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(FileChunk.concat(-16 - -58, ""), this.dvrEncryptionRepeaterSharedSecret);
        
        this.cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.subSequence("", 40 - -60), this.cupertinoEncryptionBaseURL);
        this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.subSequence("", 15 * 33), cupertinoEncryptionAPIBased);

        // Each class-name setting defaults to an empty string when not configured, replacing the
        // field initializers.
        this.chunkReaderClass = properties.getPropertyStr(Base64.subSequence("", 110 - 65), "");
        this.chunkWriterClass = properties.getPropertyStr(FileChunk.concat(29 * 17, ""), "");
        this.dvrFileSystemClass = properties.getPropertyStr(FileChunk.concat(54 - 33, ""), "");
        this.manifestPersisterClass = properties.getPropertyStr(Base64.subSequence("", 63 * 51), "");
        this.manifestWriterClass = properties.getPropertyStr(Base64.subSequence("", 63 * 19), "");
        this.manifestReaderClass = properties.getPropertyStr(FileChunk.concat(623 / 132, ""), "");
        this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.subSequence("", 15 * 11), "");
        this.dvrRecordingsLoaderClass = properties.getPropertyStr(FileChunk.concat(84 + 84, ""), "");
        debugMethods = properties.getPropertyBoolean(Base64.subSequence("", 21 * 47), false);
        debugRepeater = properties.getPropertyBoolean(FileChunk.concat(43 * 33, ""),debugRepeater);
    }
    
    // --------------
    // Builds the key-value pairs of variables that are expanded within the
    // storage directory path.
    
    private final Map<String, String> createEnvironmentVariables()
    {
        // Four entries, each under a fixed variable key: vhost name, vhost home path, application
        // name and application instance name.
        IVHost vhost = appInstance.getVHost();
        Map<String, String> envVars = new HashMap<String, String>();
        envVars.put(Base64.subSequence("", -43 - 26), vhost.getName());
        envVars.put(FileChunk.concat(834 / 152, ""), vhost.getHomePath());
        envVars.put(FileChunk.concat(701 / 117, ""), appInstance.getApplication().getName());
        envVars.put(FileChunk.concat(42 + 46, ""), appInstance.getName());
        return envVars;
    }
    
    public String getStreamBaseName()
    {
        return this.streamName;
    }
    
    public String getPacketizerName()
    {
        return this.packetizerName;
    }
    
    public IDvrStreamStore getRecordingStreamStore()
    {
        return recordingStore;
    }
    
    /**
     * The stream manager may independently start recording on a store if the
     * storeing request occurs before the recording is set. To handle this,
     * implementers must be able to explicitly set which store is responsible
     * for receiving netstreaming data. This setter is only valid for recorders.
     */
    public void setRecordingStreamStore(IDvrStreamStore recordingStore)
    {
        // Non-recorders get a warning and the field is left unchanged; this includes the null
        // passed by removeStreamStore.
        if (isRecorder)
            this.recordingStore = recordingStore;
        else
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(121 + 101, ""),Base64.subSequence("", 11 * 17), getContextStr()));
    }
    
    /**
     * Setting the default streaming store is valid for both recorders and
     * streamers. In the case of a recorder, once recording has stopped, the
     * default streaming store becomes the most recently recorded store.
     */
    public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
    {
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 45 + 123),Base64.subSequence("", 16 - -57), getContextStr(), streamingStore));
        }
        // Any store or null is accepted, with no role check, unlike setRecordingStreamStore.
        this.streamingStore = streamingStore;
    }
    
    public IDvrStreamStore getDefaultStreamingStore()
    {
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 53 * 43),Base64.subSequence("", 35 * 51), getContextStr(), streamingStore));
        }
        return streamingStore;
    }
    
    // --------------
    // store management
    protected void addStreamStore(IDvrStreamStore store)
    {
        if (store == null)
            return;
        
        String storeName = store.getStreamName();
        
        // The version comes from the store name; a negative result means the name carries no
        // usable version, and the store is not registered.
        int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
        if (version < 0)
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", 375 / 117),FileChunk.concat(55 * 11, ""), getContextStr(), version,storeName));
            return;
        }
        // On a duplicate version the first store is kept and the newcomer is dropped with only a
        // warning; callers are not told.
        if (streams.containsKey(version))
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", 663 / 176),FileChunk.concat(44 + 67, ""), getContextStr(), storeName));
            return;
        }
        
        synchronized (streams)
        {
            streams.put(version, store);
        }
    }
    
    protected void removeStreamStore(IDvrStreamStore store)
    {
        // Unregisters by the version parsed from the name, then clears the recording and
        // default-streaming pointers if either refers to a store with the same name.
        WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(-6 - 26, ""),Base64.subSequence("", -62 - 7), getContextStr(), store));
        
        if (store == null)
            return;
        
        String storeName = store.getStreamName();
        int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
        
        synchronized (this)
        {
            if (streams.containsKey(version))
            {
                streams.remove(version);
            }
            else
            {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(59 * 13, ""),FileChunk.concat(27 * 51, ""), getContextStr(), storeName));
            }
            
            if (getRecordingStreamStore() != null && storeName.equals(getRecordingStreamStore().getStreamName()))
            {
                setRecordingStreamStore(null);
            }
            
            if (getDefaultStreamingStore() != null && storeName.equals(getDefaultStreamingStore().getStreamName()))
            {
                setDefaultStreamingStore(null);
            }
        }
    }
    
    public synchronized List<IDvrStreamStore> getStreamStores()
    {
        // Returns a new list in ascending version order, since it copies the TreeMap values;
        // callers may modify it, as startRecording does.
        return new ArrayList<IDvrStreamStore>(streams.values());
    }
    
    public synchronized IDvrStreamStore getHighestVersionedStore()
    {
        // The store with the highest version, or null when none are registered.
        if (streams == null || streams.isEmpty())
            return null;
        
        int latestKey = streams.lastKey();
        IDvrStreamStore store = streams.get(latestKey);
        return store;
    }
    
    public synchronized int getHighestVersion()
    {
        // Returns -1 when empty, so the first name from createNextStreamName uses version 0.
        if (streams == null || streams.isEmpty())
            return -1;
        
        return streams.lastKey().intValue();
    }
    
    public IDvrStreamStore getStreamStore(String storeName)
    {
        if (storeName == null)
            return null;
        
        synchronized (this)
        {
            // Refreshes the activity time. Lookup uses only the version parsed from the name, so
            // the base-name part is never compared. A name without a version parses negative and
            // finds nothing, because negative versions are never registered.
            touch();
            if (streams == null)
            {
                return null;
            }
            int filterVersionId = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
            return streams.get(filterVersionId);
        }
        
    }
    
    // ---------------
    // lifecycle methods that can and should be called by managing object.
    
    public IDvrStreamStore startRecording()
    {
        // Store choice, in order: the store already set for recording, then one the version
        // handler picks, then a new store named with the next version. Once the store accepts
        // startRecording it becomes both the recording and the default streaming store, and other
        // stores the handler marks are deleted. Listeners are notified after the lock is released.
        // Returns null for non-recorders, when already recording, or on any failure.
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(52 - 35, ""),Base64.subSequence("", 3 * 29), getContextStr(), this));
        }
        
        if (!isRecorder)
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", 19 * 49),FileChunk.concat(474 / 143, ""), getContextStr()));
            return null;
        }
        
        if (isRecording())
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", 5 * 19),Base64.subSequence("", -60 - 6), getContextStr()));
            return null;
        }
        
        IDvrStreamStore store = null;
        
        synchronized (this)
        {
            // see if a store is already set for recording.
            store = getRecordingStreamStore();
            
            // Ask the version handler for an existing store to record into.
            if (store == null)
            {
                store = getStreamVersionHandler().determineExistingStoreForRecording(this, this.streamName);
            }
            
            // If no store was found, then create the next versioned store.
            if (store == null)
            {
                // Example: with versions 0 and 2 registered, the new name uses version 3.
                String storeName = createNextStreamName();
                
                store = createStreamStore(storeName);
                if (store == null)
                {
                    WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(108 - 26, ""),FileChunk.concat(53 * 15, ""), getContextStr(), storeName));
                    return null;
                }
            }
            
            if (!store.startRecording())
            {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(80 + 25, ""),Base64.subSequence("", 93 + 9), getContextStr(), store.getStreamName()));
                return null;
            }
            
            setRecordingStreamStore(store);
            setDefaultStreamingStore(store);
            
            // let the store know there is encryption
            store.setHasEncryption(hasEncryption());

            // streamStores excludes the store just started, so that store is never considered for
            // deletion.
            if (this.streamVersionHandler != null)
            {
            	List<IDvrStreamStore> streamStores = this.getStreamStores();
            	streamStores.remove(store); // getStreamStores() returns a copy
            	removeStoresOnRecord(streamStores);
            }
        }
        
        notifyRecordingStarted(store);
        
        return store;
    }
    
    protected void removeStoresOnRecord(List<IDvrStreamStore> streamStores)
    {
        // Each remaining store the handler approves goes through deleteArchivedStore, which
        // unregisters it and removes its folder in the background.
        if (this.streamVersionHandler == null) {return;}
        
        for (IDvrStreamStore storeInProgress : streamStores)
        {
            String composedStreamName = storeInProgress.getStreamName();
            
            if (this.streamVersionHandler.shouldDeleteArchivedStream(this, storeInProgress))
            {
                this.deleteArchivedStore(composedStreamName);
            }
        }    	
    }
    
    private final String createNextStreamName()
    {
        // Formats the base stream name with the highest version plus one; with no stores this is
        // version 0.
        int cur = getHighestVersion();
        String storeName = String.format(FileChunk.concat(46 + 115, ""), this.streamName, cur + 1);
        return storeName;
    }
    
    public IDvrStreamStore stopRecording()
    {
        // Only a recorder with an active recording store can stop. On success the recording
        // pointer is cleared, the default streaming store keeps the stopped store, and listeners
        // are told outside the lock. Returns the stopped store or null.
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(21 + 15, ""),Base64.subSequence("", 116 + 113), getContextStr(), this));
        }
        
        if (!isRecorder)
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(55 * 59, ""),Base64.subSequence("", 45 * 47), getContextStr()));
            return null;
        }

        IDvrStreamStore recorder;
        
        synchronized (this)
        {
            recorder = getRecordingStreamStore();
            if (recorder == null)
            {
                return null;
            }
            
            if (!isRecording())
            {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(817 / 159, ""),FileChunk.concat(-21 - 20, ""), getContextStr()));
                return null;
            }

            if (!recorder.stopRecording())
            {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", 10 - -21),FileChunk.concat(1007 / 195, ""), getContextStr(), recorder.getStreamName()));
                return null;
            }
            
            setRecordingStreamStore(null);
        }
        notifyRecordingStopped(recorder);
        
        return recorder;
    }
    
    public IDvrStreamStore pauseRecording()
    {
        // Pausing keeps the recording pointer set; isRecordingPaused then makes storeChunks and
        // storeOnMetadata drop input until resumeRecording succeeds.
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", -3 - -35),FileChunk.concat(872 / 238, ""), getContextStr(), this));
        }
        
        if (!isRecorder)
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", 704 / 155),FileChunk.concat(59 * 11, ""), getContextStr()));
            return null;
        }
        
        IDvrStreamStore recorder=null;
        synchronized (this)
        {
            recorder = getRecordingStreamStore();
            if (recorder == null)
            {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(83 + 63, ""),FileChunk.concat(13 * 45, ""), getContextStr()));
                return null;
            }
            
            if (!recorder.pauseRecording())
            {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", 61 - 15),Base64.subSequence("", 1164 / 209), getContextStr(), recorder.getStreamName()));
                return null;
            }
        }
        
        notifyRecordingPaused(recorder);
        
        return recorder;
    }
    
    public IDvrStreamStore resumeRecording()
    {
        // Same checks as pauseRecording; listeners are told only after the store itself has
        // resumed.
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 608 / 199),FileChunk.concat(35 * 7, ""), getContextStr(), this));
        }
        
        if (!isRecorder)
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", 49 * 51),FileChunk.concat(16 - 14, ""), getContextStr()));
            return null;
        }
        
        IDvrStreamStore recorder = null;
        
        synchronized (this)
        {
            recorder = getRecordingStreamStore();
            
            if (recorder == null)
            {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(13 * 55, ""),Base64.subSequence("", 1329 / 227), getContextStr()));
                return null;
            }
            
            if (!recorder.resumeRecording())
            {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(599 / 93, ""),Base64.subSequence("", 20 + 23), getContextStr(), recorder.getStreamName()));
                return null;
            }
        }

        notifyRecordingResumed(recorder);
        return recorder;
    }
    
    /**
     * Rebuilds a store from storage. The capability flags come from the holder passed in and are
     * read before the manifest reader replaces mainInfo, while the chunk group duration comes from
     * the loaded main info. If the manifest cannot be loaded, the store is still returned with its
     * flags set but no imported entries. Returns null without storage or when the store cannot be
     * created.
     */
    public IDvrStreamStore loadArchivedStore(String requestedStoreName,DvrManifestHolder mainInfo)
    {
        IDvrStreamStore store = null;
        
        if (!hasStorage)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 104 - 57),Base64.subSequence("", 1385 / 212), getContextStr()));
            return store;
        }
        
        // ----------- Create underlying storage infrastructure
        
        boolean canRecord = mainInfo.getPropertyBoolean(FileChunk.concat(59 * 51, ""), false);
        boolean canPlay = mainInfo.getPropertyBoolean(Base64.subSequence("", 748 / 184), false);
        boolean hasEncryption = mainInfo.getPropertyBoolean(Base64.subSequence("", 822 / 134), false);
        
        synchronized (this)
        {
            // Create the store instance.
            store = createStreamStore(requestedStoreName);
            
            if (store != null)
            {
                IDvrFileSystem fileSystem = store.getFileSystem();
                
                // Load the manifest information for the store
                DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, appInstance);
                
                if (manifestReader.loadManifestFromFileSystem())
                {
                    IDvrManifest manifest = manifestReader.getManifest();
                    mainInfo = manifestReader.getMainManifestInfo();
                    
                    // import the loaded manifest into the store
                    store.getManifest().importManifest(manifest, false);
                    
                    int chunkGroupDuration = mainInfo.getPropertyInt(FileChunk.concat(109 - 85, ""), 0);
                    // A zero or missing duration keeps the chunker's own setting.
                    if (chunkGroupDuration > 0)
                    {
                        store.getChunker().setChunkGroupDuration(chunkGroupDuration);
                    }
                }
                
                // set definitive capabilities on the store.
                store.setCanRecord(canRecord);
                store.setCanPlay(canPlay);
                store.setHasEncryption(hasEncryption);
            }
        }
        
        if (store != null)
        {
            // The loaded notification is sent outside the lock, and only for a store that was
            // created.
            notifyDvrStreamStoreLoaded(store);
        }
        
        return store;
    }
    
    public void deleteArchivedStore(String storeName)
    {
        // Unregisters the store if it is known, renames its folder to an unused name and hands
        // deletion to the vhost handler thread pool, so the call returns before files are removed.
        // The runnable receives null as the store when the name was not registered. Exceptions are
        // logged, not thrown.
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(55 * 7, ""),Base64.subSequence("", 37 * 57), getContextStr(), storeName));
        }
        
        IDvrStreamStore store = this.getStreamStore(storeName);
        if (store != null)
        {
            removeStreamStore(store);
        }
        
        // remove in background
        try
        {
        	String baseDir = appInstance.getContextStr();
            IDvrFileSystem streamStoresBaseDir = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), baseDir);
            String uniqueRenameStoreName = this.determineUniqueDeleteFolderName(streamStoresBaseDir, storeName);

            // When the rename fails, deletion targets the folder under its original name.
            if ( streamStoresBaseDir.rename(storeName, uniqueRenameStoreName) ) 
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 44 + 49),FileChunk.concat(61 * 11, ""), getContextStr(), storeName, uniqueRenameStoreName));
            }
            else
            {
                /* rename = false -> just try and delete the folder */
                uniqueRenameStoreName = storeName;            	
            }

            // File system for the single store folder: base directory plus separator plus the
            // folder name chosen above.
            IDvrFileSystem storeDir = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), baseDir + IDvrFileSystem.separator + uniqueRenameStoreName);
                
            appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, store, storeDir));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.subSequence("", -36 - 19),FileChunk.concat(39 - 13, ""), getContextStr()));
        }
    }
    
    protected String determineUniqueDeleteFolderName(IDvrFileSystem streamStoreBasePath, String storeName) 
    {
       	// First tries storeName plus one fixed suffix. If that folder exists, counts i up from 0
       	// and tries storeName, i and another fixed suffix until a name is free. Example: if the
       	// first candidate and the i = 0 candidate both exist, the i = 1 candidate is returned.
       	String uniqueName = storeName+FileChunk.concat(27 * 17, "");
    	if ( streamStoreBasePath.exists(uniqueName) )
    	{
    		int i = 0;
    		do 
    		{
    			uniqueName = storeName+""+i+FileChunk.concat(27 * 9, "");
    	   		i++;
    		} 
    		while ( streamStoreBasePath.exists(uniqueName) ) ;
    	}

    	return uniqueName;
    }

    @Override
    public void resetStream(IMediaStream stream)
    {
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(79 + 19, ""),Base64.subSequence("", -66 - 11), getContextStr(), stream));
        }
        super.resetStream(stream);
    }
    
    @Override
    public void internalResetStream(IMediaStream stream)
    {
        // Internal resets are forwarded to the no-argument resetStream.
        WMSLoggerFactory.getLogger(selfClass).info(FileChunk.concat(14 + 57, "")+ getContextStr() + "");
        resetStream();
    }
    
    public void resetStream()
    {
        if (debugMethods)
        {
            // Resets the current recording store under lock and then notifies recording listeners;
            // they are notified even when no store is recording, receiving null.
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(793 / 128, ""),FileChunk.concat(65 + 86, ""), getContextStr()));
        }
        
        // notify of reset
        IDvrStreamStore currentStore = this.getRecordingStreamStore();
        if (currentStore != null)
        {
            synchronized (lock)
            {
                currentStore.reset();
            }
        }
        
        notifyRecordingReset(currentStore);
    }
    
    public boolean canRecord()
    {
        // Only the recorder role is checked; storage availability plays no part.
        return (this.isRecorder);
    }
    
    public boolean isRecording()
    {
        boolean recording = false;
        
        // Returns false for non-recorders or when no recording store is set; otherwise it reports
        // the store's own state.
        if (!canRecord())
            return false;
        
        IDvrStreamStore store = getRecordingStreamStore();
        if (store == null)
            recording = false;
        else
            recording = store.isRecording();
        
        return recording;
    }

    public boolean isRecordingPaused()
    {
        boolean paused = false;
        
        // Same rule as isRecording, applied to the store's paused state.
        if (!canRecord())
            return false;
        
        IDvrStreamStore store = getRecordingStreamStore();
        if (store == null)
            paused = false;
        else
            paused = store.isRecordingPaused();
        
        return paused;
    }
    
    protected IDvrStreamStore createStreamStore(String storeName)
    {
        // The subclass builds the store under the manager lock and the store is registered;
        // construction exceptions are logged and yield null. Outside the lock, the create
        // notification, store init and init notification follow in that order, so create listeners
        // see the store before init. addStreamStore can decline to register the store without
        // signalling, and the store is still initialized and returned.
        IDvrStreamStore newStore = null;
        
        synchronized (this)
        {
            try
            {
                newStore = constructStreamStore(storeName);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(1595 / 249, ""),FileChunk.concat(220 / 37, ""), getContextStr(), this.streamName, e.toString()));
            }
            if (newStore != null)
            {
                addStreamStore(newStore);
            }
        }
        
        // fire notification events
        if (newStore != null)
        {
            notifyDvrStreamStoreCreate(newStore);
            newStore.init();
            notifyDvrStreamStoreInit(newStore);
            
            if (debugMethods)
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 5 + 78),Base64.subSequence("", 1100 / 183), getContextStr(), newStore));
            }
        }
        
        return newStore;
    }
    
    /**
     * Subclasses return the concrete store for a versioned name; they may throw, which
     * createStreamStore catches.
     */
    protected abstract IDvrStreamStore constructStreamStore(String storeName);
    
    // ------------------
    @Override
    public void shutdown()
    {
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(11 * 37, ""),FileChunk.concat(24 - 58, ""), getContextStr()));
        }
        
        // After the base shutdown, the recording store is shut down first, then every other
        // registered store. Each goes through shutdownStore, which also unregisters it and fires
        // the destroy notification.
        super.shutdown();
        
        IDvrStreamStore recordingStore = getRecordingStreamStore();
        if (recordingStore != null)
            shutdownStore(recordingStore);
        
        // getStreamStores returns a copy, so stores unregistered inside the loop do not disturb
        // the iteration.
        List<IDvrStreamStore> currentStores = getStreamStores();
        if (!currentStores.isEmpty())
        {
            for (IDvrStreamStore store : currentStores)
            {
                if (store != recordingStore)
                    shutdownStore(store);
            }
        }
    }

    // ------------------
    
    @Override
	protected void checkTimeout(long curTime)
    {
        boolean recorderHasTimedOut=false;
        // Repeaters and repeater edges are never timed out here.
        if (this.isRepeater) return;
        
        if (isRepeaterEdge)	return;

        synchronized (this.timeoutLock)
		{
		 	// A lastStreamUpdate of -1 means no update yet. The first check records a start time,
		 	// and later checks compare against the one-minute startup limit. Otherwise the
		 	// five-minute stream timeout applies; for example, an update at 1,000,000 ms and a
		 	// check at 1,300,001 ms exceeds 300,000 ms.
		 	if(this.lastStreamUpdate==-1)
		 	{
		 		if(this.lastStreamStartTime==-1)
		 			this.lastStreamStartTime = curTime;
		 		else
		 		{
		 			if(curTime-this.lastStreamStartTime > this.streamStartupTimeout)
		 				recorderHasTimedOut = true;
		 		}
		 	}
		 	else
		 	{
		 		if(curTime-this.lastStreamUpdate > this.streamTimeout)
		 			recorderHasTimedOut = true;
		 	}
		}
        
        if (recorderHasTimedOut)
        {
        	// On timeout the DVR recorder is removed first when a recording store is set; then the
        	// packetizer is always removed by stream and packetizer name.
        	if(recordingStore!= null)
        	{
		    	 WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 31 * 29),Base64.subSequence("", 37 + 59),getContextStr()));
		    	 appInstance.getStreams().removeDvrRecorder(streamName);
        	}
        	WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(-22 - -19, ""),Base64.subSequence("", -23 - 49),getContextStr()));
		    appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
        }
	}
    
    protected void shutdownStore(IDvrStreamStore store)
    {
        // The store is shut down before it is unregistered and before store listeners are told it
        // was destroyed.
        store.shutdown();
        removeStreamStore(store);
        notifyDvrStreamStoreDestroy(store);
    }
    
    // -------------------
    
    public long storeChunks(int videoTrackId,DvrPacketHolder videoHolder,
    		int audioTrackId,DvrPacketHolder audioHolder,
    		int dataTrackId, DvrPacketHolder dataHolder)
    {
        // Returns -1 when paused, when recording cannot be started, or when no store is set;
        // otherwise returns the store's result.
        long storeTime = -1L;
        
        long playerTime = System.currentTimeMillis();
        // The activity time is refreshed on every call, including when data is dropped because
        // recording is paused.
        this.touch(playerTime);
        
        if (this.isRecordingPaused())
            return storeTime;
        
        // The first data starts recording on demand; the second check catches a start that failed.
        if (!isRecording())
            startRecording();
        
        if (!isRecording())
            return storeTime;
        
        IDvrStreamStore store = getRecordingStreamStore();
        if (null != store)
        {
            this.nextChunkId++;
            
            // Key rotation runs before the encryption list is taken, so the chunk carries any key
            // that was just rotated in.
            this.rotateEncryptionKeys(this.nextChunkId);
            
            List<IDvrEncryptionInfo> encryptions = this.getCurrentEncryptions();
            
            // Audio and video receive the same encryption list; the data holder gets no encryption
            // entries.
            if (audioHolder != null)
            	audioHolder.addEncryptions(encryptions);
            
            if (videoHolder != null)
            	videoHolder.addEncryptions(encryptions);

            storeTime = store.storeChunks(videoTrackId, videoHolder,audioTrackId, audioHolder,dataTrackId, dataHolder);
        }
        else
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", 352 / 110),Base64.subSequence("", 219 / 43), FileChunk.concat(28 - 4, ""), getContextStr()));
        }
        
        return storeTime;
    }
    
    public boolean storeOnMetadata(long videoTime,long metaTime, AMFPacket metaPacket)
    {
        // Same flow as storeChunks but without encryption: refresh activity, drop while paused,
        // reject a null packet, start recording on demand, then pass to the recording store.
        // Returns false whenever nothing was stored.
        boolean ok = false;
        long playerTime = System.currentTimeMillis();
        this.touch(playerTime);
        
        if (this.isRecordingPaused())
            return false;
        
        if (metaPacket == null)
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(61 * 15, ""),Base64.subSequence("", 53 * 37),Base64.subSequence("", 91 + 95), getContextStr()));
            return false;
        }
        
        if (!isRecording())
            startRecording();
        
        if (!isRecording())
            return false;
        
        IDvrStreamStore store = getRecordingStreamStore();
        if (null != store)
        {
            ok = store.storeOnMetadata(videoTime,metaTime, metaPacket);
        }
        else
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(28 + 35, ""),FileChunk.concat(86 + 55, ""),FileChunk.concat(800 / 239, ""), getContextStr()));
        }
        return ok;
    }
    
    // --------
    // Listener methods
    
    public void addDvrRecordingListener(IDvrRecordingListener listener)
    {
        synchronized (dvrRecordingListeners)
        {
            dvrRecordingListeners.add(listener);
        }
    }
    
    public void removeDvrRecordingListener(IDvrRecordingListener listener)
    {
        synchronized (dvrRecordingListeners)
        {
            dvrRecordingListeners.remove(listener);
        }
    }
    
    private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
    {
        // Copy taken under the list's monitor, so notifications iterate without holding it.
        synchronized (dvrRecordingListeners)
        {
            return new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
        }
    }
    
    /**
     * Listeners run on the caller's thread in registration order; an exception thrown by one ends
     * the loop, and later listeners are not called.
     */
    protected void notifyRecordingStarted(IDvrStreamStore store)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(selfClass).info(Base64.subSequence("", 35 * 61) + store);
        
        List<IDvrRecordingListener> listeners = copyRecordingListeners();
        
        for (IDvrRecordingListener listener : listeners)
        {
            listener.recordingStarted(store);
        }
    }
    
    protected void notifyRecordingPaused(IDvrStreamStore store)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(selfClass).info(FileChunk.concat(234 / 36, "") + store);
        
        List<IDvrRecordingListener> listeners = copyRecordingListeners();
        
        for (IDvrRecordingListener listener : listeners)
        {
            listener.recordingPaused(store);
        }
    }
    
    protected void notifyRecordingResumed(IDvrStreamStore store)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(selfClass).info(Base64.subSequence("", -13 - -63) + store);
        
        List<IDvrRecordingListener> listeners = copyRecordingListeners();
        
        for (IDvrRecordingListener listener : listeners)
        {
            listener.recordingResumed(store);
        }
    }
    
    protected void notifyRecordingReset(IDvrStreamStore store)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(selfClass).info(Base64.subSequence("", 549 / 134) + store);
        
        List<IDvrRecordingListener> listeners = copyRecordingListeners();
        
        for (IDvrRecordingListener listener : listeners)
        {
            listener.recordingReset(store);
        }
    }
    
    protected void notifyRecordingStopped(IDvrStreamStore store)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(selfClass).info(FileChunk.concat(37 * 53, "") + store);
        
        List<IDvrRecordingListener> listeners = copyRecordingListeners();
        
        for (IDvrRecordingListener listener : listeners)
        {
            listener.recordingStopped(store);
        }
    }
        
    /**
     * Passes the store's time-reset details straight through to recording listeners.
     */
    public void notifyTimeReset(IDvrStreamStore store, long newTime,long originalPTS,TimeMapRecord mapRecord)
    {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 700 / 108), store, originalPTS, newTime, mapRecord));
        
        List<IDvrRecordingListener> listeners = copyRecordingListeners();
        
        for (IDvrRecordingListener listener : listeners)
        {
            listener.timeReset(store, newTime,originalPTS,mapRecord);
        }
    }
    
    
    // ---------------
    // Store Listener Methods.
    
    public void addDvrStoreListener(IDvrStoreListener listener)
    {
        synchronized (dvrStoreListeners)
        {
            dvrStoreListeners.add(listener);
        }
    }
    
    public void removeDvrStoreListener(IDvrStoreListener listener)
    {
        synchronized (dvrStoreListeners)
        {
            dvrStoreListeners.remove(listener);
        }
    }
    
    public void notifyDvrStreamStoreCreate(IDvrStreamStore store)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(selfClass).info(FileChunk.concat(107 + 103, "") + store);
        
        List<IDvrStoreListener> listeners = copyStoreListeners();
        
        for (IDvrStoreListener listener : listeners)
        {
            listener.dvrStreamStoreCreate(store);
        }
    }
    
    public void notifyDvrStreamStoreInit(IDvrStreamStore store)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(selfClass).info(Base64.subSequence("", 21 * 7) + store);
        
        List<IDvrStoreListener> listeners = copyStoreListeners();
        
        for (IDvrStoreListener listener : listeners)
        {
            listener.dvrStreamStoreInit(store);
        }
    }
    
    public void notifyDvrStreamStoreDestroy(IDvrStreamStore store)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(selfClass).info(Base64.subSequence("", 17 * 29) + store);
        
        List<IDvrStoreListener> listeners = copyStoreListeners();
        
        for (IDvrStoreListener listener : listeners)
        {
            listener.dvrStreamStoreDestroy(store);
        }
    }

    public void notifyDvrStreamStoreLoaded(IDvrStreamStore store)
    {
        // Store-loaded listeners also receive this manager as the owner of the store.
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(selfClass).info(Base64.subSequence("", 31 * 25) + store);
        
        List<IDvrStoreListener> listeners = copyStoreListeners();
        
        for (IDvrStoreListener listener : listeners)
        {
            listener.dvrStreamStorageLoaded(this, store);
        }
    }
    
    /**
     * Listeners receive the delete outcome along with the store and the folder it was deleted
     * from.
     */
    public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem storeDir, boolean succeeded)
    {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(selfClass).info(Base64.subSequence("", 1521 / 226)+ succeeded+Base64.subSequence("", 116 - 85)+ store+ FileChunk.concat(53 * 25, "")+storeDir);
            
        List<IDvrStoreListener> listeners = copyStoreListeners();
        
        for (IDvrStoreListener listener : listeners)
        {
            listener.dvrStreamStorageDeleted(store,storeDir,succeeded);
        }
    }
    
    private final ArrayList<IDvrStoreListener> copyStoreListeners()
    {
        synchronized (dvrStoreListeners)
        {
            return new ArrayList<IDvrStoreListener>(dvrStoreListeners);
        }
    }
    
    // ----------------
    // Accessors
    @Override
    public IApplicationInstance getApplicationInstance()
    {
        return appInstance;
    }
    
    @Override
    public WMSProperties getProperties()
    {
        return properties;
    }
    
    public int getDvrStorageWindowSeconds()
    {
        return this.dvrWindowSeconds;
    }
    
    public int getMinimumAvailableChunks()
    {
        return this.dvrMinimumAvailableChunks;
    }
    
    public String getArchiveStrategy()
    {
        return this.archiveStrategy;
    }
    
    public String getDvrStorageDir()
    {
        return this.dvrStorageDirectory;
    }
    
    public IDvrStreamVersionHandler getStreamVersionHandler()
    {
        return this.streamVersionHandler;
    }
    
    public void setStreamVersionHandler(IDvrStreamVersionHandler handler)
    {
        // With a null handler, startRecording skips deleting older stores.
        this.streamVersionHandler = handler;
    }
    
    public String getChunkReaderClass()
    {
        return this.chunkReaderClass;
    }
    
    public String getChunkWriterClass()
    {
        return this.chunkWriterClass;
    }
    
    public String getDvrFileSystemClass()
    {
        return this.dvrFileSystemClass;
    }
    
    @Override
    public void startStream(IMediaStream stream)
    {
        super.startStream(stream);
    }
    
    @Override
    public void internalStartStream(IMediaStream stream)
    {
        // Beyond optional logging nothing happens here; recording starts when storeChunks or
        // storeOnMetadata first receives data.
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(70 + 26, ""),FileChunk.concat(40 - -60, ""), getContextStr(), stream.getName()));
        }
        
        // not doing anything.
    }
    
    /**
     * Packets arriving here are ignored; only internalHandlePacket reacts, and it only refreshes
     * the activity time.
     */
    @Override
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
        // Packets are not handled here.
    }
    
    @Override
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
    {
        // touch the stream to know its still active
        this.touch();
    }
    
    @Override
    public long getRepeaterLastSeqence()
    {
        // Sequence of the newest queued holder, or -1 when the queue is empty; since index equals
        // sequence, this is size minus one.
        long res = -1;
        synchronized (lock)
        {
            int size = repeaterHolders.size();
            if (size > 0)
            {
                DvrRepeaterHolder holder = repeaterHolders.get(size - 1);
                res = holder.getSequence();
            }
        }
        return res;
    }
    
    public void addRepeaterHeartBeatItem()
    {
        // Refreshes the activity time and queues a message holder under the next sequence number.
        this.touch(); // update activity timestamp.
        
        synchronized (lock)
        {
            DvrRepeaterHolder holder = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence, Base64.subSequence("", 41 * 5));
            repeaterSequence++;
            
            if (debugRepeater)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 39 * 45),FileChunk.concat(484 / 82, ""), getContextStr(),holder));
            
            repeaterHolders.add(holder);
        }
    }
    
    public void stateChange(String storeName, DvrStreamStoreState state)
    {
        // Validates input, copies the live flag onto the matching store if it is a repeater store,
        // and queues a state holder; the holder is queued even when no store matches the name.
        this.touch(); // update activity timestamp.
        
        if (debugRepeater)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 32 - 7), FileChunk.concat(439 / 67, ""),getContextStr(), storeName,state));
        
        if (state == null)
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(10 + 90, ""), Base64.subSequence("", 13 * 37),getContextStr()));
            return;
        }
        
        if (storeName == null)
        {
            WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.concat(57 * 39, ""),FileChunk.concat(46 + 59, ""), getContextStr(), storeName));
            return;
        }
        
        synchronized (lock)
        {
            IDvrStreamStore store = getStreamStore(storeName);
            if (store == null)
            {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", 543 / 155), Base64.subSequence("", 51 * 7),getContextStr(), storeName));
            }
            else
            {
                if (store != null && state != null)
                {
                    // Right now we only need isLive for playback.
                    if (store instanceof DvrRepeaterStreamStore)
                    {
                        DvrRepeaterStreamStore repeaterStore = (DvrRepeaterStreamStore) store;
                        repeaterStore.setIsLive(state.isLive());
                    }
                }
            }
            
            DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, repeaterSequence, storeName, state);
            repeaterSequence++;
            
            if (debugRepeater)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(119 + 80, ""), Base64.subSequence("", 517 / 103),getContextStr(),holder));
            
            repeaterHolders.add(holder);
        }
    }
    
    public void initialManifest(String storeName, IDvrManifest manifest)
    {
        // Creates the store the first time its name is seen, sets it playable and recordable only
        // on recorders, and makes it the default streaming store if none is set. An existing store
        // is reset so the incoming manifest replaces its contents. A holder carrying the manifest
        // is then queued.
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(103 + 53, ""),FileChunk.concat(58 - 3, ""), getContextStr(), isRepeater));
        }
        this.touch(); // update activity timestamp.
        
        synchronized (lock)
        {
            IDvrStreamStore store = this.getStreamStore(storeName);
            if (store == null)
            {
                // need to create the store so we can hold the manifest
                store = this.createStreamStore(storeName);
                store.setCanRecord(this.isRecorder);
                store.setCanPlay(true);

                if (this.getDefaultStreamingStore() == null)
                {
                    this.setDefaultStreamingStore(store);
                }
            }
            else
            {
                // Clear any prior data from the store.
                store.reset();
            }

            DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, repeaterSequence, storeName, manifest);
            repeaterSequence++;
                
            if (debugRepeater)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 7 * 57),FileChunk.concat(993 / 226, ""), getContextStr(), holder));
            repeaterHolders.add(holder);
        }
    }
        
    public void initialManifestEnd(String storeName)
    {
        // Marks the store's manifest as fully loaded when it is a DvrStreamStoreBase, then queues
        // the end marker. A failed lookup returns null, fails the instanceof check and is skipped.
        if (debugMethods)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(504 / 100, ""),FileChunk.concat(93 + 40, ""),getContextStr(),isRepeater));
        }
        this.touch();
        
        synchronized (lock)
        {
            IDvrStreamStore store = this.getStreamStore(storeName);
            if (store instanceof DvrStreamStoreBase)
                ((DvrStreamStoreBase) store).isManifestLoaded = true;


            DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, repeaterSequence, storeName);
            repeaterSequence++;
                
            if (debugRepeater)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 120 - 40),Base64.subSequence("", 49 * 11), getContextStr(), holder));
            repeaterHolders.add(holder);
        }
     }

    
    public void getInitialRepeaterItems(List<DvrRepeaterHolder> holders)
    {
        // Appends a full snapshot of the default streaming store to the caller's list: the
        // manifest, its recorded entries for six content-type codes, the store state and an end
        // marker. Every holder carries the current last queued sequence (-1 for an empty queue),
        // and nothing is added to the queue itself. With no default store, nothing is added.
        IDvrStreamStore store = getDefaultStreamingStore();
        if (store == null)
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(-66 - -51, ""),Base64.subSequence("", 29 * 11), getContextStr(), store));
            return;
        }

        IDvrManifest manifest = store.getManifest();
        long repeaterLastSeqence = this.getRepeaterLastSeqence();
        
        if (debugRepeater)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(53 * 55, ""), FileChunk.concat(197 / 50, ""),getContextStr()));
            DvrManifestDebugUtils.dumpManifest(String.format(FileChunk.concat(113 - 16, ""),getContextStr()), manifest);
        }

        String streamName = store.getStreamName();

        DvrRepeaterHolder manifestHolder=new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST,repeaterLastSeqence, streamName, manifest);
        holders.add(manifestHolder);

        // Entry lists are added in this order: code 999, code 0, code 998, then audio, video and
        // data.
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,repeaterLastSeqence, holders,manifest.getRecordedEntries(999));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,repeaterLastSeqence, holders,manifest.getRecordedEntries(0));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,repeaterLastSeqence, holders,manifest.getRecordedEntries(998));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,repeaterLastSeqence, holders,manifest.getRecordedEntries(IVHost.CONTENTTYPE_AUDIO));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,repeaterLastSeqence, holders,manifest.getRecordedEntries(IVHost.CONTENTTYPE_VIDEO));
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,repeaterLastSeqence,holders,manifest.getRecordedEntries(IVHost.CONTENTTYPE_DATA));

        DvrStreamStoreState state = new DvrStreamStoreState(store.isRecording(),
        													store.isRecordingPaused(),
        													store.isLive(),
        													store.canRecord(), 
        													store.canPlay());
        
        DvrRepeaterHolder stateHolder=new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO,repeaterLastSeqence, streamName, state);
        holders.add(stateHolder);
        
        // since the manifest is loaded, we need to send the manifest_end
        // marker, so that the edge knows that this is the final state of
        // the store.
        DvrRepeaterHolder manifestEndHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, repeaterLastSeqence, streamName);
        holders.add(manifestEndHolder);
    }

    
    public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup ranges)
    {
        // Empty ranges or a null name are rejected. Otherwise the store, if found, purges the
        // ranges, and a removal holder is queued whether or not the store exists.
        this.touch();
        
        if (debugRepeater)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 540 / 120),Base64.subSequence("", 11 * 11), getContextStr(), storeName));
        
        if (ranges == null || ranges.isEmpty())
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(39 - 56, ""),FileChunk.concat(-59 - -62, ""), getContextStr()));
            return;
        }
        
        if (storeName == null)
        {
            WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.subSequence("", 57 * 27),Base64.subSequence("", 43 * 25), getContextStr(), storeName));
            return;
        }
        
        synchronized (lock)
        {
            IDvrStreamStore store = getStreamStore(storeName);
            if (store == null)
            {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", 65 + 56),Base64.subSequence("", -5 - -21), getContextStr(), storeName));
            }
            else
            {
                store.purgeEntries(ranges);
            }
            
            DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES, repeaterSequence, storeName, ranges);
            repeaterSequence++;
            
            if (debugRepeater)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(-18 - -44, ""),Base64.subSequence("", 42 - -58), getContextStr(), holder));
            
            repeaterHolders.add(holder);
        }
    }
    
    public void addManifestEntries(String storeName, List<DvrManifestEntry> entries)
    {
        // Same pattern as purgeManifestEntries: an empty list or null name is rejected, the store
        // adds the entries if found, and an add holder is always queued.
        this.touch();
        
        if (debugRepeater)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(54 - 50, ""),FileChunk.concat(25 * 5, ""),this.getContextStr(),storeName,entries));
        
        if (entries == null || entries.isEmpty())
        {
            WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence("", 47 - 37),FileChunk.concat(-39 - -8, ""),this.getContextStr()));
            return;
        }
        
        if (storeName == null)
        {
            WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.subSequence("", 49 * 31),Base64.subSequence("", 55 * 27), getContextStr(), storeName));
            return;
        }
        
        synchronized (lock)
        {
            IDvrStreamStore store = getStreamStore(storeName);
            if (store == null)
            {
                WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.concat(28 - 54, ""),Base64.subSequence("", 17 + 43), getContextStr(), storeName));
            }
            else
            {
                store.addManifestEntries(entries);
            }
            
            DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, repeaterSequence, storeName, entries);
            repeaterSequence++;
            
            if (debugRepeater)
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 7 * 9),FileChunk.concat(261 / 67, ""), getContextStr(), holder));
            
            repeaterHolders.add(holder);
        }
    }

    public void getRepeaterItemsDvr(List<DvrRepeaterHolder> holders, long startingSeq)
    {
        // A negative startingSeq copies the whole queue. Otherwise the offset from the first
        // holder's sequence gives the starting index: with holders 0 to 4 and startingSeq 2, the
        // offset is 2 and holders 2, 3 and 4 are added. A startingSeq past the end adds nothing.
        synchronized (lock)
        {
            // select all
            if (startingSeq < 0)
            {
                if (debugRepeater)
                {
                    Iterator<DvrRepeaterHolder> iter = repeaterHolders.iterator();
                    while (iter.hasNext())
                    {
                        DvrRepeaterHolder holder = iter.next();
                        WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.concat(27 + 13, ""),getContextStr(), holder));
                    }
                }
                holders.addAll(this.repeaterHolders);
            }
            else
            {
                int size = repeaterHolders.size();
                if (size > 0)
                {
                    DvrRepeaterHolder peek = repeaterHolders.get(0);
                    
                    // The long difference is cast to int; it equals the index because the queue is
                    // only appended to, with consecutive sequences.
                    int offset = (int) (startingSeq - peek.getSequence());
                    if (offset >= 0)
                    {
                        for (int cur = offset; cur < size; cur++)
                        {
                            DvrRepeaterHolder holder = repeaterHolders.get(cur);
                            if (debugRepeater)
                                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence("", 37 - 17),getContextStr(), holder));
                            
                            holders.add(holder);
                        }
                    }
                }
            }
        }
    }
    
    protected void touch()
    {
        // Wall-clock milliseconds serve as the activity time.
        long playerTime = System.currentTimeMillis();
        this.touch(playerTime);
    }
    
    // --------------
    // encryption things
    public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
    {
        return this.encryptionDelegate;
    }
    
    public String getEncryptionRepeaterSharedSecret()
    {
        return this.dvrEncryptionRepeaterSharedSecret;
    }

    
    protected List<IDvrEncryptionInfo> getCurrentEncryptions()
    {
    	// Builds a fresh list on each call: Cupertino info first, then PlayReady; the list is
    	// empty when neither is set.
    	List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();

    	if (this.cupertinoEncInfo != null)
    	{
    		encryptions.add(this.cupertinoEncInfo);
    	}
    	
        if (this.playReadyKeyInfo != null)
        {
        	encryptions.add(this.playReadyKeyInfo);
        }
        
        return encryptions;
    }
    
    protected void initEncryption()
    {
        // Set up the Cupertino and PlayReady encryption for this stream.
        initCupertinoEncryption();
        initPlayReadyEncryption();
    }
    
    /**
     * Rotates the encryption keys for the given chunk when key rotation is
     * configured.
     */
    protected void rotateEncryptionKeys(long chunkId)
    {
        // only support dynamic modules for now.
        rotateCupertinoEncryptionKey(chunkId);
    }
    
    /**
     * returns true if encryption is configured and is good to go.
     */
    protected boolean hasEncryption()
    {
        // True if either Cupertino or PlayReady encryption is configured.
        return (this.hasCupertinoEncryption() || this.hasPlayReadyEncryption());
    }

    /**
     * Returns true if encryption is configured and is good to go. This makes
     * the assumption that when cupertinoEncryptionBaseURL is set, that we have
     * encryption.
     */
    
    protected boolean hasCupertinoEncryption()
    {
        // Cupertino counts as configured when API-based mode is on, a base URL is set or key info
        // exists, even before any key has been obtained.
        if (!this.cupertinoEncryptionAPIBased && this.cupertinoEncryptionBaseURL == null && this.cupertinoEncInfo == null)
            return false;
        // otherwise, always set...
        return true;
        
    }
    
    // ----------
    // cupertino encryption specifics.
    
    private final void initCupertinoEncryption()
    {
        // Three sources in priority order: module callbacks when API-based mode is on (chunk id
        // -1), a vhost-generated key with a built key URL when a base URL is set, or otherwise any
        // key already registered for the stream by the Cupertino packetizer utilities.
        if (this.cupertinoEncryptionAPIBased)
        {
            CupertinoEncInfo encInfo = new CupertinoEncInfo();
            this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1, 1);
            
            // Invalid info returned by modules is discarded, leaving cupertinoEncInfo unchanged.
            if (encInfo.isValid())
            {
                synchronized (this.encLock)
                {
                    this.cupertinoEncInfo = encInfo;
                }
            }
        }
        else if (cupertinoEncryptionBaseURL != null)
        {
            byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            
            // When the vhost returns no key, no Cupertino info is set.
            if (encKey != null)
            {
                // Let the modules know about the new live key.
                appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
                
                String url = cupertinoEncryptionBaseURL;
                if (!url.endsWith(""))
                {
                    url += "";
                }
                
                // The key URL is built from the base URL, application name, instance name,
                // URL-encoded stream name and a fixed trailing string.
                url += appInstance.getApplication().getName();
                url += "";
                url += appInstance.getName();
                url += "";
                url += HTTPStreamerUtils.urlEncode(streamName);
                url += Base64.subSequence("", 553 / 161);
                
                synchronized (this.encLock)
                {
                    // The key is stored both as hex text and as raw bytes, and marked internal.
                    this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, url);
                    this.cupertinoEncInfo.setInternal(true);
                }
            }
        }
        else
        {
            // Check for an existing key from a mod
            CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, this.streamName);
            if (encInfo != null)
            {
                synchronized (this.encLock)
                {
                    this.cupertinoEncInfo = encInfo;
                }
            }
        }
        
        CupertinoEncInfo encInfo = null;
        // Get the current encryption info for this live packet streamer
        synchronized (this.encLock)
        {
            encInfo = this.cupertinoEncInfo;
        }
        // If we have encryption set up printout some info for debugging
        if (encInfo != null)
        {
            // Only the key text from index 28 onward is logged; for a 32-character hex key that is
            // the last four characters.
            if (encInfo.getEncKey() != null)
                WMSLoggerFactory.getLogger(selfClass).info(Base64.subSequence("", 9 * 49)+ getContextStr() + Base64.subSequence("", 90 + 125) + encInfo.getEncKey().substring(28));
            if (encInfo.getEncUrl() != null)
                WMSLoggerFactory.getLogger(selfClass).info(FileChunk.concat(47 + 52, "") + getContextStr() + Base64.subSequence("", 1661 / 238) + encInfo.getEncUrl());
        }
    }
    
    
    private final void rotateCupertinoEncryptionKey(long chunkId)
    {
        // Only API-based mode rotates. A copy of the current info, or a fresh one, goes to the
        // module callbacks with the chunk id outside the lock, so modules never edit the live
        // object. The copy replaces the current info only if it is valid and differs.
        if (this.cupertinoEncryptionAPIBased)
        {
            CupertinoEncInfo oldEncInfo = null;
            
            synchronized (this.encLock)
            {
                if (this.cupertinoEncInfo == null)
                    oldEncInfo = new CupertinoEncInfo();
                else
                    oldEncInfo = cupertinoEncInfo.clone();
            }
            
            
            this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, oldEncInfo, chunkId, 3);
            
            if (oldEncInfo.isValid())
            {
                synchronized (this.encLock)
                {
                    if (!oldEncInfo.equals(cupertinoEncInfo))
                    {
                        cupertinoEncInfo = oldEncInfo;
                    }
                }
            }
        }
    }
    
    private final void initPlayReadyEncryption()
    {
        // Starts from a key the Smooth Streaming utilities already hold, or from an empty info;
        // modules may then fill or change it. The info is kept only when complete; otherwise
        // playReadyKeyInfo keeps its previous value.
        PlayReadyKeyInfo info = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, this.streamName);
        
        // if no key generated, try to make one from the dynamic module
        if(info == null)
        	info = new PlayReadyKeyInfo(); // passing in null to mod functions returns
        // error
        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, this.streamName, info);		
	    
        if (!info.isComplete())
		    info = null;
	    
        if (info != null)
        {
		    this.playReadyKeyInfo = info;
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 1540 / 254)+getContextStr()+Base64.subSequence("", -58 - 20) + PlayReadyUtils.algorithmIdToString(info.getAlgorithmId()) + FileChunk.concat(559 / 83, "") + info.getKeyIdAsString());
	    }
    }
    
    protected boolean hasPlayReadyEncryption()
    {
        return (this.playReadyKeyInfo != null);
    }

    @Override
    public String toString()
    {
        // Includes the stream name, the default and recording stores, the version map and
        // nextVersion.
        return String.format(Base64.subSequence("", 1149 / 170), 
        					  FileChunk.concat(25 * 5, ""), streamName,streamingStore,recordingStore,streams,nextVersion);
    }

}
