/*
 * Abstract base for live-stream DVR recorders. init merges the recorder-item and application DVR
 * properties, reads timeouts and limits from them, can start recording, and registers the recorder
 * with the host's idle workers. Packets and start or reset calls are wrapped into event holders
 * and queued. This object is itself the task that drains the queue on the handler thread pool,
 * passing each event to the abstract internal methods that subclasses implement. Recording control
 * goes to an IDvrStreamManager found among the application's live stream packetizers. Idle
 * callbacks remove the recorder from the stream map when a startup or inactivity timeout expires,
 * and shutdown stops recording and unregisters the idle client.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so the instance itself can be submitted to the handler thread pool to drain
 * events, and IIdleNotify so it gets the periodic onIdle calls used for timeout checks.
 */
public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * Event type codes stored in DvrRecorderEventHolder.eventType and matched by the switch in
	 * run.
	 */
	public static final int EVENT_PACKET=0;
	public static final int EVENT_STARTSTREAM=1;
	public static final int EVENT_RESETSTREAM=2;

	/**
	 * Default for maxEventsPerRun. run yields only once its count exceeds the limit, so with 20 a
	 * single run handles up to 21 events before resubmitting itself.
	 */
	public static final int MAXEVENTSPERRUN=20;

	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Timeouts in milliseconds, compared with the currentTime values passed to onIdle.
	 * streamTimeout counts from the last touch, and streamStartupTimeout applies while no touch
	 * has happened yet.
	 */
	protected int streamTimeout = 300000;
	protected int streamStartupTimeout = 60000;
	
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	
	
	/**
	 * -1 means unset: lastStreamUpdate until the first touch, lastStreamStartTime until the first
	 * timeout check, and lastCheckTime until the first onIdle call.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum gap in milliseconds between two timeout checks made from onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and the timeout accessors shared
	 * between the idle thread and other callers.
	 */
	protected Object timeoutLock = new Object();
	
	protected String recordingStreamName = null;
	/**
	 * streamName is the source stream, used as the removal key on timeout. recordingStreamName
	 * starts equal to it and is the name used to look up packetizers.
	 */
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Queue of pending events in arrival order. It is guarded by runnerLock together with
	 * isRunning, which keeps a single drain task active or scheduled at a time.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = 0;

	
	/**
	 * This class only stores these flags and exposes them through the canRecord accessors. Data
	 * recording is off by default.
	 */
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = false;
	
	protected boolean shouldStartRecordingOnStartup = true;
	
	/**
	 * Runs a license check when the recorder is created. A failed check or any exception during it
	 * becomes a LicensingException, so the factory's newInstance call fails and no recorder is
	 * built.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try{
			String key = (String)MediaStreamBase.sinfo.get("");
			String ret = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
			int startidx = ret.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.concat(670 / 216,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(135)));
			if(startidx < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			startidx = ret.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.concat(39 - 40,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(141)));
			if(startidx < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}catch(Exception e){
			// Errors during the check, including lookup and cast failures, all end in the same
			// exception type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	
	/*
	 *  (non-Javadoc)
	 * @see com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder#init(java.lang.String, java.lang.String, com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.stream.livedvr.DvrRecorderItem)
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	
		// recordingStreamName starts as the source name; setRecordingName can redirect it before
		// the DVR manager is looked up.
		this.streamName = streamName;
		this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		// check the DVR store and storage directory configuration
		validateDvrConfig();
		
		// init properties
		properties.putAll(dvrRecorderItem.getProperties());
		// Merge order matters here: the application-level DVR properties are put after the
		// recorder-item ones.
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(FileChunk.concat(9 - 22,""),FileChunk.concat(9 * 5,""), getContextStr(), properties));

		// Each setting keeps its field default when the property is absent, so streamTimeout stays
		// at 300000 ms unless it is configured.
		streamTimeout = properties.getPropertyInt(FileChunk.concat(985 / 165,""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.concat(59 * 35,""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.subSequence("", 610 / 89), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.subSequence("", 17 * 63), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(FileChunk.concat(694 / 122,""), shouldStartRecordingOnStartup);
		
 		// This step must come after the properties are read, because the startup flag comes from
 		// them. When the flag is off, startRecording has to be called later.
 		if(shouldStartRecordingOnStartup())
 		{
 			startRecording();
 		}
		
	 	// Registering here starts the onIdle callbacks, so timeout checks begin only after init;
	 	// shutdown unregisters them.
	 	this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);		

	}
	
	/**
	 * Looks up the DVR manager again on every call and starts it. When no packetizer provides one,
	 * it logs a warning and returns null.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();
		if(dvrManager!=null)
		{
			dvrManager.startRecording();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(56 + 36,""),Base64.subSequence("", 53 * 37), getContextStr()));
		}
		
		return dvrManager;
	}

	
	/**
	 * Only logs errors, for a missing store name, a store name not defined on the host, or an
	 * empty storage directory. It never throws, so init continues either way.
	 */
	private final void validateDvrConfig()
	{	
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext();
		String storeName = dvrContext.getStoreName();
		if (StringUtils.isEmpty(storeName)) 
		{
			logger.error(String.format(Base64.subSequence("", -11 - 56), FileChunk.concat(1567 / 249,""), getContextStr()));
			
		} 
		else 
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName)) 
			{
				logger.error(String.format(FileChunk.concat(31 + 88,""), FileChunk.concat(905 / 204,""), getContextStr(), storeName));
			}
		}
		
		if (StringUtils.isEmpty(dvrContext.getStorageDir()))
		{
			logger.error(String.format(Base64.subSequence("", 4 + 83), Base64.subSequence("", 677 / 220), getContextStr()));
		}
	}
	
	/**
	 * Splits the application's packetizer list string into trimmed names. Returns an empty list
	 * when the application has no list.
	 */
	private final ArrayList<String> getLiveStreamPacketizerNames()
	{
		ArrayList<String> ret = new ArrayList<String>();
		String liveStreamPacketizerPropStr = appInstance.getLiveStreamPacketizerList();
		if(liveStreamPacketizerPropStr!=null)
		{
			liveStreamPacketizerPropStr = liveStreamPacketizerPropStr.replace("","");
			liveStreamPacketizerPropStr = liveStreamPacketizerPropStr.replace("","");
			// Empty pieces, such as those between doubled separators, are dropped by the length
			// check below.
			String[] liveStreamPacketizerNames = liveStreamPacketizerPropStr.split(Base64.subSequence("", 991 / 238));
			for(int i=0;i<liveStreamPacketizerNames.length;i++)
			{
				String pname = liveStreamPacketizerNames[i].trim();
				if(pname.length() > 0)
				ret.add(pname);
			}
		}
		return ret;
	}

	/**
	 * Serializes the packetizer lookups done in createDvrManager.
	 */
	protected Object lock = new Object();
	
	protected IDvrStreamManager dvrManager;
	
	/**
	 * Walks the configured packetizer names that the host defines and asks the stream map for each
	 * one's packetizer on recordingStreamName. It keeps each packetizer that is also an
	 * IDvrStreamManager, and when several match, the last in list order wins. dvrManager is not
	 * cleared first, so a lookup that finds nothing leaves the previous manager in place.
	 */
	protected void createDvrManager()
	{
		// Before init has set these fields it returns silently, leaving dvrManager unchanged and
		// skipping the error log below.
		if(appInstance == null || streamName == null || recordingStreamName == null)
			return;

		synchronized(lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList liveStreamPacketizerList = appInstance.getVHost().getLiveStreamPacketizerList();

				ArrayList<String> liveStreamPacketizerNames = getLiveStreamPacketizerNames();
				for(String liveStreamPacketizerName : liveStreamPacketizerNames)
				{
					// skip packetizers that have no definition on the host
					if(liveStreamPacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizerName) == null)
						continue;

					IDvrStreamManager sp = null;
					ILiveStreamPacketizer cliveStreamPacketizer = streams.getLiveStreamPacketizer(recordingStreamName, liveStreamPacketizerName, true);
					if(cliveStreamPacketizer instanceof IDvrStreamManager)
					{
						sp = (IDvrStreamManager)cliveStreamPacketizer;
					}

					// skip packetizers that do not manage DVR streams
					if(sp == null)
						continue;

					dvrManager = sp;
	
				}
			}
			catch(Exception e)
			{
				// An exception ends the loop early, and any manager assigned before it stays in
				// dvrManager.
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(244 / 66,""),e);
			}
		}
		
		if(dvrManager==null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 31 - -15),FileChunk.concat(104 + 91, ""),getContextStr()));
		}
	}


	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		// The holder taken under runnerLock in one pass is handled at the top of the next pass,
		// outside the lock. This way slow subclass handlers do not block threads that call
		// addRecorderEvent.
		int cnt=0;
		boolean schedule = false;
		DvrRecorderEventHolder holder=null;
		while(true)
		{
			// perform the holder event
			if(holder!=null)
			{
				// An unknown event type is skipped but still counts toward the per-run limit.
				switch(holder.eventType)
				{
					case EVENT_PACKET:
					{
						internalHandlePacket(holder.stream, holder.packet);
						break;
					}
					case EVENT_STARTSTREAM:
					{
						internalStartStream(holder.stream);
						break;
					}
					case EVENT_RESETSTREAM:
					{
						internalResetStream(holder.stream);
						break;
					}
				}
				cnt++;
			}
			
			// check if we should run more events before rescheduling
			synchronized(runnerLock)
			{
				// Yields after more than maxEventsPerRun events so one busy recorder does not hold
				// a pool thread indefinitely. The remaining events stay queued for the resubmitted
				// run.
				if(cnt > maxEventsPerRun)
				{
					isRunning = false;
					schedule = true;
					break;
				}
				
				if(events.size() > 0)
					holder = events.remove(0);
				else
				{
					// isRunning is cleared in the same locked block as the empty check, so a
					// producer that adds an event right afterwards sees false and submits a new
					// run.
					isRunning = false;
					break;
				}
			}
		}

		if(schedule)
		{
			// Resubmits this task unless addRecorderEvent already did so after the loop released
			// the lock.
			synchronized(runnerLock)
			{
				if(!isRunning)
				{
					isRunning=true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}
	
	/**
	 * Queues the event and submits a drain task only if none is active, so events from many
	 * threads are handled one at a time in queue order.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder holder)
	{
		synchronized(runnerLock)
		{
			events.add(holder);
			if(!isRunning)
			{
				isRunning=true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	
	{
		// The packet is stamped with the time it is queued, in milliseconds, not the later time a
		// subclass handles it.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET,stream,new DvrAMFPacket(packet,System.currentTimeMillis())));
	}

	protected IMediaStream stream = null;
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public abstract void internalStartStream(IMediaStream stream);	
	 
	/**
	 * The stream is stored right away for getStream, while the subclass handling happens later on
	 * a pool thread.
	 */
	public void startStream(IMediaStream stream) 
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM,stream));
	}

	public abstract void internalResetStream(IMediaStream stream);
	
	public void resetStream(IMediaStream stream) 
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM,stream));
	}

	/*
	 *  (non-Javadoc)
	 * @see com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder#getContextStr()
	 */
	public String getContextStr()
	{
		// Builds a log label from the application name, instance name, stream name and, when it
		// differs, the recording name. Any exception is swallowed and the part built so far is
		// returned.
		String ret = "";
		try{
			if(appInstance != null)
				ret = appInstance.getApplication().getName()+ ""+appInstance.getName();
			ret += ""+streamName;
			if(!recordingStreamName.equals(streamName))
				ret += ""+recordingStreamName;
		}
		catch(Exception e)
		{
			
		}
		return ret;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder#getDvrManager()
	 */
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder#getAppInstance()
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder#getProperties()
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}


	/**
	 * Throttles timeout checks. The first call always checks; with an interval of 250, a later
	 * call at 1000 checks, one at 1200 skips, and one at 1250 checks.
	 */
	public void onIdle(long currentTime)
	{
		if(lastCheckTime == -1 || currentTime - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = currentTime;
			this.checkTimeout(currentTime);
		}
	}
	
	public void shutdown()
	{
		
		// isActive is cleared before recording stops and before the idle callbacks are
		// unregistered.
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		
		if (dvrManager != null)
		{
			dvrManager.stopRecording();
		}
		
		if(appInstance!=null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);

	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	/**
	 * Stores the time of stream activity. The first touch makes checkTimeout use streamTimeout
	 * instead of the startup timeout.
	 */
	public void touch(long touchTime)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = touchTime;
		}
	}
	
	/**
	 * With the defaults, a first check at time 0 with no touch records 0 as the start time, and a
	 * check at 60001 with still no touch times out. After a touch at 10000, a check after 310000
	 * times out.
	 */
	protected void checkTimeout(long currentTime)
	{
		boolean timeout= false;
		synchronized(timeoutLock)
		{
			if(lastStreamUpdate == -1)
			{
				if(lastStreamStartTime == -1)
				{
					lastStreamStartTime = currentTime;
				}
				else
				if(currentTime - lastStreamStartTime > streamStartupTimeout)
					timeout = true;
			}
			else
			if(currentTime - lastStreamUpdate > streamTimeout)
				timeout = true;
		}
		
		if(timeout)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(23 - 9,""),FileChunk.concat(-5 - -7,""), getContextStr()));
			// Runs outside timeoutLock and removes by the streamName and recorderName given to
			// init, not by the recording name.
			appInstance.getStreams().removeDvrRecorder(streamName,recorderName);
		}
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	/**
	 * Stored and returned as given; this class never assigns it.
	 */
	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}
	
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}	

	public void setRecordAudio(boolean canRecordAudio) 
	{
		this.canRecordAudio = canRecordAudio;
	}
	
	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public void setRecordVideo(boolean canRecordVideo) 
	{
		this.canRecordVideo = canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public void setRecordData(boolean canRecordData) 
	{
		this.canRecordData = canRecordData;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	/**
	 * One queued event. The two-argument constructor leaves packet null and is used for start and
	 * reset events.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		
		public DvrRecorderEventHolder(int eventType,IMediaStream stream,DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		public DvrRecorderEventHolder(int eventType,IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	
	/**
	 * Affects only later createDvrManager calls and the context string; a manager already found is
	 * kept.
	 */
	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}

	public String getRecordingName()
	{
		return recordingStreamName;
	}

	/**
	 * Returns false until a DVR manager has been found.
	 */
	public boolean isRecording()
	{
		if (dvrManager == null)
		{
			return false;
		}
		return dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
		{
			return false;
		}
		return dvrManager.isRecordingPaused();
	}

	/**
	 * The stop, pause and resume methods return true only when a manager exists and its call
	 * returns a store. Both a missing manager and a null store give false.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
		{
			dvrStreamStore = dvrManager.stopRecording();
		}
		return (dvrStreamStore == null) ? false : true;
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
		{
			dvrStreamStore = dvrManager.pauseRecording();
		}
		return (dvrStreamStore == null) ? false : true;
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
		{
			dvrStreamStore = dvrManager.resumeRecording();
		}
		return (dvrStreamStore == null) ? false : true;
	}

	@Override
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
