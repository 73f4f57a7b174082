/*
 * Serves HTTP streaming requests that reach the server through a MINA IoSession carrying RTMP
 * request and response messages. service handles type-3 calls as connection upkeep: it retries a
 * queued request, closes idle or stalled sockets, and keeps attached HTTP sessions alive. It
 * passes every other request to serviceMsg, which picks a handler by path. onPlaylist and
 * onMediaFile share one pattern: parse the URI, find the application context, get or create an
 * HTTPStreamerSessionSanJose, validate it, then build data from DVR stores, live packetizers or a
 * VOD index. When a stream is not ready, they store the RTMP request on RtmpSessionInfo as pending
 * instead of answering, and a later type-3 call retries it; otherwise they answer 404. init must
 * run before any request, because it creates dvrPlayerAdapter and loads the timeouts and query
 * parameter names.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * The adapter is its own session factory: onPlaylist and onMediaFile pass this to
 * getOrCreateSession, and both cast the sessions they get back to HTTPStreamerSessionSanJose.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Owner class for the logger used by most log calls here; one fragment-miss message in
	 * onMediaFile logs under ModuleCore instead.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> logOwnerClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * Set only in init, from the logger's debug level, and it gates the extra info-level tracing;
	 * a later change of log level takes effect only when init runs again.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Age limit in milliseconds for the cached crossdomain text. With a read at 10000, a request
	 * at 14000 is served from the cache and one at 15001 re-reads the file.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Longest time in milliseconds a queued request may stay pending. One created at 1000 and
	 * still requeued at 9500 is 8500 old, which is over 8000, so service drops it with 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds after which service closes a socket whose last request asked for
	 * close-on-idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time in milliseconds before service closes a socket that is not close-on-idle. It is
	 * also how long a non-empty write backlog may stay exactly the same size before the socket is
	 * closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Default kept unless init finds a property for it; init passes the current value as the
	 * fallback.
	 */
	protected String playlistMimeType = Base64.subSequence("", 608 / 158);
	protected String videoMimeType = Base64.subSequence("", -41 - 19);
	protected String audioAACMimeType = Base64.subSequence("", 304 / 60);
	protected String audioMP3MimeType = FileChunk.concat(-17 - 4, "");
	protected String keyMimeType = FileChunk.concat(106 + 21, "");
	
	/**
	 * Path that can hold tokens. getCrossdomainFile expands them once against the vhost name and
	 * home path, then writes the result back into this field.
	 */
	protected String crossdomainPath = Base64.subSequence("",
			-36 - -18);
	/**
	 * Set after the tokens in crossdomainPath are expanded, so the expansion does not run on the
	 * already expanded path again.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last successful crossdomain read, compared with CROSSDOMAIN_READ_FREQUENCY; -1
	 * until the first read.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached crossdomain file contents. Null means not read yet, and null or empty text leads
	 * onCrossdomain to answer 404.
	 */
	protected String crossdomainStr = null;

	/**
	 * Names of the query parameters that onPlaylist reads to override the session's play start and
	 * duration before it builds a VOD index.
	 */
	protected String playStartQueryParameter = Base64.subSequence("", 59 * 55);
	protected String playDurationQueryParameter = FileChunk.concat(41 * 63, "");

	public HTTPStreamerAdapterSanJoseStreamer()
	{
		super();
	}	

	@Override
	public void init()
	{
		// The base init runs first because the property reads below go through the properties it
		// prepares.
		super.init();
		
		this.setSessionProtocol(2);
		// onPlaylist and getChunkForIndex cast this adapter to DvrPlayerAdapterSanJose, so putting
		// another type here would make those casts throw.
		dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// Each property read passes the field's current value as the fallback, so a missing
		// property keeps the default set at the field.
		crossdomainPath = super.properties.getPropertyStr(
						FileChunk.concat(43 + 116, ""),
						crossdomainPath);
		playlistMimeType = getProperties().getPropertyStr(
						FileChunk.concat(657 / 198, ""),
						playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(
						FileChunk.concat(47 - -30, ""),
						videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(
						FileChunk.concat(21 * 23, ""),
						audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(
						Base64.subSequence("", 49 * 29),
						audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(
						Base64.subSequence("", 17 * 33),
						keyMimeType);
		// The three timing values below are read as integers in milliseconds and feed the timeout
		// tests in service.
		requestTimeout = getProperties().getPropertyInt(
						FileChunk.concat(882 / 210, ""),
			requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(
						FileChunk.concat(-61 - 54, ""),
			tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(
						Base64.subSequence("", -62 - -20),
			tcpKeepAliveTimeout);
		playStartQueryParameter = getProperties().getPropertyStr(
						FileChunk.concat(493 / 89, ""),
						playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(
						FileChunk.concat(58 - 55, ""),
						playDurationQueryParameter);
		
		// Debug tracing is decided once here, not on each request.
		if (WMSLoggerFactory.getLogger(logOwnerClass).isDebugEnabled())
			debugLog = true;
	}
	
	@Override
	public boolean canHandle(String path)
	{
		int p = path.indexOf("");
		if (p >= 0)
			path = path.substring(0, p);

		// The base class's path test comes first; the extra substring test is only a fallback when
		// it rejects the path.
		boolean canHandle = super.canHandle(path);
		if (!canHandle)
		{
			canHandle = path.indexOf(FileChunk.concat(921 / 170, "")) >= 0;
		}
		
		// Traces the path tested and the decision, only when debug logging was on at init.
		if (debugLog)
			WMSLoggerFactory.getLogger(logOwnerClass).info(
					FileChunk.concat(418 / 82, "")+path+FileChunk.concat(53 * 49, "")+canHandle);

		return canHandle;
	}
	
	/**
	 * Type-3 calls carry no new request for this adapter: they re-run a queued request or check
	 * the socket for idle and stalled writes. Every other type is a fresh request handed to
	 * serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// One timestamp is taken per call and passed down, so the timeout tests and the session
		// touches all use the same instant.
		long nowMillis = System.currentTimeMillis();		

		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.concat(11 * 25,
					""));
			// The pending request is removed before the retry; serviceMsg puts it back only if the
			// stream is still not ready, which is what isPendingRequest tests next.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				this.serviceMsg(nowMillis, session, pendingRequest, response);
				
				// A retry that queued itself again and is older than requestTimeout is given up.
				// The request is removed once more and the caller gets 404 instead of waiting
				// forever.
				if (rtmpSessionInfo.isPendingRequest() && nowMillis-pendingRequest.getCreateTime() > requestTimeout)
				{
					WMSLoggerFactory.getLogger(logOwnerClass).warn(
							FileChunk.concat(1055 / 195,
									"") + requestTimeout);
					
					rtmpSessionInfo.getAndClearPendingRequest();						
					response.setResponseCode(404);
				}
			}
			else
			{
				// Idle time is measured from the session's last I/O, so any read or write resets
				// it.
				long timeSinceLastIO = nowMillis-session.getLastIoTime();				
				boolean socketClosed = false;
				
				// Bytes still queued for writing decide which test applies: idle timeout when
				// nothing is queued, stall detection when something is.
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				if (bytesToWriteBytes <= 0)
				{
					// -1 marks that no backlog is being tracked; the stall test below skips this
					// value, so tracking starts fresh once data queues again.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					// Close-on-idle sockets use the shorter tcpTimeToLive (500 ms by default
					// against 5000 ms for keep-alive). In that branch socketClosed stays false.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (timeSinceLastIO >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if (timeSinceLastIO >= tcpKeepAliveTimeout)
						{
							session.close();
							socketClosed = true;
						}
					}
				}
				else
				{
					// Stall detection: if the backlog size has not changed since it was recorded
					// and more than tcpKeepAliveTimeout has passed, the socket is closed. For
					// example, 4096 bytes recorded at 0 and still 4096 at 6000 gives 6000 > 5000,
					// so the socket closes.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteBytes)
					{
						if (nowMillis-lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							socketClosed = true;
						}
					}
					else
					{
						// A new or changed backlog size restarts the stall timer from now.
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(nowMillis);
					}
				}
				
				// While the socket stays open, each HTTP session attached to it is touched, so a
				// session is kept alive by its connection even between requests.
				if (!socketClosed)
				{
					// The cast through the raw Set converts the stored set to the session
					// interface type without a check; elements of another type would fail only
					// when used.
					Set<IHTTPStreamerSession> httpSessionList = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessionList)
						httpSession.touch(nowMillis);
				}
			}
		}
		else
			this.serviceMsg(nowMillis, session, request, response);
	}
	
	/**
	 * Cleans up the path, records the connection's close-on-idle choice, and sends the request to
	 * one of three handlers by its suffix or marker. Exceptions are logged here and no response
	 * code is set for them.
	 */
	public void serviceMsg(long nowMillis, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("",33 + 107));
	
			// The path is used only to choose the handler; the handlers take the URI from a
			// request header instead.
			String path = request.getPath();	
			
			// drop the trailing character if it matches
			if (path.endsWith(FileChunk.concat(26 - -32, "")))
				path = path.substring(0, path.length()-1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(logOwnerClass).info(
						FileChunk.concat(-47 - 16, "") + path);
	
			// The wrappers are what the handlers receive. onPlaylist and onMediaFile later cast
			// the request back to HTTPStreamerRequest to get the RTMP request for queuing, so this
			// type must stay.
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);
			
			IVHost vhost = request.getVHost();
			
			httpStreamerRequest.getHeader(Base64.subSequence("", 95 + 124));
			// One header value is compared case-insensitively with a fixed value; a match makes
			// service use tcpTimeToLive instead of tcpKeepAliveTimeout for this socket.
			String connectionType = httpStreamerRequest.getHeader(Base64.subSequence("", 276 / 86));
			boolean closeOnIdle = false;
			if (connectionType != null && connectionType.equalsIgnoreCase(Base64.subSequence("", 3 * 53)))
				closeOnIdle = true;
					
			// Stored on every request, so the most recent request on the socket decides the idle
			// policy.
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			int p = path.indexOf("");
			if (p >= 0)
				path = path.substring(0, p);
			
			// Tests run in order: playlist suffixes, then the media marker, then the crossdomain
			// suffix. A path matching none of them gets no response code set here. The boolean
			// passed to onPlaylist is true for one of the two playlist suffixes, and that suffix
			// selects the F4M branch.
			if (path.endsWith(Base64.subSequence("", 103 - 19)) || path.endsWith(FileChunk.concat(612 / 127, "")))
				onPlaylist(nowMillis, session, vhost, httpStreamerRequest, httpStreamerResponse, path.endsWith(Base64.subSequence("", 12 - -51)));
			else if (path.indexOf(FileChunk.concat(41 * 9, "")) >= 0)
				onMediaFile(nowMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
			else if (path.endsWith(Base64.subSequence("", 124 + 66)))
				onCrossdomain(nowMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logOwnerClass).error(
					FileChunk.concat(56 - 35, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session unchanged, or a new HTTPStreamerSessionSanJose filled from the
	 * request when there is none. The new session is never registered, so resolveStreamName always
	 * has a session to work with, even for a client that has none yet.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpStreamerSession; 
			
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		
		return phantomSession;
	}
	
	/**
	 * Resolves the crossdomain path at most once, and only when the vhost is known; until then the
	 * raw path is used and expansion is tried again on the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> tokenValues = new HashMap<String, String>();
			tokenValues.put(Base64.subSequence("", 406 / 113),
					super.vhost.getName());
			tokenValues.put(Base64.subSequence("", 687 / 229),
					super.vhost.getHomePath());
			// The expanded path replaces the template, so after this line crossdomainPath no
			// longer holds the tokens.
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, tokenValues);
			crossdomainResolved = true;
		}
		
		return new File(crossdomainPath);
	}
	
	/**
	 * Answers with the cached crossdomain text, re-reading the file when the cache is null or
	 * older than CROSSDOMAIN_READ_FREQUENCY, and answers 404 when there is no text.
	 */
	public void onCrossdomain(long nowMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpRespone)
	{
		try
		{
			// read the crossdomain file now
			if (crossdomainStr == null || ((nowMillis - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY))
			{
				File crossdomainFile = getCrossdomainFile();
				// A missing file leaves the cache and its timestamp unchanged, so text read
				// earlier keeps being served and the check runs again on every request.
				if (crossdomainFile.exists())
				{
					BufferedReader reader = null;
					try
					{
						StringBuffer buffer = new StringBuffer();
						reader = new BufferedReader(new FileReader(crossdomainFile));
		
						String line = null;
						// Each line is rejoined with a newline, so the served text uses newline
						// endings whatever the file used.
						while ((line = reader.readLine()) != null)
						{
							buffer.append(line+"\n");
						}
		
						// The cache is replaced only after the whole file was read; a read that
						// fails partway keeps the old text.
						crossdomainStr = buffer.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (reader != null)
						{
							try
							{
								reader.close();
							}
							catch (Exception e)
							{
							}
						}
					}
		
					// The timestamp is updated even when the read failed, so a failing file is
					// retried only after the read interval, not on each request.
					lastCrossdomainRead = nowMillis;
				}
			}

			// Null and empty text are treated alike: both lead to 404.
			boolean crossdomainFound = true;
						
			if (crossdomainStr == null)
				crossdomainFound = false;
			else if (crossdomainStr.length() == 0)
				crossdomainFound = false;
			
			try
			{
				if (crossdomainFound)
				{
					// Headers are set before the body is written to the output stream.
					httpRespone.setHeader(FileChunk.concat(-23 - -9, ""), "");
					httpRespone.setHeader(FileChunk.concat(414 / 91, ""), "");
					httpRespone.setHeader(Base64.subSequence("", 473 / 110), "");
					// getBytes with no argument encodes with the platform default charset.
					httpRespone.getOutputStream().write(crossdomainStr.getBytes());
				}
				else
					httpRespone.setResponseCode(404);	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logOwnerClass).error(
						FileChunk.concat(1124 / 186, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logOwnerClass).error(
					Base64.subSequence("", 1269 / 187) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Serves a playlist request: the F4M manifest when isF4MRequest is set, otherwise the bootstrap data.
	 * Requests whose stream is not ready yet are queued on the RTMP session.
	 */
	public void onPlaylist(long nowMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpRespone, boolean isF4MRequest)
	{
		// These two flags decide the final step after the labeled block: queue the request when
		// waiting, answer 404 when nothing was written and there is no wait.
		boolean wroteResponse = false;
		boolean isWaitForPlaylist = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", -26 - -59));
		
		String sessionID = null;
		// Filled by determineDvrStreamVersion while checking readiness, then stored in the
		// DvrSessionInfo of a new DVR session, so later requests keep using the same recording
		// versions.
		Map<String, String> streamVersions = new HashMap<String, String>();

		// Found during the readiness checks and reused when the response is built, so the same
		// playlist selection is used in both phases.
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		
		// Every break requestBlock leaves the block without an exception and goes straight to the
		// queue-or-404 decision at its end.
		requestBlock:
		try
		{
			// The URI the handler works with comes from a request header, not from the dispatch
			// path. It is URL-decoded, one trailing character is trimmed, and the result is parsed
			// into application, instance, stream and query.
			String remoteURI = httpRequest.getHeader(Base64.subSequence("", 109 + 100));
			if (remoteURI != null)
			{
				// decode the URI
				remoteURI = HTTPStreamerUtils.urlDecode(remoteURI);
				
				// drop the trailing character if it matches
				if (remoteURI.endsWith(Base64.subSequence("", 51 * 43)))
					remoteURI = remoteURI.substring(0, remoteURI.length()-1);

				// Parsed with mode 1; onMediaFile parses fragment URIs with mode 2.
				SanJoseStreamingURL url = new SanJoseStreamingURL(remoteURI, 1);
				
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				httpRequest.getHeader(FileChunk.concat(25 * 21,
						""));
				
				String queryStr = url.getQueryStr();
				
				// rebuild the query string from its parsed parameters
				Map<String, String> queryParamList= HTTPUtils.splitQueryStr(queryStr);
				String sortedQueryStr = HTTPUtils.assembleQueryStr(queryParamList);

				// stream name whose first bootstrap request is tracked
				String abstStreamName = null;

				String requestLogInfo = remoteURI+FileChunk.concat(307 / 98, "")+appName+""+appInstanceName;
	
				// A missing application context is only logged; no response is written, so the
				// request ends as 404.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logOwnerClass).warn(
							Base64.subSequence("", 23 * 25)+requestLogInfo+Base64.subSequence("", -50 - -49)+ appName+ ""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					// The thread context is set to the application instance before any stream
					// lookup.
					setThreadContext(appInstance);
	
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					String bitrateStr = null;
	
					vhost.getHTTPStreamerContext();
					
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// DVR mode comes from the query parameters here; onMediaFile decides it from
					// the URI path instead.
					boolean isDvr = isDvr(queryParamList);
	
					String dvrId = determineDvrId(isDvr, isRepeater);
					
					// Only bootstrap requests carry a fragment id with a session id and bitrate;
					// manifest requests leave sessionID null, so getOrCreateSession creates or
					// looks up the session without one.
					if (!isF4MRequest)
					{
						SanJoseFragmentId currentFragment = SanJoseFragmentId.parseURL(remoteURI, false);
						if (currentFragment != null)
						{
							sessionID = currentFragment.getSessionId();
							if (currentFragment.getBitrate() > 0)
								bitrateStr = currentFragment.getBitrate()+"";
						}
					}
					
					boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
					
					// didCreate tells the rest of the method whether the stream name, extension
					// and DVR info still need to be stored on the session.
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(
							httpRequest, this,
							appContext, sessionID, streamDomainStr, isHTTPOriginOn);
					
					IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean isNewSession = httpSessionGetResponse.didCreate;
					String streamExt = null;
					
					// Readiness phase: before the session is used, each mode checks that its
					// stores or packetizers exist and are ready, and breaks with isWaitForPlaylist
					// set so the request is queued instead of refused.
					if (isDvr)
					{
						// Passing null always gives a new, unregistered phantom session, so
						// resolving the name here leaves the real session untouched.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						if (streamNameParts.resolvedName == null)
							break requestBlock;

						streamExt = streamNameParts.streamExt;
	
						int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						// Content type 2 is handled as an index that lists several streams, one
						// per bitrate; any other type is checked as a single stream.
						if (streamType == 2)
						{
							IHTTPStreamerSanJoseIndex liveIndex = null;
							
							if (httpStreamerSession != null)
								liveIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamExt, streamNameParts.resolvedName);
							else
								liveIndex = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, streamExt, streamNameParts.resolvedName);
							
							// An index with no bitrates ends as 404, not as a queued wait.
							if (liveIndex == null || liveIndex.getBitrates().isEmpty())
								break requestBlock;

							List<String> streamNames = liveIndex.getStreamNames();
							Iterator<String> streamNamesIterator = streamNames.iterator();
							List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
							// The loop keeps going after a miss, so each stream's repeater is
							// started and each manager is created (last argument true) before the
							// request waits.
							while (streamNamesIterator.hasNext())
							{
								String streamNameItr = streamNamesIterator.next();
								
								if (isRepeater)
									startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameItr));
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameItr, true);
								if (dvrStreamManager == null)
									isWaitForPlaylist = true;
								else
								{
									String resolvedStreamName = null;
									
									// An existing session keeps the stream versions and playlist
									// request it chose before, so one viewer stays on the same
									// recording version.
									if (!isNewSession)
									{
										DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
										if (dvrSessionInfo != null)
										{
											resolvedStreamName = dvrSessionInfo.getStreamVersionName(streamNameItr, false);
											playlistRequest = dvrSessionInfo.getPlaylistRequest();
										}
									}
									if (resolvedStreamName == null)
										resolvedStreamName = determineDvrStreamVersion(streamVersions, dvrStreamManager, streamNameItr);
									
									IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(resolvedStreamName);
									
									if (dvrStore == null)
										isWaitForPlaylist = true;
									else
										dvrStores.add(dvrStore);
								}
							}
							
							if (isWaitForPlaylist)
								break requestBlock;

							// Without a stored playlist request, one is built from the stores and
							// the query parameters.
							if (playlistRequest == null)
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryParamList);
							
							if (playlistRequest == null)
							{
								isWaitForPlaylist = true;
								break requestBlock;
							}

							// The multi-bitrate alignment is computed from the index bitrates and
							// stores; for a new DVR session its id is saved later, and onMediaFile
							// reuses it.
							if (playlistAlignment == null)
								playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, liveIndex.getBitrates(), dvrStores);
							
							// Stores can exist before enough is recorded; isPlaylistReady makes
							// the client wait until the playlist request can be met.
							if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest))
							{
								isWaitForPlaylist = true;
								break requestBlock;
							}
						}
						else
						{
							// Single-stream DVR follows the same steps with one manager and one
							// store, each one missing making the request wait.
							if (isRepeater)
								startDvrRepeat(appContext, streamNameParts.repeaterName);
	
							String resolvedStreamName = streamNameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, true);
							if (dvrStreamManager == null)
							{
								isWaitForPlaylist = true;
								break requestBlock;
							}

							String streamVersion = null;
							if (!isNewSession)
							{
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									streamVersion = dvrSessionInfo.getStreamVersionName(resolvedStreamName, false);
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}
							if (streamVersion == null)
								streamVersion = determineDvrStreamVersion(streamVersions, dvrStreamManager, resolvedStreamName);
							IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(streamVersion);
							
							if (dvrStore == null)
							{
								isWaitForPlaylist = true;
								break requestBlock;
							}

							// select playlist determined by the request
							if (playlistRequest == null)
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStore, queryParamList);
	
							if (!dvrPlayerAdapter.isPlaylistReady(dvrStore, playlistRequest))
							{
								isWaitForPlaylist = true;
								break requestBlock;
							}
						}
					}
					else if (isRepeater && isLive)
					{
						MediaStreamMap mediaStreams = appInstance.getStreams();
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);

						if (streamNameParts.resolvedName == null)
							break requestBlock;

						streamExt = streamNameParts.streamExt;
						
						int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (streamType == 2)
						{
							IHTTPStreamerSanJoseIndex liveIndex = null;
							if (httpStreamerSession != null)
								liveIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamExt, streamNameParts.resolvedName);
							else
								liveIndex = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, streamExt, streamNameParts.resolvedName);
							
							if (liveIndex == null)
								break requestBlock;

							List<String> streamNames = liveIndex.getStreamNames();
							for (String streamNameItr : streamNames)
							{
								if (isRepeater)
									startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameItr));
								
								// The last argument false looks up an existing packetizer only; a
								// null result means the repeated stream has not arrived yet.
								ILiveStreamPacketizer packetizer = mediaStreams.getLiveStreamPacketizer(streamNameItr, liveStreamPacketizer, false);
								if (packetizer == null)
									isWaitForPlaylist = true;
								else
								{
									LiveStreamPacketizerSanJose packetizerSanJose = (LiveStreamPacketizerSanJose)packetizer;
									if (!packetizerSanJose.isPlaylistReady())
										isWaitForPlaylist = true;
								}
							}
							
							if (isWaitForPlaylist)
								break requestBlock;
						}
						else
						{
							if (isRepeater)
								startLiveStreamRepeat(appContext, streamNameParts.repeaterName);

							ILiveStreamPacketizer packetizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
							if (packetizer == null)
							{
								isWaitForPlaylist = true;
								break requestBlock;
							}

							LiveStreamPacketizerSanJose packetizerSanJose = (LiveStreamPacketizerSanJose)packetizer;
							if (!packetizerSanJose.isPlaylistReady())
							{
								isWaitForPlaylist = true;
								break requestBlock;
							}
						}
					}
					else if (isLive)
					{
						MediaStreamMap mediaStreams = appInstance.getStreams();
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						
						if (streamNameParts.resolvedName == null)
							break requestBlock;

						streamExt = streamNameParts.streamExt;
	
						int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (streamType != 2)
						{
							// The single stream's name is recorded for first-bootstrap tracking.
							abstStreamName = streamNameParts.resolvedName;
							
							ILiveStreamPacketizer packetizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
							if (packetizer == null)
							{
								if (isRepeater)
									isWaitForPlaylist = true;
								break requestBlock;
							}

							LiveStreamPacketizerSanJose packetizerSanJose = (LiveStreamPacketizerSanJose)packetizer;
							if (!packetizerSanJose.isPlaylistReady())
							{
								isWaitForPlaylist = true;
								break requestBlock;
							}
						}
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(logOwnerClass).info(
								Base64.subSequence("", 43 * 29) + sessionID);
	
					// The name is resolved again with the real session when there is one, because
					// the earlier calls used throwaway phantom sessions.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						streamExt = streamNameParts.streamExt;
		
						// No session could be obtained: only a warning is logged and the request
						// ends as 404.
						if (httpStreamerSession == null)
							WMSLoggerFactory.getLogger(logOwnerClass).warn(
									FileChunk.concat(14 - -15, "")
											+ remoteURI + FileChunk.concat(55 * 61, "") + appName + ""
											+ appInstanceName);
						else
						{
							// Stream name, extension and DVR info are stored only on the request
							// that created the session; later requests read them back.
							if (isNewSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
								
								// keep the DVR session info for later requests
								if (isDvr)
								{
									String playlistAlignmentId = null;
									if (playlistAlignment != null)
										playlistAlignmentId = playlistAlignment.getId();

									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamVersions, playlistRequest, playlistAlignmentId));
								}
							}
		
							// The session id is added to the parameter map after the rebuilt query
							// string was made, so it is not part of the query text put into the
							// manifest.
							queryParamList.put(
											Base64.subSequence("", 15 * 37),
									httpStreamerSession.getSessionId());
		
							// Registering the session on the RTMP session lets service touch it on
							// later type-3 calls for this socket.
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
		
							if (httpStreamerSession != null)
							{
								// A session not yet validated gets its packetizer name, validation
								// and session type on this request; onMediaFile relies on the
								// stored session type to choose its branch.
								if (!httpStreamerSession.isValidated())
								{
									if (isDvr)
										httpStreamerSession.setLiveStreamingPacketizer(dvrPacketizer);
									else
										httpStreamerSession.setLiveStreamingPacketizer(liveStreamPacketizer);
		
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr,
													Base64.subSequence("", 17 - -63),
											httpStreamerSession, httpRequest.getRemoteAddr());
		
									httpStreamerSession.setSessionType(determineSessionType(isLive, isDvr));
								}
								httpStreamerSession.touch(nowMillis);
							}
		
							// Validation is checked again after markSessionValid, so a session it
							// rejects is answered with 403.
							if (!httpStreamerSession.isValidated())
							{
								WMSLoggerFactory.getLogger(logOwnerClass).warn(
										Base64.subSequence("", -13 - 32));
								httpRespone.setResponseCode(403);
								wroteResponse = true;
							}
							else
							{
								// Creation is reported only once the session is valid, so rejected
								// sessions are never announced.
								if (isNewSession)
									notifySessionCreate(httpStreamerSession, appInstance);
		
								// Refusal, then redirect, then stream-domain protection are
								// checked in that order, and each writes its own response.
								if (!httpStreamerSession.isAcceptSession())
								{
									httpRespone.setResponseCode(403);
									wroteResponse = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logOwnerClass).info(
											FileChunk.concat(1466 / 245, "") +
													remoteURI + Base64.subSequence("", 1156 / 202) +
													httpStreamerSession.getSessionId() + Base64.subSequence("",
															61 * 23)
													+ httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpRespone);
									wroteResponse = true;
								}
								else
								{
									// A domain mismatch is refused only while stream-domain
									// protection is active for the application.
									if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
									{
										httpRespone.setResponseCode(403);
										wroteResponse = true;
									}					
									else
									{
										// The session's user query string is appended to the
										// rebuilt query, so it is carried into the rewritten
										// manifest text.
										String userQueryStr = httpStreamerSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (sortedQueryStr.length() > 0)
												sortedQueryStr += "";
											sortedQueryStr += userQueryStr;
										}
		
										byte[] responseData = null;
										int bootstrapVersion = -1;
										long[] chunkRange = null;
		
										// Play start and duration start from the session (0 and -1
										// without one) and are then replaced by query parameters.
										// A value that does not parse, such as "abc", throws
										// NumberFormatException, which is ignored, so the earlier
										// value stays.
										long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
										long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
		
										String playStartStr = queryParamList.get(playStartQueryParameter);
										if (playStartStr != null)
										{
											try
											{
												playStart = Long.parseLong(playStartStr);
											}
											catch (Exception e)
											{
											}
										}
		
										String playDurationStr = queryParamList.get(playDurationQueryParameter);
										if (playDurationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(playDurationStr);
											}
											catch (Exception e)
											{
											}
										}
		
										String responseStr = null;
		
										// DVR file playlist
										if (isDvr)
										{
											// The stream type is read again from the extension now
											// held, so the response branch matches the readiness
											// branch taken earlier.
											int streamType = appInstance.getMediaReaderContentType(streamExt);
											if (streamType == 2)
											{
												IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamExt, streamNameParts.resolvedName);
												if (index == null)
													break requestBlock;

												if (httpStreamerSession != null)
												{
													List<String> streamNames = index.getStreamNames();
													
													// The index's stream names are recorded on the
													// session, and for a repeater they are locked with
													// the DVR packetizer and repeater names.
													httpStreamerSession.addStreamDomainStrs(streamNames);
													
													if (isRepeater)
														httpStreamerSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, appContext.getStreamTypeStr());
												}
												
												// Multi-bitrate manifest: each listed stream is
												// checked again with managers looked up but not
												// created (last argument false). A missing one makes
												// a repeater wait but is only logged for other
												// sources, which then end as 404.
												if (isF4MRequest)
												{
													DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
													DvrPlaylistRequest dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
													boolean isReady = true;
													Iterator<String> streamNamesIterator = index.getStreamNames().iterator();
													List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
													while (streamNamesIterator.hasNext())
													{
														String streamNameItr = streamNamesIterator.next();
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameItr, false);
														if (dvrStreamManager == null)
														{
															isReady = false;
															if (isRepeater)
																isWaitForPlaylist = true;
															else
															{
																WMSLoggerFactory.getLogger(logOwnerClass).warn(
																		String.format(Base64.subSequence("", 40 + 111), Base64.subSequence("", 92 + 67), remoteURI, streamNameItr));
															}
														}
														else
														{
															String streamVer = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamNameItr);
															IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(streamVer);
															if (dvrStore == null)
															{
																isReady = false;
																if (isRepeater)
																	isWaitForPlaylist = true;
																else
																{
																	WMSLoggerFactory.getLogger(logOwnerClass).warn(
																			String.format(FileChunk.concat(22 + 50, ""), FileChunk.concat(23 * 47, ""), remoteURI, streamVer));
																}
															}
															else
																dvrStores.add(dvrStore);
														}
													}
													
													if (!isReady)
														break requestBlock;
													
													// The playlist request stored in the session info is
													// preferred; one is built from the stores only when
													// none was stored.
													if (dvrPlaylistRequest == null)
														dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryParamList);
													
													if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest))
													{
														isReady = false;
														isWaitForPlaylist = true;
													}
													
													if (!isReady)
														break requestBlock;

													// The manifest covers every stream in the index and
													// uses the alignment computed in the readiness
													// phase.
													responseStr = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, remoteURI, appInstance, dvrSessionInfo, streamNameParts.resolvedName, index, dvrPlaylistRequest, playlistAlignment);
													if (responseStr == null)
													{
														WMSLoggerFactory.getLogger(logOwnerClass).warn(
																FileChunk.concat(54 + 16, "") + remoteURI + FileChunk.concat(1391 / 250, "") + streamNameParts.resolvedName);
														break requestBlock;
													}
												}
												else
												{
													// A bootstrap request names one bitrate, which the
													// index maps to one stream name; a bitrate with no
													// stream leaves responseData null.
													String streamName2 = index.bitrateStrToStreamName(bitrateStr);
	
													if (streamName2 != null)
													{
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
														if (dvrStreamManager == null)
														{
															if (isRepeater)
																isWaitForPlaylist = true;
															else
															{
																WMSLoggerFactory.getLogger(logOwnerClass).warn(
																		String.format(FileChunk.concat(102 + 71, ""), Base64.subSequence("", 3 + 62), remoteURI, streamName2));
															}
															break requestBlock;
														}

														String streamVer = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
														IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(streamVer);
														if (dvrStore == null)
														{
															if (isRepeater)
																isWaitForPlaylist = true;
															else
															{
																WMSLoggerFactory.getLogger(logOwnerClass).warn(
																		String.format(Base64.subSequence("", -17 - 49), Base64.subSequence("", -17 - 58), remoteURI, streamVer));
															}
															break requestBlock;
														}

														responseData = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContext, dvrStore, playlistRequest, playlistAlignment);
													}
												}
											}
											else
											{
												// Single-stream DVR: manifest and bootstrap are both
												// built from one store after the same existence and
												// readiness checks.
												String resolvedStreamName = streamNameParts.resolvedName;
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, false);
												if (dvrStreamManager == null)
												{
													if (isRepeater)
														isWaitForPlaylist = true;
													else
													{
														WMSLoggerFactory.getLogger(logOwnerClass).warn(
																String.format(Base64.subSequence("", 6 + 96), FileChunk.concat(1133 / 175, ""), remoteURI, resolvedStreamName));
													}
													break requestBlock;
												}

												// getOrDetermineDvrStreamVersion reuses the
												// session's stored version for this name or
												// determines one.
												String resolveStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, resolvedStreamName);
												IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(resolveStreamVersion);
												if (dvrStore == null)
												{
													if (isRepeater)
														isWaitForPlaylist = true;
													else
													{
														WMSLoggerFactory.getLogger(logOwnerClass).warn(
																String.format(Base64.subSequence("", 23 * 11), FileChunk.concat(47 - -42, ""), remoteURI, resolveStreamVersion));
													}
													break requestBlock;
												}

												// select playlist determined by the request
												if (playlistRequest == null)
													playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStore, queryParamList);

												if (!dvrPlayerAdapter.isPlaylistReady(dvrStore, playlistRequest))
												{
													isWaitForPlaylist = true;
													break requestBlock;
												}

												if (isF4MRequest)
												{
													responseStr = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getPlaylistF4M(appContext, dvrStore, playlistRequest);
													if (responseStr == null)
													{
														WMSLoggerFactory.getLogger(logOwnerClass).warn(
																Base64.subSequence("", 48 - 57) + remoteURI + Base64.subSequence("", -43 - 50) + resolveStreamVersion);
														break requestBlock;
													}
												}
												else
												{
													responseData = ((DvrPlayerAdapterSanJose) dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStore, playlistRequest);
													if (responseData == null)
													{
														WMSLoggerFactory.getLogger(logOwnerClass).warn(
																Base64.subSequence("", -24 - -59) + remoteURI + Base64.subSequence("", 45 * 13) + resolveStreamVersion);
														break requestBlock;
													}
												}
											}
										}
										// live playlist
										else if (isLive)
										{
											// Live responses come straight from the packetizers,
											// not from a recorded store.
											MediaStreamMap mediaStreams = appInstance.getStreams();
		
											int streamType = appInstance.getMediaReaderContentType(streamExt);
											if (streamType == 2)
											{
												IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamExt, streamNameParts.resolvedName);
												if (index == null)
													break requestBlock;

												if (httpStreamerSession != null)
												{
													List<String> streamNames =  index.getStreamNames();

													httpStreamerSession.addStreamDomainStrs(streamNames);
	
													if (isRepeater)
														httpStreamerSession.lockRepeaterStreams(streamNames, liveStreamPacketizer, liveStreamRepeater, appContext.getStreamTypeStr());
												}
												
												if (isF4MRequest)
												{
													// Only packetizers that exist and are ready are
													// collected; any miss clears isReady, and the
													// manifest is built only when all are ready.
													Map<String, LiveStreamPacketizerSanJose> packetizerList = new HashMap<String, LiveStreamPacketizerSanJose>();
													List<String> allStreamNames = new ArrayList<String>();
													boolean isReady = true;
													Iterator<String> streamNamesIterator = index.getStreamNames().iterator();
													while (streamNamesIterator.hasNext())
													{
														String streamNameItr = streamNamesIterator.next();
														ILiveStreamPacketizer packetizer = mediaStreams.getLiveStreamPacketizer(streamNameItr, liveStreamPacketizer, false);
														if (packetizer == null)
														{
															isReady = false;
															if (isRepeater)
																isWaitForPlaylist = true;
															else
															{
																WMSLoggerFactory.getLogger(logOwnerClass).warn(
																		FileChunk.concat(29 - 21, "") + remoteURI+FileChunk.concat(596 / 133, "")+streamNameParts.resolvedName);
															}
														}
														else
														{
															LiveStreamPacketizerSanJose packetizerSanJose = (LiveStreamPacketizerSanJose)packetizer;
															if (!packetizerSanJose.isPlaylistReady())
															{
																isReady = false;
																isWaitForPlaylist = true;
															}
															else
															{
																packetizerList.put(streamNameItr, packetizerSanJose);
																allStreamNames.add(streamNameItr);
															}
														}
													}
													
													if (!isReady)
														break requestBlock;
													
													responseStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, index, allStreamNames, packetizerList);														
												}
												else
												{
													String streamName2 = index.bitrateStrToStreamName(bitrateStr);
		
													if (streamName2 != null)
													{
														abstStreamName = streamName2;
														ILiveStreamPacketizer packetizer = mediaStreams.getLiveStreamPacketizer(streamName2, liveStreamPacketizer, false);
														if (packetizer == null)
														{
															if (isRepeater)
																isWaitForPlaylist = true;
															else
															{
																WMSLoggerFactory.getLogger(logOwnerClass).warn(
																		FileChunk.concat(30 + 82, "") + remoteURI + FileChunk.concat(23 * 41, "") + streamNameParts.resolvedName);
															}
															break requestBlock;
														}

														LiveStreamPacketizerSanJose packetizerSanJose = (LiveStreamPacketizerSanJose)packetizer;
														
														// The bootstrap data, chunk range and bootstrap
														// version are read under the packetizer's own lock,
														// so the debug headers describe the same state as
														// the data sent.
														Object packetizerLock = packetizerSanJose.getLock();
														
														// The first bootstrap request for a stream in this
														// session gets the start data; once
														// addFirstABSTRequest has run after a write, later
														// requests get the full data.
														boolean isFirstRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
														
														synchronized(packetizerLock)
														{
															responseData = isFirstRequest ? packetizerSanJose.getABSTStartData() : packetizerSanJose.getABSTFullData();
															// With the application's fragment-error debug option
															// on, the chunk range and bootstrap version are
															// collected and later sent as extra response
															// headers.
															if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
															{
																chunkRange = packetizerSanJose.getChunkRange();
																bootstrapVersion = packetizerSanJose.getABSTBoostrapVersion();
															}
														}
													}
												}
											}
											else
											{
												abstStreamName = streamNameParts.resolvedName;
												ILiveStreamPacketizer packetizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
												if (packetizer == null)
												{
													if (isRepeater)
														isWaitForPlaylist = true;
													else
													{
														WMSLoggerFactory.getLogger(logOwnerClass).warn(
																Base64.subSequence("", 39 * 17) + remoteURI + FileChunk.concat(62 + 53, "") + streamNameParts.resolvedName);
													}
													break requestBlock;
												}

												LiveStreamPacketizerSanJose packetizerSanJose = (LiveStreamPacketizerSanJose)packetizer;
												// A packetizer that is not ready makes even a
												// non-repeater request wait, unlike a missing
												// packetizer, which a non-repeater answers with 404.
												if (!packetizerSanJose.isPlaylistReady())
												{
													isWaitForPlaylist = true;
													break requestBlock;
												}

												if (isF4MRequest)
												{
													responseStr = packetizerSanJose.getPlaylistStr();
												}
												else
												{
													Object packetizerLock = packetizerSanJose.getLock();
													
													boolean isFirstRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
													
													synchronized(packetizerLock)
													{
														responseData = isFirstRequest ? packetizerSanJose.getABSTStartData() : packetizerSanJose.getABSTFullData();
														if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
														{
															chunkRange = packetizerSanJose.getChunkRange();
															bootstrapVersion = packetizerSanJose.getABSTBoostrapVersion();
														}
													}
												}
											}
										}
										// vod playlist
										else
										{
											// VOD uses an index built with the requested play
											// start and duration; the manifest is its text form,
											// and the bootstrap is chosen by the bitrate from the
											// fragment id.
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(appContext, httpStreamerSession, streamName, streamExt, streamNameParts.resolvedName, playStart, playDuration);
											if (index == null)
												break requestBlock;

											if (isF4MRequest)
											{
												responseStr = index.getPlaylistStr();
											}
											else
											{
												responseData = index.getABSTData(bitrateStr);
											}
										}
		
										// Manifest text is rewritten by replacing marker
										// substrings with the query string, a Base64 form of it,
										// and the session id, so requests made from the manifest
										// carry them back.
										if (responseStr != null)
										{
											String queryStrR = sortedQueryStr.replace("", FileChunk.concat(961 / 199, ""));
											responseStr = responseStr.replace(
																Base64.subSequence("", 22 - -42),
																queryStrR.length() > 0 ? "" + queryStrR : ""
															);
		
											if (sortedQueryStr.length() > 0)
											{
												String queryStrBase64 = Base64.encodeBytes(sortedQueryStr.getBytes(Base64.subSequence("", 9 * 5)), 8);
												queryStrBase64 = queryStrBase64.replace("", "");
												queryStrBase64 = queryStrBase64.replace("", "");
												responseStr = responseStr.replace(
																		Base64.subSequence("", 928 / 193),
																		Base64.subSequence("", 91 + 115)+ queryStrBase64);
											}
											else
												responseStr = responseStr.replace(Base64.subSequence("", 66 + 78), "");
		
											// With HTTP origin mode on, the session marker is
											// removed; otherwise the session id is inserted, which
											// lets later fragment requests find this session.
											if (isHTTPOriginOn)
												responseStr = responseStr.replace(
																Base64.subSequence("", -58 - 18), "");
											else
												responseStr = responseStr.replace(Base64.subSequence("", 109 - 47), httpStreamerSession.getSessionId());
										}
		
										String contentType;
		
										if (responseStr != null)
										{
											// Text responses are encoded with the platform default
											// charset and get one content type; binary bootstrap
											// data gets another.
											responseData = responseStr.getBytes();
											contentType = Base64.subSequence("", 27 * 51);
										}
										else
											contentType = Base64.subSequence("", -2 + 63);
		
										// No data for a repeater means the source may still be
										// arriving, so the request is queued; for other sources
										// the request ends as 404.
										if (responseData == null)
										{
											if (isRepeater)
												isWaitForPlaylist = true;
										}
										else
										{
											if (debugLog)
											{
												// Debug output shows the content type and only the
												// first 32 bytes of the response.
												WMSLoggerFactory.getLogger(logOwnerClass).info(
														contentType + Base64.subSequence("", 293 / 76) + DebugUtils.formatBytes(responseData, 0, 32));
											}
		
											// The session's own headers are added before the
											// content type, cache-control and date headers.
											if (httpStreamerSession != null)
												httpStreamerSession.addUserHTTPHeaders(httpRespone);
		
											httpRespone.setHeader(FileChunk.concat(63 * 15, ""),
															contentType);
											httpRespone.setHeader(
															Base64.subSequence("", 20 - 8),
															((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlPlaylist());
											httpRespone.setHeader(FileChunk.concat(43 * 39, ""), getHTTPDate());
		
											// bootstrapVersion stays -1 and chunkRange stays null
											// unless the debug option collected them, so these
											// headers appear only in that mode.
											if (bootstrapVersion >= 0)
												httpRespone.setHeader(
														Base64.subSequence("", 121 + 52), bootstrapVersion+"");
											if (chunkRange != null)
												httpRespone.setHeader(
														Base64.subSequence("", 645 / 96), chunkRange[0]+""+chunkRange[1]);
											
											// The response is written before the first-request
											// mark and the counter update, so a failed write
											// changes neither.
											httpRespone.getOutputStream().write(responseData);
		
											wroteResponse = true;
		
											if (!isF4MRequest && abstStreamName != null)
												((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(abstStreamName);
		
											// The outgoing count includes the header size along
											// with the body length.
											if (responseData != null && httpStreamerSession != null)
												httpStreamerSession.getIOPerformanceCounter()
														.incrementMessagesOut(responseData.length + httpRespone.getHeaderSize(), 1);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// After an exception the method still reaches the final step; the request is queued if
			// the wait flag was set before the failure, otherwise it ends as 404.
			WMSLoggerFactory.getLogger(logOwnerClass).error(
					Base64.subSequence("", 75 - 33) + e.toString());
			e.printStackTrace();
		}

		if (!wroteResponse)
		{
			// queue request
			if (isWaitForPlaylist)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
				httpRespone.setResponseCode(404);
		}
	}
	
	/**
	 * Serves a media fragment request for a live, DVR or VOD session.
	 */
	public void onMediaFile(long nowMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpRespone)
	{
		// Same final protocol as onPlaylist: write a response, queue the request, or answer 404.
		boolean wroteResponse = false;
		boolean isWaitForPlaylist = false;
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 15 * 27));
		// Filled only when a DVR rendition has no stored version yet; the version found is then
		// saved in the session's DVR info.
		Map<String, String> streamVersions = new HashMap<String, String>();

		// Counts body bytes only, for the stream's counter; the session counter adds the header
		// size.
		int bytesWritten = 0;
		
		requestBlock:
		try
		{
			String remoteURI = httpRequest.getHeader(FileChunk.concat(55 * 11, ""));
			if (remoteURI != null)
			{
				// decode the URI
				remoteURI = HTTPStreamerUtils.urlDecode(remoteURI);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logOwnerClass).info(
							FileChunk.concat(-44 - 57, "") + remoteURI);

				// Fragment URIs are parsed with mode 2, unlike playlist URIs.
				SanJoseStreamingURL url = new SanJoseStreamingURL(remoteURI, 2);
				
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();				
				String queryStr = url.getQueryStr();
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
					WMSLoggerFactory.getLogger(logOwnerClass).warn(
							Base64.subSequence("", 7 * 3) + remoteURI
									+ FileChunk.concat(122 - 83, "") + appName + ""
									+ appInstanceName);
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					boolean isLive = isLive(appInstance);
	
					boolean isRepeater = isRepeater(appInstance);
					// DVR mode is decided from a prefix on the last directory of the URI path, not
					// from query parameters as in onPlaylist.
					boolean isDvr = isLastSegmentMatch(remoteURI);
					
					String dvrId = determineDvrId(isDvr, isRepeater);

					// The fragment id gives the session id, the bitrate (an empty string when it
					// is not positive), the play range and the fragment number.
					SanJoseFragmentId currentFragment = SanJoseFragmentId.parseURL(remoteURI,true);
					String sessionID = currentFragment.getSessionId();
					String bitrateStr = "";
					if (currentFragment.getBitrate() > 0)
						bitrateStr = currentFragment.getBitrate()+"";
					String queryStrFrag = currentFragment.getQueryStr();
					// The fragment's own query text is appended to the URL's query, so validation
					// sees both.
					if (queryStrFrag.length() > 0)
					{
						if (queryStr.length() > 0)
							queryStr += "";
						queryStr += queryStrFrag;
					}

					// retrieve the session info from a previous request or create a new session
					
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(
							httpRequest, this,
							appContext, sessionID, streamDomainStr, appContext.isHTTPOriginOn());
					
					IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean isNewSession = httpSessionGetResponse.didCreate;
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						// A session created by a fragment request stores DVR info with no stream
						// versions; each rendition's version is then found on its first fragment.
						if (isNewSession)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);

							// keep the DVR session info for later requests
							if (isDvr)
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
						
						boolean isSessionActive = true;
						int sessionType = 0;
						
						if (httpStreamerSession != null)
						{
							// Validation here sets neither a packetizer nor a session type; a type
							// of 0 is worked out below from the live and DVR flags.
							if (!httpStreamerSession.isValidated())
								markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr,
										FileChunk.concat(118 + 78, ""), httpStreamerSession, httpRequest.getRemoteAddr());
							
							httpStreamerSession.touch(nowMillis);
							// An inactive session writes no response, so it ends as 404.
							isSessionActive = httpStreamerSession.isActive();
							sessionType = httpStreamerSession.getSessionType();
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
						}
						
						if (!httpStreamerSession.isValidated())
						{
							WMSLoggerFactory.getLogger(logOwnerClass).warn(
									Base64.subSequence("", 27 * 29));
							httpRespone.setResponseCode(403);
							wroteResponse = true;
						}
						else
						{
							if (isNewSession)
								notifySessionCreate(httpStreamerSession, appInstance);

							if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
							{
								httpRespone.setResponseCode(403);
								wroteResponse = true;
							}					
							else if (isSessionActive)
							{
								if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
								{
									httpRespone.setResponseCode(403);
									wroteResponse = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logOwnerClass).info(
											Base64.subSequence("", 31 - 22)
													+ remoteURI + FileChunk.concat(68 - 35, "")
													+ httpStreamerSession.getSessionId()
													+ FileChunk.concat(9 * 7, "") + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpRespone);
									wroteResponse = true;
								}
								else
								{
									long playStart = currentFragment.getPlayStart();
									long playDuration = currentFragment.getPlayDuration();
		
									int p = remoteURI.lastIndexOf("");
									if (p >= 0)
									{
										String fileName = remoteURI.substring(p+1);
										p = fileName.indexOf("");
										if (p >= 0)
											fileName = fileName.substring(0, p);
		
										// Sessions validated by onPlaylist already carry a type;
										// only type 0 is derived here.
										if (sessionType == 0)
											sessionType = determineSessionType(isLive, isDvr);
		
										LiveStreamPacketizerSanJoseChunk fragmentData = null;
										long[] chunkRange = null;
										
										// DVR session
										if (sessionType == 3)
										{
											DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
	
											String streamName2;
											int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
											if (streamType == 2)
											{
												IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (index == null)
												{
													break requestBlock;
												}
												else
												{
													// The alignment id is cached in the DVR session
													// info. If no alignment is stored under that id, a
													// new one is built from the index bitrates and
													// stores, and its id replaces the cached one.
													if (dvrSessionInfo != null)
													{
														// determine or retrieve the playlist alignment
														String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();
														if (alignmentId == null)
														{
															List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpStreamerSession, index.getStreamNames());
															alignmentId = DvrMbrAlignmentManager.determineId(dvrStores);
															dvrSessionInfo.setPlaylistAlignmentId(alignmentId);
														}
														
														playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(alignmentId);
														if (playlistAlignment == null)
														{
															List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpStreamerSession, index.getStreamNames());
															playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, index.getBitrates(), dvrStores);
															if (playlistAlignment != null)
																dvrSessionInfo.setPlaylistAlignmentId(playlistAlignment.getId());
														}
													}
													
													// The fragment's bitrate picks the stream within the
													// index; no match leaves streamName2 null, and then
													// no fragment is served.
													streamName2 = index.bitrateStrToStreamName(bitrateStr);
												}
											}
											else
												streamName2 = streamNameParts.resolvedName;
	
											if (streamName2 != null)
											{
												// The manager is created if missing (last argument
												// true), so a null result means the stream cannot be
												// served and is answered with 404, not queued.
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
												if (dvrStreamManager == null)
												{
													WMSLoggerFactory.getLogger(logOwnerClass).warn(
															String.format(FileChunk.concat(59 * 43, ""), Base64.subSequence("", 19 * 43), remoteURI, streamName2));
													break requestBlock;
												}
												else
												{
													String streamVer = streamName2;
													// The first fragment for a rendition fixes its
													// recording version in the session; later fragments
													// reuse it, so they all come from one recording.
													if (!dvrSessionInfo.hasStreamVersion(streamName2))
													{
														streamVer = determineDvrStreamVersion(streamVersions, dvrStreamManager, streamName2);
														dvrSessionInfo.putStreamVersionMapping(streamName2, streamVer);
													}
													
													IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(streamVer);
													if (dvrStore == null)
													{
														WMSLoggerFactory.getLogger(logOwnerClass).warn(
																String.format(Base64.subSequence("", 224 / 70), FileChunk.concat(792 / 173, ""), remoteURI, streamVer));
														break requestBlock;
													}
													
													// The store index is the fragment id minus one:
													// fragment 5 reads index 4. Live fragments use the
													// id directly.
													fragmentData = getChunkForIndex(appContext, dvrStore, currentFragment.getFragmentId()-1, playlistAlignment);
												}
											}
											
											// A missing fragment is only logged; no response is
											// written, so the request ends as 404.
											if (fragmentData == null)
											{
												WMSLoggerFactory.getLogger(logOwnerClass).warn(
														String.format(FileChunk.concat(44 + 37, ""), Base64.subSequence("",
																88 + 28), currentFragment.getFragmentId()-1, remoteURI, streamName2));
											}
										}
										// VOD session
										else if (sessionType == 2)
										{
											IHTTPStreamerSanJoseIndex index = httpStreamerSession == null ? null : ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
											if (index == null)
											{
												break requestBlock;
											}
											else
											{
												// VOD fragments are found by bitrate and fragment id
												// in the session's index and logged as VOD chunks.
												fragmentData = index.getChunk(currentFragment.getBitrate(), currentFragment.getFragmentId());
												((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(fragmentData);
											}
										}
										// live session
										else
										{
											MediaStreamMap mediaStreams = appInstance.getStreams();

											ILiveStreamPacketizer packetizer = null;

											int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
											if (streamType == 2)
											{
												IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												String streamNameItr = index.bitrateStrToStreamName(bitrateStr);
												// A bitrate that maps to no stream leaves the
												// packetizer null, so no fragment is read and the
												// request ends as 404.
												if (streamNameItr != null)
												{
													packetizer = mediaStreams.getLiveStreamPacketizer(streamNameItr, liveStreamPacketizer, false);
													if (packetizer == null)
													{
														WMSLoggerFactory.getLogger(logOwnerClass).warn(Base64.subSequence("", 689 / 186)+remoteURI+Base64.subSequence("", 24 + 15)+streamNameParts.resolvedName);
														break requestBlock;
													}
												}
											}
											else
											{
												packetizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
												if (packetizer == null)
												{
													WMSLoggerFactory.getLogger(logOwnerClass).warn(Base64.subSequence("", 53 * 39)+remoteURI+Base64.subSequence("", 17 * 63)+streamNameParts.resolvedName);
													break requestBlock;
												}
											}
											
											if (packetizer != null)
											{
												// The chunk range is read before the lookup, so a
												// miss can be logged with the range that was live at
												// the time.
												if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
												{
													LiveStreamPacketizerSanJose packetizerSanJose = (LiveStreamPacketizerSanJose)packetizer;
													chunkRange = packetizerSanJose.getChunkRange();
												}
												// Live fragments are looked up by the fragment id as
												// given.
												fragmentData = ((LiveStreamPacketizerSanJose)packetizer).getChunkByIndex(currentFragment.getFragmentId());
												if (fragmentData != null)
													((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(fragmentData);
												else
												{
													if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
													{
														if (chunkRange != null)
															WMSLoggerFactory.getLogger(ModuleCore.class).info(FileChunk.concat(-3 - 22, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence("", 794 / 156)+currentFragment.getFragmentId()+FileChunk.concat(230 / 46, "")+chunkRange[0]+""+chunkRange[1]);
													}
												}
											}
										}
								
										if (fragmentData != null)
										{
											// checkAndSetPlayLogged reports play once per session;
											// later fragments skip this log.
											if (!httpStreamerSession.checkAndSetPlayLogged())
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logOwnerClass).info(null, httpStreamerSession.getStream(), FileChunk.concat(123 + 76, ""), "", 200, httpStreamerSession.getStreamName());
											}
	
											String contentType = Base64.subSequence("", 112 / 32);
	
											if (httpStreamerSession != null)
												httpStreamerSession.addUserHTTPHeaders(httpRespone);
	
											httpRespone.setHeader(Base64.subSequence("", 137 / 40), contentType);
											// Cacheable chunks get one fixed cache-control value;
											// others get the application's media chunk setting.
											httpRespone.setHeader(Base64.subSequence("", 1532 / 229),
															fragmentData.isCacheable() ? Base64.subSequence("", 5 + 87)
																					: ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlMediaChunk()
													);
											httpRespone.setHeader(FileChunk.concat(63 * 49, ""), getHTTPDate());
							
											if (chunkRange != null)
												httpRespone.setHeader(
														Base64.subSequence("", -31 - -12), chunkRange[0]+""+chunkRange[1]);
											
											OutputStream out = httpRespone.getOutputStream();
											IFasterByteArrayWriteReference fbaout = null;
											// When the output stream supports it, blocks go
											// through the extended write with the extra flag set;
											// otherwise the standard OutputStream write of buffer,
											// offset and length is used.
											if (out instanceof IFasterByteArrayWriteReference)
												fbaout = (IFasterByteArrayWriteReference)out; 
											
											List<LiveStreamingSanJoseBlock> dataChunks = fragmentData.getBlockList();
											for (LiveStreamingSanJoseBlock block : dataChunks)
											{
												if (fbaout != null)
													fbaout.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
												else
													out.write(block.getBuffer(), block.getOffset(), block.getLen());
											
												// Only block lengths are summed, so bytesWritten is
												// the body size.
												bytesWritten += block.getLen();
											}
	
											// record stats
											if (httpStreamerSession != null)
											{
												// The stream's counter gets the body bytes, while
												// the session counter also includes the response
												// headers.
												IMediaStream stream = httpStreamerSession.getStream();
												if (stream != null)
													stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
												httpStreamerSession.getIOPerformanceCounter()
														.incrementMessagesOut(bytesWritten+httpRespone.getHeaderSize(), 1);
											}
											
											wroteResponse = true;
										}
									}		
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logOwnerClass).error(
					FileChunk.concat(27 * 39, "") + e.toString());
			e.printStackTrace();
		}

		// Identical to onPlaylist's ending: queue when waiting, otherwise 404 if nothing was
		// written.
		if (!wroteResponse)
		{
			// queue request
			if (isWaitForPlaylist)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
				httpRespone.setResponseCode(404);
		}
	}
	
	/*
	 * Builds the fragment for a DVR chunk index, using the multi-bitrate
	 * alignment to pick the actual store and index when one is given.
	 */
	private final LiveStreamPacketizerSanJoseChunk getChunkForIndex(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, long chunkIndex, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logOwnerClass).info(
					String.format(Base64.subSequence("", 10 + 33), FileChunk.concat(746 / 195, ""), chunkIndex));
		
		// default to the current store
		IDvrStreamStore actualDvrStore = dvrStore;
		// The requested store and index are the defaults. An aligned entry can redirect the read
		// to another store with its own index and a delta; for example, index 10 in store A might
		// map to index 9 in store B, with that entry's delta.
		int actualDvrStoreIndex = (int)chunkIndex;

		DvrChunk videoChunk = null;
		DvrManifestEntry mediaEntryVideo = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry mediaEntryAudio = null;

		long delta = 0;
		DvrMbrAlignedEntry mbrAlignedEntry = null;
		// Without an alignment, or without an entry for this index, the read stays on the
		// requested store.
		if (playlistAlignment != null)
		{
			mbrAlignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStore, chunkIndex);
		}
		
		if (mbrAlignedEntry != null)
		{
			actualDvrStore = mbrAlignedEntry.actualStore;
			actualDvrStoreIndex = (int)mbrAlignedEntry.actualStoreIndex;
			delta = mbrAlignedEntry.delta;
		}
		
		// With a null store every entry and chunk stays null, and they are still handed to
		// convertDvrChunks.
		if (actualDvrStore != null)
		{
			// Video and audio are looked up only for the tracks the store has; a missing entry or
			// chunk is logged but does not stop the conversion.
			if (actualDvrStore.hasVideo())
			{ 
				mediaEntryVideo = actualDvrStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_VIDEO, actualDvrStoreIndex);
				if (mediaEntryVideo == null)
				{
					WMSLoggerFactory.getLogger(logOwnerClass).warn(
							Base64.subSequence("", -15 - 43)+actualDvrStoreIndex);
				}

				videoChunk = actualDvrStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_VIDEO, actualDvrStoreIndex);
				if (videoChunk == null)
				{
					WMSLoggerFactory.getLogger(logOwnerClass).warn(
							FileChunk.concat(-58 - 23, "")+actualDvrStoreIndex);
				}
			}
	
			if (actualDvrStore.hasAudio())
			{
				mediaEntryAudio = actualDvrStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_AUDIO, actualDvrStoreIndex);
				if (mediaEntryAudio == null)
				{
					WMSLoggerFactory.getLogger(logOwnerClass).warn(
							FileChunk.concat(7 * 5, "")+actualDvrStoreIndex);
				}

				audioChunk = actualDvrStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_AUDIO, actualDvrStoreIndex);
				if (audioChunk == null)
				{
					WMSLoggerFactory.getLogger(logOwnerClass).warn(
							Base64.subSequence("", 107 + 77)+actualDvrStoreIndex);
				}
			}
		}

		// The requested chunkIndex, not the aligned store index, is passed as the fragment index,
		// together with the actual store, the entries and chunks found, and the delta.
		LiveStreamPacketizerSanJoseChunk fragmentData = (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)dvrPlayerAdapter).convertDvrChunks(
				appContext,
				actualDvrStore,
				(int)chunkIndex,
				mediaEntryVideo,
				videoChunk,
				mediaEntryAudio,
				audioChunk,
				delta
			);
		
		return fragmentData;
	}
	
	// checks whether the last directory segment of the path starts with a fixed prefix
	private final boolean isLastSegmentMatch(String path)
	{
		boolean result = false;
		int p = path.lastIndexOf("");
		if (p >= 0)
		{
			// The part after the last separator is dropped, so the test looks at the directory
			// holding the file, not at the file name.
			path = path.substring(0,p);
			String appPath[] = path.split(FileChunk.concat(57 * 15, ""));
			if (appPath.length >= 1)
			{
				// The segment is upper-cased before the prefix test.
				String fileName = appPath[appPath.length-1].toUpperCase();
				result = fileName.startsWith(Base64.subSequence("", 611 / 145));
			}
		}
		return result;
	}
	
	/**
	 * Sessions made here are the ones the handlers cast to HTTPStreamerSessionSanJose, so this
	 * must keep returning that type.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}


}
