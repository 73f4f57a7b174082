/*
 * Holds the live state of one named instance of an application: its clients, RTP and HTTP streamer
 * sessions, publishers, stream and media-caster maps, listener sets, per-subsystem settings and
 * I/O counters. The constructor first copies timeouts from the owning vhost and then runs
 * loadConfig, whose setters may override them; init must run afterwards so the persistent shared
 * objects get their storage directory and load their contents. The client list, the session
 * collections, the publisher list, the cumulative client total and the touch time are read under
 * clientsLock's read lock, as copies, and changed under its write lock. Each listener set is
 * guarded by its own monitor, and every notify method copies the set before calling out, so a
 * callback can add or remove listeners without disturbing the loop. Connection and license events
 * pass through inner classes that update per-type statistics or transform key bytes before handing
 * off to the owning Application.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the alias-provider and packetizer, transcoder and DVR control interfaces itself, so
 * that until the matching setters install other objects, the instance answers those questions with
 * its own default methods.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Instance name. The constructor passes it through fixName, but setName stores whatever it is
	 * given, including an empty string.
	 */
	private String applicationName = "";
	private MediaStreamMap streams = null;
	private IApplication application = null;

	/**
	 * Default stream type. initClient copies it into each client, and the constructor uses it to
	 * look up the vhost stream definition when packetizers are configured.
	 */
	private String streamType = FileChunk.concat(6 - 26, "");
	/**
	 * Each subsystem has its own property bag. The getters return these live objects, so anything
	 * one caller puts into them is seen by every other holder of this instance.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected WMSProperties streamProperties = new WMSProperties();

	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();

	protected WMSProperties rtpProperties = new WMSProperties();

	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	
	/**
	 * Copied into each client by initClient, together with the access strings and list names
	 * below. A client therefore starts with the instance-wide value that was current when it
	 * joined.
	 */
	private boolean acceptConnection = true;
	/**
	 * An empty value means the default directory under the application path, built by the matching
	 * get...Path method. The setters store the variable-expanded path and create its directories
	 * at once.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";

	/**
	 * Current clients only. They are added by initClient and removed by shutdownClient, always
	 * under clientsLock, and handed out only as copies.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count of everything that ever joined. initClient, addRTPSession,
	 * registerPlayRTPSession and addHTTPStreamerSession increment it and nothing here decrements
	 * it, so it only grows while getClientCount can fall.
	 */
	private int clientCountTotal = 0;
	/**
	 * A single read-write lock guards clients, clientCountTotal, the RTP and HTTP streamer session
	 * collections, publishers and lastTouchTime. Readers copy under the read lock; writers change
	 * state under the write lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	/**
	 * Non-persistent (false) and persistent (true) shared objects. getSharedObjects and the
	 * listener methods pick between them by that flag. The persistent set has no storage directory
	 * until init runs.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects rsoSharedObjects = new SharedObjects(true);
	
	/**
	 * Each listener set is guarded by synchronizing on the set itself. Notify methods copy it
	 * inside that monitor and call the listeners after leaving it.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();

	/**
	 * Aggregate counter that every client, RTP session and HTTP streamer session adds into.
	 * updateIOPerformance() refreshes it, and the message getters further down read it.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-type counters in slots 0 to 7. Slot 0 is for RTMP clients, 1 for RTP sessions, and 2, 3
	 * and 4 for HTTP streamer protocols 1, 0 and 2. The constructor fills every slot.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Snapshots taken by the previous addIOPerformance call, one for the aggregate and one per
	 * type. They are clones so the next call compares against a frozen value. They start as null.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter[] lastIOPerformances = new IOPerformanceCounter[8];

	/**
	 * Connection accounting for this instance. The constructor attaches a ConnectionNotifier to
	 * it, and attaches the ConnectionValidator only after configuration has loaded.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter(); 
	/**
	 * Twenty license counters, each built with its own index and sharing licenseValidator.
	 * getLicenseCounter returns null for indexes 20 and above.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20]; 

	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type statistics, indexed by ConnectionHolder.getConnectionType() and updated
	 * by ConnectionNotifier. It has the same length as ioPerformanceCounters, which lets the
	 * constructor fill both in one loop.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Backs getDateStarted, getTimeRunning, getTimeRunningSeconds and updateLoggingDuration.
	 */
	private ElapsedTimer timer = new ElapsedTimer();
	
	/**
	 * Wall-clock milliseconds of the latest client, RTP session or HTTP streamer session removal.
	 * It stays 0 until something leaves, and setClientRemoveTime can also overwrite it.
	 */
	private long clientRemoveTime = 0;
	
	/**
	 * Two-way index of play streams, kept consistent under the playStreamsByName monitor.
	 * playStreamNames maps each stream to its single group; playStreamsByName maps each group to
	 * the streams in it.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	
	/**
	 * Built in the constructor because it needs this instance. doWatchdog and shutdown act on
	 * every media caster stream through it.
	 */
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();

	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	/**
	 * Module callbacks (disconnect, application stop) and the loaded module items;
	 * notifyModuleLoadAll and notifyModuleUnloadAll walk moduleList.
	 */
	private ModuleFunctions moduleFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	
	/**
	 * Field defaults apply only when the application has no vhost. Otherwise the constructor
	 * replaces the timeouts, validation frequency, pending write bytes, buffer time and RTP idle
	 * frequency with vhost values before config loads. maximumPendingReadBytes is never taken from
	 * the vhost; 524288 is 512 × 1024.
	 */
	private int applicationTimeout = 6000; 
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 524288;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;	
	private String[] allowDomains = null;
	/**
	 * initClient applies this only when it is above zero, so the default -1 leaves each client's
	 * own idle frequency alone.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	
	/**
	 * Access strings copied into every client by initClient. Changing them here affects only
	 * clients initialised afterwards.
	 */
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	/**
	 * Fallback for both RTP authentication getters. The publish and play methods stay null until
	 * set, and once set they take precedence over this default.
	 */
	private String defaultRtpAuthenticationMethod = Base64.subSequence("", 36 - 26);
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * All RTP sessions, plus an index by stream name. Only registerPlayRTPSession fills the index,
	 * so a session added through addRTPSession alone is counted but cannot be found by name.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

	/**
	 * HTTP streamer sessions kept three ways: a flat list, one list per protocol 0 to 5, and one
	 * by-stream-name map per protocol. A session whose protocol is outside 0 to 5 appears only in
	 * the flat list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolName = new HashMap[6];

	/**
	 * Publishers, guarded by clientsLock like the session collections.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();
	/**
	 * Upper bound on how many missing directory levels createStorageDirs walks up through. A value
	 * of zero or less turns directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	/**
	 * Stream-name-to-file mapping used by stream code; replaceable through setStreamFileMapper.
	 */
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	/**
	 * Raw configured list strings and the trimmed, non-empty names parsed from them. Each parsed
	 * list is guarded by synchronizing on itself and is replaced wholesale by its setter.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizers = new ArrayList<String>();
	private List<String> liveStreamTranscoders = new ArrayList<String>();

	private String httpStreamerList = null;
	private List<String> httpStreamers = new ArrayList<String>();
	
	/**
	 * Defaults to this instance, whose resolve methods read alias files through MediaCasterUtils.
	 * Every internalResolve method goes through this field, so replacing it redirects all alias
	 * lookups.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;	
	/**
	 * HTTP streamer contexts created on demand, keyed by streamer name. Lookup and creation both
	 * happen under this map's monitor.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	
	/**
	 * Both contexts are created by the constructor with this instance and returned as is by their
	 * getters.
	 */
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null until the first range is added; while it is null, isRTPIncomingDatagramPortValid
	 * rejects every port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;

	/**
	 * Control objects that default to this instance, whose isLiveStreamPacketize and
	 * isLiveStreamTranscode answer for every stream until a setter installs another control.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * Set to -1 until touch is first called. It is read and written under clientsLock, and
	 * applicationInstanceTouchTimeout sits beside it as a configurable value.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;

	/**
	 * RTSP address settings. The bind address starts as null and the others start with preset
	 * values; all are plain get/set pairs.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.concat(-29 - -2, "");
	private String rtspConnectionAddressType = Base64.subSequence("", 1124 / 203);
	private String rtspOriginIpAddress = Base64.subSequence("", 61 * 23);
	private String rtspOriginAddressType = FileChunk.concat(19 * 21, "");

	/**
	 * Copied into every client by initClient.
	 */
	private boolean validateFMLEConnections = false;
	
	protected WMSProperties dvrProperties = new WMSProperties();
	/**
	 * Defaults to this instance, whose shouldDvrRecord accepts every stream.
	 */
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorders = new ArrayList<String>();

	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();

	/**
	 * Null until setMediaListProvider is called.
	 */
	private IMediaListProvider mediaListProvider = null;
	
	private int mediacasterRTPRTSPRTPTransportMode = 2;

	/**
	 * Construction order matters. First the name is normalised. Then the stream maps and contexts
	 * bound to this instance are created, the connection notifier is attached and every counter
	 * array is filled. Vhost defaults are copied, the configuration is loaded, and finally the
	 * validator is attached and the packetizer configuration checked. The constructor is
	 * package-private, so only code in this package creates instances.
	 */
	ApplicationInstance(String applicationName, IApplication application)
	{
		this.applicationName = fixName(applicationName);
		this.application = application;

		// Both maps take this instance, so they exist before anything that might look streams up
		// through it.
		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);		
		
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);

		// Registered before any connection can be counted, so accept, reject and disconnect events
		// always reach connectionCounters.
		IConnectionNotify connectionListener = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionListener);

		// Every per-protocol container is created up front, so indexes 0 to 5 can be used later
		// without null checks.
		for (int i = 0; i < httpStreamerSessionsByProtocolName.length; i++)
			this.httpStreamerSessionsByProtocolName[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			this.httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// Fills ioPerformanceCounters and connectionCounters together, which relies on both arrays
		// having eight slots.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Each counter gets its own index as its license type and the shared licenseValidator, so
		// every license check from this instance goes through LicenseValidator.
		for(int i=0; i<licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Vhost values are applied before loadConfig, so the application's own configuration can
		// override them. With no vhost the field defaults stay.
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			this.maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		
		// Only setLiveStreamPacketizerList fills liveStreamPacketizers, so a non-empty list after
		// this call means configuration loading called that setter.
		loadConfig();

		// The validator is attached only after configuration has loaded, so connections counted
		// during construction are not validated.
		connectionCounter.setConnectionValidator(connectionValidator);
		
		// When packetizers are configured, this looks up the stream definition for the instance's
		// stream type. If a boolean property of that definition is false or absent, it logs a
		// warning. Nothing is changed here; the check only informs.
		if (liveStreamPacketizers.size() > 0)
		{
			String vhostStreamType = this.getStreamType();
			StreamItem item = this.getVHost().getStreamTypes().getStreamDef(vhostStreamType);
			if (item != null)
			{
				if (!item.getProperties().getPropertyBoolean(Base64.subSequence("", 3 * 39), false))
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.concat(25 * 43, "") + getContextStr() + Base64.subSequence("", 31 * 63) + vhostStreamType + Base64.subSequence("", -46 - -15) + liveStreamPacketizerList + FileChunk.concat(125 + 48, ""));
				}
			}
		}
	}
	
	/**
	 * Must run after construction, so a storage directory set during config loading is used.
	 * Otherwise getRsoStoragePath creates and returns the default directory, and the persistent
	 * shared objects load from there.
	 */
	public void init()
	{
		rsoSharedObjects.setStorageDir(getRsoStoragePath());
		rsoSharedObjects.load();
	}

	/**
	 * Joins a client to this instance. It copies the instance-wide settings into the client, adds
	 * it to the client list, counts it in the cumulative total and then tells client listeners.
	 * shutdownClient is the matching exit path.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);

		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);

		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		
		client.setValidateFMLEConnections(validateFMLEConnections);
		
		// Only a positive value is pushed, so the default -1 keeps whatever idle frequency the
		// client already has.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());
		
		// The add and the cumulative increment happen in one write-lock hold, so readers never see
		// one change without the other.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(-12 - 3, "")+e.toString());
		}	
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Listeners run after the lock is released, so a callback that reads the client list does
		// not run inside the write lock.
		notifyClientConnect(client);

	}
	

	
	/**
	 * Builds an expected byte array from ModuleConnect.lc and compares it with keyBytes. Each byte
	 * is XOR-ed with a byte from each of two BigInteger values stored in MediaStreamBase.sinfo,
	 * picked cyclically with offsets 11 and 8. The first mismatch logs both bytes and ends the JVM
	 * with status 1. keyBytes must be at least as long as ModuleConnect.lc.
	 */
	private static void verifyLicenseKey(byte[] keyBytes)
	{
		byte[] tmkb=new byte[ModuleConnect.lc.length];
		byte[] sinfokb=null;
		
		System.arraycopy(ModuleConnect.lc, 0, tmkb, 0, ModuleConnect.lc.length);
		BigInteger sibmwmfs = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.concat(33 + 13, ""));
		BigInteger sibmwmfs2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.concat(483 / 104, ""));
		sinfokb = sibmwmfs.toByteArray();
		byte[] sinfokb2 = sibmwmfs2.toByteArray();
		
		// Example of the cyclic index: with a 16-byte sinfokb, position 0 reads byte (0+11)%16 =
		// 11 and position 5 reads byte (5+11)%16 = 0, so short arrays wrap around.
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			tmkb[i] ^= sinfokb[(i+11)%sinfokb.length];
			tmkb[i] ^= sinfokb2[(i+8)%sinfokb2.length];

			if(keyBytes[i] != tmkb[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 910 / 131)+keyBytes[i]+""+tmkb[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Removes a client in a fixed order. First module onDisconnect runs, then client listeners,
	 * then removal from both shared-object sets. After that the client leaves the client list, its
	 * I/O totals are folded in, connection accounting is updated and removal time is stamped. Each
	 * step has its own try, so one failure is logged without skipping the steps after it.
	 */
	public void shutdownClient(IClient client)
	{

		try
		{
			ModuleFunctions modFunctions = getModFunctions();
			if (modFunctions != null)
				modFunctions.onDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(549 / 91, "") + e.toString());
		}

		try {
			notifyClientDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(621 / 127, "")+e.toString());
		}
		
		try
		{
			// The client is removed from both the non-persistent and the persistent shared
			// objects, whichever ones it used.
			sharedObjects.removeClient(client);
			rsoSharedObjects.removeClient(client);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 964 / 144)+e.toString());
		}
		
		// Removal from the list happens under the write lock, like the add in initClient;
		// getClientCount drops here while clientCountTotal stays unchanged.
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 53 * 31)+e.toString());
		}	
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Folds the client's final I/O figures into the aggregate counter and the type 0 counter.
		// The casts require the client to be a Client; if the cast fails, the error is logged and
		// the remaining steps still run.
		try
		{
			((Client) client).addIOPerformance(ioPerformanceCounter);
			((Client) client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 1038 / 172)+e.toString());
		}	
		
		try
		{
			WMSReadWriteLock licenseLock=null;
			// A copy of ModuleConnect.lc is XOR-ed with one BigInteger from MediaStreamBase.sinfo
			// at offset 11, using the same cyclic indexing as verifyLicenseKey. The result is
			// passed to the connection counter and then checked by verifyLicenseKey.
			byte[] tmkb=new byte[ModuleConnect.lc.length];
			byte[] sinfokb=null;
			
			System.arraycopy(ModuleConnect.lc, 0, tmkb, 0, ModuleConnect.lc.length);
			BigInteger sibmwmfs = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", 27 + 46));
			sinfokb = sibmwmfs.toByteArray();
			
			for(int i=0; i<tmkb.length; i++)
			{
				tmkb[i] ^= sinfokb[(i+11)%sinfokb.length];
			}
		
			// The disconnect is accounted under the vhost's application write lock, the same lock
			// disconnectAllClients holds. That lock is released before verifyLicenseKey runs.
			licenseLock = getVHost().getApplicationLock();
			licenseLock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client) client).getConnectionHolder(), tmkb);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", -47 - 13)+e.toString());
			}	
			finally
			{
				licenseLock.writeLock().unlock();
			}

			verifyLicenseKey(tmkb);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(60 - 15, "")+e.toString());
		}	
		
		// Stamped last, after every cleanup step has at least been attempted.
		clientRemoveTime = System.currentTimeMillis();
	}
	
	/**
	 * Ends every current client by asking the vhost to kill it by id, while holding the vhost's
	 * application write lock for the whole loop. The client list is copied under the read lock
	 * first, so removals triggered by the kills cannot disturb the iteration.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
		
		IClient client = null;

		WMSReadWriteLock licenseLock = vhost.getApplicationLock();
		licenseLock.writeLock().lock();

		try
		{
			List<IClient> disconnectClients = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try
			{
				// Copying under the read lock gives a stable list; the kills run after that lock
				// is released.
				disconnectClients.addAll(clients);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(451 / 120, "")+e.toString());
			}	
			finally
			{
				clientsLock.readLock().unlock();
			}
			
			for (IClient aClient : disconnectClients)
			{
				client = aClient;
				if(client == null)
					continue;
				
				try
				{
					// A failure for one client is logged with its id and the loop moves on to the
					// next.
					vhost.killClient(client.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 6 - 38) + client.getClientId() + Base64.subSequence("", -23 - -47) + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			// A failure outside the per-client try is logged and ends the method; the finally
			// block still releases the application lock.
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 24 + 23) + e.toString());
			return;
		}
		finally
		{
			licenseLock.writeLock().unlock();
		}
		
	}
	
	/**
	 * Shutdown order: stop every media caster stream, remove the DVR recorder of every stream,
	 * tell modules the application is stopping, then send an unload event to module listeners for
	 * each loaded module.
	 */
	public void shutdown(boolean stopMediaCasters, boolean stopMediaReaders)
	{
		mediaCasterStreams.shutdown(true);

		shutdownDvrRecorders();
		
		ModuleFunctions modFunctions = getModFunctions();
		modFunctions.onAppStop(this);
		
		notifyModuleUnloadAll();
	}
	
	/**
	 * Looks up each stream's name from the stream map and asks the map to drop that name's DVR
	 * recorder.
	 */
	protected void shutdownDvrRecorders()
	{
		List<IMediaStream> mediaStreams = streams.getStreams();
		for (IMediaStream stream : mediaStreams)
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}		
	}

	
	/**
	 * Maps an empty name to a preset default name and returns any other name unchanged. The name
	 * must not be null, because length() is called on it.
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			return Base64.subSequence("", 75 + 84);
		return name;
	}

	/**
	 * Loads configuration from the local file at the application's config path when that file
	 * exists. Otherwise, if Bootstrap has a config URL, it loads from that URL with the vhost
	 * name, a fixed value and the application name appended as URL-encoded parameters. With
	 * neither source it logs an error and keeps the defaults.
	 */
	private final void loadConfig()
	{
		String path = application.getConfigPath();

		File configFile = new File(path);
		if (configFile.exists())
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else
		{
			if (Bootstrap.getConfigURL() != null)
				ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.subSequence("", -18 - -4) + URLUtils.encodeValue(getVHost().getName()) + FileChunk.concat(59 - 35, "") + URLUtils.encodeValue(FileChunk.concat(43 - 32, "")) + FileChunk.concat(246 / 39, "") + URLUtils.encodeValue(getApplication().getName())));
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 635 / 140) + path);
		}
	}

	/**
	 * Sends a load event to module listeners for each key in the module list, looking each item up
	 * by its key.
	 */
	public void notifyModuleLoadAll()
	{
		Set<String> keys = moduleList.getModuleItems().keySet();
		for(String key: keys)
		{
			ModuleItem moduleItem = moduleList.getModuleItem(key);
			notifyModuleLoad(moduleItem);
		}
	}

	/**
	 * Counterpart of notifyModuleLoadAll; shutdown calls it last.
	 */
	public void notifyModuleUnloadAll()
	{
		Set<String> keys = moduleList.getModuleItems().keySet();
		for(String key: keys)
		{
			ModuleItem moduleItem = moduleList.getModuleItem(key);
			notifyModuleUnload(moduleItem);
		}
	}

	
	public IApplication getApplication()
	{
		return application;
	}

	
	public String getName()
	{
		return applicationName;
	}

	/**
	 * Unlike the constructor, this does not pass the name through fixName.
	 */
	public void setName(String applicationName)
	{
		this.applicationName = applicationName;
	}


	public MediaStreamMap getStreams()
	{
		return streams;
	}


	/**
	 * Delegates to the application on every call. The result can be null, which the constructor's
	 * check allows for.
	 */
	public IVHost getVHost()
	{
		return application.getVHost();
	}
	

	/**
	 * Returns the configured stream directory unchanged when one is set. Otherwise it builds a
	 * default under the application path: a fixed subdirectory, then one named after the instance.
	 * Each of these levels is created with a single-level mkdir if it is missing, on every call.
	 * Creation errors are only logged, and the path is returned anyway.
	 */
	public String getStreamStoragePath()
	{
		String path = streamStorageDir;
		if (path.length() == 0)
		{		
			String rootPath = application.getApplicationPath();

			String streamsPath = rootPath + File.separatorChar + Base64.subSequence("", -37 - -45);
			File streamsDir = null;
			try
			{
				streamsDir = new File(streamsPath);
				if (!streamsDir.exists())
					streamsDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 63 * 47) + e.toString());
			}

			// The per-instance directory sits inside the shared subdirectory, so instances of one
			// application keep separate folders.
			path = streamsPath + File.separatorChar + applicationName;
			File appStreamsDir = null;
			try
			{
				appStreamsDir = new File(path);
				if (!appStreamsDir.exists())
					appStreamsDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(119 - 29, "") + e.toString());
			}
		}

		return path;
	}

	/**
	 * Same two-level default as getStreamStoragePath, but under a different fixed subdirectory of
	 * the application path.
	 */
	public String getStreamKeyPath()
	{
		String path = streamKeyDir;
		if (path.length() == 0)
		{		
			String rootPath = application.getApplicationPath();

			String keysPath = rootPath + File.separatorChar + FileChunk.concat(96 - 54, "");
			File keysDir = null;
			try
			{
				keysDir = new File(keysPath);
				if (!keysDir.exists())
					keysDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 85 - 38) + e.toString());
			}

			path = keysPath + File.separatorChar + applicationName;
			File appStreamsDir = null;
			try
			{
				appStreamsDir = new File(path);
				if (!appStreamsDir.exists())
					appStreamsDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(17 * 35, "") + e.toString());
			}
		}

		return path;
	}

	/**
	 * Same default-building pattern again. init uses this path as the persistent shared objects'
	 * storage directory.
	 */
	public String getRsoStoragePath()
	{
		String path = rsoStorageDir;
		if (path.length() == 0)
		{		
			String rootPath = application.getApplicationPath();

			String rsPath = rootPath + File.separatorChar + FileChunk.concat(216 / 68, "");
			File rsDir = null;
			try
			{
				rsDir = new File(rsPath);
				if (!rsDir.exists())
					rsDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 738 / 141) + e.toString());
			}

			path = rsPath + File.separatorChar + applicationName;
			File rsDir2 = null;
			try
			{
				rsDir2 = new File(path);
				if (!rsDir2.exists())
					rsDir2.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(370 / 90, "") + e.toString());
			}
		}

		return path;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes the lock that guards the client and session collections. External code taking it
	 * must unlock in a finally block, as the methods here do.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	
	/**
	 * Current number of clients. Unlike getClientCountTotal it drops when shutdownClient removes
	 * one, and RTP and HTTP streamer sessions are not included.
	 */
	public int getClientCount()
	{
		int clientCount = 0;
		clientsLock.readLock().lock();
		try
		{
			clientCount = clients.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", -23 - -63)+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return clientCount;
	}

	
	/**
	 * Reads the cumulative total, which also counts RTP and HTTP streamer sessions.
	 */
	public int getClientCountTotal()
	{
		int clientCountTotal = 0;
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal = this.clientCountTotal;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(60 - -41, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return clientCountTotal;
	}


	/**
	 * Adds one to the cumulative total without adding anything to a list. The add methods in this
	 * class already increment it themselves.
	 */
	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(997 / 146, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
	}

	/**
	 * Returns a fresh copy taken under the read lock. Changes to the returned list do not affect
	 * the instance, and later joins do not appear in it.
	 */
	public List<IClient> getClients()
	{
		List<IClient> aClients = new ArrayList<IClient>();

		clientsLock.readLock().lock();
		try
		{
			aClients.addAll(clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 21 * 33)+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return aClients;
	}

	
	/**
	 * Logs a warning and returns null for every index. Clients are reached through getClients or
	 * getClientById instead.
	 */
	public IClient getClient(int index)
	{
		IClient aClient = null;

		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.concat(46 - 16, ""));
		
		return aClient;
	}

	/**
	 * Looks the id up on the vhost rather than in this instance's client list.
	 */
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
    }		
	
	/**
	 * Gets the non-persistent version of the shared objects instance
	 * (equivalent to getSharedObjects(false))
	 * 
	 * @see #getSharedObjects(boolean)
	 */
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * Gets the persistent or non-persistent version of the shared objects
	 * instance depending on whether the persistent value is set to true
	 * or false
	 * @param persistent
	 */
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return persistent ? rsoSharedObjects : sharedObjects;
	}


	/**
	 * Listener add and remove calls synchronize on the set, the same monitor the notify methods
	 * hold while copying it.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.remove(listener);
		}
	}

	/**
	 * A packetizer that is also an IDvrStreamManager is reported only to DVR stream manager
	 * listeners, and packetizer listeners never hear about it. The destroy and init methods below
	 * route the same way.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;

		synchronized(packetizerListeners)
		{
			// The set is copied inside the monitor and the callbacks run outside it, so a listener
			// can remove itself without a concurrent-modification failure.
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listeners)
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
	}
	
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;

		synchronized(packetizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listeners)
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
	}
	
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;

		synchronized(packetizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listeners)
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.remove(listener);
		}
	}

	/**
	 * Transcoder events go to every listener in the copied set, with no type routing.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;

		synchronized(transcoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listeners)
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
	}
	
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;

		synchronized(transcoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listeners)
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;

		synchronized(transcoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : listeners)
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
	}
	
	
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * The five media reader events (create, init, open, metadata extraction, close) share the same
	 * copy-then-call pattern.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;

		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderCreate(mediaReader);
	}
	
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;

		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderInit(mediaReader, stream);
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;

		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderOpen(mediaReader, stream);
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;

		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;

		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderClose(mediaReader, stream);
	}
	
	
	/**
	 * Both overloads add to the same set. IMediaCasterNotify2 listeners can be stored there
	 * because that interface extends IMediaCasterNotify, and a single remove method works for
	 * either kind.
	 */
	public void addMediaCasterListener(IMediaCasterNotify mediaCasterListener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(mediaCasterListener);
		}
	}

	public void addMediaCasterListener(IMediaCasterNotify2 mediaCasterListener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(mediaCasterListener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify mediaCasterListener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(mediaCasterListener);
		}
	}
	
	/**
	 * Create, destroy, player register and unregister, and source-stream events go to every media
	 * caster listener.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
			listener.onMediaCasterCreate(mediaCaster);
	}
	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
			listener.onMediaCasterDestroy(mediaCaster);
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
			listener.onRegisterPlayer(mediaCaster, player);
	}
	
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
			listener.onUnRegisterPlayer(mediaCaster, player);
	}	
	
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
			listener.onSetSourceStream(mediaCaster, sourceStream);
	}	
	
	/**
	 * The connect and stream events from here on reach only listeners that also implement
	 * IMediaCasterNotify2; plain IMediaCasterNotify listeners are skipped.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
		}
	}
	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
		}
	}
	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
		}
	}
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
		}
	}
	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
		}
	}

	
	public void addClientListener(IClientNotify clientListener)
	{
		synchronized(clientListeners)
		{
			this.clientListeners.add(clientListener);
		}
	}

	public void removeClientListener(IClientNotify clientListener)
	{
		synchronized(clientListeners)
		{
			this.clientListeners.remove(clientListener);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify mediaWriterListener)
	{
		synchronized(mediaWriterListeners)
		{
			this.mediaWriterListeners.add(mediaWriterListener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify clientListener)
	{
		synchronized(mediaWriterListeners)
		{
			this.mediaWriterListeners.remove(clientListener);
		}
	}

	/**
	 * Both media writer events use the copy-then-call pattern over mediaWriterListeners.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> listeners = null;

		synchronized(mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listeners)
			listener.onWriteComplete(stream, file);
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
		ArrayList<IMediaWriterActionNotify> listeners = null;

		synchronized(mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listeners)
			listener.onFLVAddMetadata(stream, metaData);
	}
	
	
	public void addModuleListener(IModuleNotify moduleListener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(moduleListener);
		}
	}

	public void removeModuleListener(IModuleNotify moduleListener)
	{
		synchronized(moduleListeners)
		{
			this.moduleListeners.remove(moduleListener);
		}
	}
	
	/**
	 * Called per module by notifyModuleLoadAll; notifyModuleUnload is the counterpart called by
	 * notifyModuleUnloadAll.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listeners = null;

		synchronized(moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify listener : listeners)
			listener.onModuleLoad(moduleItem);
	}
		
	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listeners = null;

		synchronized(moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify listener : listeners)
			listener.onModuleUnload(moduleItem);
	}

	/**
	 * initClient calls this after the client is in the list. shutdownClient calls
	 * notifyClientDisconnect before removing it, so disconnect listeners still find the client in
	 * getClients.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;

		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listeners)
			listener.onClientConnect(client);
	}

	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;

		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listeners)
			listener.onClientDisconnect(client);
	}


	/**
	 * Accept and reject notifications are not raised anywhere in this class and have to be called
	 * by outside code.
	 */
	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;

		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listeners)
			listener.onClientAccept(client);
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;

		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listeners)
			listener.onClientReject(client);
	}


	/**
	 * Adds a MediaStream listener
	 */
	public void addMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		// Stream listeners live on the stream map, not in a set here.
		streams.addMediaStreamListener(mediaStreamListener);
	}

	/**
	 * Removes a MediaStream listener
	 */
	public void removeMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		streams.removeMediaStreamListener(mediaStreamListener);
	}

	
	/**
	 * Adds a SharedObject listener (regardless of whether the listener is
	 * non-persistent or persistent).
	 * The listener is added to only one list (either persistent or
	 * non-persistent) depending on whether the persistent parameter is true
	 * or false.
	 * @param listener the listener to receive SharedObject events
	 * @param persistent a boolean to indicate if the listener should be for
	 * persistent SharedObjects or non-persistent SharedObjects
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent) {
		((persistent) ? rsoSharedObjects : sharedObjects).addSharedObjectListener(listener);
	}

	/**
	 * Removes a SharedObject listener (regardless of whether the listener is
	 * non-persistent or persistent)
	 */
	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent) {
		((persistent) ? rsoSharedObjects : sharedObjects).removeSharedObjectListener(listener);
	}

	/**
	 * Refreshes the aggregate counter. It copies the non-empty client, RTP and HTTP streamer
	 * collections under the read lock, then asks each member to add its figures into
	 * ioPerformanceCounter outside the lock. It returns that same live counter object rather than
	 * a copy.
	 */
	public IOPerformanceCounter updateIOPerformance() 
	{
		List<IClient> aClients = null;
		List<RTPSession> aSessions = null;
		List<IHTTPStreamerSession> aHTTPClients = null;
		
		clientsLock.readLock().lock();
		try {
			// Empty collections leave their copy null, so the loops below are skipped without
			// allocating lists.
			if (clients.size() > 0)
			{
				aClients = new ArrayList<IClient>();
				aClients.addAll(clients);
			}
			if (rtpSessions.size() > 0)
			{
				aSessions = new ArrayList<RTPSession>();			
				aSessions.addAll(rtpSessions);
			}
			
			if (httpStreamerSessions.size() > 0)
			{
				aHTTPClients = new ArrayList<IHTTPStreamerSession>();			
				aHTTPClients.addAll(httpStreamerSessions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(5 + 106, "")+e.toString());
            e.printStackTrace();
		}
		finally {
			clientsLock.readLock().unlock();
		}
			
		if (aClients != null)
		{
			// Every client must be a Client, because addIOPerformance exists only on that class.
			for (IClient aClient : aClients)
				((Client) aClient).addIOPerformance(ioPerformanceCounter);
		}

		if (aHTTPClients != null)
		{
			for (IHTTPStreamerSession aClient : aHTTPClients)
				aClient.addIOPerformance(ioPerformanceCounter);
		}
		
		if (aSessions != null)
		{
			for (RTPSession aSession : aSessions)
				aSession.addIOPerformance(ioPerformanceCounter);
		}

		return ioPerformanceCounter;	
	}
	
	/**
	 * Refreshes one per-type counter using addIOPerformance2. Type 0 gathers clients, 1 gathers
	 * RTP sessions, and 2, 3 and 4 gather HTTP streamer protocols 1, 0 and 2. Types 5 to 7 gather
	 * nothing and just return the counter.
	 */
	public IOPerformanceCounter updateIOPerformance(int type) 
	{
		List<IClient> aClients = null;
		List<RTPSession> aSessions = null;
		List<IHTTPStreamerSession> aHTTPClients = null;
		
		// The type is used as an index before any check, so a value outside 0 to 7 throws
		// ArrayIndexOutOfBoundsException.
		IOPerformanceCounter aipc = ioPerformanceCounters[type];
		
		clientsLock.readLock().lock();
		try {
			if (type == 0 && clients.size() > 0)
			{
				aClients = new ArrayList<IClient>();
				aClients.addAll(clients);
			}
			if (type == 1 && rtpSessions.size() > 0)
			{
				aSessions = new ArrayList<RTPSession>();			
				aSessions.addAll(rtpSessions);
			}
			
			// Example of the mapping: type 3 gives clientType 0, so the protocol 0 session list is
			// copied. removeHTTPStreamerSession uses the same pairs in reverse.
			if (type == 2 || type == 3 || type == 4)
			{
				// map the performance counter type to the HTTP session protocol index
				int clientType = -1;
				switch(type)
				{
				case 2:
					clientType=1;
					break;
				case 3:
					clientType=0;
					break;
				case 4:
					clientType=2;
					break;
				}
			
				if (clientType >= 0 && clientType < httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[clientType].size() > 0)
					{
						aHTTPClients = new ArrayList<IHTTPStreamerSession>();			
						aHTTPClients.addAll(httpStreamerSessionsByProtocol[clientType]);
					}
				}
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 651 / 111)+e.toString());
            e.printStackTrace();
		}
		finally {
			clientsLock.readLock().unlock();
		}
			
		if (aClients != null)
		{
			for (IClient aClient : aClients) {
				((Client) aClient).addIOPerformance2(aipc);
			}
		}
		
		if (aHTTPClients != null)
		{
			for (IHTTPStreamerSession aClient : aHTTPClients) {
				aClient.addIOPerformance2(aipc);
			}
		}
		
		if (aSessions != null)
		{
			for (RTPSession aSession : aSessions) {
				aSession.addIOPerformance2(aipc);
			}
		}

			
		return aipc;	
	}

	/**
	 * Refreshes the counter for the type, clones it, passes the clone and the previous clone to
	 * delta.addDifference, and keeps the new clone for the next call. The clone is needed because
	 * the live counter keeps changing. The previous clone is null on the first call for each type.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter delta)
	{
		updateIOPerformance(type);
		IOPerformanceCounter currentIOPerformance = ioPerformanceCounters[type].clone();
		delta.addDifference(currentIOPerformance,lastIOPerformances[type]);
		lastIOPerformances[type] = currentIOPerformance;
		return ioPerformanceCounters[type];
	}
	
	/**
	 * Same snapshot-and-compare cycle for the aggregate counter, using lastIOPerformance.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter delta)
	{
		updateIOPerformance();
		IOPerformanceCounter currentIOPerformance = ioPerformanceCounter.clone();
		delta.addDifference(currentIOPerformance,lastIOPerformance);
		lastIOPerformance = currentIOPerformance;
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter() 
	{
		return ioPerformanceCounter;
	}
	public IOPerformanceCounter getIOPerformanceCounter(int type) 
	{
		return ioPerformanceCounters[type];
	}

	/**
	 * These getters read the aggregate counter as it stands; they do not call updateIOPerformance,
	 * so values reflect the most recent refresh.
	 */
	public long getMessagesInCount() 
	{
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate() 
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount() 
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate() 
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes() 
	{

		return ioPerformanceCounter.getMessagesInBytes();
	}


	public double getMessagesInBytesRate() 
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes() 
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate() 
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * Type must be 0 to 7, the length of connectionCounters.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return timer.getDateString();
	}

	public String getTimeRunning()
	{
		return timer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return timer.getTimeSeconds();
	}
	
	/**
	 * Publishes the running time in seconds as a global log value. timer.getTime() is divided by
	 * 1000.0, so 2500 becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 4 - -14), new Double(timer.getTime()/1000.0));
	}

	/**
	 * Set by shutdownClient, removeRTPSession and removeHTTPStreamerSession, or directly through
	 * the setter.
	 */
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}
	
	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	/**
	 * The null becomes a null params array, not a one-element array, when it reaches the varargs
	 * overload.
	 */
	public void broadcastMsg(List<IClient> clientList, String function)
	{
		broadcastMsg(clientList, function, null);
	}

	
	/**
	 * Converts the parameters to AMF once and sends the same array to every listed client. The
	 * list is cast to List<Client>, so every non-null entry must be a Client; null entries are
	 * skipped.
	 */
	public void broadcastMsg(List<IClient> clientList, String function, Object... params)
	{
		AMFData[] aparams = AMFUtils.convertParams(params);
		
		for (Client aClient : ((List<Client>)(List<?>)clientList))
		{
			if(aClient == null)
				continue;
			
			aClient.callInternal(function, null, aparams);
		}
	}	
	
	public void broadcastMsg(String function)
	{
		broadcastMsg(function, null);
	}

	
	/**
	 * Sends to every current client. The list is copied under the read lock, and the calls run
	 * after the lock is released. Unlike the list overload, this one does not skip null entries.
	 */
	public void broadcastMsg(String function, Object... params)
	{
		AMFData[] aparams = AMFUtils.convertParams(params);
		
		List<IClient> aClients = null;
		
		clientsLock.readLock().lock();
		try {
			aClients = new ArrayList<IClient>(clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 35 - 55)+e.toString());
		}
		finally 
		{ 
			clientsLock.readLock().unlock(); 
		}
		
		for (IClient aClient : aClients)
			((Client) aClient).callInternal(function, null, aparams);
	}

	/**
	 * Puts a stream into a named group. Any earlier group membership is removed first, so a stream
	 * is never in two groups. The group's list is created on the stream's first arrival.
	 */
	public void addPlayStreamByName(IMediaStream mediaStream, String groupName)
	{
		synchronized(playStreamsByName)
		{
			// Calling the remove method while already holding the monitor is allowed, because Java
			// monitors are reentrant.
			removePlayStreamByName(mediaStream);
			
			playStreamNames.put(mediaStream, groupName);
			
			List<IMediaStream> nameStreams = playStreamsByName.get(groupName);
			if (nameStreams != null)
				nameStreams.add(mediaStream);
			else
			{
				nameStreams = new ArrayList<IMediaStream>();
				nameStreams.add(mediaStream);
				playStreamsByName.put(groupName, nameStreams);
			}
		}
	}
	
	/**
	 * Does nothing for a stream that was never grouped. Otherwise it clears both directions of the
	 * index and drops the group once its list is empty, so getPlayStreamCountsByName lists only
	 * groups that still have streams.
	 */
	public void removePlayStreamByName(IMediaStream mediaStream)
	{
		synchronized(playStreamsByName)
		{
			String groupName = playStreamNames.get(mediaStream);
			if (groupName != null)
			{
				playStreamNames.remove(mediaStream);
				
				List<IMediaStream> nameStreams = playStreamsByName.get(groupName);
				if (nameStreams != null)
				{
					nameStreams.remove(mediaStream);
					if (nameStreams.size() == 0)
						playStreamsByName.remove(groupName);
				}
			}
		}
	}
	
	/**
	 * Returns a new name-to-count map; later stream moves do not change it.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> playStreamsByNameCopy = new HashMap<String, Integer>();
		synchronized(playStreamsByName)
		{
			for (String groupName : playStreamsByName.keySet())
			{
				List<IMediaStream> nameStreams = playStreamsByName.get(groupName);
				playStreamsByNameCopy.put(groupName, new Integer(nameStreams.size()));
			}
		}
		return playStreamsByNameCopy;
	}
	
	/**
	 * Unknown groups count as 0.
	 */
	public int getPlayStreamCount(String groupName)
	{
		int count = 0;
		synchronized(playStreamsByName)
		{
			List<IMediaStream> nameStreams = playStreamsByName.get(groupName);
			if (nameStreams != null)
				count = nameStreams.size();
		}
		return count;
	}
	
	/**
	 * Returns a copy of the group's streams, or null when the group has no streams at all.
	 */
	public List<IMediaStream> getPlayStreamsByName(String groupName)
	{
		List<IMediaStream> nameStreams = null;
		synchronized(playStreamsByName)
		{
			nameStreams = playStreamsByName.get(groupName);
			if (nameStreams != null)
				nameStreams = new ArrayList<IMediaStream>(nameStreams);
		}
		return nameStreams;
	}
	
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}
	
	/**
	 * Delegates the periodic check to the media caster stream map.
	 */
	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount()
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return moduleFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}
	
	/**
	 * Returns null when no module is registered under that name.
	 */
	public Object getModuleInstance(String instance)
	{
		Object moduleInstance = null;
		
		ModuleItem moduleItem = moduleList.getModuleItem(instance);
		if (moduleItem != null)
			moduleInstance = moduleItem.getInstance();
		
		return moduleInstance;
	}
	
	/**
	 * Returns -1 when no stream has that name, otherwise the stream's getSrc() value.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
			return -1;
		
		return stream.getSrc();
	}		

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}
	
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}
	
	public int getValidationFrequency()
	{
		return this.validationFrequency;
	}
	
	public void setValidationFrequency(int validationFrequency)
	{
		 this.validationFrequency = validationFrequency;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}
	
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Rebuilds allowDomains from a separated string: each piece is trimmed and blank pieces are
	 * dropped. A null input, or one with no non-blank pieces, leaves allowDomains null rather than
	 * an empty array. split takes its separator as a regular expression.
	 */
	public void parseAllowDomains(String allowDomainFirstPart)
	{
		if (allowDomainFirstPart == null)
		{
			allowDomains = null;
		}
		else 
		{
			allowDomains = null;

			List<String> allowedDomains = new ArrayList<String>();
			String[] pieces = allowDomainFirstPart.split(FileChunk.concat(51 * 47, ""));
			for (int i = 0; i < pieces.length; i++)
			{
				String domainName = pieces[i].trim();
				if (domainName.length() > 0)
					allowedDomains.add(domainName);
			}
			if (allowedDomains.size() > 0)
				allowDomains = allowedDomains.toArray(new String[0]);
		}
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}
	
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}


	/**
	 * Expands variables in a storage path through SystemUtils.expandEnvironmentVariables. The
	 * variables are the vhost name and home path (only when a vhost exists), the application name
	 * and the instance name.
	 */
	public String decodeStorageDir(String storageDir)
	{
		Map<String, String> vars = new HashMap<String, String>();
		
		if (getVHost() != null)
		{
			vars.put(FileChunk.concat(5 * 33, ""), getVHost().getName());
			vars.put(FileChunk.concat(59 * 31, ""), getVHost().getHomePath());
		}
		
		vars.put(Base64.subSequence("", 25 * 53), getApplication().getName());
		if (this != null)
			vars.put(Base64.subSequence("", 9 * 17), getName());

		String fullpath = SystemUtils.expandEnvironmentVariables(storageDir, vars);

		WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 1216 / 223) + storageDir + "" + fullpath);
		return fullpath;
	}

	/**
	 * Creates the missing parent chain of a storage directory, top-down. It returns early when
	 * depth limiting is off or the path starts with a fixed prefix. It walks up until it finds an
	 * existing ancestor, then rebuilds the path from that ancestor one mkdir at a time.
	 */
	private final void createStorageDirs(String storageDir)
	{
		if (maxStorageDirDepth <= 0)
			return;

		ArrayList<String> dirsToCreate = new ArrayList<String>();
		
		storageDir = storageDir.replace("", "");
		File fileStorage = new File(storageDir);
		
		WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 22 + 14) + fileStorage);
		
		if (storageDir.startsWith(Base64.subSequence("", 112 + 9)))
			return;
		
		int dirsToCreateCount = 0;
		// Example: for /a/b/c where only /a exists, the first pass records "/c" with parent /a/b
		// and the second records "/b" with parent /a. Since /a exists the walk stops, and the loop
		// below creates /a/b and then /a/b/c.
		while (!fileStorage.exists())
		{
			String parent = fileStorage.getParent();
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(52 - 30, "") + parent);
			if (parent == null)
				break;
			// The tail starts at the parent's length, so it keeps its leading separator, and the
			// tails can simply be appended to the ancestor path.
			String folderToCreate = fileStorage.toString().substring(parent.length(), fileStorage.toString().length());
			
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 1364 / 224) + folderToCreate);
			dirsToCreate.add(0, folderToCreate);
			fileStorage = new File(parent);
			
			dirsToCreateCount++;
			// Reaching the limit stops the walk and the check after the loop skips creation
			// entirely. With the default 25, at most 24 missing levels are ever created.
			if (dirsToCreateCount >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 2 - -32) + maxStorageDirDepth + FileChunk.concat(13 * 3, "") + storageDir);
				break;
			}
		}
		
		if (dirsToCreateCount >= maxStorageDirDepth)
			return;

		String dirPath = fileStorage.getAbsolutePath();
		for (String filePath : dirsToCreate)
		{
			dirPath += filePath;

			File fileDir = new File(dirPath);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(15 * 31, "") + fileDir);
				fileDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 208 / 51) + dirPath + Base64.subSequence("", 166 / 40) + e.toString());
				break;
			}
		}
	}
	
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * The stored value is the expanded path, so getStreamStorageDir returns it with variables
	 * already replaced; the directories exist once this returns, unless creation failed. The key
	 * and shared object setters below work the same way.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirs(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirs(this.streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirs(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * Returns the publish-specific method when one is set, otherwise the default; the play getter
	 * below does the same.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultRtpAuthenticationMethod ; 
	}
	
	public void setRTPPublishAuthenticationMethod(String authMethod)
	{
		rtpPublishAuthenticationMethod = authMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultRtpAuthenticationMethod ; 
	}
	
	public void setRTPPlayAuthenticationMethod(String authMethod)
	{
		rtpPlayAuthenticationMethod = authMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}
	
	public void setRTPMaxRTCPWaitTime(int maxWaitTime)
	{
		rtpMaxRTCPWaitTime = maxWaitTime;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}
	
	public void setRTPAVSyncMethod(int avSyncMethod)
	{
		rtpAVSyncMethod = avSyncMethod;
	}
	
	/**
	 * Only sessions registered through registerPlayRTPSession can be found by name. The result is
	 * always a new list, empty when nothing matches.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> sessions = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> streamSessions = rtpSessionsByName.get(streamName);
			if (streamSessions != null)
				sessions.addAll(streamSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 715 / 203)+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessions;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> sessions = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try
		{
			sessions.addAll(rtpSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", -12 - 22)+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessions;
	}
	
	/**
	 * Counts only sessions in the by-name index, so a session added through addRTPSession alone is
	 * missing from this map.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> sessionCounts = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			for (String streamName : rtpSessionsByName.keySet())
			{
				List<RTPSession> streamSessions = rtpSessionsByName.get(streamName);
				sessionCounts.put(streamName, new Integer(streamSessions.size()));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(53 + 111, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessionCounts;
	}
	
	public int getRTPSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> streamSessions = rtpSessionsByName.get(streamName);
			if (streamSessions != null)
				count = streamSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(647 / 178, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return count;
	}
	
	public int getRTPSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(54 - -2, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return count;
	}
	
	/**
	 * Adds to the flat list without a duplicate check and without touching the by-name index, and
	 * increments the cumulative total on every call.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(-51 - 41, "")+e.toString());
		}	
		finally
		{
			clientsLock.writeLock().unlock();
		}	
	}


	/**
	 * Indexes the session under its RTSP stream's name, when both exist, and adds it to the flat
	 * list only if it is not already there. The total is incremented only in that case, so a
	 * session first added through addRTPSession and then registered is counted once.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> streamSessions = rtpSessionsByName.get(streamName);
					if (streamSessions == null)
					{
						streamSessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, streamSessions);
					}
					
					// sanity check
					if (!streamSessions.contains(rtpSession))
						streamSessions.add(rtpSession);
				}
			}
			
			//sanity check
			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 24 - 6)+e.toString());
		}	
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Folds the session's I/O into the aggregate counter and the type 1 counter before locking.
	 * Under the write lock it then removes the session from the by-name index (dropping an empty
	 * name) and from the flat list, and stamps clientRemoveTime.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformanceCounter);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);

		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> streamSessions = rtpSessionsByName.get(streamName);
					if (streamSessions != null)
					{
						streamSessions.remove(rtpSession);

						// Empty lists are removed, so getRTPSessionCountsByName never reports a
						// name with zero sessions.
						if (streamSessions.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", -53 - 43)+e.toString());
		}	
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol outside 0 to 5 yields an empty list instead of an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < this.httpStreamerSessionsByProtocol.length)
				sessions.addAll(this.httpStreamerSessionsByProtocol[protocol]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(24 - 10, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			sessions.addAll(this.httpStreamerSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(217 / 48, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessions;
	}

	/**
	 * The bounds check uses the per-protocol list array while indexing the per-protocol name maps;
	 * both arrays have six slots.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < this.httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> streamSessions = this.httpStreamerSessionsByProtocolName[protocol].get(streamName);
				if (streamSessions != null)
					sessions.addAll(streamSessions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(46 + 78, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessions;
	}

	/**
	 * Gathers a stream's sessions across every protocol into one list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			for (int i = 0; i < this.httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> streamSessions = this.httpStreamerSessionsByProtocolName[i].get(streamName);
				if (streamSessions != null)
					sessions.addAll(streamSessions);
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(1 + 49, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessions;
	}

	/**
	 * A protocol outside 0 to 5 yields an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> sessionCounts = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < this.httpStreamerSessionsByProtocolName.length)
			{
				for (String streamName : this.httpStreamerSessionsByProtocolName[protocol].keySet())
				{
					List<IHTTPStreamerSession> streamSessions = this.httpStreamerSessionsByProtocolName[protocol].get(streamName);
					sessionCounts.put(streamName, new Integer(streamSessions.size()));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(1496 / 243, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return sessionCounts;
	}
	
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			for (int i = 0; i < this.httpStreamerSessionsByProtocolName.length; i++)
			{
				List<IHTTPStreamerSession> streamSessions = this.httpStreamerSessionsByProtocolName[i].get(streamName);
				if (streamSessions != null)
					count += streamSessions.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 31 + 67)+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return count;
	}
	
	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < this.httpStreamerSessionsByProtocolName.length)
			{
				List<IHTTPStreamerSession> streamSessions = this.httpStreamerSessionsByProtocolName[protocol].get(streamName);
				if (streamSessions != null)
					count = streamSessions.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(42 + 78, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return count;
	}
	
	/**
	 * A protocol outside 0 to 5 counts as 0.
	 */
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < this.httpStreamerSessionsByProtocolName.length)
				count = this.httpStreamerSessionsByProtocol[protocol].size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(-55 + 60, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return count;
	}
	
	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = this.httpStreamerSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 98 - 23)+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return count;
	}
	
	/**
	 * Always adds the session to the flat list and increments the total. For protocols 0 to 5 it
	 * also adds to that protocol's list and, when the session has a stream name, to that name's
	 * list, where duplicates are skipped. The per-protocol list itself has no duplicate check.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			this.httpStreamerSessions.add(httpStreamerSession);
			
			int protocol = httpStreamerSession.getSessionProtocol();
			// The early return still runs the finally block, so the write lock is released for
			// out-of-range protocols.
			if (protocol < 0 || protocol >= this.httpStreamerSessionsByProtocol.length)
				return;
			
			this.httpStreamerSessionsByProtocol[protocol].add(httpStreamerSession);
			
			String streamName = httpStreamerSession.getStreamName();
			if (streamName != null)
			{
				List<IHTTPStreamerSession> streamSessions = this.httpStreamerSessionsByProtocolName[protocol].get(streamName);
				if (streamSessions == null)
				{
					streamSessions = new ArrayList<IHTTPStreamerSession>();
					this.httpStreamerSessionsByProtocolName[protocol].put(streamName, streamSessions);
				}

				// sanity check
				if (!streamSessions.contains(httpStreamerSession))
					streamSessions.add(httpStreamerSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(64 + 121, "")+e.toString());
		}	
		finally
		{
			clientsLock.writeLock().unlock();
		}	
	}

	
	/**
	 * Folds the session's I/O into the aggregate counter, and into the type counter matching its
	 * protocol (0 to 3, 1 to 2, 2 to 4); other protocols update only the aggregate. It then
	 * removes the session from every collection that holds it.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		httpStreamerSession.addIOPerformance(ioPerformanceCounter);
		
		int protocol = httpStreamerSession.getSessionProtocol();
		if (protocol == 0)
			httpStreamerSession.addIOPerformance2(ioPerformanceCounters[3]);
		else if (protocol == 1)
			httpStreamerSession.addIOPerformance2(ioPerformanceCounters[2]);
		else if (protocol == 2)
			httpStreamerSession.addIOPerformance2(ioPerformanceCounters[4]);

		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			this.httpStreamerSessions.remove(httpStreamerSession);

			// The protocol is read again under the lock before it is used to pick the containers.
			protocol = httpStreamerSession.getSessionProtocol();
			if (protocol < 0 || protocol >= this.httpStreamerSessionsByProtocol.length)
				return;
			
			httpStreamerSessionsByProtocol[protocol].remove(httpStreamerSession);
			
			String streamName = httpStreamerSession.getStreamName();
			if (streamName != null)
			{
				List<IHTTPStreamerSession> streamSessions = this.httpStreamerSessionsByProtocolName[protocol].get(streamName);
				if (streamSessions != null)
				{
					streamSessions.remove(httpStreamerSession);			

					if (streamSessions.size() <= 0)
						this.httpStreamerSessionsByProtocolName[protocol].remove(streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(432 / 71, "")+e.toString());
		}	
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns a copy taken under clientsLock; publishers are not included in either client count.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> aPublishers = new ArrayList<Publisher>();

		clientsLock.readLock().lock();
		try
		{
			aPublishers.addAll(this.publishers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 4 + 20)+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return aPublishers;
	}

	public int getPublisherCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = this.publishers.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(51 + 117, "")+e.toString());
		}	
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return count;
	}

	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			this.publishers.add(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 97 - 39)+e.toString());
		}	
		finally
		{
			clientsLock.writeLock().unlock();
		}	
	}
	
	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			this.publishers.remove(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 414 / 124)+e.toString());
		}	
		finally
		{
			clientsLock.writeLock().unlock();
		}	
	}
	
	/**
	 * These getters return the live property objects, not copies.
	 */
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}
	
	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}	
	
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}
	
	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}
		
	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}
	
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}
	
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}
	
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}
	
	/**
	 * Returned as is; setStreamFileMapper replaces it for every later lookup.
	 */
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}
	
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	/**
	 * Stores the raw string, then rebuilds liveStreamPacketizers from it. The string is split on a
	 * fixed separator, entries are trimmed and blanks dropped. A name the vhost does not define
	 * triggers a warning but is still kept. A null string clears the list.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;

		String[] parts = null;
		if (liveStreamPacketizerList != null)
		{
			parts = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.subSequence("", 874 / 197));
		}
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList vhostLiveStreamPacketizerList = null;
		
		if (vhost != null)
			vhostLiveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
		
		// The list is cleared and refilled inside its monitor, so containsLiveStreamPacketizer
		// never sees a half-built list.
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizers.clear();
			if (parts != null)
			{
				for (int i = 0; i < parts.length; i++)
				{
					String packetizerName = parts[i].trim();
					if (packetizerName.length() > 0)
					{
						if (vhostLiveStreamPacketizerList != null && !vhostLiveStreamPacketizerList.containsLiveStreamPacketizerDef(packetizerName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.concat(351 / 117, "") + getApplication().getName() + "" + getName() + FileChunk.concat(53 + 76, "") + packetizerName);
						liveStreamPacketizers.add(packetizerName);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	/**
	 * Same parse as the packetizer list, checked against the vhost's transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String[] parts = null;
		if (liveStreamTranscoderList != null)
			parts = liveStreamTranscoderList.replace("", "").replace("", "").split(FileChunk.concat(-64 - -29, ""));

		IVHost vhost = getVHost();
		LiveStreamTranscoderList vhostLiveStreamTranscoderList = null;
		
		if (vhost != null)
			vhostLiveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
		
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.clear();
			if (parts != null)
			{
				for (int i = 0; i < parts.length; i++)
				{
					String transcoderName = parts[i].trim();
					if (transcoderName.length() > 0)
					{
						if (vhostLiveStreamTranscoderList != null && !vhostLiveStreamTranscoderList.containsLiveStreamTranscoderDef(transcoderName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 17 * 17) + getApplication().getName() + "" + getName() + FileChunk.concat(19 + 34, "") + transcoderName);

						liveStreamTranscoders.add(transcoderName);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	/**
	 * Same parse again for HTTP streamer names, checked against the vhost's HTTP streamer
	 * definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		String[] parts = null;
		if (httpStreamerList != null)
		{
			parts = httpStreamerList.replace("", "").replace("", "").split(Base64.subSequence("", 39 * 31));
		}
		
		IVHost vhost = getVHost();
		HTTPStreamerList vhostHTTPStreamerList = null;
		
		if (vhost != null)
			vhostHTTPStreamerList = vhost.getHTTPStreamerList();

		synchronized(httpStreamers)
		{
			httpStreamers.clear();
			if (parts != null)
			{
				for (int i = 0; i < parts.length; i++)
				{
					String httpStreamerName = parts[i].trim();
					if (httpStreamerName.length() > 0)
					{
						if (vhostHTTPStreamerList != null && !vhostHTTPStreamerList.containsHTTPStreamerDef(httpStreamerName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.concat(1616 / 242, "") + getApplication().getName() + "" + getName() + Base64.subSequence("", -21 - 21) + httpStreamerName);
						httpStreamers.add(httpStreamerName);
					}
				}
			}
		}
	}
	
	/**
	 * Exact, case-sensitive matches against the parsed lists, each read under that list's monitor.
	 */
	public boolean containsHTTPStreamer(String streamerName)
	{
		boolean result = false;
		synchronized(httpStreamers)
		{
			result = httpStreamers.contains(streamerName);
		}
		return result;
	}

	public boolean containsLiveStreamPacketizer(String packetizerName)
	{
		boolean result = false;
		synchronized(liveStreamPacketizers)
		{
			result = liveStreamPacketizers.contains(packetizerName);
		}
		return result;
	}

	public boolean containsDvrRecorder(String recorderName)
	{
		boolean result = false;
		synchronized(dvrRecorders)
		{
			result = dvrRecorders.contains(recorderName);
		}
		return result;
	}

	public boolean containsLiveStreamTranscoder(String transcoderName)
	{
		boolean result = false;
		synchronized(liveStreamTranscoders)
		{
			result = liveStreamTranscoders.contains(transcoderName);
		}
		return result;
	}
	
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}
	
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	/**
	 * Returns the cached context for a streamer name. On a miss with autoCreate, it finds the
	 * streamer definition on the vhost and instantiates its configured context class through its
	 * no-argument constructor. The new context is initialised with this instance and the
	 * definition, and cached only if all of that succeeded. Every failure is logged and yields
	 * null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean autoCreate)
	{
		IHTTPStreamerApplicationContext ctx = null;

		synchronized(httpStreamerApplicationContexts)
		{
			ctx = httpStreamerApplicationContexts.get(httpStreamerName);
			// Without autoCreate, a miss returns null at once.
			if (ctx != null || !autoCreate)
				return ctx;
			
			IVHost vhost = getVHost();
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.concat(1047 / 151, ""));
				return ctx;
			}
			
			HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
			if (httpStreamerList == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 47 * 3));
				return ctx;
			}
			
			HTTPStreamerItem httpStreamerDef = httpStreamerList.getHTTPStreamerDef(httpStreamerName);
			if (httpStreamerDef == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 36 + 27) + httpStreamerName);
				return ctx;
			}
			
			String httpStreamerApplicationContextClassName = httpStreamerDef.getApplicationContextClass();
			if (httpStreamerApplicationContextClassName == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 25 * 57) + httpStreamerName);
				return ctx;
			}
				
			try
			{
				// Class.forName either returns a class or throws, so any loading or instantiation
				// failure ends in the catch below.
				Class aHTTPStreamerContextClass = Class.forName(httpStreamerApplicationContextClassName);
				if (aHTTPStreamerContextClass != null)
				{
					ctx = (IHTTPStreamerApplicationContext)aHTTPStreamerContextClass.newInstance();
					ctx.init(this, httpStreamerDef);
				}
				else
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 127 + 114) + httpStreamerName + Base64.subSequence("", 815 / 245));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 47 * 51) + httpStreamerName + FileChunk.concat(-56 - -39, "") + e.toString());
			}	
			
			// Everything above runs inside the map's monitor, so two concurrent callers cannot
			// both create a context for the same name.
			if (ctx != null)
				httpStreamerApplicationContexts.put(httpStreamerName, ctx);
		}
		
		return ctx;
	}

	
	/**
	 * Creates the list on the first add; ranges are only ever added, never removed.
	 */
	public void addRTPIncomingDatagramPortRange(int minPort, int maxPort)
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(minPort, maxPort));
	}
	
	/**
	 * Adds a range from DatagramPortRange.createAllPorts, which isRTPIncomingDatagramPortValid
	 * then checks like any other range.
	 */
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	
	/**
	 * A port is valid when any configured range accepts it; with no list at all, every port is
	 * rejected.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (this.rtpIncomingDatagramPortRanges == null)
			return false;
		
		if (this.rtpIncomingDatagramPortRanges.size() == 1)
			return this.rtpIncomingDatagramPortRanges.get(0).isValid(port); // quick test for a single port range
		
		boolean result = false;
		
		for (DatagramPortRange range : this.rtpIncomingDatagramPortRanges)
		{
			if (range.isValid(port))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * The config name is resolved against getStreamStoragePath(), which may create the default
	 * directories; the XML itself is read or written by Server.
	 */
	public String readAppInstConfig(String configName)
	{
		configName = getStreamStoragePath() + "" + configName;
		return Server.readXMLConfig(configName);		
	}
	
	public boolean writeAppInstConfig(String configName, String configData)
	{
		configName = getStreamStoragePath() + "" + configName;
		return Server.writeXMLConfig(configName, configData);		
	}
	
	/**
	 * Default packetizer control: every stream is packetized, unless a replacement control
	 * installed through setLiveStreamPacketizerControl decides otherwise.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	/**
	 * The stream must not be null.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();	// transcode streams from publishers
	}
	
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}
	
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}
	
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	/**
	 * Uses a fixed default media caster name.
	 */
	public boolean resetMediaCasterStream(String localStreamName)
	{
		return resetMediaCasterStream(localStreamName, FileChunk.concat(705 / 173, ""));
	}

	/**
	 * Forces a reset on each media caster stream behind a local name. In the media-list branch
	 * (content type 2), the list is parsed and its first segment's video renditions that are not
	 * audio-only become a name group. Otherwise a single name is built from the caster name
	 * followed by the local name. Outcomes are only logged, and the method returns true either
	 * way.
	 */
	public boolean resetMediaCasterStream(String localStreamName, String mediaCasterName)
	{
		boolean result = true;

		IApplicationInstance appInstance = this;
		try
		{
			List<String> localStreamNames = new ArrayList<String>();

			// Here the content type is looked up by the media caster name, while
			// startMediaCasterStream looks it up by the stream extension.
			int readerContentType = appInstance.getMediaReaderContentType(mediaCasterName);
			if (readerContentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, localStreamName, mediaCasterName, null);
					if (mediaList == null)
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.concat(50 - -63, "") + appInstance.getContextStr() + Base64.subSequence("", 13 * 11));
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 217 / 39) + appInstance.getContextStr() + Base64.subSequence("", 341 / 62));
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 47 - 61) + appInstance.getContextStr() + Base64.subSequence("", 47 - -38));
							else
							{
								MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
								mediaStreamMapGroup.setName(localStreamName);
								mediaStreamMapGroup.setMediaList(mediaList);
								
								// Rendition names are collected without duplicates and are also
								// registered as one name group on the stream map under the local
								// stream name.
								for (MediaListRendition rendition : renditions)
								{
									String streamName = rendition.getName();
									if (rendition.getType() == IVHost.CONTENTTYPE_VIDEO && !rendition.isWowzaAudioOnly() && !localStreamNames.contains(streamName))
									{
										localStreamNames.add(streamName);
										mediaStreamMapGroup.add(streamName);

									}
								}
								
								streams.addNameGroup(mediaStreamMapGroup);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", -19 - 8) + appInstance.getContextStr() + FileChunk.concat(53 * 39, "") + e.toString());
				} 
			}
			else
			{
				String streamName = mediaCasterName + "" + localStreamName;
				localStreamNames.add(streamName);
			}
			
			MediaCasterStreamMap casterStreams = appInstance.getMediaCasterStreams();

			// A name with no running media caster stream is logged at info level and skipped.
			for (String casterStreamName : localStreamNames)
			{
				MediaCasterStreamItem streamItem = casterStreams.getMediaCaster(casterStreamName);
				if (streamItem != null)
				{
					streamItem.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.subSequence("", 17 - 26) + appInstance.getContextStr() + FileChunk.concat(21 - 20, "") + casterStreamName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.subSequence("", 22 + 9) + appInstance.getContextStr() + FileChunk.concat(55 * 45, "") + casterStreamName);
				}					
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 685 / 138) + appInstance.getContextStr() + FileChunk.concat(37 * 59, "") + e.toString());
		}

		return result;
	}

	
	
	/**
	 * Splits the local stream name into a base name and an extension with
	 * ModuleUtils.decodeStreamExtension, using a fixed default extension. Both parts are then
	 * handed to the three-argument overload.
	 */
	public boolean startMediaCasterStream(String localStreamName, String mediaCasterName)
	{
		String localStreamExt = FileChunk.concat(15 * 41, "");
		String streamExt = null;
		
		String[] streamAndExt = ModuleUtils.decodeStreamExtension(localStreamName, localStreamExt);
		localStreamName = streamAndExt[0];
		streamExt = streamAndExt[1];
		
		boolean streamNameExt = localStreamName.indexOf(Base64.subSequence("", -8 - 32)) >= 0;
	
		int streamNameExtIndex = localStreamName.indexOf("");
		if (!streamNameExt && streamNameExtIndex >= 0)		// check for an extension in the stream name itself
		{
		    String streamNameExt1 = localStreamName.substring(streamNameExtIndex + 1);
		    localStreamName = localStreamName.substring(0, streamNameExtIndex);
		}

		return startMediaCasterStream(localStreamName, streamExt, mediaCasterName);
	}

	/**
	 * Starts a media caster stream for each local name derived from the stream name and extension,
	 * using the same media-list expansion as resetMediaCasterStream. It returns false when the
	 * media caster is not defined on the vhost or when any start fails.
	 */
	public boolean startMediaCasterStream(String localStreamName, String streamExt, String mediaCasterName)
	{
		boolean result = false;

		IApplicationInstance appInstance = this;
		try
		{
			List<String> localStreamNames = new ArrayList<String>();

			// The extension, not the caster name, selects the reader content type here.
			int readerContentType = appInstance.getMediaReaderContentType(streamExt);
			if (readerContentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, localStreamName, streamExt, null);
					if (mediaList == null)
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 11 * 49) + appInstance.getContextStr() + FileChunk.concat(37 * 15, ""));
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", -55 - 44) + appInstance.getContextStr() + FileChunk.concat(71 - 23, ""));
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.concat(23 + 42, "") + appInstance.getContextStr() + Base64.subSequence("", 15 + 45));
							else
							{
								MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
								mediaStreamMapGroup.setName(localStreamName);
								mediaStreamMapGroup.setMediaList(mediaList);
								
								for (MediaListRendition rendition : renditions)
								{
									if (rendition.getType() == IVHost.CONTENTTYPE_VIDEO && !rendition.isWowzaAudioOnly() )
									{
										String streamName = rendition.getName();
										if (!localStreamNames.contains(streamName))
										{
											localStreamNames.add(streamName);
											mediaStreamMapGroup.add(streamName);
										}
									}
								}
								
								streams.addNameGroup(mediaStreamMapGroup);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 20 - -58) + appInstance.getContextStr() + Base64.subSequence("", 27 * 35) + e.toString());
				}
			}
			else
			{
				String streamName = streamExt + "" + localStreamName;
				localStreamNames.add(streamName);
			}
			

			MediaCasterStreamMap casterStreams = appInstance.getMediaCasterStreams();
			MediaCasterStreamManager streamManager = casterStreams.getStreamManager();
			
			IVHost vhost = appInstance.getVHost();
			// An undefined media caster is only logged, and result stays false.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 17 * 25) + appInstance.getContextStr() + FileChunk.concat(9 * 25, "") + mediaCasterName);
			else
			{
				try
				{
					// Set before the loop, so when the media-list branch yields no names the loop
					// does nothing and the method returns true.
					result = true;

					for (String casterStreamName : localStreamNames)
					{
						if (streamManager.startStream(casterStreamName, mediaCasterName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.subSequence("", 1632 / 244) + appInstance.getContextStr() + FileChunk.concat(125 - 83, "") + casterStreamName);
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 648 / 97) + appInstance.getContextStr() + FileChunk.concat(833 / 247, "") + casterStreamName);
							result = false;
						}
					}
				}
				catch(Exception streamManagerEx)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.concat(31 * 23, "") + appInstance.getContextStr() + Base64.subSequence("", 43 * 7) + streamManagerEx.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(621 / 105, "") + appInstance.getContextStr() + Base64.subSequence("", 309 / 96) + e.toString());
		}
		return result;
	}

	/**
	 * Stops the media caster stream with that exact local name. Success and failure are only
	 * logged, and exceptions are caught and logged too.
	 */
	public void stopMediaCasterStream(String localStreamName)
	{
		try
		{
			MediaCasterStreamMap streamItemMap = getMediaCasterStreams();
			MediaCasterStreamManager streamManager = streamItemMap.getStreamManager();
			
			if (streamManager.stopStream(localStreamName))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.concat(5 - 30, "") + localStreamName);
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.concat(-51 - -59, "") + localStreamName);
			}
		}			
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(12 - 61, "")+e.toString());
		}
	}

	/**
	 * Application name followed by instance name; used as the prefix of many log messages in this
	 * class.
	 */
	public String getContextStr()
	{
		return getApplication().getName()+""+getName();
	}
	
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}
	
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Stamps the current time under clientsLock; getLastTouchTime returns -1 until the first call.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(-47 - 18, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime()
	{
		long result = 0L;

		clientsLock.readLock().lock();
		try
		{
			result = lastTouchTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(-42 - -25, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}
	
	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int timeout)
	{
		applicationInstanceTouchTimeout = timeout;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}	

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String hostName)
	{
		rtspBindIpAddress = hostName;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String hostName)
	{
		rtspConnectionIpAddress = hostName;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String hostName)
	{
		rtspOriginIpAddress = hostName;
	}
	
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Default alias resolution through alias files. It is reached through internalResolvePlayAlias
	 * and internalResolveStreamAlias while streamNameAliasProvider is still this instance.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String aliasFileName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, aliasFileName);
	}
	
	public String resolveStreamAlias(IApplicationInstance appInstance, String aliasFileName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, aliasFileName);
	}

	/**
	 * The single-argument forms always use the base interface method.
	 */
	public String internalResolvePlayAlias(String aliasFileName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, aliasFileName);
	}
	
	/**
	 * A provider that implements IMediaStreamNameAliasProvider2 gets the client as extra context;
	 * any other provider gets the plain two-argument call. The HTTP, RTP and packetizer overloads
	 * below follow the same rule.
	 */
	public String internalResolvePlayAlias(String aliasFileName, IClient client)
	{
		String aliasFileResolved = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasFileResolved = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, aliasFileName, client);
		else
			aliasFileResolved = streamNameAliasProvider.resolvePlayAlias(this, aliasFileName);
		return aliasFileResolved;
	}

	public String internalResolvePlayAlias(String aliasFileName, IHTTPStreamerSession httpSession)
	{
		String aliasFileResolved = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasFileResolved = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, aliasFileName, httpSession);
		else
			aliasFileResolved = streamNameAliasProvider.resolvePlayAlias(this, aliasFileName);
		return aliasFileResolved;
	}

	public String internalResolvePlayAlias(String aliasFileName, RTPSession rtpSession)
	{
		String aliasFileResolved = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasFileResolved = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, aliasFileName, rtpSession);
		else
			aliasFileResolved = streamNameAliasProvider.resolvePlayAlias(this, aliasFileName);
		return aliasFileResolved;
	}

	public String internalResolvePlayAlias(String localStreamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		String streamNameResolved = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			streamNameResolved = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, localStreamName, liveStreamPacketizer);
		else
			streamNameResolved = streamNameAliasProvider.resolvePlayAlias(this, localStreamName);
		return streamNameResolved;
	}

	public String internalResolveStreamAlias(String aliasFileName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, aliasFileName);
	}

	/**
	 * Same rule for stream aliases, passing the media caster as context.
	 */
	public String internalResolveStreamAlias(String aliasFileName, IMediaCaster mediaCaster)
	{
		String aliasFileResolved = null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasFileResolved = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, aliasFileName, mediaCaster);
		else
			aliasFileResolved = streamNameAliasProvider.resolveStreamAlias(this, aliasFileName);
		return aliasFileResolved;
	}
	
	public boolean isValidateFMLEConnections()	
	{
		return validateFMLEConnections;
	}
	
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	} 

	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	} 

	/**
	 * Default DVR control: every stream is recorded, unless a replacement control decides
	 * otherwise.
	 */
	public boolean shouldDvrRecord(String localStreamName, IMediaStream stream)
	{
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}
	
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	/**
	 * Same parse-and-warn pattern as the packetizer list, checked against the vhost's DVR recorder
	 * definitions.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;

		String[] parts = null;
		if (dvrRecorderList != null)
			parts = dvrRecorderList.replace("", "").replace("", "").split(FileChunk.concat(536 / 173, ""));

		IVHost vhost = getVHost();
		DvrRecorderList vhostDvrRecorderList = null;
		if (vhost != null)
			vhostDvrRecorderList = vhost.getDvrRecorderList();
		
		synchronized(dvrRecorders)
		{
			dvrRecorders.clear();
			if (parts != null)
			{
				for (int i = 0; i < parts.length; i++)
				{
					String recorderName = parts[i].trim();
					
					if (recorderName.length() > 0)
					{
						if (vhostDvrRecorderList != null && !vhostDvrRecorderList.containsDvrRecorderDef(recorderName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", -10 + 85) + getApplication().getName() + "" + getName() + FileChunk.concat(8 - 47, "") + recorderName);

						dvrRecorders.add(recorderName);
					}
				}
			}
		}
	}
	
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}
	
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}
	
	/**
	 * DVR recorder events go to every listener in the copied set.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String liveStreamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;

		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listeners)
			listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, liveStreamName);
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;

		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listeners)
			listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
	}
	
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String liveStreamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;

		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listeners)
			listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, liveStreamName);
	}
	

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}
	
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}
	
	/**
	 * Also reached from the packetizer notify methods when the packetizer is an IDvrStreamManager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;

		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listeners)
			listener.onDvrStreamManagerCreate(dvrStreamManager);
	}
	
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;

		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listeners)
			listener.onDvrStreamManagerInit(dvrStreamManager);
	}
	
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;

		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listeners)
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
	}

	/**
	 * Goes straight to the vhost; the application must have a vhost here, since the result of
	 * getVHost() is not checked.
	 */
	public int getMediaReaderContentType(String mediaCasterType)
	{
		return application.getVHost().getMediaReaderContentType(mediaCasterType);
	}
	
	/**
	 * Returns null for types 20 and above. A negative type throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if(licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}
	
	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}
	
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPRTPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPRTPTransportMode)
	{
		this.mediacasterRTPRTSPRTPTransportMode = mediacasterRTPRTSPRTPTransportMode;
	}
	
	/**
	 * Returns eleven flags, one per protocol kind, computed by the filling overload below.
	 */
	public boolean[] getProtocolUsage()
	{
		boolean[] values = new boolean[11];
		getProtocolUsage(values);
		return values;
	}
	
	/**
	 * Sets flags true and never clears them, so a caller can pass one array through several
	 * instances to collect their combined usage. The array needs at least eleven slots. Exceptions
	 * in either phase are swallowed and leave whatever flags were already set.
	 */
	public void getProtocolUsage(boolean[] values)
	{
		try
		{
			List<IClient> aClients = getClients();
			for (IClient aClient : aClients)
			{
				if(aClient == null)
					continue;
	
				int protocol = aClient.getProtocol();
				
				boolean encrypted = aClient.isEncrypted();
				boolean ssl = aClient.isSSL();
				
				// For RTMP clients, SSL is checked before encryption. A client reporting both sets
				// only the SSL flag: slot 2 for RTMP, slot 3 for RTMPT. Unencrypted clients set
				// slot 0 or 1.
				if(protocol == RtmpSessionInfo.PROTOCOL_RTMP)
				{
					if(ssl)
					{
						values[2] = true;
					}
					else if(encrypted)
					{
						values[4] = true;
					}
					else
					{
						values[0] = true;
					}
				}
				else if(protocol == RtmpSessionInfo.PROTOCOL_RTMPT)
				{
					if(ssl)
					{
						values[3] = true;
					}
					else if(encrypted)
					{
						values[5] = true;
					}
					else
					{
						values[1] = true;
					}
				}
			}
		}
		catch(Exception e) {
			
		}
		try
		{
			// The session collections are read under the read lock. Any RTP session sets slot 6.
			clientsLock.readLock().lock();
			try {
				
				if(rtpSessions.size() > 0)
					values[6] = true;
				
				// HTTP protocols 0 to 3 set slots 8, 7, 9 and 10. Protocols 4 and 5 set nothing.
				for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
				{
					if(httpStreamerSessionsByProtocol[i]!= null && httpStreamerSessionsByProtocol[i].size() > 0)
					{
						switch(i)
						{
							case 0:
								values[8] = true;
								break;
							case 1:
								values[7] = true;
								break;
							case 2:
								values[9] = true;
								break;
							case 3:
								values[10] = true;
								break;
						}
					}
				}
				
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.concat(63 * 19, "")+e.toString());
			}
			finally 
			{ 
				clientsLock.readLock().unlock(); 
			}
			
		}
		catch(Exception e) {
			
		}
	}
	
	/**
	 * Listens on connectionCounter and forwards each accept, reject and disconnect to the
	 * ConnectionCounterSimple for the holder's connection type. The type must be 0 to 7.
	 */
	class ConnectionNotifier implements IConnectionNotify 
	{
		private ApplicationInstance instance = null;
		
		public ConnectionNotifier(ApplicationInstance instance)
		{
			this.instance = instance;
		}
		
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long msTimeStamp) 
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, msTimeStamp);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date date, long msTimeStamp)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, date, msTimeStamp);
		}

		
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean hasFatalErrorOccurred, Date date, long msTimeStamp)
		{
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, hasFatalErrorOccurred, date, msTimeStamp);
		}
	}

	class ConnectionValidator implements IConnectionValidator 
	{
		private ApplicationInstance instance = null;

		public ConnectionValidator(ApplicationInstance instance)
		{
			this.instance = instance;
		}
		
		/**
		 * XORs receivedKey in place, byte by byte, with the bytes of a BigInteger from
		 * MediaStreamBase.sinfo, picked cyclically with offset 3. It then asks the owning
		 * Application's validator. The caller's array is changed, and the application must be an
		 * Application instance for the cast to work.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] receivedKey)
		{

			byte[] tmkb=null;
			
			BigInteger sibmwmfs = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.concat(-24 - -12, ""));
			tmkb = sibmwmfs.toByteArray();
			
			for(int i=0; i<receivedKey.length; i++)
			{
				receivedKey[i] ^= tmkb[(i+3)%tmkb.length];
			}
			
			IConnectionValidator app = ((Application)instance.application).getConnectionValidator();
			return app.validateConnection(connectionCounter, connectionHolder, receivedKey);
		}
	}
	
	class LicenseValidator implements ILicenseValidator 
	{
		private ApplicationInstance instance = null;
		
		public LicenseValidator(ApplicationInstance instance)
		{
			this.instance = instance;
		}
		
		/**
		 * Same in-place XOR with offset 3, applied to modifiedConstraintMask with another
		 * BigInteger from MediaStreamBase.sinfo, before the mask is handed to the owning
		 * Application's license validator.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] modifiedConstraintMask)
		{
			
			byte[] tmkb=null;
			
			BigInteger sibmwmfs = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", 2 + 9));
			tmkb = sibmwmfs.toByteArray();
			
			for(int i=0; i<modifiedConstraintMask.length; i++)
			{
				modifiedConstraintMask[i] ^= tmkb[(i+3)%tmkb.length];
			}
			
			ILicenseValidator app = ((Application)instance.application).getLicenseValidator();
			return app.validateLicense(licenseCounter, licenseHolder, modifiedConstraintMask);
		}
	}

}
