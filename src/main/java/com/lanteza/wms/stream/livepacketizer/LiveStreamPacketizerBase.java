/*
 * Queues packet, stream-start and stream-reset calls from any thread and replays them one at a
 * time, in arrival order, on a job submitted to the virtual host's handler thread pool, where
 * subclasses do the real packetizing through the three internal methods. runnerLock guards the
 * queue and the isRunning flag, so a new job is submitted only while isRunning is false. init must
 * run first: it merges configuration, applies the timeout and batch-size overrides, and registers
 * for idle ticks. Those ticks drive checkTimeout, which removes the packetizer from the
 * application's streams when touch is not called in time. shutdown clears isActive and unregisters
 * from idle ticks.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Evaluates to 12000 (180000 / 15), in the same units as the tickTime values it is compared
	 * against; the shift on the next line doubles it to 24000 for the wait before the first touch.
	 */
	protected int streamTimeout = 60 * 1000 * 3 / 15;
	protected int streamStartupTimeout = streamTimeout << 1;
	/**
	 * Upper bound on events handled in one run before the job resubmits itself and frees its pool
	 * thread; init may override it.
	 */
	protected int maxEventsPerRun = 20; 
	/**
	 * -1 means touch has not been called yet, which makes checkTimeout apply streamStartupTimeout
	 * instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	/**
	 * Set by the first timeout check that finds no touch, so the startup window starts there and
	 * not at init.
	 */
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, the touch and start times and both timeouts, which the idle thread and
	 * stream threads share.
	 */
	protected Object timeoutLock = new Object();
	
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
		

	public final static int EVENT_PACKET = 0;
	public final static int EVENT_STARTSTREAM = 1;
	public final static int EVENT_RESETSTREAM = 2;
	public final static int MAXEVENTSPERRUN = 20;
	
	/**
	 * Packet is left null for start and reset events, which only need the stream.
	 */
	class PacketizerEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	
	/**
	 * FIFO queue guarded by runnerLock; run takes from index 0 and addPacketizerEvent appends.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True from the moment a job is submitted until that job finds the queue empty or ends its
	 * batch; changed only under runnerLock.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	protected IMediaStream startStream = null;
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance,LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		
		// The application-instance properties are applied second, so they win over the item's own
		// properties on a shared key.
		this.properties.putAll(liveStreamPacketizerItem.getProperties());
		this.properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		// Each override reads a key from the merged properties and keeps the current field value
		// when the key is absent.
		streamTimeout = properties.getPropertyInt(Base64.subSequence("", 116 + 105), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.concat(10 - 9, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.concat(6 + 64, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.subSequence("", 5 * 35), maxEventsPerRun );
		
		// Registration is what makes onIdle, and so timeout checking, run at all.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	
	/**
	 * Drains the queue in batches: each pass handles the event taken on the previous pass, then
	 * under runnerLock either ends the batch, takes the next event, or clears isRunning when the
	 * queue is empty.
	 */
	@Override
	public void run() 
	{
		int eventCount = 0;
		boolean rescheduleJob = false;
		PacketizerEventHolder event = null;
		
		while(true)
		{
			// On the first pass event is still null, so the loop only fetches from the queue.
			if(event !=null)
			{
				try 
				{
					switch(event.eventType)
					{
					case EVENT_PACKET:
						internalHandlePacket(event.stream, event.packet);							
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(event.stream);						
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(event.stream);						
						break;
					}
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.subSequence("", -17 - -50) + e.toString());
				}
				// Events that threw still count toward the batch limit.
				eventCount++;
			}
			
			synchronized(runnerLock)
			{
				// if we hit the end of the allowed events per run then reschedule the handler job
				if(eventCount > maxEventsPerRun)
				{
					// The count is checked after each handled event, so with maxEventsPerRun at 20
					// the batch ends once 21 events are done and the rest stay queued for the new
					// job.
					isRunning = false;
					rescheduleJob = true;
					break;
				}
				
				// if there are additional events get them to process
				if(events.size() > 0)
				{
					event = events.remove(0);
					continue;
				}
				
				// Clearing the flag under the same lock that addPacketizerEvent checks means any
				// later add sees false and submits a new job.
				isRunning = false;
				break;
			}		
		}
		
		// set isRunning to true and add  to the handler thread pool if there are still events to be processed
		if(rescheduleJob)
		{
			synchronized(runnerLock)
			{
				// A concurrent add may already have started a job between the two locked blocks;
				// this check stops a second one from being submitted.
				if(!isRunning)
				{
					isRunning = true;					
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}
	
	/**
	 * Once the queue holds more than this many events, new ones are dropped instead of added, so
	 * the queue can reach 10001.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Counts consecutive drops; the next accepted event resets it to zero.
	 */
	protected int maxEventCountErrors = 0;
	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		boolean eventCountExceeded = false;
		
		synchronized(runnerLock)
		{
			if(events.size() > maxEventCount)
				eventCountExceeded = true;
			else
			{
				events.add(event);
				maxEventCountErrors = 0;
				
				// start the handler job if it is not already running
				if(!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);				
				}
			}
		}
		
		if(eventCountExceeded)
		{
			// Warns on the first drop of a run of drops and on every 500th after it (counts 0,
			// 500, 1000, ...).
			if((maxEventCountErrors % 500) == 0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(Base64.subSequence("", 1539 / 244) + maxEventCountErrors);
			maxEventCountErrors++;
		}
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet) 
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}
	
	public IMediaStream getStartStream()
	{
		return startStream;
	}

	@Override
	public void startStream(IMediaStream stream) 
	{
		// startStream is assigned at once, so getStartStream can return it before
		// internalStartStream has run.
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	@Override
	public void resetStream(IMediaStream stream) 
	{
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	@Override
	public IApplicationInstance getApplicationInstance() 
	{
		return appInstance;
	}

	@Override
	public String getContextStr()
	{
		String ret = streamName==null?"":streamName;
		if(appInstance!=null)
			ret = appInstance.getApplication().getName()+""+appInstance.getName()+"" + streamName;
		return ret;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void onIdle(long tickTime) 
	{
		// The first call always checks; with an interval of 250, ticks at 1000, 1100 and 1250
		// check only at 1000 and 1250.
		if(lastCheckTime == -1 || (tickTime-lastCheckTime)>=checkTimeoutInterval)
		{
			lastCheckTime = tickTime;
			checkTimeout(tickTime);
		}
	}
	
	@Override
	public void shutdown() 
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	@Override
	public boolean isActive() 
	{
		boolean ret = false;
		synchronized(timeoutLock)
		{
			ret =isActive;
		}
		return ret;
	}
	
	@Override
	public void touch(long tickTime)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = tickTime;
		}			
	}
	
	protected void checkTimeout(long tickTime)
	{	
		boolean doTimeout = false;
		
		// Repeaters and repeater edges never time out through this path.
		if(isRepeater)
			return;
		else if(isRepeaterEdge)
			return;
	
		synchronized(timeoutLock)
		{
			// Example: no touch yet, start recorded at tick 5000, startup timeout 24000; the first
			// check after tick 29000 triggers removal.
			if(lastStreamUpdate == -1) 
			{
				// check startup timeout
				if(lastStreamStartTime == -1)
					lastStreamStartTime = tickTime;
				else if( (tickTime-lastStreamStartTime) > streamStartupTimeout)
				{
					doTimeout = true;
				}
			}
			else
			{
				if( (tickTime-lastStreamUpdate) > streamTimeout)
				{
					doTimeout = true;
				}
			}
		}

		// do the timeout
		if(doTimeout)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
	public int getStreamTimeout() {
		int ret = 0;
		synchronized(timeoutLock)
		{
			ret = streamTimeout;
		}
		return ret;
	}

	public void setStreamTimeout(int streamTimeout) 
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	
	public int getStreamStartupTimeout() {
		int ret = 0;
		synchronized(timeoutLock)
		{
			ret = streamStartupTimeout;
		}
		return ret;
	}

	public void setStreamStartupTimeout(int streamStartupTimeout) 
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	/**
	 * Both repeater hooks leave the list unchanged here; subclasses that serve repeaters fill it.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterList, long index)
	{
		// no-op by default
	}
	
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterList, long index)
	{
		// no-op by default
	}

	/**
	 * -1 signals that this base has no repeater sequence.
	 */
	@Override
	public long getRepeaterLastSeqence() 
	{
		return -1;
	}
	

	@Override
	public int getLiveStreamPacketizerId() 
	{
		return id;
	}

	@Override
	public void setLiveStreamPacketizerId(int id) 
	{
		this.id = id;
	}

	@Override
	public boolean isRepeaterEdge() 
	{
		return isRepeaterEdge;
	}

	@Override
	public void setRepeaterEdge(boolean isRepeaterEdge) 
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	@Override
	public boolean isPacketizeAudio() {
		return packetizeAudio;
	}

	@Override
	public void setPacketizeAudio(boolean packetizeAudio) 
	{
		this.packetizeAudio = packetizeAudio;
	}

	@Override
	public boolean isPacketizeVideo() {
		return packetizeVideo;
	}

	@Override
	public void setPacketizeVideo(boolean packetizeVideo) 
	{
		this.packetizeVideo = packetizeVideo;
	}

	@Override
	public boolean isPacketizeData() {
		return packetizeData;
	}

	@Override
	public void setPacketizeData(boolean packetizeData) 
	{
		this.packetizeData = packetizeData;
	}

	@Override
	public int getMaxEventCount() 
	{
		return maxEventCount;
	}

	@Override
	public void setMaxEventCount(int maxEventCount) {
		this.maxEventCount = maxEventCount;
	}

}
