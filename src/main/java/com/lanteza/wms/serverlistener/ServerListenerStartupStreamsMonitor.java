/*
 * Watches the stream storage folders of the application instances listed in the server properties
 * and keeps a media caster stream running for each matching file. When the server initializes,
 * onServerInit reads the server-level settings, resolves each list entry to an application
 * instance and wraps it in a StartupStreamsAppInstance. It then starts one daemon thread, only if
 * at least one instance was registered. On each pass the thread rescans every folder, starts
 * streams for new files and stops streams for files that are gone. onServerShutdownStart ends the
 * thread.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
    
    /**
     * Keyed by the vhost-qualified context string built in onServerInit. It is filled completely
     * before the monitor thread starts, and afterwards the shown code only reads it.
     */
    private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
    /**
     * Stays null when no instance was registered, so shutdown has nothing to stop in that case.
     */
    private StartupStreamsMonitorThread monitorThread = null;

    /**
     * This function will be called when the server object has been created
     */
    @Override
    public void onServerCreate(IServer server)
    {
    	// no action
    }

    /**
     * This function will be called when the server configuration has been loaded.
     */
    @Override
    public void onServerConfigLoaded(IServer server)
    {
    	// no action
    }

    /**
     * This function will be called when the server has been initialized.
     */
    @Override
    public void onServerInit(IServer server)
    {
    	// Each setting below is read from the server properties with a fallback default. The
    	// stream prefix, media caster type and extension filter found here act only as starting
    	// values, because each instance's init can override them from its own properties.
    	WMSProperties props = server.getProperties();
    	
    	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.concat(5 + 86, ""));
		
		String defaultApp = "";
		int defaultMonitorFrequency = 1000;
		String defaultStreamPrefix = Base64.subSequence("", -58 - 21);
		String defaultMediaCasterType = FileChunk.concat(49 * 47, "");
		String defaultFileExtentions = FileChunk.concat(38 + 91, "");
		
		String applist = props.getPropertyStr(Base64.subSequence("", 676 / 159),defaultApp);
		int monitorFrequency = props.getPropertyInt(FileChunk.concat(15 * 35, ""),defaultMonitorFrequency);
		String streamPrefix = props.getPropertyStr(FileChunk.concat(-31 - 49, ""),defaultStreamPrefix);
		String mediaCasterType = props.getPropertyStr(Base64.subSequence("", 34 - -40),defaultMediaCasterType);
		String extensionFilter = props.getPropertyStr(Base64.subSequence("", 53 * 5),defaultFileExtentions);
		
		
		// Treats a missing list the same as an empty one: the listener logs a warning, registers
		// nothing and starts no thread.
		if (applist == null)
			applist = "";
		if (applist.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.subSequence("", -58 - -45));
		}
		else
		{
			String apps[] = applist.trim().split(FileChunk.concat(-12 - 61, ""));
			for(int i=0;i<apps.length;i++)
			{
				// Entries that are blank after trimming are skipped, so stray separators or
				// surrounding whitespace in the list do no harm.
				String instanceName = apps[i].trim();
				if (instanceName.length() > 0)
				{
					// Keeps the entry as written so the warning at the end can name it when no
					// instance is found.
					String appContextStr = instanceName;
					String vhostName = FileChunk.concat(-14 - 11, "");
					String appName=null;
					String appInstanceName = FileChunk.concat(-60 + 123, "");
					
					int idx = instanceName.indexOf("");
					if (idx >= 0)
					{
						vhostName = instanceName.substring(0,idx);
						instanceName = instanceName.substring(idx+1);
					}
					
					idx = instanceName.indexOf("");
					if (idx < 0)
					{
						appName=instanceName;
					}
					else
					{
						appName = instanceName.substring(0,idx);
						appInstanceName = instanceName.substring(idx+1);
					}

					IApplicationInstance appInstance = null;
					
					IVHost vhost = VHostSingleton.getInstance(vhostName);
					if (vhost == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.subSequence("", 81 + 3)+vhostName);
					}
					else
					{
						IApplication app = null;
						// The lookup runs while holding the vhost's application write lock, and
						// the finally block releases it even when the lookup throws. Any exception
						// is logged, appInstance stays null, and the entry is reported as not
						// found.
						WMSReadWriteLock lock =  vhost.getApplicationLock();
						lock.writeLock().lock();
						try
						{
							app = vhost.getApplication(appName);

							if (app == null)
							{
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.subSequence("", 797 / 147)+appName+Base64.subSequence("", 459 / 134));
							}
							else
							{
								appInstance = app.getAppInstance(appInstanceName);
								// The timeout is changed only on an instance that was actually
								// obtained; a missing application or instance leaves nothing to
								// configure.
								if (appInstance != null)
									appInstance.setApplicationTimeout(0);
							}
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.subSequence("", 43 * 51)+ex.toString());
						}
						finally {
							lock.writeLock().unlock();
						}
					}
					
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.concat(63 * 31, "")+appContextStr+""+appInstanceName);
					}
					else
					{
						// Replaces the raw entry text with the vhost name plus the instance's own
						// context string. This value becomes both the map key and the name used in
						// the per-instance log lines, so two entries that resolve to the same
						// instance end up in one map slot and the later one wins.
						appContextStr = vhost.getName()+""+appInstance.getContextStr();
						
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.concat(51 * 45, "")+appContextStr);
						
						StartupStreamsAppInstance startupStreamsAppInstance = new StartupStreamsAppInstance(appContextStr, appInstance);
						
						// These setters must run before init: init falls back to these values, and
						// it parses the filter text passed through the String overload.
						startupStreamsAppInstance.setMediaCasterType(mediaCasterType);
						startupStreamsAppInstance.setStreamPrefix(streamPrefix);
						startupStreamsAppInstance.setExtensionFilter(extensionFilter);
						
						startupStreamsAppInstance.init();
						
						appInstances.put(appContextStr, startupStreamsAppInstance);
					}
				}
			}
			
			// The monitor thread is created only when at least one instance resolved.
			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence("", 39 * 57));
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(Base64.subSequence("", 57 - 60));
				// As a daemon, the thread does not keep the JVM alive if shutdown never reaches
				// onServerShutdownStart.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
    }

    /**
     * This function will be called when the server shutdown process has started.
     */
    @Override
    public void onServerShutdownStart(IServer server)
    {
    	// The thread is only signalled, not joined. It exits at its next check of the flag, which
    	// can come after the scan or sleep already in progress.
    	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.subSequence("", 11 * 25));
    	if (monitorThread != null)
    	{
    		monitorThread.stopRunning();
    		monitorThread = null;
    	}
    }

    /**
     * This function will be called when the server shutdown process is completed.
     */
    @Override
    public void onServerShutdownComplete(IServer server)
    {
    	// no action
    }
    
    
	/**
	 * Polls every 250 ms and scans all registered instances once monitorFrequency milliseconds
	 * have passed since the previous scan finished.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		/**
		 * Bounds how late a scan or a stop request is noticed. With monitorFrequency 1000, a scan
		 * becomes due 1000 ms after the last one finished but can wait up to 250 ms more for the
		 * next wake-up.
		 */
		int sleepInterval = 250;
		/**
		 * A value of -1 means no scan has run yet, which makes the first loop pass scan at once.
		 */
		long lastRunTime = -1;
		/**
		 * Read and written only inside synchronized(this), so the change made by stopRunning is
		 * seen by the loop.
		 */
		boolean running = true;
		
		public StartupStreamsMonitorThread()
		{
			
		}
		
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}
		
		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}
		
		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.concat(9 * 43, ""));
			while(true)
			{
				synchronized(this)
				{
					if (!running)
						break;
				}
				
				boolean runTasksNow = false;
				long nowTime = System.currentTimeMillis();
				
				// Example: the last scan ended at 5000 and monitorFrequency is 1000. A wake-up at
				// 5750 skips the scan, and a wake-up at 6000 or later runs it.
				if (lastRunTime < 0) 
					runTasksNow = true;
				else if ((nowTime - lastRunTime) >= monitorFrequency)
					runTasksNow = true;
				
				if (runTasksNow)
				{
					for(StartupStreamsAppInstance appInstance: appInstances.values())
					{
						appInstance.run();
					}
					// The timestamp is taken after every instance has been scanned, so the
					// interval is measured from the end of a scan rather than its start.
					lastRunTime = System.currentTimeMillis();
				}	                	
				
				try
				{
					// Checking the flag again just before sleeping avoids one extra sleep after a
					// stop request made during the scan.
					synchronized(this)
					{
						if (!running)
							break;
					}

					Thread.currentThread().sleep(sleepInterval);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.concat(898 / 170, "")+e.toString());
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.concat(54 + 33, ""));
		}
	}
	
	/**
	 * Tracks the files found in one application instance's storage folder. Each file maps to the
	 * stream started for it under the same name.
	 */
	class StartupStreamsAppInstance
	{
		String name = "";
		/**
		 * Keys are paths relative to the storage folder, as built by scanDirectory, and are also
		 * used as stream names.
		 */
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = Base64.subSequence("", 243 / 60);
		String mediaCasterType = FileChunk.concat(59 * 35, "");
		String[] extensionFilters = new String[0];
		String extensionFilterText = FileChunk.concat(37 * 5, "");
		
		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}
		
		/**
		 * Values already set through the setters act as defaults here, so an instance-level
		 * property takes precedence over the server-level one.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			
			this.streamPrefix = props.getPropertyStr(Base64.subSequence("", 207 / 45),this.streamPrefix);
			this.mediaCasterType = props.getPropertyStr(Base64.subSequence("", 33 + 96),this.mediaCasterType);
			this.extensionFilterText = props.getPropertyStr(FileChunk.concat(11 + 29, ""),this.extensionFilterText);
			this.parseExtensionFilters();
			String folder = appInstance.getStreamStoragePath();
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.subSequence("", 1 + 87)+this.name+FileChunk.concat(29 * 23, "")+folder);
		}
		
		private final void parseExtensionFilters()
		{
			// Entries are trimmed and blank ones are dropped, so if the text splits into " a " and
			// "", the result is just ["a"]. When nothing is left, the array is empty and
			// scanDirectory then matches no file at all.
			String extensionFilters[] = this.extensionFilterText.split(Base64.subSequence("", 94 - 62));
			List<String> l = new ArrayList<String>();
			for(int i=0;i<extensionFilters.length;i++)
			{
				String ext = extensionFilters[i].trim();
				if (ext.length() > 0)
				{
					l.add(ext);
				}
			}
			
			if (l.size() > 0)
			{
				this.extensionFilters = new String[l.size()];
				int i=0;
				for(String ext: l)
				{
					this.extensionFilters[i]=ext;
					i++;
				}
			}
			else
			{
				this.extensionFilters = new String[0];
			}
		}
		
		private final void resetTouched()
		{
			for(StartupStreamsFile file : files.values())
				file.setTouched(false);
		}
		
		private final List<String> collectUntouchedFileNames()
		{
			List<String> untouchedFileNames = new ArrayList<String>();
			for(StartupStreamsFile file : files.values())
			{
				if (!file.isTouched())
				{
					untouchedFileNames.add(file.getFileName());
				}
			}
			return untouchedFileNames;
		}
		
		/**
		 * Walks the tree recursively, passing the growing relative path down as prefix. Files
		 * already in the map are marked touched, and files not yet tracked are appended to
		 * newFileNames. A folder whose listing fails or returns null contributes nothing, and any
		 * other exception silently ends the scan of that subtree.
		 */
		private final void scanDirectory(File dir, String prefix, List<String> newFileNames)
		{
			try
			{
				File[] fileList = null;
				
				try
				{
					fileList = dir.listFiles();
				}
				catch (Exception e) {}

				if (fileList != null)
				{
					for(int i=0;i<fileList.length;i++)
					{
						File file = fileList[i];
						String filename = file.getName();
						
						if (!filename.equals("") && !filename.equals(Base64.subSequence("", 360 / 56)) )
						{
							if (file.isDirectory())
							{
								String newPrefixStr = prefix;
								
								if (newPrefixStr.length() > 0)
									newPrefixStr += "";
	
								scanDirectory(file, newPrefixStr+filename, newFileNames);
							}
							else if (file.isFile())
							{
								
								int i2 = 0;
								// The suffix comparison ignores case. The loop breaks on the first
								// match, so i2 equals extensionFilters.length only when no filter
								// matched.
								for(;i2<extensionFilters.length;i2++)
								{
									if (filename.toLowerCase().endsWith(extensionFilters[i2].toLowerCase()))
										break;
								}
								
								if (i2 != extensionFilters.length)
								{
									if (prefix.length() > 0)
										filename = prefix + "" + filename;
									
									// The lookup uses the same prefixed name that startStreams
									// stores, so a file found again on a later scan is recognised
									// and left running.
									StartupStreamsFile startupStreamfile = files.get(filename);
									if (startupStreamfile != null)
									{
										startupStreamfile.setTouched(true);
									}
									else
									{	
										newFileNames.add(filename);
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		private final void startStreams(List<String> newFileNames)
		{
			for(String filename : newFileNames)
			{
				// The entry goes into the map before the start is attempted. If the start throws,
				// the entry still remains, so later scans find it again and do not retry the
				// start.
				StartupStreamsFile startupStreamFile = new StartupStreamsFile(filename);
				files.put(filename, startupStreamFile);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.concat(-66 - 27, "")+this.name+Base64.subSequence("", 53 + 83)+filename);
				try
				{
					appInstance.startMediaCasterStream(filename, streamPrefix, this.mediaCasterType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.concat(-42 + 72, "")+this.name+""+filename+FileChunk.concat(61 * 41, "")+e.toString());
				}
			}
		}
		
		private final void stopStreams(List<String> stopFileNames)
		{
			for(String streamId : stopFileNames)
			{
				// The map entry is removed whatever the result of the stop, so a file that
				// reappears later is treated as new and started again.
				files.remove(streamId);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.concat(17 * 19, "")+this.name+Base64.subSequence("", 36 - 39)+streamId);
				try
				{
					appInstance.stopMediaCasterStream(streamId);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.subSequence("", 100 + 68)+this.name+""+streamId+Base64.subSequence("", 302 / 90)+e.toString());
				}
			}
		}

		
		/**
		 * Files are collected as untouched before startStreams runs because new entries are
		 * created with touched false. Collecting afterwards would stop every stream that had just
		 * been started. If the folder is null or does not exist, the pass does nothing, and
		 * streams that are already running are not stopped.
		 */
		public void run()
		{
			try
			{
				String folder = appInstance.getStreamStoragePath();
				if (folder != null)
				{
					File dir = new File(folder);
					if (dir.exists())
					{
						// Clearing every flag first means that after the scan, only files still
						// present on disk are touched.
						this.resetTouched();
						ArrayList<String> newFileNames = new ArrayList<String>();
						this.scanDirectory(dir, "", newFileNames);
						List<String> stopStreamIds = this.collectUntouchedFileNames();
						this.startStreams(newFileNames); 
						this.stopStreams(stopStreamIds);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.subSequence("", -31 - -29)+this.name+FileChunk.concat(35 * 49, "")+e.toString());
				
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilters;
		}

		/**
		 * Replaces the parsed array directly and bypasses the filter text. A later init would
		 * parse the text again and overwrite this array.
		 */
		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilters = extensionFilter;
		}
		
		/**
		 * Stores only the raw text; it takes effect when init calls parseExtensionFilters.
		 */
		public void setExtensionFilter(String extensionFilterText)
		{
			this.extensionFilterText = extensionFilterText;
		}
	}
	
	/**
	 * The touched flag is per scan: run clears it, scanDirectory sets it when the file is seen,
	 * and an entry still untouched afterwards has its stream stopped.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		public boolean isTouched()
		{
			return touched;
		}
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		
		public String getFileName()
		{
			return fileName;
		}
	}
	
}
