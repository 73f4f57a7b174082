/*
 * Serves Smooth Streaming-style HTTP traffic that reaches the server as RtmpRequestMessage objects
 * on a MINA IoSession. service() either runs a request through serviceMsg or, for type 3 messages,
 * replays a stored pending request and does connection housekeeping. serviceMsg picks a handler by
 * URL suffix: manifest, media fragment, data fragment, client access policy, or publish; chunked
 * bodies go to onPublishChunked instead. The manifest, fragment, data and publish handlers end the
 * same way: they write a response, store the raw request as pending on the RtmpSessionInfo for a
 * later retry, or answer 404. The RtmpSessionInfo attribute of the IoSession is the shared state,
 * holding the pending request, the close-on-idle flag, write-stall tracking and the HTTP sessions
 * to keep alive; init() must run before requests because it sets dvrPlayerAdapter and the
 * timeouts.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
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

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Extends the common HTTP streamer adapter and also acts as the factory for its own session type,
 * passing itself to getOrCreateSession in each request handler.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class key used for every logger lookup in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> ownClass = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Per-client record of fragment requests that are still outstanding, keyed by the client
	 * session id parsed from fragment URLs; kept only while debugSessions is non-null.
	 */
	class DebugSession
	{
		/**
		 * Requests are stored under the fragment start timecode as a decimal string, and removed
		 * under that same key once the fragment is sent, so what remains are fragments not yet
		 * served.
		 */
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * One outstanding fragment request: its fragment type and its start timecode as text.
	 */
	class DebugRequest
	{
		/**
		 * Fragment type as returned by SmoothStreamerFragmentId.getFragmentType(), compared
		 * elsewhere against IVHost.CONTENTTYPE_VIDEO and CONTENTTYPE_AUDIO.
		 */
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * Static, so it switches the extra console and log output on or off for every adapter instance
	 * at once; checked in canHandle, onManifest, onISMVData, onISMDData and onPublish.
	 */
	public static boolean doDebug = false;
	
	/**
	 * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy reads the
	 * file again; with a read at 10000, a request at 14000 reuses the cache and one at 15001
	 * rereads the file.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * Path of the policy file, replaced from properties in init and then expanded once in
	 * getClientAccessPolicyFile.
	 */
	protected String clientAccessPolicyPath = FileChunk.concat(24 + 5, "");
	/**
	 * Set once the variables in clientAccessPolicyPath have been expanded, so the expanded path is
	 * never expanded a second time.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * systemTime of the last read that found the file; -1 until the first such read.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text; null means no successful read yet, and null or empty makes the policy
	 * handler answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	
	/**
	 * Milliseconds a replayed request may stay pending, measured from its creation time, before
	 * service() drops it and answers 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle limit in milliseconds for connections whose request set the close-on-idle flag.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for other connections, and also how long a non-empty write
	 * backlog may stay the same size before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Shared by the fragment handlers and dumpDebugRequests; every access is synchronized on the
	 * map itself, and all tracking code is skipped while it is null.
	 */
	private Map<String, DebugSession> debugSessions = null;

	/**
	 * Background loop that prints the outstanding-request dump once a second; the adapter field
	 * must be set before start(), and any exception is printed and the loop continues.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter;
		
		@Override
		public void run()
		{
			System.out.println(Base64.subSequence("", 254 / 49));
			
			// Runs until the thread is interrupted out of sleep or the process ends; the interrupt
			// itself is caught and the loop goes on.
			while(true)
			{
				try
				{
					// The dump runs before the sleep, so the first output appears as soon as the
					// thread starts.
					adapter.dumpDebugRequests();
					
					Thread.sleep(1000);
				}		
				catch (Exception e)
				{
					System.out.println(Base64.subSequence("", 124 - 105)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Started by the constructor only when debug tracking is present.
	 */
	private DebugThread debugThread = null;
	
	/**
	 * Name of the query parameter that overrides the play start; it is read from manifest and
	 * fragment queries and also written into manifest tokens. init() can replace it.
	 */
	protected String playStartQueryParameter = Base64.subSequence("", 7 * 25);
	/**
	 * Name of the query parameter that overrides the play duration; it is used the same way as
	 * playStartQueryParameter.
	 */
	protected String playDurationQueryParameter = Base64.subSequence("", -25 - -4);

    /**
     * Starts the debug dumper only when debug session tracking exists.
     */
    public HTTPStreamerAdapterSmoothStreamer()
    {
    	if (debugSessions != null)
    		debugThread.start();
    }
    
	/**
	 * Must run before any request is handled, because it creates dvrPlayerAdapter and loads the
	 * timeouts and parameter names that the handlers read.
	 */
	@Override
	public void init()
	{
		// The base init runs first so that properties are loaded before the lookups below.
		super.init();
		
		setSessionProtocol(0);
		
		// The DVR branches of onManifest and onISMVData cast this adapter to
		// DvrPlayerAdapterSmoothStreaming, so replacing it with another type makes those casts
		// throw.
		dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		// Each property lookup passes the current field value as the default, so a missing
		// property leaves the built-in value in place.
		clientAccessPolicyPath = properties.getPropertyStr(FileChunk.concat(103 + 77, ""), clientAccessPolicyPath);

		// Configures requestTimeout, the limit service() applies to pending requests.
		requestTimeout = getProperties().getPropertyInt(Base64.subSequence("", 55 * 59), requestTimeout);
		
		// The two idle limits service() uses when deciding whether to close a connection.
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.concat(467 / 78, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.subSequence("", 54 + 110), tcpKeepAliveTimeout);
		
		// The parameter names are read only here, so changing them takes effect only through init.
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.concat(67 + 122, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.concat(98 + 54, ""), playDurationQueryParameter);
	}

	/**
	 * Cuts the path at the marker, when present, before the base class decides whether this
	 * adapter handles it; with doDebug set the decision is logged.
	 */
	@Override
	public boolean canHandle(String path)
	{
		// When the marker is absent, indexOf returns -1 and the full path is kept.
		int p = path.indexOf("");
		if (p >= 0)
			path = path.substring(0,p);

		boolean result = super.canHandle(path);
		
		if (doDebug)
			WMSLoggerFactory.getLogger(ownClass).info(FileChunk.concat(687 / 111, "")+path+FileChunk.concat(1209 / 230, "")+result);

		return result;
	}

	/**
	 * Builds the whole report while holding the map lock and prints it after the lock is released,
	 * so console output never delays the request handlers waiting on the same lock.
	 */
	public void dumpDebugRequests()
	{
		// StringBuffer is used so the report is built in one place and printed in a single println
		// call.
		StringBuffer dbgMsgs = new StringBuffer();
		
		dbgMsgs.append(Base64.subSequence("", 17 + 59));
		
		// Same lock the fragment handlers hold when they add and remove entries, so the iteration
		// cannot run into a concurrent change of the maps.
		synchronized(debugSessions)
		{
			Set<String> sessionIds = debugSessions.keySet();
			
			for (String sessionId : sessionIds)
			{
				DebugSession session = debugSessions.get(sessionId);
				// Skips ids whose value is null rather than failing the whole dump.
				if (session == null)
					continue;
				
		        Set<String> reqTimecodes = session.requests.keySet();
		        
		        for(String reqTimecode : reqTimecodes)
		        {
		        	// Each line carries the session id, the stored key and the fragment type.
		        	DebugRequest req = session.requests.get(reqTimecode);
		        
		        	dbgMsgs.append(FileChunk.concat(-44 - 54, "")+sessionId+""+reqTimecode+""+req.fragmentType+"\n");
		        }
			}
		}
		
		// Prints only when something was appended.
		if (dbgMsgs.length() > 0)
			System.out.println(dbgMsgs.toString());
	}
	
	/**
	 * Entry point for every message on the connection. A type 3 message is never dispatched
	 * itself: it replays a stored pending request, or, when none is stored, closes idle or stalled
	 * connections and keeps the HTTP sessions on a live connection alive.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
		// Read once, so the replay, all age checks and all touch calls in this pass see the same
		// time.
		long systemTime = System.currentTimeMillis();

    	if (request.getType() == 3)
    	{
    		// Assumes the connection always carries this attribute; it holds the pending request,
    		// the idle policy and the HTTP sessions.
    		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 495 / 123));
    		// Taking and clearing in one call means each stored request is replayed once per
    		// message; the handler stores it again if it is still not ready.
    		RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
    		if (pendingRequest != null)
    		{
    			// The replayed request is answered through the response of the current message.
    			serviceMsg(systemTime, session, pendingRequest, response);
    			
    			// When the handler stored the request again it is still not ready, so its age
    			// decides whether to keep waiting.
    			if (rtmpSessionInfo.isPendingRequest())
    			{
		    		// The age is measured from the original request's creation time, not from the
		    		// replay; created at 1000 and checked at 13500 with a 12000 limit, the age is
		    		// 12500, so the request is dropped.
		    		long msgAge = systemTime - pendingRequest.getCreateTime();
		    		// A strict comparison, so a request exactly requestTimeout old is still
		    		// retried once more.
		    		if (msgAge > requestTimeout)
		    		{
		    			WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 62 - -1)+requestTimeout);
		    			
		    			// Clearing it stops further replays, and the 404 goes out on the current
		    			// response.
		    			rtmpSessionInfo.getAndClearPendingRequest();
		    			response.setResponseCode(404);
		    		}
    			}
    		}
    		else
    		{
    			// Records whether the connection was closed, so sessions are not touched for a
    			// closed connection.
    			boolean isClose = false;
    			// Time since the last read or write on the socket, compared with the idle limits
    			// below.
    			long lastIOAge = systemTime - session.getLastIoTime();
    			// Bytes queued but not yet written to the socket; zero or less means the
    			// connection is idle rather than blocked.
    			long writeBuffer = session.getScheduledWriteBytes();
    			// Nothing is waiting to be written, so the idle limits apply.
    			if (writeBuffer <= 0)
    			{
    				// Resets stall tracking to its "not tracked" value so a later backlog starts a
    				// fresh measurement.
    				rtmpSessionInfo.setLastBytesToWriteBytes(-1);
    				// Connections flagged close-on-idle by their last request use tcpTimeToLive
    				// instead of tcpKeepAliveTimeout.
    				if (rtmpSessionInfo.isCloseOnIdle())
    				{
    					// With tcpTimeToLive 500, a connection last used at 1000 is closed by a
    					// message at 1500 or later.
    					if (lastIOAge >= this.tcpTimeToLive)
    					{
    						session.close();
    					}
    				}
    				else
    				{
    					// With tcpKeepAliveTimeout 5000 and the last I/O at 2000, a message at
    					// 7500 gives an age of 5500 and closes the connection.
    					if (lastIOAge >= this.tcpKeepAliveTimeout)
	    				{
	    					session.close();
	    					isClose = true;
	    				}
    				}
    			}
    			else
    			{
    				// close the connection when the pending write size has not changed for too long
    				long bytesToWriteCheck = rtmpSessionInfo.getLastBytesToWriteBytes();
    				// Time at which the current backlog size was first seen.
    				long bytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
    				// The same non-empty backlog as last time means no bytes were drained since
    				// then; -1 means no measurement has started yet.
    				if (bytesToWriteCheck != -1 && bytesToWriteCheck == writeBuffer)
    				{
    					// With 8000 bytes queued since 10000 and a 5000 limit, the connection
    					// closes at the first message after 15000 that still sees 8000 bytes.
    					if (systemTime - bytesToWriteTimecode > tcpKeepAliveTimeout)
    					{
    						session.close();
    						isClose = true;
    					}
    				}
    				else
    				{
    					// A new or changed backlog size restarts the stall clock from now.
    					rtmpSessionInfo.setLastBytesToWriteBytes(writeBuffer);
    					rtmpSessionInfo.setLastBytesToWriteTimecode(systemTime);
    				}
    			}
    			
		    	// Touching each HTTP session on an open connection keeps it from expiring while
		    	// its client is still connected.
		    	if (!isClose)
		    	{
		    		// These are the sessions that the request handlers registered with
		    		// addHTTPSession.
		    		Set<IHTTPStreamerSession> sessions = rtmpSessionInfo.getHTTPSession();
			    	for(IHTTPStreamerSession httpStreamerSession : sessions)
			    		httpStreamerSession.touch(systemTime);
		    	}
    		}
    	}
    	else
    	{
    		// Any message other than type 3 is handled at once, with no pending-request or idle
    		// checks.
    		serviceMsg(systemTime, session, request, response);
    	}
    }

    /**
     * Dispatches one request: chunked bodies go straight to onPublishChunked; other requests get
     * the close-on-idle flag updated, are wrapped as HTTP request and response objects, and are
     * routed by URL suffix. Any exception is logged and swallowed, leaving the response as the
     * handler left it.
     */
    public void serviceMsg(long systemTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.concat(23 * 57, ""));
			// Chunked messages skip URL routing and header inspection entirely.
			if(request.isChunkedMsg())
			{
				onPublishChunked(systemTime, session, request.getVHost(), request, response);
			}
			else
			{
				// Only the part of the path before the marker is used for suffix matching.
				String url = request.getPath();
				int p = url.indexOf("");
				if (p >= 0)
					url = url.substring(0,p);
		
				// The wrappers let the handlers use the HTTP request and response interfaces over
				// the raw messages.
				HTTPStreamerRequest httpReq = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
				IVHost vhost = request.getVHost();
				
				// This request header decides the connection's idle policy.
				String connVal = httpReq.getHeader(Base64.subSequence("", 117 + 14));
				boolean closeOnIdle = false;
				// The match ignores case, and a missing header counts as no match.
				if (connVal != null && connVal.equalsIgnoreCase(Base64.subSequence("", 35 - 18)))
				{
					closeOnIdle = true;
				}
				// Written on every request, so the latest request on a connection decides which
				// idle limit service() applies.
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
				// The tests run in order and the first match wins; the last branch also matches
				// the marker anywhere in the path, and a URL matching nothing leaves the response
				// untouched.
				if(url.endsWith(Base64.subSequence("", 1128 / 219)))
					onManifest(systemTime, session, vhost, httpReq, httpResponse);
				else if(url.endsWith(Base64.subSequence("", 11 - -45))
						|| url.endsWith(FileChunk.concat(1336 / 249, "")))
					onISMVData(systemTime, session, vhost, httpReq, httpResponse);
				else if(url.endsWith(Base64.subSequence("", 45 + 19)))
					onISMDData(systemTime, session, vhost, httpReq, httpResponse);
				else if(url.endsWith(Base64.subSequence("", 57 - -43)))
					onClientAccessPolicy(systemTime, session, vhost, httpReq, httpResponse);
				else if(url.endsWith(FileChunk.concat(207 / 31, ""))
						|| url.indexOf(FileChunk.concat(322 / 74, "")) >= 0)
					onPublish(systemTime, session, vhost, httpReq, httpResponse);
			}
		}
    	catch(Exception e)
    	{
    		// Errors in the handlers are logged here, but a response code already set by a handler
    		// stays as it is.
    		WMSLoggerFactory.getLogger(ownClass).error(FileChunk.concat(58 + 17, "")+e.toString());
    		e.printStackTrace();
    	}
    	
    }

    /**
     * Returns the policy file, expanding variables in the configured path on the first call that
     * has a vhost; while the vhost field is null, the unexpanded path is used and expansion is
     * tried again on the next call.
     */
    public File getClientAccessPolicyFile()
    {
    	// Expansion runs at most once, because the result overwrites the configured path.
    	if (!clientAccessPolicyResolved)
    	{
    		// This is the adapter's vhost field, not the vhost passed to the handlers.
    		if(vhost != null)
    		{
	    		Map<String, String> context = new HashMap<String, String>();
    		   	context.put(Base64.subSequence("", -62 - -17), vhost.getName());
    		   	context.put(Base64.subSequence("", -30 - -12), vhost.getHomePath());
    		   	// The two entries supply the vhost name and the vhost home path for expansion.
    		   	clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, context);
    		   	// Set only after a successful expansion, so a failed attempt is tried again.
    		   	clientAccessPolicyResolved = true;
    		}
    	}

    	// A new File on each call; whether it exists is checked by the caller.
    	return new File(clientAccessPolicyPath);
    }
    
	/**
	 * Serves the policy file text. The text is cached and read again from disk only when the cache
	 * is empty or more than CLIENTACCESSPOLICY_READ_FREQUENCY ms old, and a missing or empty
	 * policy gives 404. Unlike the other handlers, it never stores a pending request.
	 */
	public void onClientAccessPolicy(long systemTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		try
		{
			// Decides whether to reread the file: when nothing is cached yet, or when the cached
			// text is stale.
			boolean reload = false;
			// When nothing is cached, every request tries the file again, so a policy file created
			// later is picked up on the next request.
			if (clientAccessPolicyStr == null)
			{
				reload = true;
			}
			else if (systemTime - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				reload = true;
			}
			
			// A missing file leaves both the cached text and the read time unchanged.
			if (reload)
			{
				File file = getClientAccessPolicyFile();
				// When the file is missing, lastClientAccessPolicyRead is not updated, so the next
				// request checks the disk again.
				if (file.exists())
				{
					BufferedReader br = null;
					
					try
					{
						StringBuffer sb = new StringBuffer();
						// Reads the file with the platform default charset, as FileReader does.
						br = new BufferedReader(new FileReader(file));
						
						String strLine = null;
						// Every line is followed by "\n", so CRLF line endings are normalized and
						// the text always ends with a newline.
						while( (strLine = br.readLine()) != null)
						{
							sb.append(strLine+"\n");
						}
						
						// The cache is replaced only after the whole file has been read, so a read
						// error keeps the previous text.
						clientAccessPolicyStr = sb.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (br != null)
						{
							try
							{
								br.close();
							}
							catch (Exception e2)
							{
							}
						}
					}
					
					// Set even when the read failed, so after a failure the old text, or none, is
					// used until the next reload window.
					lastClientAccessPolicyRead = systemTime;
				}
			}

			// Both a null and an empty cache count as no policy.
			boolean isPolicyInfoFileFound = true;

			// Null means no read has succeeded yet.
			if (clientAccessPolicyStr == null)
			{
				isPolicyInfoFileFound = false;
			}
			else if (clientAccessPolicyStr.length() == 0)
			{
				isPolicyInfoFileFound = false;
			}
			
			try
		    {
				// Three response headers are set before the body is written.
				if (isPolicyInfoFileFound)
				{
					resp.setHeader(Base64.subSequence("", 23 - 1), "");
					resp.setHeader(FileChunk.concat(32 - 23, ""), "");
					resp.setHeader(Base64.subSequence("", 17 * 13), "");
				
			    	// getBytes uses the platform default charset.
			    	resp.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					// Without policy text the client gets 404 and no body.
					resp.setResponseCode(404);
				}
		    }
		    catch(Exception e)
		    {
		    	WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence("", 61 + 91)+e.toString());
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.concat(1183 / 201, "")+e.toString());
			e.printStackTrace();
		}
    }
    
    /**
     * Returns the given session, or a new session object filled from the request when there is
     * none; this method does not register the new object anywhere. It lets resolveStreamName run
     * before a real session exists.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpReq)
    {
    	// An existing session is returned as it is, with no request data copied into it.
    	if (httpStreamerSession == null)
    	{
    		httpStreamerSession = new HTTPStreamerSessionSmoothStreamer();
    		
    		// With a null request, the new session stays empty.
    		if (httpReq != null)
    			httpStreamerSession.extractHTTPRequestInfo(httpReq);
    	}
    	
    	// The caller may get a fresh object on each call, so state set on it is not kept between
    	// calls.
    	return httpStreamerSession;
    }
	
    /**
     * Builds and returns the manifest. It finds the app context and session from a header URL,
     * checks that the stream or playlist is ready (DVR store, or live packetizer with enough
     * duration), sets up and checks the session, builds manifest text for VOD, DVR or live,
     * replaces URL tokens, and writes it. Anything not ready becomes a pending request; every
     * other failure ends in 404.
     */
    public void onManifest(long systemTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	// Set once any response has been produced (body, 403 or redirect); the tail at the end
    	// acts only while it is still false.
    	boolean responseSent = false;
		boolean setPendingRequest = false;
		// Read before the labeled block so the tail can store a pending request whatever exit was
		// taken.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.concat(5 * 37, ""));
		
		// Each break from this block skips the rest of the handling and goes straight to the tail,
		// where setPendingRequest chooses between retrying later and 404.
		smoothstreaming:
		{
		try
		{
			// The manifest URL comes from a request header, not the request path; with no header
			// nothing is done and the tail answers 404.
			String httpURL = req.getHeader(Base64.subSequence("", 27 + 76));
			if (httpURL != null)
			{
				// The URL is decoded before parsing, so escaped names are matched in plain form.
				httpURL = HTTPStreamerUtils.urlDecode(httpURL);
				
				if (doDebug) System.out.println(FileChunk.concat(22 - 27, "")+httpURL);

				// Splits the URL into application, instance, stream name and query string.
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(httpURL, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

		    	// A null context is only logged here and leads to 404.
		    	IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// The unknown application and instance appear in the warning.
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.concat(-55 - -31, "")+httpURL+Base64.subSequence("", -26 - 13)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpAppContextSmoothStreamer = null;
					// Left null for other context types; the minimum playlist duration then falls
					// back to 20000.
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpAppContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;
					
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					
				    // Sets the thread context for the application instance before the calls that
				    // depend on it.
				    setThreadContext(appInstance);
				    
				    // Kept for the stream domain protection check made once the session is known.
				    String streamnDomainStr = getStreamDomainStr(appInstance, streamName);
				    // Live and repeater mode come from the application instance; DVR mode comes
				    // from the query string.
				    boolean isLive = isLive(appInstance);
				    boolean isRepeater = isRepeater(appInstance);
				    // DVR mode is chosen per request, so the same stream can be requested live or
				    // as DVR.
				    boolean isDvr = isDvr(queryStrMap);
				    String dvrId = null;
				    DvrPlaylistRequest playlistRequest = null;
				    IDvrMbrPlaylistAlignment playlistAlignment = null;
				    Map<String, String> dvrStreamVersions = new HashMap<String, String>();

				    // The DVR id depends on both DVR and repeater mode and is stored in the
				    // DvrSessionInfo below.
				    dvrId = determineDvrId(isDvr, isRepeater);

				    // Manifests pass no session id, unlike fragments, which pass the id carried in
				    // their URL.
				    String sessionId = null;
				    boolean isHTTPOriginMode = httpStreamerAppContext.isHTTPOriginOn();
				    
					// didCreate tells whether this request made the session, which controls
					// one-time setup and the create notification.
					HTTPSessionGetResponse sessionResp = getOrCreateSession(req, this, httpStreamerAppContext, sessionId, streamnDomainStr, isHTTPOriginMode);
					IHTTPStreamerSession httpStreamerSession = sessionResp.httpStreamerSession;
					boolean createSession = sessionResp.didCreate;
					
					// Resolved with a fresh phantom session rather than the real one.
					HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamName);

					// An unresolvable stream name skips everything and ends in 404.
					if (streamParts.resolvedName != null)
					{
    					boolean isSmoothStream = false;
    					ILiveStreamPacketizer liveStreamPacketizer = null;
    					SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = null;
					
    					// DVR readiness: every stream must have a DVR manager and store and a
    					// ready playlist, or the request waits or fails.
    					if (isDvr)
						{
    						// Content type 2 for the extension selects the multi-entry playlist
    						// path, which checks each entry's stream.
    						isSmoothStream = appInstance.getMediaReaderContentType(streamParts.streamExt) == 2;
							if (isSmoothStream)
							{
								// A playlist that cannot be parsed is logged and answered with
								// 404, not retried.
								smoothStreamingLivePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, streamParts.resolvedName, streamParts.streamExt, createPhantomSessionIfNeeded(null, req));
								
								// Only a playlist that parses gets its entries checked.
								if (smoothStreamingLivePlaylist == null)
								{
									WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 37 + 33)+httpURL);
									break smoothstreaming;
								}
								
								// Failures set this flag and continue, so later entries still get
								// their repeaters started; an entry whose name will not resolve
								// stops the loop without setting it.
								boolean setPend = false;
								
								// The bitrate keys are also turned into numbers for the
								// multi-bitrate alignment below.
								List<String> bitrates = smoothStreamingLivePlaylist.getBitrates();
								// Numeric bitrates, in the same order as the keys, for the
								// alignment lookup.
								List<Long> bitrateValues = bitratesToLongs(bitrates);
								Iterator<String> bitrateKeys = bitrates.iterator();
								
								// Stores in playlist order; entries that fail are not added.
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								while (bitrateKeys.hasNext())
								{
									String key = bitrateKeys.next();
									SmoothStreamingLivePlaylistEntry plItem = smoothStreamingLivePlaylist.get(key);

									HTTPStreamerStreamNameParts streamParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, plItem.getStreamName());

									// An unresolvable entry ends the loop early, and the stores
									// gathered so far are used.
									if (streamParts2.resolvedName == null)
									{
										break;
									}
									
									// Repeater setups start pulling each entry's source here, so a
									// later retry can find it.
									if (isRepeater)
									{
										startDvrRepeat(httpStreamerAppContext, streamParts2.repeaterName);
									}

	                	    		String streamName2 = streamParts2.resolvedName;
							    	// A missing manager on a repeater means the source may still
							    	// arrive, so the request waits; otherwise the warning is
							    	// logged and the request ends in 404.
							    	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
							    	// Null means no DVR stream manager exists yet for this entry's
							    	// stream.
							    	if (dvrStreamManager == null)
							    	{
							    		// Only repeaters wait for a missing manager; other setups
							    		// end in 404.
							    		if (isRepeater)
							    		{
							    			setPendingRequest = true;
							    		}
							    		else
							    		{
								    		WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.concat(877 / 126, ""), Base64.subSequence("", 83 + 56), httpURL, streamName2));
							    		}
							    		// Marks the failure but keeps checking the remaining
							    		// entries.
							    		setPend = true;
							    		continue;
							    	}
							    	
									// The version map is shared by all entries and later handed to
									// DvrSessionInfo with the session.
									String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamName2);
		                			// A version with no store is handled like a missing manager:
		                			// wait on a repeater, 404 otherwise.
		                			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
		                			// Null means the chosen version has no store yet.
		                			if (dvrStreamStore == null)
		                			{
		                				if (isRepeater)
							    		{
							    			setPendingRequest = true;
							    		}
		                				else
		                				{
			                				WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.concat(437 / 131, ""), Base64.subSequence("", 47 * 13), httpURL, dvrStreamVersion));
		                				}
		                				setPend = true;
		                				continue;
		                			}
		                			
		                			// Only entries with both a manager and a store take part in
		                			// the playlist and the alignment.
		                			dvrStreamStores.add(dvrStreamStore);
								}
								
								// Any entry failure abandons the whole manifest; setPendingRequest
								// decides between retry and 404.
								if (setPend)
								{
									break smoothstreaming;
								}

								// The playlist request is built once from all gathered stores and
								// the query parameters.
								if (playlistRequest == null)
									playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStores, queryStrMap);

		    			        // A playlist that is not ready yet always leads to a retry, in
		    			        // repeater and non-repeater setups alike.
		    			        if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, playlistRequest))
		    			        {
									setPendingRequest = true;
									setPend = true;
		    			        }
		    			        
								if (setPend)
									break smoothstreaming;
		    			        
		    			        // The alignment across bitrates is looked up once; its id goes
		    			        // into the DvrSessionInfo of a newly created session.
		    			        if (playlistAlignment == null)
		    			        {
		    			        	// Uses the numeric bitrates and the gathered stores together.
		    			        	playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, bitrateValues, dvrStreamStores);
		    			        }
							}
							else
							{
					    		if (streamParts.resolvedName == null)
					    		{
									break smoothstreaming;
					    		}
					    		
					    		// The single-stream DVR path runs the same checks as one playlist
					    		// entry, but stops at the first failure.
					    		if (isRepeater)
								{
									startDvrRepeat(httpStreamerAppContext, streamParts.repeaterName);
								}
								
	                	    	String streamName2 = streamParts.resolvedName;
						    	// Same rule as the multi-entry path: a repeater waits, a
						    	// non-repeater logs and ends in 404.
						    	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
						    	if (dvrStreamManager == null)
						    	{
						    		if (isRepeater)
						    		{
						    			setPendingRequest = true;
						    		}
						    		else
						    		{
							    		WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence("", -49 - -58), FileChunk.concat(61 - -19, ""), httpURL, streamName2));
						    		}
						    		break smoothstreaming;
						    	}
						    	
								// Records the chosen version in the same map that is later stored
								// with the session.
								String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamName2);
	                			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
	                			if (dvrStreamStore == null)
	                			{
	                				if (isRepeater)
						    		{
						    			setPendingRequest = true;
						    		}
	                				else
	                				{
		                				WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.concat(1349 / 226, ""), Base64.subSequence("", 64 + 117), httpURL, dvrStreamVersion));
	                				}
	                				break smoothstreaming;
	                			}
	                			
								// Built only when not already set by an earlier step.
								if (playlistRequest == null)
									playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStrMap);

		    			        // Not ready yet means a retry, with no warning logged.
		    			        if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
		    			        {
									setPendingRequest = true;
		    			        	break smoothstreaming;
		    			        }
							}
						}
						else if (isLive)
						{
							// Live readiness: each packetizer must exist and hold enough playlist
							// duration before a manifest is produced.
							MediaStreamMap streamMap = appInstance.getStreams();
							
							isSmoothStream = appInstance.getMediaReaderContentType(streamParts.streamExt) == 2;

							// Threshold passed to testPlaylistDuration; 20000 unless the context
							// is the Smooth Streaming type, which supplies its configured minimum
							// playlist start duration.
							int minSegments = 20000;
							if (httpAppContextSmoothStreamer != null)
							{
								minSegments = httpAppContextSmoothStreamer.getMinPlaylistStartDuration();
							}

							// For a multi-entry playlist, every entry's packetizer must exist and
							// pass the duration test.
							if (isSmoothStream)
							{
								smoothStreamingLivePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, streamParts.resolvedName, streamParts.streamExt, createPhantomSessionIfNeeded(null, req));
								if (smoothStreamingLivePlaylist == null)
								{
									WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.concat(487 / 88, "")+httpURL);
									break smoothstreaming;
								}
								
								boolean setPend = false;
								// Iterates the bitrate keys in the order the playlist returns
								// them.
								Iterator<String> bitrateKeys = smoothStreamingLivePlaylist.getBitrates().iterator();
								while (bitrateKeys.hasNext())
								{
									String plItemBitrate = bitrateKeys.next();
									SmoothStreamingLivePlaylistEntry plItem = smoothStreamingLivePlaylist.get(plItemBitrate);

									HTTPStreamerStreamNameParts streamParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, plItem.getStreamName());

									// An unresolvable entry stops the checks, and the entries
									// already checked decide the outcome.
									if (streamParts2.resolvedName == null)
									{
										break;
									}
									
									// Repeaters start pulling each entry's live source before its
									// packetizer is looked up.
									if (isRepeater)
									{
										startLiveStreamRepeat(httpStreamerAppContext, streamParts2.repeaterName);
									}
									
			                		// The packetizer is looked up by the resolved name and the
			                		// adapter's packetizer name; the final false is passed as
			                		// given.
			                		ILiveStreamPacketizer plItemPacketizer = streamMap.getLiveStreamPacketizer(streamParts2.resolvedName, super.liveStreamPacketizer, false);
									// A missing packetizer waits on a repeater; otherwise it is
									// logged, and the request ends in 404 once the loop finishes.
									if (plItemPacketizer == null)
									{
										if (isRepeater)
										{
											setPendingRequest = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.concat(369 / 119, "")+streamParts2.resolvedName+Base64.subSequence("", 63 * 61)+super.liveStreamPacketizer);
										}
										setPend = true;
										continue;
									}
									
									// A packetizer below the minimum duration keeps the request
									// pending, so idle messages replay it until the packetizer is
									// ready or requestTimeout expires.
									if (!((LiveStreamPacketizerSmoothStreaming)plItemPacketizer).testPlaylistDuration(minSegments))
									{
										setPendingRequest = true;
										setPend = true;
									}
								}
								
								// Any entry that failed stops the manifest.
								if (setPend)
									break smoothstreaming;
							}
							else
							{
								// The name was already checked above, so this branch continues
								// with it.
								if (streamParts.resolvedName == null)
								{
									break smoothstreaming;
								}
								
								if (isRepeater)
								{
									startLiveStreamRepeat(httpStreamerAppContext, streamParts.repeaterName);
								}
								
								// Kept in a local variable that the single-stream manifest
								// template later reads.
								liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
								// Null means no live packetizer exists for this stream yet.
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
									{
										setPendingRequest = true;
										break smoothstreaming;
									}
									else
									{
										WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 35 * 35)+httpURL+FileChunk.concat(47 * 5, "")+super.liveStreamPacketizer);
										break smoothstreaming;
									}
								}
								
								// Same duration rule as the playlist entries, with the same retry
								// behaviour.
								if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minSegments))
								{
									setPendingRequest = true;
									break smoothstreaming;
								}
							}
						}
						
						// Only the request that created the session records the stream and the DVR
						// details, so later manifests on an existing session keep the first
						// values.
						if (createSession)
						{
							httpStreamerSession.setStreamExt(streamParts.streamExt);
							httpStreamerSession.setStreamName(streamParts.resolvedName);

							// The DvrSessionInfo bundles the DVR id, the chosen versions, the
							// playlist request and the alignment id, if any.
							if (isDvr)
							{
					    		String alignmentStr = null;
					    		if (playlistAlignment != null)
					    			alignmentStr = playlistAlignment.getId();
					    			
								// Stores the DVR details that the fragment handlers later read
								// from the session.
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersions, playlistRequest, alignmentStr));
							}
						}
						
						// No session means the manifest cannot be personalised, so the request
						// ends in 404.
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.concat(-16 - 45, "")+httpURL+Base64.subSequence("", 299 / 88)+appName+""+appInstanceName);
						}
						else
						{	
							// Registering the session with the connection lets idle messages touch
							// it while the connection stays open.
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
							
							// One-time setup for a session that has not been validated yet:
							// packetizer, validation and session type.
							if (!httpStreamerSession.isValidated())
							{
								// DVR sessions are tied to the DVR packetizer, and others to the
								// live one.
								if (isDvr)
									httpStreamerSession.setLiveStreamingPacketizer(dvrPacketizer);
								else
									httpStreamerSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
								
								// Validates the session with the resolved stream, the query string
								// and the client address.
								markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryStr, Base64.subSequence("", 21 * 37), httpStreamerSession, req.getRemoteAddr());
								// The session type is set from the live and DVR flags of this
								// request.
								httpStreamerSession.setSessionType(determineSessionType(isLive, isDvr));
							}
							
							if (createSession)
							{
								// The create notification is sent only after validation and only
								// once, by the request that created the session.
								notifySessionCreate(httpStreamerSession, appInstance);
							}
							
						    // Access checks run in order: a refused session gets 403, then a
						    // redirect is sent, then a failed stream domain check gets 403 when
						    // protection is active.
						    if (!httpStreamerSession.isAcceptSession())
							{
								resp.setResponseCode(403);
								responseSent = true;
							}
						    else if (httpStreamerSession.isRedirectSession())
							{
								// Logs the URL, the session id and the redirect target before
								// redirecting.
								WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence("", 924 / 199)+httpURL+FileChunk.concat(43 - 42, "")+httpStreamerSession.getSessionId()+FileChunk.concat(-9 + 66, "")+httpStreamerSession.getRedirectSessionURL());
								
							    // The redirect counts as the response, so the tail does not add a
							    // 404.
							    httpStreamerSession.doSessionRedirect(resp);

							    responseSent = true;
							}
						    else if (!httpStreamerSession.isValidStreamDomainStr(streamnDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
							{
								resp.setResponseCode(403);
								responseSent = true;
							}
							else
						    {
								// Touched before the manifest is built, and again after it is
								// written.
								httpStreamerSession.touch(systemTime);
							
								// The fragment handlers read this playlist back from the session,
								// so fragments of a multi-entry stream are served only after a
								// manifest on the same session.
								if (isSmoothStream)
									((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).setLivePlaylist(smoothStreamingLivePlaylist);
								
								// An inactive session gets no manifest, and since no retry was
								// requested the tail answers 404.
								if (httpStreamerSession.isActive())
								{
		                			// Defaults come from the session, and the query parameters
		                			// below can override them.
		                			long playStart = httpStreamerSession == null ? 0L :  httpStreamerSession.getPlayStart();
			    					long playDuration = httpStreamerSession == null ? -1L :  httpStreamerSession.getPlayDuration();

			    					// remove, not get, so these parameters do not reappear in the
			    					// query string carried into the manifest; a value that is not
			    					// a number is ignored, so start=abc keeps the session value.
			    					String playStartStr = queryStrMap.remove(playStartQueryParameter);
									if (playStartStr != null)
									{
										try
										{
											// A parse failure leaves playStart at the session
											// value.
											playStart = Long.parseLong(playStartStr);
										}
										catch(Exception e){}
									}

									// Removed from the map in the same way as the start parameter.
									String playDurationStr = queryStrMap.remove(playDurationQueryParameter);
									if (playDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(playDurationStr);
										}
										catch(Exception e){}
									}
									
									// The remaining parameters are joined again and form the query
									// string carried into the manifest URLs.
									String prefixQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
									
									// The session's own query string is appended after the request
									// parameters.
									String userQueryStr = httpStreamerSession.getUserQueryStr();
									if (userQueryStr != null)
									{
										// A separator is added only when there is already
										// something to separate.
										if (prefixQueryStr.length() > 0)
											prefixQueryStr += "";
										prefixQueryStr += userQueryStr;
									}
									
									String responseData = "";
									// Always true in this method, so token replacement runs for
									// every manifest.
									boolean doTokenReplacement = true;
									
									// VOD: the manifest comes from the session's index for the
									// resolved file, limited to the play start and duration.
									if (!isLive && !isDvr)
									{
										// A null index means the file cannot be indexed, and the
										// request ends in 404.
										IHTTPStreamerSmoothStreamerIndex smoothIndex = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, httpStreamerAppContext, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration);
										if (smoothIndex == null)
											break smoothstreaming;
										
										// The index's stream names pass the domain check for this
										// session's fragment requests.
										httpStreamerSession.addStreamDomainStrs(smoothIndex.getStreamNames());
										responseData = smoothIndex.getPlaylistStr();
									}
									else if (isDvr)
									{
										// Multi-entry DVR: each entry's bitrate label is worked
										// out, the playlist keys are remapped when possible, and
										// the DVR adapter builds the manifest.
										if (isSmoothStream)
										{
											if (smoothStreamingLivePlaylist != null)
											{
												// This is the DvrSessionInfo stored when the session
												// was created.
												DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
												DvrPlaylistRequest currRequest = dvrSessionInfo.getPlaylistRequest();

												// ts carries over between entries: when an entry's
												// time scale conversion fails, the previous entry's
												// start is used for its bitrate.
												long ts = 0;
												// Maps each original playlist key to its new label;
												// entries that are skipped get no mapping.
												Map<String, String> remappedBitrates = new HashMap<String, String>();
												// Cleared when a new label collides with a key
												// already mapped, and then the playlist keeps its
												// original keys.
												boolean useVBitrate = true;
												// Chooses between the bitrates written in the
												// playlist and bitrates measured from the stored
												// media.
												boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();
												
												Iterator<String> bitrateKeys = smoothStreamingLivePlaylist.getBitrates().iterator();
												while (bitrateKeys.hasNext())
												{
													String plItemBitrate = bitrateKeys.next();
													SmoothStreamingLivePlaylistEntry plItem = smoothStreamingLivePlaylist.get(plItemBitrate);

													// Here the real session is passed, so resolution
													// sees its state.
													HTTPStreamerStreamNameParts streamParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, plItem.getStreamName());

													if (streamParts2.resolvedName == null)
													{
														break;
													}

					                				String streamName2 = streamParts2.resolvedName;
									    	    	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
									    	    	// Entries with no manager or store are skipped and
									    	    	// keep their original key.
									    	    	if (dvrStreamManager == null)
									    	    	{
									    	    		continue;
									    	    	}
								    				
													// Reuses the version recorded for the session when
													// there is one.
													String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
							                		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
							                		if (dvrStreamStore == null)
							                		{
							                			continue;
							                		}
							                		
													// The playlist's video bitrate for the entry, when
													// positive, replaces the key as its label.
													String dvrBitrateStr = plItemBitrate;
													// A zero or negative video bitrate keeps the key
													// itself as the label.
													if (plItem.getEntryBitrateVideo() > 0)
													{
														dvrBitrateStr = plItem.getEntryBitrateVideo()+"";
													}
													
													// The session's playlist request is converted into
													// this store's time scale to find the start time
													// used for measuring.
													if (currRequest != null)
													{
														// A null conversion leaves ts at its previous value.
														DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, currRequest);
														if (dvrPlaylistRequest != null)
															ts = dvrPlaylistRequest.getPlaylistStart();
													}
													
													String remappedBitrateStr = null;
													
													// Playlist mode takes the label from the playlist;
													// otherwise the video bitrate is measured from the
													// store at time ts.
													if (smoothStreamingUseSMILBitrates)
													{
														remappedBitrateStr = dvrBitrateStr;
													}
													else
													{
														// Measured from the store's video at the converted
														// start time.
														remappedBitrateStr = dvrPlayerAdapter.calcBitrate(dvrStreamStore, IVHost.CONTENTTYPE_VIDEO, ts)+"";
													}
													
													// The check compares the new label with keys already
													// put in the map; if the first entry maps "800000"
													// to "750000" and the second computes "800000", the
													// check matches and remapping is abandoned.
													if (!remappedBitrates.containsKey(remappedBitrateStr))
													{
														remappedBitrates.put(plItemBitrate, remappedBitrateStr);
													}
													else
													{
														// One collision disables remapping for the whole
														// playlist.
														useVBitrate = false;
													}
												}
												
												// Remaps only when no collision was found.
												if (useVBitrate)
												{
													smoothStreamingLivePlaylist.remapBitrates(remappedBitrates);
												}
												
												// The DVR adapter writes the manifest; it is told to
												// use measured bitrates whenever playlist bitrates
												// are off.
												responseData = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(httpStreamerAppContext, queryStrMap, appInstance, dvrSessionInfo, streamParts.resolvedName, !smoothStreamingUseSMILBitrates, smoothStreamingLivePlaylist, currRequest, playlistAlignment);
												
												if (httpStreamerSession != null)
												{
													// All playlist stream names pass the domain check,
													// and on repeaters they are locked to this session.
													List<String> streamNames = smoothStreamingLivePlaylist.getStreamNames();
													
													httpStreamerSession.addStreamDomainStrs(streamNames);
													
													// Only repeater setups lock the streams to the
													// session.
													if (isRepeater)
													{
														httpStreamerSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
													}
												}
											}
										}
										else
										{
						                	// Single-stream DVR: the absolute playlist bytes for
						                	// the store become the manifest.
						                	String streamName2 = streamParts.resolvedName;
						    				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
						    				if (dvrStreamManager == null)
						    					break smoothstreaming;
						    				
											// Uses the session's recorded version, or works one
											// out.
											String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
					                		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
					                		if (dvrStreamStore == null)
								    			break smoothstreaming;
					                		
								    		// Built here only if the readiness checks did not
								    		// already build it.
								    		if (playlistRequest == null)
												playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStrMap);

											// An empty or missing playlist ends in 404 without a
											// retry.
											byte[] absolutePlaylist = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(httpStreamerAppContext, dvrStreamStore, playlistRequest);
											// Empty and missing byte arrays are treated the same.
											if (ArrayUtils.isEmpty(absolutePlaylist))
												break smoothstreaming;
											// Decoded with the platform default charset.
											responseData = new String(absolutePlaylist);
										}
									}
						    		else if (isLive)
									{
										// Multi-entry live: the first pass remaps bitrates and
										// picks the audio source entry; the second pass builds one
										// video quality level per entry with a packetizer and
										// takes every other manifest section from the audio source
										// entry.
										if (isSmoothStream)
										{
											if (smoothStreamingLivePlaylist != null)
											{
												// Manifest pieces taken from the audio source entry;
												// video quality levels are gathered from every
												// entry.
												String tmpPlItemSmoothStreamMedia = "";
												
												String tmpPlItemXmlStreamIndexVideo = "";
												String tmpPlItemXmlQualityLevelVideo = "";
												String tmpPlItemXmlSamplesVideo = "";
												
												String tmpPlItemXmlStreamIndexAudio = "";
												String tmpPlItemXmlQualityLevelAudio = "";
												String tmpPlItemXmlSamplesAudio = "";
												
												String tmpPlItemXmlData = "";
												String tmpPlItemXmlProtection = "";

												// Section flags taken from the audio source entry;
												// they decide which sections appear in the result.
												boolean tmpPlIsVideo = false;
												boolean tmpPlIsAudio = false;
												boolean tmpPlIsData = false;
												boolean tmpPlIsProtection = false;
												
												// Packetizers are looked up in the application's
												// stream map for each entry.
												MediaStreamMap streamMap = appInstance.getStreams();
												
												// Same remapping rule as the DVR branch, but
												// measured bitrates come from each live packetizer.
												Map<String, String> remappedBitrates = new HashMap<String, String>();
												boolean useVBitrate = true;
												boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();
												
												// First pass over the bitrate keys.
												Iterator<String> bitrateKeys = smoothStreamingLivePlaylist.getBitrates().iterator();
												// The audio source is the entry whose resolved name
												// matches the playlist's audio stream name.
												String streamNameAudio = null;
												// The playlist names which stream carries the audio.
												String plItemStreamNameAudio = smoothStreamingLivePlaylist.getAudioStreamName();
												// First entry with a packetizer, used as the audio
												// source when no entry matches the audio name.
												String streamNameFirst = null;
												while (bitrateKeys.hasNext())
												{
													String plItemBitrate = bitrateKeys.next();
													SmoothStreamingLivePlaylistEntry plItem = smoothStreamingLivePlaylist.get(plItemBitrate);

													HTTPStreamerStreamNameParts streamParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, plItem.getStreamName());

													if (streamParts2.resolvedName == null)
													{
														break;
													}
													
													// Entries without a packetizer are skipped in both
													// passes, so they never appear in the manifest.
													ILiveStreamPacketizer plItemPacketizer = streamMap.getLiveStreamPacketizer(streamParts2.resolvedName, super.liveStreamPacketizer, false);
													if (plItemPacketizer == null)
													{
														continue;
													}

													LiveStreamPacketizerSmoothStreaming lspSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)plItemPacketizer;
													
													// Remembers the first usable entry as the audio
													// fallback.
													if (streamNameFirst == null)
														streamNameFirst = streamParts2.resolvedName;
													
													// An exact match of the resolved name with the
													// playlist's audio stream name.
													if (streamParts2.resolvedName.equals(plItemStreamNameAudio))
													{
														streamNameAudio = streamParts2.resolvedName;
													}
													
													// As in the DVR branch, a positive video bitrate
													// from the playlist replaces the key as the label.
													String plItemBitrate2 = plItemBitrate;
													if (plItem.getEntryBitrateVideo() > 0)
													{
														plItemBitrate2 = plItem.getEntryBitrateVideo()+"";
													}
													
													String remappedBitrateStr = null;
													
													if (smoothStreamingUseSMILBitrates)
													{
														remappedBitrateStr = plItemBitrate2;
													}
													else
													{
														// In measured mode the label is the packetizer's
														// current video bitrate.
														remappedBitrateStr = lspSmoothStreaming.getVideoBitrate()+"";
													}
													
													// Collision rule as in the DVR branch: a new label
													// equal to a key already mapped cancels remapping.
													if (!remappedBitrates.containsKey(remappedBitrateStr))
													{
														remappedBitrates.put(plItemBitrate, remappedBitrateStr);
													}
													else
													{
														useVBitrate = false;
													}
												}
												
												// Remaps only when no collision was found.
												if (useVBitrate)
												{
													smoothStreamingLivePlaylist.remapBitrates(remappedBitrates);
												}
												
												// the audio track comes from the named audio stream, else from the first stream
												if (streamNameAudio == null)
												{
													// With no entry matching the audio name, the first
													// usable entry supplies audio; when no entry is
													// usable both stay null and only the outer manifest
													// parts are written.
													streamNameAudio = streamNameFirst;
												}
												
												// The keys are read again after remapping, so the
												// tokens below use the playlist's current keys.
												bitrateKeys = smoothStreamingLivePlaylist.getBitrates().iterator();
												// Counts the entries with a packetizer and numbers
												// each video quality level.
												int plItemCount = 0;

												while (bitrateKeys.hasNext())
												{
													String plItemBitrate = bitrateKeys.next();
													SmoothStreamingLivePlaylistEntry plItem = smoothStreamingLivePlaylist.get(plItemBitrate);
													
													HTTPStreamerStreamNameParts streamParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, plItem.getStreamName());

													if (streamParts2.resolvedName == null)
													{
														break;
													}
													
													// Skipping here without counting keeps the numbers
													// contiguous: with three entries and no packetizer
													// for the middle one, the levels get 0 and 1 and the
													// count ends at 2.
													ILiveStreamPacketizer plItemPacketizer = streamMap.getLiveStreamPacketizer(streamParts2.resolvedName, super.liveStreamPacketizer, false);
													if (plItemPacketizer == null)
													{
														continue;
													}
													
													LiveStreamPacketizerSmoothStreaming lspSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)plItemPacketizer;
													// Fills the packetizer's quality level template with
													// this entry's key and its number in the list.
													String plItemXmlQualityLevelVideo = lspSmoothStreaming.getXMLQualityLevelVideo().replace(Base64.subSequence("", 107 + 37), plItemBitrate).replace(FileChunk.concat(15 * 21, ""), Base64.subSequence("", 47 * 13)+plItemCount+"");
													
													// Incremented after use, so numbering starts at 0.
													plItemCount++;

													// The audio source entry supplies the outer
													// manifest, the audio section, the video header and
													// samples, data and protection, and its section
													// flags.
													if (streamParts2.resolvedName.equals(streamNameAudio))
													{
														// These flags come from the audio source entry only;
														// the other entries add just their quality level.
														tmpPlIsVideo = lspSmoothStreaming.isXMLIsVideo();
														tmpPlIsAudio = lspSmoothStreaming.isXMLIsAudio();
														tmpPlIsData = lspSmoothStreaming.isXMLIsData();
														tmpPlIsProtection = lspSmoothStreaming.isXMLIsProtection();
													
														String plItemXmlQualityLevelAudio = lspSmoothStreaming.getXMLQualityLevelAudio();
	
														// The packetizer's audio bitrate is used unless
														// playlist bitrates are on and the playlist gives
														// one: a positive entry audio bitrate first, else
														// the audio bitrate string.
														int abitratecount = lspSmoothStreaming.getAudioBitrate();
														String audioBitraceStr = abitratecount+"";
														
														String aplitemBitrate = null;

														// A positive value wins over the string form.
														if (smoothStreamingLivePlaylist.getEntryBitrateAudio() > 0)
														{
															aplitemBitrate = smoothStreamingLivePlaylist.getEntryBitrateAudio()+"";
														}
														else if (smoothStreamingLivePlaylist.getAudioBitrate() != null)
														{
															aplitemBitrate = smoothStreamingLivePlaylist.getAudioBitrate();
														}
														
														// Playlist bitrates take effect only when the
														// playlist gives an audio bitrate.
														if (smoothStreamingUseSMILBitrates && aplitemBitrate != null)
														{
															audioBitraceStr = aplitemBitrate;
														}
														
														// Fills the audio bitrate token in the audio quality
														// level.
														plItemXmlQualityLevelAudio = plItemXmlQualityLevelAudio.replace(FileChunk.concat(59 * 37, ""), audioBitraceStr);

														// Outer manifest element text from the audio source
														// entry.
														tmpPlItemSmoothStreamMedia = lspSmoothStreaming.getXMLSmoothStreamingMedia();   
			
														tmpPlItemXmlStreamIndexVideo = lspSmoothStreaming.getXMLStreamIndexVideo();
														// The audio source entry's own video level is
														// appended in playlist order, like every other
														// entry.
														tmpPlItemXmlQualityLevelVideo = tmpPlItemXmlQualityLevelVideo + plItemXmlQualityLevelVideo;
														tmpPlItemXmlSamplesVideo = lspSmoothStreaming.getXMLSamplesVideo();
														
														tmpPlItemXmlStreamIndexAudio = lspSmoothStreaming.getXMLStreamIndexAudio();
														tmpPlItemXmlQualityLevelAudio = plItemXmlQualityLevelAudio;
														tmpPlItemXmlSamplesAudio = lspSmoothStreaming.getXMLSamplesAudio();
														
														tmpPlItemXmlData = lspSmoothStreaming.getXMLData();
														tmpPlItemXmlProtection = lspSmoothStreaming.getXMLProtection();
													}
													else
													{
														// Other entries add only their video quality level.
														tmpPlItemXmlQualityLevelVideo = tmpPlItemXmlQualityLevelVideo + plItemXmlQualityLevelVideo;
													}
												}
												
												// Sections are appended in a fixed order: prefix,
												// outer element, audio, video, data, protection,
												// closing text.
												StringBuffer plString = new StringBuffer();
												
												// Fixed opening text goes first.
												plString.append(Base64.subSequence("", 26 - 18));
												plString.append(tmpPlItemSmoothStreamMedia);
												
												// The audio section is written only when the audio
												// source entry reports audio.
												if (tmpPlIsAudio)
												{
													plString.append(tmpPlItemXmlStreamIndexAudio);
													plString.append(tmpPlItemXmlQualityLevelAudio);
													plString.append(tmpPlItemXmlSamplesAudio);
													plString.append(FileChunk.concat(11 * 63, ""));
												}
												
												// The video section is written only when the audio
												// source entry reports video.
												if (tmpPlIsVideo)
												{
													// The stream index header gets the count of quality
													// levels; with the three-entry example above, 2 is
													// written in.
													tmpPlItemXmlStreamIndexVideo = tmpPlItemXmlStreamIndexVideo.replace(Base64.subSequence("", 23 * 7), plItemCount+"");
													plString.append(tmpPlItemXmlStreamIndexVideo);
													plString.append(tmpPlItemXmlQualityLevelVideo);
													plString.append(tmpPlItemXmlSamplesVideo);
													plString.append(Base64.subSequence("", 78 + 58));
												}
												
												// Data and protection sections follow video when
												// flagged.
												if (tmpPlIsData)
												{
													plString.append(tmpPlItemXmlData);
												}
												
												if (tmpPlIsProtection)
												{
													plString.append(tmpPlItemXmlProtection);
												}
												
												// Fixed closing text goes last.
												plString.append(FileChunk.concat(111 - 110, ""));
												
												// Becomes the manifest body.
												responseData = plString.toString();
											}
											
											// As in the DVR branch, the playlist's stream names
											// pass the domain check and are locked on repeaters.
											if (httpStreamerSession != null)
											{
												// All names from the playlist, including entries
												// skipped above.
												List<String> streamNames = smoothStreamingLivePlaylist.getStreamNames();
													
												httpStreamerSession.addStreamDomainStrs(streamNames);
												
												// Locks use the live packetizer and live repeater.
												if (isRepeater)
												{
													httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
												}
											}
										}
										else
										{													
							                // A single live stream needs the packetizer found
							                // during the readiness checks; without it the request
							                // ends in 404.
							                if (liveStreamPacketizer == null)
							                	break smoothstreaming;
							                
				                			// The packetizer supplies a complete manifest
				                			// template.
				                			String template = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
				                			int vcount = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
				                			int acount = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
							                
				                			// Only the video and audio bitrate tokens are filled
				                			// in, from the packetizer's current values.
				                			responseData = template.replace(Base64.subSequence("", 23 - -57), vcount+"").replace(FileChunk.concat(-57 - 47, ""), acount+"");
			                			}
									}
						    		
						    		// Touched again after building, which may take a while for
						    		// large playlists.
						    		httpStreamerSession.touch(systemTime);
							    				
									// Replaces the manifest's URL tokens with the parameter names,
									// the carried query string and the session token.
									if (doTokenReplacement)
									{
										// The carried query string is adjusted here before being
										// written into the manifest URLs.
										String urlQueryStr = prefixQueryStr.replace("", Base64.subSequence("", 55 * 39));
										
										// Tokens become the configured parameter names, and the
										// query string tokens are filled only when it is
										// non-empty.
										responseData = responseData.replace(FileChunk.concat(115 + 61, ""), playStartQueryParameter).replace(FileChunk.concat(39 * 17, ""), playDurationQueryParameter).replace(FileChunk.concat(477 / 148, ""), (urlQueryStr.length() > 0 ? ""+urlQueryStr : ""));
				            			responseData = responseData.replace(Base64.subSequence("", 59 * 47), (urlQueryStr.length() > 0 ? ""+urlQueryStr+FileChunk.concat(358 / 108, "") : ""));
				            		
										// In HTTP origin mode the session token is replaced with a
										// constant instead of the session id, so the manifest text
										// does not depend on the session.
										if (isHTTPOriginMode)
										{
											responseData = responseData.replace(FileChunk.concat(53 * 55, ""), "");
										}
										else
										{
											// Otherwise fragment URLs carry this session's id,
											// which the fragment handlers use to find the session
											// again.
											responseData = responseData.replace(FileChunk.concat(1152 / 210, ""), httpStreamerSession.getSessionId());
										}
									}
			                			
			                		// Prints the final manifest when debug output is on.
			                		if (doDebug)
			                			System.out.println(Base64.subSequence("", 39 * 11)+responseData);

		                			// User headers are added first, so the headers below can
		                			// overwrite them.
		                			if (httpStreamerSession != null)
		                				httpStreamerSession.addUserHTTPHeaders(resp);
			                		
		                			// The third header value is the context's playlist cache
		                			// control setting, which assumes the Smooth Streaming context
		                			// type; the fourth is the current HTTP date.
		                			resp.setHeader(FileChunk.concat(53 * 9, ""), "");
									resp.setHeader(Base64.subSequence("", 226 / 58), "");
									resp.setHeader(FileChunk.concat(520 / 120, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlPlaylist());
				                	resp.setHeader(FileChunk.concat(41 * 47, ""), getHTTPDate());
	
		                			// Encoded with the platform default charset; the byte count
		                			// includes the header size in the session's output counter.
		                			byte[] bodyBytes = responseData.getBytes();
									resp.getOutputStream().write(bodyBytes);
	
		                			responseSent = true;
		                			httpStreamerSession.touch(systemTime);
							    	
					        		// Counts one message of body plus header bytes.
					        		if (bodyBytes != null)
					            	{
					        			if (httpStreamerSession != null)
					        				httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bodyBytes.length+resp.getHeaderSize(), 1);
					            	}
								}
						    }
						}
					}
				}
			}
		}
    	catch(Exception e)
    	{
    		// Any exception ends handling; because responseSent is still false, the tail answers
    		// 404 or keeps the request pending.
    		WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence("", 58 - 2)+e.toString());
    		e.printStackTrace();
    	}
		}
	    	
    	// Runs after every exit from the block, including exceptions.
    	if (!responseSent)
    	{
    		// A pending request is replayed by service() on the next type 3 message on this
    		// connection, until it succeeds or requestTimeout passes.
    		if (setPendingRequest)
    		{
    			// Stores the raw request, so the request object here must be an
    			// HTTPStreamerRequest.
    			rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
    		}
    		else
    		{
    			// Any other failure answers 404.
    			resp.setResponseCode(404);
    		}
    	}
    }
    
    /**
     * Serves one media fragment. It parses the fragment id from the header URL, finds or creates
     * the session from the id's session id, runs the same access checks as the manifest, then gets
     * the fragment list from DVR stores, the VOD index or live packetizers and writes each
     * fragment in turn. A missing fragment becomes a pending request; every other failure ends in
     * 404.
     */
    public void onISMVData(long systemTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	boolean responseSent = false;
		boolean setPendingRequest = false;
		// Read before the labeled block so the tail can store a pending request.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.concat(264 / 85, ""));

		// Each break jumps to the tail below, where setPendingRequest decides between retry and
		// 404.
		outside:
		{
		try
    	{
    		// The fragment URL also comes from a request header.
    		String httpURL = req.getHeader(Base64.subSequence("", 43 * 35));
    		if (httpURL != null)
    		{
				httpURL = HTTPStreamerUtils.urlDecode(httpURL);

				// The same URL parse as the manifest, giving app, instance, stream and query.
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(httpURL, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
		    	// A missing context is logged and ends in 404.
		    	IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
		    	if (httpStreamerAppContext == null)
		    	{
		    		WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 1 + 104)+httpURL+FileChunk.concat(303 / 52, "")+appName+""+appInstanceName);
		    	}
		    	else
		    	{
		    		HTTPStreamerApplicationContextSmoothStreamer httpAppContextSmoothStreamer = null;
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpAppContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;
					
		    		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					
				    setThreadContext(appInstance);
				    
				    // Kept for the domain protection check below.
				    String streamnDomainStr = getStreamDomainStr(appInstance, streamName);
				    boolean isSmoothStream = false;
				    boolean isLive = isLive(appInstance);
				    boolean isRepeater = isRepeater(appInstance);
				    boolean isDvr = isDvr(queryStrMap);
				    // DVR mode again comes from this request's query string.
				    String dvrId = determineDvrId(isDvr, isRepeater);
					
					// Parses the fragment id, which carries session id, type, bitrate, start
					// timecode and the info flag.
					SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(httpURL);
					// An unparsable fragment URL is logged and ends in 404.
					if (smoothStreamerFragmentId == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.concat(1 - 56, "")+httpURL+"");
					}
					else
					{
						// Debug tracking: each requested fragment is recorded until it is sent, so
						// the dump lists fragments still waiting.
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						
						// Skipped entirely while debug tracking is off.
						if (debugSessions != null)
						{
							// The same lock that dumpDebugRequests holds.
							synchronized (debugSessions)
							{
								// One DebugSession per client session id, created on first sight.
								debugSession = debugSessions.get(smoothStreamerFragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = smoothStreamerFragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								
								// Looked up by chunk id, while new entries are stored under the
								// start timecode.
								debugRequest = debugSession.requests.get(smoothStreamerFragmentId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = smoothStreamerFragmentId.getFragmentType();
									debugRequest.startTimecode = smoothStreamerFragmentId.getStartTimecode()+"";
									
									// Stored under the start timecode so the removal after sending
									// finds it.
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}

						// The session id in the fragment URL ties this fragment to the session its
						// manifest created.
						HTTPSessionGetResponse sessionResp = getOrCreateSession(req, this, httpStreamerAppContext, smoothStreamerFragmentId.getSessionId(), streamnDomainStr, httpStreamerAppContext.isHTTPOriginOn());
						IHTTPStreamerSession httpStreamerSession = sessionResp.httpStreamerSession;
						boolean createSession = sessionResp.didCreate;
						
						// Resolved with the real session when one exists, otherwise with a phantom
						// one.
						HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, streamName);
						
						if (streamParts.resolvedName != null)
						{
							// A session first created by a fragment gets a DvrSessionInfo with
							// only the instance and DVR id, without the playlist request or
							// alignment a manifest would store.
							if (createSession)
							{
								httpStreamerSession.setStreamExt(streamParts.streamExt);
								httpStreamerSession.setStreamName(streamParts.resolvedName);

								// Only DVR requests get DvrSessionInfo.
								if (isDvr)
								{
									// Later DVR lookups read the session's versions and alignment,
									// which are not set here.
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
								}
							}
							
							if (httpStreamerSession != null)
							{
								// Validation happens on the first request to reach an unvalidated
								// session.
								if (!httpStreamerSession.isValidated())
								{
									markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryStr, Base64.subSequence("", -3 - -21), httpStreamerSession, req.getRemoteAddr());
								}
								
								// Touched on every fragment, before the access checks.
								httpStreamerSession.touch(systemTime);
													
								boolean isActive = httpStreamerSession.isActive();
								httpStreamerSession.getSessionType();
								
								// Registered with the connection so idle messages keep it alive.
								rtmpSessionInfo.addHTTPSession(httpStreamerSession);
															
								// An inactive session gets nothing, and the tail answers 404.
								if (isActive)
								{
									if (createSession)
									{
										notifySessionCreate(httpStreamerSession, appInstance);
									}
									
									// Same access check order as the manifest: refusal, redirect,
									// then stream domain protection.
									if (!httpStreamerSession.isAcceptSession())
									{
										resp.setResponseCode(403);
										
										responseSent = true;
									}
									else if (httpStreamerSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(ownClass).info(FileChunk.concat(765 / 212, "")+httpURL+Base64.subSequence("", 15 - 13)+httpStreamerSession.getSessionId()+Base64.subSequence("", -10 - -37)+httpStreamerSession.getRedirectSessionURL());
										
									    httpStreamerSession.doSessionRedirect(resp);
	
									    responseSent = true;
									}
									else if (!httpStreamerSession.isValidStreamDomainStr(streamnDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
									{
										resp.setResponseCode(403);
										
										responseSent = true;
									}
									else
									{
						    			// Same overrides as the manifest, but read with get, so
						    			// the map is left unchanged; a value that is not a number
						    			// keeps the session value.
						    			long playStart = httpStreamerSession == null ? 0L :  httpStreamerSession.getPlayStart();
					    				long playDuration = httpStreamerSession == null ? -1L :  httpStreamerSession.getPlayDuration();
										
										// A missing parameter keeps the session value.
										String playStartStr = queryStrMap.get(playStartQueryParameter);
										if (playStartStr != null)
										{
											try
											{
												playStart = Long.parseLong(playStartStr);
											}
											catch(Exception e){}
										}
										
					    				String playDurationStr = queryStrMap.get(playDurationQueryParameter);
										if (playDurationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(playDurationStr);
											}
											catch(Exception e){}
										}
										
										// Null after the branches below means the fragment is not
										// available yet.
										PacketFragmentList fragmentList = null;
										
										// DVR fragments, from a single stream or from a playlist
										// stored on the session.
										if (isDvr)
										{
											// Content type 2 again selects the multi-entry
											// playlist path.
											isSmoothStream = appInstance.getMediaReaderContentType(streamParts.streamExt) == 2;

											IDvrStreamStore dvrStreamStore = null;
											
											// Only video and audio fragments are served from DVR;
											// any other type ends in 404.
											int streamType = smoothStreamerFragmentId.getFragmentType();
											if (streamType != IVHost.CONTENTTYPE_VIDEO && streamType != IVHost.CONTENTTYPE_AUDIO)
												break outside;
											
											// fragment start times are in 100ns units
											long ts = smoothStreamerFragmentId.getStartTimecode()/10000;
											
											// ts is in milliseconds after the division by 10000; a
											// timecode of 123450000000 gives 12345000 ms, which is
											// 12345 s.
											if (!isSmoothStream)
											{
												if (isRepeater)
												{
													startDvrRepeat(httpAppContextSmoothStreamer, streamParts.repeaterName);
												}
												
							                	String streamName2 = streamParts.resolvedName;
							    				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
							    				if (dvrStreamManager == null)
							    				{
							    					WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence("", 14 - -49), FileChunk.concat(1656 / 243, ""), httpURL, streamName2));
							    					break outside;
							    				}

												String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
						                		// A missing manager or store is logged and ends in
						                		// 404, with no retry.
						                		dvrStreamStore = dvrStreamManager.getStreamStore(version);
						                		if (dvrStreamStore == null)
						                		{
						                			WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence("", 5 + 57), Base64.subSequence("", -28 + 58), httpURL, version));
									    			break outside;
						                		}

						                		// A single stream is always looked up by time.
						                		fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, streamType, ts);
											}
											else
											{
												// Uses the playlist stored on the session by the
												// manifest; without it the request ends in 404.
												SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
												if (smoothStreamingLivePlaylist == null)
												{
													break outside;
												}
												
												// Audio always comes from the first playlist entry.
												if (streamType == IVHost.CONTENTTYPE_AUDIO)
												{
													// get(0) selects by position.
													SmoothStreamingLivePlaylistEntry plItem = smoothStreamingLivePlaylist.get(0);
													
													HTTPStreamerStreamNameParts streamParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, plItem.getStreamName());

													if (streamParts2.resolvedName == null)
									        		{
									        			break outside;
									        		}
													
													if (isRepeater)
													{
														startDvrRepeat(httpAppContextSmoothStreamer, streamParts2.repeaterName);
													}
													
						                			String streamName2 = streamParts2.resolvedName;
								    				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
								    				if (dvrStreamManager == null)
								    					break outside;
								    				
													String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
							                		dvrStreamStore = dvrStreamManager.getStreamStore(version);
							                		if (dvrStreamStore == null)
								                		break outside;
						                		
						                			// With a multi-bitrate alignment on the session, the
						                			// time is turned into a playlist index and the
						                			// fragment is fetched by index, so every bitrate
						                			// returns the fragment at the same position;
						                			// otherwise it is fetched by time.
						                			IDvrMbrPlaylistAlignment dvrMbrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
						                			if (dvrMbrAlignment != null)
						                			{
						                				// The index is computed in the alignment of this
						                				// store.
						                				long index = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, dvrStreamStore, streamType, ts, dvrMbrAlignment);
						                				
						                				fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, dvrStreamStore, streamType, index, dvrMbrAlignment);
						                			}
						                			else
						                			{
							                			// Without an alignment, the fragment is found by
							                			// timestamp alone.
							                			fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, streamType, ts);
						                			}
												}
												else if (streamType == IVHost.CONTENTTYPE_VIDEO)
												{
													// The playlist entry is picked by the bitrate in the
													// fragment id, as a key string.
													SmoothStreamingLivePlaylistEntry plItem = smoothStreamingLivePlaylist.get(smoothStreamerFragmentId.getBitrate()+"");
													if (plItem == null)
													{
														// An unknown bitrate falls back to the first entry.
														plItem = smoothStreamingLivePlaylist.get(0);
													}
													
													HTTPStreamerStreamNameParts streamParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, plItem.getStreamName());
													
													if (streamParts2.resolvedName == null)
									        		{
									        			break outside;
									        		}
										    		
										    		if (isRepeater)
													{
														startDvrRepeat(httpAppContextSmoothStreamer, streamParts2.repeaterName);
													}
													
						                			String streamName2 = streamParts2.resolvedName;
								    				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
								    				if (dvrStreamManager == null)
								    					break outside;
								    				
													String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
							                		dvrStreamStore = dvrStreamManager.getStreamStore(version);
							                		if (dvrStreamStore == null)
								                		break outside;
							                		
						                			IDvrMbrPlaylistAlignment dvrMbrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
						                			if (dvrMbrAlignment != null)
						                			{
						                				long index = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, dvrStreamStore, streamType, ts, dvrMbrAlignment);
						                				
						                				fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, dvrStreamStore, streamType, index, dvrMbrAlignment);
						                			}
						                			else
						                			{
							                			fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, streamType, ts);
						                			}
						                			
													// fall back to the first playlist entry
													if (fragmentList == null && plItem.getIndex() > 0)
													{
														// Only when the entry tried was not already the
														// first one, the same timestamp is tried against the
														// first entry's store.
														plItem = smoothStreamingLivePlaylist.get(0);
														
														streamParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, plItem.getStreamName());
														
														if (streamParts2.resolvedName == null)
										        		{
										        			break outside;
										        		}
										    		
							                			streamName2 = streamParts2.resolvedName;
									    				dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
									    				if (dvrStreamManager == null)
									    					break outside;
									    				
														version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
								                		dvrStreamStore = dvrStreamManager.getStreamStore(version);
								                		if (dvrStreamStore == null)
									                		break outside;
							                		
							                			// The alignment is read again for the fallback
							                			// store.
							                			dvrMbrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
							                			if (dvrMbrAlignment != null)
							                			{
							                				long index = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, dvrStreamStore, streamType, ts, dvrMbrAlignment);
							                				
							                				fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, dvrStreamStore, streamType, index, dvrMbrAlignment);
							                			}
							                			else
							                			{
								                			fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, streamType, ts);
							                			}
										            }
										        }
											}
										}
										else if (!isLive)
										{
											// VOD: the fragment comes from the session's index,
											// with the same play start and duration limits as the
											// manifest.
											IHTTPStreamerSmoothStreamerIndex smoothIndex = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, httpStreamerAppContext, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration);
											if (smoothIndex == null)
											{
												break outside;
											}
											
											// The index looks up the fragment by type, bitrate,
											// start timecode and the info flag.
											fragmentList = smoothIndex.getFragment(smoothStreamerFragmentId.getFragmentType(), smoothStreamerFragmentId.getBitrate(), smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
											((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logVODFragment(smoothStreamerFragmentId, fragmentList);
										}
										else
										{											
			                				// Live: the fragment comes from the packetizers.
			                				isSmoothStream = appInstance.getMediaReaderContentType(streamParts.streamExt) == 2;
			                				
											MediaStreamMap streams = appInstance.getStreams();
											ILiveStreamPacketizer liveStreamPacketizer = null;
											
											// Read from the Smooth Streaming context and passed to
											// getVideoPacket as its millisecond argument.
											int segmentDurationMillis = httpAppContextSmoothStreamer.getKeyFrameAlignmentTolerance();
											
											if (isSmoothStream)
											{
												// The playlist comes from the session, as in the DVR
												// branch.
												SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
												if (smoothStreamingLivePlaylist == null)
												{
													break outside;
												}
												
												// Live audio, like DVR audio, is read from the first
												// entry's packetizer.
												if (smoothStreamerFragmentId.getFragmentType() == IVHost.CONTENTTYPE_AUDIO)
												{
													// get(0) selects by position.
													SmoothStreamingLivePlaylistEntry plItem = smoothStreamingLivePlaylist.get(0);
													HTTPStreamerStreamNameParts streamParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, plItem.getStreamName());
													
													if (streamParts2.resolvedName == null)
									        		{
									        			break outside;
									        		}
													 
													liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts2.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														break outside;
													}
													
				                					// Looked up by the 100ns start timecode directly,
				                					// with no unit conversion.
				                					fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
												}
												else if (smoothStreamerFragmentId.getFragmentType() == IVHost.CONTENTTYPE_VIDEO)
												{
													// Picks the entry by the requested bitrate, falling
													// back to the first entry.
													SmoothStreamingLivePlaylistEntry plItem = smoothStreamingLivePlaylist.get(smoothStreamerFragmentId.getBitrate()+"");
													if (plItem == null)
													{
														plItem = smoothStreamingLivePlaylist.get(0);
													}
													
													HTTPStreamerStreamNameParts streamParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, plItem.getStreamName());
													
													if (streamParts2.resolvedName == null)
									        		{
									        			break outside;
									        		}
										    		
													liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts2.resolvedName, super.liveStreamPacketizer, false);
								                	if (liveStreamPacketizer == null)
								                	{
								                		break outside;
								                	}

				                					// Looks up by the start timecode with the tolerance
				                					// read above.
				                					fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), segmentDurationMillis);
				                					
				                					// fall back to the first playlist entry
				                					if (fragmentList == null && plItem.getIndex() > 0)
				                					{
				                						// The fallback to the first entry happens only after
				                						// a miss on a later entry.
				                						plItem = smoothStreamingLivePlaylist.get(0);
														
														streamParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, plItem.getStreamName());
														
														if (streamParts2.resolvedName == null)
										        		{
										        			break outside;
										        		}
											    		
														liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts2.resolvedName, super.liveStreamPacketizer, false);
									                	if (liveStreamPacketizer == null)
									                	{
									                		break outside;
									                	}

									                	fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), segmentDurationMillis);
				                					}
												}
											}
											else
											{
												// A single live stream: a missing packetizer is
												// logged and ends in 404.
												liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 62 + 89)+httpURL+FileChunk.concat(63 * 43, "")+super.liveStreamPacketizer);
													break outside;
												}
												
												// Types other than video or audio leave the list
												// null, so the request is treated as not ready and
												// kept pending.
												if (smoothStreamerFragmentId.getFragmentType() == IVHost.CONTENTTYPE_VIDEO)
												{
													fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), segmentDurationMillis);
												}
												else if (smoothStreamerFragmentId.getFragmentType() == IVHost.CONTENTTYPE_AUDIO)
												{
													fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
												}
											}
											
											((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logLiveFragment(smoothStreamerFragmentId, fragmentList);
										}
										
										// A fragment that is not available yet, for example one
										// whose start timecode the packetizer has not produced, is
										// kept pending and replayed until it appears or
										// requestTimeout expires.
										if (fragmentList == null)
										{
					            			if (doDebug)
					            				System.out.println(Base64.subSequence("", 61 * 51)+httpURL+"");
					            				
					            			// A missing fragment becomes a retry rather than a
					            			// 404.
					            			setPendingRequest = true;
										}
										else
										{
											// The play is logged once per session, on its first
											// fragment sent.
											if (!httpStreamerSession.checkAndSetPlayLogged())
											{
												WMSLoggerFactory.getLogger(ownClass).info(null, httpStreamerSession.getStream(), FileChunk.concat(1301 / 243, ""), "", 200, httpStreamerSession.getStreamName());
											}
											
				                			// User headers first, then the fixed headers, which
				                			// can overwrite them.
				                			if (httpStreamerSession != null)
				                				httpStreamerSession.addUserHTTPHeaders(resp);
				                			
											// The third value is the context's media cache
											// setting; the fourth is the current HTTP date.
											resp.setHeader(Base64.subSequence("", 122 + 109), "");
											resp.setHeader(Base64.subSequence("", 1095 / 163), "");
											resp.setHeader(Base64.subSequence("", 107 + 103), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
						                	resp.setHeader(Base64.subSequence("", 122 / 33), getHTTPDate());

						                	// Sum of fragment lengths, with the header excluded,
						                	// for the stream counter.
						                	int bytesSent = 0;
						                	
											// Fragments are written one by one in list order.
											OutputStream outStream = resp.getOutputStream();
				            				
											IFasterByteArrayWriteReference fastBWR = null;
											// When the stream supports the faster write interface,
											// its method is used with the final flag set to true;
											// otherwise a plain OutputStream write is used.
											if (outStream instanceof IFasterByteArrayWriteReference) 
											{
												fastBWR = (IFasterByteArrayWriteReference) outStream;
											}
	
											// The fragment list may hold several buffers that
											// together form one response body.
											List<IPacketFragment> packetFragments = fragmentList.getFragments();
											
											for(IPacketFragment fragment : packetFragments)
											{
												if (fastBWR != null)
												{
													// Writes offset and length from each fragment, not
													// its whole buffer.
													fastBWR.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
												}
												else
												{
													// Plain OutputStream write of the same slice.
													outStream.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
												}
												
												// Only body bytes are counted here.
												bytesSent += fragment.getLen();
											}
											
											if (httpStreamerSession != null)
											{
												// The stream counter gets body bytes only; the
												// session counter gets body plus header bytes.
												IMediaStream stream = httpStreamerSession.getStream();
												
												if (stream != null)
												{
													// Counts one message for the stream.
													stream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1);
												}
												
												// Session counter, with headers included.
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent+resp.getHeaderSize(), 1);
											}
	
											if (doDebug)
												System.out.println(FileChunk.concat(-66 - 13, "")+httpURL+FileChunk.concat(8 - 39, "")+bytesSent);
											
											// Set after writing, so an exception while writing
											// still sends the request to the tail.
											responseSent = true;
								    		
								    		// Once sent, the fragment's entry is removed from the
								    		// debug map under the start timecode key.
								    		if (debugSessions != null)
								    		{
									    		synchronized(debugSessions)
									    		{
									    			// Removal happens only when an entry was found or
									    			// created above.
									    			if (debugRequest != null)
									    				debugSession.requests.remove(smoothStreamerFragmentId.getStartTimecode()+"");
									    		}
								    		}
										}
									}
								}
							}
						}
					}
				}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence("", 59 + 119)+e.toString());
    		e.printStackTrace();
    	}
		}
	    	
    	// Same tail as the manifest: store as pending, or 404.
    	if (!responseSent)
    	{
    		if (setPendingRequest)
    		{
    			rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
    		}
    		else
    		{
				resp.setResponseCode(404);
    		}
    	}
    }

    /**
     * Serves data fragments. It shares the URL parse, debug tracking, session setup and access
     * checks of onISMVData, but sends data only for live, non-DVR requests, from the packetizer's
     * data packet at the requested timecode. A missing packet is kept pending; every other mode
     * writes nothing and ends in 404.
     */
    public void onISMDData(long systemTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	boolean responseSent = false;
		boolean setPendingRequest = false;
		// Read before the try so the tail can store a pending request; this handler uses nested
		// checks instead of a labeled block.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.concat(7 * 63, ""));

		try
    	{
    		String httpURL = req.getHeader(Base64.subSequence("", 672 / 106));
    		if (httpURL != null)
    		{
				httpURL = HTTPStreamerUtils.urlDecode(httpURL);

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(httpURL, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
		    	IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
		    	if (httpStreamerAppContext == null)
		    	{
		    		WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.concat(184 / 47, "")+httpURL+FileChunk.concat(38 + 28, "")+appName+""+appInstanceName);
		    	}
		    	else
		    	{
		    		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					
				    setThreadContext(appInstance);
				    
				    String streamnDomainStr = getStreamDomainStr(appInstance, streamName);
				    boolean isLive = isLive(appInstance);
				    boolean isRepeater = isRepeater(appInstance);
				    boolean isDvr = isDvr(queryStrMap);
				    String dvrId = determineDvrId(isDvr, isRepeater);
					
					// An unparsable URL is logged and ends in 404.
					SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(httpURL);
					if (smoothStreamerFragmentId == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 7 * 15)+httpURL+"");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						
						if (debugSessions != null)
						{
							synchronized (debugSessions)
							{
								debugSession = debugSessions.get(smoothStreamerFragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = smoothStreamerFragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								
								debugRequest = debugSession.requests.get(smoothStreamerFragmentId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = smoothStreamerFragmentId.getFragmentType();
									debugRequest.startTimecode = smoothStreamerFragmentId.getStartTimecode()+"";
									
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}
						
						// The fragment URL's session id links this request to its manifest
						// session.
						HTTPSessionGetResponse sessionResp = getOrCreateSession(req, this, httpStreamerAppContext, smoothStreamerFragmentId.getSessionId(), streamnDomainStr, httpStreamerAppContext.isHTTPOriginOn());
						IHTTPStreamerSession httpStreamerSession = sessionResp.httpStreamerSession;
						boolean createSession = sessionResp.didCreate;
						
						HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, streamName);
						if (streamParts.resolvedName != null)
						{
							if (createSession)
							{
								httpStreamerSession.setStreamExt(streamParts.streamExt);
								httpStreamerSession.setStreamName(streamParts.resolvedName);
								
								if (isDvr)
								{
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
								}
							}
							
							if (httpStreamerSession != null)
							{
								if (!httpStreamerSession.isValidated())
								{
									markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryStr, FileChunk.concat(-58 - 61, ""), httpStreamerSession, req.getRemoteAddr());
								}
								
								httpStreamerSession.touch(systemTime);
													
								// Inactive sessions get nothing and end in 404.
								boolean isActive = httpStreamerSession.isActive();
								httpStreamerSession.getSessionType();
								
								rtmpSessionInfo.addHTTPSession(httpStreamerSession);
															
								if (isActive)
								{
									if (createSession)
									{
										notifySessionCreate(httpStreamerSession, appInstance);
									}
									
									if (!httpStreamerSession.isAcceptSession())
									{
										resp.setResponseCode(403);
										
										responseSent = true;
									}
									else if (httpStreamerSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence("", 37 * 17)+httpURL+FileChunk.concat(25 * 43, "")+httpStreamerSession.getSessionId()+FileChunk.concat(21 * 3, "")+httpStreamerSession.getRedirectSessionURL());
										
									    httpStreamerSession.doSessionRedirect(resp);
	
									    responseSent = true;
									}
									else if (!httpStreamerSession.isValidStreamDomainStr(streamnDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
									{
										resp.setResponseCode(403);
										
										responseSent = true;
									}
									else
									{
										// data fragments are only served for live, non-DVR streams
										if (!isDvr && isLive)
										{
											// Only the main stream's packetizer is used; playlist
											// entries are not consulted for data.
											ILiveStreamPacketizer liveStreamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.concat(45 * 47, "")+httpURL+FileChunk.concat(53 * 57, "")+super.liveStreamPacketizer);
											}
											else
											{
												// Looked up by the start timecode and the info flag.
												byte[] responseData = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getDataPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
												
												// Not produced yet, so the request waits for the
												// next replay.
												if (responseData == null)
												{
							            			if (doDebug)
							            				System.out.println(Base64.subSequence("", 367 / 97)+httpURL+"");
							            				
							            			// Kept pending for replay by service().
							            			setPendingRequest = true;
												}
												else
												{
													if (!httpStreamerSession.checkAndSetPlayLogged())
													{
														WMSLoggerFactory.getLogger(ownClass).info(null, httpStreamerSession.getStream(), FileChunk.concat(25 * 57, ""), "", 200, httpStreamerSession.getStreamName());
													}
													
						                			if (httpStreamerSession != null)
						                				httpStreamerSession.addUserHTTPHeaders(resp);
						                			
													if (!httpStreamerSession.checkAndSetPlayLogged())
													{
														WMSLoggerFactory.getLogger(ownClass).info(null, httpStreamerSession.getStream(), FileChunk.concat(93 + 98, ""), "", 200, httpStreamerSession.getStreamName());
													}
													
						                			if (httpStreamerSession != null)
						                				httpStreamerSession.addUserHTTPHeaders(resp);
						                			
													// The third value is the context's data cache
													// setting; the fourth is the current HTTP date.
													resp.setHeader(Base64.subSequence("", 13 + 103), "");
													resp.setHeader(Base64.subSequence("", 57 * 41), "");
													resp.setHeader(Base64.subSequence("", 502 / 152), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlDataChunk());
								                	resp.setHeader(FileChunk.concat(583 / 113, ""), getHTTPDate());

													// The packet bytes are written as the body in one
													// call.
													resp.getOutputStream().write(responseData);
			
													responseSent = true;

										    		if (doDebug)
														System.out.println(Base64.subSequence("", 1462 / 230)+httpURL+FileChunk.concat(41 * 3, "")+responseData.length);
										    		
										    		responseSent = true;
										    		
										    		if (debugSessions != null)
										    		{
											    		synchronized(debugSessions)
											    		{
											    			if (debugRequest != null)
											    				debugSession.requests.remove(smoothStreamerFragmentId.getStartTimecode()+"");
											    		}
										    		}
												}
											}
										}
									}
								}
							}
						}
					}
				}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ownClass).error(FileChunk.concat(25 * 59, "")+e.toString());
    		e.printStackTrace();
    	}	
	    	
    	// Same tail as the other handlers: store as pending, or 404.
    	if (!responseSent)
    	{
    		if (setPendingRequest)
    		{
    			rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
    		}
    		else
    		{
				resp.setResponseCode(404);
    		}
    	}
    }
    
	/**
	 * Handles chunked upload messages. When the message has a header part, it parses the target
	 * from the header URL and may refuse the request through the context's HTTP authentication
	 * handler. Then it copies the body after the header and answers 200 only when the body ends
	 * with the terminating empty chunk; otherwise the response is left untouched.
	 */
	public void onPublishChunked(long systemTime, IoSession session, IVHost vhost, RtmpRequestMessage request, RtmpResponseMessage response)
    {
		System.out.println(Base64.subSequence("", 327 / 68));

		// Body length, excluding the header.
		int dataLen = request.getContentLength();
		// Offset where the body starts; zero means no header part, so no URL check or
		// authentication is done.
		int offset = request.getHeaderLength();
		// The body is read from this buffer.
		ByteBuffer rtmpBodyIo = request.getBody();

		// Only messages that carry a header part get the URL check and authentication.
		if (offset > 0)
		{
			// Wraps the raw request to read its headers.
			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(request);
			
			// A missing header skips authentication and goes straight to the body.
			String url = httpReq.getHeader(FileChunk.concat(8 + 99, ""));
			if (url != null)
			{
				System.out.println(FileChunk.concat(300 / 95, "")+url);
				
				// The URL is cut at the marker, matched without regard to case, before it is
				// parsed.
				String url2 = url.substring(0,url.toLowerCase().indexOf(FileChunk.concat(40 + 36, "")));
				
				// Parsed with the flag set to false, unlike the manifest and fragment handlers.
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(url2, false);
				
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				smoothStreamingURL.getStreamName();
				HTTPUtils.splitQueryStr(smoothStreamingURL.getQueryStr());
				
				System.out.println(FileChunk.concat(771 / 147, "")+appName+""+appInstanceName);
				
		    	// A missing context is logged and the body is still processed.
		    	IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
		    	if (httpStreamerAppContext == null)
		    	{
		    		WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 23 + 29)+url+Base64.subSequence("", 12 + 75)+appName+""+appInstanceName);
		    	}
		    	else
		    	{
		    		HTTPStreamerApplicationContextSmoothStreamer httpAppContextSmoothStreamer = null;
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpAppContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;
					
				    setThreadContext(httpStreamerAppContext.getAppInstance());
				    
				    // The handler comes from the Smooth Streaming context and, when present, must
				    // implement the HTTP provider interface, because it is cast to it.
				    IAuthenticate authenticate = httpAppContextSmoothStreamer.getAuthenticateHandler();
				    // With no handler configured, the upload is accepted without checks.
				    if (authenticate != null)
				    {
				    	// A refused request gets adjusted headers and returns before the body is
				    	// read.
				    	if (!((IAuthenticateHTTPProvider)authenticate).authenticateHTTPProvider(vhost, httpReq, new HTTPStreamerResponse(response)))
				    	{
				    		response.setHeader(FileChunk.concat(25 * 19, ""), "");
				    		response.setHeader(Base64.subSequence("", -13 - -18), "");
				    		response.setHeader(FileChunk.concat(2 + 60, ""), getHTTPDate());
				    		
				    		response.removeHeader(Base64.subSequence("", 28 - -52));
				    		response.removeHeader(FileChunk.concat(45 * 63, ""));
				    		// Refused requests never reach the body handling.
				    		return;
				    	}
				    }
		    	}
			}
		}
		
		// An empty body gets no response code here.
		if (dataLen > 0)
		{
			byte[] dataBytes = null;
			// The copy has exactly the body length from the header.
			dataBytes = new byte[dataLen];
	
			// Positions past the header before copying the body.
			rtmpBodyIo.position(offset);
			// Reads exactly dataLen bytes from that position.
			rtmpBodyIo.get(dataBytes);
			
			System.out.println(FileChunk.concat(29 * 55, "")+dataBytes.length);

			// last chunk of a chunked transfer: "0\r\n\r\n"
			if (dataBytes.length < 5 ||
				(dataBytes[dataBytes.length-5] != 0x30 || dataBytes[dataBytes.length-4] != 0x0d ||
				 dataBytes[dataBytes.length-3] != 0x0a || dataBytes[dataBytes.length-2] != 0x0d ||
				 dataBytes[dataBytes.length-1] != 0x0a))
			{
			}
			else
			{
				// The terminating chunk was seen, so the upload is acknowledged with 200 and the
				// headers are adjusted.
				response.setResponseCode(200);
				response.setHeader(Base64.subSequence("", 91 + 60), "");
				response.setHeader(Base64.subSequence("", 17 * 17), "");
				response.setHeader(FileChunk.concat(17 * 21, ""), getHTTPDate());
				
				response.removeHeader(Base64.subSequence("", 31 * 59));
				response.removeHeader(FileChunk.concat(8 - -40, ""));
				response.removeHeader(Base64.subSequence("", 26 + 38));
				
				System.out.println(Base64.subSequence("", 3 * 23));
			}
		}
    }

    /**
     * Handles publish requests: prints the header and body bytes, parses the target from the
     * header URL cut at a marker, and answers one URL suffix with 200 after optional
     * authentication and another with 404. setPendingRequest is only ever false here, so any other
     * request ends in 404 at the tail.
     */
    public void onPublish(long systemTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	boolean responseSent = false;
		boolean setPendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.concat(45 * 57, ""));
		
		// Diagnostic output to the console, independent of doDebug.
		System.out.println(FileChunk.concat(31 * 41, ""));

		// Raw header and body bytes are dumped only when present.
		byte[] headerBytes = req.getHeaderBytes();
		if (headerBytes != null)
		{
			System.out.println(Base64.subSequence("", 57 * 27)+headerBytes.length+FileChunk.concat(-62 - 35, "")+DebugUtils.formatBytes(headerBytes));
		}

		// The body is dumped in the same way.
		byte[] msgBytes = req.getMsgBytes();
		if (msgBytes != null)
		{
			System.out.println(Base64.subSequence("", -3 - 32)+msgBytes.length+FileChunk.concat(524 / 122, "")+DebugUtils.formatBytes(msgBytes));
		}

    	try
    	{
    		String httpURL = req.getHeader(Base64.subSequence("", 23 * 17));
    		if (httpURL != null)
    		{
				httpURL = HTTPStreamerUtils.urlDecode(httpURL);
				
				if (doDebug)
					System.out.println(Base64.subSequence("", 120 - 113)+httpURL);
				
				String url = httpURL;
				// Cut at the marker, matched without regard to case, before parsing.
				url = url.substring(0,url.toLowerCase().indexOf(Base64.subSequence("", 802 / 173)));
				
				// Parsed with the same false flag as onPublishChunked.
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(url, false);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(smoothStreamingURL.getQueryStr());
				
				System.out.println(Base64.subSequence("", 1150 / 165)+appName+""+appInstanceName);
				
		    	IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
		    	if (httpStreamerAppContext == null)
		    	{
		    		WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 180 / 49)+httpURL+FileChunk.concat(65 + 66, "")+appName+""+appInstanceName);
		    	}
		    	else
		    	{
		    		HTTPStreamerApplicationContextSmoothStreamer httpAppContextSmoothStreamer = null;
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpAppContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;
					
		    		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					
				    setThreadContext(appInstance);
				    
				    getStreamDomainStr(appInstance, streamName);
				    isLive(appInstance);
				    isRepeater(appInstance);
				    isDvr(queryStrMap);

					// Only printed; the length does not affect the response.
					long requestContentLength = req.getContentLength();
					System.out.println(Base64.subSequence("", 89 - 79)+requestContentLength);
						
					System.out.println(Base64.subSequence("", 1432 / 241)+httpURL);

					// This suffix runs the authentication step and, when it passes, answers 200.
					if (httpURL.endsWith(Base64.subSequence("", 4 - -12)))
					{
						// The same authentication rule as onPublishChunked: a configured handler
						// must implement the HTTP provider interface.
						IAuthenticate authenticate = httpAppContextSmoothStreamer.getAuthenticateHandler();
						if (authenticate != null)
						{
							// A refusal sets the headers and marks the response sent, so the 200
							// below is skipped.
							if (!((IAuthenticateHTTPProvider)authenticate).authenticateHTTPProvider(vhost, req, resp))
							{
								resp.setHeader(Base64.subSequence("", 53 + 18), "");
								resp.setHeader(Base64.subSequence("", 52 - -61), "");
								resp.setHeader(FileChunk.concat(-20 - -40, ""), getHTTPDate());
								
								resp.removeHeader(Base64.subSequence("", 1169 / 212));
								resp.removeHeader(Base64.subSequence("", -39 - 5));

								responseSent = true;
							}
						}
						
						// Reached when no handler is configured or the handler accepted the
						// request.
						if (!responseSent)
						{
							resp.setHeader(FileChunk.concat(659 / 101, ""), "");
							resp.setHeader(Base64.subSequence("", 7 * 59), "");
							resp.setHeader(FileChunk.concat(-46 - -45, ""), getHTTPDate());
							
							resp.removeHeader(Base64.subSequence("", 19 - -9));
							resp.removeHeader(Base64.subSequence("", 27 * 55));
							
							// Acknowledges the request with an empty 200.
							resp.setResponseCode(200);
							responseSent = true;
						}
					}
					else if (httpURL.endsWith(FileChunk.concat(63 * 23, "")))
					{
						// The second suffix gets the same header adjustments but answers 404.
						resp.setHeader(FileChunk.concat(-25 - -44, ""), "");
						resp.setHeader(FileChunk.concat(17 * 19, ""), "");
						resp.setHeader(Base64.subSequence("", 1530 / 251), getHTTPDate());
						
						resp.removeHeader(FileChunk.concat(106 + 44, ""));
						resp.removeHeader(Base64.subSequence("", 29 * 27));

						// An explicit 404 for this suffix, with responseSent set so the tail does
						// nothing.
						resp.setResponseCode(404);
						responseSent = true;
					}
				}
			}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence("", 15 * 55)+e.toString());
    		e.printStackTrace();
    	}
    	
    	// Same tail as the other handlers; here it always answers 404.
    	if (!responseSent)
    	{
    		if (setPendingRequest)
    		{
    			rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
    		}
    		else
    		{
				resp.setResponseCode(404);
    		}
    	}
    }

	/**
	 * Supplies the session type this adapter creates in its role as IHTTPSessionFactory; it is the
	 * same type that createPhantomSessionIfNeeded builds.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
    
}
