/*
 * Holds the per-connection state of one streaming client and the operations the server runs
 * against it. Incoming byte ranges are queued by addRequestData, which submits a ClientWorker to
 * the vhost thread pool; the worker drains them in arrival order through getNextRequestData.
 * Outgoing calls, pings and status events are queued as ResponseFunction objects on respFunctions.
 * Each play stream is given a triple of AMF response slots in respAMFObjs, located through
 * respAFMIndexes, after five reserved slots. shutdownClientInternal tears the client down in a
 * fixed order: stop the worker, drop media caster subscriptions and the RTP stream, close
 * registered streams, leave shared objects, then detach from the application instance and the
 * network session.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * There is no single lock for the whole object: the worker monitor guards requestData, the
 * playStreams monitor guards slot changes in respAMFObjs and respAFMIndexes, and sendLock,
 * touchLock, immediateIdleLock, fcSubscribeLock, sharedObjects and registeredStreams each guard
 * their own state. Fields without a lock are plain reads and writes.
 */
public class Client implements IClient
{

	/**
	 * Step by which nextConfirmBytesReceived advances, so the thresholds run 625500, 1251000,
	 * 1876500 and so on, starting from the field's initial value.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Fallback returned by getValidationFrequency when neither an application instance nor a vhost
	 * is set; the next three constants play the same role for their matching getters.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	/**
	 * 1024 * 512 = 524288 bytes, the read limit used only when no application instance or vhost
	 * supplies one.
	 */
	public static final int MAXIMUMPENDINGREADBYTES = 1024 * 512;
	public static final int MAXIMUMSETBUFFERTIME = 0;
	/**
	 * Initial value of sendChunkSize, kept until setSendChunkSize replaces it.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;

	private String flashVersion = FileChunk.concat(450 / 147, "");

	/**
	 * Counter handed out by incResponseIndex, which returns the current value and then increments
	 * it, so from 0 the calls yield 0, 1, 2.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;

	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

	/**
	 * sendLock guards sendInProgress, which canSendData and doneSendData use as a non-blocking
	 * claim on sending.
	 */
	private Object sendLock = new Object();
	private boolean sendInProgress = false;

	private IVHost vhost = null;

	private boolean acceptingConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

	private String streamType = FileChunk.concat(53 + 109, "");
	private String ip = FileChunk.concat(10 - 27, "");
	private long connectTime = 0;
	private long pingRoundTripTime = 0;

	/**
	 * Tri-state caches for the capability tests below: 0 means not yet computed, 1 means true and
	 * -1 means false, so the version string is parsed only on the first call that reaches a
	 * definite answer.
	 */
	private int h264CapableCache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0; // Flash Media Live Encoder
	private int liveRepeaterCache = 0;

	private int handshake;

	private int debugDumpData = 0;

	/**
	 * Bytes held over between reads, copied in by setLeftOverData. leftOverMissing is the count
	 * the caller passed alongside and goes back to 0 on clear. isLeftOverData only tests for a
	 * non-null array, so a zero-length copy still counts as held data.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	/**
	 * The constructor pads this list with five nulls so positions 0 to 4 exist before any request
	 * object is stored.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();

	/**
	 * 0x80 is 128 bytes, the receive chunk size until setReceiveChunkSize changes it.
	 */
	private int receiveChunkSize = 0x80;
	private int sendChunkSize = SMALLCHUNKSIZE;
	/**
	 * Keyed by Integer index; setPartialFunctions merges into this map rather than replacing it,
	 * and clearPartialFunctions empties it.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();

	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Layout: positions 0 to 4 are reserved, and 3 and 4 hold AMFObj instances from the
	 * constructor. From 5 on, each play stream owns three consecutive entries: data at the base
	 * index, audio at base + 1 and video at base + 2. Freed triples stay in the list as nulls and
	 * are reused.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a play stream to the base index of its triple in respAMFObjs; a missing entry makes
	 * getRespAFMIndex return -1.
	 */
	private Map<IMediaStream, Integer> respAFMIndexes = new HashMap<IMediaStream, Integer>();
	/**
	 * Kept in step with objectEncoding by setObjectEncoding along with every non-null response
	 * slot.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0);

	private byte lastHandshakeByte = 0;

	/**
	 * Running totals for the connection. The two snapshots below are separate baselines for
	 * addIOPerformance and addIOPerformance2, so two consumers can each take readings without
	 * disturbing the other.
	 */
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter lastIOPerformance2 = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Byte threshold advanced by incrementNextConfirmBytesReceived in steps of
	 * CONFIRM_BYTESRECEIVED.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private IApplicationInstance appInstance = null;
	private long touchTime = 0; // last time the client was touched
	private Object touchLock = new Object();
	private boolean connected = false;

	/**
	 * Pending incoming byte ranges in arrival order; every access in this class happens while
	 * holding the worker monitor.
	 */
	private List<RequestData> requestData = null;
	private ClientWorker worker = null;

	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();

	private int lastStreamId = 0;

	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();

	/**
	 * Shared objects this client belongs to, without duplicates; removeClientFromSharedObjects
	 * walks them on shutdown.
	 */
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();

	/**
	 * Streams closed by removeOpenStreams during shutdown, whether or not they are also in
	 * playStreams or publishStreams.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private FastPlaySettings fastPlaySettings = null;

	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;

	private ConnectionHolder connectionHolder = new ConnectionHolder(this);

	private ElapsedTimer elapsedTime = new ElapsedTimer();
	private int bufferTime = 0;

	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = RtmpSessionInfo.PROTOCOL_RTMP;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null; // host and port the connection came in on

	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();

	private IoSession ioSession = null;
	private int idleFrequency = 500;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";

	private String streamReadAccess = "";
	private String streamWriteAccess = "";

	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	private ClientWriteListener writeListener = new ClientWriteListener(this);

	private long timebase = 0;
	private int waitingForIOCount = 0;
	private String repeaterOriginUrl = null;

	private int objectEncoding = 0; // AMF0 is the default
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	/**
	 * Starts at -1 and changes only through setLastPingWriteId.
	 */
	private long lastPingWriteId = -1L;

	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;

	private Object fcSubscribeLock = new Object();
	/**
	 * Created lazily under fcSubscribeLock by the first successful fcSubscribe; keyed by stream
	 * name after any media caster name mapping.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;

	/**
	 * Handed out by getStreamCache as the live map; this class neither fills nor clears it.
	 */
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();

	private boolean validateFMLEConnections = false;

	private long lastReqChunkCounter = 0L;

	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending; requestRTMPTSequence starts at 1.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1L;

	/**
	 * Sets up the worker and the request queue before anything can call addRequestData, and
	 * records connectTime, which ping and checkPingTimeout use as their time base.
	 */
	public Client(IVHost vhost, int clientId)
	{
		this.vhost = vhost;
		this.clientId = clientId;

		requestData = new ArrayList<RequestData>();
		worker = new ClientWorker(vhost, this);

		connectTime = System.currentTimeMillis();

		idleFrequency = vhost.getClientIdleFrequency();

		connectionHolder.setConnectionType(0);

		// Reserve the first five request and response slots.
		for (int i = 0; i <= 4; i++)
		{
			this.respAMFObjs.add(null);
			this.reqAMFObjs.add(null);
		}

		// Slots 0 to 2 stay null. Slots 3 and 4 are built with objectEncoding still 0, and
		// setObjectEncoding updates them later.
		this.respAMFObjs.set(3, new AMFObj(3, this.objectEncoding));

		this.respAMFObjs.set(4, new AMFObj(4, this.objectEncoding));
	}

	/**
	 * Moves the client to another vhost, refreshing only the idle frequency taken from it; the
	 * worker keeps the vhost it was built with.
	 */
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;

		idleFrequency = vhost.getClientIdleFrequency();
	}

	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		// The cast requires the ApplicationInstance implementation; any other IApplicationInstance
		// throws ClassCastException here after the field is already set.
		ApplicationInstance _appInstance = (ApplicationInstance) appInstance;
		_appInstance.initClient(this);
	}

	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Stops request processing before shutdown continues. A worker that is not running is left
	 * alone. One flagged as running with no thread attached just has its flag cleared. Otherwise
	 * the caller polls every 100 ms, and if the worker is still running after more than 100 polls
	 * (about 10 seconds) it logs the thread's stack and interrupts it.
	 */
	private final void stopWorker()
	{
		if (worker == null)
			return;

		boolean workerRunning = false;
		Thread runThread = null;
		// The running flag and thread are read together under the same monitor that addRequestData
		// uses to set the flag, so they cannot change in between.
		synchronized (worker)
		{
			workerRunning = worker.isRunning();
			runThread = worker.getThread();
			if (workerRunning && runThread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.subSequence("", 1138 / 226) + getClientId());
				worker.setRunning(false);
				return;
			}
		}

		// The flag is polled outside the lock so the worker, which takes the same monitor in
		// getNextRequestData, is not blocked while this thread waits.
		int loopCount = 0;
		while (worker.isRunning())
		{
			try
			{
				Thread.currentThread().sleep(100);
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.concat(61 * 51, "") + e.toString());
			}

			loopCount++;
			// loopCount passes 100 after the 101st sleep, so the wait is about 10.1 seconds before
			// the method gives up, interrupting the thread if one exists, and returns either way.
			if (loopCount > 100)
			{
				runThread = worker.getThread();
				if (runThread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.subSequence("", 739 / 132) + getClientId());

					// The stack trace is logged one frame per line before the interrupt so the
					// blocking point is recorded.
					StackTraceElement stackArray[] = runThread.getStackTrace();
					if (stackArray != null)
					{
						for (int i = 0; i < stackArray.length; i++)
							WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.concat(1357 / 239, "") + stackArray[i].getClassName() + "" + stackArray[i].getMethodName() + Base64.subSequence("", 83 + 120) + stackArray[i].getLineNumber());
					}
					try
					{
						runThread.interrupt();
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence("", -22 - -2) + e.toString());
					}
				} else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.subSequence("", 21 * 33) + getClientId());
				}
				break;
			}
		}
	}

	@NoMBean
	public int getRequestDataSize()
	{
		int size = 0;
		// Uses the worker monitor because that is the lock addRequestData and getNextRequestData
		// hold when they change requestData.
		synchronized (worker)
		{
			size = requestData.size();
		}
		return size;
	}

	@NoMBean
	public void addRequestData(ByteBuffer b, int position, int size, List pendingList)
	{
		synchronized (worker)
		{
			requestData.add(new RequestData(b, position, size, pendingList));
			// The flag is set before submitting and inside the lock, so a second call that arrives
			// before the worker starts sees it running and does not submit a second worker for the
			// same client.
			if (!worker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();
				worker.setRunning(true);
				threadPool.execute(worker);
			}
		}
	}

	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData r = null;
		synchronized (worker)
		{
			// Takes the oldest entry so data is handled in arrival order; returns null when the
			// queue is empty, which a caller can use as its stop signal.
			if (requestData.size() > 0)
				r = requestData.remove(0);
		}

		return r;
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		// Returns the base index of the stream's slot triple, or -1 when the stream has no triple,
		// for example after removePlayStreams.
		int idx = -1;

		try
		{
			Integer iidx = respAFMIndexes.get(stream);
			if (iidx != null)
				idx = iidx.intValue();
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.concat(10 - -34, "") + e.toString());
		}

		return idx;
	}

	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj aobj = null;
		try
		{
			// Audio sits at base + 1; for a stream whose base is 5, that is index 5 + 1 = 6.
			// Returns null when the stream has no slot.
			int idx = getRespAFMIndex(stream);
			if (idx >= 0)
				aobj = respAMFObjs.get(idx + 1);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence("", 27 + 58) + e.toString());
		}

		return aobj;
	}

	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj aobj = null;
		try
		{
			// Video sits at base + 2, so base 5 gives index 7.
			int idx = getRespAFMIndex(stream);
			if (idx >= 0)
				aobj = respAMFObjs.get(idx + 2);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence("", 7 - 62) + e.toString());
		}

		return aobj;
	}

	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj aobj = null;
		try
		{
			// Data sits at the base index itself, so base 5 gives index 5.
			int idx = getRespAFMIndex(stream);
			if (idx >= 0)
				aobj = respAMFObjs.get(idx + 0);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.concat(552 / 86, "") + e.toString());
		}

		return aobj;
	}

	public String getFlashVer()
	{
		return this.flashVersion;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVersion = flashVer;
	}

	@NoMBean
	public int getHandshake()
	{
		return this.handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return this.respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	/**
	 * @return the lastHandshakeByte
	 */
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	@NoMBean
	public int incResponseIndex()
	{
		int idx = responseIndex;
		responseIndex++;
		return idx;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		// Snapshots the running totals and hands both this snapshot and the one saved by the
		// previous call to perf.addDifference, then keeps the new snapshot as the next baseline.
		// On the first call the previous baseline is null.
		IOPerformanceCounter tperf = this.totalIOPerformance.clone();
		perf.addDifference(tperf, lastIOPerformance);
		lastIOPerformance = tperf;

		return this.totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter perf)
	{
		// Same as addIOPerformance but with its own baseline, so readings taken here do not shift
		// the other method's baseline.
		IOPerformanceCounter tperf = this.totalIOPerformance.clone();
		perf.addDifference(tperf, lastIOPerformance2);
		lastIOPerformance2 = tperf;

		return this.totalIOPerformance;
	}

	public long getTotalInBytes()
	{
		return this.totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return this.totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return this.mediaIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long len)
	{
		return this.totalIOPerformance.incrementMessagesIn(len);
	}

	@NoMBean
	public long incrementTotalOutBytes(long len)
	{
		return this.totalIOPerformance.incrementMessagesOut(len);
	}

	@NoMBean
	public long incrementMediaOutBytes(long len, long cnt)
	{
		return this.mediaIOPerformance.incrementMessagesOut(len, cnt);
	}

	@NoMBean
	public long incrementMediaLossBytes(long len, long cnt)
	{
		return this.mediaIOPerformance.incrementMessagesLoss(len, cnt);
	}

	@NoMBean
	public long incrementTotalLossBytes(long len, long cnt)
	{
		return this.totalIOPerformance.incrementMessagesLoss(len, cnt);
	}

	@NoMBean
	public long incrementMediaInBytes(long len)
	{
		return this.mediaIOPerformance.incrementMessagesIn(len);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return this.nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		// Example: from 625500 one call returns 1251000 and the next returns 1876500.
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	@NoMBean
	public IApplication getApplication()
	{
		// Dereferences appInstance directly, so it needs init or setAppInstance to have run first.
		return this.appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Gives a stream a triple of response slots. The search looks at each triple's base index from
	 * 5 in steps of 3 for a null entry to reuse, and otherwise appends three entries. Example:
	 * with the initial size of 5 the loop does not run, counter stays 5, and indices 5 to 7 are
	 * appended and filled. A second stream then tests index 5, moves to 8, which is past size - 3,
	 * and gets 8 to 10. Callers hold the playStreams monitor.
	 */
	private final void addStreamResponseSlot(IMediaStream stream)
	{
		// A stream that already has a triple keeps it, so adding it twice does not allocate a
		// second triple.
		if (this.respAFMIndexes.containsKey(stream))
			return;

		boolean found = false;
		int counter = 0;
		// Because the list grows in threes from 5, a search that finds nothing leaves counter
		// equal to the current size, which is exactly where the three appended entries land.
		for (counter = 5; counter <= this.respAMFObjs.size() - 3; counter += 3)
		{
			if (this.respAMFObjs.get(counter) == null)
			{
				found = true;
				break;
			}
		}

		if (!found)
		{
			this.respAMFObjs.add(null);
			this.respAMFObjs.add(null);
			this.respAMFObjs.add(null);
		}

		this.respAFMIndexes.put(stream, new Integer(counter));
		// New slots take the current objectEncoding, so streams added after setObjectEncoding
		// start with the right encoding.
		this.respAMFObjs.set(counter, new AMFObj(counter, objectEncoding));
		this.respAMFObjs.set(counter + 1, new AMFObj(counter + 1, objectEncoding));
		this.respAMFObjs.set(counter + 2, new AMFObj(counter + 2, objectEncoding));
	}

	/**
	 * Nulls the triple rather than removing it, so the list keeps its length, the base indices of
	 * other streams stay valid, and addStreamResponseSlot can reuse the gap.
	 */
	private final void removeStreamResponseSlot(IMediaStream stream)
	{
		try
		{
			int idx = getRespAFMIndex(stream);
			if (idx >= 0)
			{
				this.respAMFObjs.set(idx, null);
				this.respAMFObjs.set(idx + 1, null);
				this.respAMFObjs.set(idx + 2, null);
			}

			this.respAFMIndexes.remove(stream);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence("", 29 - -30) + e.toString());
		}
	}

	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		// The add to playStreams and the slot allocation happen under one lock, so getPlayResponse
		// never sees a play stream without its slots.
		synchronized (this.playStreams)
		{
			this.playStreams.add(stream);
			addStreamResponseSlot(stream);
		}
	}

	@NoMBean
	public void getStreamSendDirectMessages()
	{
		// Each entry is cast to MediaStream, so only that implementation can be in publishStreams
		// when this runs; the loop holds the list lock for every call.
		synchronized (publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				for (IMediaStream stream : publishStreams)
				{
					((MediaStream) stream).processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * Asks every play stream's player to play and queues a stream response for each one whose
	 * play() returned true. Streams without a player are skipped. The whole pass holds the
	 * playStreams lock.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int streamid = 0;
		synchronized (playStreams)
		{
			if (playStreams.size() > 0)
			{
				for (IMediaStream stream : playStreams)
				{
					IMediaStreamPlay sp = stream.getPlayer();
					boolean playResult = false;
					if (sp != null)
						playResult = sp.play();
					if (playResult)
						respStreams.addStreamResponse(stream);
				}
			}
		}

		return streamid;
	}

	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized (this.playStreams)
			{
				// Removes by index so the first occurrence goes. The slot triple is released even
				// if the stream was not in the list.
				int idx = this.playStreams.indexOf(stream);
				if (idx >= 0)
					this.playStreams.remove(idx);

				removeStreamResponseSlot(stream);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.concat(39 * 55, "") + e.toString());
		}
	}

	@NoMBean
	public List getPlayStreams()
	{
		return this.playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		synchronized (this.publishStreams)
		{
			this.publishStreams.add(stream);
		}
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			synchronized (this.publishStreams)
			{
				// Publish streams have no response slots, so only the list changes.
				this.publishStreams.remove(stream);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.concat(1218 / 177, "") + e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return this.publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return this.respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return this.partialFunctions;
	}

	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		// Adds or overwrites entries from the given map; keys it lacks keep their current
		// functions.
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer index, RequestFunction function)
	{
		this.partialFunctions.put(index, function);
	}

	/**
	 * Shuts the RTP stream down while holding its stream lock, so other holders of that lock do
	 * not see a half-closed stream, and only then clears the reference. Does nothing when no RTP
	 * stream is set.
	 */
	private final void releaseRTPStream()
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			synchronized (stream.getStreamLock())
			{
				stream.shutdown(new RTPRequestStatus());
			}

			setRTPStream(null);
		}
	}

	/**
	 * Each step relies on the previous one: stopping the worker first ensures no request is
	 * processed while streams and subscriptions are removed. The application instance is told only
	 * after streams and shared objects are gone. The response queue and the session's write
	 * listeners are cleared last.
	 */
	public void shutdownClientInternal()
	{
		stopWorker();

		// Releases every media caster item acquired by fcSubscribe so those streams are not held
		// for a client that is leaving.
		this.fcUnSubscribeAll();

		this.releaseRTPStream();

		// Closes each registered stream and removes it from the application instance's stream map.
		this.removeOpenStreams();

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.concat(5 * 47, ""), "", 200, this.getClientId() + "");

		this.removeClientFromSharedObjects();

		// Skipped when init or setAppInstance never ran, which would be the case for a client that
		// failed before joining an application.
		if (this.appInstance != null)
			this.appInstance.shutdownClient(this);

		this.connected = false;

		// clear the response functions
		this.respFunctions.clear();

		// Clears the listeners registered on the Apache MINA session before the reference is
		// dropped; later calls such as doIdle and checkPingTimeout see a null session and do
		// nothing.
		if (ioSession != null)
			WriteListenerFilter.clearWriteListeners(ioSession);
		ioSession = null;
	}

	/**
	 * Queue an empty response message for this client.
	 */
	public void shutdownClient()
	{
		// Only adds a message with a zero-length body to respFunctions; it does not close streams
		// or the session itself.
		byte eosBytes[] = new byte[] {};
		ResponseFunction eosMessage = new ResponseFunction(this);
		eosMessage.addBytes(eosBytes);
		this.getRespFunctions().add(eosMessage);
	}

	// Record the time of the last activity on this client.
	@NoMBean
	public void touch()
	{
		// The lock makes the 64-bit write atomic, since Java does not guarantee that for a plain
		// long field shared between threads.
		synchronized (touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}

	// Get the last time this client was touched.
	@NoMBean
	public long getTouch()
	{
		long tt = 0;
		synchronized (touchLock)
		{
			tt = touchTime;
		}
		return tt;
	}

	@NoMBean
	public void setIsConnected(boolean isConnected)
	{
		this.connected = isConnected;
	}

	public boolean isConnected()
	{
		return this.connected;
	}

	/**
	 * Releases the claim taken by canSendData. A caller that got true must call this, or every
	 * later canSendData returns false.
	 */
	public void doneSendData()
	{
		synchronized (sendLock)
		{
			sendInProgress = false;
		}
	}

	/**
	 * Non-blocking claim: the first caller gets true and sets the flag; others get false until
	 * doneSendData, so only one thread sends at a time without anyone waiting.
	 */
	public boolean canSendData()
	{
		boolean canSend = false;
		synchronized (sendLock)
		{
			if (!sendInProgress)
			{
				sendInProgress = true;
				canSend = true;
			}
		}
		return canSend;
	}

	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte[] buffer, int offset, int len)
	{
		setLeftOverData(buffer, offset, len, 0);
	}

	@NoMBean
	public void setLeftOverData(byte[] buffer, int offset, int len, int missing)
	{
		// Copies len bytes so the caller can reuse its buffer. A negative len throws
		// NegativeArraySizeException, and a range past the end of buffer throws from
		// System.arraycopy.
		leftOverData = new byte[len];
		leftOverMissing = missing;
		System.arraycopy(buffer, offset, leftOverData, 0, len);
	}

	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
	}

	@NoMBean
	public boolean isLeftOverData()
	{
		return leftOverData != null;
	}

	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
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
		return acceptingConnection;
	}

	@NoMBean
	public void setAcceptConnection(boolean setAcceptingConnection)
	{
		// Sets only the flag; the message objects from earlier accept or reject calls stay as they
		// were.
		this.acceptingConnection = setAcceptingConnection;
	}

	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData) null);
	}

	@NoMBean
	public void acceptConnection(String message)
	{
		acceptConnection(new AMFDataItem(message));
	}

	/**
	 * Replaces the stored object even with null, unlike rejectConnection, which keeps the old one
	 * when given null.
	 */
	@NoMBean
	public void acceptConnection(AMFData acceptConnectionObj)
	{
		this.acceptingConnection = true;
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public void rejectConnection()
	{
		rejectConnection((String) null, (AMFData) null);
	}

	@NoMBean
	public void rejectConnection(String message)
	{
		rejectConnection((String) null, new AMFDataItem(message));
	}

	@NoMBean
	public void rejectConnection(AMFData rejectConnectionObj)
	{
		rejectConnection((String) null, rejectConnectionObj);
	}

	@NoMBean
	public void rejectConnection(String description, String message)
	{
		rejectConnection(description, new AMFDataItem(message));
	}

	/**
	 * A null object or description leaves the previous value in place, so a later plain
	 * rejectConnection() keeps the details from an earlier, more specific call.
	 */
	@NoMBean
	public void rejectConnection(String description, AMFData rejectConnectionObj)
	{
		this.acceptingConnection = false;
		if (rejectConnectionObj != null)
			this.acceptConnectionObj = rejectConnectionObj;
		if (description != null)
			this.acceptConnectionDescription = description;
	}

	@NoMBean
	public void redirectConnection(String url)
	{
		redirectConnection(url, (String) null, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String url, String description)
	{
		redirectConnection(url, description, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String url, String description, String message)
	{
		redirectConnection(url, description, new AMFDataItem(message));
	}

	/**
	 * Marks the connection as not accepted and records the target in acceptConnectionExObj under
	 * two keys, the URL and the number 302 (the HTTP status code for a redirect). It also sets the
	 * redirect flag that isAcceptConnectionExIsRedirect reports.
	 */
	@NoMBean
	public void redirectConnection(String url, String description, AMFData codeObj)
	{
		this.acceptingConnection = false;
		if (codeObj != null)
			this.acceptConnectionObj = codeObj;
		if (description != null)
			this.acceptConnectionDescription = description;
		// An existing object is reused, so attributes put there earlier survive and the two keys
		// written below overwrite any earlier values.
		if (this.acceptConnectionExObj == null)
			this.acceptConnectionExObj = new AMFDataObj();

		this.acceptConnectionExObj.put(FileChunk.concat(53 - -60, ""), new AMFDataItem(url));
		this.acceptConnectionExObj.put(Base64.subSequence("", 39 * 53), new AMFDataItem(302));
		this.acceptConnectionExIsRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}

	@NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	/**
	 * call the specified function on the connected client's flash player client
	 */
	@NoMBean
	public void call(String functionName, IModuleCallResult callResult, Object... params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);
		callInternal(functionName, callResult, amfParams);
	}

	/**
	 * call the specified function on the connected client's flash player client
	 */
	public void call(String functionName)
	{
		callInternal(functionName, null, (AMFData[]) null);
	}

	/**
	 * call the specified function on the connected client's flash player client
	 */
	@NoMBean
	public void callInternal(String functionName, IModuleCallResult callResult, AMFData[] params)
	{
		// A result id of 0 is sent when no callback is given. Otherwise callResults hands out the
		// id that links the client's reply back to callResult.
		double resultId = 0;
		if (callResult != null)
			resultId = callResults.add(callResult);

		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage(functionName, resultId);
		// The number 4 matches the response slot the constructor fills at index 4 of respAMFObjs.
		function.setRetAMFNumber(4);
		function.setSrc(0);
		function.setTimecode(0L);

		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				function.addBody(params[i]);
		}

		this.getRespFunctions().add(function);
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Closes a stream once: null streams, streams with no stream map and streams already closed
	 * are ignored. The isOpen check and close run under the stream's monitor, so two threads
	 * closing the same stream do not both run the rest of the method.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;

		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
			return;

		synchronized (stream)
		{
			if (!stream.isOpen())
				return;

			stream.close();
			if (stream.isPlay())
			{
				// Remove the play stream from the application instance.
				IApplicationInstance appInstance = this.getAppInstance();
				if (appInstance != null)
					appInstance.removePlayStreamByName(stream);
			} else
			{
				Object clientListener = null;
				double clientId = getClientId();

				ResponseFunctions functions = getRespFunctions();
				// Each stop message is queued to the publishing client in its data slot with an
				// object that carries the client id. The flag is cleared afterwards, so a second
				// close does not repeat the message.
				if (stream.isSendRecordStopLogEvent())
				{
					// update listeners that recording has stopped
					ResponseFunction function = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					function.createDefaultMessage(FileChunk.concat(15 + 9, ""), 0.0);
					function.setSrc(stream.getSrc());
					AMFDataObj statusObj = new AMFDataObj();
					statusObj.put(FileChunk.concat(613 / 146, ""), new AMFDataItem(Base64.subSequence("", 45 * 13)));
					statusObj.put(Base64.subSequence("", -47 - 52), new AMFDataItem(Base64.subSequence("", -61 - 55)));
					statusObj.put(Base64.subSequence("", 62 + 46), new AMFDataItem(FileChunk.concat(63 * 19, "") + stream.getName() + ""));
					statusObj.put(FileChunk.concat(35 + 41, ""), new AMFDataItem(clientId));
					function.addBody(statusObj);
					functions.add(function);
					stream.setSendRecordStopLogEvent(false);
				}

				if (stream.isSendPublishStopLogEvent())
				{
					// update listeners that publishing has stopped
					ResponseFunction function = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					function.createDefaultMessage(FileChunk.concat(-51 - -62, ""), 0.0);
					function.setSrc(stream.getSrc());
					AMFDataObj statusObj = new AMFDataObj();
					statusObj.put(Base64.subSequence("", 788 / 156), new AMFDataItem(Base64.subSequence("", 27 - 9)));
					statusObj.put(Base64.subSequence("", 125 - 83), new AMFDataItem(Base64.subSequence("", 1085 / 189)));
					statusObj.put(Base64.subSequence("", 59 - 49), new AMFDataItem(stream.getName() + Base64.subSequence("", 146 / 35)));
					statusObj.put(FileChunk.concat(-16 - -60, ""), new AMFDataItem(clientId));
					function.addBody(statusObj);
					functions.add(function);

					// Play clients of this stream are told about the unpublish before the publish
					// state is cleared below.
					streams.notifyPlayUnpublish(stream);
					stream.setSendPublishStopLogEvent(false);
				}

				// Runs for every publish stream on close, whether or not a stop message was sent.
				stream.publish();
				stream.stopPublishing();
			}

			if (stream.isPlay())
			{
				// The flag makes the stop log entry, stop notification and play-stop message
				// happen once per play.
				if (stream.isSendPlayStopLogEvent())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 17 * 41), "", 200, stream.getName());
					stream.setSendPlayStopLogEvent(false);
					stream.notifyActionStop();
					stream.sendPlayStop(0, stream.getName());
				}
			} else
			{
				// The name is cleared from the stream map before the unpublish notice, and a
				// second log entry is written only when the stream was recording.
				streams.clearStreamName(stream.getName(), stream);
				if (stream.isRecord())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 43 - 20), "", 200, stream.getName());
				}
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.concat(445 / 75, ""), "", 200, stream.getName());

				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
			}
		}
	}

	/**
	 * Closes and unmaps every registered stream. Work happens on a copy, so closing runs outside
	 * the registeredStreams lock and the loop is not disturbed if registerStream or
	 * unregisterStream is called meanwhile.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		// Work on a copy of the registered streams.
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		synchronized (registeredStreams)
		{
			streamList.addAll(registeredStreams);
		}

		for (IMediaStream stream : streamList)
		{
			if (stream == null)
				continue;

			closeOpenStream(stream);

			// Closing alone leaves the stream in the application's stream map, so it is removed by
			// its source id here when an application instance is set.
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}

	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		// A contains check keeps each shared object at most once.
		synchronized (sharedObjects)
		{
			if (!sharedObjects.contains(so))
				sharedObjects.add(so);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}

	private final void removeClientFromSharedObjects()
	{
		// A copy is taken for the same reason as in removeOpenStreams: removeClient runs outside
		// the sharedObjects lock.
		List<ISharedObject> objList = new ArrayList<ISharedObject>();
		synchronized (sharedObjects)
		{
			objList.addAll(sharedObjects);
		}

		for (ISharedObject obj : objList)
		{
			obj.removeClient(this);
		}
	}

	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized (sharedObjects)
		{
			// Every entry is cast to SharedObject, so registering another ISharedObject
			// implementation would make this loop throw ClassCastException; the lock is held for
			// all the update calls.
			for (SharedObject so : (List<SharedObject>) (List) sharedObjects)
			{
				so.getClientUpdates(this);
			}
		}
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ipStr)
	{
		this.ip = ipStr;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return this.fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings parmSettings)
	{
		this.fastPlaySettings = parmSettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// Converts elapsed milliseconds to seconds, for example 2500 ms becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 51 * 59), new Double(elapsedTime.getTime() / 1000D));
	}

	/**
	 * Removes the global log values so that values from this client do not linger; the keys here
	 * correspond to those set by updateLoggingValues and updateLoggingDuration.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(98 + 74, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(39 * 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(315 / 97, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -17 - -43));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 37 * 35));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 3 * 37));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 57 * 45));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 25 + 126));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 9 - 47));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(-60 + 88, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 7 * 15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 13 * 37));
	}

	@NoMBean
	public void updateLoggingValues()
	{
		// Application values are set only when an application instance exists; the values below
		// are set for every client.
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 29 - -47), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(506 / 79, ""), appInstance.getName());
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 33 + 5), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(51 * 43, ""), getIp());
		// The value depends on whether the protocol is RTMPT. Within each branch, SSL takes
		// precedence over encryption, which takes precedence over plain.
		if (this.protocol == RtmpSessionInfo.PROTOCOL_RTMPT)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(-47 - -13, ""), (ssl ? Base64.subSequence("", 179 / 59) : (encrypted ? Base64.subSequence("", 55 + 89) : FileChunk.concat(3 * 3, ""))));
		else
			WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(58 - -62, ""), (ssl ? FileChunk.concat(-1 - 34, "") : (encrypted ? Base64.subSequence("", 31 * 41) : FileChunk.concat(-38 - 9, ""))));

		// The page value logged is the URI plus the query string, joined only when the query is
		// not empty; for example a query of length 0 leaves the URI alone.
		String pageUrl = getUri();
		String query = getQueryStr();
		if (query.length() > 0)
			pageUrl += "" + query;

		String referrer = getReferrer();
		// A null referrer is logged as an empty string.
		if (referrer == null)
			referrer = "";
		referrer.replace("", FileChunk.concat(-1 - -35, ""));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(-39 - -11, ""), pageUrl);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -58 - -44), getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(55 - 16, ""), query);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(774 / 124, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(106 + 106, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 25 + 15), new Integer(getClientId()));
		// Server address and port are logged as null when the connection's host and port were
		// never set.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(59 - 3, ""), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 420 / 94), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(9 - -10, ""), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 65 + 54), new Long(totalIOPerformance.getMessagesInBytes()));
	}

	@NoMBean
	public void setThreadContext()
	{
		// Only VHostWorkerThread carries a client, so calls on other threads do nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setClient(this);
	}

	/**
	 * Queues an empty-body message and records the ping in pingResults under an id derived from
	 * milliseconds since connectTime. The id is returned so handlePingResult can match the reply,
	 * and checkPingTimeout uses the same time base.
	 */
	@NoMBean
	public int ping(IModulePingResult result)
	{
		// Create a local id for this ping.
		long pingTime = System.currentTimeMillis() - connectTime;
		// Keeps the low 32 bits of the time and casts them to int, so 5000 ms gives id 5000, while
		// times from 2147483648 ms on wrap to negative ids.
		int pingId = (int) (pingTime % 4294967296L & 0xffffffffL);

		// Ensure we get a unique ID.
		while (pingResults.exists(pingId))
		{
			// On a clash the time is moved forward 1 ms and the id recomputed, so two pings in the
			// same millisecond get ids 5000 and 5001; the stored time moves with it.
			pingTime += 1;
			pingId = (int) (pingTime % 4294967296L & 0xffffffffL);
		}

		// Create a response message and add it to the list to be processed.
		// The message has no body.
		byte msgBytes[] = new byte[] {};
		ResponseFunction pingMessage = new ResponseFunction(this);
		pingMessage.addBytes(msgBytes);
		this.getRespFunctions().add(pingMessage);

		// The message is queued before the ping is recorded, but both happen before the id is
		// returned to the caller.
		pingResults.add(pingTime, pingId, result);

		return pingId;
	}

	@NoMBean
	public void handlePingResult(int pingId, boolean valid)
	{
		pingResults.handleResult(this, pingId, valid);
	}

	/**
	 * A timeout is checked only when the session has no bytes waiting to be written, so a reply
	 * delayed behind queued output is not treated as lost. With no session the count is 0 and the
	 * check still runs.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long waitingQueue = ioSession == null ? 0 : WriteListenerFilter.getMessageBytesWaiting(ioSession);
		if (waitingQueue == 0)
		{
			// Uses milliseconds since connectTime, the same base ping used when storing the send
			// time.
			long currentTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, currentTime);
		}
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidationTime)
	{
		this.lastValidateTime = lastValidationTime;
	}

	public boolean isValidatingConnection()
	{
		return this.validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	/**
	 * Setting the flag to true also runs doIdle at once, so the idle handling sees the shutdown
	 * request without waiting for the next idle cycle.
	 */
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;

		if (shutdownClient)
			doIdle();
	}

	public long getConnectTime()
	{
		return connectTime;
	}

	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int resultIndex)
	{
		callResults.setResultIndex(resultIndex);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public File getStreamFile(String filePrefix)
	{
		// Uses a fixed default extension; the overload below does the work.
		return getStreamFile(filePrefix, FileChunk.concat(-18 - -38, ""), false);
	}

	public File getStreamFile(String filePrefix, String extension)
	{
		return getStreamFile(filePrefix, extension, false);
	}

	/**
	 * Builds a file path under the application's stream storage path and returns null when the
	 * result would resolve outside that folder. With createFolderFlag set and a prefix that splits
	 * into more than one part, it first creates each missing parent folder in turn. getAppInstance
	 * must be set, as it is dereferenced.
	 */
	public File getStreamFile(String filePrefix, String extension, boolean createFolderFlag)
	{
		filePrefix = filePrefix.replace("", "");
		String fileParts[] = filePrefix.split(Base64.subSequence("", 41 * 45));
		File storageFolder = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
		// The last part is the file itself, so only the parts before it are treated as folders.
		if (createFolderFlag && fileParts.length > 1)
		{
			String currentPath = getAppInstance().getStreamStoragePath();
			for (int i = 0; i < fileParts.length - 1; i++)
			{
				currentPath = currentPath + File.separatorChar + fileParts[i];
				File testPath = new File(currentPath);
				// Folder creation stops at the first path that resolves outside storage, so no
				// folder is created there even if later parts would lead back inside.
				if (!isInsideFolder(storageFolder, testPath))
					break;
				if (testPath.exists() == false)
				{
					try
					{
						// mkdir failures are ignored; the final containment check below still
						// decides the result.
						testPath.mkdir();
					} catch (Exception e)
					{}
				}
			}
		}
		String currentPath = getAppInstance().getStreamStoragePath() + File.separatorChar + filePrefix + "" + extension;
		File streamFile = new File(currentPath);
		// The final check covers the full path, so a prefix that climbs out of storage gives null
		// even when no folders were requested.
		if (!isInsideFolder(storageFolder, streamFile))
			return null;
		return streamFile;
	}

	/**
	 * Compares canonical paths with a trailing separator on the folder, so for a folder
	 * /data/streams the file /data/streams2/a is rejected while /data/streams/a passes. If a
	 * canonical path cannot be resolved, the answer is false.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator))
				folderPath += File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	@NoMBean
	public AMFObj getResponseAMFObj(int messageType)
	{
		// Indexes respAMFObjs directly, so a type beyond the current list size throws
		// IndexOutOfBoundsException, and reserved or freed positions return null.
		return respAMFObjs.get(messageType);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort hostPort)
	{
		this.serverHostPort = hostPort;
	}

	/**
	 * True if either flag is set.
	 */
	public boolean isSecure()
	{
		return ssl || encrypted;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		synchronized (immediateIdleLock)
		{
			return immediateIdle;
		}
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized (immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}

	/**
	 * Reads and clears the flag in one locked step, so only one caller sees a given true.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		synchronized (immediateIdleLock)
		{
			boolean val = immediateIdle;
			immediateIdle = false;
			return val;
		}
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Runs the idle processing for the session now rather than waiting for the timer. If a handler
	 * is in progress for this session, a null message is queued for it instead of firing the idle
	 * event directly. The idle count is raised either way, and the client is touched before and
	 * after.
	 */
	@NoMBean
	public void doIdle()
	{
		// A local copy is used because another thread can null the field, as
		// shutdownClientInternal does, between the check and the calls.
		IoSession ioSession = this.ioSession;
		if (ioSession != null)
		{
			touch();
			boolean modulesStarted = true;
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.subSequence("", 191 / 57));
			if (sessionInfo != null)
			{
				synchronized (ioSession)
				{
					// The in-handler count is read and the null message queued under the session's
					// monitor, so the decision cannot go stale before the message is added.
					if (sessionInfo.getInHandler() > 0)
					{
						modulesStarted = false;
						sessionInfo.addMessageQueue(null);
					}
				}
			}

			// The filter chain's idle event fires only when no handler is running; otherwise the
			// queued null message stands in for it.
			if (modulesStarted)
				ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);

			((BaseIoSession) ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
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

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj objValue)
	{
		acceptConnectionAttributes.put(key, objValue);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, String strValue)
	{
		acceptConnectionAttributes.put(key, new AMFDataItem(strValue));
	}

	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	/**
	 * The counter is plain and unlocked; isWaitingForIO is true whenever increments and decrements
	 * do not balance.
	 */
	public void incWaitingForIOCount()
	{
		waitingForIOCount++;
	}

	public void decWaitingForIOCount()
	{
		waitingForIOCount--;
	}

	public boolean isWaitingForIO()
	{
		return waitingForIOCount != 0;
	}

	public String getRepeaterOriginUrl()
	{
		// A URL set on the client wins; otherwise the application instance's URL is used, and the
		// result is null when neither is set.
		String repeaterOriginUrl = this.repeaterOriginUrl;
		if (repeaterOriginUrl == null && appInstance != null)
			repeaterOriginUrl = appInstance.getRepeaterOriginUrl();

		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public int getPingTimeout()
	{
		// The application instance's value comes first, then the vhost's, and 12000 only when
		// neither is set; the four getters below follow the same order with the class constants as
		// their last fallback.
		if(appInstance != null)
			return appInstance.getPingTimeout();
		else if(vhost != null)
			return vhost.getPingTimeout();
		else
			return 12000;
	}

	public int getValidationFrequency()
	{
		if(appInstance != null)
			return appInstance.getValidationFrequency();
		else if(vhost != null)
			return vhost.getValidationFrequency();
		else
			return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes()
	{
		if(appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if(vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		else
			return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if(appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		else if(vhost != null)
			return vhost.getMaximumPendingReadBytes();
		else
			return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime()
	{
		if(appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if(vhost != null)
			return vhost.getMaximumSetBufferTime();
		else
			return MAXIMUMSETBUFFERTIME;
	}

	public boolean isLiveRepeater()
	{
		// The comparison runs once; the stored 1 or -1 is returned on every later call. The method
		// dereferences referrer, which the setter can make null.
		if (liveRepeaterCache == 0)
			liveRepeaterCache = referrer.equals(Base64.subSequence("", 25 + 64)) ? 1 : -1;
		return liveRepeaterCache > 0;
	}

	public boolean isFlashVersionH264Capable()
	{
		if (h264CapableCache == 0)
		{
			// testFlashVersion returns -1, 0 or 1. A 0, meaning the versions are equal, is stored
			// as 1, so an equal version counts as capable and the cache ends at 1 or -1; the next
			// two methods work the same way.
			h264CapableCache = testFlashVersion(new int[] {});
			if (h264CapableCache == 0)
				h264CapableCache = 1;
		}

		return h264CapableCache > 0;
	}

	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{
			flashVersion90115Cache = testFlashVersion(new int[] {});
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}

		return flashVersion90115Cache > 0;
	}

	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{
			flashVersion10Cache = testFlashVersion(new int[] {});
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}

		return flashVersion10Cache > 0;
	}

	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderCache == 0)
		{
			String flashVer = getFlashVer();
			if (flashVer != null)
			{
				// This match returns false without storing anything, as does a null version, so
				// later calls test again instead of using the cache.
				if (flashVer.equals(FileChunk.concat(63 * 41, "")))
					return false;

				// Any version string starting with either prefix is cached as 1; all other strings
				// are cached as -1.
				flashMediaLiveEncoderCache = flashVer.startsWith(Base64.subSequence("", 21 + 26)) || flashVer.startsWith(Base64.subSequence("", 77 + 87)) ? 1 : -1;
			}
		}

		return flashMediaLiveEncoderCache > 0;
	}

	/**
	 * Takes the token after the first space in the version string, splits it into parts, and
	 * compares them with testVersion position by position. The first differing position decides: 1
	 * when the client's part is greater, -1 when smaller. It returns 0 when all compared positions
	 * match, and -1 when there is no second token. Example: parts 10, 0, 32 against 9, 0, 115 give
	 * 1 at the first position.
	 */
	public int testFlashVersion(int testVersion[])
	{
		int result = -1;

		String flashVer = getFlashVer();
		if (flashVer != null)
		{
			flashVer = flashVer.trim();
			if (flashVer.length() > 0)
			{
				String flashVerInfo[] = flashVer.split(" ");
				if (flashVerInfo.length >= 2)
				{
					String version = flashVerInfo[1].trim();
					if (version.length() > 0)
					{
						String versionInfo[] = version.split(FileChunk.concat(60 + 109, ""));

						result = 0;

						// Only as many positions as the shorter array are compared, so extra parts
						// on either side are ignored; parts 10, 0 against 10, 0, 1 give 0.
						for (int i = 0; i < Math.min(testVersion.length, versionInfo.length); i++)
						{
							// A part that is not an integer makes parseInt throw, and that
							// position is skipped rather than deciding the result.
							try
							{
								int versionPart = Integer.parseInt(versionInfo[i]);

								if (versionPart < testVersion[i])
								{
									result = -1;
									break;
								}

								if (versionPart > testVersion[i])
								{
									result = 1;
									break;
								}
							} catch (Exception e)
							{}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Any nonzero encoding counts as AMF3 here.
	 */
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Pushes the new encoding to the control object and every allocated response slot; freed slots
	 * are null and skipped, and slots allocated later pick up the field when they are created.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		controlAMFObj.setObjectEncoding(objectEncoding);
		for (AMFObj amfObj : respAMFObjs)
		{
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandler)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandler;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandler)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandler;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return this.lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	/**
	 * Chooses the media caster for a subscription from the client's stream type. A default type
	 * name is used when the stream type is null. When the caller gives no caster name, the stream
	 * type's property supplies one, which the application's stream properties can override. The
	 * same stream definition decides whether the stream name is mapped first.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		// Determine the media caster settings from the client's stream type.

		String streamTypeName = Base64.subSequence("", 53 * 31);
		String streamType = getStreamType();
		if (streamType != null)
			streamTypeName = streamType;

		boolean bMapMediaCasterName = false;

		// appInstance and its vhost are dereferenced, so this needs the client to be attached to
		// an application.
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamDef != null)
		{
			if (mediaCasterName == null)
			{
				// The type's value is passed as the default, so the application's stream
				// properties override it only when they define the key.
				String mediaCasterNameType = streamDef.getProperties().getPropertyStr(Base64.subSequence("", 41 * 51), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.concat(-13 - -59, ""), mediaCasterNameType);
			}

			bMapMediaCasterName = streamDef.getProperties().getPropertyBoolean(Base64.subSequence("", 1176 / 228), bMapMediaCasterName);
		}

		fcSubscribe(streamName, mediaCasterName, bMapMediaCasterName);
	}

	/**
	 * Acquires a media caster stream item and records it against the stream name for fcUnSubscribe
	 * and fcUnSubscribeAll. With no caster name, an unknown caster or a failed acquire, nothing is
	 * recorded. Each successful call adds one item and one reference, so subscribing twice needs
	 * two unsubscribes.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mapMediaCasterName)
	{
		if (mapMediaCasterName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem subscribeItem = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock wmsLock = mediaCasterStreams.getLock();
			// Lookup and acquire happen under the media caster map's write lock, the same lock the
			// release paths take, and the finally block frees it even when acquire throws.
			wmsLock.writeLock().lock();

			try
			{
				MediaCasterItem mcDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);

				if (mcDef != null)
					subscribeItem = mediaCasterStreams.acquire(streamName, mcDef);
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.concat(19 * 35, "") + e.toString());
			} finally
			{
				wmsLock.writeLock().unlock();
			}

		}
		// fcSubscribeLock is taken only after the write lock is released, so this method never
		// holds both locks at once.
		if (subscribeItem != null)
		{
			synchronized (fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();

				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder == null)
				{
					holder = new FCSubscribeHolder();
					holder.streamName = streamName;
					holder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(holder.streamName, holder);
				}
				// The reference count and item list grow together; a holder found by name keeps
				// its first mediaCasterName.
				holder.refCount++;
				holder.streamItems.add(subscribeItem);
			}
		}
	}

	/**
	 * Takes every recorded item out under fcSubscribeLock and empties the holder map, then
	 * releases the items under the media caster write lock. The two locks are never held together.
	 * An exception stops the remaining releases but the lock is still freed.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> removeStreamItems = new ArrayList<MediaCasterStreamItem>();
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				for (FCSubscribeHolder holder : fcSubscribeHolders.values())
				{
					removeStreamItems.addAll(holder.streamItems);
					holder.streamItems.clear();
				}
				fcSubscribeHolders.clear();
			}
		}

		// When nothing was subscribed the media caster lock is not taken, which also avoids
		// dereferencing appInstance for a client that never joined an application.
		if (removeStreamItems.size() > 0)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock wmsLock = mediaCasterStreams.getLock();
			wmsLock.writeLock().lock();

			try
			{
				for (MediaCasterStreamItem removeStreamItem : removeStreamItems)
					removeStreamItem.release();
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence("", 473 / 91) + e.toString());
				e.printStackTrace();
			} finally
			{
				wmsLock.writeLock().unlock();
			}
		}
	}

	/**
	 * Works out whether to map the stream name in the same way as the two-argument fcSubscribe, so
	 * the name given here resolves to the same holder key used at subscribe time.
	 */
	public void fcUnSubscribe(String streamName)
	{
		// Determine the media caster settings from the client's stream type.

		String streamTypeName = FileChunk.concat(1470 / 246, "");
		String streamType = getStreamType();
		if (streamType != null)
			streamTypeName = streamType;

		boolean bMapMediaCasterName = false;

		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamDef != null)
		{
			bMapMediaCasterName = streamDef.getProperties().getPropertyBoolean(FileChunk.concat(59 * 49, ""), bMapMediaCasterName);
		}

		fcUnSubscribe(streamName, bMapMediaCasterName);
	}

	/**
	 * Drops one reference for the stream and releases its oldest recorded item, matching items
	 * acquired in order by fcSubscribe. An unknown stream name does nothing.
	 */
	public void fcUnSubscribe(String streamName, boolean mapMediaCasterName)
	{
		if (mapMediaCasterName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem removeItem = null;
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder != null)
				{
					// The count is decremented even when no item is left, and the holder stays in
					// the map at zero until fcUnSubscribeAll clears it.
					holder.refCount--;
					if (holder.streamItems.size() > 0)
					{
						removeItem = holder.streamItems.remove(0);
					}
				}
			}
		}

		if (removeItem != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock wmsLock = mediaCasterStreams.getLock();
			wmsLock.writeLock().lock();

			try
			{
				removeItem.release();
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.concat(96 - 59, "") + e.toString());
			} finally
			{
				wmsLock.writeLock().unlock();
			}
		}
	}

	/**
	 * Per stream name: the caster name from the first subscribe, the reference count, and the
	 * acquired items in acquisition order.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();
	}

	/**
	 * Returns the live map, so changes made by callers are visible to every other holder of it.
	 */
	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Pre-increments, so from 0 the first call returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		lastReqChunkCounter++;
		return lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	/**
	 * Creates the map on first use and returns that same instance afterwards; the creation itself
	 * is not locked.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return requestPending;
	}

	/**
	 * Starts at 1 and changes only through the setter.
	 */
	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestSequence)
	{
		this.requestRTMPTSequence = requestSequence;
	}
}
