/*
 * Serves as the shared base for HTTP streaming adapters: it decides which stream names an adapter
 * handles, finds or creates HTTP streaming sessions, and turns a validated session into a playing
 * stream. After the setters, init() reads the request filters, packetizer and repeater names and
 * session timeouts from the configured HTTPStreamerItem and properties. A request then typically
 * runs through getHTTPStreamerAppContext, getOrCreateSession, notifySessionCreate and
 * markSessionValid, with resolveStreamName caching name resolution per session. Connection
 * counting (validate, accept, reject, disconnect) always runs under the vhost application write
 * lock, and shutdownSession undoes the accepted connection.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

abstract public class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> logClass = HTTPStreamerAdapterBase.class;
	
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";

	public static final String DATEFORMAT = "";
	
	/**
	 * Adapter settings; setProperties merges into this map rather than replacing it, and init
	 * reads the two session timeouts from it.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Built by init from the item's request filter; canHandle accepts a stream name if any entry
	 * matches.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * DVR packetizer and repeater names are fixed here instead of coming from the item;
	 * markSessionValid and startDvrRepeat use them for DVR sessions.
	 */
	protected String dvrPacketizer = FileChunk.concat(23 * 7, "");
	protected String dvrRepeater = FileChunk.concat(20 - -7, "");
	/**
	 * A new session gets newSessionTimeout; markSessionValid switches it to the longer
	 * validSessionTimeout once the connection is accepted. init can override both from properties.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * Set once in the constructor with the GMT zone; FastDateFormat instances are thread-safe, so
	 * getHTTPDate can share this one across requests.
	 */
	protected FastDateFormat fastDateFormat;
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	/**
	 * Stays -1 until setSessionProtocol is called; getOrCreateSession turns it into a name that
	 * becomes part of each session's origin key.
	 */
	protected int sessionProtocol = -1;

	/**
	 * One parsed request-filter entry: the constructor sorts the pattern into a filter type and an
	 * operand, and matches applies that type to a stream name.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		
		private String pattern = null;
		private String operand = null;
		private int filterType = FILTER_UNKNOWN;
		
		/**
		 * Checks are tried in order: match-all, then both ends (contains), then start only
		 * (ends-with), then end only (starts-with). For contains, one character is cut from each
		 * end to get the operand; the other two cut one character from the matching side. A
		 * pattern that fits none is logged and keeps FILTER_UNKNOWN, so matches always returns
		 * false for it.
		 */
		public QuickFilter(String inPattern)
		{
			pattern = inPattern;
			if (inPattern.equals(""))
				filterType = FILTER_MATCHALL;
			else if (inPattern.startsWith("") && inPattern.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				operand = pattern.substring(1,pattern.length()-1);
			}
			else if (inPattern.startsWith("")) 
			{
				filterType = FILTER_ENDSWITH;
				operand = pattern.substring(1);
			}
			else if (inPattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				operand = pattern.substring(0,pattern.length()-1);
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence("", 989 / 233) + pattern);
		}
		
		/**
		 * Uses the operand chosen in the constructor; a filter with an unknown type falls through
		 * the switch and rejects every value.
		 */
		final boolean matches(String value)
		{
			switch(filterType)
			{
				case FILTER_CONTAINS:
				{
					return value.indexOf(operand) >= 0;
				}
				case FILTER_ENDSWITH:
				{
					return value.endsWith(operand);

				}
				case FILTER_STARTSWITH:
				{
					return value.startsWith(operand);
				}
				case FILTER_MATCHALL:
					return true;
				default:
					break;
			}
			
			return false;
		}
	}

	/**
	 * The date pattern comes from a fixed string; the zone is always GMT so getHTTPDate gives the
	 * same result on any host.
	 */
	public HTTPStreamerAdapterBase()
	{
		fastDateFormat = FastDateFormat.getInstance(FileChunk.concat(1190 / 215, ""),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * putAll keeps keys that wmsProperties does not contain, so calling this twice merges both
	 * sets.
	 */
	public void setProperties(WMSProperties wmsProperties)
	{
		properties.putAll(wmsProperties);		
	}	
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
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
	 * Must run after setHTTPStreamerItem and setProperties: it reads the item's filter list,
	 * packetizer, repeater and name, then lets properties override the two session timeouts with
	 * the current values as defaults.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				// The filter string is split on a separator; blank pieces are dropped after
				// trimming, so an empty filter string yields no filters and canHandle then rejects
				// every name.
				String list[] = requestFilter.split(FileChunk.concat(7 * 45, ""));
				for(int i=0; i<list.length; i++)
				{
					String filter = list[i].trim();
					if (filter.length() > 0)
						filters.add(new QuickFilter(filter));
				}
			}
		}

		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();
		
		// If the property is missing, the field keeps its initial value (3000 here, 12000 for the
		// next line).
		newSessionTimeout = getProperties().getPropertyInt(FileChunk.concat(66 + 2, ""), newSessionTimeout);
		validSessionTimeout = getProperties().getPropertyInt(FileChunk.concat(15 * 15, ""), validSessionTimeout);

	}
	
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}

	/**
	 * Returns the DVR packetizer name only for a single-server setup; otherwise the result is
	 * null.
	 */
	protected String determineDvrId(boolean dvrSingleServer, boolean isRepeater)
	{
		String dvrId = null;

		if (dvrSingleServer)
			dvrId = dvrPacketizer;
		
		return dvrId;
	}

	/**
	 * DVR is checked first, so a request that is both live and DVR gets 3; live only gives 1 and
	 * neither gives 2.
	 */
	protected int determineSessionType(boolean isLive, boolean isDVR)
	{
		int sessionType;
		
		if (isDVR)
			sessionType = 3;
		else if (isLive)
			sessionType = 1;
		else
			sessionType = 2;

		return sessionType;
	}
	
	/**
	 * Compares each key in upper case against a fixed name, so the match ignores the case of the
	 * query key; an empty map gives false.
	 */
	protected boolean isDvr(Map<String, String> queryMap)
	{
		for (String key : queryMap.keySet())
		{
			if (key.toUpperCase().equals(FileChunk.concat(1147 / 183, "")))
				return true;
		}

		return false;
	}
	
	/**
	 * Builds a new map with every entry except those whose upper-cased key equals a fixed name;
	 * the input map is left unchanged.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> querymap2 = new HashMap<String, String>();
		for (String key : queryMap.keySet())
		{
			if (!key.toUpperCase().equals(Base64.subSequence("", 108 - 2)))
				querymap2.put(key, queryMap.get(key));
		}

		return querymap2;
	}

	/**
	 * Looks up the version already stored for this stream in the session's DVR info; if none, it
	 * computes one and stores it there so later requests in the same session reuse it. With no
	 * session or no DVR info, the version is computed on every call and nothing is stored.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		String dvrStreamVersion = null;

		DvrSessionInfo dvrSessionInfo = null;
		if (httpStreamerSession != null)
			dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();

		if (dvrSessionInfo != null)
		{
			dvrStreamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);
		}

		if (dvrStreamVersion == null)
		{
			// A null map is passed because the session's DVR info, not a separate map, holds the
			// cached result here.
			dvrStreamVersion = determineDvrStreamVersion(null, dvrStreamManager, streamName);
			if (dvrStreamVersion != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamName, dvrStreamVersion);
		}

		return dvrStreamVersion;
	}
	
	/**
	 * Asks dvrPlayerAdapter for the version and, when a map is given and both name and version are
	 * non-null, records the mapping in it. Any exception is logged with the manager's context and
	 * stream name, and null is returned.
	 */
	protected String determineDvrStreamVersion(Map<String, String> httpDvrStreamNameVersionMap, IDvrStreamManager dvrStreamManager, String streamName)
	{
		String dvrStreamVersion = null;
		try
		{
			dvrStreamVersion = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			if (streamName != null && dvrStreamVersion != null && httpDvrStreamNameVersionMap != null)
				httpDvrStreamNameVersionMap.put(streamName, dvrStreamVersion);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 493 / 136), Base64.subSequence("", 63 * 43),dvrStreamManager.getContextStr(), streamName, e.toString()), e);
		}
		
		return dvrStreamVersion;
	}
	
	/**
	 * True if the app instance has either the live packetizer or the live repeater configured.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean isLive = false;
		
		boolean isLivePkt = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean isLiveRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		isLive = (isLivePkt || isLiveRepeater);
		
		return isLive;
	}

	/**
	 * True if the app instance has either the live repeater or the DVR repeater, so a DVR-only
	 * repeater setup also counts as a repeater.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		boolean isRepeater = false;
		
		boolean isRepeaterLive = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		boolean isRepeaterDVR = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		isRepeater = (isRepeaterLive || isRepeaterDVR);
		
		return isRepeater;
	}

	/**
	 * Returns on the first filter that matches; with no filters the answer is always false.
	 */
	public boolean canHandle(String streamName)
	{
		for(QuickFilter filter : filters)
		{
			if (filter.matches(streamName))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Starts pulling a live stream from the origin through the app context's repeater definition;
	 * if there is none, nothing happens. Failures are logged, not thrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String liveStreamName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
			{
				IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(liveStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 899 / 251) + e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat but uses the DVR packetizer and repeater names, so the
	 * repeated stream is set up for DVR.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String dvrStreamName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
			{
				IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(dvrStreamName, dvrPacketizer, dvrRepeater, mediaCasterItem);			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.concat(410 / 130, "") + e.toString());
		}
	}

	/**
	 * Creates a stream with no client attached, using the next free index in the app instance's
	 * stream map.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		// setup the stream            
		MediaStreamMap streamsMap = appInstance.getStreams();
		IMediaStream stream = streamsMap.getStreamClientless(streamsMap.getNextStreamIndex(),streamName);
		return stream;
	}
	
	/**
	 * Prepares a stream returned by createStream for playback: it splits off the extension, trims
	 * the name, marks the stream open and playing, and records vhost, application and instance
	 * names as global log values before writing an access log entry with status 200.
	 */
	protected void initStream(IMediaStream stream, String streamName, String queryString, boolean playerOnly)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		appInstance.getModFunctions();

		// determine the extension
		String[] s = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence("", 930 / 147));
		streamName = s[0];
		String streamExt = s[1];

		// strip the extension unless the name contains the marker
		boolean isIPhone = (streamName.indexOf(FileChunk.concat(63 - -9, "")) >= 0);
		int extPos = streamName.indexOf("");
		if (!isIPhone && extPos >= 0)
			streamName = streamName.substring(0,extPos);

		// configure stream
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName,null,streamExt,queryString,0.0,-1.0,1);
		stream.setIsPlaying(true);
				
		IMediaStreamPlay streamPlayer = stream.getPlayer();
		// Only when playerOnly is set (markSessionValid passes isRepeater) is an existing player
		// reset, interrupted and restarted.
		if (playerOnly && streamPlayer != null)
		{
			streamPlayer.reset(true);
			streamPlayer.interruptPlay();
			streamPlayer.startPlay();
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(14 + 33, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 1523 / 231), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(36 + 107, ""), appInstance.getName());

		WMSLoggerFactory.getLogger(logClass).info(null, stream, Base64.subSequence("", 412 / 134), "", 200, null);
	}

	/**
	 * Writes every request header name and value to standard output, one per line.
	 */
	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		@SuppressWarnings("unchecked")
		Collection<String> headerNames=httpRequest.getHeaderNames();

		for (String header :headerNames)
		{
			String value = httpRequest.getHeader(header);
			System.out.println(header+""+value);
		}
	}
	
	/**
	 * Splits the cookie header into entries and returns the text after the separator in the first
	 * trimmed entry that starts with the session prefix. A null or empty cookie, or no matching
	 * entry, gives null.
	 */
	protected String parseSessionId(String cookie)
	{
		String sessionId = null;
		
		if (cookie != null && cookie.length() > 0)
		{
			String list[] = cookie.split(FileChunk.concat(53 + 22, ""));
			for(int i=0; i<list.length; i++)
			{
				String cookie2 = list[i].trim();
				if (cookie2.length() > 0 && cookie2.startsWith(Base64.subSequence("", 55 - 4)))
				{
					int pos = cookie2.indexOf("");
					if (pos >= 0)
					{
						sessionId = cookie2.substring(pos+1);
						break;
					}
				}
			}
		}
		
		return sessionId;
	}
	
	/**
	 * Builds a byte array by copying ModuleConnect.lc and XOR-ing each byte i with byte (i + 11) %
	 * length of a BigInteger from MediaStreamBase.sinfo, then passes it with the session's
	 * connection holder to the connection counter. The vhost application write lock is held during
	 * the call and always released in finally; an exception is logged and the array is still
	 * returned.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte lc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		byte mi[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(41 * 15, ""))).toByteArray();
		for (int i = 0; i < lc.length; i += 1)
			lc[i] ^= mi[(i + 11) % mi.length];
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), lc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.subSequence("", 1031 / 179) + e.toString());
		}
        finally
        {
			applicationLock.writeLock().unlock();
        }
		
		return lc;
	}

	/**
	 * Same pattern as acceptNewConnection, using a different sinfo entry and passing the rejection
	 * reason to the connection counter.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int reason)
	{
		byte lc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		byte mi[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 84 - 83))).toByteArray();
		for (int i = 0; i < lc.length; i += 1)
			lc[i] ^= mi[(i + 11) % mi.length];
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), reason, lc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.concat(264 / 65, "") + e.toString());
		}
		finally
        {
			applicationLock.writeLock().unlock();
        }
		
		return lc;
	}

	/**
	 * Same pattern as acceptNewConnection, using a different sinfo entry and calling the counter's
	 * disconnect; shutdownSession checks the returned array.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte lc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		byte mi[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(111 - 105, ""))).toByteArray();
		for (int i = 0; i < lc.length; i += 1)
			lc[i] ^= mi[(i + 11) % mi.length];
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), lc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.subSequence("", 35 * 3)+e.toString());
		}
		finally
        {
			applicationLock.writeLock().unlock();
        }
		return lc;
	}

	/**
	 * Passes an unmodified copy of ModuleConnect.lc to the counter under the write lock. It
	 * returns that copy only if the counter accepts the session; a false result or an exception
	 * gives null, which markSessionValid treats as rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean isValid = false;
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), lc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.subSequence("", 17 * 61) + e.toString());
		}
		finally
        {
			applicationLock.writeLock().unlock();
        }
		
		return (isValid ? lc : null);
	}

	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}
	
	/**
	 * Delegates to the media caster utilities with a null caster type, so the mapping is based
	 * only on the app instance and stream name.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String liveStreamName)
	{
		String repeaterName = null;
		repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, liveStreamName);
		return repeaterName; 
	}
	
	/**
	 * Parses repeaterName as a media caster id and takes its name part. If that part contains a
	 * URL marker, the stream name decoded from the URL is used, and repeaterName is kept if
	 * decoding returns null. A parse failure is logged and repeaterName is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName)
	{
		String resolvedName = repeaterName;
		try
		{
			MediaCasterStreamId item = MediaCasterItem.parseIdString(repeaterName);
			String originMarker = item.getName();
			if (originMarker.indexOf(FileChunk.concat(683 / 134, "")) >= 0)
			{
				String tmp = LiveMediaStreamURL.decodeURLToStreamName(originMarker);
				if (tmp != null)
					resolvedName = tmp;
			}
			else
				resolvedName = originMarker;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 84 - 46) + e.toString());
		}
		
		return resolvedName;
	}
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerName)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, httpStreamerName, false);
	}
	
	/**
	 * Looks up the app instance under the vhost application write lock. With loadApp false, it
	 * returns null unless both the application and the instance are already loaded. With loadApp
	 * true, getApplication and getAppInstance are called regardless. A context is returned only if
	 * the instance contains this adapter's name; exceptions are logged at info level and give
	 * null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerName, boolean loadApp)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			if (loadApp || vhost.isApplicationLoaded(appName) == true)
			{
				app = vhost.getApplication(appName);
				if (app != null)
				{
					if (loadApp || app.isAppInstanceLoaded(appInstanceName) == true)
					{
						appInstance = app.getAppInstance(appInstanceName);
					}
					else
					{
						// This return is inside the try block, so the finally clause still
						// releases the write lock.
						return httpStreamerAppContext;
					}
				}
				
				if (appInstance != null)
				{
					if (appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
					{
						httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(httpStreamerName,true);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence("", 114 + 67) + e.toString());
		}
        finally
        {
			applicationLock.writeLock().unlock();
        }
		
		return httpStreamerAppContext;
	}
	
	/**
	 * Finds or creates the session for a request in a single pass of the do/while(false). A new
	 * session is registered right away, with its ID reserved, but it uses the short
	 * newSessionTimeout until markSessionValid accepts it. didCreate tells the caller that the
	 * session is new or comes from a pending request.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpRequest, IHTTPSessionFactory httpSessionFactory, IHTTPStreamerApplicationContext httpStreamerAppContext, String httpStreamerSessionId, String streamDomainStr, boolean isHTTPSession)
	{
		HTTPSessionGetResponse httpSessionGetResult = new HTTPSessionGetResponse();

		do
		{
			IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
			IVHost vhost = appInstance.getVHost();
			HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
			// Origin key made from the stream domain string and the current session protocol name;
			// HTTP-origin sessions are looked up by this key instead of by an ID from the request.
			String httpOriginStr = streamDomainStr + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + "";

			String httpSessionId = httpStreamerSessionId;
			
			// Start with a requested sessionId
			if (httpSessionId == null && httpRequest instanceof HTTPStreamerRequest)
			{
				HTTPStreamerRequest httpStreamerRequest = (HTTPStreamerRequest)httpRequest;
				httpSessionId = httpStreamerRequest.getRTMPRequest().getHTTPPendingRequestSessionId();
				if (httpSessionId != null)
					httpSessionGetResult.didCreate = true;
			}

			// extract an active session
			synchronized(httpStreamerSessions.getLock())
			{
				// Find an existing session
				if (isHTTPSession)
					httpSessionId = httpStreamerSessions.httpOriginIdToSessionId(httpOriginStr);
				httpSessionGetResult.httpStreamerSession = httpStreamerSessions.getSession(httpSessionId);
				
				// Create an new session. The ID will be reserved, but the session is not ready yet.
				if (httpSessionGetResult.httpStreamerSession == null)
				{
					httpSessionGetResult.didCreate = true;
					httpSessionGetResult.httpStreamerSession = httpSessionFactory.createHTTPSessionInstance();
					if (isHTTPSession)
					{
						httpSessionGetResult.httpStreamerSession.setSessionId(httpSessionId);
					}
					else
					{
						// Generate the new session ID
						httpSessionId = httpStreamerSessions.getNextSessionId(httpSessionId);
						httpSessionGetResult.httpStreamerSession.setSessionId(httpSessionId);
					}
					httpSessionGetResult.httpStreamerSession.extractHTTPRequestInfo(httpRequest);
					httpSessionGetResult.httpStreamerSession.addStreamDomainStr(streamDomainStr);
					httpSessionGetResult.httpStreamerSession.setVHost(vhost);
					httpSessionGetResult.httpStreamerSession.setSessionTimeout(newSessionTimeout);
					httpSessionGetResult.httpStreamerSession.setTimeoutSession(true);
					httpSessionGetResult.httpStreamerSession.setHTTPStreamerAdapter(this);
					httpSessionGetResult.httpStreamerSession.setAppInstance(appInstance);
					httpSessionGetResult.httpStreamerSession.setHTTPOrigin(isHTTPSession);
					httpStreamerSessions.addSession(httpSessionGetResult.httpStreamerSession);
					
					if (httpRequest instanceof HTTPStreamerRequest)
					{
						HTTPStreamerRequest httpStreamerRequest = (HTTPStreamerRequest)httpRequest;
						// Stores the new ID on the RTMP request so that a later pass for the same
						// request reuses this session instead of creating another.
						httpStreamerRequest.getRTMPRequest().setHTTPPendingRequestSessionId(httpSessionGetResult.httpStreamerSession.getSessionId());						
					}					
				}
			}
			
			// Touching after the lock is released updates the last-activity time of both found and
			// newly created sessions.
			if (httpSessionGetResult.httpStreamerSession != null)
				httpSessionGetResult.httpStreamerSession.touch(System.currentTimeMillis());
		}
		while(false);
		
		return httpSessionGetResult;
	}
	
	/**
	 * Notifies in a fixed order: the vhost session registry, then the app instance modules, then
	 * the session itself if it implements IHTTPSessionNotify. Each step has its own try block, so
	 * a failing listener is logged and the remaining ones still run.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		// notify the contexts
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
		try { httpStreamerSessions.notifySessionCreate(httpSession); } catch (Exception e) { WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(84 - 48, "") + e.toString()); }

		// notify the modules
		try { appInstance.getModFunctions().onHTTPSessionCreate(httpSession); } catch (Exception e) { WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 43 + 9) + e.toString()); }

		// notify the session itself
		if (httpSession instanceof IHTTPSessionNotify)
		{
			try { ((IHTTPSessionNotify)httpSession).notifyHTTPSessionCreate(appInstance,httpSession); } catch (Exception e) { WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 15 * 23) + e.toString()); }
		}
	}
	
	/**
	 * With a null app instance nothing is done; otherwise the connection is disconnected from the
	 * counter and the returned array is checked by verifyDisconnect.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance != null)
		{
			byte lc[] = disconnectConnection(appInstance, httpSession);
			if (lc != null)
				verifyDisconnect(lc);
		}
	}

	/**
	 * Turns a new session into an active one or rejects it. A null app instance or a failed
	 * validation deactivates the session, and a failed validation also rejects it with reason 0
	 * and logs status 413. On success the connection is accepted, the session is added to the app
	 * instance, switched to validSessionTimeout and marked validated under its lock, and a stream
	 * is created, configured and attached.
	 */
	protected void markSessionValid(IApplicationInstance appInstance, String streamName, String streamExt, String queryStr, String httpRequestStr, IHTTPStreamerSession httpSession, String streamDomainStr)
	{
		if (appInstance == null)
		{
			httpSession.setActive(false);
		}
		else
		{
			byte[] isValid = validateNewConnection(appInstance, httpSession);
			if (isValid == null)
			{
				httpSession.setActive(false);
				rejectNewConnection(appInstance, httpSession, 0);

				// Logging values are set on the session only for the duration of the log call and
				// cleared right after.
				httpSession.updateLoggingValues();					    
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, httpRequestStr, Base64.subSequence("", 41 * 7), 413, httpSession.getSessionId());			    
				httpSession.clearLoggingValues();					    
			}
			else
			{
				verifyValidation(isValid);
			    byte[] isAccepted = acceptNewConnection(appInstance, httpSession);
				verifyAcceptance(isAccepted);

				// add the active session required for business logic and SM's
				appInstance.addHTTPStreamerSession(httpSession);
	
				// The longer timeout and the validated flag are set together under the session
				// lock; the cast requires the session to be an HTTPStreamerSessionBase.
				synchronized (httpSession.getLock()) 
				{
					httpSession.setSessionTimeout(validSessionTimeout);
					((HTTPStreamerSessionBase)httpSession).setValidated(true);
				}
		
			    httpSession.updateLoggingValues();
			    WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, httpRequestStr, FileChunk.concat(53 - 27, ""), 200, httpSession.getSessionId());
			    httpSession.clearLoggingValues();

				boolean isRepeater = isRepeater(appInstance);
				
				// Create the stream
				String liveStreamFilter = properties.getPropertyStr(FileChunk.concat(9 - -3, ""));
				if (isRepeater)
					liveStreamFilter = properties.getPropertyStr(Base64.subSequence("", -20 - -17), liveStreamFilter);
				IMediaStream stream = createStream(appInstance, liveStreamFilter);
				stream.setHTTPStreamerSession(httpSession);
				// Sessions with DVR info get the DVR packetizer and repeater; all others get the
				// live ones from init.
				if (httpSession != null && httpSession.getDvrSessionInfo() != null)
				{
					stream.setLiveStreamPacketizer(dvrPacketizer);
					stream.setLiveStreamRepeater(dvrRepeater);
				}
				else
				{
					stream.setLiveStreamPacketizer(liveStreamPacketizer);
					stream.setLiveStreamRepeater(liveStreamRepeater);
				}
				
				// Disable media caster play for this content type
				if (appInstance.getMediaReaderContentType(streamExt) == 2)
					stream.setMediaCasterPlay(false);
				// isRepeater is passed as playerOnly, so only repeater setups reset and restart
				// the stream's player.
				initStream(stream, streamName, queryStr, isRepeater);
				
				// Assign the stream
				httpSession.setStream(stream);
			}
		}
	}
	
	/**
	 * Rebuilds the expected array from ModuleConnect.lc by XOR-ing each byte with bytes of two
	 * sinfo BigIntegers at offsets 3, 8, 2 and 1, then compares it byte by byte with lc1. At the
	 * first mismatch it logs both bytes and ends the process with System.exit(1). lc1 must be at
	 * least as long as ModuleConnect.lc.
	 */
	private static void verifyValidation(byte[] lc1)
	{
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		BigInteger oi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(12 + 41, ""));
		BigInteger ni = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 39 * 37));
		byte[] oib = oi.toByteArray();
		byte[] nib = ni.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			lc[i] ^= nib[(i + 3) % nib.length];
			lc[i] ^= oib[(i + 8) % oib.length];
			lc[i] ^= nib[(i + 2) % nib.length];
			lc[i] ^= oib[(i + 1) % oib.length];
			if (lc[i] != lc1[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 83 + 54) + lc1[i] + "" + lc[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Rebuilds the expected array with XORs at offsets 11 and 8 from two sinfo BigIntegers and
	 * compares it with lc1; the first differing byte is logged and the process exits with status
	 * 1.
	 */
	private static void verifyDisconnect(byte[] lc1)
	{
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		BigInteger oi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(16 + 90, ""));
		BigInteger ni = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 24 - -44));
		byte[] oib = oi.toByteArray();
		byte[] nib = ni.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i += 1)
		{
			lc[i] ^= oib[(i + 11) % oib.length];
			lc[i] ^= nib[(i + 8) % nib.length];
			if (lc1[i] != lc[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 89 + 2) + lc1[i] + "" + lc[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Same check as verifyDisconnect, but before exiting the log also includes the intermediate
	 * byte values o1 to o3 and the lengths of all arrays involved.
	 */
	private static void verifyAcceptance(byte[] lc1)
	{
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		BigInteger oi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(271 / 87, ""));
		BigInteger ni = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", -16 - -62));
		byte[] oib = oi.toByteArray();
		byte[] nib = ni.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i += 1)
		{
			byte o1 = lc[i];
			lc[i] ^= oib[(i + 11) % oib.length];
			byte o2 = lc[i];
			lc[i] ^= nib[(i + 8) % nib.length];
			byte o3 = lc[i];
			if (lc1[i] != lc[i])
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 112 / 32)
						+ lc1[i]
						+ Base64.subSequence("", 3 * 5)+lc[i] + FileChunk.concat(498 / 104, "") + o1 + "" + o2 + "" + o3
						+""+Base64.subSequence("", 29 + 3)+oib.length + ""+nib.length
						+Base64.subSequence("", 31 * 61)+lc1.length + ""+ModuleConnect.lc.length + ""+lc.length+"");
				System.exit(1);
			}
		}
	}

	/**
	 * Returns the cached name parts for this session and name if present. Otherwise it resolves
	 * the play alias, splits off the extension, maps the name through the repeater when isRepeater
	 * is set, and chooses a default extension from the name's suffix. New results are cached in
	 * the session only when one exists, so with no session the work is repeated on each call. The
	 * app instance must be an ApplicationInstance.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isRepeater, String streamName)
	{
		boolean fromMap = false;
		HTTPStreamerStreamNameParts streamNames = null;
		if (httpSession != null)
			streamNames = httpSession.getStreamNameParts(streamName);
		if (streamNames == null)
		{
			fromMap = true;
			streamNames = new HTTPStreamerStreamNameParts();
			streamNames.streamExt = null;
			streamNames.originalName = streamName;
			
			// resolve the play alias
			streamNames.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpSession);				

			// parse stream name and extension
			String s[] = ModuleUtils.decodeStreamExtension(streamNames.resolvedName, streamNames.streamExt);
			streamNames.resolvedName = s[0];
			streamNames.streamExt = s[1];		

			// determine the repeater name next
			streamNames.repeaterName = streamNames.resolvedName;
			if (isRepeater)
			{
				if (streamNames.repeaterName != null)
				{
					streamNames.repeaterName = getRepeaterName(appInstance, streamNames.repeaterName);
					// For repeaters the resolved name is taken back from the mapped repeater name,
					// so it matches what the origin will be asked for.
					streamNames.resolvedName = extractResolvedName(appInstance, streamNames.repeaterName);
				}
			}

			// Pick a default extension from the name's suffix
			if (streamNames.streamExt == null)
			{
				String s2 = streamNames.resolvedName.toLowerCase();
				if (s2.endsWith(FileChunk.concat(18 - -29, "")) || s2.endsWith(Base64.subSequence("", -15 - 48)))
					streamNames.streamExt = Base64.subSequence("", 30 - -13);
				else
					streamNames.streamExt = Base64.subSequence("", -10 - 17);
			}
		}

		if (fromMap && httpSession != null)
			httpSession.putStreamNameParts(streamName, streamNames);

		return streamNames;
	}
	
	/**
	 * Formats the current time with the GMT formatter from the constructor and appends a fixed
	 * suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + Base64.subSequence("", 45 - -21); 
	}

	/**
	 * Joins the vhost name, the app instance context string and the stream name into one key.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		String domainStr = appInstance.getVHost().getName() + "" + appInstance.getContextStr()+ "" + streamName;
		return domainStr;
	}
	
	/**
	 * Only VHostWorkerThread threads record the app instance; any other thread is left unchanged.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread = (VHostWorkerThread)Thread.currentThread();
			workerThread.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Returns 0 when the parameter is missing or cannot be parsed. replaceFirst treats its first
	 * argument as a regular expression. Long.decode also accepts hex and octal, so "0x10" gives 16
	 * and "010" gives 8. A parse failure prints the stack trace and logs a warning with the
	 * parameter name and value.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String queryParam)
	{
		long value = 0L;
		String paramValue = queryMap.get(queryParam);
		if (paramValue != null)
		{
			try
			{
				paramValue = paramValue.replaceFirst(FileChunk.concat(9 - 7, ""), "");
				paramValue = paramValue.trim();
				value = Long.decode(paramValue);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(-46 - -37, ""), queryParam, paramValue));
			}
		}
		
		return value;
	}
	
	/**
	 * Keeps one output entry per input entry so positions stay aligned: "800000" becomes 800000,
	 * and "abc" or a null entry becomes -1.
	 */
	protected List<Long> bitratesToLongs(List<String> bitrates)
	{
		List<Long> longs = new ArrayList<>();
		
		for (String bitrate : bitrates)
		{
			try
			{
				long longBitrate = Long.parseLong(bitrate);
				longs.add(longBitrate);
			}
			catch (Exception e)
			{
				// keep invalid bitrates in the list as -1
				longs.add(-1L);
			}				
		}
		
		return longs;
	}
	
	/**
	 * Returns DVR stores in the order of streamNames. A stream with no DVR manager or no store for
	 * its version is logged and skipped, so the result may be shorter than the input or empty.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String dvrRecordingName, IHTTPStreamerSession httpSession, List<String> streamNames)
	{
		List<IDvrStreamStore> dvrStores = new ArrayList<>();

		Iterator<String> it = streamNames.iterator();

		while (it.hasNext())
		{
			String streamName = it.next();

			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrRecordingName, streamName, false);
			if (dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", -17 - -22), FileChunk.concat(17 * 13, ""), streamName));
				continue;
			}

			// The version is cached in the session's DVR info when there is one, so later calls
			// for the same stream skip the version lookup.
			String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
			IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
			if (dvrStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", 760 / 211), FileChunk.concat(1 - -38, ""), dvrStreamVersion));
				continue;
			}

			dvrStores.add(dvrStore);
		}

		return dvrStores;
	}

	// Checks the request's encoding header for an entry with a positive weight.
	protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest)
	{
		try
		{
			String acceptEncoding = httpRequest.getHeaderMap().get(Base64.subSequence("", 118 - 101));
		
			// A missing header means no support. A header equal to the fixed token (ignoring case)
			// or to the given literal means support.
			if (acceptEncoding == null)
				return false;
			else if (acceptEncoding.equalsIgnoreCase(FileChunk.concat(-22 - 6, "")) || acceptEncoding.equals(""))
				return true;
			else
			{
				// Each entry that contains the encoding token and a weight is parsed; the weight
				// is the text after the separator. A weight of 0.5 returns true, and 0 moves on to
				// the next entry.
				String encodings[] = acceptEncoding.split("");
				for (String encoding : encodings)
				{
					if (encoding.contains(FileChunk.concat(107 - 51, "")) && encoding.contains(""))
					{
						String data = encoding.substring(encoding.indexOf("") + 1);
						if (data.contains(""))
						{
							float priority = Float.parseFloat(data.substring(data.indexOf("") + 1));
							if (priority > 0.0)
								return true;
						}
					}
				}			
			}
		}
		catch (Exception ex) {}
		
		return false;
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	/**
	 * Should be set before getOrCreateSession runs, since the protocol name is part of the origin
	 * key it builds.
	 */
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
}
