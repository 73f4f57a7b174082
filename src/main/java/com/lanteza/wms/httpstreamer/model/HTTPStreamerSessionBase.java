/*
 * Holds the state of one HTTP streaming session: request details copied from the incoming HTTP
 * request, timeout tracking, play logging, stream-domain and file-info registries, and redirect
 * responses. Most flags and timing fields are read and written under the single lock object, while
 * the stream-name-parts map and the stream-domain set are guarded by synchronizing on those
 * collections themselves. extractHTTPRequestInfo fills the request fields that updateLoggingValues
 * later publishes as global log values, and clearLoggingValues removes them again, so the two are
 * called in pairs around log writes. shutdown tears the session down in a fixed order: adapter
 * shutdown, repeater release, final play log, deactivation, then stream close and removal.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Declared abstract, so only subclasses are instantiated; the two private fields are reached only
 * through the accessors below.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
    public static final String DATEFORMAT = "";
	/**
	 * Formats dates in the GMT zone with the default locale for getHTTPDate; FastDateFormat is
	 * thread-safe, so this one instance can serve concurrent request threads.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.concat(562 / 180, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * Starts false and changes only through setValidated, which is protected and so reachable only
	 * from subclasses and this package.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * When false, isTimeout reports no timeout whatever the elapsed time.
	 */
	protected boolean timeoutSession = false;
	/**
	 * Allowed idle time, compared against differences of the millisecond values passed to touch
	 * and isTimeout.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * Stays -1 until the first touch; until then isTimeout measures idle time from firstCheck
	 * instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Recorded on the first isTimeout call, so a session that never receives a touch can still
	 * expire.
	 */
	protected long firstCheck = -1;
	/**
	 * Single monitor for the flags, timing fields, userHTTPHeaders and fileInfoMap; getLock
	 * exposes it to other code.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	/**
	 * Read and written without lock, unlike isActive.
	 */
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	/**
	 * Set once a play entry has been logged; shutdown writes its final log entry only when this is
	 * set, then clears it.
	 */
	protected boolean isPlayLogged = false;
	/**
	 * Snapshot of the stream's cumulative media IO counters from the last addIOPerformance call;
	 * totalIOPerformance2Last is the separate baseline for addIOPerformance2.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Keyed by URI and guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Filled by setUserHTTPHeader and copied onto responses by addUserHTTPHeaders; guarded by
	 * lock.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();

	protected String cookieStr = null;
	/**
	 * Filled from the request's header map in extractHTTPRequestInfo and accessed without locking.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Holds keys built by getStreamDomainStr and is guarded by synchronizing on the set itself.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected boolean redirectSession = false;
	/**
	 * Default status for redirects is 302 Found; redirectSession with a code argument or
	 * setRedirectSessionCode replaces it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	
	/**
	 * Builds a key from the virtual host name, the application context string and the given
	 * domain, in that order; it uses the appInstance argument rather than the field, and both it
	 * and its vhost must be non-null.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamDomain)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(appInstance.getVHost().getName());
		sb.append("");
		sb.append(appInstance.getContextStr());
		sb.append("");
		sb.append(streamDomain);
		return sb.toString();
	}
	
	/**
	 * Delegates to the media-caster stream lock with this session's appInstance;
	 * releaseRepeaterStreams undoes it during shutdown.
	 */
	public void lockRepeaterStreams(List<String> streamDomains, String streamName, String streamExt, String appendToStreamName)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamDomains, appInstance, streamName, streamExt, appendToStreamName);
	}

	/**
	 * Private and called only from shutdown.
	 */
	private final void releaseRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	/**
	 * Code that synchronizes on this object excludes every method here that guards its fields with
	 * lock.
	 */
	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Stores the time under lock so isTimeout reads a consistent value.
	 */
	public void touch(long curTimeMillis)
	{
		synchronized (lock)
		{
			this.lastRequest = curTimeMillis;
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Example: with sessionTimeout 20000 and lastRequest 1000, a check at 21500 gives a gap of
	 * 20500 and times out, while a check at 21000 gives exactly 20000 and does not, because the
	 * test is strictly greater.
	 */
	public boolean isTimeout(long curTimeMillis)
	{
		boolean isTimeout = false;
		synchronized (lock)
		{
			// The first call fixes the baseline used while no touch has happened; it is set even
			// when timeoutSession is false.
			if (firstCheck == -1)
				firstCheck = curTimeMillis;
			if (timeoutSession == true)
			{
				// A touched session measures idle time from its last request, an untouched one
				// from the first check.
				if (lastRequest >= 0)
				{
					if ((curTimeMillis - lastRequest) > sessionTimeout)
						isTimeout = true;
				}
				else if ((curTimeMillis - firstCheck) > sessionTimeout)
					isTimeout = true;
			}
		}
		return isTimeout;
	}

	public void setActive(boolean isActive)
	{
		synchronized (lock)
		{
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		boolean ret = false;
		synchronized (lock)
		{
			ret = isActive;
		}
		return ret;
	}

	/**
	 * Only a VHostWorkerThread carries an application context; on any other thread the call does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Each stage runs in its own try block, so a failure in one is logged and the remaining stages
	 * still run.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streams = null;
		// Stream and appInstance are copied under lock into locals, so later steps use one stable
		// pair even if setters run concurrently.
		synchronized (lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}
		if (appInstance != null)
		{
			streams = appInstance.getStreams();
			// Sets the worker thread's application context before calling into the adapter and the
			// stream map.
			setThreadContext(appInstance);
		}
		
		try
		{
			if (httpStreamerAdapter != null)
			{
				httpStreamerAdapter.shutdownSession(appInstance, this);
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence("", -51 - 16));
		}

		try
		{
			// release repeater streams
			releaseRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence("", 13 - 12));
		}
		
		try
		{
	        // Log values are published only around this info call and then cleared, and the
	        // play-logged flag is reset so a second shutdown does not log again.
	        if (stream != null && isPlayLogged())
	        {
		        updateLoggingValues();
	            WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, Base64.subSequence("", -10 - 18), "", 200, stream.getName());
		        clearLoggingValues();
	        	setPlayLogged(false);
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.concat(3 * 53, ""));
		}

		// Marks the session inactive and detaches the stream before closing it, so isActive and
		// getStream already reflect the shutdown while the close runs.
		synchronized (lock)
		{
			isActive = false;
			this.stream = null;
		}

		// Closing, unregistering from appInstance and removal from the stream map happen only if a
		// stream was attached.
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence("", 16 - -63));
			}

			if (appInstance != null)
			{
				try
				{
					appInstance.removeHTTPStreamerSession(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence("", 32 + 117));
				}
			}

			if (streams != null)
			{
				try
				{
					// Log values are set around removeStream so any log lines it writes carry this
					// session's details.
					updateLoggingValues();
					streams.removeStream(stream.getSrc());
			        clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence("", 110 + 11));
				}
			}

			// The stream's link back to this session is cleared last, after close and removal.
			stream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		boolean isTimeoutSession = false;
		synchronized (lock)
		{
			isTimeoutSession = timeoutSession;
		}
		return isTimeoutSession;
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		int sessionTimeout = 0;
		synchronized (lock)
		{
			sessionTimeout = this.sessionTimeout;
		}
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		// The initial value is always overwritten under lock before it is returned.
		boolean validated = true;
		synchronized (lock)
		{
			validated = this.validated;
		}
		return validated;
	}
	
	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Test-and-set under lock: returns the previous flag, so among racing callers only the first
	 * gets false.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean wasPlayLogged = false;
        synchronized (lock)
        {
	        wasPlayLogged = isPlayLogged;
	        if (!wasPlayLogged)
	        	isPlayLogged = true;
        }
        return wasPlayLogged;
	}
	
	public boolean isPlayLogged()
	{
		boolean isPlayLogged = true;
		synchronized (lock)
		{
			isPlayLogged = this.isPlayLogged;
		}
		return isPlayLogged;
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Clones the stream's current media counters, passes the clone and the previous baseline to
	 * addDifference, then keeps the clone as the new baseline; cloning stops later stream updates
	 * from changing the stored baseline. With no stream nothing is added and the baseline stays.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter currentTotal = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(currentTotal, totalIOPerformanceLast);
			totalIOPerformanceLast = currentTotal;
		}
	}

	/**
	 * Same steps as addIOPerformance against its own baseline, so the two can be called at
	 * different rates without affecting each other.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter currentTotal = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(currentTotal, totalIOPerformance2Last);
			totalIOPerformance2Last = currentTotal;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return this.httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return this.sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

    /**
     * Publishes this session's identity, request, file and transfer details as global log values
     * for the following log calls. getSessionId must hold a decimal integer, or parseInt throws
     * NumberFormatException, and appInstance and the vhost must be non-null.
     */
    public void updateLoggingValues()
    {
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(689 / 179, ""), new Integer(Integer.parseInt(getSessionId())));
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(928 / 231, ""), getIpAddress());

        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(6 + 77, ""), "");

        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 478 / 75), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 1140 / 219), appInstance.getName());
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(41 * 49, ""), getVHost().getName());
        
        // The logged URL values combine the server address and port with either the URI alone or
        // the URI plus the query string when a non-empty one is present.
        String streamNameWithQuery = getUri();
        String queryStr = getQueryStr();
        if(queryStr!=null && queryStr.length()>0)
        {
        	streamNameWithQuery += "" + queryStr;
        }
        String referrerTmp = getReferrer();
        if (referrerTmp == null)
        	referrerTmp = "";
        referrerTmp.replace("", Base64.subSequence("", 188 / 33));

        String streamNameWithProtocol = FileChunk.concat(15 - -13, "") + serverIp + "" + serverPort + "";
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(40 + 55, ""), streamNameWithProtocol + streamNameWithQuery);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(35 * 31, ""), streamNameWithProtocol + getUri());
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(-59 - -20, ""), streamNameWithProtocol + streamNameWithQuery);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(63 * 35, ""), streamNameWithProtocol + getUri());

        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 358 / 86), streamName);
        
        // With no query string the query keys are removed rather than left holding values from an
        // earlier call.
        if (queryStr!=null)
        {
        	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 57 * 29), queryStr);
        	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 1088 / 176), queryStr);
        	WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(12 - 59, ""), queryStr);
        }
        else
        {
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(267 / 78, ""));
        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(97 + 105, ""));
        	WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -14 - -34));
        }
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 35 + 6), referrer);
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 27 * 23), userAgent);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(910 / 179, ""), serverIp);
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(433 / 84, ""), serverPort);
        
        // File details are logged only if file info was stored under the current stream name.
        HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
        if (fileInfo != null)
        {
            WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(610 / 94, ""), fileInfo.getFileName());
            WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 54 - 48), fileInfo.getFileExt());
            WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(1157 / 187, ""), new Long(fileInfo.getFileSize()));
            WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(974 / 176, ""), new Double(fileInfo.getFileLength()));
        }
        // Outgoing and incoming byte totals come from this session's own counter, not from the
        // stream.
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 33 * 13), new Long(ioPerformanceCounter.getMessagesOutBytes()));
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 18 - 44), new Long(ioPerformanceCounter.getMessagesInBytes()));
        
        // Elapsed time is divided by 1000.0 to give a double, so 12500 becomes 12.5.
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(187 / 32, ""), new Double(elapsedTime.getTime()/1000.0));
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(120 - 36, ""), new Long(streamPosition));
    }
    
    /**
     * Removes global log keys published for this session; because the values are global, leaving
     * them in place would attach them to unrelated log lines.
     */
    public void clearLoggingValues()
    {
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(77 - 13, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 809 / 239));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 509 / 119));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(-64 - 40, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 510 / 124));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 47 * 7));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 49 * 7));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(13 * 15, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(685 / 116, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 539 / 103));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -33 - -2));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(13 - 3, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(4 + 43, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(49 - 53, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 83 - 53));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(-31 - 45, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 628 / 131));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -53 - -44));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(739 / 180, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(11 * 3, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 22 + 19));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(-3 - 56, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(95 - 68, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 594 / 118));
        WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 13 * 49));
    }

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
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

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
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
	 * This and the other accept-flag methods do not take lock.
	 */
	public void rejectSession()
	{
		this.acceptSession = false;
	}

	public void acceptSession()
	{
		this.acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return this.acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}
	
	public String getCookieStr()
	{
		return this.cookieStr;
	}
	
	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * Copies referrer, host and port, URI and query string, user agent, cookie, remote address and
	 * the full header map from the request into this session. Existing httpHeaders entries absent
	 * from the request are kept, since putAll only adds or overwrites.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		String referrer = httpRequest.getHeader(Base64.subSequence("", 93 - 68));
		setReferrer(referrer);
		
		String host = httpRequest.getHeader(Base64.subSequence("", 59 - -14));
		int serverPort = httpRequest.getServerPort();
		// If the host header contains the separator, the text after it replaces the request's
		// server port and the host is cut before it; an unparsable port is ignored and the request
		// port is kept. A missing host header leaves serverIp null.
		if(host!=null)
		{
			int pos = host.indexOf("");
			if(pos >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(host.substring(pos+1));
				}
				catch(Exception e)
				{}
				
				host = host.substring(0, pos);
			}
		}
		
		setServerIp(host);
		setServerPort(serverPort);
		
		String uri = httpRequest.getHeader(Base64.subSequence("", 54 - -26));
		String queryStr = null;
		// The URI is URL-decoded before the query string is split off, so the stored query is
		// decoded too; a separator found at position 0 is not split because the test is pos
		// greater than zero.
		if(uri != null)
		{
			uri = HTTPStreamerUtils.urlDecode(uri);
			int pos = uri.indexOf("");
			if(pos > 0)
			{
				queryStr = uri.substring(pos+1);
				uri = uri.substring(0, pos);
			}
		}
		setUri(uri);
		setQueryStr(queryStr);
		
		String userAgent = httpRequest.getHeader(FileChunk.concat(61 * 63, ""));
		setUserAgent(userAgent);
		
		String cookieStr = httpRequest.getHeader(FileChunk.concat(55 + 11, ""));
		setCookieStr(cookieStr);

		String ipAddr = httpRequest.getRemoteAddr();
		setIpAddress(ipAddr);
		
		// Header names are copied as the request map holds them; getHTTPIntHeader looks them up
		// lowercased.
		httpHeaders.putAll(httpRequest.getHeaderMap());
	}

	/**
	 * Copies each user header onto the response under lock, so setUserHTTPHeader cannot change the
	 * map during iteration.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResponse)
	{
		synchronized(lock)
		{
			if(this.userHTTPHeaders.size() > 0)
			{
				for(String header : this.userHTTPHeaders.keySet())
				{
					String headerValue = this.userHTTPHeaders.get(header);
					httpResponse.setHeader(header, headerValue);
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String header, String value)
	{
		synchronized(lock)
		{
			this.userHTTPHeaders.put(header, value);
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate without holding lock.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		synchronized(lock)
		{
			Map<String, String> ret = new HashMap<String, String>();
			ret.putAll(this.userHTTPHeaders);
			return ret;
		}
	}
	
	/**
	 * Returns a copy; the underlying map is not locked.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> ret = new HashMap<String, String>();
		ret.putAll(this.httpHeaders);
		return ret;
	}
	
	public String getHTTPHeader(String header)
	{
		return this.httpHeaders.get(header);
	}
	
	/**
	 * Lowercases the name before lookup, unlike getHTTPHeader, and returns 0 when the header is
	 * absent or not an integer, so a value of abc and a missing header both give 0.
	 */
	public int getHTTPIntHeader(String header)
	{
		try
		{
			String value = this.httpHeaders.get(header.toLowerCase());
			if(value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e) {  }
		return 0;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(this.httpHeaders.keySet());
		return headerNames;
	}

	/**
	 * These three methods lock the map itself and so do not contend with lock.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String uri)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(uri);
		}
	}
	
	public boolean containsStreamNameParts(String uri)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(uri);
		}
	}
	
	public void putStreamNameParts(String uri, HTTPStreamerStreamNameParts parts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(uri, parts);
		}
	}

	/**
	 * Read and written without locking.
	 */
	public long getStreamPosition()
	{
		return streamPosition;
	}
	
	public void setStreamPosition(long position)
	{
		streamPosition = position;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Keyed by file name; updateLoggingValues looks entries up by the stream name.
	 */
	public HTTPStreamerFileInfo getFileInfo(String fileName)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(fileName);
		}
	}
	
	public void putFileInfo(String fileName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(fileName, fileInfo);
		}
	}
	
	public boolean isFileInfo(String fileName)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(fileName);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Performs the same test as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String domainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(domainStr);
		}
	}
	
	/**
	 * Copies the set under its lock, then joins the copy outside it so string building does not
	 * hold the lock; the separator goes only between entries, and an empty set gives an empty
	 * string.
	 */
	public String validStreamDomainToString()
	{
    	String seperator = "";
		List<String> validStreamDomains = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			validStreamDomains.addAll(streamDomainStrSet);
		}
		String ret = "";
		for(String streamDomain: validStreamDomains)
		{
			if(ret.length() > 0)
				ret += seperator;
			ret += streamDomain;
		}
		return ret;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			ret.addAll(streamDomainStrSet);
		}
		return ret;
	}
	
	/**
	 * Each domain becomes a key through getStreamDomainStr with this session's appInstance, which
	 * must be set first; isValidStreamDomainStr and containsStreamDomainStr then test those keys,
	 * not the raw domains.
	 */
	public void addStreamDomainStrs(List<String> streamDomains)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamDomain : streamDomains)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamDomain);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}
	
	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}
	
	/**
	 * One shared timer; getTimeRunning and getTimeRunningSeconds read this same instance.
	 */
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

	/**
	 * Returns the live properties object, so changes by callers affect this session.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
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
	 * Marks the session for redirect to location and keeps the current status code, 302 unless
	 * changed.
	 */
	public void redirectSession(String location)
	{
		redirectSession = true;
		redirectSessionURL = location;
	}
	
	/**
	 * Also replaces the status code used by doSessionRedirect.
	 */
	public void redirectSession(String location, int responeCode)
	{
		redirectSession = true;
		redirectSessionURL = location;
		redirectSessionCode = responeCode;
	}
	
	/**
	 * Formats the current time in GMT and appends a fixed suffix; doSessionRedirect sends the
	 * result as a response header.
	 */
	public String getHTTPDate()
	{
        return fastDateFormat.format(new Date())+Base64.subSequence("", 48 - 18);
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Writes the redirect response in order: redirect URL and content type headers if set, user
	 * headers, date header, status code, then the body if one is set. Any exception, including an
	 * IO failure writing the body, is logged and swallowed, so the caller gets no sign that the
	 * response failed.
	 */
	public void doSessionRedirect(IHTTPResponse httpResponse)
	{
		try
		{
			String sessionRedirectURL = getRedirectSessionURL();
			if (sessionRedirectURL != null)
				httpResponse.setHeader(FileChunk.concat(63 + 102, ""), sessionRedirectURL);
			
			String contentType = getRedirectSessionContentType();
			if (contentType != null)
				httpResponse.setHeader(Base64.subSequence("", 344 / 106), contentType);

			addUserHTTPHeaders(httpResponse);
			
			httpResponse.setHeader(Base64.subSequence("", 3 + 98), getHTTPDate());

			httpResponse.setResponseCode(getRedirectSessionCode());
			
			if (redirectSessionBody != null)
				httpResponse.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence("", 5 * 31)+e.toString());
		}
	}

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}
	
	public void setHTTPOrigin(boolean httpOrigin)
	{
		isHTTPOrigin = httpOrigin;
	}
}
