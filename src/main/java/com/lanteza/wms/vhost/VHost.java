package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A virtual host: a named set of applications, clients and host ports with its own
 * configuration, thread pools and counters.
 */
public class VHost implements IVHost
{

    // Client objects
    private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();

    // Loaded applications
    private Map applications = new HashMap();

    // Client ids
    private ClientID clientIds = new ClientID(100);
    /**
     * Id sources for net connections and media casters, each seeded with 100.
     * getNextNetConnectionId and getNextMediaCasterId lock the id object itself around each
     * increment, so two callers never run the increment at the same time.
     */
    private NetConnectionID netConnectionIds = new NetConnectionID(100);
    private MediaCasterID mediaCasterIds = new MediaCasterID(100);

    // Top level IVHost parameters
    private int clientTimeout = 90000;
    /**
     * The frequencies and timeouts below are plain values exposed through getters and setters. In
     * this class only clientTimeout is acted on, by checkClientTimeout, which compares it with now
     * - touch, where now is System.currentTimeMillis(). The idle-worker values are read only by
     * init.
     */
    private int clientIdleFrequency = 250;
    private int rtpIdleFrequency = 1000;
    private int netConnectionIdleFrequency = 3000;
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
    private int maximumPendingWriteBytes = 0;
    /**
     * The default read limit is 512 * 1024 = 524288 bytes, and the write limit above defaults to
     * 0. Both are only stored and returned here.
     */
    private int maximumPendingReadBytes = 512 * 1024;
    private int maximumSetBufferTime = 0; 
    /**
     * idleWorkerCount, idleCheckFrequency and idleMinimumWaitTime are copied into idleWorkers
     * once, in init, before the workers start. Setting them later changes only these fields
     * through this class, not the running workers.
     */
    private int idleWorkerCount = 4;
    private int idleCheckFrequency = 100;
    private int idleMinimumWaitTime = 5;

    private int keepAliveTimeout = 2000;
    /**
     * Sizes of the per-host transport and handler pools. init builds a pool only when its size is
     * above zero; otherwise getTransportThreadPool and getHandlerThreadPool hand out the Server's
     * shared pools instead.
     */
    private int coreTransportPoolSize = 100;
    private int coreHandlerPoolSize = 100;

    /**
     * Passed to ioScheduler.init during init, so it must be set before init to have any effect.
     */
    private int fileIOPoolSize = 20;

    /**
     * Null until init creates and starts the watchdog. shutdown calls halt on it, so init must run
     * before shutdown.
     */
    private VHostWatchdog watchdogThread = null;

    private HostPortList hostPortList = new HostPortList();

    private HostPort adminInterfaceHostPort = null;

    private int netConnectionProcessorCount = 2;
    private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
    private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();

    private MediaCasterList mediaCasterList = new MediaCasterList();
    private AuthenticationList authenticationList = new AuthenticationList();
    /**
     * Maps each bound HostPort to a small map holding its IoAcceptor and IoHandlerAdapter under
     * two fixed keys. addAcceptor, removeAcceptor and getAcceptors synchronize on this map, and
     * getAcceptors hands out a copy for iteration.
     */
    private Map acceptors = new HashMap();

    private StreamList streamTypes = new StreamList();
    private MediaReaderList mediaReaders = new MediaReaderList();
    private MediaWriterList mediaWriters = new MediaWriterList();

    private String homePath = null;
    /**
     * General property bag for the host. loadExtension also stores the extension instance and its
     * Class here, and invokeExtensionMethod finds them again by those keys.
     */
    protected WMSProperties properties = new WMSProperties();

    /**
     * Each pool is set by init only when the matching core pool size is positive, and shutdown
     * clears it again after terminate.
     */
    private ThreadPool transportThreadPool = null;
    private ThreadPool handlerThreadPool = null;

    private String name;

    private NetConnectionConnection netConnectionConnection = null;
    private MediaCasterConnection mediaCasterConnection = null;

    /**
     * Listener sets. Each notify method copies its set under the set's monitor and calls the
     * listeners on the copy, so a listener may add or remove listeners during a callback without
     * disturbing the loop.
     */
    private Set<IApplicationNotify> applicationNotifiers = new HashSet<IApplicationNotify>();
    private Set<IAcceptorNotify> acceptorNotifiers = new HashSet<IAcceptorNotify>();

    private IOScheduler ioScheduler = new IOScheduler();
    private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    /**
     * One counter per protocol index, from 0 to IVHost.COUNTER_TOTAL - 1. The constructor fills
     * every slot; an index outside that range throws ArrayIndexOutOfBoundsException in the getters
     * and in updateIOPerformance(int).
     */
    private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
    private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, one per license type index 0 to 19. Each is built with its own index as its
	 * type and wired to licenseValidator, and getLicenseCounter returns null for a type of 20 or
	 * more.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
    /**
     * Per connection-type counters, indexed in ConnectionNotifier by
     * ConnectionHolder.getConnectionType(). They are updated alongside the host-wide
     * connectionCounter above.
     */
    private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[IVHost.COUNTER_TOTAL];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    private IServer server = null;
    private ElapsedTimer timer = new ElapsedTimer();
    /**
     * Zero means no host-level limit: ConnectionValidator rejects only when this value is positive
     * and the current count has reached it.
     */
    private int connectionLimit = 0;
    /**
     * Filled by loadConfigFiles from a config file or from the config URL. The field is public and
     * unsynchronized, so readers see whatever the loader left.
     */
    public Map mp3TagMap = new HashMap();

    /**
     * Guards both clientMap and applications. The code takes it re-entrantly:
     * startApplicationInstance holds the write lock and calls getApplication, which takes the read
     * lock and may take the write lock again. A non-reentrant lock here would deadlock.
     */
    private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();

    private boolean removeApplications = true;

    private IdleWorkersUtil idleWorkers = null;

    /**
     * Tracks open IoSessions. killClient and killRTSPSession scan its session list, and the
     * scheduled read and write statistics getters read from it.
     */
    private VHostSessionMap sessionMap = new VHostSessionMap(this);
    
	/**
	 * The class name and the resolved Class used by getOutputStream.
	 * setByteArrayOutputStreamBaseClassPath keeps the two in step.
	 */
	private String byteArrayOutputStreamBaseClassPath = "";
	private Class outputStreamClass = null;

	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

	private boolean shuttingDown = false;
	
	/**
	 * Taken from the Server in the constructor. getClient draws ids from it and removeClient hands
	 * them back, so client ids come from one pool shared with every other user of the Server's
	 * generator.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	
	private Properties dynamicLogProperties = null;
	
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Adapter registry keyed by id. Every accessor shown guards it with the map's own monitor.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>(); 

	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();

	/**
	 * Startup stream entries. addStartupStream appends under the list's monitor, while
	 * startStartupStreams and stopStartupStreams walk the list in insertion order.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;
	
	private DvrStoreList dvrStoreList = new DvrStoreList();

	
	/**
     * VHost instance constructor.
     * 
     * @param name The name of the VHost
     */
    public VHost(String name)
    {
        super();
        this.name = name;
        netConnectionConnection = new NetConnectionConnection(this);
        mediaCasterConnection = new MediaCasterConnection(this);
        idleWorkers = new IdleWorkersUtil();
        // The Server singleton must already exist when a host is constructed, because the client
        // id generator is taken from it here.
        clientIdGenerator = Server.getInstance().getClientIdGenerator();
        // Sets the default stream class path. The setter immediately tries to resolve the class
        // and logs an error if that fails, so getOutputStream may return null from the start.
        setByteArrayOutputStreamBaseClassPath(Base64.subSequence("", 400 / 96));
        // Every counter slot is filled up front, so later lookups by a valid protocol index never
        // see null.
        for(int i=0;i<ioPerformanceCounters.length;i++)
        	ioPerformanceCounters[i] = new IOPerformanceCounter();
        for(int i=0;i<connectionCounters.length;i++)
        	connectionCounters[i] = new ConnectionCounterSimple();
        // Each license counter takes its type from its index and gets the shared validator before
        // any application can attach listeners to it.
        for(int i=0;i<licenseCounters.length;i++)
        { 
        	licenseCounters[i] = new LicenseCounter(i);
        	licenseCounters[i].setLicenseValidator(licenseValidator);
        }
        // Runs last, so the extension's one-argument setup method is invoked with a fully built
        // host.
        loadExtension();
    }

    // Optionally loads an extension class by reflection and keeps it and its class in the properties
    private final void loadExtension()
    {
    	// Looks up a class by a fixed name, creates it through its no-argument constructor, finds
    	// a public method taking one IVHost and invokes it with this host. The instance and its
    	// Class go into properties only after that call succeeds. Any exception, including a
    	// missing class, is swallowed, so without the extension the properties stay unset and
    	// later extension calls do nothing.
    	try
    	{
	    	Class c = Class.forName(FileChunk.concat(5 - 34, ""));
	    	if (c != null)
	    	{
	    		Object o = c.newInstance();
	    		if (o != null)
	    		{
					Method method = c.getMethod(Base64.subSequence("", 646 / 179), new Class[]{IVHost.class});
		    		if (method != null)
		    		{
		    			method.invoke(o, new Object[]{this});
		    			properties.put(FileChunk.concat(172 / 41, ""), o);
		    			properties.put(FileChunk.concat(823 / 133, ""), c);
		    		}
	    		}
	    	}
    	}
    	catch(Exception e)
    	{}
    }
    
    /**
     * Calls a public no-argument method of the given name on the stored extension instance. It
     * does nothing when the Class or the instance is absent from properties, and it swallows any
     * reflective or invocation failure, so callers cannot tell whether the method ran.
     */
    private final void invokeExtensionMethod(String method)
    {
    	try
    	{
	    	Class c = (Class)properties.get(Base64.subSequence("", 1252 / 230));
	    	if (c != null)
	    	{
	    		Object o = properties.get(FileChunk.concat(331 / 98, ""));
	    		if (o != null)
	    		{
	    			Method m = c.getMethod(method);
	    			if (m != null)
	    				m.invoke(o);
	    		}
	    	}
    	}
    	catch(Exception e)
    	{}    	
    }
    
    /**
     * Initialize the WinMedia component.
     * @see #startWinMedia()
     * @see #stopWinMedia()
     */
    public void initWinMedia()
    {
    	// Like startWinMedia and stopWinMedia, this only forwards a fixed method name to
    	// invokeExtensionMethod, and it has no effect when loadExtension stored nothing.
    	invokeExtensionMethod(Base64.subSequence("", 127 + 4));
    }
    
    /**
     * Start the WinMedia component.
     * @see #initWinMedia()
     * @see #stopWinMedia()
     */
    public void startWinMedia()
    {
    	invokeExtensionMethod(FileChunk.concat(1167 / 195, ""));
    }

    /**
     * Stop the WinMedia component.
     * @see #initWinMedia()
     * @see #startWinMedia()
     */
    public void stopWinMedia()
    {
    	invokeExtensionMethod(Base64.subSequence("", 31 * 19));
    }
    
    /**
     * Set the IServer instance for this VHost
     * 
     * @param server instance to set
     */
    @NoMBean
    public void setServer(IServer server)
    {
    	// ConnectionValidator and LicenseValidator cast this value to Server and call its
    	// validators. It must therefore be set, and be a Server, before any connection or license
    	// is validated.
    	this.server = server;
    }
    
    /**
     * Initialize the VHost. This method performs the
     * following steps:<br>
     * <ul>
     * <li>Load startup and configuration XML files.</li>
     * <li>Initialize logging.</li>
     * <li>Start the VHost watchdog thread</li>
     * <li>Initialize the async file IO system.</li>
     * <li>Initialize network and handler thread pools.</li>
     * <li>Start the idle workers.</li>
     * </ul>
     * 
     * @param homePath the VHost home path
     */
    @NoMBean
    public void init(String homePath)
    {
        // Every file path built later, in loadConfigFiles, applicationExists and the folder
        // helpers, is made by appending to this value.
        this.homePath = normalizeHomePath(homePath);
        // Configuration loads first, before logging and before any pool is built. Settings applied
        // to this host while loading, such as pool sizes or idle-worker values, are therefore
        // already in place when the following steps read them.
        loadConfigFiles();

        initLogging();

        // The watchdog receives this host and the value 500. It is made a daemon thread, so it
        // does not keep the JVM alive on its own.
        watchdogThread = new VHostWatchdog(this, 500);
        watchdogThread.setName(FileChunk.concat(13 + 10, ""));
        watchdogThread.setDaemon(true);
        watchdogThread.start();

        ioScheduler.init(fileIOPoolSize);

        // A size of zero or less skips the per-host pool, and the getters then fall back to the
        // Server's pools.
        if (coreTransportPoolSize > 0)
        {
            transportThreadPool = new ThreadPool(this, Base64.subSequence("", 201 / 66) + name);
            transportThreadPool.init(coreTransportPoolSize);
        }

        if (coreHandlerPoolSize > 0)
        {
            handlerThreadPool = new ThreadPool(this, Base64.subSequence("", 68 + 105) + name);
            handlerThreadPool.init(coreHandlerPoolSize);
        }

        // Idle worker settings have to be applied before start. The getters return whatever the
        // fields hold at this point.
        idleWorkers.setWorkerCount(getIdleWorkerCount());
        idleWorkers.setPollFreq(getIdleCheckFrequency());
        idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
        idleWorkers.start();

        // The transport and streaming contexts start after the pools and idle workers exist, and
        // the extension's init hook runs at the very end.
        udpTransportManager.init(this);       
        rtpContext.init();
        httpStreamerContext.init();
        initWinMedia();
    }
    
    /**
     * Reports whether this host's home directory is the server's own home. With a URL-based server
     * configuration it always answers false. Otherwise it compares File objects, and File.equals
     * compares path names, not resolved locations, so two spellings of the same folder count as
     * different.
     */
    public boolean isHomePathAppPath()
    {
    	if (Bootstrap.isServerURLConfig())
    		return false;
    	String homePath = Bootstrap.getServerHome(1);
    	return (new File(this.homePath).equals(new File(homePath)));
    }

    /**
     * Host-specific logging is set up only when this host lives outside the server's home
     * directory; otherwise the server's logging stays in effect.
     */
    private final void initLogging()
    {
		if (!isHomePathAppPath())
		{
			String logPath = this.homePath + File.separatorChar + FileChunk.concat(50 - -43, "") + File.separatorChar + Base64.subSequence("", 50 + 41);
	    	// A local logging configuration file under the home path wins. Failing that, the
	    	// configuration is fetched from the config URL with this host's name and a fixed type
	    	// parameter appended. With neither, logging is left unchanged.
	    	if ((new File(logPath)).exists())
	    		WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logPath), this);
	    	else if (Bootstrap.getConfigURL() != null)
	    	{
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.concat(1421 / 219, "") + URLUtils.encodeValue(getName()) + Base64.subSequence("", 574 / 93) + URLUtils.encodeValue(FileChunk.concat(21 * 13, ""))), this);
	    	}
		}
    }
    
    /**
     * Shutdown the VHost: kill all clients and unload all applications,
     * then stop the watchdog, the thread pools and the IO scheduler.
     */
    public void shutdown()
    {

        // Order matters here. The RTP and HTTP contexts and the idle workers stop first, then
        // clients and applications are removed under the write lock, and only after the lock is
        // released are the watchdog, pools and IO scheduler stopped.
        List list = new ArrayList();

        rtpContext.shutdown();
        httpStreamerContext.shutdown();
        
        Iterator iter = null;
        idleWorkers.halt();

        applicationLock.writeLock().lock();
        try
        {
            // Client ids are copied before the loop because killClient ends in removeClient, which
            // removes entries from clientMap; iterating the live HashMap key set would throw
            // ConcurrentModificationException.
            list.addAll(clientMap.keySet());
            iter = list.iterator();
            while (iter.hasNext())
            {
                int clientId = ((Integer)iter.next()).intValue();
                killClient(clientId);
            }

            list.clear();
            // Application names are copied for the same reason: unloadApplication removes each
            // entry from applications.
            iter = applications.keySet().iterator();
            while (iter.hasNext())
                list.add(new String((String)iter.next()));

            iter = list.iterator();
            while (iter.hasNext())
            {
                String appName = (String)iter.next();
                IApplication application = getApplication(appName);
                // The logging context is cleared before and after each unload, so one
                // application's context never carries into the next one or into the code that
                // follows.
                VHostUtils.clearLoggingContext();
                if (application != null)
                {
                	// Shutdown passes true for forceMemClean; shutdownApplication and the idle
                	// sweep pass false.
                	unloadApplication(application, true);
                }
                VHostUtils.clearLoggingContext();
            }

            list.clear();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(450 / 93, "") + e.toString());
          	e.printStackTrace();
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }

        watchdogThread.halt();
        
        // Each pool is set to null after terminate, so later getter calls fall back to the
        // Server's pools instead of returning a terminated one.
        if (transportThreadPool != null)
        {
            transportThreadPool.terminate();
            transportThreadPool = null;
        }

        if (handlerThreadPool != null)
        {
            handlerThreadPool.terminate();
            handlerThreadPool = null;
        }

        // The scheduler is terminated once and then dropped, so getIOScheduler returns null after
        // shutdown.
        if (ioScheduler != null)
            ioScheduler.terminate();
        ioScheduler = null;

    }

    /**
     * Shuts down every instance of the named application and then unloads it, all while holding
     * the write lock. An unknown or unloaded name does nothing, because the lookup goes straight
     * to the map and never creates an application.
     */
    public void shutdownApplication(String appName)
    {

        applicationLock.writeLock().lock();
        try
        {

            Application application = (Application)applications.get(appName);
            if (application != null)
            {
                Iterator iter = application.getAppInstanceNames().iterator();
                while (iter.hasNext())
                    application.shutdownAppInstance((String)iter.next());
                unloadApplication(application, false);
            }

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(37 - -36, "") + e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }

    }

    public boolean startApplicationInstance(String appName)
    {
        return startApplicationInstance(appName, null);
    }

    /**
     * Returns true only when the application can be obtained and the instance lookup returns
     * non-null; getApplication may create the application. Nothing else is started here. A null
     * application or instance name is first replaced by a fixed default. Any exception is logged
     * and reported as false, and the write lock is always released.
     */
    public boolean startApplicationInstance(String appName, String appInstanceName)
    {
        boolean ret = false;
        applicationLock.writeLock().lock();
        try
        {
            if (appName == null)
                appName = Base64.subSequence("", 586 / 132);
            if (appInstanceName == null)
                appInstanceName = FileChunk.concat(2 - -19, "");
            IApplication application = getApplication(appName);
            if (application == null)
                return false;
            IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
            if (appInstance == null)
                return false;
            ret = true;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(68 + 97, "") + e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        return ret;
    }

    public boolean touchApplicationInstance(String appName)
    {
        return touchApplicationInstance(appName, null);
    }

    /**
     * Does the same lookup as startApplicationInstance, but on success also calls touch on the
     * instance, all under the write lock.
     */
    public boolean touchApplicationInstance(String appName, String appInstanceName)
    {
        boolean ret = false;
        applicationLock.writeLock().lock();
        try
        {
            if (appName == null)
                appName = Base64.subSequence("", 816 / 226);
            if (appInstanceName == null)
                appInstanceName = FileChunk.concat(39 * 29, "");
            IApplication application = getApplication(appName);
            if (application == null)
                return false;
            IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
            if (appInstance == null)
                return false;
            appInstance.touch();
            ret = true;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(35 - 7, "") + e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        return ret;
    }

    /**
     * return list of all application folders in the configuration file path.
     * 
     * @return the list of all application folder names
     */
    public List getApplicationFolderNames()
    {

        // Builds the list from two sources. First come directory entries under the home path's
        // application folder that pass the name filter and are directories. Then, when a config
        // URL is set, the folder names that URL reports are appended without removing duplicates,
        // so a name may appear twice.
        List appNames = new ArrayList();

        String appPath = getHomePath() + Base64.subSequence("", 99 - 53);
        File appFile = new File(appPath);
        if (appFile.exists())
        {
            File[] appFiles = appFile.listFiles();
            for (int i = 0; i < appFiles.length; i++)
            {
                appFile = appFiles[i];
                String fileName = appFile.getName();
                if (fileName.startsWith(""))
                    continue;
                if (!appFile.exists() || !appFile.isDirectory())
                    continue;
                appNames.add(appFile.getName());
            }
        }

        if (Bootstrap.getConfigURL() != null)
        	appNames.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.concat(41 + 121, "") + URLUtils.encodeValue(getName()) + Base64.subSequence("", 8 + 38) + URLUtils.encodeValue(FileChunk.concat(287 / 53, "")))));

        return appNames;
    }

    /**
     * return list of all currently loaded application names.
     * 
     * @return the list of all currently loaded application names
     */
    public List getApplicationNames()
    {
        // Returns a snapshot copy taken under the read lock; later loads and unloads do not change
        // the returned list.
        List list = new ArrayList();
        applicationLock.readLock().lock();
        try
        {
            list.addAll(applications.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 38 + 7) + e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }
        return list;
    }

    /**
     * Folds the application's IO counters into the host total first, so its traffic stays counted
     * after removal. It then shuts the application down, removes it from the map under the write
     * lock, and finally notifies listeners. Callers that already hold the write lock, such as
     * shutdown and removeIdleApplications, re-enter it here without deadlocking and still hold it
     * while listeners run.
     */
    private final void unloadApplication(IApplication application, boolean forceMemClean)
    {

        ((Application)application).addIOPerformance(ioPerformanceCounter);

        application.shutdown(forceMemClean);

        applicationLock.writeLock().lock();
        try
        {
            String appName = application.getName();
            applications.remove(appName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(-31 - 29, "") + e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }

        notifyApplicationDestroy(application);

    }

    // Returns the home path unchanged
    private final String normalizeHomePath(String path)
    {
        return path;
    }

    /**
     * Reads a string value from the same properties object that getProperties returns.
     */
    public String getProperty(String key)
    {
        return properties.getPropertyStr(key);
    }

    /**
     * Every section below follows one pattern. Build a local path from the home path, a folder
     * name and a file name, and load it as a file URL if the file exists. Otherwise, when
     * Bootstrap has a config URL, load from that URL with the host name and a config type appended
     * as parameters. Otherwise log an error naming the local path. The sections run in a fixed
     * order, and each fills a different target.
     */
    private final void loadConfigFiles()
    {

    	// Read once and reused by every section; null means there is no URL-based configuration to
    	// fall back to.
    	String configURLStr = Bootstrap.getConfigURL();
    	
        // Stream type definitions, loaded into streamTypes through StreamUtils.
        String filePath = homePath + File.separatorChar + FileChunk.concat(118 + 29, "") + File.separatorChar + FileChunk.concat(11 * 19, "");
        if ((new File(filePath)).exists())
        	StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURLStr, FileChunk.concat(564 / 175, "") + URLUtils.encodeValue(getName()) + Base64.subSequence("", 868 / 214) + URLUtils.encodeValue(Base64.subSequence("", -55 - 20))));        	
        else
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(64 + 91, "") + filePath);

        // Media reader definitions, loaded into mediaReaders; getMediaReaderContentType depends on
        // them.
        filePath = homePath + File.separatorChar + Base64.subSequence("", 63 - -40) + File.separatorChar + FileChunk.concat(463 / 125, "");
        if ((new File(filePath)).exists())
        	MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURLStr, Base64.subSequence("", 10 + 12) + URLUtils.encodeValue(getName()) + Base64.subSequence("", 729 / 124) + URLUtils.encodeValue(Base64.subSequence("", 39 * 49))));
        else
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(17 * 13, "") + filePath);

        // Media writer definitions, loaded into mediaWriters.
        filePath = homePath + File.separatorChar + Base64.subSequence("", 39 * 3) + File.separatorChar + FileChunk.concat(-50 - -36, "");
        if ((new File(filePath)).exists())
        	MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURLStr, Base64.subSequence("", -5 - 2) + URLUtils.encodeValue(getName()) + Base64.subSequence("", 190 / 44) + URLUtils.encodeValue(Base64.subSequence("", 458 / 71))));
        else
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(3 * 63, "") + filePath);
    	
        // MP3 tag mapping, loaded into mp3TagMap.
        filePath = homePath + File.separatorChar + Base64.subSequence("", 26 - 13) + File.separatorChar + Base64.subSequence("", 57 * 35);
        if ((new File(filePath)).exists())
        	VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURLStr, Base64.subSequence("", 9 * 3) + URLUtils.encodeValue(getName()) + Base64.subSequence("", 30 - 3) + URLUtils.encodeValue(Base64.subSequence("", 104 + 112))));
        else
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(61 * 35, "") + filePath);        
    	
        // HTTP streamer settings, applied to this host through HTTPStreamerUtils.
        filePath = homePath + File.separatorChar + Base64.subSequence("", 794 / 150) + File.separatorChar + FileChunk.concat(51 * 59, "");
        if ((new File(filePath)).exists())
        	HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURLStr, Base64.subSequence("", 21 * 39) + URLUtils.encodeValue(getName()) + FileChunk.concat(341 / 83, "") + URLUtils.encodeValue(Base64.subSequence("", -33 - 61))));
        else
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(743 / 247, "") + filePath);        

        // Live packetizer settings, applied to this host through LiveStreamPacketizerUtils.
        filePath = homePath + File.separatorChar + FileChunk.concat(92 + 53, "") + File.separatorChar + FileChunk.concat(121 + 29, "");
        if ((new File(filePath)).exists())
        	LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURLStr, FileChunk.concat(9 * 25, "") + URLUtils.encodeValue(getName()) + Base64.subSequence("", 112 - 66) + URLUtils.encodeValue(Base64.subSequence("", 978 / 167))));
        else
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(55 * 31, "") + filePath);        
    	
        // Live transcoder settings. Unlike most sections, a missing file with no config URL is
        // skipped without a log entry. LicenseValidator reads the transcoder list's concurrency
        // limit for license type 1.
        filePath = homePath + File.separatorChar + Base64.subSequence("", 35 * 17) + File.separatorChar + FileChunk.concat(111 - 8, "");
        if ((new File(filePath)).exists())
        	LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURLStr, FileChunk.concat(735 / 157, "") + URLUtils.encodeValue(getName()) + Base64.subSequence("", 63 + 70) + URLUtils.encodeValue(Base64.subSequence("", 886 / 165))));
        
        // DVR settings. As with the transcoder section, absence is silent.
        filePath = homePath + File.separatorChar + FileChunk.concat(-28 + 39, "") + File.separatorChar + FileChunk.concat(127 - 98, "");
        if ((new File(filePath)).exists())
        	DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURLStr, Base64.subSequence("", 25 * 27) + URLUtils.encodeValue(getName()) + FileChunk.concat(52 - -2, "") + URLUtils.encodeValue(Base64.subSequence("", 28 + 38))));
        
        // Host-level settings, applied to this host through VHostUtils after the component
        // sections above.
        filePath = homePath + File.separatorChar + Base64.subSequence("", -7 - 52) + File.separatorChar + FileChunk.concat(115 + 57, "");
        if ((new File(filePath)).exists())
        	VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURLStr, Base64.subSequence("", 605 / 119) + URLUtils.encodeValue(getName()) + Base64.subSequence("", 57 * 11) + URLUtils.encodeValue(FileChunk.concat(29 * 63, ""))));
        else
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 43 * 17) + filePath);  
        
        // Media caster settings, applied to this host through MediaCasterUtils.
        filePath = homePath + File.separatorChar + FileChunk.concat(238 / 37, "") + File.separatorChar + FileChunk.concat(79 - 45, "");
        if ((new File(filePath)).exists())
        	MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURLStr, Base64.subSequence("", 110 - 94) + URLUtils.encodeValue(getName()) + FileChunk.concat(21 * 35, "") + URLUtils.encodeValue(FileChunk.concat(9 * 13, ""))));
        else
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(275 / 46, "") + filePath);  

        // RTP settings go to the RTP context rather than to this host directly.
        filePath = homePath + File.separatorChar + Base64.subSequence("", -49 - -64) + File.separatorChar + Base64.subSequence("", 807 / 130);
        if ((new File(filePath)).exists())
        	RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configURLStr, Base64.subSequence("", 43 * 57) + URLUtils.encodeValue(getName()) + FileChunk.concat(43 + 64, "") + URLUtils.encodeValue(FileChunk.concat(-8 - 1, ""))));
        else
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(113 / 35, "") + filePath);  
        
        // Authentication settings, applied to this host through AuthenticationUtils.
        filePath = homePath + File.separatorChar + Base64.subSequence("", 11 * 33) + File.separatorChar + Base64.subSequence("", 125 + 99);
        if ((new File(filePath)).exists())
        	AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURLStr, FileChunk.concat(118 - 111, "") + URLUtils.encodeValue(getName()) + Base64.subSequence("", 561 / 121) + URLUtils.encodeValue(FileChunk.concat(250 / 57, ""))));
        else
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(15 - 28, "") + filePath);        

        // Startup stream settings, handed to VHostUtils with this host; they are the last
        // file-based section.
        filePath = homePath + File.separatorChar + FileChunk.concat(62 - 39, "") + File.separatorChar + Base64.subSequence("", 228 / 59);
        if ((new File(filePath)).exists())
        	VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(filePath));
        else if (configURLStr != null)
        	VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURLStr, FileChunk.concat(3 * 45, "") + URLUtils.encodeValue(getName()) + FileChunk.concat(617 / 128, "") + URLUtils.encodeValue(Base64.subSequence("", 446 / 136))));
        else
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 21 * 15) + filePath);    
        
        // Adapters are initialized only after every section has loaded, so any adapter registered
        // during loading is included.
        initHttpStreamerAdapters();
    }

    @NoMBean
    public StreamList getStreamTypes()
    {
        return streamTypes;
    }

    public int getClientTimeout()
    {
        return clientTimeout;
    }

    /**
     * Serialized by locking the id object itself, so two callers never run the increment at once.
     */
    public int getNextNetConnectionId()
    {
        synchronized (netConnectionIds)
        {
            return netConnectionIds.incNetConnectionID();
        }
    }

    public int getNextMediaCasterId()
    {
        synchronized (mediaCasterIds)
        {
            return mediaCasterIds.incMediaCasterID();
        }
    }

    /**
     * Handles three cases. With id -1 and create set, it draws a fresh id from the shared
     * generator, builds a Client and stores it under the write lock. With id -1 and create unset,
     * it returns null. Any other id is a plain lookup under the read lock that returns null when
     * the id is unknown.
     */
    @NoMBean
    public IClient getClient(int clientId, boolean create)
    {
        IClient client = null;

        if (clientId == -1)
        {
            if (create)
            {
      		    int newClientId = clientIdGenerator.getNextId();
                applicationLock.writeLock().lock();
                try
                {
                    client = new Client(this, newClientId);
                    clientMap.put(new Integer(newClientId), client);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 61 - 32) + e.toString());
                }
                finally
                {
                    applicationLock.writeLock().unlock();
                }
            }
        }
        else
        {
            applicationLock.readLock().lock();
            client = clientMap.get(new Integer(clientId));
            applicationLock.readLock().unlock();
        }
        return client;
    }

    /**
     * Moves a client from its current host to this one in two separate locked steps: it removes
     * the client under the old host's write lock and releases that lock, then adds the client
     * under this host's write lock. The two locks are never held together, so two hosts moving
     * clients toward each other cannot deadlock on lock order. Between the steps the client is in
     * neither map, and it keeps its id throughout.
     */
    @NoMBean
    public void reparentClient(IClient client)
	{
		VHost oldVHost = (VHost)client.getVHost();
		
		oldVHost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();
		try
		{
			oldVHost.clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 15 * 17) + e.toString());
		}
		finally
		{
			oldVHost.applicationLock.writeLock().unlock();
		}
		
		applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			clientMap.put(new Integer(clientId), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", -22 - 39) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

	}

    @NoMBean
    public IClient getClient(int clientId)
    {
        return getClient(clientId, false);
    }

    /**
     * Takes a snapshot of application names under the read lock. For each application it runs
     * doWatchdog outside this method's locks. Then, within one hold of the write lock, it checks
     * the instance count and unloads the application when the count is zero.
     */
    private final void removeIdleApplications()
    {

        applicationLock.readLock().lock();
        List appNames = new ArrayList(applications.keySet());
        applicationLock.readLock().unlock();

        Iterator iter = appNames.iterator();
        while (iter.hasNext())
        {
            String appName = (String)iter.next();
            Application application = (Application)getApplication(appName);
            if (application != null)
            {
                VHostUtils.clearLoggingContext();
                application.doWatchdog();

                // This local shadows the field but refers to the same lock object.
                WMSReadWriteLock applicationLock = getApplicationLock();
                applicationLock.writeLock().lock();
                try
                {
                    if (application.getInstanceCount() == 0)
                    {
                        unloadApplication(application, false);
                    }

                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 63 - -28) + e.toString());
                }
                finally
                {
                    applicationLock.writeLock().unlock();
                }
                VHostUtils.clearLoggingContext();
            }
        }

        appNames.clear();

    }

    /**
     * Runs six maintenance steps in order: client timeouts, idle application removal, application
     * IO statistics, UDP transport idle work, and the RTP and HTTP streamer watchdogs. Each step
     * has its own try block, so an exception in one is logged and the later steps still run.
     */
    @NoMBean
    public void doWatchdog()
    {

        // lockDebug is a constant false, so the info messages guarded by it are never written.
        boolean lockDebug = false;

        try
        {
        	if (lockDebug)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.concat(56 - -59, ""));
            checkClientTimeout();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.concat(900 / 253, "") + e.toString());
        }

        try
        {
        	if (lockDebug)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.concat(498 / 126, ""));

            removeIdleApplications();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 53 * 57) + e.toString());
        }

        try
        {
        	if (lockDebug)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.concat(71 + 41, ""));

        	updateApplicationIOPerformance();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 63 * 11) + e.toString());
        }

        try
        {
        	getUDPTransportManager().doIdle();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 30 + 69) + e.toString());
        }

        try
        {
        	getRTPContext().doWatchdog();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(FileChunk.concat(43 * 39, "") + e.toString());
        }

        try
        {
        	getHTTPStreamerContext().doWatchdog();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 903 / 162) + e.toString());
        }

    }

    @NoMBean
    public void updateApplicationIOPerformance()
    {

        boolean lockDebug = false;

        applicationLock.readLock().lock();
        // The value list is copied under the read lock and each application is updated outside it,
        // so slow updates do not hold up loads and unloads.
        List apps = new ArrayList(applications.values());
        applicationLock.readLock().unlock();
            
        if (lockDebug)
        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 84 - 37) + apps.size());

        Iterator iter = apps.iterator();
        while (iter.hasNext())
        {
            Application application = (Application)iter.next();

            if (lockDebug)
            	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 19 - 27) + application.getName());
        	
            application.updateIOPerformance();
        }
    }

    /**
     * Works in two passes so that no client is killed while clientMap is being read. The first
     * pass collects timed-out ids from a snapshot of the keys. The second pass fetches each client
     * again, sets its thread context, logs, and calls killClient.
     */
    @NoMBean
    public void checkClientTimeout()
    {

        long now = System.currentTimeMillis();

        List killClientList = null;
        long touch;

        List clientIds = new ArrayList();
        applicationLock.readLock().lock();
        clientIds.addAll(clientMap.keySet());
        applicationLock.readLock().unlock();
        Iterator iter = clientIds.iterator();
        while (iter.hasNext())
        {
            Integer clientId = (Integer)iter.next();

            applicationLock.readLock().lock();
            // A client removed since the snapshot comes back null and is skipped.
            IClient client = clientMap.get(clientId);
            applicationLock.readLock().unlock();

            if (client == null)
                continue;

            touch = ((Client)client).getTouch();
            // A client is marked for killing when it is not waiting for IO, has been touched at
            // least once, and was last touched more than clientTimeout ago. With clientTimeout
            // 90000, touch 1000000 and now 1095000 the gap is 95000, so the client is killed; at
            // now 1090000 the gap equals the timeout and the client stays. A touch of 0 is
            // replaced by a fresh touch, so the timeout counts from the first check that sees it.
            if (!((Client)client).isWaitingForIO() && touch > 0 && now - touch > clientTimeout)
            {
                if (killClientList == null)
                    killClientList = new ArrayList();
                killClientList.add(clientId);
            }
            else if (touch == 0)
            {
                ((Client)client).touch();
            }
        }

        // With no candidates the list was never allocated, and the method ends before the second
        // pass.
        if (killClientList == null)
            return;

        iter = killClientList.iterator();
        while (iter.hasNext())
        {
            int killClientId = ((Integer)iter.next()).intValue();

            applicationLock.readLock().lock();
            Client client = (Client)clientMap.get(new Integer(killClientId));
            applicationLock.readLock().unlock();

            try
            {
                // The client's thread context is set before the log call and the kill. A failure
                // here is ignored, so the kill still goes ahead.
                if (client != null)
                    client.setThreadContext();
            }
            catch (Exception e)
            {
            }

            WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.concat(8 - 30, "") + killClientId + Base64.subSequence("", 20 + 65), Base64.subSequence("", 770 / 235), "", 401, killClientId + "");

            killClient(killClientId);

            try
            {
                // On a VHostWorkerThread, clear is called after each kill, and any failure is
                // ignored.
                if (Thread.currentThread() instanceof VHostWorkerThread)
                    ((VHostWorkerThread)Thread.currentThread()).clear();
            }
            catch (Exception e)
            {
            }

        }

    }

    /**
     * Scans the host's sessions for the first one whose session info attribute carries the given
     * RTSP session id, and closes it. When none matches, only a debug line is logged. Sessions
     * without info or with a null RTSP id are skipped, and a null argument never matches because
     * equals(null) is false.
     */
    public void killRTSPSession(String rtspSessionId)
    {
        try
        {
            IoSession ioSession = null;
            List sessions = sessionMap.getSessions();
            Iterator iterator = sessions.iterator();
            while (iterator.hasNext())
            {
                IoSession objSession = (IoSession)iterator.next();
                RtmpSessionInfo sessionInfo = (RtmpSessionInfo)objSession.getAttribute(FileChunk.concat(25 * 19, ""));
                if (sessionInfo == null)
                    continue;
                String objRtspSessionId = sessionInfo.getRTSPSessionId();
                if (objRtspSessionId == null || !objRtspSessionId.equals(rtspSessionId))
                    continue;
                ioSession = objSession;
                break;
            }

            WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(1079 / 169, "") + rtspSessionId);

            if (ioSession != null)
                ioSession.close();

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(74 + 60, "") + e.toString());
        }
    }

    /**
     * Kills a client for the given id.
     * 
     * @param clientId The id of the client to kill.
     */
    public void killClient(int clientId)
    {

        // Collects every session whose info names this client id, then closes and removes them in
        // a second loop, so removeSession never runs while getSessions' list is being iterated.
        // Close and removal failures are ignored per session so the remaining sessions are still
        // handled. removeClient runs last even when no session matched, and count only feeds the
        // debug message.
        Iterator iterator;
        IoSession objSession;
        RtmpSessionInfo sessionInfo;
        List dropSessions = new ArrayList();
        int count = 0;

        iterator = sessionMap.getSessions().iterator();
        while (iterator.hasNext())
        {
            objSession = (IoSession)iterator.next();
            sessionInfo = (RtmpSessionInfo)objSession.getAttribute(FileChunk.concat(35 - 33, ""));
            if (sessionInfo == null || sessionInfo.getClientId() != clientId)
                continue;
            dropSessions.add(objSession);
        }

        iterator = dropSessions.iterator();
        while (iterator.hasNext())
        {
            count++;
            objSession = (IoSession)iterator.next();
            WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence("", 29 * 31) + clientId + "");
            try
            {
                objSession.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                removeSession(objSession);
            }
            catch (Exception e)
            {
            }
        }
        WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence("", 478 / 93) + clientId + "" + count + "");
        try
        {
            removeClient(clientId);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Removes the client under the write lock, then, outside the lock, releases the id to the
     * shared generator and shuts the client down. The id is released even when no client was
     * stored under it. shutdownClientInternal runs only for a client that was actually removed, so
     * a second call for the same id does not shut it down twice.
     */
    public void removeClient(int clientId)
    {
        IClient client = null;
        applicationLock.writeLock().lock();
        try
        {
            client = clientMap.remove(new Integer(clientId));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(28 - 45, "") + e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }

        clientIdGenerator.releaseId(clientId);

        if (client == null)
            return;

        ((Client)client).shutdownClientInternal();
    }

    public int getClientCount()
    {
        int ret = 0;

        applicationLock.readLock().lock();
        ret = clientMap.size();
        applicationLock.readLock().unlock();

        return ret;
    }

    /**
     * An empty name is answered false without locking. The name must not be null, since its length
     * is read first. Unlike getApplication, this never creates an application.
     */
    public boolean isApplicationLoaded(String appName)
    {

        boolean ret = false;

        if (appName.length() == 0)
            return false;

        applicationLock.readLock().lock();
        try
        {
            ret = applications.containsKey(appName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(63 * 45, "") + e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }

        return ret;
    }

    /**
     * Performs a double-checked load. A read-locked lookup serves the common case. On a miss, the
     * write lock is taken and the map checked again, because another thread may have created the
     * application between the two locks. A new Application is made only if applicationExists
     * confirms a folder or URL entry, so unknown names return null without being stored.
     */
    @NoMBean
    public IApplication getApplication(String appName)
    {

        IApplication ret = null;

        // An empty name returns null and never reaches applicationExists.
        if (appName.length() == 0)
            return null;

        applicationLock.readLock().lock();
        try
        {
            ret = (IApplication)applications.get(appName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 54 - -15));
        }
        finally
        {
            applicationLock.readLock().unlock();
        }
        if (ret != null)
            return ret;

        applicationLock.writeLock().lock();
        try
        {
            ret = (IApplication)applications.get(appName);
            if (ret == null && applicationExists(appName))
            {
                // The application is put into the map before its logging and listeners are set up,
                // all under the write lock. Readers need the read lock, so none can get the
                // application until the wiring below is done.
                ret = new Application(appName, this);
                applications.put(appName, ret);

            	WMSLoggerFactory.initContextLogging(ret);
            	
                // Each application gets its own ConnectionNotifier, which relays its connection
                // events to this host's counters.
                ConnectionNotifier notifier = new ConnectionNotifier(this);
                ret.getConnectionCounter().addConnectionListener(notifier);

                // A LicenseNotifier is attached to the application's license counter for each
                // index 0 to 19, matching this host's licenseCounters array.
                for(int i=0;i<licenseCounters.length;i++)
                {
	                LicenseNotifier licNotifier = new LicenseNotifier(this);
	                ((Application)ret).getLicenseCounter(i).addLicenseListener(licNotifier);
                }

                // Create listeners run while the write lock is still held, so they must not wait
                // on another thread that needs this lock.
                notifyApplicationCreate(ret);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(49 * 61, ""));
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        return ret;
    }

    /**
     * The name is first confined to the application base folder by isInsideFolder; a name that
     * escapes it is reported as missing without any file or URL lookup. A local directory counts
     * as existing. Otherwise, with a config URL, the URL is queried with the host name, a type
     * parameter and the encoded application name.
     */
    public boolean applicationExists(String appName)
    {
        String appBasePath = getHomePath() + Base64.subSequence("", 24 + 82);
        if (!isInsideFolder(appBasePath, appName))
            return false;
        String appPath = appBasePath + appName;
        File appFolder = new File(appPath);
        boolean doesApplicationExist = (appFolder.exists() && appFolder.isDirectory());
        if (!doesApplicationExist && Bootstrap.getConfigURL() != null)
        {
        	doesApplicationExist = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
        				Base64.subSequence("", 655 / 127) + URLUtils.encodeValue(getName()) + FileChunk.concat(108 + 87, "") +
        				URLUtils.encodeValue(FileChunk.concat(-34 - 35, "")) + Base64.subSequence("", -51 - 39) + URLUtils.encodeValue(appName)));
        }
        return doesApplicationExist;
    }
    
    public String getHomePath()
    {
        return homePath;
    }

    // Returns true if basePath + name resolves to an entry below the folder basePath
    private static boolean isInsideFolder(String basePath, String name)
    {
        // A null name is rejected before any path is built.
        if (name == null)
            return false;
        try
        {
            // Both paths are made canonical before comparison, which resolves '..' segments and
            // symbolic links.
            String base = new File(basePath).getCanonicalPath();
            String target = new File(basePath + name).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The target must lie strictly below the base. With base /h/apps/, the name live gives
            // /h/apps/live, which is inside; ../conf gives /h/conf, which is outside; an empty
            // name gives /h/apps, which is not below the prefix and is rejected. The name is
            // appended directly, so a base without a trailing separator, such as /h/apps with
            // live, yields /h/appslive and is rejected.
            return target.startsWith(prefix) && target.length() > prefix.length();
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @NoMBean
    public WMSProperties getProperties()
    {
        return properties;
    }

    public int getCoreTransportPoolSize()
    {
        return coreTransportPoolSize;
    }

    public void setCoreTransportPoolSize(int coreTransportPoolSize)
    {
        this.coreTransportPoolSize = coreTransportPoolSize;
    }

    public int getCoreHandlerPoolSize()
    {
        return coreHandlerPoolSize;
    }

    public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
    {
        this.coreHandlerPoolSize = coreHandlerPoolSize;
    }

    public void setClientTimeout(int clientTimeout)
    {
        this.clientTimeout = clientTimeout;
    }

    @NoMBean
    public HostPortList getHostPortsList()
    {
        return hostPortList;
    }

    @NoMBean
    public ThreadPool getThreadPool()
    {
        return getHandlerThreadPool();
    }

    /**
     * Falls back to the Server's transport pool when this host has no pool of its own: either its
     * size was not positive at init, or shutdown has cleared it.
     */
    @NoMBean
    public ThreadPool getTransportThreadPool()
    {
        return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
    }

    /**
     * Applies the same fallback rule to the handler pool; getThreadPool returns this value as
     * well.
     */
    @NoMBean
    public ThreadPool getHandlerThreadPool()
    {
        return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
    }

    public String getName()
    {
        return name;
    }

    @NoMBean
    public HostPort getAdminInterfaceHostPort()
    {
        return adminInterfaceHostPort;
    }

    @NoMBean
    public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
    {
        this.adminInterfaceHostPort = adminInterfaceHostPort;
    }

    /**
     * Registers the acceptor and handler for a host port, replacing any earlier entry for the same
     * port. Acceptor listeners are notified while the map's monitor is still held.
     */
    @NoMBean
    public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
    {
        synchronized (acceptors)
        {
            Map acceptProps = new HashMap();
            acceptProps.put(Base64.subSequence("", 464 / 98), acceptor);
            acceptProps.put(Base64.subSequence("", 45 * 43), handler);
            acceptors.put(hostPort, acceptProps);
            notifyAcceptorCreate(hostPort, acceptProps);
        }
    }

    @NoMBean
    public void removeAcceptor(HostPort hostPort)
    {
        synchronized (acceptors)
        {
            Map acceptProps = (Map)acceptors.remove(hostPort);
            // Listeners are told about the removal even if nothing was registered; in that case
            // they receive null properties.
            notifyAcceptorDestroy(hostPort, acceptProps);
        }
    }

    @NoMBean
    public Map getAcceptors()
    {
        synchronized (acceptors)
        {
            // Returns a shallow copy, so callers may iterate it or close ports without holding
            // this monitor.
            return new HashMap(acceptors);
        }
    }

    @NoMBean
    public void addIdleWorkerListener(IIdleWorkerNotify iOIdleListener)
    {
        idleWorkers.addIdleWorkerListener(iOIdleListener);
    }

    @NoMBean
    public void removeIdleWorkerListener(IIdleWorkerNotify iOIdleListener)
    {
        idleWorkers.removeIdleWorkerListener(iOIdleListener);
    }

    @NoMBean
    public void addSession(Object sessionObj)
    {
        sessionMap.addSession(sessionObj);
    }

    @NoMBean
    public void notifySessionOpen(Object sessionObj, int sessionId, IClient client)
    {
        sessionMap.notifySessionOpen(sessionObj, sessionId, client);
    }

    @NoMBean
    public void removeSession(Object sessionObj)
    {
        sessionMap.removeSession(sessionObj);
    }

    @NoMBean
    public List getSessions()
    {
        return sessionMap.getSessions();
    }

    public int getFileIOPoolSize()
    {
        return fileIOPoolSize;
    }

    public void setFileIOPoolSize(int fileIOPoolSize)
    {
        this.fileIOPoolSize = fileIOPoolSize;
    }

    @NoMBean
    public NetConnectionConnection getNetConnectionConnection()
    {
        return netConnectionConnection;
    }

    @NoMBean
    public MediaCasterConnection getMediaCasterConnection()
    {
        return mediaCasterConnection;
    }

    @NoMBean
    public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
    {
        this.netConnectionConnection = netConnectionConnection;
    }

    public int getNetConnectionProcessorCount()
    {
        return netConnectionProcessorCount;
    }

    public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
    {
        this.netConnectionProcessorCount = netConnectionProcessorCount;
    }

    @NoMBean
    public void addApplicationListener(IApplicationNotify applicationListener)
    {
        synchronized (applicationNotifiers)
        {
        	applicationNotifiers.add(applicationListener);
        }
    }

    @NoMBean
    public void removeApplicationListener(IApplicationNotify applicationListener)
    {
        synchronized (applicationNotifiers)
        {
        	applicationNotifiers.remove(applicationListener);
        }
    }

    @NoMBean
    public void notifyApplicationCreate(IApplication application)
    {
        ArrayList copy = null;
        synchronized (applicationNotifiers)
        {
            copy = new ArrayList(applicationNotifiers);
        }
        Iterator iterator = copy.iterator();
        while (iterator.hasNext())
        {
            IApplicationNotify notifier = (IApplicationNotify)iterator.next();
            notifier.onApplicationCreate(application);
        }
    }

    @NoMBean
    public void notifyApplicationDestroy(IApplication application)
    {
        ArrayList copy = null;
        synchronized (applicationNotifiers)
        {
            copy = new ArrayList(applicationNotifiers);
        }
        Iterator iterator = copy.iterator();
        while (iterator.hasNext())
        {
            IApplicationNotify notifier = (IApplicationNotify)iterator.next();
            notifier.onApplicationDestroy(application);
        }
    }

    @NoMBean
    public void addAcceptorListener(IAcceptorNotify acceptorListener)
    {
        synchronized (acceptorNotifiers)
        {
        	acceptorNotifiers.add(acceptorListener);
        }
    }

    @NoMBean
    public void removeAcceptorListener(IAcceptorNotify applicationListener)
    {
        synchronized (acceptorNotifiers)
        {
        	acceptorNotifiers.remove(applicationListener);
        }
    }

    @NoMBean
    public void notifyAcceptorCreate(HostPort hostPort, Map acceptProps)
    {
        ArrayList copy = null;
        synchronized (acceptorNotifiers)
        {
            copy = new ArrayList(acceptorNotifiers);
        }
        Iterator iterator = copy.iterator();
        while (iterator.hasNext())
        {
        	IAcceptorNotify notifier = (IAcceptorNotify)iterator.next();
            notifier.onAcceptorCreate(hostPort, acceptProps);
        }
    }

    @NoMBean
    public void notifyAcceptorDestroy(HostPort hostPort, Map acceptProps)
    {
        ArrayList copy = null;
        synchronized (acceptorNotifiers)
        {
            copy = new ArrayList(acceptorNotifiers);
        }
        Iterator iterator = copy.iterator();
        while (iterator.hasNext())
        {
        	IAcceptorNotify notifier = (IAcceptorNotify)iterator.next();
            notifier.onAcceptorDestroy(hostPort, acceptProps);
        }
    }

    @NoMBean
    public IOScheduler getIOScheduler()
    {
        return ioScheduler;
    }

    /**
     * Passes the single host-wide counter to every loaded application's addIOPerformance and
     * returns that same shared object. The application list is copied under the read lock and the
     * calls happen outside it. If the copy fails, the counter is returned without any application
     * pass.
     */
    @NoMBean
    public IOPerformanceCounter updateIOPerformance()
    {
        List apps = null;

        applicationLock.readLock().lock();
        try
        {
            apps = new ArrayList(applications.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(61 * 37, "") + e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }
        if(apps != null)
        {
	        Iterator iter = apps.iterator();
	        while (iter.hasNext())
	        {
	            Application application = (Application)iter.next();
	            application.addIOPerformance(ioPerformanceCounter);
	        }
        }
        return ioPerformanceCounter;
    }

    @NoMBean
    public IOPerformanceCounter updateIOPerformance(int protocol)
    {
        List apps = null;

        applicationLock.readLock().lock();
        try
        {
            apps = new ArrayList(applications.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 110 - 15) + e.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }
        if(apps != null)
        {
	        Iterator iter = apps.iterator();
	        while (iter.hasNext())
	        {
	            Application application = (Application)iter.next();
	            // Works like the method above, but for one protocol slot; protocol must be within
	            // 0 to COUNTER_TOTAL - 1.
	            application.addIOPerformance(protocol, ioPerformanceCounters[protocol]);
	        }
        }
        return ioPerformanceCounters[protocol];
    }
    
    @NoMBean
    public IOPerformanceCounter getIoPerformanceCounter()
    {
        return ioPerformanceCounter;
    }

    @NoMBean
    public IOPerformanceCounter getIoPerformanceCounter(int protocol)
    {
        return ioPerformanceCounters[protocol];
    }

    @NoMBean
    public ConnectionCounter getConnectionCounter()
    {
        return connectionCounter;
    }
    
    @NoMBean
    public ConnectionCounterSimple getConnectionCounter(int protocol)
    {
        return connectionCounters[protocol];
    }
    
    @NoMBean
    public IConnectionValidator getConnectionValidator()
    {
        return connectionValidator;
    }
    
    @NoMBean
    public ILicenseValidator getLicenseValidator()
    {
        return licenseValidator;
    }
    
    public String getDateStarted()
    {
        return timer.getDateString();
    }

    public double getTimeRunningSeconds()
    {
        return timer.getTimeSeconds();
    }

    public String getTimeRunning()
    {
        return timer.getTimeString();
    }

    public int getConnectionLimit()
    {
        return connectionLimit;
    }

    public void setConnectionLimit(int connectionLimit)
    {
        this.connectionLimit = connectionLimit;
    }

    @NoMBean
    public MediaReaderList getMediaReaders()
    {
        return mediaReaders;
    }

    @NoMBean
    public MediaWriterList getMediaWriters()
    {
        return mediaWriters;
    }

    @NoMBean
    public Map getMp3TagMap()
    {
        return mp3TagMap;
    }

    @NoMBean
    public void updateLoggingDuration()
    {
        // The timer value is divided by 1000.0 before being stored as a global log value; for
        // example, 125000 becomes 125.0.
        double d = timer.getTime() / 1000.0;
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 14 - 40), new Double(d));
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
        return validationFrequency;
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

    /**
     * Return the application lock.
     * 
     * @return application lock
     */
    @NoMBean
    public WMSReadWriteLock getApplicationLock()
    {
        return applicationLock;
    }

    public boolean isRemoveApplications()
    {
        return removeApplications;
    }

    public void setRemoveApplications(boolean removeApplications)
    {
        this.removeApplications = removeApplications;
    }

    public int getClientIdleFrequency()
    {
        return clientIdleFrequency;
    }

    public void setClientIdleFrequency(int clientIdleFrequency)
    {
        this.clientIdleFrequency = clientIdleFrequency;
    }

    public int getRTPIdleFrequency()
    {
        return rtpIdleFrequency;
    }

    public void setRTPIdleFrequency(int rtpIdleFrequency)
    {
        this.rtpIdleFrequency = rtpIdleFrequency;
    }

    public int getIdleCheckFrequency()
    {
        return idleCheckFrequency;
    }

    public void setIdleCheckFrequency(int idleCheckFrequency)
    {
        this.idleCheckFrequency = idleCheckFrequency;
    }

    public int getIdleWorkerCount()
    {
        return idleWorkerCount;
    }

    public void setIdleWorkerCount(int idleWorkerCount)
    {
        this.idleWorkerCount = idleWorkerCount;
    }

    public int getKeepAliveTimeout()
    {
        return keepAliveTimeout;
    }

    public void setKeepAliveTimeout(int keepAliveTimeout)
    {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    public HostPortConfig getNetConnectionHostPortConfig()
    {
        return netConnectionHostPortConfig;
    }

    public MediaCasterSettings getMediaCasterSettings()
    {
        return mediaCasterSettings;
    }

    public MediaCasterList getMediaCasterList()
    {
        return mediaCasterList;
    }

    
    public int getNetConnectionIdleFrequency()
    {
        return netConnectionIdleFrequency;
    }

    public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
    {
        this.netConnectionIdleFrequency = netConnectionIdleFrequency;
    }

    
    public String getByteArrayOutputStreamBaseClassPath()
    {
    	return byteArrayOutputStreamBaseClassPath;
    }
    
    /**
     * The Class is cleared before the lookup, so a failed lookup leaves null rather than the
     * previous class. getOutputStream then returns null until a loadable name is set.
     */
    public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
    {
    	this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
    	this.outputStreamClass = null;
		try
		{
			outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 59 * 61) + byteArrayOutputStreamBaseClassPath + FileChunk.concat(59 * 45, "") + e.toString());
		}
    	
    }
    
    public IFasterByteArrayOutputStream getOutputStream()
    {
    	IFasterByteArrayOutputStream baos = null;
    	try
    	{
	    	// Each call creates a new instance through the no-argument constructor. Null is
	    	// returned when no class is resolved or when creation or the cast fails, so callers
	    	// must handle null.
	    	if (outputStreamClass != null)
	    		baos = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(null).error(FileChunk.concat(53 - 39, "") + e.toString());
    	}
    	return baos;
    }

    /**
     * These statistics getters all delegate straight to sessionMap.
     */
    public long getScheduledWriteMaxSessionBytes()
    {
    	return sessionMap.getScheduledWriteMaxSessionBytes();
    }

    public int getScheduledWriteMaxSessionClientId()
    {
    	return sessionMap.getScheduledWriteMaxSessionClientId();
    }

    public long getScheduledWriteSessions()
    {
    	return sessionMap.getScheduledWriteSessions();
    }

    public long getScheduledWriteRequests()
    {
    	return sessionMap.getScheduledWriteRequests();
    }

    public long getScheduledWriteBytes()
    {
    	return sessionMap.getScheduledWriteBytes();
    }

    public long getScheduledReadMaxSessionBytes()
    {
    	return sessionMap.getScheduledReadMaxSessionBytes();
    }
    
    public long getWaitingReadBytes()
    {
		return sessionMap.getWaitingReadBytes();
    }

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	/**
	 * Get the incoming RTP UDP datagram configuration
	 */
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	/**
	 * Get the outgoing RTP UDP datagram configuration
	 */
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

    public AuthenticationList getAuthenticationList()
    {
        return authenticationList;
    }

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	/**
	 * Iterates a copy returned by getAcceptors. Unbinding leaves each entry registered, so a later
	 * call finds the same ports again.
	 */
	public void unbindAllHostPorts()
	{
		Iterator<HostPort> hostPortIterator = getAcceptors().keySet().iterator();
		while (hostPortIterator.hasNext())
		{
			HostPort hostPort = hostPortIterator.next();
			closeHostPort(hostPort, false);
		}
	}

	/**
	 * Uses the same loop as unbindAllHostPorts. closeHostPort uses the flag only to choose its log
	 * wording, so both methods leave every port marked suspended.
	 */
	public void suspendAllHostPorts()
	{
		Iterator<HostPort> hostPortIterator = getAcceptors().keySet().iterator();
		while (hostPortIterator.hasNext())
		{
			HostPort hostPort = hostPortIterator.next();
			closeHostPort(hostPort, true);
		}
	}

	public boolean isSuspended()
	{
		// Starts at true, so a host with no acceptors counts as suspended; any single port that is
		// not suspended makes the answer false.
		boolean isSuspended = true;
		Iterator<HostPort> hostPortIterator = getAcceptors().keySet().iterator();
		while (hostPortIterator.hasNext())
		{
			HostPort hostPort = hostPortIterator.next();
			if (!hostPort.isSuspended())
				isSuspended = false;
		}
		return isSuspended;
	}
	
	
	/**
	 * Unbinds the acceptor addresses of a host port, notifies its HTTP providers
	 * and marks the host port as suspended.
	 * @param doSuspend whether this is a suspend rather than an unbind (used for logging)
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean doSuspend)
	{
		// Precondition: hostPort was registered through addAcceptor and has not been removed
		// since.
		Map acceptProps = (Map)acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor)acceptProps.get(FileChunk.concat(3 * 11, ""));
		Iterator<SocketAddress> socketAddessIterator = acceptor.getManagedServiceAddresses().iterator();
		while (socketAddessIterator.hasNext())
		{
			SocketAddress socketAddress = socketAddessIterator.next();
			WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.concat(98 + 88, "")
					+ (doSuspend ? Base64.subSequence("", 33 * 13) : FileChunk.concat(176 / 31, "")) + ""
					+ getName() + FileChunk.concat(404 / 120, "") + socketAddress);
			try
			{
				// Only SocketAcceptor instances are unbound; for other acceptor types each address
				// is logged but stays bound. A failure on one address is logged and the loop moves
				// on to the next.
				if (acceptor instanceof SocketAcceptor)
					((SocketAcceptor)acceptor).unbind(socketAddress);
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(55 * 55, "")
                        + (doSuspend ? Base64.subSequence("", -53 - 16) : FileChunk.concat(-66 - 55, "")) + ""
                        + getName()
                        + FileChunk.concat(1360 / 241, "") + socketAddress
                        + Base64.subSequence("", 5 + 118) + e.toString());
			}
		}
		
		// HTTP providers are notified after all addresses are handled, with null entries skipped.
		// The port is then marked suspended regardless of individual unbind failures, and the
		// acceptor entry stays in the map.
		List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
		if(httpProviders != null)
		{
			for(IHTTPProvider provider : httpProviders)
			{
				if(provider == null)
					continue;
            	provider.onUnbind(this, hostPort);				
			}
		}
		
		hostPort.setSuspended(true);
	}
	
	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id)
	{
		IHTTPStreamerAdapter adapter;
		synchronized(httpStreamerAdapters)
		{
			adapter = httpStreamerAdapters.get(id);
		}
		return adapter;
	}
	
	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter adapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(id, adapter);
		}
	}

	/**
	 * Adapters are copied out under the map's monitor and initialized outside it, so lookups and
	 * registrations from other threads are not blocked while init runs.
	 */
	private final void initHttpStreamerAdapters()
	{
		List<IHTTPStreamerAdapter> adapterList = new ArrayList<IHTTPStreamerAdapter>();
		synchronized(httpStreamerAdapters)
		{
			adapterList.addAll(httpStreamerAdapters.values());
		}
		for(IHTTPStreamerAdapter adapter : adapterList)
		{
			adapter.init();
		}		
	}

	/**
	 * Returns a copy of the ids, taken under the monitor.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> adapterIds = new ArrayList<String>();
		synchronized(httpStreamerAdapters)
		{
			adapterIds.addAll(httpStreamerAdapters.keySet());
		}
		return adapterIds;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}
	
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}
	
	/**
	 * Handles each startup entry in turn. It resolves the entry's application and instance under
	 * the write lock, then works out the stream names outside the lock and asks the instance's
	 * media caster stream manager to start each one with the entry's caster type. Problems are
	 * logged per entry, and the loop moves on to the next entry.
	 */
	public void startStartupStreams()
	{
    	Iterator<StartupStream> iterator = startupStreams.iterator();
		while(iterator.hasNext())
		{
    		StartupStream startupStream = iterator.next();
    		
    		String appInstanceAlias = startupStream.getApplicationName();
    		String appInstanceName = FileChunk.concat(25 * 33, "");
    		
    		String mediaCasterType = startupStream.getMediaCasterType();
    		String streamName = startupStream.getStreamName();

    		int appInstanceNameIndex = appInstanceAlias.indexOf("");
    		if (appInstanceNameIndex >= 0)
    		{
	    		appInstanceName = appInstanceAlias.substring(appInstanceNameIndex+1);
	    		appInstanceAlias = appInstanceAlias.substring(0, appInstanceNameIndex);
    		}
    		
    		IApplication app = null;
    		IApplicationInstance appInstance = null;

            WMSReadWriteLock applicationLock = getApplicationLock();
            applicationLock.writeLock().lock();
            try
            {
            	// getApplication may create and register the application here, and getAppInstance
            	// is asked for the instance. A missing application or instance only produces a
            	// warning, and the entry is skipped below.
            	app = getApplication(appInstanceAlias);
            	if (app != null)
            	{
	            	appInstance = app.getAppInstance(appInstanceName);
					if (appInstance == null)
					{
			    		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", 23 - 54) + appInstanceAlias + "" + appInstanceName);
					}
            	}
            	else
            	{
            		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", 20 + 116) + appInstanceAlias + Base64.subSequence("", 247 / 38));
            	}
            	
            }            
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 47 * 59) + e.toString());
            }
            finally
            {
                applicationLock.writeLock().unlock();
            }
            
            if (app != null && appInstance != null)
            {
				IApplicationInstance ai = appInstance;
				MediaStreamMap streams = ai.getStreams();
		    	boolean startedMediaCaster = true;
		    	List<String> streamList = new ArrayList<String>();
		    	
				String fileExtension = FileChunk.concat(626 / 167, "");
				
				if (streamName != null)
				{
			    	String streamNameOrig = streamName;
			    	// Play aliases are resolved first, so every step below works on the resolved
			    	// name.
			    	streamName = ((ApplicationInstance)ai).internalResolvePlayAlias(streamName);
				}
				
				String streamFileName = streamName;
				
				if (streamFileName != null)
				{
					// decodeStreamExtension returns a two-element array holding the stream file
					// name and the extension, starting from the default extension set above.
					String[] parts = ModuleUtils.decodeStreamExtension(streamFileName, fileExtension);
				    streamFileName = parts[0];
				    fileExtension = parts[1];

					boolean hasQuery = streamFileName.indexOf(Base64.subSequence("", 31 * 11)) >= 0;
					int queryIndex = streamFileName.indexOf("");
					if (!hasQuery && queryIndex>=0)
					{
						streamFileName.substring(queryIndex+1);
						streamFileName = streamFileName.substring(0, queryIndex);
					}
					
					// The media reader registered for the extension decides how the name is turned
					// into streams.
					int mediaReaderContentType = ai.getMediaReaderContentType(fileExtension);
					switch(mediaReaderContentType)
					{
						// For content type 2 the name is parsed as a media list. Processing stops
						// without streams when the list, its first segment or that segment's
						// renditions are missing: each break leaves the switch with streamList
						// still empty, and the caster step below then has nothing to start.
						case 2:
							try
							{
				            	WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.concat(59 - -49, "") + ai.getContextStr() + FileChunk.concat(105 - 38, "") + fileExtension.toUpperCase() + FileChunk.concat(532 / 171, ""));
								MediaList mediaList = MediaListUtils.parseMediaList(ai, streamFileName, fileExtension, null);
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", 911 / 203) + ai.getContextStr() + Base64.subSequence("", 29 * 31));
									break;
					            }
					
						  		MediaListSegment firstSegment = mediaList.getFirstSegment();
						  		if (firstSegment == null)
						  		{
						  			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", 55 * 11) + ai.getContextStr() + Base64.subSequence("", -30 + 77));
						  			break;
						  		}
						  		List<MediaListRendition> renditions = firstSegment.getRenditions();
						  		if(renditions.size() <= 0)
						  		{
						  			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.concat(340 / 53, "") + ai.getContextStr() + FileChunk.concat(35 - 11, ""));
						  			break;
						  		}
						  		
					            MediaStreamMapGroup streamNameGroup = new MediaStreamMapGroup();
					            streamNameGroup.setName(streamFileName);
					            streamNameGroup.setMediaList(mediaList);

					            // Only video renditions not flagged as audio-only are taken, and
					            // each name is added once, both to the list of streams to start
					            // and to the name group. For example, video v1, video v1 again and
					            // an audio rendition a1 yield just v1.
					            for(MediaListRendition rendition : renditions)
					    		{
					  				if(rendition.getType() == IVHost.CONTENTTYPE_VIDEO)
					  				{
					  					if(!rendition.isWowzaAudioOnly())
					  					{
					  						String renditionName = rendition.getName();
					  						if(!streamList.contains(renditionName))
					  						{
						  						streamList.add(renditionName);
					  							streamNameGroup.add(renditionName);
					  						}
					  					}
					  				}
					    		}
					            // The name group, carrying the media list, is registered with the
					            // instance's stream map; stopStartupStreams later passes a
					            // matching group to removeNameGroup.
					            streams.addNameGroup(streamNameGroup);
							}
						    catch (Exception e)
						    {
						    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 57 * 33) + ai.getContextStr() + FileChunk.concat(59 * 43, "") + e.toString());
						    }
							break;
						// Any other content type starts a single stream whose name joins the
						// extension and the file name.
						default:
							streamList.add(fileExtension + "" + streamFileName);
					}
				}
				else
					startedMediaCaster = false;

				// startedMediaCaster is false only when there was no stream name; in that case
				// nothing is started for the entry.
				if (startedMediaCaster)
				{
					MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();

		    	    // An undefined caster type skips the rest of this entry through continue,
		    	    // before any stream is started.
		    	    if (getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
		    	    {
			    	    WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", 605 / 99) + ai.getContextStr() + Base64.subSequence("", 69 + 98) + mediaCasterType);
		    	    	continue;
		    	    }
		    	    
					try
					{
			    	    Iterator<String> streamListIterator = streamList.iterator();
			    	    while(streamListIterator.hasNext())
			    	    {
			    	    	String streamFileNamePart = streamListIterator.next();
				    		// Each start result is logged, as info on success and as a warning
				    		// otherwise. An exception aborts only the remaining names of this
				    		// entry.
				    		if (mediaCasterStreamManager.startStream(streamFileNamePart, mediaCasterType))
				    			WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.concat(-56 - 51, "") + ai.getContextStr() + FileChunk.concat(34 - 24, "") + streamFileNamePart);
				    		else
				    			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.concat(30 + 119, "") + ai.getContextStr() + FileChunk.concat(51 * 7, "") + streamFileNamePart);
			    	    }
					}
					catch(Exception e)
					{
				        WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 27 - 26) + ai.getContextStr() + "" + streamFileName + Base64.subSequence("", -15 - 51) + e.toString());
					}
				}
            }
		}
		
	}

	/**
	 * Mirrors startStartupStreams, but looks only at applications and instances that are already
	 * loaded, checking isApplicationLoaded and isAppInstanceLoaded first, so stopping never causes
	 * a load. It rebuilds the same stream name list, removes the name group for content type 2,
	 * and asks the stream manager to stop each stream. Entries whose application or instance is
	 * not loaded are reported with a warning.
	 */
	public void stopStartupStreams()
	{
    	Iterator<StartupStream> iterator = startupStreams.iterator();
		while(iterator.hasNext())
		{
    		StartupStream startupStream = iterator.next();
    		
    		String appInstanceAlias = startupStream.getApplicationName();
    		String appInstanceName = Base64.subSequence("", 51 * 41);
    		
    		startupStream.getMediaCasterType();
    		String streamName = startupStream.getStreamName();

    		int appInstanceNameIndex = appInstanceAlias.indexOf("");
    		if (appInstanceNameIndex >= 0)
    		{
	    		appInstanceName = appInstanceAlias.substring(appInstanceNameIndex+1);
	    		appInstanceAlias = appInstanceAlias.substring(0, appInstanceNameIndex);
    		}
    		
    		IApplication app = null;
    		IApplicationInstance appInstance = null;

            WMSReadWriteLock applicationLock = getApplicationLock();
            applicationLock.writeLock().lock();
            try
            {
            	if (isApplicationLoaded(appInstanceAlias))
            	{
            		app = getApplication(appInstanceAlias);
					if (app != null && app.isAppInstanceLoaded(appInstanceName))
						appInstance = app.getAppInstance(appInstanceName);
            	}            	
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(97 + 22, "") + e.toString());
            }
            finally
            {
                applicationLock.writeLock().unlock();
            }

            if (app != null && appInstance != null)
            {
    			IApplicationInstance ai = appInstance;
				MediaStreamMap streams = ai.getStreams();
		    	boolean startedMediaCaster = true;
		    	List<String> streamList = new ArrayList<String>();
		    	
				String fileExtension = Base64.subSequence("", 871 / 133);
				
				if (streamName != null)
				{
			    	String streamNameOrig = streamName;
			    	streamName = ((ApplicationInstance)ai).internalResolvePlayAlias(streamName);
				}
				
				String streamFileName = streamName;
				
				if (streamFileName != null)
				{
					String[] parts = ModuleUtils.decodeStreamExtension(streamFileName, fileExtension);
				    streamFileName = parts[0];
				    fileExtension = parts[1];

					boolean hasQuery = streamFileName.indexOf(FileChunk.concat(85 - 69, "")) >= 0;
					int queryIndex = streamFileName.indexOf("");
					if (!hasQuery && queryIndex>=0)
					{
						streamFileName.substring(queryIndex+1);
						streamFileName = streamFileName.substring(0, queryIndex);
					}
					
					int mediaReaderContentType = ai.getMediaReaderContentType(fileExtension);
					switch(mediaReaderContentType)
					{
						case 2:
							try
							{
				            	WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.subSequence("", -66 - -18) + ai.getContextStr() + Base64.subSequence("", 7 * 5) + fileExtension.toUpperCase() + Base64.subSequence("", 61 * 27));
								MediaList mediaList = MediaListUtils.parseMediaList(ai, streamFileName, fileExtension, null);
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence("", -64 - 40) + ai.getContextStr() + Base64.subSequence("", 34 + 7));
									break;
					            }
					
						  		MediaListSegment firstSegment = mediaList.getFirstSegment();
						  		if (firstSegment == null)
						  		{
						  			WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.concat(1448 / 236, "") + ai.getContextStr() + Base64.subSequence("", 858 / 141));
						  			break;
						  		}
						  		List<MediaListRendition> renditions = firstSegment.getRenditions();
						  		if(renditions.size() <= 0)
						  		{
						  			WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence("", 912 / 221) + ai.getContextStr() + Base64.subSequence("", 3 * 37));
						  			break;
						  		}
						  		
					            MediaStreamMapGroup streamNameGroup = new MediaStreamMapGroup();
					            streamNameGroup.setName(streamFileName);
					            streamNameGroup.setMediaList(mediaList);

					            for(MediaListRendition rendition : renditions)
					    		{
					  				if(rendition.getType() == IVHost.CONTENTTYPE_VIDEO)
					  				{
					  					if(!rendition.isWowzaAudioOnly())
					  					{
					  						String renditionName = rendition.getName();
					  						if(!streamList.contains(renditionName))
					  						{
						  						streamList.add(renditionName);
					  							streamNameGroup.add(renditionName);
					  						}
					  					}
					  				}
					    		}
					            // A freshly built group with the same name and renditions is
					            // passed to removeNameGroup, not the object that was added at
					            // start.
					            streams.removeNameGroup(streamNameGroup);
							}
						    catch (Exception e)
						    {
						    	WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.concat(-52 - 30, "") + ai.getContextStr() + Base64.subSequence("", 1602 / 234) + e.toString());
						    }
						    
							break;
						default:
							streamList.add(fileExtension + "" + streamFileName);
					}
				}
				else
					startedMediaCaster = false;

    			// Unlike the start path, the caster type is not consulted when stopping.
    			MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
				if (startedMediaCaster)
				{
			    	Iterator<String> streamListIterator = streamList.iterator();
			    	while(streamListIterator.hasNext())
			    	{
			    		String streamFileNamePart = streamListIterator.next();
			    		if (mediaCasterStreamManager.stopStream(streamFileNamePart))
			    			WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.concat(-47 - -52, "") + appInstanceAlias + "" + appInstanceName + FileChunk.concat(489 / 108, "") + streamFileNamePart);
			    		else
			    			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.concat(543 / 154, "") + appInstanceAlias + "" + appInstanceName + Base64.subSequence("", 98 - 18) + streamFileNamePart);
			    	}
				}

            }
    		else
    		{
        		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", 722 / 219) + appInstanceAlias + "" + appInstanceName + FileChunk.concat(57 * 23, "") + streamName);
    		}
		}

	}
	
	
	/**
	 * return list of all application folder names found on disk.
	 * 
	 * @return the list of application folder names
	 */
	public List getApplicationNamesStatic()
	{
	    // Lists entry names in the application folder under the home path, keeping those that pass
	    // the prefix filter. Unlike getApplicationFolderNames, it neither checks for directories
	    // nor consults the config URL.
	    List list = new ArrayList();
		String appPath = getHomePath() + FileChunk.concat(33 * 17, "");
		File appFolder = new File(appPath);
	    String[] appFolderNames = appFolder.list();
	    for(String folderName : appFolderNames)
	    {
	    	if (folderName.startsWith(""))
	    		continue;
	    	list.add(folderName);
	    }
	    return list;
	}

	/**
	 * Creates a new application from a template. It rejects a name that is already known, confines
	 * the name to three base folders, creates two directories, copies a template configuration
	 * into a new file, then edits elements in that file. It returns true only when both
	 * directories and the file were newly created; the results of updateXMLElementValue are not
	 * checked.
	 */
	public boolean createApplication(String customAppName, String defaultAppName, String comment)
		{	
			if  (getApplicationFolderNames().contains(customAppName))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.concat(456 / 130, "") + customAppName + "");
				return false;
				
			}
			
			// The name must stay inside each of the three base folders, so a name such as ../x is
			// refused before anything is created.
			if (!isInsideFolder(getHomePath() + FileChunk.concat(977 / 198, ""), customAppName)
					|| !isInsideFolder(getHomePath() + Base64.subSequence("", 120 - 110), customAppName)
					|| !isInsideFolder(getHomePath() + FileChunk.concat(41 + 112, ""), customAppName))
				return false;
			
			String newAppPath = getHomePath() + FileChunk.concat(977 / 198, "") + customAppName + "";
			
			// mkdirs returns false when the directory already exists, so a leftover folder from an
			// earlier attempt also makes this method return false.
			if (new File(newAppPath).mkdirs())			
			{
				newAppPath = getHomePath() + Base64.subSequence("", 120 - 110) + customAppName + "";
				
				if (new File(newAppPath).mkdirs())			
				{
					try 
			        {
						String xmlPath = getHomePath() + FileChunk.concat(41 + 112, "") + customAppName + FileChunk.concat(72 - 41, "");
						File xmlFile = new File(xmlPath);
						
						// createNewFile fails if the file already exists, so the template is
						// copied only into a file this call created.
						if (xmlFile.createNewFile())
						{
							FileUtils.copyFile2(new File(getHomePath() + Base64.subSequence("", 39 * 19)),
						            xmlFile);
						}
						else 
						{
							return false;
						}
						
						// Each element update parses the file anew and rewrites the whole file.
						updateXMLElementValue(xmlPath, Base64.subSequence("", 1094 / 180), defaultAppName);
						if (comment == Base64.subSequence("", 91 + 93))
						{
							updateXMLElementValue(xmlPath, FileChunk.concat(-21 - 61, ""), "");
						} 
						else if (comment == Base64.subSequence("", 608 / 105))
						{
							updateXMLElementValue(xmlPath, FileChunk.concat(89 - 87, ""), "");
						}
						else 
						{
							updateXMLElementValue(xmlPath, FileChunk.concat(1 - 34, ""), comment);
						}
						
						return true;
			        } 
					catch (IOException e) 
			        {	
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.concat(96 - 85, ""));
						
			            return false;
			        }
				}
			}
			return false;	
		}


	/**
	 * Parses the file, requires exactly one element with the tag, replaces the value of that
	 * element's first child node, and writes the whole document back. The element must already
	 * have a child node such as text; an empty element has none, and the call would throw. Returns
	 * false on parser setup, read or parse errors, or when the tag is missing or repeated.
	 */
	public static boolean updateXMLElementValue (String documentPath, String tagName, String newValue)
	{
		 DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		 // do not resolve external entities of the parsed document
		 try
		 {
			 // External general and parameter entities are switched off, so parsing does not fetch
			 // outside content. If the parser does not support a feature, the failure is ignored
			 // and parsing continues with the default.
			 docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 }
		 catch (ParserConfigurationException e)
		 {
		 }
		 DocumentBuilder docBuilder = null;
		 
			try 
			{
				docBuilder = docFactory.newDocumentBuilder();
			} 
			catch (ParserConfigurationException e2) 
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.concat(3 * 15, ""));
				
				return false;
			}

		Document doc = null;

		try 
		{
			doc = docBuilder.parse (documentPath);
		}
		catch (IOException e1) 
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", -22 - -30));
			
			return false;
		}
		catch (SAXException e1) 
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", -38 - -62));
			
			return false;
		}

		doc.getDocumentElement().normalize();

		NodeList nl = doc.getElementsByTagName(tagName);		
		
		if (nl.getLength() == 1 )
		{
			Node n = nl.item(0).getFirstChild();
			String oldValue = n.getNodeValue();
			n.setNodeValue(newValue);
			// writeXmlFile reports no errors, so true means the value was replaced in memory and a
			// write was attempted.
			writeXmlFile(doc, documentPath);
			return true;
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", -27 - -51));
			return false;
		}
	}

	public static void writeXmlFile(Document doc, String filename) {
		try 
		{
			
			DOMSource source = new DOMSource ( doc);
			File file = new File(filename);
			StreamResult result = new StreamResult(file);
			// A default Transformer copies the DOM unchanged into the file, replacing its previous
			// contents. Configuration and transform errors are swallowed.
			TransformerFactory.newInstance().newTransformer().transform(source, result);	
		}
		catch(TransformerConfigurationException ex) {
		}
		catch(TransformerException ex) {
		}
	}

	/**
	 * Removal requires the name to be listed by getApplicationFolderNames and to stay inside both
	 * base folders. The second directory is deleted only if the first deletion succeeded, and the
	 * method returns the result of the second deletion. If the first deletion fails, false is
	 * returned and nothing further is tried.
	 */
	public boolean removeApplication(String customAppName)
	{	
		if  (!getApplicationFolderNames().contains(customAppName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", 47 - -14) + customAppName + "");
			return false;
			
		}
		
		if (!isInsideFolder(getHomePath() + FileChunk.concat(234 / 38, ""), customAppName)
				|| !isInsideFolder(getHomePath() + FileChunk.concat(49 + 35, ""), customAppName))
			return false;
		
		boolean app = FileUtils.deleteDirectory(new File(getHomePath() + FileChunk.concat(234 / 38, "") + customAppName + ""));
		
		if (app)
		{
			boolean content = FileUtils.deleteDirectory(new File(getHomePath() + FileChunk.concat(49 + 35, "") + customAppName + ""));
			return content;
		}
		return false;
	}

	
	public String readVHostConfig(String vHostFileName)
	{
		String basePath = getHomePath() + FileChunk.concat(-25 - -47, "");
		// The file name must resolve inside the configuration folder; otherwise null is returned
		// without reading.
		if (!isInsideFolder(basePath, vHostFileName))
			return null;
		return Server.readXMLConfig(basePath + vHostFileName);
	}

	public boolean writeVHostConfig(String vHostFileName, String content)
	{
		String basePath = getHomePath() + Base64.subSequence("", 222 / 50);
		// Uses the same confinement rule as readVHostConfig, answering false instead of writing
		// when the name escapes the folder.
		if (!isInsideFolder(basePath, vHostFileName))
			return false;
		return Server.writeXMLConfig(basePath + vHostFileName, content);
	}
	
	public VHostWatchdog getWatchDogThread()
	{
		return watchdogThread;
	}

	public int getMediaReaderContentType(String extention)
	{
		int contentType = 1;
		// Extensions are lowercased before lookup, so MP4 and mp4 find the same reader. With no
		// reader registered, the type defaults to 1.
		MediaReaderItem mediaReader = mediaReaders.getMediaReaderDef(extention.toLowerCase());
		if(mediaReader != null)
			contentType = mediaReader.getContentType();
		return contentType;
	}
	
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Indexes 0 to 19 return a counter, 20 and above return null, and a negative index throws.
		if(licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}


	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	/**
	 * Each loaded application marks the protocols it uses in the same caller-supplied array. The
	 * application list is copied under the read lock and queried outside it.
	 */
	public void getProtocolUsage(boolean[] inUseArray)
	{
		List apps = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			apps.addAll(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.concat(11 - -54, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		Iterator iterator = apps.iterator();
		while(iterator.hasNext())
		{
			IApplication app = (IApplication)iterator.next();
			if(app == null)
				continue;
			app.getProtocolUsage(inUseArray);
		}
	}	
	
    /**
     * Relays one application's connection events to this host's counters. Each callback hands the
     * counter a copy of a precomputed signature, lets the counter transform it, then checks the
     * result. A mismatch logs and ends the process with System.exit(0), so the counter methods'
     * byte handling and this class must stay in step.
     */
    class ConnectionNotifier implements IConnectionNotify
    {
        private VHost host = null;
        private byte[] signature = null;
        
        public ConnectionNotifier(VHost host)
        {
            this.host = host;
            // The signature is ModuleConnect.lc XORed byte by byte with a BigInteger stored in
            // MediaStreamBase.sinfo, starting at offset 11 and wrapping by that array's length.
            // For example, with a four-byte source, signature byte 0 uses source byte 3 and
            // signature byte 1 uses source byte 0.
            signature = new byte[ModuleConnect.lc.length];
            System.arraycopy(ModuleConnect.lc, 0, signature, 0, ModuleConnect.lc.length);
            byte[] info = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 92 + 46))).toByteArray();
            for(int i= 0;i<signature.length;i++)
            	signature[i] ^= (info[(i + 11) % info.length]);
        }

    	/**
    	 * XORs the returned bytes with the same source at offset 8 and compares each result with
    	 * the signature; the first mismatch terminates the JVM. The array passed in is changed in
    	 * place.
    	 */
    	private final void checkSignature(byte[] b)
    	{
        	byte[] info = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(-43 - 46, ""))).toByteArray();
            for(int i= 0;i<ModuleConnect.lc.length;i++)
            {
            	b[i] ^= (info[(i + 8) % info.length]);
            	if (b[i] != signature[i])
            	{
                    WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 23 - 50) + b[i] + "" + signature[i]);
                    System.exit(0);
            	}
            }
    	}           
        
        public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long time)
        {
        	byte[] b = new byte[ModuleConnect.lc.length];
        	System.arraycopy(signature, 0, b, 0, ModuleConnect.lc.length);

        	// The host-wide counter gets the signature copy, the per-type counter is updated next,
        	// and only then is the copy checked. connectionHolder.getConnectionType() must be a
        	// valid index into connectionCounters.
        	host.connectionCounter.incrementAccept(connectionHolder, date, time, b);
        	connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, time);

        	checkSignature(b);
        }

        public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejected, Date date, long time)
        {
        	byte[] b = new byte[ModuleConnect.lc.length];
        	System.arraycopy(signature, 0, b, 0, ModuleConnect.lc.length);

        	host.connectionCounter.incrementReject(connectionHolder, rejected, date, time, b);
        	connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejected, date, time);

        	checkSignature(b);
        	
        }

        public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejected, Date date, long time)
        {
        	byte[] b = new byte[ModuleConnect.lc.length];
        	System.arraycopy(signature, 0, b, 0, ModuleConnect.lc.length);

        	host.connectionCounter.decrement(connectionHolder, rejected, date, time, b);
        	connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, rejected, date, time);

        	checkSignature(b);
        }

    }
    
    /**
     * Validates a connection for this host by passing it to the Server's validator and then
     * enforcing this host's own limit.
     */
    class ConnectionValidator implements IConnectionValidator
    {
        private VHost host = null;
        
        public ConnectionValidator(VHost host)
        {
            this.host = host;
        }

        public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] b)
        {
            byte[] info = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(38 - -13, ""))).toByteArray();
            for(int i=0;i<b.length;i++)
            {
                // The byte array is XORed in place with the sinfo value at offset 2 before it goes
                // to the Server's validator.
                b[i] ^= (info[(i+2) % info.length]);
            }
            // The Server validator always runs first, even when this host's limit is about to
            // reject the connection.
            boolean valid = ((Server)host.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, b);
            int connLimit = host.getConnectionLimit();
            // With a limit of 100, a current count of 100 is rejected and the admin server is
            // notified; at 99 the Server's verdict stands. A limit of 0 disables this check.
            if (connLimit > 0 && (long)host.getConnectionCounter().getCurrent() >= (long)connLimit)
            {
                AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(), FileChunk.concat(617 / 104, ""));
                return false;
            }
            return valid;
        }
    }
    
    /**
     * Follows the same pattern as ConnectionNotifier, for license counters. Each event reaches the
     * host counter of the matching license type with a signature copy, which is then checked,
     * ending the process on a mismatch. The license type must be below 20, since getLicenseCounter
     * returns null otherwise.
     */
    class LicenseNotifier implements ILicenseNotify
    {
        private VHost host = null;
        private byte[] signature = null;
        
        public LicenseNotifier(VHost host)
        {
            this.host = host;
            signature = new byte[ModuleConnect.lc.length];
            System.arraycopy(ModuleConnect.lc, 0, signature, 0, ModuleConnect.lc.length);
            byte[] info = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 24 - -11))).toByteArray();
            for(int i= 0;i<signature.length;i++)
            	signature[i] ^= (info[(i + 11) % info.length]);
        }

    	private final void checkSignature(byte[] b)
    	{
        	byte[] info = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(597 / 144, ""))).toByteArray();
            for(int i= 0;i<ModuleConnect.lc.length;i++)
            {
            	b[i] ^= (info[(i + 8) % info.length]);
            	if (b[i] != signature[i])
            	{
                    WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 40 + 86) + b[i] + "" + signature[i]);
                    System.exit(0);
            	}
            }
    	}           
        
        public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long time)
        {
        	byte[] b = new byte[ModuleConnect.lc.length];
        	System.arraycopy(signature, 0, b, 0, ModuleConnect.lc.length);
        	host.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, date, time, b);
        	checkSignature(b);
        }

        public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int rejected, Date date, long time)
        {
        	byte[] b = new byte[ModuleConnect.lc.length];
        	System.arraycopy(signature, 0, b, 0, ModuleConnect.lc.length);
        	host.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, rejected, date, time, b);
        	checkSignature(b);
        }

        public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejected, Date date, long time)
        {
        	byte[] b = new byte[ModuleConnect.lc.length];
        	System.arraycopy(signature, 0, b, 0, ModuleConnect.lc.length);
        	host.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, rejected, date, time, b);
        	checkSignature(b);
        }
    }

    /**
     * Combines the Server's license decision with a host-level cap for license type 1.
     */
    class LicenseValidator implements ILicenseValidator
    {
        private VHost host = null;
        
        public LicenseValidator(VHost host)
        {
            this.host = host;
        }

        public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] b)
        {
            byte[] info = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 357 / 83))).toByteArray();
            for(int i=0;i<b.length;i++)
            {
                b[i] ^= (info[(i+2) % info.length]);
            }
            // The count is read from this host's counter for the same type, not from the counter
            // passed in.
            int licenseType = licenseCounter.getLicenseType();
            long count = host.getLicenseCounter(licenseType).getCurrent();
            boolean valid = true;
            switch(licenseType)
            {
				case 1:
				{
					int limit = host.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					// The cap is the transcoder list's maximum concurrent transcodes, and a value
					// of 0 or less disables it. With a cap of 4, a count of 4 makes the license
					// invalid, while at 3 the decision is left to the Server.
					if(limit > 0 && count >= limit)
		            	valid = false;
	            	break;
				}
            }
            // The Server's validator is always called with the transformed bytes, and its answer
            // is ANDed with the local result, so either side can refuse.
            return ((Server)host.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, b) && valid;
        }
    }
}
