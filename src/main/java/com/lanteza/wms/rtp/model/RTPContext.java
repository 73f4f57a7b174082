/*
 * Holds per-virtual-host RTP state: the session registry, RTP streams cached by id, the
 * de-packetizer list, default packetizer items per codec id, and RTSP tunneling sessions by id.
 * Port and socket calls pass through to the UDP port manager taken from Server.getInstance().
 * Packetizer lookups first try an application RTP property named after the codec, then the
 * defaults registered in the constructor. Each shared map is guarded by synchronizing on the map
 * itself. doWatchdog must be called periodically to shut down tunneling sessions that closed more
 * than ten seconds earlier.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vHost = null;
	private Map<String, RTPStream> rtpStreams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager udpPortManager = null;
	
	private Map<Integer,RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer,RTPPacketizerItem>();
	private Map<Integer,RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer,RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	/**
	 * Registers default packetizer items per codec id; a later put with the same id replaces a
	 * default.
	 */
	public RTPContext(IVHost vhost)
	{
		this.vHost = vhost;
		this.sessions = new RTPSessions(this.vHost);
		this.udpPortManager = Server.getInstance().getUDPPortManager();
		putAudioPacketizerItem(10, new RTPPacketizerItem(FileChunk.concat(19 * 53, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(FileChunk.concat(31 + 47, "")));
		putAudioPacketizerItem(11, new RTPPacketizerItem(FileChunk.concat(53 - 35, "")));
		putVideoPacketizerItem(7, new RTPPacketizerItem(FileChunk.concat(13 * 17, "")));
		putVideoPacketizerItem(2, new RTPPacketizerItem(Base64.subSequence("", 2 + 18)));
		putStreamPacketizerItem(0, new RTPPacketizerItem(Base64.subSequence("", 3 * 37)));
	}
	
	/**
	 * Takes a snapshot under the lock and shuts sessions down outside it, so shutdown work does
	 * not block other map users. A negative close time means the session is still open. A session
	 * closed at time t is removed on the first run after t + 10000 ms.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> sessions = null;
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				sessions = new ArrayList<RTSPTunnelingSession>();
				sessions.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (sessions != null)
		{
			long nowms = System.currentTimeMillis();
			for(RTSPTunnelingSession tunnelingSession : sessions)
			{
				long closedMS = tunnelingSession.getCloseTime();
				if (closedMS >= 0L)
				{
					if (nowms - closedMS > 10000L)
					{
						String rtspTunnelingSessionId = tunnelingSession.getRTSPTunnelingSessionId();
						tunnelingSession.shutdown();
						synchronized(rtspTunnelingSessions)
						{
							rtspTunnelingSessions.remove(rtspTunnelingSessionId);
						}
					}
				}
			}
		}
		
	}
	
	public void init()
	{
	}
	
	public void shutdown()
	{
	}

	/**
	 * A property value creates a new item on every call; without one the registered default is
	 * returned, or null for an unregistered codec.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		String kname = FileChunk.concat(727 / 119, "") + FLVUtils.audioCodecToString(codec);
		String kvalue = appInstance.getRTPProperties().getPropertyStr(kname, null);
		if (kvalue != null)
			return new RTPPacketizerItem(kvalue);
		
		return audioPacketizerItems.get(new Integer(codec));
	}

	public void putAudioPacketizerItem(int codec, RTPPacketizerItem audioPacketizerItem)
	{
		this.audioPacketizerItems.put(new Integer(codec), audioPacketizerItem);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		String kname = Base64.subSequence("", 52 - 2) + FLVUtils.videoCodecToString(codec);
		String kvalue = appInstance.getRTPProperties().getPropertyStr(kname, null);
		if (kvalue != null)
			return new RTPPacketizerItem(kvalue);

		return videoPacketizerItems.get(new Integer(codec));
	}

	public void putVideoPacketizerItem(int codec, RTPPacketizerItem videoPacketizerItem)
	{
		this.videoPacketizerItems.put(new Integer(codec), videoPacketizerItem);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		String kname = FileChunk.concat(9 - -33, "") + FLVUtils.streamCodecToString(codec);
		String kvalue = appInstance.getRTPProperties().getPropertyStr(kname, null);
		if (kvalue != null)
			return new RTPPacketizerItem(kvalue);

		return streamPacketizerItems.get(new Integer(codec));
	}

	public void putStreamPacketizerItem(int codec, RTPPacketizerItem streamPacketizerItem)
	{
		this.streamPacketizerItems.put(new Integer(codec), streamPacketizerItem);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vHost.getUDPTransportManager();
	}
	
	/**
	 * Returns the port manager's lock, not one owned by this context, so it is shared with every
	 * other user of that manager.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}
	
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}

	public int[] expandToPortPair(int basePort)
	{
		return udpPortManager.expandToPortPair(basePort);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}
	
	/**
	 * Keyed by stream id, so caching a second stream with the same id replaces the first.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(rtpStreams)
		{
			rtpStreams.put(rtpStream.getStreamId(), rtpStream);
		}
	}
	
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized(rtpStreams)
		{
			rtpStream = rtpStreams.remove(streamId);
		}
		return rtpStream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return this.dePacketizerList;
	}

	/**
	 * Picks the first item, in the order getDePacketizerItemNames returns them, whose instance
	 * exists and accepts the track; null when none does.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String dePacketizerItemName = null;
		for(String dePacketizerName : this.dePacketizerList.getDePacketizerItemNames())
		{
			RTPDePacketizerItem item = this.dePacketizerList.getDePacketizerItem(dePacketizerName);
			IRTPDePacketizer instance = item.getInstance();
			if (instance != null && instance.canHandle(track))
			{
				dePacketizerItemName = dePacketizerName;
				break;
			}
		}
		
		return dePacketizerItemName;
	}

	/**
	 * Returns the tunneling map itself, letting callers hold the same monitor as the methods below
	 * across several calls.
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
		return rtspTunnelingSession;
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
		return rtspTunnelingSession;
	}

	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		boolean eRet = false;
		synchronized(rtspTunnelingSessions)
		{
			eRet = rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}
		return eRet;
	}

	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, rtspTunnelingSession);
		}
	}
	
	/**
	 * notifySessionDestroy runs before shutdown, and removal from the registry follows it. Any
	 * exception is logged with the session id and skips the remaining steps, including removal and
	 * the connect-log entry.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		try
		{
			RTPSessions sessions = getSessions();
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			sessions.removeSession(rtpSession);
			
			if(rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.concat(20 + 39, ""), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 85 + 19) + sessionId + FileChunk.concat(51 * 31, "") + e.toString());
		}
	}
	
}
