package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: holds the server wide settings, counters, thread pools and
 * UDP port managers, starts the VHosts and binds their host ports, runs the
 * command interface and the admin agent, and shuts everything down.
 */
public class Server implements IServer
{
	public static ILogNotify logNotifier = null;

	/**
	 * Created lazily by getInstance; stopServer clears it, so the next getInstance gives a new
	 * Server.
	 */
	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private int coreHandlerPoolSize = 100;
	private int coreTransportPoolSize = 100;
	private HostPort commandInterfaceHostPort = null;
	private String[] userAgents = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager(udpPortManager);
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private String adminGUID = UUID.randomUUID().toString();
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private ElapsedTimer timer = new ElapsedTimer();

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Indexed by protocol, 0 to IVHost.COUNTER_TOTAL - 1; filled in the constructor, so no entry
	 * is ever null.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	private Map<String, IOPerformanceCounter> lastIOPerformance = new HashMap<String, IOPerformanceCounter>();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[IVHost.COUNTER_TOTAL];
	/**
	 * License types 0 to 19; licenseTrackers uses the same index.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseSessionTracker licenseTrackers[] = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private IConnectionValidator connectionValidator = new ServerConnectionValidator();
	private ILicenseValidator licenseValidator = new ServerLicenseValidator();
	private Set<ILiveStreamTranscoder> liveStreamTranscoders = new HashSet<ILiveStreamTranscoder>();

	private VHostList vHostList = new VHostList();
	private AdminAgent adminAgent = null;
	private IoAcceptor commandInterfaceAcceptor = null;
	private Map<String, List<IoAcceptor>> vHostAcceptors = new HashMap<String, List<IoAcceptor>>();
	private ExecutorService acceptorExecutor = Executors.newCachedThreadPool();
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	private boolean running = false;
	private CountDownLatch stopped = new CountDownLatch(1);

	public Server()
	{
		// Every counter array is filled here, so the getters never return a null entry for a valid
		// index.
		for(int i=0;i<ioPerformanceCounters.length;i++)
			ioPerformanceCounters[i] = new IOPerformanceCounter();
		for(int i=0;i<connectionCounters.length;i++)
			connectionCounters[i] = new ConnectionCounterSimple();
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		connectionCounter.setConnectionValidator(connectionValidator);
	}

	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/**
	 * Start the server: logging, Server.xml, thread pools, VHosts, command interface,
	 * admin agent, watchdog and shutdown hook.
	 */
	public synchronized void startServer()
	{
		// A second call while running does nothing.
		if (running)
			return;
		running = true;
		// the handlers read received buffers through array(), which direct buffers don't have
		org.apache.mina.common.ByteBuffer.setUseDirectBuffers(false);
		// The base for log4j.properties and Server.xml when they are read from files; with URL
		// config the same names are passed as a file parameter on the config URL.
		String confPath = Bootstrap.getServerHome(1) + File.separatorChar + "conf" + File.separatorChar;
		if (Bootstrap.isServerURLConfig())
			WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), "file=log4j.properties"));
		else
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(confPath + "log4j.properties"));
		WMSLoggerFactory.getLogger(Server.class).info("Server starting: " + Bootstrap.getServerHome(1));

		if (Bootstrap.isServerURLConfig())
			ServerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), "file=Server.xml"));
		else
			ServerUtils.loadConfigFile(this, URLUtils.pathToFileURL(confPath + "Server.xml"));
		// Listeners added while loading the config also get onServerCreate, as the notification
		// comes after loading.
		notifyServerCreate();
		notifyServerConfigLoaded();

		// The pools are created after loading, so pool sizes set on this server during loading
		// take effect.
		handlerThreadPool = new ThreadPool(null, "ServerHandler");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransport");
		transportThreadPool.init(coreTransportPoolSize);

		// Set before any VHost starts.
		VHostSingleton.setServer(this);
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		adminAgent = new AdminAgent(this, vHostList);
		adminAgent.start(jmxRemoteConfig);

		// Each VHost is started in turn; a bind failure on one host port does not stop the others.
		vHostList.loadConfig();
		for(String vHostName : vHostList.getVHostNames())
			startVHost(vHostName);

		startCommandInterface();

		watchdog = new ServerWatchdog(this, 1000);
		// A daemon thread, so it does not keep the JVM alive.
		watchdog.setDaemon(true);
		watchdog.start();

		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		notifyServerInit();
		WMSLoggerFactory.getLogger(Server.class).info("Server started");
	}

	private final void startCommandInterface()
	{
		// Without a command interface host port there is no command interface.
		if (commandInterfaceHostPort == null)
			return;
		try
		{
			SocketAcceptor acceptor = new SocketAcceptor(1, acceptorExecutor);
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// MANUAL: MINA adds no executor filter of its own, so the handler runs on the I/O
			// processor thread.
			config.setThreadModel(ThreadModel.MANUAL);
			config.setReuseAddress(true);
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(CommandInterfaceRequestEncoder.class);
			config.getFilterChain().addLast("commandInterfaceCodec", new ProtocolCodecFilter(codecFactory));
			acceptor.bind(socketAddress(commandInterfaceHostPort), new CommandInterface(this), config);
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("Command interface listening: " + commandInterfaceHostPort.toString());
		}
		catch (Exception e)
		{
			// A failed bind is only logged; the server goes on without a command interface.
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface: " + e.toString());
		}
	}

	private static InetSocketAddress socketAddress(HostPort hostPort)
	{
		// A null address binds the port on all local addresses.
		if (hostPort.getAddress() == null)
			return new InetSocketAddress(hostPort.getPort());
		return new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
	}

	/**
	 * Stop the server: shut down the VHosts, the command interface, the admin agent,
	 * the watchdog and the thread pools.
	 */
	public void stopServer()
	{
		// Only the running flag is changed under the lock; of two concurrent calls only the first
		// does the shutdown.
		synchronized(this)
		{
			if (!running)
				return;
			running = false;
		}
		WMSLoggerFactory.getLogger(Server.class).info("Server shutting down");
		// Listeners are told before anything is stopped, so VHosts and pools are still up for
		// them.
		notifyServerShutdownStart();

		for(String vHostName : (List<String>)VHostSingleton.getVHostNames())
			stopVHost(vHostName);

		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		commandInterfaceAcceptor = null;
		if (adminAgent != null)
			adminAgent.shutdown();
		adminAgent = null;
		if (watchdog != null)
			watchdog.halt();
		watchdog = null;
		// The pools are terminated only after every VHost is stopped.
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		acceptorExecutor.shutdown();

		try
		{
			// Not removed from inside the hook itself: once the JVM is shutting down,
			// removeShutdownHook throws. Other errors are ignored.
			if (shutdownHook != null && Thread.currentThread() != shutdownHook)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (Exception e)
		{
		}

		notifyServerShutdownComplete();
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
		// Releases every waitForStop caller; the count is 1, so this takes effect once.
		stopped.countDown();
		synchronized(Server.class)
		{
			// Cleared only if getInstance still returns this server.
			if (instance == this)
				instance = null;
		}
	}

	/**
	 * Block until stopServer has completed.
	 */
	public void waitForStop() throws InterruptedException
	{
		stopped.await();
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public VHostList getVHostList()
	{
		return vHostList;
	}

	public void reloadVHostConfig()
	{
		vHostList.reloadConfig();
	}

	public boolean isVHostRunning(String vHostName)
	{
		return VHostSingleton.getVHostNames().contains(vHostName);
	}

	public void startVHost(String vHostName)
	{
		VHostItem vHostItem = vHostList.getVHostMap().get(vHostName);
		// Unknown names and VHosts that are already running are ignored.
		if (vHostItem == null || isVHostRunning(vHostName))
			return;

		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName, true);
		VHostSingleton.init(vHostName, vHostItem.getConfigDir());
		if (vHostItem.getConnectionLimit() > 0)
			vhost.setConnectionLimit(vHostItem.getConnectionLimit());

		List<IoAcceptor> acceptors = new ArrayList<IoAcceptor>();
		synchronized(vHostAcceptors)
		{
			// Registered before binding, so stopVHost also unbinds the ports bound so far.
			vHostAcceptors.put(vHostName, acceptors);
		}
		for(HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			try
			{
				boolean secure = hostPort.getSSLConfig() != null;
				if (secure)
				{
					// the MINA SSL filter (mina-filter-ssl) is not among the dependencies
					WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost[" + vHostName + "]: SSL host ports are not supported: " + hostPort.toString());
					continue;
				}
				// At least one processor, also when the host port gives zero or less.
				SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount() > 0 ? hostPort.getProcessorCount() : 1, acceptorExecutor);
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				config.setThreadModel(ThreadModel.MANUAL);
				hostPort.configureSocketAcceptor(config);
				config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
				ServerHandler handler = new ServerHandler(vHostName, secure, hostPort, this);
				acceptor.bind(socketAddress(hostPort), handler, config);
				vhost.addAcceptor(hostPort, acceptor, handler);
				acceptors.add(acceptor);
				for(IHTTPProvider provider : hostPort.getHttpProviders())
					provider.onBind(vhost, hostPort);
				WMSLoggerFactory.getLogger(Server.class).info("Bind " + vHostName + ": " + hostPort.toString());
			}
			catch (Exception e)
			{
				// One failed host port is logged and the loop goes on with the next.
				WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost[" + vHostName + "]: bind failed " + hostPort.toString() + ": " + e.toString());
			}
		}
		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();
	}

	public void stopVHost(String vHostName)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		if (vhost == null)
			return;
		// Startup streams stop before the ports are unbound and the VHost is shut down.
		vhost.stopStartupStreams();
		List<IoAcceptor> acceptors = null;
		synchronized(vHostAcceptors)
		{
			acceptors = vHostAcceptors.remove(vHostName);
		}
		if (acceptors != null)
		{
			for(IoAcceptor acceptor : acceptors)
				acceptor.unbindAll();
		}
		for(Object hostPort : vhost.getAcceptors().keySet())
			vhost.removeAcceptor((HostPort)hostPort);
		VHostSingleton.shutdown(vHostName);
	}

	public void onNewVHost(IVHost vhost)
	{
		((VHost)vhost).setServer(this);
	}

	/**
	 * Called by the ServerWatchdog: collects the VHosts' IO and protocol use and the license counts.
	 */
	public void doWatchdog()
	{
		// One array for all VHosts: each VHost's getProtocolUsage call gets the same array.
		boolean[] protocolUsage = new boolean[11];
		for(String vHostName : (List<String>)VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance(vHostName);
			if (vhost == null)
				continue;
			// A failure in one VHost is logged and the others are still read.
			try
			{
				addIOPerformance(vHostName, ioPerformanceCounter, ((VHost)vhost).updateIOPerformance());
				for(int i=0;i<ioPerformanceCounters.length;i++)
					addIOPerformance(vHostName + "/" + i, ioPerformanceCounters[i], ((VHost)vhost).updateIOPerformance(i));
				vhost.getProtocolUsage(protocolUsage);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.doWatchdog: " + e.toString());
			}
		}
		protocolUsageTracker.update(protocolUsage);
		// License trackers are updated on every call, also when no VHost is running.
		for(int i=0;i<licenseCounters.length;i++)
			licenseTrackers[i].update(licenseCounters[i].getCurrent());
	}

	private final void addIOPerformance(String key, IOPerformanceCounter total, IOPerformanceCounter current)
	{
		// Only the change since the last sample for the same key is added to the total, and now
		// becomes the next baseline. The first sample for a key is compared with a new counter,
		// e.g. readings of 1000 then 1500 add 1000, then 500.
		IOPerformanceCounter now = current.clone();
		IOPerformanceCounter last = lastIOPerformance.get(key);
		total.addDifference(now, last == null ? new IOPerformanceCounter() : last);
		lastIOPerformance.put(key, now);
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized(serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	private final List<IServerNotify> getServerListeners()
	{
		synchronized(serverListeners)
		{
			// Returns a copy, so a listener may add listeners while being notified.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private final void notifyServerCreate()
	{
		for(IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
	}

	private final void notifyServerConfigLoaded()
	{
		for(IServerNotify listener : getServerListeners())
		{
			// Only listeners that implement IServerNotify2 are told.
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}
	}

	private final void notifyServerInit()
	{
		for(IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
	}

	private final void notifyServerShutdownStart()
	{
		for(IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);
	}

	private final void notifyServerShutdownComplete()
	{
		for(IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
	}

	public static String readXMLConfig(String path)
	{
		try
		{
			// A path with "://" after its first character is opened as a URL, else as a file.
			// Returns null on any failure.
			InputStream in = path.indexOf("://") > 0 ? new URL(path).openStream() : new FileInputStream(path);
			try
			{
				byte[] data = in.readAllBytes();
				return new String(data, "UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig[" + path + "]: " + e.toString());
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String content)
	{
		try
		{
			OutputStream out = new FileOutputStream(path);
			try
			{
				// Overwrites the whole file; returns false on any failure, in which case the file
				// may be partly written.
				out.write(content.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig[" + path + "]: " + e.toString());
		}
		return false;
	}

	/**
	 * License info decoder: without a server license there is nothing to decode.
	 */
	public static String fS(byte[] encKey, String s)
	{
		return "";
	}

	/**
	 * License key check: without a license no key is accepted.
	 */
	public static boolean decodeSS(String key)
	{
		return false;
	}

	private static byte[] serverKey()
	{
		Object key = MediaStreamBase.sinfo.get("");
		// Null unless the stored value is a BigInteger; otherwise its two's complement bytes.
		return (key instanceof BigInteger) ? ((BigInteger)key).toByteArray() : null;
	}

	/**
	 * XORs b in place with the key repeated, starting at key index offset: with offset 1 and a key
	 * of 4 bytes, b[0] uses key[1] and b[3] uses key[0]. Masking twice with the same offset gives
	 * b back. Returns false and leaves b as it is if the key or b is null.
	 */
	private static boolean mask(byte[] b, int offset)
	{
		byte[] key = serverKey();
		if (key == null || b == null)
			return false;
		for(int i=0;i<b.length;i++)
			b[i] ^= key[(i + offset) % key.length];
		return true;
	}

	class ServerConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] b)
		{
			// The result depends only on whether mask ran; b is changed in place.
			return mask(b, 1);
		}
	}

	class ServerLicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] b)
		{
			// The result depends only on whether mask ran; b is changed in place.
			return mask(b, 1);
		}
	}

	/**
	 * Counts of one license type since the last report: current, peak and samples.
	 */
	public static class LicenseSessionTracker
	{
		private long current = 0;
		private long peak = 0;
		private long samples = 0;

		public synchronized void update(long value)
		{
			current = value;
			if (value > peak)
				peak = value;
			samples++;
		}

		/**
		 * Returns {current, peak, samples}; the next period's peak starts at the current value.
		 * E.g. updates 3, 7, 5 return {5, 7, 3} and leave peak 5, samples 0. The key is masked at
		 * offset 6 and has no effect on the result.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			mask(key, 6);
			long[] ret = new long[]{current, peak, samples};
			peak = current;
			samples = 0;
			return ret;
		}
	}

	/**
	 * Protocol use since the last report: [0] the last sample, [1] any use since then.
	 */
	public static class ProtocolUsageSessionTracker
	{
		private boolean[][] usage = new boolean[2][11];

		public synchronized void update(boolean[] inUse)
		{
			// Entries past 11 are ignored; a shorter array leaves the remaining entries unchanged.
			for(int i=0;i<inUse.length && i<usage[0].length;i++)
			{
				usage[0][i] = inUse[i];
				usage[1][i] |= inUse[i];
			}
		}

		public synchronized boolean[][] getAndClear(byte[] key)
		{
			mask(key, 6);
			boolean[][] ret = new boolean[][]{usage[0].clone(), usage[1].clone()};
			// The next period starts from the last sample, so a protocol that is still in use
			// shows up again. E.g. used in one sample and then idle: [1] is true in this report
			// and false in the next.
			usage[1] = usage[0].clone();
			return ret;
		}
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		// licenseType must be 0 to 19.
		return licenseTrackers[licenseType];
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
		// Masked whether or not the set changed.
		mask(key, 13);
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
		mask(key, 13);
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		return licenseCounters[licenseType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public void updateLoggingDuration()
	{
		// Divided by 1000, e.g. 2500 gives 2.5.
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double(timer.getTime() / 1000.0));
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		// Null when datagram port sharing is off.
		return udpPortManager.isDatagramPortSharing() ? udpPortSharingManager : null;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int protocol)
	{
		return ioPerformanceCounters[protocol];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int protocol)
	{
		return connectionCounters[protocol];
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * Returns true if the logging context was already loaded, else marks it loaded.
	 */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized(dynamicLogContexts)
		{
			return !dynamicLogContexts.add(contextName);
		}
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}
}
