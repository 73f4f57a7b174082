/*
 * Keeps a map of named application instances, guarded by the virtual host's shared read-write
 * lock. Instances are created on first lookup and unloaded on shutdown or when the watchdog finds
 * them idle. Creating an instance attaches notifier objects to its connection and license
 * counters; these forward each event into this application's aggregate counters and then check a
 * byte array that travels with the event. The validator inner classes transform that array and
 * pass the decision on to the virtual host's validators. I/O statistics are rolled up by pulling
 * each instance's counters into the application totals.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String appName = "";
	private IVHost vHost;
	/**
	 * Keys are the names produced by ApplicationInstance.fixName in getAppInstance. Access is
	 * guarded by the vhost application lock, not by the map's own monitor.
	 */
	private Map<String, IApplicationInstance> instances = new HashMap<String, IApplicationInstance>();
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Guarded by synchronizing on the set itself. The notify methods copy it, so listener
	 * callbacks run outside that monitor.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Eight indexed I/O counters, one per index accepted by updateIOPerformance(int) and
	 * addIOPerformance(int, ...). An index outside 0..7 throws ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Clone of ioPerformance taken by the previous addIOPerformance call and used as the baseline
	 * for the next difference. It is null before the first call.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformances = new IOPerformanceCounter[8];

	/**
	 * The nested holder class is only initialized when getX first touches it. getX returns this
	 * array itself, so every caller shares one instance.
	 */
	static class SecretKeyHolder
	{
		static byte[] key = new byte[] {};
	}

	public static byte[] getX()
	{
		return SecretKeyHolder.key;
	}

	/**
	 * Aggregate counter fed by ConnectionNotifier, which receives events from every instance's own
	 * connection counter.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters indexed by license type. The constructor gives each one its index and
	 * licenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];

	/**
	 * Field initializers run in order before the constructor body, so this validator exists by the
	 * time the constructor hands it to the license counters.
	 */
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier. A type outside 0..7
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	public Application(final String appNameIn, IVHost vhost)
	{
		appName = appNameIn;
		vHost = vhost;
		// The loop bound comes from ioPerformanceCounters but also fills connectionCounters. This
		// works only while both arrays have the same length of 8.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			// The index passed here becomes the counter's license type, which LicenseNotifier uses
			// to pick the matching aggregate counter.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	@Override
	public void shutdown(boolean waitForShutdown)
	{
		// Keys are copied first because unloadInstance removes entries from instances during the
		// loop. Iterating the live key set would throw ConcurrentModificationException.
		List<String> appInstanceKeys = new ArrayList<String>();
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			// copy appInstanceKeys
			for (String key : instances.keySet())
				appInstanceKeys.add(new String(key));

			for (String key : appInstanceKeys)
			{
				// getAppInstance creates an instance when the name is absent, so this lookup can
				// build a new instance rather than only find an existing one.
				IApplicationInstance appInstance = getAppInstance(key);
				// The logging context is cleared before and after each unload so one instance's
				// context is not carried into the next.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
				{
					unloadInstance(appInstance, waitForShutdown);
				}
				VHostUtils.clearLoggingContext();
			}

			appInstanceKeys.clear();
		}
		catch (Exception e)
		{
			// An exception here stops the remaining unloads. It is only logged, and the finally
			// block still releases the lock.
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 81 + 23) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

	}

	@Override
	public void shutdownAppInstance(String appInstanceName)
	{
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			// The name is normalized the same way getAppInstance normalizes it, so the lookup
			// matches the stored key.
			appInstanceName = ApplicationInstance.fixName(appInstanceName);
			ApplicationInstance appInstance = (ApplicationInstance) instances.get(appInstanceName);
			if (appInstance != null)
			{
				// Clients are disconnected before the unload. The cast requires the stored value
				// to be an ApplicationInstance, which holds because getAppInstance only stores
				// that type.
				appInstance.disconnectAllClients();
				unloadInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 1180 / 241) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	@Override
	public int getInstanceCount()
	{
		int instanceCount = 0;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			instanceCount = instances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 9 + 57) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return instanceCount;
	}

	@Override
	public List<String> getAppInstanceNames()
	{
		// A fresh list is returned, so callers can iterate it while instances are added or
		// removed.
		List<String> instanceNames = new ArrayList<String>();
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			instanceNames.addAll(instances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.concat(21 + 37, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return instanceNames;
	}

	@Override
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		unloadInstance(appInstance, false);
	}

	/**
	 * Order matters. The instance's final I/O is added to the application totals, it is shut down,
	 * destroy listeners are told, and only then is it removed from the map. If shutdown or a
	 * listener throws, the entry stays in the map and the error is logged with a stack trace.
	 */
	private final void unloadInstance(IApplicationInstance appInstance, boolean waitForShutdown)
	{
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			String instanceName = appInstance.getName();
			((ApplicationInstance) appInstance).addIOPerformance(ioPerformance);
			WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName() + "" + instanceName, null, FileChunk.concat(124 - 102, ""), "", 200, instanceName);
			appInstance.shutdown(waitForShutdown, true);
			notifyApplicationInstanceDestroy(appInstance);
			instances.remove(instanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 1215 / 221) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	@Override
	public void doWatchdog()
	{
		// Keys are snapshotted under the read lock. Each instance is then examined on its own
		// under the write lock, so the lock is not held across the whole scan.
		List<String> appInstanceKeys = new ArrayList<String>();

		long now = System.currentTimeMillis();

		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appInstanceKeys.addAll(instances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.concat(77 + 3, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for (String key : appInstanceKeys)
		{
			boolean shutdownInstance = false;
			IApplicationInstance appInstance = null;
			VHostUtils.clearLoggingContext();

			applicationLock.writeLock().lock();
			try
			{
				// The instance is fetched again because it may have been removed since the
				// snapshot. A null result skips the instance, including its own watchdog.
				appInstance = instances.get(key);
				if (appInstance != null)
				{
					WMSReadWriteLock clientsLockObj = appInstance.getClientsLockObj();

					int shutdownScore = 0;
					int clientCount = 0;
					int clientTotalCount = 0;
					long lastClientRemoveTime = 0;
					long mediaCastCount = 0;
					long rtpSessionCount = 0;
					long httpSessionCount = 0;
					long publisherCount = 0;
					long lastTouchTime = 0;
					int appInstanceTimeout = 0;

					// Lock order is the application write lock first, then the instance's clients
					// write lock.
					clientsLockObj.writeLock().lock();
					try
					{
						clientCount = appInstance.getClientCount();
						clientTotalCount = appInstance.getClientCountTotal();
						lastClientRemoveTime = ((ApplicationInstance) appInstance).getClientRemoveTime();
						mediaCastCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						// check to see if HTTP streamer sessions are running
						httpSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();

						lastTouchTime = appInstance.getLastTouchTime();
						appInstanceTimeout = appInstance.getApplicationInstanceTouchTimeout();

						long idleTimeElapsed = now - lastClientRemoveTime;

						long idleTimoutValue = appInstance.getApplicationTimeout();
						// The first point needs no clients, media casters, RTP sessions, HTTP
						// sessions or publishers. It also needs at least one client over the
						// instance's lifetime, a positive timeout, a recorded client removal, and
						// idle time beyond the timeout. The second point needs a negative touch
						// time or an expired touch timeout. Only both together unload the
						// instance. Example: timeout 60000, last removal 90000 ms ago gives one
						// point; a touch 10000 ms ago with touch timeout 30000 gives no second
						// point, so the instance stays. An instance that never had a client is
						// never unloaded here.
						if (clientCount == 0 && mediaCastCount == 0 && rtpSessionCount == 0 && httpSessionCount == 0 && publisherCount == 0)
						{
							if (clientTotalCount > 0 && idleTimoutValue > 0 && lastClientRemoveTime > 0 && idleTimeElapsed > idleTimoutValue)
							{
								shutdownScore++;

								if (lastTouchTime < 0 || now - lastTouchTime > appInstanceTimeout)
									shutdownScore++;
							}
						}

						if (shutdownScore >= 2)
						{
							// signal that we are shutting down
							unloadInstance(appInstance, false);
							shutdownInstance = true;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 55 * 17) + e.toString());
					}
					finally
					{
						clientsLockObj.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(FileChunk.concat(-53 - 46, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			// The instance's own watchdog runs after both locks are released, and is skipped for
			// an instance that was just unloaded.
			if (appInstance != null && !shutdownInstance)
			{
				((ApplicationInstance) appInstance).doWatchdog();
			}
			VHostUtils.clearLoggingContext();
		}
	}

	@Override
	public String getApplicationPath()
	{
		// The path is built from the vhost home path, a string from FileChunk.concat, and the
		// application name. mkdir creates only the last directory, and the path is returned even
		// if creation fails.
		String appPath = vHost.getHomePath() + FileChunk.concat(748 / 107, "") + appName;

		try
		{
			File applicationDirectory = new File(appPath);
			if (!applicationDirectory.exists())
			{
				applicationDirectory.mkdir();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.concat(99 + 53, "") + e.toString());
		}
		return appPath;
	}

	@Override
	public String getConfigPath()
	{
		// A per-application config path is tried first. If no file exists there, a path under the
		// vhost home path alone is used.
		String configPath = vHost.getHomePath() + FileChunk.concat(445 / 136, "") + appName + Base64.subSequence("", 1472 / 254);
		if (!new File(configPath).exists())
			configPath = vHost.getHomePath() + FileChunk.concat(9 * 51, "");

		return configPath;
	}

	@Override
	public boolean isAppInstanceLoaded(String appInstanceName)
	{
		boolean returnValue = false;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			// The name is checked as given, without fixName. Only a name already in the form
			// getAppInstance stores will match.
			returnValue = instances.containsKey(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", -47 - 5) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return returnValue;
	}

	@Override
	public IApplicationInstance getAppInstance(String appInstanceNameIn)
	{
		String appInstanceName = ApplicationInstance.fixName(appInstanceNameIn);
		IApplicationInstance appInstance = null;
		boolean initStarted = false;

		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			// A miss creates, registers and starts a new instance while the write lock is held.
			// Concurrent lookups for the same name therefore produce only one instance.
			appInstance = instances.get(appInstanceName);
			if (appInstance == null)
			{

				appInstance = new ApplicationInstance(appInstanceName, this);
				// The entry is stored before listeners and init run. An exception in the wiring
				// steps before initStarted is set leaves the entry in the map, and that instance
				// is returned.
				instances.put(appInstanceName, appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);

				// set up connection notification for ApplicationInstance
				IConnectionNotify connectionNotify = new ConnectionNotifier(this);
				// One ConnectionNotifier per instance forwards that instance's connection events
				// into this application's counters.
				appInstance.getConnectionCounter().addConnectionListener(connectionNotify);

				// set up license enforcing for ApplicationInstance
				for (int i = 0; i < licenseCounters.length; i++)
				{
					ILicenseNotify licenseNotify = new LicenseNotifier(this);
					((ApplicationInstance) appInstance).getLicenseCounter(i).addLicenseListener(licenseNotify);
				}

				initStarted = true;
				((ApplicationInstance) appInstance).init();
				appInstance.getModFunctions().onAppStart(appInstance);
				notifyApplicationInstanceCreate(appInstance);

				((ApplicationInstance) appInstance).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName() + "" + appInstanceName, null, FileChunk.concat(49 * 45, ""), "", 200, appInstanceName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 73 + 2) + e.toString());
			// an instance whose init or start hook failed is not kept or handed on
			if (initStarted)
			{
				instances.remove(appInstanceName);
				appInstance = null;
			}
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return appInstance;
	}

	@Override
	public String getName()
	{
		return appName;
	}

	@Override
	public void setName(String appNameIn)
	{
		appName = appNameIn;
	}

	@Override
	public IVHost getVHost()
	{
		return vHost;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}

	@Override
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(listener);
		}
	}

	@Override
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		// Listeners are called on a copy. A listener can then add or remove listeners without a
		// ConcurrentModificationException, and no callback runs while holding the set's monitor.
		ArrayList<IApplicationInstanceNotify> listenersCopy = null;
		synchronized (instanceListeners)
		{
			listenersCopy = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify applicationInstanceListener : listenersCopy)
		{
			applicationInstanceListener.onApplicationInstanceCreate(appInstance);
		}
	}

	@Override
	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> listenersCopy = null;
		synchronized (instanceListeners)
		{
			listenersCopy = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify applicationInstanceListener : listenersCopy)
		{
			applicationInstanceListener.onApplicationInstanceDestroy(appInstance);
		}

	}

	public IOPerformanceCounter updateIOPerformance()
	{
		boolean traceEnabled = false;

		List<ApplicationInstance> instanceListCopy = null;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			// The raw cast is needed because the map holds IApplicationInstance values. It holds
			// only because getAppInstance stores nothing but ApplicationInstance objects.
			instanceListCopy = new ArrayList<ApplicationInstance>((List) new ArrayList<IApplicationInstance>(instances.values()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.concat(127 + 113, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (instanceListCopy != null)
		{
			if (traceEnabled)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 39 - 2) + instanceListCopy.size());

			for (ApplicationInstance instance : instanceListCopy)
			{
				if (traceEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", -24 - -46) + instance.getName());

				// Each instance adds its counts into the shared ioPerformance. The method returns
				// that live object, not a copy.
				instance.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	public IOPerformanceCounter updateIOPerformance(int i)
	{
		List<ApplicationInstance> instanceListCopy = null;
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			instanceListCopy = new ArrayList<ApplicationInstance>((List) new ArrayList<IApplicationInstance>(instances.values()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.concat(57 * 27, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (instanceListCopy != null)
		{
			for (ApplicationInstance instance : instanceListCopy)
			{
				// Each instance adds into the counter slot for index i, using the same index for
				// its own counter.
				instance.addIOPerformance(i, ioPerformanceCounters[i]);
			}
		}

		return ioPerformanceCounters[i];
	}

	@Override
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter in)
	{
		IOPerformanceCounter currentIoPerformance;
		IOPerformanceCounter out;

		// Totals are refreshed, then cloned into a snapshot. The caller's counter receives the
		// difference between this snapshot and the previous one, and the snapshot becomes the next
		// baseline. The return value is the live total, not the snapshot.
		updateIOPerformance();
		currentIoPerformance = ioPerformance.clone();

		in.addDifference(currentIoPerformance, lastIoPerformance);
		out = currentIoPerformance;

		lastIoPerformance = out;
		return ioPerformance;
	}

	@Override
	public IOPerformanceCounter addIOPerformance(int i, IOPerformanceCounter in)
	{
		IOPerformanceCounter currentIoPerformance;
		IOPerformanceCounter out;
		// This is the same sequence as the unindexed overload, but it keeps a separate baseline
		// per index in lastIoPerformances.
		updateIOPerformance(i);
		currentIoPerformance = ioPerformanceCounters[i].clone();
		in.addDifference(currentIoPerformance, lastIoPerformances[i]);
		out = currentIoPerformance;
		lastIoPerformances[i] = out;
		return ioPerformanceCounters[i];
	}

	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int typeId)
	{
		// typeId must be in 0..7 or the array access throws.
		return connectionCounters[typeId];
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
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	/**
	 * Puts the application's running time, in seconds, into the global log values
	 */
	public void updateLoggingDuration()
	{
		// Milliseconds are converted to seconds, so 90500 ms is stored as 90.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(609 / 189, ""), new Double(elapsedTimer.getTime() / 1000.0));

	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int i)
	{
		return ioPerformanceCounters[i];
	}

	public String readAppConfig(String type)
	{
		String configPath = getConfigPath();

		// The config is read from whatever path getConfigPath chose, including its fallback.
		return Server.readXMLConfig(configPath);
	}

	public boolean writeAppConfig(String type, String xmlConfig)
	{
		String configPath = getConfigPath();
		return Server.writeXMLConfig(configPath, xmlConfig);
	}

	/**
	 * The constructor builds expectedBytes by XOR-ing a copy of ModuleConnect.lc with bytes from
	 * MediaStreamBase.sinfo, starting at offset i+11. Each callback gives a fresh copy of
	 * expectedBytes to the aggregate counter along with the event, then runs verifyIntegrity on
	 * that copy.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] expectedBytes = null;

		public ConnectionNotifier(Application application)
		{
			this.application = application;
			this.expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);

			// BigInteger.toByteArray returns at least one byte, so the modulo index never divides
			// by zero. It wraps over the array: with 4 bytes, index 5 reads byte (5+11)%4 = 0.
			byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 127 + 35))).toByteArray();
			for(int i=0;i<expectedBytes.length;i++)
				expectedBytes[i] ^= sinfoBytes[(i+11)%sinfoBytes.length];
		}

		/**
		 * The copy is XOR-ed in place at offset i+8 and compared byte by byte with expectedBytes.
		 * The first mismatch logs both bytes and ends the JVM through System.exit(1).
		 */
		private final void verifyIntegrity(byte[] lc) {
			byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 23 * 35))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				lc[i] ^= sinfoBytes[(i+8)%sinfoBytes.length];
				if(lc[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 1107 / 209)+lc[i]+""+expectedBytes[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date timestamp, long numAccept)
		{
			byte[] lcCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, lcCopy, 0, ModuleConnect.lc.length);

			// The counter receives lcCopy and may change it; verifyIntegrity then checks whatever
			// that call left in the array.
			application.connectionCounter.incrementAccept(connectionHolder, timestamp, numAccept, lcCopy);
			// Application.this and application are the same object here, because getAppInstance
			// constructs the notifier with this.
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, timestamp, numAccept);

			verifyIntegrity(lcCopy);

		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date timestamp, long numReject)
		{
			byte[] lcCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, lcCopy, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementReject(connectionHolder, reason, timestamp, numReject, lcCopy);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, timestamp, numReject);

			verifyIntegrity(lcCopy);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean isAccepted, Date timestamp, long connectionTimeMS)
		{
			byte[] lcCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, lcCopy, 0, ModuleConnect.lc.length);
			application.connectionCounter.decrement(connectionHolder, isAccepted, timestamp, connectionTimeMS, lcCopy);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, isAccepted, timestamp, connectionTimeMS);

			verifyIntegrity(lcCopy);
		}
	};

	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;

		public ConnectionValidator(Application application)
		{
			this.application = application;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] lc)
		{
			// The caller's array is modified in place at offset i+8 before delegating. The cast
			// requires the virtual host to be a VHost.
			byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 295 / 56))).toByteArray();

			for(int i=0;i<lc.length;i++)
				lc[i] ^= sinfoBytes[(i+8)%sinfoBytes.length];
			
			return ((VHost) application.vHost).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, lc);
		}
	};

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		LicenseCounter licenseCounter = null;
		// Only the upper bound is checked. A type of 20 or more returns null, while a negative
		// type throws.
		if (licenseType < licenseCounters.length)
			licenseCounter = licenseCounters[licenseType];
		return licenseCounter;
	}

	public void getProtocolUsage(boolean[] protocolTypesUsedOut)
	{
		List<IApplicationInstance> instancesCopy = new ArrayList<IApplicationInstance>();
		WMSReadWriteLock applicationLock = vHost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			// Instances are copied under the read lock so their protocol checks run without
			// holding it. Every instance writes into the same caller-supplied flags array.
			instancesCopy.addAll(instances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.concat(57 * 45, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for (IApplicationInstance appInstance : instancesCopy)
		{
			if (appInstance == null)
				continue;
			appInstance.getProtocolUsage(protocolTypesUsedOut); 
		}
	}

	class LicenseValidator implements ILicenseValidator
	{

		private Application application = null;

		public LicenseValidator(Application application)
		{
			this.application = application;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] lc)
		{
			// Same in-place transformation as ConnectionValidator, but the bytes come from a
			// separate sinfo lookup before delegating to the VHost license validator.
			byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(22 - -56, ""))).toByteArray();

			for(int i=0;i<lc.length;i++)
				lc[i] ^= sinfoBytes[(i+8)%sinfoBytes.length];

			return ((VHost) application.vHost).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, lc);
		}

	}

	class LicenseNotifier implements ILicenseNotify
	{

		private Application application = null;
		private byte[] expectedBytes = null;

		/**
		 * Builds expectedBytes the same way as ConnectionNotifier, at offset i+11, from its own
		 * sinfo lookup.
		 */
		public LicenseNotifier(Application application)
		{
			this.application = application;
			this.expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);

			byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(51 * 47, ""))).toByteArray();
			for(int i=0;i<expectedBytes.length;i++)
				expectedBytes[i] ^= sinfoBytes[(i+11)%sinfoBytes.length];
		}

		/**
		 * On the first byte that differs from expectedBytes after the XOR at offset i+8, it logs
		 * and exits the JVM with status 1.
		 */
		private final void verifyIntegrity(byte[] lc) {
			byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(-3 - -25, ""))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				lc[i] ^= sinfoBytes[(i+8)%sinfoBytes.length];
				if(lc[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.concat(9 * 7, "")+lc[i]+""+expectedBytes[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date timestamp, long numAccept)
		{
			byte[] lcCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, lcCopy, 0, ModuleConnect.lc.length);

			// The notifying counter's license type selects which of the twenty aggregate counters
			// records the event. A type of 20 or more throws here.
			application.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(licenseHolder, timestamp, numAccept, lcCopy);

			verifyIntegrity(lcCopy);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date timestamp, long numReject)
		{
			byte[] lcCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, lcCopy, 0, ModuleConnect.lc.length);

			application.licenseCounters[licenseCounter.getLicenseType()].incrementReject(licenseHolder, reason, timestamp, numReject, lcCopy);

			verifyIntegrity(lcCopy);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean isAccepted, Date timestamp, long connectionTimeMS)
		{
			byte[] lcCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, lcCopy, 0, ModuleConnect.lc.length);

			application.licenseCounters[licenseCounter.getLicenseType()].decrement(licenseHolder, isAccepted, timestamp, connectionTimeMS, lcCopy);

			verifyIntegrity(lcCopy);
		}

	}
}
