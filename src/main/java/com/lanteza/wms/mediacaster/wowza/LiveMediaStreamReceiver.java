/*
 * Receives a live stream from a remote server over a NetConnection and republishes it as a local
 * stream that has no client of its own. init builds and opens the local stream, then connect
 * decodes the source name into an array of LiveMediaStreamURL candidates and starts one
 * Reconnector on the vhost thread pool. The Reconnector opens a session to one candidate and moves
 * to the next on failure; after that HandshakeResult sends the connect call, ConnectResult asks
 * for a stream, StreamCreateResult starts playback, and StreamOnStatus turns status codes into
 * publish and unpublish notifications. The watchdog and the IdleHandler/PingResult pair detect a
 * stalled stream or a dead connection and call resetConnection, which closes the session and
 * restarts the Reconnector. Connection state is guarded by lock, and the reconnector flags by
 * lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.IoSession;

/**
 * The fields lock, streamTimeout, streamMissingTime, streamLastSeq and streamIsRunning used below
 * are inherited from MediaCaster, as are the session list and the timeout bookkeeping setters.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
    {
	/**
	 * HandshakeResult uses this as the query string when the application has no non-empty repeater
	 * query string.
	 */
	public final static String				CLASSNAME = "";
	public final static Class<LiveMediaStreamReceiver> CLASS     = LiveMediaStreamReceiver.class;
    	
	/**
	 * While true, a closed active session or a reset restarts the Reconnector; connect sets it,
	 * disconnect clears it, and the Reconnector exits at its next check once it is false.
	 */
	protected boolean						tryConnect = false;
	/**
	 * Index of the candidate where the next Reconnector run starts; advanceTryConnectStart and the
	 * watchdog set it one past the current index so a failing source is skipped.
	 */
	protected int							tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector; startReconnector sets it and the Reconnector clears it on every
	 * exit path, so only one Reconnector is submitted at a time.
	 */
	protected boolean						isReconnectorRunning = false;
	/**
	 * True while doWatchdog is running; the Reconnector sleeps again instead of attempting a
	 * connection while it is set.
	 */
	protected boolean						isReconnectorWatchdog = false;
	protected Object						lockReconnector = new Object();

	/**
	 * Candidate sources decoded from the stream name; null after disconnect or a failed decode,
	 * which stops the Reconnector and the watchdog checks.
	 */
	protected LiveMediaStreamURL[]			liveMediaStreamURL = null;
	/**
	 * Position in liveMediaStreamURL of the source now in use; every read of a candidate goes
	 * through this index under lock.
	 */
	protected int							liveMediaStreamURLIndex = 0;
	protected NetConnection					netConnection = null;
	/**
	 * Installed on every NetConnection the Reconnector creates.
	 */
	protected HandshakeResult				handshakeResult = new HandshakeResult(this);
	/**
	 * One shared idle handler, attached to the connection only once the handshake completes.
	 */
	protected IdleHandler					idleHandler = new IdleHandler(this);
	/**
	 * Set from the start status data in StreamOnStatus and cleared to 0 by resetStream.
	 */
	protected long							streamTimecodeOffset = 0;
	/**
	 * True after a publish notification, so a repeated start status first sends an unpublish, and
	 * a stop status or reset sends it only once.
	 */
	protected boolean						notifyUnpublish = false;
	protected String						setStreamType = null;	
	protected boolean						callFCSubscribe = false;
	protected boolean						removeDefaultAppInstance = false;
	
	/**
	 * Prefix for debug log lines; the Reconnector rebuilds it from the application, instance and
	 * stream name of the current candidate.
	 */
	protected String						contextStr = Base64.subSequence("", 1 + 76);
    
	public LiveMediaStreamReceiver()
	{
		super();
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 555 / 153));
	}

	/**
	 * Properties are read after super.init, and each read passes the current field value as the
	 * fallback, so unset properties keep the defaults declared above.
	 */
	@Override
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String ext)
	{
		super.init(streamItem, mediaCasterDef, appInstance, streamName, ext);
		
		WMSProperties properties = getProperties();
		if(properties != null)
		{
			streamTimeout = properties.getPropertyInt(Base64.subSequence("", 53 * 23), streamTimeout);
			setStreamType = properties.getPropertyStr(Base64.subSequence("", 209 / 46), setStreamType);
			callFCSubscribe = properties.getPropertyBoolean(Base64.subSequence("", 114 + 84), callFCSubscribe);
			// The second key is read with the first key's result as fallback, so the second key
			// wins when both are set.
			callFCSubscribe = properties.getPropertyBoolean(Base64.subSequence("", 42 + 115), callFCSubscribe);
			removeDefaultAppInstance = properties.getPropertyBoolean(Base64.subSequence("", 946 / 249), removeDefaultAppInstance);
		}
		
		MediaStreamMap streams = appInstance.getStreams();
		// The local stream is built with the next free index of the stream map and the caster
		// definition's stream type, and has no client connection.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.subSequence("", 22 - 50), "", 200, null);
		// The stream opens neither playing nor recording and keeps whatever append flag it already
		// had.
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(ext);
		stream.setQueryStr("");
		// Links the stream to the packetizer and repeater named by the stream item, which the
		// watchdog later uses for its stall check.
		stream.initLiveStreamRepeating(streamItem.getLiveStreamPacketizer(), streamItem.getLiveStreamRepeater());
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 39 * 45) + streamName + FileChunk.concat(15 * 37, "") + stream.getName());
		// The check compares the lower-cased name against four prefixes and only logs a warning;
		// the stream is set up either way.
		if (streamName.toLowerCase().startsWith(Base64.subSequence("", 353 / 62)) ||
			streamName.toLowerCase().startsWith(FileChunk.concat(77 + 122, "")) ||
			streamName.toLowerCase().startsWith(Base64.subSequence("", 20 + 122)) ||
			streamName.toLowerCase().startsWith(Base64.subSequence("", 839 / 204)))
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 28 + 51) + streamName + Base64.subSequence("", 817 / 182));
		
		// Publish listeners are told about the stream before any remote connection is tried.
		stream.notifyActionPublish(streamName, isRecord, isAppend);

		// The id string is mapped to a name and parsed, and its name part is the source address
		// given to connect.
		connect(MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(streamName)).getName());		
	}
	
	/**
	 * Example with three candidates and current index 2: (2 + 1) % 3 gives 0, so the next run
	 * wraps to the first source. liveMediaStreamURL must be non-null here.
	 */
	private final void advanceTryConnectStart()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves aliases first, then decodes candidates under lock; on a failed decode it clears
	 * tryConnect and returns false, otherwise it restarts from candidate 0 and starts the
	 * Reconnector.
	 */
	public boolean connect(String url)
	{
		boolean retVal = false;
		
		String streamName = url;
		streamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamName);
			if (liveMediaStreamURL == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.concat(47 * 53, ""));
				tryConnect = false;
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 25 * 29) + streamName + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				retVal = true;
				startReconnector();
			}
		}
		
		return retVal;
	}

	/**
	 * Re-decodes the candidates from mediaCasterId without touching tryConnect or the indexes; a
	 * failed decode leaves liveMediaStreamURL null.
	 */
	public void resolveURL()
	{
		String streamName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();
		String streamNameLowerCase = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamNameLowerCase);
		}
	}

	
	/**
	 * The check and set share one lockReconnector block, so two callers cannot both submit a task;
	 * the task is submitted outside the lock.
	 */
	private final void startReconnector()
	{
		// make sure only one reconnector is running at a time
		boolean startThread = false;
		
		synchronized(lockReconnector)
		{
			if(isReconnectorRunning)
				return;
			isReconnectorRunning = true;
			startThread = true;
		}
		
		// The thread pool is reached through the local stream, so getStream() must be non-null
		// when a reconnect starts.
		if(startThread)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	/**
	 * Connects the shared netConnection to the current candidate and returns its session; any
	 * exception is logged and gives null, which the Reconnector counts as a failed attempt.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.concat(83 - 22, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		if (liveMediaStreamURL == null)
			return null;

		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
		
		String host = null;
		int port = -1;
		IoSession session = null;
		
		try
		{
			synchronized(lock)
			{
				host = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				// A new HandshakeResult is the callback for this connect, so the connect call goes
				// to the candidate selected at this moment.
				netConnection.connect(host, port, connectionTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 204 / 36) + host + "" + port + FileChunk.concat(43 - -9, "") + e.toString());
		}
		
		return session;
	}
	
	/**
	 * Closes the tracked session, resets timecodes, tells players the stream was unpublished, and
	 * restarts the Reconnector from the given candidate index when tryConnect holds.
	 */
	public void resetConnection(int tryConnectStart)
	{
		synchronized(lock)
		{
			this.tryConnectStart = tryConnectStart;
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 202 / 46) + session);
			if (session != null)
			{
				// The session leaves the session list before it is closed; a duplicate restart is
				// absorbed because startReconnector returns early while a Reconnector is running.
				removeSession(session);
				session.close();
			}
			
			resetStreamTimecodes();
			getAppInstance().getStreams().notifyPlayUnpublish(getStream());
			if (tryConnect)
				startReconnector();
		}
	}

	/**
	 * Restarts from the first candidate rather than skipping ahead.
	 */
	@Override
	public void forceReset()
	{
		resetConnection(0);
	}
	
	/**
	 * Only streams implementing IMediaStreamTimecodeControl can be reset; any other type is just
	 * logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 41 * 5));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 316 / 59));				
		}
	}
	
	/**
	 * Runs at the start of every Reconnector run: -1 in streamMissingTime and streamLastSeq means
	 * no stall measurement yet, and the stream is closed and reopened under its own monitor so it
	 * stays open for the new connection.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);
		
		if (stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
		
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 47 - 37) + stream.getName());
			}
		}
	}

	/**
	 * Clearing liveMediaStreamURL and tryConnect first makes a running Reconnector stop at its
	 * next check and keeps sessionClosed from starting a new one.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.concat(54 + 58, "") + session);
			liveMediaStreamURL = null;
			tryConnect = false;
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The stream id is read before close, since removeStream below needs it.
				int streamId = getStream().getSrc();
				
				// Closes and stops publishing, then notifies unpublish; if any step throws, the
				// error is logged and the stream is still removed from the map and cleared.
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", -5 - 47) + e.toString());
				}
				streams.removeStream(streamId);
				
				setStream(null);
			}
		}
	}

	/**
	 * Players need no tracking here; both methods do nothing.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 55 * 35));
	}

	/**
	 * Only the closing of the current session triggers a reconnect, and only while tryConnect
	 * holds.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.concat(17 * 57, ""));
		
		synchronized(lock)
		{
			boolean isActiveSession = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.concat(21 * 61, "") + isActiveSession + Base64.subSequence("", 92 - 16) + tryConnect);

			if (isActiveSession)
			{
				if (tryConnect)
					startReconnector();
			}
		}
	}

	/**
	 * The deep flag is ignored; shutdown is a full disconnect.
	 */
	public void shutdown(boolean deep)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.concat(54 - 30, "") + liveMediaStreamURL);
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	
	/**
	 * Reads the connection under lock, unlike getNetConnectionLastValidateTime and
	 * getNetConnectionLastIdlePingTime, which read the field without it.
	 */
	public NetConnection getNetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 5 * 9));
		NetConnection retVal = null;
		synchronized(lock)
		{
			retVal = netConnection;
		}
		return retVal;
	}
	
	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

    public void setStreamTimecodeOffset(long streamTimecodeOffset) 
    {
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
    /**
     * The field is copied to a local once, so a connection swapped in by the Reconnector cannot
     * change it between the null check and the call; -2 is returned when there is no connection.
     */
    public long getNetConnectionLastValidateTime()
    {
    	NetConnection netConnection = this.netConnection;
    	if (netConnection != null)
    		return netConnection.getLastValidateTime();
    	return -2;
    }
    
    public long getNetConnectionLastIdlePingTime()
    {
    	NetConnection netConnection = this.netConnection;
    	if (netConnection != null)
    		return netConnection.getLastIdlePingTime();
    	return -2;    	
    }

	/**
	 * Skipped while a Reconnector runs; otherwise it sets isReconnectorWatchdog so the Reconnector
	 * holds off, and clears it again even when doWatchdogInternal throws an Exception. The result
	 * is always false, since doWatchdogInternal only returns false.
	 */
	@Override
    public boolean doWatchdog()
    {
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}
		
    	boolean retVal = false;
    	
    	try
    	{
    		retVal = doWatchdogInternal();
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.concat(52 + 9, "") + e.toString());   		
    	}
    	
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
    	
    	return retVal;
    }
    
	/**
	 * Adds connection IO counts to the application counter, then records a reason code: 1 when
	 * streamTimeout is 0 or less, 3 without candidates, 2 without a session, 4 without a stream,
	 * 100 when data is moving and 101 when it is stalled.
	 */
	public boolean doWatchdogInternal()
    {
    	try
    	{
	    	synchronized(lock)
	    	{
	    		IMediaStream stream = getStream();
	    		if (stream != null && netConnection != null)
	    		{
	    			IApplicationInstance appInstance = getAppInstance();
	    			if (appInstance != null)
	    			{
    					IOPerformanceCounter ioPerf = appInstance.getIOPerformanceCounter();
   						netConnection.addIOPerformance(ioPerf);
	    			}
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 58 - 35) + e.toString());
    	}
    	
    	if (!validateMediaCaster())
    		return false;

    	int reason = 0;
    	long now = System.currentTimeMillis();
    	
    	if (streamTimeout <= 0)
    		reason = 1;
    	else
    	{
			boolean resetStream = false;
	
	        synchronized(lock)
	        {
	        	if (liveMediaStreamURL == null)
	        		reason = 3;
	        	else
	        	{
		        	IoSession session = getLastSession();
		        	if (session == null)
		        		reason = 2;
		        	else
		        	{
						IMediaStream stream = getStream();
						if (stream == null)
							reason = 4;
						else
						{
							reason = 100;

							// With a repeater, the packetizer's last repeater sequence is compared
							// with the previous tick; without one, the sequence of the newest play
							// packet is. A missing packetizer, an empty packet list or an
							// unchanged sequence all count as stalled.
							boolean streamIsLocked = false;
							if (stream.getLiveStreamRepeater() != null)
							{
				    			String packetizerName = stream.getLiveStreamPacketizer();
				    			if (packetizerName != null)
					    		{
						    		String name = stream.getName();
						    		if(name != null)
						    		{
						    			String streamName = MediaCasterItem.parseIdString(name).getName();
						    			
						    			// use the stream name decoded from the URL, if there is one
						    			if(streamName.indexOf(Base64.subSequence("", 73 + 75)) >= 0)
						    			{
						    				String url = LiveMediaStreamURL.decodeURLToStreamName(streamName);
						    				if(url != null)
						    					streamName = url;
						    			}
						    		
							    		ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
							    		if (packetizer == null)
							    			streamIsLocked = true;
							    		else
							    		{
								    		long streamLastSeq = packetizer.getRepeaterLastSeqence();
								    		if (streamLastSeq == this.streamLastSeq)
								    			streamIsLocked = true;
								    		else
								    			this.streamLastSeq = streamLastSeq;
							    		}
						    		}
				    			}
							}
							else
							{
								List<AMFPacket> packets = stream.getPlayPackets();
					     		if (packets.size() == 0)
					     			streamIsLocked = true;
					     		else
					     		{
					     			AMFPacket packet = packets.get(packets.size()-1);
					     			long seq = packet.getSeq();
					     			if (seq == streamLastSeq)
					     				streamIsLocked = true;
					     			else
					     				streamLastSeq = seq;
					     		}
							}
					     		
					    	if (streamIsLocked)
					    	{
					    		reason = 101;
					    		
					    		// Example with streamTimeout 10000: the first stalled tick at t=0
					    		// stores 0, a tick at 5000 does nothing, and a tick at 10001 gives
					    		// 10001 > 10000 and asks for a reset. Any tick that sees new data
					    		// sets streamMissingTime back to -1.
					    		if (streamMissingTime == -1)
					    			streamMissingTime = now;
					    		else if ((now-streamMissingTime) > streamTimeout)
					    			resetStream = true;
					    	}
					    	else
					    		streamMissingTime = -1;
	
					    	if (resetStream)
					    	{
					     		setStreamRunning(false);
					     		if (liveMediaStreamURL.length > 0)
					     		{
					    			// The reset goes ahead only when resetMediaCaster agrees; the
					    			// next run then starts one candidate on, wrapping, so with two
					    			// sources and index 1 it starts at 0.
					    			if (resetMediaCaster())
					    			{
						    			setStreamTimeoutLastReset(now);
						    			
						    			int tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
										WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.concat(63 * 51, ""));
						        		resetConnection(tryConnectStart);
					    			
					    			}
					     		}
					    	}
					    	else
					    	{
								if (!streamIsLocked)
					    			setStreamRunning(true);
					    	}
						}
		        	}
	        	}
	        }
    	}

		// Reason and time are recorded on every pass that gets past validateMediaCaster, including
		// when no reset occurs.
		setStreamTimeoutReason(reason);
        setStreamTimeoutLastTime(now);
        
        return false;
    }
	
	// HANDSHAKE RESULT

	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Runs when the connection handshake is done: it installs the idle handler, builds the AMF
		 * connect object for the current candidate under lock, and sends the connect call with
		 * ConnectResult as its reply handler.
		 */
		public void onResult(INetConnection netConnection, RequestFunction call, AMFDataList params)
		{
			AMFDataObj connectObjData = new AMFDataObj();
			
			// In order to send a ping to the server we will use an idle handler
			LiveMediaStreamReceiver.this.netConnection.setIdleHandler(idleHandler);
		
			String host = null;
			int port = 0;
			String appName = null;
			String appInstanceName = null;
			String queryStr = CLASSNAME;
			String swfUrl =  "";
			
		    synchronized(lock)
			{
		    	appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
		    	appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name is replaced by a default name before it is appended.
				if(appInstanceName.length() == 0)
					appInstanceName = Base64.subSequence("", -53 - 4);
		
				// The instance is appended to the application path unless removeDefaultAppInstance
				// is set and the instance equals that default name.
				if (!removeDefaultAppInstance || !FileChunk.concat(97 - 89, "").equals(appInstanceName))
					appName += "" + appInstanceName;
				
				// The repeater query string is trimmed and its leading characters stripped, and it
				// replaces the default only if something is left.
				String repeaterQueryStr = appInstance.getRepeaterQueryString();
				if (repeaterQueryStr != null)
				{
					repeaterQueryStr = repeaterQueryStr.trim();
					if (repeaterQueryStr.startsWith(""))
						repeaterQueryStr = repeaterQueryStr.substring(1);
					if (repeaterQueryStr.startsWith(""))
						repeaterQueryStr = repeaterQueryStr.substring(1);
					if (repeaterQueryStr.length() > 0)
						queryStr = "" + repeaterQueryStr;
				}

				host = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
		    	// swfUrl is built from the host, port, application path and query string of the
		    	// candidate now in use.
		    	swfUrl =  FileChunk.concat(-43 - -56, "") + host + "" + port + "" + appName + queryStr;
		    }
		    	
	    	// The connect object carries the application path with query string, the built swfUrl,
	    	// and fixed flags and numbers that this code sets as constants.
	    	connectObjData.put(Base64.subSequence("", -31 - 45), new AMFDataItem(appName + queryStr));
        	connectObjData.put(FileChunk.concat(-42 - 45, ""), new AMFDataItem(FileChunk.concat(57 * 55, "")));
        	connectObjData.put(Base64.subSequence("", 113 + 105), new AMFDataItem(FileChunk.concat(875 / 201, "")));
        	connectObjData.put(Base64.subSequence("", 29 - -14), new AMFDataItem(swfUrl));
        	connectObjData.put(Base64.subSequence("", 7 * 47), new AMFDataItem(false));
        	connectObjData.put(Base64.subSequence("", 25 - -6), new AMFDataItem(3191.0));
        	connectObjData.put(FileChunk.concat(11 * 63, ""), new AMFDataItem(252.0));
        	connectObjData.put(Base64.subSequence("", 403 / 68), new AMFDataItem());
        	connectObjData.put(Base64.subSequence("", 37 * 29), new AMFDataItem(4096.0));
        	connectObjData.put(FileChunk.concat(47 * 3, ""), new AMFDataItem(1));
        	
        	if (MediaCaster.debugLog)
        		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.concat(9 - 22, "") + contextStr + Base64.subSequence("", -28 - -2) + appName + queryStr);
	    	netConnection.callConnect(new ConnectResult(receiver), connectObjData);
			
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.concat(816 / 128, ""));
		}
	}

	// IDLE HANDLER

	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			super();
			this.receiver = receiver;
		}
		
		/**
		 * Sends at most one validation ping per 10 seconds. A lastValidate of 0 is only stamped
		 * with the current time; with lastValidate 1000 and now 12000, 11000 > 10000 sends a ping,
		 * and while a ping is outstanding no other is sent.
		 */
		public void onIdle(INetConnection netConnection, IoSession session)
		{
			long nowTime = System.currentTimeMillis();

			long lastValidate = netConnection.getLastValidateTime();
			long validateTimeout = 1000 * (7+3);
			if(lastValidate == 0)
				netConnection.setLastValidateTime(nowTime);
			else if(netConnection.isValidatingConnection() || validateTimeout <= 0 || (nowTime-lastValidate) <= validateTimeout)
				return;
			else
			{
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 99 / 33) + contextStr + FileChunk.concat(63 + 41, ""));
				// The validating flag and the last validate time are set before sending, and
				// PingResult compares this same pingTime to tell whether a newer validation has
				// started.
				netConnection.setValidatingConnection(true);
				long pingTime = System.currentTimeMillis();
				netConnection.setLastValidateTime(pingTime);
				netConnection.ping(new PingResult(netConnection, pingTime));
			}
		}
		
		/**
		 * Session events are forwarded so the outer class handles opens and closes in one place.
		 */
		public void onSessionOpened(INetConnection netConnection, IoSession session)
		{
			sessionOpened(session);
		}
		
		public void onSessionClosed(INetConnection netConnection, IoSession session)
		{
			sessionClosed(session);
		}
	}

	// PING RESULT

	class PingResult implements INetConnectionPingResult
	{
		private long pingTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;
		
		/**
		 * Records the written byte count and first pending write id when the ping is sent, so the
		 * reply can tell whether the session moved data in the meantime.
		 */
		public PingResult(INetConnection netConnection, long pingTime)
		{
			this.pingTime = pingTime;
			NetConnection nc = (NetConnection)netConnection;
			IoSession session = nc.getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = WriteListenerFilter.getFirstWriteRequestId(session);
			}
			
		}
		
		/**
		 * A failed ping is examined further only when no write id has been stored yet or the
		 * pending write id has moved since the last ping. It then still counts as alive if the
		 * byte count changed, e.g. 5000 at send and 7000 now, or if a newer validation has
		 * replaced this one.
		 */
		public void onResult(INetConnection netConnection, long pingTime, int rtt, boolean isAlive)
		{
			NetConnection nc = (NetConnection)netConnection;
			IoSession session = nc.getSession();
			
			long currentWrittenBytes = 0;
			long currentFirstWriteRequestId = -1;
			long lastPingWriteId = nc.getLastPingWriteId();
			if (session != null)
			{
				currentWrittenBytes = session.getWrittenBytes();
				currentFirstWriteRequestId = WriteListenerFilter.getFirstWriteRequestId(session);
			}

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 23 * 9) + contextStr + FileChunk.concat(10 - 24, "") + isAlive);
			
			// only check further when the write ID has moved on since the last ping
			if (!isAlive && (lastPingWriteId == -1 || lastPingWriteId != currentFirstWriteRequestId))
			{
				// bytes written since the ping was sent mean the connection is still alive
				if (writtenBytes > 0 && currentWrittenBytes > 0 && writtenBytes != currentWrittenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 63 * 43) + netConnection.getClientId() + FileChunk.concat(70 + 62, "") + writtenBytes + "" + currentWrittenBytes);
					isAlive = true;
				}
				
				if (this.pingTime != netConnection.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.concat(-62 - -50, "") + netConnection.getClientId() + Base64.subSequence("", 14 + 67) + this.pingTime + "" + netConnection.getLastValidateTime());
					isAlive = true;
				}
			}

			((NetConnection)netConnection).setLastPingWriteId(currentFirstWriteRequestId);
			
			// A dead connection is reset from the first candidate; a live one ends validation and
			// restarts the 10-second interval.
			if (!isAlive)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.concat(-62 - -44, ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.concat(710 / 208, ""));
				netConnection.setValidatingConnection(false);
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	// RECONNECTOR 
	
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;
		
		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			super();
			this.receiver = receiver;
		}

		/**
		 * Prepares one new NetConnection, then loops: it sleeps for the reconnect delay, checks
		 * the stop conditions, and tries the current candidate. It returns on success or when told
		 * to stop, and moves to the next candidate after each failure. Every exit, including an
		 * exception or an interrupted sleep, clears isReconnectorRunning.
		 */
		public void run()
		{
			try
			{
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();

				netConnection = new NetConnection(appInstance,appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				
				synchronized(lock)
				{
					// The start index wraps with modulo, so a tryConnectStart of 3 with three
					// candidates gives 0.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex = (liveMediaStreamURLIndex) % liveMediaStreamURL.length;
					String appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();		    		
					String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = appName + "" + appInstanceName + "" + streamName;
				}
				
				while(true)
				{
					long now = System.currentTimeMillis();
					int sleepTime = getReconnectDelay(now);
					// The delay is at least 100 ms, even when getReconnectDelay gives 0 or less.
					sleepTime = Math.max(sleepTime, 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(29 - -9, "") + sleepTime);
					if(sleepTime > 0)
						Thread.sleep(sleepTime);
					
					synchronized(lockReconnector)
					{
						// While the watchdog runs, the loop only sleeps again and skips the stop
						// checks and the attempt.
						if(isReconnectorWatchdog)
							continue;
					}
				
					boolean streamValid = getMediaCasterStreamItem().isValid();

					long lastAttempt = System.currentTimeMillis();
					// The attempt time is recorded and the stream timeout restarted before every
					// try, so the watchdog does not count time spent connecting.
					setConnectLastAttempt(lastAttempt);
					resetStreamTimeout();
				
					synchronized(lock)
					{
						// Stops without reconnecting after disconnect, when tryConnect is false or
						// when the stream item is no longer valid.
						if (liveMediaStreamURL == null || !tryConnect || !streamValid)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}
		
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						
						IoSession newSession = openSession();
						// A non-null session counts as success here, even though the connect and
						// play calls that follow are still asynchronous.
						if (newSession != null)
						{
							setConnectLastSuccess(lastAttempt);
							addSession(newSession);
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}
		
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						
						// After a failure the next candidate is tried, wrapping, so with three
						// sources the attempts go 0, 1, 2, 0 until one opens or a stop condition
						// holds.
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex = (liveMediaStreamURLIndex) % liveMediaStreamURL.length;
						String appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();		    		
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = appName + "" + appInstanceName + "" + streamName;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 273 / 54) + e.toString());
				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}		
	}
	
	// CONNECT RESULT
	
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Reads the connect reply object at parameter 3. If the code matches the success value, it
		 * sends the optional decrypted key, sets the client id, sends the optional stream type
		 * call, and asks for a stream with StreamCreateResult as the reply handler. Any other code
		 * or a missing reply closes the session.
		 */
		public void onResult(INetConnection inc, RequestFunction call, AMFDataList params)
		{	        
			AMFDataObj result = getParamObj(params,3);
			if(result != null)
			{
				int serverCapabilities = 0;
				// The server capabilities arrive as a Double and are cut to an int; they stay 0
				// when the key is absent.
				if(result.containsKey(Base64.subSequence("", 53 * 19)))
					serverCapabilities = ((Double)result.get(Base64.subSequence("", 8 - 25)).getValue()).intValue();
				netConnection.setLiveRepeaterCapabilities(serverCapabilities);
				
				result.getString(Base64.subSequence("", 113 + 122));
				String code = result.getString(Base64.subSequence("", 55 * 41));

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 724 / 170) + contextStr + FileChunk.concat(84 + 100, "") + code);
				
				if (code.equals(Base64.subSequence("", 825 / 150)))
				{
					String encryptKey = result.getString(Base64.subSequence("", -36 - 2));
					if (encryptKey != null)
					{
						// The key is decrypted with TEA using the repeater password property;
						// without that property only a warning is logged and the connection
						// carries on.
						String repeaterPassword = appInstance.getProperties().getPropertyStr(FileChunk.concat(400 / 63, ""));
						if (repeaterPassword == null)
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 859 / 145));
						else
						{
							String decryptedKey = null;
							
							// Any decryption exception is dropped and handled like a null result,
							// which logs a warning and sends no key.
							try{decryptedKey = TEA.decrypt(encryptKey, repeaterPassword);}catch(Exception e){}
							if (decryptedKey == null)
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.concat(-59 + 111, ""));
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 66 + 5));
								inc.call(Base64.subSequence("", 23 * 51), null, new AMFDataItem(decryptedKey));
							}
						}
					}
					
					int clientId = result.getInt(Base64.subSequence("", 457 / 137));
					inc.setClientId(clientId);
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 41 * 7) + contextStr + Base64.subSequence("", -21 - -55) + clientId);				
					
					// A stream type call is sent only when a stream type property was configured.
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.concat(23 - 62, "") + setStreamType);
						inc.call(Base64.subSequence("", 392 / 59), null, 
								new AMFDataItem(setStreamType));
					}
					
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 91 - 3) + contextStr + FileChunk.concat(777 / 224, "") + clientId);				
	
					inc.call(FileChunk.concat(53 * 9, ""), new StreamCreateResult(receiver));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.concat(15 * 55, "") + code);
					// The start index moves past the refused candidate before the session is
					// closed, so the next Reconnector run begins at the following candidate.
					advanceTryConnectStart();
					IoSession session = getLastSession();
					if(session != null)
						session.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.concat(29 * 19, ""));
				advanceTryConnectStart();
				IoSession session = getLastSession();
				if(session != null)
					session.close();
			}
		}
	}
	
	// STREAM CREATE RESULT
	
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Parameter 3 carries the new stream id; the matching local stream is looked up for the
		 * connection. If none is found nothing further is sent for this attempt.
		 */
		public void onResult(INetConnection inc, RequestFunction call, AMFDataList params)
		{	        
			IMediaStream stream;
			int streamId = params.getInt(3);
			stream = inc.getStreams().getStream(inc, streamId, true);

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 23 * 21) + contextStr + FileChunk.concat(1404 / 202, "") + stream);
			if (stream != null)
			{
				// The status callbacks are registered before play is requested, so the first
				// status reply reaches StreamOnStatus.
				stream.setNetConnection(inc);
				stream.registerOnStatus(new StreamOnStatus(receiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));
				String streamName = null;
				synchronized(lock)
				{
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
				
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 7 + 7));				
					inc.call(Base64.subSequence("", 886 / 154), null, streamName);
				}
				
				// The packetizer call goes out only when the stream item names a packetizer, and
				// it carries both the packetizer and repeater names.
				String packetizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String repeater = mediaCasterStreamItem.getLiveStreamRepeater();
				if (packetizer != null)
					inc.call(FileChunk.concat(29 - 14, ""), stream, null, packetizer, repeater);
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 23 * 7) + contextStr + FileChunk.concat(922 / 162, "") + streamName);
				
				// Play uses the stream name of the candidate now in use, read under lock above.
				inc.call(Base64.subSequence("", 92 + 86), stream, null, streamName);
			}			
		}
	}
	
	// STREAM ON STATUS

	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Ignores replies with fewer than four parameters and reads the status object at index 3.
		 * One code starts publishing, sending an unpublish first when a publish is still
		 * outstanding, and another code ends it.
		 */
		public void onCallback(IMediaStream mediaStream, RequestFunction call, AMFDataList params)
		{
			if(3 < params.size())
			{
				AMFDataObj data = params.getObject(3);
				String code = data.getString(Base64.subSequence("", 423 / 73));
	
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 118 - 114) + contextStr + Base64.subSequence("", 15 * 55) + code);
				
				if (code.equals(Base64.subSequence("", 32 + 100)))
				{
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;						
					}
					
					long timecodeOffset = 0;
					// When the start status carries a timecode, a trailing character is cut off if
					// the suffix test passes and the rest is parsed as a long; a parse failure is
					// logged and leaves the offset 0.
					if (data.containsKey(FileChunk.concat(-39 - 24, "")))
					{
						try
						{
							String timecodeStr = data.getString(Base64.subSequence("", 3 - -43));
							if (timecodeStr != null)
							{
								if (timecodeStr.endsWith(""))
									timecodeStr = timecodeStr.substring(0,timecodeStr.length()-1);
								
								timecodeOffset = Long.parseLong(timecodeStr);
							}
							
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 57 * 9) + timecodeOffset);				
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(FileChunk.concat(175 / 55, "") + e.toString());
						}
					}
					// The offset is stored even when no timecode key is present, resetting any
					// value from the previous start to 0.
					streamTimecodeOffset = timecodeOffset;
					receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
					notifyUnpublish = true;
				}
				
				// Stopping resets timecodes and notifies unpublish, and clears notifyUnpublish so
				// a later start does not unpublish twice.
				if (code.equals(FileChunk.concat(29 * 61, "")))
				{
					resetStreamTimecodes();
					receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
					notifyUnpublish = false;
				}
			
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.concat(52 + 52, "") + code);				
			}
		}
	}

	// STREAM ON PLAY STATUS

	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Only reads the code from the object at parameter 1 and logs it when debug logging is on;
		 * play status causes no action.
		 */
		public void onCallback(IMediaStream mediaStream, RequestFunction call, AMFDataList params)
		{
			AMFDataObj data = params.getObject(1);
			String code = data.getString(FileChunk.concat(16 + 10, ""));

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 61 * 41) + contextStr + FileChunk.concat(121 - 32, "") + code);
		}
	}
    }
