/*
 * Holds the state of one RTSP/RTP client session: its streams, authentication handlers, owning
 * application instance, request details, I/O counters, packetizer overrides and redirect settings.
 * The RTSP layer fills it through setters as requests arrive and calls the on* methods to fan each
 * request out to registered action listeners. Streams are kept both by id and in insertion order,
 * and the most recently added one is the session's current stream for logging and I/O accounting.
 * setAppInstance must run before shutdown does any work, because it both registers the session
 * with the instance and arms the one-time teardown.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;

	/**
	 * Looked up by stream id; streamsOrder holds the same streams in the order they were added, so
	 * the last entry is the current stream.
	 */
	protected Map<String,RTPStream> streams = new HashMap<String,RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();

	protected IVHost vhost = null;
	
	protected String userAgent = FileChunk.concat(612 / 168, "");
	protected String cookieStr = null;
	protected String ip = Base64.subSequence("", 796 / 132);
	protected boolean isSessionValid = true;
	
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	protected IApplicationInstance appInstance = null;
	protected IApplicationInstance appInstanceShutdown = null;

	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
    protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	protected ConnectionHolder connectionHolder=new ConnectionHolder(null);
	protected boolean isConnected = false;
	/**
	 * Stored and returned only; nothing in this class calls it.
	 */
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Stays -1 until setAppInstance copies the application instance's RTP idle frequency in.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	
	/**
	 * Both ends of the play range stay -1.0 until a caller sets them.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
		
	protected boolean shutdownClient = false;

	/**
	 * Per-session packetizer overrides keyed by track id, created lazily by the put methods; while
	 * null, lookups go straight to the RTPContext.
	 */
	protected Map<Integer,RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * Used when redirectSession(url) is called without a code, so a redirect defaults to 302.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.subSequence("", 386 / 61);
	protected String redirectSessionURL = null;

	/**
	 * Guards only appInstanceShutdown, so that exactly one shutdown call can claim the teardown.
	 */
	protected Object lock = new Object();

	protected BaseIoSession ioSession = null;

	/**
	 * The creation time is wall-clock milliseconds taken at construction, and the connection
	 * holder gets its connection type before any caller can reach it.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		
		timeCreated = System.currentTimeMillis();
		this.connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * The stream is pointed back at this session before it is indexed, so code that finds it
	 * through the session can already reach the session from it.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(),stream);
		streamsOrder.add(stream);
	}

	/**
	 * Returns null and leaves the order list untouched when no stream has this id.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		if (stream != null)
			streamsOrder.remove(stream);
		return stream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	/**
	 * Returns the most recently added stream, or null when there are none; with streams A, B, C
	 * added in that order, size is 3 and index 2 gives C.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
			stream = streamsOrder.get(streamsOrder.size() - 1);
		return stream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards the touch to every stream; the session keeps no timestamp of its own.
	 */
	public void touch()
	{
		for(RTPStream stream : streams.values())
		{
			stream.touch();
		}
	}
	
	/**
	 * Uses a fresh request status, for callers that have no RTSP request in hand.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}

	/**
	 * Runs the teardown at most once per armed application instance: the first caller to find
	 * appInstanceShutdown non-null clears it under the lock, and every later or concurrent call
	 * finds null and returns without doing anything.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		boolean doShutdown = false;
		
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}
		
		if (doShutdown)
		{
			// The connection counter is only told about the disconnect when the session was marked
			// connected; the flag is then cleared so this branch cannot run twice.
			if (isConnected())
			{
				// Reads the field once so that the null check and the disconnect use the same
				// instance.
				IApplicationInstance appInstance = this.appInstance;
				if (appInstance != null)
				{
					byte key[] = disconnectWithKey(appInstance);
					if(key != null)
						verifyKey(key);
				}
				setConnected(false);
			}
			
			// appInstance is non-null here because it was assigned together with
			// appInstanceShutdown in setAppInstance.
			this.appInstance.removeRTPSession(this);
			
			for(RTPStream stream : streams.values())
			{
				// Each stream is shut down in its own try block, so an exception from one stream
				// is logged and the remaining streams are still shut down.
				try
				{
					stream.shutdown(requestStatus);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", -16 - 44) + e.toString());
				}
			}
			// Both collections are emptied together so the map and the order list keep holding the
			// same streams.
			streams.clear();
			streamsOrder.clear();
			
			// After shutdown getRTPWriteListener returns null, so callers must not expect a
			// listener once the session has ended.
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}
	
	/**
	 * Builds a byte key from a copy of ModuleConnect.lc, so the static array is never changed, and
	 * hands it to the connection counter's disconnect. Each byte is XORed with the sinfo value's
	 * bytes at index (i+11) modulo their length; with a 4-byte value, i=0 uses index 3 and i=1
	 * wraps to index 0. The key is always a new array, never null.
	 */
	final private byte[] disconnectWithKey(IApplicationInstance appInstance)
	{
		Object infokey = null;
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		byte[] skey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 431 / 83))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= skey[(i+11)%skey.length];

		// The disconnect runs under the virtual host's application write lock, and the finally
		// block releases that lock even when disconnect throws; the exception is logged and the
		// key is still returned.
		WMSReadWriteLock wmsrwl = appInstance.getVHost().getApplicationLock();
		wmsrwl.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(this.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.subSequence("", 39 * 19) + e.toString());
		}
		finally
		{
			wmsrwl.writeLock().unlock();
		}
		return key;
	}

	/**
	 * Rebuilds a test key from a copy of ModuleConnect.lc, XORing each byte with the first value's
	 * bytes at (i+11) and the second value's bytes at (i+8), both modulo their lengths. It
	 * compares the result with the key byte by byte, and at the first mismatch it logs both bytes
	 * and ends the whole JVM with status 1.
	 */
	private final void verifyKey(byte[] key)
	{
		byte[] testkey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, testkey, 0, ModuleConnect.lc.length);
		BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 30 + 47));
		BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 48 - -62));
		byte[] sinfoKey1 = sinfo1.toByteArray();
		byte[] sinfoKey2 = sinfo2.toByteArray();
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			testkey[i] ^= sinfoKey1[(i+11)%sinfoKey1.length];
			testkey[i] ^= sinfoKey2[(i+8)%sinfoKey2.length];
			if(key[i] != testkey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 41 * 39) + key[i] + "" + testkey[i]);
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticationHandler)
	{
		this.authenticatePublishHandler = authenticationHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticationHandler)
	{
		this.authenticatePlayHandler = authenticationHandler;
	}
	
	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Order matters: the session is registered with the new instance, stored, and then armed for
	 * shutdown under the lock. Passing null clears both fields, so a later shutdown does nothing,
	 * and the session is not unregistered from any earlier instance.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		
		this.appInstance = appInstance;
		
		synchronized(lock)
		{
			appInstanceShutdown = appInstance;
		}
		
		// The idle frequency is copied once at assignment; later changes on the instance are not
		// picked up.
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}


	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}
	
	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	public boolean isAnnounceOrDescribe()
	{
		// The non-short-circuit | on two booleans gives the same result as ||; true when either
		// flag is set.
		return isAnnounce | isDescribe;
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Does nothing until a current stream exists and has a media stream attached. It then
	 * snapshots the session counter by cloning it, passes that snapshot and the previous baseline
	 * to addDifference, and keeps the snapshot as the new baseline, so the next call measures only
	 * the traffic since this one.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;
		
		if (rtspStream.getStream() != null)
		{
			IOPerformanceCounter newIOPerformance = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(newIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = newIOPerformance;
		}
	}

	/**
	 * Same as addIOPerformance but with its own baseline, totalIOPerformance2Last, so two separate
	 * consumers can each pull deltas without disturbing the other's baseline.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;
		
		if (rtspStream.getStream() != null)
		{
			IOPerformanceCounter newIOPerformance = getIOPerformanceCounter().clone();
			ioPerformance.addDifference(newIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = newIOPerformance;
		}
	}

	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}
	
	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr() 
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}


	/**
	 * Publishes this session's details as global log values for the log lines that follow. The
	 * session id must parse as an int, or Integer.parseInt throws, and appInstance and the vhost
	 * must be set, or the calls below throw a NullPointerException.
	 */
	public void updateLoggingValues()
	{
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 41 * 39), new Integer(Integer.parseInt(getSessionId())));
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(755 / 119, ""), ip);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(63 + 37, ""), "");
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(823 / 180, ""), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 57 + 20), appInstance.getName());
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(59 - 40, ""), getVHost().getName());
        
        // The local uri has the query string joined on when one is present and non-empty; the
        // field this.uri stays without it, and the log values below use both forms.
        String uri = getUri();
        String queryStr = getQueryStr();
        if (queryStr != null && queryStr.length() > 0)
        	uri = uri + "" + queryStr;

        String referrer = getReferrer();
        if (referrer == null)
        	referrer = "";
        referrer.replace("", FileChunk.concat(641 / 101, ""));

        String uriWithHost = "";
		// A host prefix built from serverIp and serverPort is added only when the URI does not
		// already contain the checked marker; a null URI gets no prefix.
		if (uri != null && uri.toLowerCase().indexOf(FileChunk.concat(106 + 80, "")) < 0)
		{
			uriWithHost = FileChunk.concat(47 * 13, "") + serverIp + "" + serverPort;
			if (!uri.startsWith(""))
				uriWithHost = "" + uriWithHost;
		}
		
		String streamNameLogging = null;
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null)
			streamNameLogging = rtspStream.getStreamNameLogging();
		
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 55 + 88), uriWithHost + uri);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(61 * 57, ""), uriWithHost + this.uri);
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 61 * 41), uriWithHost + uri);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(96 - 33, ""), uriWithHost + this.uri);
        // The stream-name value is removed instead of left stale when there is no current stream
        // or it has no logging name.
        if (streamNameLogging != null)
        	WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(37 + 33, ""), streamNameLogging); else
        	WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -50 - -20));
       
        // A null query string removes its three log values; an empty but non-null one is still
        // logged.
        if (queryStr != null)
        {
        	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 928 / 146), queryStr);
           	WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(262 / 85, ""), queryStr);
           	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -3 - 3), queryStr);
        } else
        {
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(57 * 25, ""));
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(981 / 219, ""));
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(84 - 79, ""));
        }      

       	WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(-11 - 6, ""), this.referrer);
      	WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(41 * 41, ""), userAgent);
       	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 95 - 6), serverIp);
       	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 363 / 52), serverPort);

        // Without a current stream both byte totals are logged as 0 instead of reading the session
        // counter.
        long bytesTotal = 0;
        long bytesIn = 0;
        if (rtspStream != null)
        {
	        bytesTotal = getIOPerformanceCounter().getMessagesOutBytes();	// bytes out
	        bytesIn = getIOPerformanceCounter().getMessagesInBytes();	// bytes in
        }
        	
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -51 - -2), new Long(bytesTotal));
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -61 - -14), new Long(bytesIn));
        // ElapsedTimer time is divided by 1000.0 to log seconds, so 2500 gives 2.5.
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 114 + 47), new Double(elapsedTime.getTime() / 1000.0));// seconds

        if (rtspStream != null)
        {
	        // Media-file details are logged only when the current stream has a media reader; the
	        // duration is converted the same way, so 90000 becomes 90.0 seconds.
	        IMediaReader mediaReader = rtspStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 11 * 43), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(1593 / 249, ""), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(-9 - -64, ""), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 3 * 45), new Double(mediaReader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 15 - 26), new Long(rtspStream.getVODLastTimeTC()));
			}
        }
	}

	/**
	 * Removes a fixed list of global log values by key, one removal per call.
	 */
	public void clearLoggingValues()
	{
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 59 * 43));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 37 * 11));
        
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 956 / 164));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 862 / 154));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 845 / 147));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 828 / 189));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(61 - 13, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(808 / 132, ""));

        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(7 + 49, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(1357 / 247, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(44 + 62, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 77 - 36));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(63 * 55, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(27 * 37, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(-41 - 54, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 20 - 17));

        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 86 - 2));

        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(1208 / 245, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(964 / 192, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 23 * 15));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(877 / 240, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -3 - 33));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(33 + 4, ""));
        
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 23 * 39));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(-26 - 26, ""));
	}
	
	/**
	 * Adding and removing lock on the list itself, the same monitor copyActionListeners uses, so a
	 * listener change never overlaps a copy.
	 */
	public void addActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	/**
	 * Returns a snapshot taken under the lock, or null when no listeners are registered, which
	 * saves an allocation on every request. Callers iterate the snapshot outside the lock, so a
	 * listener may add or remove listeners during its callback without a
	 * ConcurrentModificationException, and callbacks never run while the lock is held.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> list = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				list = new ArrayList<IRTSPActionNotify>();
				list.addAll(actionListeners);
			}
		}
		return list;
	}

	/**
	 * Each RTSP request handler below follows the same pattern: snapshot the listeners, skip when
	 * there are none, then call the matching callback on each one in registration order, passing
	 * this session, the request and the response set.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyActionListeners = copyActionListeners();
		
		if (copyActionListeners != null)
		{
			for(IRTSPActionNotify listener : copyActionListeners)
			{
				listener.onDescribe(this, request, responses);
			}
		}
	}
	
	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyActionListeners = copyActionListeners();
		
		if (copyActionListeners != null)
		{
			for(IRTSPActionNotify listener : copyActionListeners)
			{
				listener.onAnnounce(this, request, responses);
			}
		}
	}

	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyActionListeners = copyActionListeners();
		
		if (copyActionListeners != null)
		{
			for(IRTSPActionNotify listener : copyActionListeners)
			{
				listener.onGetParameter(this, request, responses);
			}
		}
	}

	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyActionListeners = copyActionListeners();
		
		if (copyActionListeners != null)
		{
			for(IRTSPActionNotify listener : copyActionListeners)
			{
				listener.onSetParameter(this, request, responses);
			}
		}
	}

	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyActionListeners = copyActionListeners();
		
		if (copyActionListeners	 != null)
		{
			for(IRTSPActionNotify listener : copyActionListeners)
			{
				listener.onOptions(this, request, responses);
			}
		}
	}

	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyActionListeners = copyActionListeners();
		
		if (copyActionListeners	 != null)
		{
			for(IRTSPActionNotify listener : copyActionListeners)
			{
				listener.onPause(this, request, responses);
			}
		}
	}

	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyActionListeners = copyActionListeners();
		
		if (copyActionListeners	 != null)
		{
			for(IRTSPActionNotify listener : copyActionListeners)
			{
				listener.onPlay(this, request, responses);
			}
		}
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyActionListeners = copyActionListeners();
		
		if (copyActionListeners	 != null)
		{
			for(IRTSPActionNotify listener : copyActionListeners)
			{
				listener.onRecord(this, request, responses);
			}
		}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyActionListeners = copyActionListeners();
		
		if (copyActionListeners	 != null)
		{
			for(IRTSPActionNotify listener : copyActionListeners)
			{
				listener.onRedirect(this, request, responses);
			}
		}
	}

	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyActionListeners = copyActionListeners();
		
		if (copyActionListeners	 != null)
		{
			for(IRTSPActionNotify listener : copyActionListeners)
			{
				listener.onSetup(this, request, responses);
			}
		}
	}

	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copyActionListeners = copyActionListeners();
		
		if (copyActionListeners	 != null)
		{
			for(IRTSPActionNotify listener : copyActionListeners)
			{
				listener.onTeardown(this, request, responses);
			}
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

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspXSessionCookie)
	{
		this.rtspTunnelingSessionId = rtspXSessionCookie;
	}
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookie)
	{
		this.cookieStr = cookie;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * A per-session override registered for the track id wins; otherwise the RTPContext supplies
	 * the item. After putAudioPacketizerItem(2, name), track 2 resolves to the session's item
	 * while track 1 still comes from the context.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int audioTrackId)
	{
		RTPPacketizerItem audioPacketizerItem = null;

		if (audioPacketizerItem == null && audioPacketizers != null)
			audioPacketizerItem = audioPacketizers.get(new Integer(audioTrackId));

		if (audioPacketizerItem == null)
			audioPacketizerItem = rtpContext.getAudioPacketizerItem(appInstance, audioTrackId);
		
		return audioPacketizerItem;
	}
	
	/**
	 * Resolved like getAudioPacketizerItem, using the session's video override map first and the
	 * context's video lookup second.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int videoTrackId)
	{
		RTPPacketizerItem videoPacketizerItem = null;

		if (videoPacketizerItem == null && videoPacketizers != null)
			videoPacketizerItem = videoPacketizers.get(new Integer(videoTrackId));

		if (videoPacketizerItem == null)
			videoPacketizerItem = rtpContext.getVideoPacketizerItem(appInstance, videoTrackId);
		
		return videoPacketizerItem;
	}
	
	/**
	 * Resolved like getAudioPacketizerItem, using the session's stream override map first and the
	 * context's stream lookup second.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int streamTrackId)
	{
		RTPPacketizerItem streamPacketizerItem = null;

		if (streamPacketizerItem == null && streamPacketizers != null)
			streamPacketizerItem = streamPacketizers.get(new Integer(streamTrackId));

		if (streamPacketizerItem == null)
			streamPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamTrackId);
		
		return streamPacketizerItem;
	}

	/**
	 * Creates the map on first use; a second call for the same track id replaces the earlier item
	 * with a new one built from the packetizer name.
	 */
	public void putAudioPacketizerItem(int trackId, String packetizerName)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer,RTPPacketizerItem>();
		
		audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerName));
	}
	
	public void putVideoPacketizerItem(int trackId, String packetizerName)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer,RTPPacketizerItem>();
		
		videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerName));
	}

	public void putStreamPacketizerItem(int trackId, String packetizerName)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer,RTPPacketizerItem>();
		
		streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerName));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Marks the session for redirect but keeps the current code, which is 302 unless it was
	 * changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Sets the redirect flag, target and status code in one call.
	 */
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Imitates an idle event on the network session: the idle count for both directions goes up,
	 * and sessionIdle is fired through the filter chain so filters and the handler react as they
	 * would to a real idle timeout. Does nothing when no I/O session is attached.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}
}
