/*
 * Answers each RTSP method for one client session and appends exactly one reply, or none, to the
 * response list. Most public handlers follow the same shape: they run the session's matching
 * on-callback, and if that leaves the session invalid they stop with 403. Otherwise they do stream
 * work through the RTPStream held by the session, then build an RTSPResponseMessage carrying the
 * CSeq, the status code and the session id. createRTSPStream is shared by DESCRIBE, ANNOUNCE and
 * SETUP and attaches the new stream to the session. PAUSE, PLAY and RECORD need that stream
 * already present and only log a warning without it. Exceptions are caught and logged in every
 * handler, so none escapes to the caller.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Stateless holder of static handlers, each taking the session, the parsed request and the
 * response list it appends to.
 */
public class RTSPCore {
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";
		  
	// streamMode: 1 = playback, 2 = record
	private static RTPStream createRTSPStream(RTPRequestStatus status,RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response, int streamMode, String extStreamInfo, boolean extendedRequest){
		// Builds the session's stream from the request URL and returns it, with failures reported
		// through status rather than by a null result. The result is null only if an exception
		// fires before assignment. A 404 or 500 outcome can still hand back a non-null, partly
		// set-up stream, so callers must check status as well as null.
		RTPStream rtpStream=null;
		try{
			// extendedRequest is false for DESCRIBE and ANNOUNCE and true when called from SETUP,
			// so the URL is parsed differently per caller.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request,extendedRequest);
			String urlId=rtpUrl.getUrlId();

			RTPContext rtpContext = request.getVHost().getRTPContext();
			
			// Without external stream info a fresh stream is made for the URL id; ANNOUNCE passes
			// its SDP body here so the stream is decoded from it instead.
			if (extStreamInfo == null)
				rtpStream = new RTPStream(rtpContext,urlId);
			else
			{
				rtpStream = RTPUtils.decodeStreamInfo(rtpContext, urlId,extStreamInfo);
			}

			String ipAddress = request.getWMSSessionInfo().getIpAddress();
			rtpStream.setRTSP(true);
			rtpStream.setMode(streamMode);
			rtpStream.setOutHost(ipAddress);
			// The stream is registered on the session before the name is resolved, so even the 404
			// branch below leaves it attached.
			session.addRTSPStream(rtpStream);
			
			// A host already set while decoding stream info is kept; only a missing host is taken
			// from the URL.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());
			
			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			
			String streamQueryStr = rtpUrl.getQueryStr();
			
			String streamName = rtpUrl.getStreamName();
			
			// Default extension handed to decodeStreamExtension when the resolved name carries
			// none.
			String defaultStreamExt = Base64.subSequence("",2695);

			// We need to get the storedName.
			String streamNameIn = ((ApplicationInstance)session.getAppInstance()).internalResolvePlayAlias(streamName,session);
			// No matching play alias
			if(streamNameIn==null)
			{
				// Unresolved alias: status becomes 404 and the session is invalidated, but the
				// stream object is still returned, so callers see the failure only through status.
				RTSPStatics.setStatus(status, 404);
				session.setSessionValid(false);
			}
			else
			{
				// results[0] is the bare stream name and results[1] its extension, with
				// defaultStreamExt used when the name has none.
				String[] results = ModuleUtils.decodeStreamExtension(streamNameIn, defaultStreamExt);
				streamName = results[0];
				String streamExt = results[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(streamQueryStr);
				// createStream reports its own failures through the same status object the caller
				// later checks.
				rtpStream.createStream(status);
			}
		}
		catch(Exception e){
			// Any failure above becomes a 500; rtpStream may then be null or only partly
			// initialised.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.concat(615,"")+e.toString());
			e.printStackTrace();
			RTSPStatics.setStatus(status, 500);
		}
		return rtpStream;
	}
	
	/**
	 * Wraps the single stream name in a list because lockRepeaterStreams takes a list of names.
	 */
	private static void lockRepeaterStream(RTPStream rtpStream)
	{
		List<String> streams = new ArrayList<String>();
		streams.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streams);
	}
	
    public static void describe(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
    	try {
            // Starts good and is downgraded by setStatus or by stream calls; it decides both the
            // reply code and whether the session is shut down.
            RTPRequestStatus status = new RTPRequestStatus();
           	String sdp = null;
           	IApplicationInstance appInstance = null;
           	boolean wasDefered = false;
           	
        	// Read once and used both in the redirect log line and to derive the Content-Base
        	// value further down.
        	String requestContext = request.getHeader(FileChunk.concat(92,""));

    		// A stream already on the session is reused; only when there is none is one created in
    		// playback mode (1).
    		RTPStream rtpStream = session.getRTSPStream();
    		if (rtpStream == null)
    			rtpStream = RTSPCore.createRTSPStream(status, session, request, response, 1, null, false);
    		
    		// Breaking out of this block skips straight to the status check and reply building
    		// below.
    		describeRequest:
    		{
	    		if (session != null)
	    		{
	    			session.onDescribe(request, response);
	    			if( !session.isSessionValid() )
	    			{
	    				RTSPStatics.setStatus(status, 403);
	    				break describeRequest;
	    			}
	    			else if (session.isRedirectSession())
	    			{
	    				RTSPStatics.setStatus(status, session.getRedirectSessionCode());
	    				RTSPResponseMessage responseMessage = new RTSPResponseMessage();
	    				responseMessage.setResponseCode(status.getResponseCode());
	    				String responseMsg = session.getRedirectSessionMessage();
	    				if(responseMsg!=null)
	    					responseMessage.setResponseMessage(responseMsg);
	    				responseMessage.setCSeq(request.getCSeq());
	    				responseMessage.setHeader(Base64.subSequence("",779), "");
	    				String location = session.getRedirectSessionURL();
	    				if(location!=null)
	    					responseMessage.setHeader(FileChunk.concat(201,""), location);
	    				
	    				if(session!=null)
	    					responseMessage.setSession(session.getSessionId());
	    				response.addMessage(responseMessage);
	    				
	    				WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.subSequence("",345)+requestContext+FileChunk.concat(1173,"")+responseMsg+""+session.getRedirectSessionCode()+Base64.subSequence("",6)+location);

	    				break describeRequest;
	    			}
	    		}
	    		
	    		// A null stream means createRTSPStream threw before assigning, so status already
	    		// holds 500.
	    		if (rtpStream == null)
	    			break describeRequest;
	    		// The repeater stream is locked before describing, as SETUP does for playback, so
	    		// it is held while the SDP is produced.
	    		lockRepeaterStream(rtpStream);
	    		
	    		appInstance = rtpStream.getAppInstance();
	    		// A stream that resolves to no application instance is refused with 403 and the
	    		// session invalidated.
	    		if (appInstance == null)
	    		{
			    	WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence("",3717)+rtpStream.getAppName()+FileChunk.concat(-13,""));
	    			RTSPStatics.setStatus(status, 403);
	    			session.setSessionValid(false);
	    		}
	    		else
	    		{
		    		if (session != null)
		    			session.setDescribe(true);
	    
		    		// SDP is produced only when the publish stream is ready or this is the last
		    		// deferred pass. Otherwise wasDefered is set, and no reply is sent for this
		    		// pass; the request is only flagged to defer.
		    		if(request.isLastDefer() || rtpStream.isPublishStreamReady())
		    		{
			            // describe returns the sdp.
			            sdp = rtpStream.describe(session, status);
			
			            if (sdp != null && session.isDebugRTSPSession())
			            	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.concat(101,"") + sdp);
		    		}
		    		else
		    		{
		    			wasDefered=true;
		    		}
	    		}
    		}
    		// On any failing status the session is invalidated and shut down, the connection is
    		// marked closed, and the SDP is dropped so the error reply has no body.
    		if (!status.isGood()){
    			session.setSessionValid(false);
    			session.shutdown(status);
    			response.setIsDidClose(true);
    			sdp=null;
    		}

    		// A deferred request gets no reply here; only its defer flag is set.
    		if (wasDefered)
    			request.setDefer(true);
    		else
    		{
	            RTSPResponseMessage responseMessage = new RTSPResponseMessage();
	            responseMessage.setResponseCode(status.getResponseCode());
	            responseMessage.setResponseMessage(status.getResponseMessage());
	            responseMessage.setCSeq(request.getCSeq());
	            responseMessage.setHeader(Base64.subSequence("",585), "");
	            Date now=new Date();
	            // One timestamp formatted with the system default time zone and locale, written
	            // into two headers.
	            String dateStr = FastDateFormat.getInstance(FileChunk.concat(70,""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(now);
	            responseMessage.setHeader(Base64.subSequence("",3), dateStr);
	            responseMessage.setHeader(FileChunk.concat(101,""), dateStr);
	            responseMessage.setHeader(Base64.subSequence("",154), "");
	
				String contentBase = null;
				  
				// Content-Base is derived only when the request context contains the marker
				// checked here. The trimmed context is cut before its first separator and given
				// the trailing suffix when it lacks it.
				if (requestContext != null && requestContext.indexOf(Base64.subSequence("",5)) >= 0)
				{
					contentBase = requestContext.trim();
					int n = contentBase.indexOf("");
					if (n >= 0)
						contentBase = contentBase.substring(0,n);

					if (!contentBase.endsWith(""))
						contentBase=contentBase+"";
				}
				
				if (contentBase != null)
					responseMessage.setHeader(FileChunk.concat(11,""), contentBase);
	
				if(session!=null)
					responseMessage.setSession(session.getSessionId());
				
		       // SDP goes into the reply body using the platform default charset of
		       // String.getBytes(). A write failure is only logged, and the reply is still sent
		       // without a body.
		       if(sdp!=null){
		        	  try {
				           	byte[] sdpBytes = sdp.getBytes();
							responseMessage.getOutputStream().write(sdpBytes);
						} catch (Exception e) {
						    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.concat(2597,"")+e.toString());
						}
		        }
	
	            response.addMessage(responseMessage);
		        
				// An access-log entry with code 200 is written only for a still-valid session,
				// bracketed by updating and clearing the session's logging values.
				if (session.isSessionValid())
				{
					session.updateLoggingValues();
					String logCategory = FileChunk.concat(-13,"");
					String playbackUsername = "";
		    		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategory, playbackUsername, 200, session.getSessionId());
		    		session.clearLoggingValues();
				}
		    }
    	}
    	catch(Exception e) {
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("",11)+e.toString());
			e.printStackTrace();
    	}
	}
    
    public static void announce(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try {
	        IApplicationInstance appInstance = null;
	        RTPRequestStatus status = new RTPRequestStatus();
	        
			announceRequest:
			{
				if (session != null)
				{
					// The application's announce callback can invalidate the session, which turns
					// into 403 below.
					session.onAnnounce(request, response);
					if( !session.isSessionValid() )
					{
						RTSPStatics.setStatus(status, 403);
						break announceRequest;
					}
				}
				RTPContext rtpContext = request.getVHost().getRTPContext();
				
				// The request body is taken as the SDP and passed to createRTSPStream as stream
				// info with record mode (2).
				String sdp = request.getBodyAsString();
				if(sdp!=null && session.isDebugRTSPSession())
	            	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.concat(135,"") + sdp);
				RTPStream rtpStream = RTSPCore.createRTSPStream(status, session, request, response, 2, sdp, false);
				if (rtpStream == null)
					break announceRequest;
				
				// Without a session the stream is cached in the RTP context, where a later SETUP
				// finds it by URL id through uncacheRTPStream. With a session it is added again,
				// although createRTSPStream already added it.
				if(session==null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					session.addRTSPStream(rtpStream);

				appInstance = rtpStream.getAppInstance();
				if( appInstance == null )
				{
			    	WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.concat(1225,"")+rtpStream.getAppName()+Base64.subSequence("",49));
			    	RTSPStatics.setStatus(status, 403);
			    	session.setSessionValid(false);
				}
				else
				{
					if (session != null)
						session.setAnnounce(true);
					
					// Processes the announced stream; failures arrive through status and trigger
					// the shutdown just after the block.
					rtpStream.announce(status);
					
					if (session.isSessionValid())
					{
						session.updateLoggingValues();
						String logCategory = FileChunk.concat(123,"");
						String playbackUsername = "";
			    		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategory, playbackUsername, 200, session.getSessionId());
			    		session.clearLoggingValues();
					}
				}
			}
			// Same failure handling as DESCRIBE: invalidate, shut down and mark the connection
			// closed before replying.
			if (!status.isGood()){
				session.setSessionValid(false);
				session.shutdown(status);
				response.setIsDidClose(true);
			}

            // Unlike DESCRIBE, ANNOUNCE always replies, carrying whatever code status ended with.
            RTSPResponseMessage responseMessage = new RTSPResponseMessage();
            responseMessage.setResponseCode(status.getResponseCode());
            responseMessage.setResponseMessage(status.getResponseMessage());
            responseMessage.setCSeq(request.getCSeq());
            responseMessage.setHeader(FileChunk.concat(779,""), "");
            if(session!=null)
            	responseMessage.setSession(session.getSessionId());
            response.addMessage(responseMessage);
		} catch (Exception e) {
		    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.concat(5,"")+e.toString());
			e.printStackTrace();
		}
	}

    public static void getParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try {
            RTPRequestStatus status = new RTPRequestStatus();
            
			// Only the callback runs here. If it invalidates the session the method returns
			// without adding any reply, and the 403 set in status is never sent.
			if (session != null)
			{
				session.onGetParameter(request, response);
				if( !session.isSessionValid() )
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

            // No response code is copied from status, so the reply keeps the RTSPResponseMessage
            // default.
            RTSPResponseMessage responseMessage = new RTSPResponseMessage();
            responseMessage.setCSeq(request.getCSeq());
            responseMessage.setHeader(FileChunk.concat(157,""), "");
            if(session!=null)
            	responseMessage.setSession(session.getSessionId());
            response.addMessage(responseMessage);
    		
		} catch (Exception e) {
		    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.concat(19,"")+e.toString());
			e.printStackTrace();
		}
	}

    public static void setParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try {
            RTPRequestStatus status = new RTPRequestStatus();
            
			// Same shape as getParameter: callback only, and no reply at all when the callback
			// invalidates the session.
			if (session != null)
			{
				session.onSetParameter(request, response);
				if( !session.isSessionValid() )
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
        
            RTSPResponseMessage responseMessage = new RTSPResponseMessage();
            responseMessage.setCSeq(request.getCSeq());
            responseMessage.setHeader(Base64.subSequence("",12), "");
            if(session!=null)
            	responseMessage.setSession(session.getSessionId());
            response.addMessage(responseMessage);
		} catch (Exception e) {
		    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.concat(3,"")+e.toString());
			e.printStackTrace();
		}
	}

    public static void options(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try {
            RTPRequestStatus status = new RTPRequestStatus();
			if (session != null)
			{
				// Invalid sessions again get no reply; the valid-path reply sets only CSeq,
				// session and fixed headers.
				session.onOptions(request, response);
				if( !session.isSessionValid() )
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();

			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.subSequence("",165), "");
            if(session!=null)
            	responseMessage.setSession(session.getSessionId());
			responseMessage.setHeader(FileChunk.concat(-42,""), "");
			responseMessage.setHeader(FileChunk.concat(5,""), "");
			response.addMessage(responseMessage);
		} catch (Exception e) {
		    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("",75)+e.toString());
			e.printStackTrace();
		}
	}

    public static void pause(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try {
			request.getTrackId();
	        RTPStream rtpStream = null;
	        RTPRequestStatus status = new RTPRequestStatus();
	        IApplicationInstance appInstance = null;
	        
			pauseRequest:
			{
				if (session != null)
				{
					session.onPause(request, response);
					if( !session.isSessionValid() )
					{
						RTSPStatics.setStatus(status, 403);
						break pauseRequest;
					}
				}
		        // Pausing needs the stream created by an earlier DESCRIBE, ANNOUNCE or SETUP.
		        // Without it only a warning is logged, and the reply still goes out with the
		        // unchanged status.
		        rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String requestContext = request.getHeader(FileChunk.concat(2565,""));
				    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("",713)+requestContext);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					// Pause result and errors come back through status, which becomes the reply
					// code.
					rtpStream.pause(status);
				}
			}
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.subSequence("",6), "");
			responseMessage.setSession(session.getSessionId());
			response.addMessage(responseMessage);
			
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				String logCategory = Base64.subSequence("",17);
				String playbackUsername = "";
	    		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategory, playbackUsername, 200, session.getSessionId());
	    		session.clearLoggingValues();
			}
		} catch (Exception e) {
		    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("",5)+e.toString());
			e.printStackTrace();
		}
	}

    public static void play(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try {
			request.getTrackId();
	        RTPStream rtpStream = null;
	        RTPRequestStatus status = new RTPRequestStatus();
	        IApplicationInstance appInstance = null;
	        String rtpInfo = null;
	        // -1 marks an unset range bound; negative values decide which Range header is sent
	        // below.
	        double rangeStart = -1.0;
	        double rangeStop = -1.0;
	        
			playRequest:
			{
				if (session != null)
				{
					session.onPlay(request, response);
					if( !session.isSessionValid() )
					{
						RTSPStatics.setStatus(status, 403);
						break playRequest;
					}
				}
				rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String requestContext = request.getHeader(FileChunk.concat(14,""));
				    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("",166)+requestContext);
				}
				else
				{
					// When a Range header is present it is decoded into start and stop; a negative
					// stop becomes the stream duration. Example: decoded {10.0, -1.0} on a
					// 120-second file gives start 10.0 and stop 120.0.
					String rangeHeader = request.getHeader(FileChunk.concat(-103,""));
					if (rangeHeader != null)
					{
			        	double[] times = RTPUtils.decodeRangeHeader(rangeHeader);
			        	rangeStart = times[0];
			        	rangeStop = times[1];
			        	if (rangeStop < 0)
			        		rangeStop = rtpStream.getDuration();
					}
				
					// The stream may adjust the requested range, so the reply uses the bounds and
					// RTP-Info from the play result rather than the request's.
					RTPStreamPlayResult playResult = rtpStream.play(status, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					rtpInfo = playResult.getRTPInfo();
			
					// Links the stream to the connection's session info; TEARDOWN undoes this with
					// detachFromWMSSession.
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					
					appInstance = rtpStream.getAppInstance();
				}
			}
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.concat(5,""), "");
			responseMessage.setSession(session.getSessionId());
			if (rtpStream != null)
			{
				// Live streams always get a fixed range header. For others: both bounds
				// non-negative gives start and stop, only start non-negative gives start alone,
				// and a negative start gives no range header. Example: start 5.0 and stop -1.0
				// gives the start-only form.
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(FileChunk.concat(106,""), "");
				}
				else
				{
					if (rangeStart < 0 || rangeStop < 0)
					{
						if (rangeStart >= 0)
							responseMessage.setHeader(FileChunk.concat(100,""), Base64.subSequence("",6) + rangeStart + "");
					}
					else
					{
						responseMessage.setHeader(FileChunk.concat(84,""), FileChunk.concat(-43,"") + rangeStart + "" + rangeStop);
					}
				}
			}
			
			// RTP-Info is added only when the play call produced one.
			if (rtpInfo != null)
				responseMessage.setHeader(Base64.subSequence("",5), rtpInfo);
			
			response.addMessage(responseMessage);
			
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				String logCategory = Base64.subSequence("",6);
				String playbackUsername = "";
	    		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategory, playbackUsername, 200, session.getSessionId());
	    		session.clearLoggingValues();
			}
		} catch (Exception e) {
		    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.concat(-10,"")+e.toString());
			e.printStackTrace();
		}
	}
	  

    public static void record(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try {
			request.getTrackId();
	        RTPStream rtpStream = null;
	        RTPRequestStatus status = new RTPRequestStatus();
	        IApplicationInstance appInstance = null;
	        String rtpInfo = null;
	        double rangeStart = -1.0;
	        double rangeStop = -1.0;
	        
			recordRequest:
			{
				if (session != null)
				{
					session.onRecord(request, response);
					if( !session.isSessionValid() )
					{
						RTSPStatics.setStatus(status, 403);
						break recordRequest;
					}
				}
		        // RECORD mirrors PLAY step for step, calling rtpStream.record instead of play and
		        // logging under its own category.
		        rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String requestContext = request.getHeader(Base64.subSequence("",2583));
				    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.concat(105,"")+requestContext);
				}
				else
				{
					String rangeHeader = request.getHeader(FileChunk.concat(109,""));
					if (rangeHeader != null)
					{
			        	double[] times = RTPUtils.decodeRangeHeader(rangeHeader);
			        	rangeStart = times[0];
			        	rangeStop = times[1];
			        	// As in PLAY, a negative decoded stop is replaced with the stream duration
			        	// before recording.
			        	if (rangeStop < 0)
			        		rangeStop = rtpStream.getDuration();
					}
				
					RTPStreamPlayResult playResult = rtpStream.record(status, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					rtpInfo = playResult.getRTPInfo();
			
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					
					appInstance = rtpStream.getAppInstance();
				}
			}
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.subSequence("",5), "");
			responseMessage.setSession(session.getSessionId());
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(Base64.subSequence("",3), "");
				}
				else
				{
					// The same three-way range header choice as PLAY: both bounds, start only, or
					// none.
					if (rangeStart < 0 || rangeStop < 0)
					{
						if (rangeStart >= 0)
							responseMessage.setHeader(FileChunk.concat(-8,""), Base64.subSequence("",1855) + rangeStart + "");
					}
					else
					{
						responseMessage.setHeader(Base64.subSequence("",5), FileChunk.concat(1475,"") + rangeStart + "" + rangeStop);
					}
				}
			}
			
			if (rtpInfo != null)
				responseMessage.setHeader(Base64.subSequence("",5), rtpInfo);
			
			response.addMessage(responseMessage);
			
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				String logCategory = Base64.subSequence("",42);
				String playbackUsername = "";
	    		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategory, playbackUsername, 200, session.getSessionId());
	    		session.clearLoggingValues();
			}
		} catch (Exception e) {
		    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.concat(130,"")+e.toString());
			e.printStackTrace();
		}
	}

    public static void redirect(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try {
            RTPRequestStatus status = new RTPRequestStatus();
            
			if (session != null)
			{
				// Only the callback runs; invalid sessions get no reply, and valid ones get a
				// reply without a code taken from status.
				session.onRedirect(request, response);
				if( !session.isSessionValid() )
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
	           
            RTSPResponseMessage responseMessage = new RTSPResponseMessage();
            responseMessage.setCSeq(request.getCSeq());
            responseMessage.setHeader(FileChunk.concat(4,""), "");
            if(session!=null)
            	responseMessage.setSession(session.getSessionId());
            response.addMessage(responseMessage);
           
            
		} catch (Exception e) {
		    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.concat(59,"")+e.toString());
			e.printStackTrace();
		}
	}

	// Returns 1 for playback, 2 for record.
	private static int parseStreamMode(String announceStr)
	{
		// Defaults to playback (1) when the header is null or no entry names a mode.
		int streamMode = 1;
		// Check if this is a playback or a record request.
        if (announceStr != null)
        {
        	// The transport header is split into entries and each entry into fields. Each field is
        	// lower-cased, trimmed and stripped of spaces, so a spaced form such as "key = value"
        	// still matches the prefix test.
        	String[] transportFields = announceStr.split(FileChunk.concat(455,""));
			
        	for(int a=0;a<transportFields.length;a++)
        	{
            	String[] fields = transportFields[a].split(Base64.subSequence("",77));
            	for(int b=0;b<fields.length;b++)
            	{
            		String fieldStr=fields[b].toLowerCase().trim();
            		if(fieldStr.length()>0)
            		{
            			fieldStr = fieldStr.replace(" ", "");
    					// Only the text after the separator of a matching field is tested; the
    					// playback token is checked before the record token.
    					if (fieldStr.startsWith(Base64.subSequence("",20)))
    					{
    						int n = fieldStr.indexOf("");
        					if (n >= 0)
        					{
        						fieldStr = fieldStr.substring(n+1);
        						
        						if (fieldStr.contains(FileChunk.concat(74,"")))
        						{
        							streamMode = 1;
        							// break leaves only the inner field loop, so later entries can
        							// still change the mode. Example: a first entry naming record
        							// sets 2, then a second naming playback sets 1, which is
        							// returned.
        							break;
        						}
        						else if (fieldStr.contains(Base64.subSequence("",561)))
        						{
        							streamMode = 2;
        							break;
        						}
        					}
    					}
            		}
            	}
        	}
        }
		return streamMode;
	}

	
    public static void setup(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try {
            RTPRequestStatus status = new RTPRequestStatus();
            RTPStream rtpStream = null;
            String transportStr = null;
           	int streamMode = 1;
           	
			setupRequest:
			{
				if (session != null)
				{
					session.onSetup(request, response);
					if( !session.isSessionValid() )
					{
						RTSPStatics.setStatus(status, 403);
						break setupRequest;
					}
				}
	        
	    		// The session stream is read before the transport check, so a stream from DESCRIBE
	    		// or ANNOUNCE is used as is.
	    		rtpStream = session.getRTSPStream();
				transportStr = request.getHeader(Base64.subSequence("",70));
				// Without a transport header only a warning is logged; no stream or track is set
				// up, and status stays good.
				if (transportStr == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("",-15));
				}
				else
				{
					// Kept on the chosen track through setRTSPSetupURL.
					String setupURL = request.getHeader(FileChunk.concat(1953,""));
					if (rtpStream == null)
					{
						// No stream on the session: a stream cached by a session-less ANNOUNCE is
						// looked up by URL id, parsed in the extended form.
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request,true);
						String urlId=rtpUrl.getUrlId();
			
						RTPContext rtpContext = request.getVHost().getRTPContext();
						rtpStream = rtpContext.uncacheRTPStream(urlId);
						if (rtpStream == null)
						{
							// This is not an ANNOUNCE and we didn't create the stream in DESCRIBE.
							// We know if we're recording or playing by looking at the transportStr.
							streamMode = parseStreamMode(transportStr);
							
							// With nothing cached, SETUP creates the stream itself in the mode
							// parsed from the transport header.
							rtpStream = RTSPCore.createRTSPStream(status, session, request, response, streamMode, null, true);
							if (rtpStream != null)
							{
								// Playback locks the repeater and describes, discarding the SDP;
								// record announces. Both set the session flag, so a track id is
								// read from the request below.
								switch (streamMode)
								{
								case 1: // playback
									lockRepeaterStream(rtpStream);
									
									session.setDescribe(true);
									rtpStream.describe(session, status);
									break;
								case 2: // record
									session.setAnnounce(true);
									rtpStream.announce(status);
									break;
								}
							}
						}
						// A stream taken from the context cache is attached to the session here.
						if (rtpStream != null)
							session.addRTSPStream(rtpStream);
					}
					
					if (rtpStream == null)
					{
						String requestContext = request.getHeader(FileChunk.concat(4,""));
					    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.concat(82,"")+requestContext);
					}
					else
					{
						String trackId = null;
						// A track id is read only after a DESCRIBE or ANNOUNCE; otherwise trackId
						// stays null and the MPEG-TS branch is taken.
						if (session.isAnnounceOrDescribe())
							trackId = request.getTrackId();
						
						// Without a trackId the stream is set up as MPEG-TS and its stream track is used.
						boolean checkOpenSegment = false;
						RTPTrack rtpTrack = null;
						// MPEG-TS output uses the stream's single stream track and marks this
						// SETUP to start playback right after.
						if (trackId == null)
						{
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
							
							checkOpenSegment = true;
						}
						else if (trackId.equals(rtpStream.getStreamName()))
						{
							rtpTrack = rtpStream.getStreamTrack(); 
							if (rtpTrack == null && !rtpStream.isMPEGTSOut())
							{
								// No stream track, switch to MPEG-TS.
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								rtpTrack = rtpStream.getStreamTrack(); 
							}
						}
						else
						{
							// Exact track id lookup first, then the looser sloppyGetTrack match.
							rtpTrack = rtpStream.getTrack(trackId);
							if (rtpTrack == null)
								rtpTrack = rtpStream.sloppyGetTrack(trackId);
						}
						
						// Last fallback: the track under a fixed default id.
						if (rtpTrack == null)
							rtpTrack = rtpStream.getTrack(FileChunk.concat(3,""));
						
						if (rtpTrack == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("",69)+trackId);
						}
						else
						{
							// Covers a stream that came without createStream having run.
							if (!rtpStream.streamExists())
							{
								// No DESCRIBE or ANNOUNCE created the stream, so create it now.
								rtpStream.createStream(status);
							}
							
							// Ports from any earlier SETUP of this track are cleared before the
							// new transport is applied.
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(setupURL);
							rtpTrack.setup(status, transportStr);
		
							// On success the transport string is replaced by the track's version,
							// which the reply echoes; on failure the client's string is kept.
							if (status.isGood())
								transportStr = rtpTrack.getTransportStr(transportStr);
							
							// Mode 1 starts the track playing; any other mode starts it recording.
							if (rtpStream.getMode() == 1)
								rtpTrack.play(status,false);
							else
								rtpTrack.record(status,false);
							
							// Only MPEG-TS output starts the whole stream here and attaches it to
							// the connection's session info.
							if (checkOpenSegment)
							{
								// MPEG-TS output starts playing right after setup.
								rtpStream.play(status);
								rtpStream.attachToWMSSession(request.getWMSSessionInfo());
							}
						}
					}
				}
			}
			// A failed SETUP shuts the session down and marks the connection closed before the
			// error reply is built.
			if (!status.isGood()){
				session.setSessionValid(false);
				session.shutdown(status);
				response.setIsDidClose(true);
			}
		
            RTSPResponseMessage responseMessage = new RTSPResponseMessage();
            responseMessage.setResponseCode(status.getResponseCode());
            responseMessage.setResponseMessage(status.getResponseMessage());
            responseMessage.setCSeq(request.getCSeq());
            responseMessage.setHeader(Base64.subSequence("",112), "");
            responseMessage.setSession(session.getSessionId());

            // Transport and date headers are added only on success, so an error reply carries
            // neither.
            if (status.isGood())
            {
		        Date now=new Date();
		        responseMessage.setHeader(Base64.subSequence("",82), transportStr);
		        String dateStr = FastDateFormat.getInstance(Base64.subSequence("",80),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(now);
			    responseMessage.setHeader(FileChunk.concat(-60,""), dateStr);
			    responseMessage.setHeader(Base64.subSequence("",131), dateStr);
            }

            response.addMessage(responseMessage);
		} catch (Exception e) {
		    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("",93)+e.toString());
			e.printStackTrace();
		}
	}

    public static void teardown(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try {
			// Unlike the other handlers, the callback result is not checked; teardown proceeds
			// whatever the session's validity.
			if (session != null)
				session.onTeardown(request, response);
	        RTPRequestStatus status = new RTPRequestStatus();
	        
	        RTPStream rtpStream = session.getRTSPStream();
	        // Detaching undoes the attachToWMSSession made by PLAY, RECORD or MPEG-TS SETUP.
	        if (rtpStream != null)
	        	rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
			
			if (session != null)
				session.shutdown(status);
			
			// The connection is marked closed in every case, and the reply carries whatever status
			// shutdown left.
			response.setIsDidClose(true);
	           
            RTSPResponseMessage responseMessage = new RTSPResponseMessage();
            responseMessage.setResponseCode(status.getResponseCode());
            responseMessage.setResponseMessage(status.getResponseMessage());
            responseMessage.setCSeq(request.getCSeq());
            responseMessage.setHeader(FileChunk.concat(255,""), "");
            if(session!=null)
            	responseMessage.setSession(session.getSessionId());
            response.addMessage(responseMessage);
           
            
		} catch (Exception e) {
		    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("",6)+e.toString());
			e.printStackTrace();
		}
	}

}
