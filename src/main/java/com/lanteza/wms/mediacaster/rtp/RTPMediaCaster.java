/*
 * Pulls a live stream into the server over RTP, using a description provider whose class is loaded
 * by name. init reads settings, loads the provider and calls connect. connect queues a single
 * Reconnector task on the virtual host thread pool. That task asks the provider for session
 * description data, builds an RTP session and stream from it, and retries until a session opens or
 * connecting is no longer wanted. A periodic watchdog compares the newest packet sequence between
 * runs and forces a close and reconnect when no new packets arrive within the stream timeout. lock
 * guards the session and the connect flag, while stateLock guards reconnectPending and
 * watchdogRunning, which keep the reconnect task and the watchdog from working at the same time.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * Handed to the provider with each description request; when the provider reports a
	 * disconnect, it closes the session and schedules a reconnect, but only while a connection is
	 * still wanted.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		@SuppressWarnings("deprecation")
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (connectRequested)
					forceReset();
			}
		}
	}
	
	/**
	 * Runs on the thread pool, queued by scheduleReconnect; each run counts as one reconnect
	 * attempt and loops until a session opens, connecting is cancelled, the stream item is
	 * invalid, or an exception ends it. Every exit path clears reconnectPending so a later connect
	 * or forceReset can queue a new task.
	 */
	class Reconnector implements Runnable {
		private RTPMediaCaster owner = null;

		public Reconnector(RTPMediaCaster owner)
		{
			this.owner = owner;
		}

		@SuppressWarnings("deprecation")
		public void run()
		{
			int attempts = 0;
			synchronized(lock)
			{
				reconnectAttempts++;
				attempts = reconnectAttempts;
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence("", 113 + 17) + owner.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 47 * 9) + attempts);

			try {
				int providerIndex = 0;

				// Timecodes are reset and the stream marked not running before the first attempt,
				// so the reconnected stream starts fresh.
				resetStreamTimecodes();
				setStreamRunning(false);
				while (true)
				{
					long delayTime = System.currentTimeMillis();
					// The delay is floored at 100 ms, so a zero or negative value from
					// getReconnectDelay still leaves a pause between attempts; for example 0
					// becomes 100.
					int delay = Math.max(getReconnectDelay(delayTime), 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 191 / 55) + delay);
					if (delay > 0)
						Thread.sleep(delay);
					
					// wait while the watchdog is checking the stream
					synchronized (stateLock)
					{
						// While the watchdog is mid-check, this attempt is skipped and the loop
						// sleeps again; doWatchdog in turn refuses to run while reconnectPending
						// is set.
						if (watchdogRunning)
							continue;
					}

					boolean valid = getMediaCasterStreamItem().isValid();
					long connectTime = System.currentTimeMillis();
					setConnectLastAttempt(connectTime);
					resetStreamTimeout();

					synchronized (lock)
					{
						// Stops without retrying when disconnect has cleared connectRequested or
						// the stream item is no longer valid, clearing reconnectPending so a
						// future connect can queue again.
						if ((owner == null) || (!connectRequested) || (!valid))
						{
							synchronized (stateLock)
							{
								reconnectPending = false;
							}
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						// Each pass asks for the next provider index, so the first attempt uses 0,
						// the second 1, and so on.
						RTPSessionDescriptionData sdd = getStreamInfo(streamName, providerIndex);
						if (sdd.isValid())
							openRTPSession(sdd);
						providerIndex++;
						// openRTPSession sets rtpSession only when a stream was created, so a
						// non-null value is the success test; otherwise failure is reported and
						// the loop sleeps and tries again.
						if (rtpSession != null)
						{
							setConnectLastSuccess(connectTime);
							synchronized (stateLock)
							{
								reconnectPending = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							// Re-enables the port warnings that openRTPSession switches off after
							// a failed port check, so the next failure after a good connection is
							// logged again.
							logPortWarnings = true;
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
					}
				}
			}
			catch (Exception e)
			{
				// An exception ends reconnecting; no further attempt happens until connect or
				// forceReset queues a new task.
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.concat(643 / 134, "") + e.toString());
				e.printStackTrace();
				synchronized (stateLock)
				{
					reconnectPending = false;
				}
			} 
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence("", 25 - -45) + owner.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 11 * 53) + attempts);
		}
	}


	/**
	 * Values held in transportMode; the field defaults to UDP and init replaces it with the
	 * application instance setting.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	/**
	 * Set while a Reconnector is queued or running; scheduleReconnect checks it so at most one
	 * task is alive at a time.
	 */
	private boolean reconnectPending = false;
	/**
	 * Set by doWatchdog for the length of a check so the Reconnector waits instead of connecting.
	 */
	private boolean watchdogRunning = false;
	private Object stateLock = new Object();
	
	private String streamName = null;

	/**
	 * True from connect until disconnect; the Reconnector and the disconnect handler read it under
	 * lock to decide whether to keep connecting.
	 */
	private boolean connectRequested = false;

	/**
	 * Open session, or null; openRTPSession only sets it once a stream exists.
	 */
	private RTPSession rtpSession = null;
	
	private IRTPSessionDescriptionDataProvider dataProvider = null;
    private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();

	private String dataProviderClassName = Base64.subSequence("", 43 * 35);
	
	/**
	 * Limits port warnings to one round per run of failed port checks.
	 */
	private boolean logPortWarnings = true;
	private int reconnectAttempts = 0;	
	private int transportMode = RTSPTRANSPORTMODE_UDP;
	
	public RTPMediaCaster()
	{
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.concat(47 * 9, "") + this.hashCode() + "");
	}
	
	/**
	 * Settings and the provider must be ready before connect queues the first Reconnector, which
	 * calls getStreamInfo. The stream timeout and the provider class name keep their current
	 * values when the properties are absent.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.concat(35 * 19, "") + this.hashCode() + "");
		this.transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		streamTimeout = getProperties().getPropertyInt(FileChunk.concat(6 + 52, ""), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(Base64.subSequence("", 20 - -21), dataProviderClassName);
		initDataProvider();
		this.streamName = streamName;
		connect();
	}
	

	/**
	 * Loads the provider by reflection, which needs an accessible no-argument constructor, then
	 * passes this caster to its init. Any failure, such as an unknown class or a class of the
	 * wrong type, is logged and leaves dataProvider null.
	 */
	private final void initDataProvider()
	{
		try
		{
			Class<?> c = Class.forName(dataProviderClassName);
			if (c != null)
			{
				synchronized(lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)c.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.subSequence("", 30 - -10) + dataProviderClassName + Base64.subSequence("", -10 - 3) + e.toString());
		}
	}
	
	/**
	 * Returns null when no provider was loaded.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int providerIndex)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, providerIndex, sessionHandler, this);	
		else 
			return null;
	}

	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(rtpSession);
	}
	
	/**
	 * Builds an RTP session from the provider's description data, closing any existing session
	 * first.
	 */
	public void openRTPSession(RTPSessionDescriptionData sdd)
	{
		synchronized(lock)
		{
			if (rtpSession != null)
				closeRTPSession();

			String sdp = sdd.getSessionDescriptionData();
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			String rtspSessionId = rtpSessions.getNextSessionId();
	
			String appInstName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
					
			RTPStream rtspStream = RTPUtils.decodeStreamInfo(rtpContext, appInstName, sdp);
			rtspStream.setRTSPPull(sdd.isPortsNegotiated());
			// When the provider has not negotiated ports, each track's incoming RTP port, and its
			// RTCP port if it uses RTCP, is checked with the application instance before anything
			// is reserved.
			if (!sdd.isPortsNegotiated())
			{
				boolean portsValid = true;
				List<String> trackNames = rtspStream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack rtspTrack = rtspStream.getTrack(trackName);
					if (rtspTrack == null)
						continue;
					
					int negotiatedRtpPortInt = rtspTrack.getRTPInPortNum();
					int negotiatedRtcpPortInt = rtspTrack.getRTCPInPortNum();

					
					boolean isPortAvailableRTP = true;
					boolean isPortAvailableRTCP = true;
					if (negotiatedRtpPortInt > 0)
					{
						isPortAvailableRTP = appInstance.isRTPIncomingDatagramPortValid(negotiatedRtpPortInt);
					}
					if (rtspTrack.isRTCP() && negotiatedRtcpPortInt > 0)
					{
						isPortAvailableRTCP = appInstance.isRTPIncomingDatagramPortValid(negotiatedRtcpPortInt);
					}
					
					if (!isPortAvailableRTP)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.subSequence("", 29 + 127) + appInstName + FileChunk.concat(15 + 80, "") + negotiatedRtpPortInt);
						portsValid = false;
					}
					if (!isPortAvailableRTCP)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.concat(60 - -7, "") + appInstName + FileChunk.concat(40 + 48, "") + negotiatedRtcpPortInt);
						portsValid = false;
					}
				}
				// On any invalid port no session is opened: warnings are silenced until a
				// successful reconnect re-enables them, and the session id is removed.
				if (!portsValid)
				{
					logPortWarnings = false;
					if (rtpSession == null)
						rtpSessions.removeSession(rtspSessionId);
					return;
				}
				
				// All ports passed, so the port pair for each track's RTP port is reserved.
				for(String trackName : trackNames)
				{
					RTPTrack rtspTrack = rtspStream.getTrack(trackName);
					if (rtspTrack == null)
						continue;
					
					int negotiatedRtpPortInt = rtspTrack.getRTPInPortNum();
					if (negotiatedRtpPortInt > 0)
					{
						rtpContext.acquireUDPPortPair(negotiatedRtpPortInt);
					}
				}
			}
			
			
			RTPSession rtspSession = new RTPSession(rtspSessionId);
			rtpSessions.addSession(rtspSession);
			
			rtspStream.setMode(2);
			
			rtspSession.addRTSPStream(rtspStream);
			rtspSession.setAppInstance(appInstance);
			
			rtspStream.setAppName(appInstance.getApplication().getName());
			rtspStream.setAppInstanceName(appInstance.getName());
			
			// Splits the stream name into a name and an extension using the configured stream
			// extension.
			String []nameParts = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
			String nameStr = nameParts[0];
			String extStr = nameParts[1];
			
			rtspStream.setStreamName(nameStr);
			rtspStream.setStreamNameLogging(nameStr);
			rtspStream.setStreamExt(extStr);
			rtspStream.setStreamType(mediaCasterDef.getStreamType());
			rtspStream.setCheckSSRC(false);
			rtspStream.setCheckIpAddr(true);
			
			rtpSessions.notifySessionCreate(appInstance, rtspSession);

			RTPRequestStatus requestStatus = new RTPRequestStatus();
			rtspStream.announce(requestStatus);
			
			// createStream runs only when announce did not already produce a stream. Each track is
			// then set up and played, the stream recorded, and only then is rtpSession set and the
			// provider told through onSessionStart.
			if (!rtspStream.streamExists())
				rtspStream.createStream(requestStatus);
			if (rtspStream.streamExists())
			{
				setStream(rtspStream.getStream());
				List<String> trackNames = rtspStream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack rtspTrack = rtspStream.getTrack(trackName);
					if (rtspTrack == null)
						continue;
					rtspTrack.setup(requestStatus, null);
					rtspTrack.play(requestStatus, false);
				}
				rtspStream.record(requestStatus);
				
				rtspStream.getMetadataPacket();
				
				rtpSession = rtspSession;
				onSessionStart(rtspSession);
			}
			
			// If no stream came into being, rtpSession is still null after the close above, so the
			// session is removed and the failed attempt leaves nothing registered.
			if (rtpSession == null)
				rtpSessions.removeSession(rtspSessionId);
		}
	}
	
	
	/**
	 * Tells the provider first, passing the current session, which may be null, then shuts the
	 * session down, removes the live packetizer by stream name and clears the stream. Resetting
	 * streamMissingTime and streamLastSeq makes the watchdog start a fresh timeout count for the
	 * next session.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence("", 870 / 135)+this.hashCode()+""+this.appInstance.getContextStr()+""+streamName+"");
		synchronized(lock)
		{
			if (dataProvider != null)
			{
				dataProvider.sessionStop(rtpSession);
			}
			
			RTPSession rtspSession = rtpSession;
			if (rtspSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				appInstance.getVHost().getRTPContext().shutdownRTPSession(rtspSession);
				IMediaStream stream = getStream();
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				setStream(null);
			}
			rtpSession = null;
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Marks the connection as wanted and queues a reconnect; returns true at once without waiting
	 * for the outcome.
	 */
	public boolean connect()
	{
		int retries = 0;
		synchronized (lock)
		{
			connectRequested = true;
			scheduleReconnect();
		}
		return true;
	}

	/**
	 * Test-and-set under stateLock, so only one caller per pending period submits a Reconnector;
	 * the submit happens after stateLock is released.
	 */
	private final void scheduleReconnect()
	{
		boolean doit = false;
		synchronized(stateLock)
		{
			if (!reconnectPending)
			{
				doit = true;
				reconnectPending = true;
			}
		}
		
		if (doit)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}


	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.concat(103 + 121, ""));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.concat(43 * 21, ""));
	}

	/**
	 * connectRequested is cleared before closing, so a running Reconnector stops at its next check
	 * and the disconnect handler does nothing.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.concat(56 + 107, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			connectRequested = false;
			closeRTPSession();
		}
	}
	
	/**
	 * Closes and reconnects; if a Reconnector is already pending, no second one is queued and the
	 * pending one carries on.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.concat(402 / 108, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.subSequence("", 124 - 90));
			closeRTPSession();
			scheduleReconnect();
		}
	}

	/**
	 * Only streams implementing IMediaStreamTimecodeControl can be reset; other streams just log a
	 * warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream mediaStream = getStream();
		if (mediaStream != null)
		{
			if (mediaStream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(FileChunk.concat(509 / 105, ""));
				((IMediaStreamTimecodeControl)mediaStream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.subSequence("", 29 * 23));
		}
	}


	public void shutdown(boolean lockAlreadyObtained)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence("", 11 * 49)+this.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.concat(1192 / 188, "")+streamName);
		disconnect();
	}
	
	/**
	 * Skips the check while a reconnect is pending and sets watchdogRunning for its duration so
	 * the Reconnector waits; an exception is logged and the result stays false.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(stateLock)
		{
			if (reconnectPending)
				return false;
			watchdogRunning = true;	
		}
		
		boolean isHealthy = false;
		try
		{
			isHealthy = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.subSequence("", 780 / 171)+e.toString());
		}

		synchronized(stateLock)
		{
			watchdogRunning = false;	
		}
		
		return isHealthy;
	}
	
	/**
	 * The provider's doIdle runs first; when it returns true the timeout check is skipped and
	 * reason stays 0. Otherwise reason is 1 with no timeout set, 6 with no session, 4 with no
	 * stream, 100 while packets arrive and 101 while they are missing.
	 */
	public boolean doWatchdogInternal()
	{
		boolean doCallback = false;
		synchronized(lock)
		{
			if (dataProvider != null)
			{
				doCallback = dataProvider.doIdle(this);
			}
		}
		
		if (validateMediaCaster())
		{
			int reason = 0;
			long connectTime = 0;
			long curTime = System.currentTimeMillis();
			
			if (!doCallback)
			{
				if (streamTimeout <= 0)
					reason = 1;
				else
				{
					synchronized(lock)
					{
						if (rtpSession == null)
						{
							reason = 6;
						}
						else
						{
							IMediaStream mediaStream = getStream();
							if (mediaStream == null)
							{
								reason = 4;
							}
							else
							{
								reason = 100;
								boolean packetsMissing = false;
								boolean streamMissing = false;
								List<AMFPacket> packets = mediaStream.getPlayPackets();
	
								 // A stall is an empty play packet list, or a last sequence number
								 // equal to the one seen at the previous check.
								 if (packets.size() == 0)
									packetsMissing = true;
								 else
								 {
									 long lastPacketSeq = packets.get(packets.size()-1).getSeq();
									 if (lastPacketSeq != streamLastSeq)
										 streamLastSeq = lastPacketSeq;
									 else
										 packetsMissing = true;
								 }
								 
								if (packetsMissing)
								{
									reason = 101;
									// With streamTimeout 12000, the first stalled check at time T
									// only records T; a stalled check at T+13000 gives 13000 >
									// 12000 and triggers a reset. Any check with new packets sets
									// the stall start back to -1.
									if (streamMissingTime == -1)
									{
										streamMissingTime = curTime;
									}
									else
									{
										connectTime = curTime - streamMissingTime;
										if (connectTime > streamTimeout)
											streamMissing = true;
									}
								}
								else
									streamMissingTime = -1;
								
								if (streamMissing)
								{
									// resetMediaCaster decides whether a reset is allowed now; if
									// so, the stream is marked not running, the reset time
									// recorded and the session closed and reconnected.
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence("", 217 / 41)+this.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.subSequence("", 105 + 118)+streamTimeout+Base64.subSequence("", 352 / 117)+connectTime+FileChunk.concat(28 - 24, "")+reason);
										setStreamRunning(false);
										setStreamTimeoutLastReset(curTime);
										forceReset();
									}
								}
								else
								{
									if (!packetsMissing)
										setStreamRunning(true);
								}
							}
						}
					}
				}
			}

			// Reason and time are recorded on every check that passes validateMediaCaster,
			// including those handled by the provider.
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(curTime);
		}
		
		return false;
	}


	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
	
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}


}
