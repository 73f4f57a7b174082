/*
 * Holds the state of one network connection to an application instance and turns calls made on it
 * into outgoing messages queued as ResponseFunction objects in responseFunctions. Calls that
 * expect an answer register a handler in callResults, and the returned transaction id goes into
 * the message. Between socket reads it keeps leftover bytes, partly received functions and chunk
 * sizes. Outgoing AMF encoders sit in respAMFObjs: slots 3 and 4 are fixed, and each published
 * stream gets three consecutive slots from index 5 on, for data, audio and video, found through
 * streamRespIndexes. Idle handling pairs doIdle, which fires the session's idle event, with
 * checkLastIdlePing, which pings after 30 seconds without one.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class NetConnection implements INetConnection
{
	/**
	 * Step for byte-receipt confirmation thresholds: nextConfirmBytesReceived starts at this value
	 * and incrementNextConfirmBytesReceived adds it each time, giving 625500, 1251000, 1876500 and
	 * so on.
	 */
	public final static int CONFIRM_BYTESRECEIVED=625500;
	
	/**
	 * Pending call handlers keyed by transaction id; add returns the id that is written into the
	 * outgoing message.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(1);
	
    /**
     * Outgoing message queue; callConnect, call, ping and sendMediaStreamBufferTime all append to
     * it.
     */
    private ResponseFunctions responseFunctions = new ResponseFunctions();
    private MediaStreamMap streams = null;

    private IApplicationInstance appInstance = null;
    private int handshake = 0;
    private INetConnectionCallResult handshakeResult = null;
    private INetConnectionIdle idleHandler = null;
    
    // Saved data between socket reads 
    private byte[] leftOverData = null;
    // Saved up partial messages
    private Map partialFunctions = new HashMap();
    /**
     * Both lists are indexed by stream or channel id and are pre-filled with null entries, so get
     * and set on indices 0 to 4 never go out of range.
     */
    private List reqAMFObjs = new ArrayList();
    private List respAMFObjs = new ArrayList();
    
    private int receiveChunkSize = 128;
    private int sendChunkSize = 512;
    
    /**
     * Replaced only through setStreamType.
     */
    private String streamType = FileChunk.concat(38 + 32, ""); 
    private List registeredStreams = new ArrayList();

    private Map callbacks = new HashMap();
    
    private IoSession session = null;
    
    private int netConnectionId = 0;
    private int clientId = 0;
    private IMediaStream targetStream = null;
    
    /**
     * Milliseconds; the constructor overwrites this default with the virtual host setting.
     */
    private int idleFrequency = 3000; 
    private NetConnectionPingResult pingResult = new NetConnectionPingResult();
    private long pingRoundTrip = 0;
    private long startTime;
    private long lastIdlePingTime = 0;
    private boolean idlePingPending = false;
    private Object idleLock = new Object();
    private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
    private IOPerformanceCounter lastIOPerformance = null;
    private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
    /**
     * Byte count at which the next receipt confirmation is due.
     */
    private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
    private int objectEncoding = 0;
    
    private Map streamRespIndexes = new HashMap();
    
    private List publishStreams = new ArrayList();
    private INetConnectionPublisher publishHandler = null;
    
    private long lastValidateTime = 0;
    private boolean validatingConnection = false;

    /**
     * -1 means no ping write has been recorded yet.
     */
    private long lastPingWriteId = -1; 
    private int liveRepeaterCapabilities = 0;
    
    public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance=appInstance;
		this.netConnectionId = netConnectionId;
		
		streams = new MediaStreamMap(this.appInstance);

		// Five null entries give indices 0 through 4. Only 3 and 4 get encoders here, and
		// allocateStreamSlots starts searching at 5, so the first published stream takes slots 5,
		// 6 and 7.
		for(int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		respAMFObjs.set(3, new AMFObj(3,objectEncoding));
		respAMFObjs.set(4, new AMFObj(4,objectEncoding));	
		
		// Requires the application's virtual host to be a VHost; any other implementation makes
		// this cast throw.
		idleFrequency = ((VHost)this.appInstance.getVHost()).getNetConnectionIdleFrequency();
		
		startTime = System.currentTimeMillis();
	}

	public ResponseFunctions getRespFunctions()
	{
		return responseFunctions;
	}
	
	public void connect(String uri, int bandwidth, int bufferTime, INetConnectionCallResult result)
	{
		// The handler is stored before connecting, and the returned session becomes the one that
		// close and doIdle act on.
		handshakeResult = result;
		session = ((VHost)appInstance.getVHost()).getNetConnectionConnection().connect(this, uri, bandwidth, bufferTime);
	}
	
	public void callConnect(INetConnectionCallResult result, AMFDataObj appName, Object... args)
	{
		// The result is registered first so its transaction id can be written into the connect
		// message.
		double transactionId = callResults.add(result);
		int sendChunkSize = getSendChunkSize();

        int streamId = 0;
        
		// An empty ResponseFunction is queued ahead of the connect message itself.
		byte[] bytes = {};
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(bytes);
    	responseFunctions.add(respFunction);
		
		// Built on the slot 3 encoder, the same one used by every call, and sent on stream id 0
		// with timecode 0.
		respFunction = new ResponseFunction(this, getResponseAMFObj(3));
		respFunction.createConnectMessage(Base64.subSequence("", 71 + 108), transactionId);
		respFunction.setSrc(streamId);
		respFunction.setTimecode(0);
		respFunction.addBody(appName);
		// convertParams may return null, in which case the body holds only appName.
		AMFData params[] = AMFUtils.convertParams(args);
		if (params != null)
		{
			for(int i=0; i<params.length; i++)
				respFunction.addBody(params[i]);
		}
		responseFunctions.add(respFunction);
	}

	public void call(String method, INetConnectionCallResult result, Object... args)
	{
        // With no result handler the transaction id stays 0 and nothing is added to callResults.
        double transactionId = 0;
        if (result != null)
            transactionId = callResults.add(result);
        
        int streamId = 0;
		ResponseFunction respFunction = new ResponseFunction(this, getResponseAMFObj(3));
		respFunction.createDefaultMessage(method, transactionId);
		respFunction.setSrc(streamId);
		respFunction.setTimecode(0);
		AMFData params[] = AMFUtils.convertParams(args);
		if (params != null)
		{
			for(int i=0; i<params.length; i++)
				respFunction.addBody(params[i]);
		}
		// The debug line joins the connection id, client id and method name.
		WMSLoggerFactory.getLogger(NetConnection.class).debug(Base64.subSequence("", 299 / 67)+netConnectionId+""+clientId+FileChunk.concat(3 - -5, "")+method);

		responseFunctions.add(respFunction);
	}
	
	public void call(String method, IMediaStream stream, INetConnectionCallResult result, Object... args)
	{

        double transactionId = 0;
        if (result != null)
            transactionId = callResults.add(result);

		ResponseFunction respFunction = new ResponseFunction(this, getResponseAMFObj(3));
		respFunction.createDefaultMessage(method, transactionId);
		// Unlike the other call, the source comes from the stream, so stream must not be null.
		respFunction.setSrc(stream.getSrc());
		respFunction.setTimecode(0);
 		AMFData params[] = AMFUtils.convertParams(args);

 		if (params != null)
		{
			for(int i=0; i<params.length; i++)
				respFunction.addBody(params[i]);
		}
		responseFunctions.add(respFunction);
	}
	
	public MediaStreamMap getStreams()
	{
		return streams;
	}
	
	public void setStreams(MediaStreamMap streams)
	{
		this.streams=streams;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int mode)
	{
		this.handshake = mode;
	}
	
	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}
	
	public void setHandshakeResult(INetConnectionCallResult result)
	{
		handshakeResult = result;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] buf, int off, int len)
	{
		// Copies only len bytes starting at off, so later writes to buf do not change the saved
		// data.
		leftOverData = new byte[len];
		System.arraycopy(buf, off, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public boolean isLeftOverData()
	{
		return (leftOverData != null);
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void setPartialFunctions(Map partialFunctions)
	{
		 // Merges into the existing map instead of replacing it; an id already present is
		 // overwritten by the incoming entry.
		 this.partialFunctions.putAll(partialFunctions);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer id, RequestFunction partialFunction)
	{
		partialFunctions.put(id, partialFunction);
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}
	
    public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}
	
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}
	
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}
    
	public String getStreamType()
	{
		return streamType;
	}
	                 
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void registerStream(IMediaStream stream)
	{
		// The list is locked on every access so that packetComplete never iterates while a stream
		// is being added or removed.
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}
	
	public void packetComplete()
	{
		synchronized(registeredStreams)
		{
			// Each registered stream is told in list order while the lock is held.
			for (IMediaStream registeredStream : (List<IMediaStream>)registeredStreams)
			{
				registeredStream.packetComplete();
			}
		}
	}
	
	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}
	
	public void handleCallback(RequestFunction function)
	{
		AMFDataList request = function.getMessage();
		// Element 0 of the message is taken as the function name; non-string names and names with
		// no registered callback are ignored.
		AMFData name = request.get(0);
		if (name.getType() == AMFData.DATA_TYPE_STRING)
		{
			String functionName = (String)name.getValue();
			
			INetConnectionCallback callback = (INetConnectionCallback)callbacks.get(functionName);
			if (callback != null)
			{
				callback.onCallback(this, function, request);
			}
		}
	}
	
	public void unregisterCallback(String name)
	{
		callbacks.remove(name);
	}
	
	public void registerCallback(String name, INetConnectionCallback callback)
	{
		callbacks.put(name, callback);
	}
	   
	
	public void close()
	{
		// The null check lets close run more than once; clearing the field afterwards turns doIdle
		// into a no-op.
		if (session != null)
		{
			session.close();
		}
		session=null;
	}
	
	public IoSession getSession()
	{
		return session;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}
	
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	public AMFObj getResponseAMFObj(int streamId)
	{
		// Returns null for indices 0 to 2 and for released stream slots; an index past the list
		// size throws.
		return (AMFObj)respAMFObjs.get(streamId);
	}
	
	public IMediaStream getTargetStream()
	{
		return targetStream;
	}
	
	public void setTargetStream(IMediaStream stream)
	{
		this.targetStream = stream;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}
	
	public void setIdleHandler(INetConnectionIdle handler)
	{
		idleHandler = handler;
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}
	
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	
	public int ping(INetConnectionPingResult pingResult)
	{
		// The id is milliseconds since construction, and only its low 32 bits are kept as the int
		// timestamp.
		long id = System.currentTimeMillis()-startTime;
		int shortTimestamp = (int)((id&0xFFFFFFFFL));
//		ensure that there aren't 2 outstanding timestamp that are the same number
		while (this.pingResult.exists(shortTimestamp))
		{
			id++;
			shortTimestamp = (int)((id&0xFFFFFFFFL));
		}
//		create a dummy responseFunction
		ResponseFunction respFunction = new ResponseFunction(this);
		byte[] bytes = {};
		respFunction.addBytes(bytes);
		responseFunctions.add(respFunction);
		
		// Both the full id and its 32-bit form are stored with the handler; the caller gets the
		// short form to identify the ping.
		this.pingResult.add(id,shortTimestamp,pingResult);
		return shortTimestamp;
	}

	public void handlePingResult(int rtt,boolean success)
	{
		long timestamp = System.currentTimeMillis()-startTime;
		// A positive return from handleResult sets pingRoundTrip to the current offset minus that
		// value, for example 1450 minus 1200 gives 250; zero or negative keeps the old round trip.
		long pingProcessTime = this.pingResult.handleResult(this, rtt, success);
		
		if (pingProcessTime > 0)
			pingRoundTrip = timestamp-pingProcessTime;
	}

	public void checkPingTimeout()
	{
		long timestamp = System.currentTimeMillis()-startTime;
		// Pending pings are checked against milliseconds since construction, the same time base
		// ping uses.
		this.pingResult.checkPingTimeout(this, timestamp);
	}
	
	public void resetConnection()
	{
		// Rebuilds the same five-entry layout as the constructor, with encoders made in the
		// current objectEncoding, then drops handshake state and buffered input.
		respAMFObjs.clear();
		reqAMFObjs.clear();
		for(int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		respAMFObjs.set(3, new AMFObj(3,objectEncoding));
		respAMFObjs.set(4, new AMFObj(4,objectEncoding));	
		handshake = 0;
		
		clearLeftOverData();
		clearPartialFunctions();
	}
	
	@NoMBean
	public void doIdle()
	{
		if (session != null)
		{
			boolean idle = false;
			// The session info is looked up under a fixed attribute key; without it the connection
			// counts as idle.
			RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", -19 - 62));
			if (info != null)
			{
				synchronized(session)
				{
					// While the handler count is positive a null message is queued to keep the
					// chain moving and no idle event fires; otherwise the session is reported
					// idle.
					if (info.getInHandler() > 0)
					{
						/*
						 * add a null object to get the message chain going in case its idle
						 */
						info.addMessageQueue(null);
					}
					else
					{
						idle = true;
					}
				}
			}
			else
				idle = true;
			if (idle)
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
			((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public void setLastIdlePingTime(long lastIdlePingTime)
	{
		this.lastIdlePingTime = lastIdlePingTime;
	}
	
	public void checkLastIdlePing()
	{
		synchronized(idleLock)
		{
			// The first call only records the time, so no ping goes out until 30 seconds later.
			if (lastIdlePingTime == 0)
			{
				lastIdlePingTime = System.currentTimeMillis();
			}
			else
			{
				// Pings only when none is outstanding and more than 30000 ms have passed; the
				// pending flag keeps pings from stacking up.
				if (idlePingPending == false && System.currentTimeMillis()-lastIdlePingTime > 1000*30)
				{
					idlePingPending = true;
					
					ping(new INetConnectionPingResult()
					{
						public void onResult(INetConnection connection, long timestamp, int rtt, boolean success)
						{
							// The result arrives later on another call path, so it takes the same
							// lock before clearing the flag and restarting the timer.
							synchronized(idleLock)
							{
								idlePingPending = false;
								lastIdlePingTime = System.currentTimeMillis();							
							}
						}
					});
				}
			}
		}
	}
	
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		// Takes a snapshot of the totals and hands the counter the difference from the previous
		// snapshot; on the first call the previous snapshot is null.
		IOPerformanceCounter current = totalIOPerformance.clone();
		counter.addDifference(current, lastIOPerformance);
		lastIOPerformance = current;
		return totalIOPerformance;
	}
	
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}
	
	@NoMBean
	public long incrementTotalInBytes(long n)
	{
		return totalIOPerformance.incrementMessagesIn(n);
	}
	
	@NoMBean
	public long incrementTotalOutBytes(long n)
	{
		return totalIOPerformance.incrementMessagesOut(n);
	}
	
	@NoMBean
	public long incrementTotalLossBytes(long nloss, long n)
	{
		return totalIOPerformance.incrementMessagesLoss(nloss, n);
	}

	
	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long bytesReceived)
	{
		nextConfirmBytesReceived=bytesReceived;
	}
	
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived+=CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	public boolean isObjectEncodingAMF3()
	{
		// Any non-zero encoding counts as AMF3.
		return objectEncoding != 0;
	}
	
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}
	
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding=objectEncoding;
		// Pushes the new encoding to every existing encoder, per-stream slots included; null slots
		// are skipped and pick it up when they are created.
		for (Object object : respAMFObjs)
		{
			if (object != null)
			{
				((AMFObj)object).setObjectEncoding(objectEncoding);
			}
		}			
	}
	
	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		// Gives -1 when the stream has no slots; any exception is logged and also gives -1.
		int out = -1;

		try
		{
			Integer index = (Integer)streamRespIndexes.get(stream);
			if (index != null )
				out = index.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.subSequence("", 53*9)+e.toString());
		}
		
		return out;
	}
	
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj out = null;
		
		try
		{
			// The audio encoder is the second slot of the stream's triple, at index plus one.
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				out = (AMFObj)this.respAMFObjs.get(index+1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(new String(FileChunk.concat(93 + 63, "")+e.toString()));
		}
		return out;		
	}

	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj out = null;
		
		try
		{
			// The video encoder is the third slot of the triple, at index plus two.
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				out = (AMFObj)this.respAMFObjs.get(index+2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(new String(FileChunk.concat(109 - 49, "")+e.toString()));
		}
		return out;		
	}

	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj out = null;
		
		try
		{
			// The data encoder is the first slot of the triple, at the index itself.
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				out = (AMFObj)this.respAMFObjs.get(index+0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(new String(FileChunk.concat(53*33, "")+e.toString()));
		}
		
		return out;		
	}
	
	private final void allocateStreamSlots(IMediaStream stream)
	{
		// A stream that already has slots keeps them.
		if (streamRespIndexes.containsKey(stream))
			return;
		
		boolean found = false;
		int i;
		// Checks only the first slot of each triple from index 5. With 8 entries and slot 5 taken,
		// only i = 5 is tested, the loop ends with i = 8, and three new entries make room for 8, 9
		// and 10.
		for(i=5; i <= (respAMFObjs.size()-3); i+=3)
		{
			if (respAMFObjs.get(i) == null)
			{
				found = true;
				break;
			}
		}

		// The list always holds 5 plus a multiple of 3 entries, so a failed search leaves i equal
		// to the old size, the first of the three entries added here.
		if (found == false)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		streamRespIndexes.put(stream, new Integer(i));
		this.respAMFObjs.set(i, new AMFObj(i,objectEncoding));	
		this.respAMFObjs.set(i+1, new AMFObj(i+1,objectEncoding));	
		this.respAMFObjs.set(i+2, new AMFObj(i+2,objectEncoding));	
	}
	
	private final void releaseStreamSlots(IMediaStream stream)
	{
		int index;
		try
		{
			index = getRespAFMIndex(stream);
			if (index >= 0)
			{
				// The triple is set to null rather than removed, so indices held by other streams
				// stay valid and allocateStreamSlots can reuse the gap.
				this.respAMFObjs.set(index, null);
				this.respAMFObjs.set(index+1, null);
				this.respAMFObjs.set(index+2, null);
			}

			streamRespIndexes.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(new String(Base64.subSequence("", 3 - -44)+e.toString()));
		}				
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try {
			synchronized(publishStreams)
			{
				int index = publishStreams.indexOf(stream);
				if (index >= 0)
					publishStreams.remove(index);
				// Slots are released even when the stream was not in publishStreams.
				releaseStreamSlots(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(new String(FileChunk.concat(94 - 45, "")+e.toString()));		
		}		
	}
	
	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}
	
	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
		// Slots are allocated right after the stream is added, so its encoders exist before any
		// lookup by stream.
		allocateStreamSlots(stream);
	}

	@NoMBean
	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}
	
	@NoMBean
	public void setPublishHandler(INetConnectionPublisher handler)
	{
		publishHandler=handler;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}
	
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}
	
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}
	
	@NoMBean
	public long incrementMediaOutBytes(long n,long loss)
	{
		return mediaIOPerformance.incrementMessagesOut(n,loss);
	}

	@NoMBean
	public long incrementMediaLossBytes(long nloss, long n)
	{
		return mediaIOPerformance.incrementMessagesLoss(nloss,n);
	}

	@NoMBean
	public long incrementMediaInBytes(long n)
	{
		return mediaIOPerformance.incrementMessagesIn(n);
	}
	
	public void sendMediaStreamBufferTime(IMediaStream stream, int bufferLengthInMS)
	{
		// A null stream maps to stream id 0.
		int streamId = (stream == null) ? 0 : stream.getSrc();
		byte[] bytes = {};     
		ResponseFunction respFunction = new ResponseFunction(this);
		// Only an empty response function is queued; bufferLengthInMS is not written into it.
		respFunction.addBytes(bytes);
    	responseFunctions.add(respFunction);
	}
	
	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}
	
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities=liveRepeaterCapabilities;
	}
}
