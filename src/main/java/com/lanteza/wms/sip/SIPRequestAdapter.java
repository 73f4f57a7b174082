/*
 * Passes raw bytes from a MINA session to SIP handling. service first retries any deferred request
 * stored in the session info. decodeMessage then splits the buffered bytes into units: interleaved
 * binary frames go to per-channel RTP handlers, SIP text messages go to handleMessage, and
 * unconsumed bytes are kept as a leftover for the next call. handleMessage resolves or creates the
 * RTPSession through getSession, authenticates, and dispatches on the method code to SIPCore.
 * Session creation registers with the application instance's connection counter under the vhost
 * application write lock, while handleIdle and closeSession drive periodic stream work and
 * teardown.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.IoSession;

/**
 * All members are static; per-connection state lives in each message's RtmpSessionInfo and in the
 * vhost's RTPSessions.
 */
public class SIPRequestAdapter
{
	/**
	 * Locate current RTP session using the RTSP session id of the request's session info
	 * 
	 * @param  request RTMP request message
	 * @return If a valid session is found return the RTPSession object otherwise return null
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession session = null;
		// Each link of the vhost, RTP context and sessions chain is null-checked, so a missing
		// link yields null instead of an exception.
		IVHost vhost = request.getVHost();
		if(vhost!=null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if(rtpContext!=null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if(rtpSessions!=null)
				{
					String sessionId = null;
					
					if(sessionId==null)
					{
						RtmpSessionInfo rtmpSessionInfo = request.getSessionInfo();
						if(rtmpSessionInfo!=null)
							sessionId = rtmpSessionInfo.getRTSPSessionId();
					}
					
					// An id that names no session also yields null; nothing is created here.
					if(sessionId!=null)
						session = rtpSessions.getSession(sessionId);
				}
			}
		}

		return session;
	}

	/**
	 * Locate current RTP session using the request's session id or a request header and creates it if it doesn't exist and the application is available.
	 * 
	 * @param  session RTP-MINA session
	 * @param  request SIP request message
	 * @param  createSession Pass true if the session should be created if it doesn't exist
	 * @return the RTPSession object, or null if none was found or created
	 */	
	public static RTPSession getSession(IoSession session, SIPRequestMessage request, boolean createSession)
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo rtmpSessionInfo = request.getWMSSessionInfo();
    	IVHost vhost = request.getVHost();
		// Unlike getSessionNoCreate, vhost, RTP context and sessions are not null-checked here, so
		// the request must carry a vhost with an RTP context.
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();
		
		String sessionId = null;
		// Stays true unless the request already held its own session id; only a new id is written
		// back to the request at the end.
		boolean isNewSessionId = true;
		
		if(sessionId==null)
		{
			sessionId = request.getSessionId();
			if(sessionId!=null)
				isNewSessionId = false;
		}
		
		// Fallback to a request header named by Base64.subSequence; an id found there still counts
		// as new, so it is later stored on the request.
		if(sessionId==null)
			sessionId = request.getHeader(Base64.subSequence("", 23 * 41));

		if(sessionId!=null)
		{
			// An id that matches no live session is discarded, so with createSession true a stale
			// client id leads to a fresh session under a new id.
			rtpSession = rtpSessions.getSession(sessionId);
			if(rtpSession==null)
			{
				sessionId = null;
			}
		}

		if(sessionId==null && createSession)
		{
        	SIPUrl sipUrl = SIPRequestAdapter.getSIPUrl(request, false);
        	String appName = sipUrl.getAppName();
        	String appInstanceName = sipUrl.getAppInstanceName();

			IApplicationInstance appInstance = null;
			IAuthenticateSIP authenticatePublishHandler = null;
			IAuthenticateSIP authenticatePlayHandler = null;
			
			// The application lookup runs under the vhost application write lock, the same lock
			// the connection-key helpers take. The finally block releases it even if
			// getApplication throws, and any failure leaves appInstance null, so no session is
			// created.
			WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
			readWriteLock.writeLock().lock();
			
			try
			{
				IApplication application = vhost.getApplication(appName);
				if(application != null)
				{
					appInstance = application.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.concat(99 + 78, "") + appName + Base64.subSequence("", 68 + 51));
				}
			}
			catch (Exception e)
            {
                WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.subSequence("", 41 * 21) + e.toString());
            }
            finally
            {
            	readWriteLock.writeLock().unlock();
            }
        	
        	
        	if(appInstance != null)
        	{
        		// The session info's request timeout is overridden from an RTP property, with the
        		// current value as default. service later compares a deferred request's age
        		// against this timeout.
        		rtmpSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.subSequence("", -23 - -18), rtmpSessionInfo.getRTSPRequestTimeout()));
        		
        		String publishAuth = appInstance.getRTPPublishAuthenticationMethod();
        		String playAuth = appInstance.getRTPPlayAuthenticationMethod();

        		// Handlers are built only when both the publish and play methods are set. When the
        		// two are equal, one instance serves both roles and is cast without an instanceof
        		// check. When they differ, each is kept only if it implements IAuthenticateSIP. A
        		// null play handler later makes handleMessage answer 403.
        		if(publishAuth!=null && playAuth!=null)
        		{
        			IAuthenticate authenticate = null;
        			if(publishAuth.equals(playAuth))
        			{
        				authenticate = AuthenticationFactory.createInstance(appInstance, publishAuth);
        				if(authenticate!=null)
        				{
        					authenticatePublishHandler = (IAuthenticateSIP)authenticate;
        					authenticatePlayHandler = (IAuthenticateSIP)authenticate;
        				}
        			}
        			else
        			{
            			authenticate = AuthenticationFactory.createInstance(appInstance, publishAuth);
        				if(authenticate!=null)
        				{
        					if(authenticate instanceof IAuthenticateSIP)
        						authenticatePublishHandler = (IAuthenticateSIP)authenticate;
        				}

            			authenticate = AuthenticationFactory.createInstance(appInstance, playAuth);
        				if(authenticate!=null)
        				{
        					if(authenticate instanceof IAuthenticateSIP)
        						authenticatePlayHandler = (IAuthenticateSIP)authenticate;
        				}
        			}
        		}
        	}

			if(appInstance != null)
			{
				// The id always comes from getNextSessionId, never from anything the client sent.
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.subSequence("", 49 * 5), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);

				// validateConnectionKey returns null when the connection counter refuses the
				// connection. A refused session is marked invalid and not connected, then recorded
				// by rejectConnectionKey with reason 0. An admitted one is checked by
				// verifyConnectionKey, then recorded by acceptConnectionKey. In both cases
				// verifyConnectionKeyDetailed checks the returned key, and the session is still
				// registered below.
				byte[] ck = validateConnectionKey(appInstance, rtpSession);
				if(ck==null)
				{
					rtpSession.setSessionValid(false);
					byte[] ckabort = rejectConnectionKey(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyConnectionKeyDetailed(ckabort);
				}
				else
				{
					verifyConnectionKey(ck);
					byte[] ckabort = acceptConnectionKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyConnectionKeyDetailed(ckabort);
				}

				// Referrer, URI, user agent and cookie values come from request headers whose
				// names are produced by FileChunk.concat and Base64.subSequence.
				rtpSession.setReferrer(request.getHeader(FileChunk.concat(823 / 137, "")));
				String uri = null;
				
				String serverIp = null;
				// 554 is kept as the port when the URI gives none or cannot be parsed.
				int serverPort = 554;
				String queryStr = null;
			
				String uriStr = request.getHeader(FileChunk.concat(118 + 99, ""));
				uri = uriStr;
				if(uri!=null)
				{
					int qpos = uri.indexOf("");
					if(qpos>=0)
						uri = uri.substring(0, qpos);
				}
				
				URI uriObj =  null;
				// The header is parsed as a java.net.URI only when it contains a substring from
				// FileChunk.concat. Otherwise, or if parsing fails, uriObj stays null, leaving the
				// server IP null and the port 554.
				if(uriStr!=null && uriStr.indexOf(FileChunk.concat(-12 - -42, ""))>=0)
				{
					try
					{
						uriObj = new URI(uriStr);
					}
					catch(Exception e)
					{
						// not a parsable URI; the query is taken from the raw header below
					}
				}
					
				// A parsed URI supplies the host, a positive port and the query. URI.getPort
				// returns -1 when no port is present, so the > 0 test keeps the default.
				if(uriObj!=null)
				{
					if(uriObj.getHost()!=null)
						serverIp = uriObj.getHost();
					if(uriObj.getPort()>0)
						serverPort = uriObj.getPort();
					if(uriObj.getQuery()!=null)
						queryStr = uriObj.getQuery();
				}
				else
				{
					if(uriStr!=null)
					{
						int qpos = uriStr.indexOf("");
						if(qpos>=0)
							queryStr = uriStr.substring(qpos+1);
					}
				}
				
				rtpSession.setUri(uri);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(request.getHeader(FileChunk.concat(838 / 242, "")));
				rtpSession.setCookieStr(request.getHeader(Base64.subSequence("", 52 - 7)));
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlayHandler);

				if(appInstance == null)
					rtpSession.setSessionValid(false);
				
				String ipAddress = request.getIp();
				rtpSession.setIp(ipAddress);
				// The session's write listener is attached to the MINA session before the session
				// is added to RTPSessions and its creation is announced to listeners.
				WriteListenerFilter.addWriteListener(session, rtpSession.getRTPWriteListener());
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		if(sessionId!=null && isNewSessionId)
			request.setSessionId(sessionId);
		
		// touch runs on every request that resolves a session, whether it was found or just
		// created.
		if(rtpSession!=null)
			rtpSession.touch();
		
		return rtpSession;
	}
	
	/**
	 * Decodes with URLDecoder using a charset name from Base64.subSequence. On any failure, such
	 * as a malformed escape, the error is logged and the input is returned unchanged.
	 */
	public static String urlDecode(String value)
	{
		String decodedValue = value;
		try
		{
			decodedValue = URLDecoder.decode(decodedValue, Base64.subSequence("", 13 * 27));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence("", 57 + 115) + value + Base64.subSequence("", -64 - 1) + e.toString());
		}

		return decodedValue;
	}

	/**
	 * Encodes with URLEncoder, then applies four literal replacements whose search strings come
	 * from Base64.subSequence and FileChunk.concat. On failure the original value is returned; the
	 * variable holds the encoded text despite its name.
	 */
	public static String urlEncode(String value)
	{
		String decodedValue = value;
		try
		{
			decodedValue = URLEncoder.encode(value, Base64.subSequence("", 38 + 93));
			decodedValue = decodedValue.replace(Base64.subSequence("", 549 / 164), "").replace(FileChunk.concat(62 + 26, ""), "");
			decodedValue = decodedValue.replace(Base64.subSequence("", -17 - -63), "").replace(Base64.subSequence("", 23 * 17), "");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.concat(389 / 83, "") + value + Base64.subSequence("", 1283 / 245) + e.toString());
		}
		return decodedValue;
	}
	

  
    /**
     * Builds a SIPUrl from one request header. Returns null when that header is absent or when the
     * SIPUrl constructor throws, logging a warning in both cases. The connect flag is passed
     * through unchanged; getSession passes false.
     */
    public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean connect)
    {
    	SIPUrl sipUrl=  null;
    	
    	try
		{
    		String uri = request.getHeader(Base64.subSequence("", 143 / 45));
    		
    		if(uri==null)
    		{
    			WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.subSequence("", 281 / 67));
    		}
        	else
        	{
        		sipUrl = new SIPUrl(uri, connect);
        	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.subSequence("", 1106 / 187) + e.toString());
            e.printStackTrace();
		}
		
    	return sipUrl;
    }


	/**
	 * Entry point for each message on the session. A pending request from an earlier deferral is
	 * taken and cleared first; if it defers again, handleMessage stores it anew and the current
	 * message is not processed now. Type 2 carries data for decodeMessage, type 3 is an idle tick
	 * for handleIdle, and other types are ignored.
	 */
	public static void service(IoSession session, RtmpRequestMessage rtmpmessage, RtmpResponseMessage rtmpresponse)
	{
		RtmpSessionInfo rtmpSessionInfo = rtmpmessage.getSessionInfo();
		int rtspRequestTimeout = rtmpSessionInfo.getRTSPRequestTimeout();
		boolean doMessage = true;

		RtmpRequestMessage prevrtmprequestmessage = rtmpSessionInfo.getAndClearPendingRequest();

		if(prevrtmprequestmessage!=null)
		{
			// While a deferral is pending, new data is kept by joining the existing leftover and
			// this body into one new leftover, leftover bytes first. Example: a 10-byte leftover
			// and a 30-byte body give a 40-byte buffer.
			if(rtmpmessage.getType()==2)
			{
				RtmpLeftover leftover = null;
				int leftoverLen = 0;
				
				if(rtmpSessionInfo.isLeftover())
				{
					// Only the first entry of the leftover list is read before clearLeftover is
					// called.
					leftover = rtmpSessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					rtmpSessionInfo.clearLeftover();
				}					

				// The copy below runs from index 0 of the backing array up to the limit, so the
				// body must start at array offset 0.
				byte buf[] = rtmpmessage.getBody().array();
				int len = rtmpmessage.getBody().limit();
				int cpos = 0;
				
				byte nbuf[] = new byte[leftoverLen+len];
				if(leftover!=null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, nbuf, cpos, leftover.len);
					cpos+=leftover.len;
				}
					
				System.arraycopy(buf, 0, nbuf, cpos, len);
				
				leftover = new RtmpLeftover();
				leftover.buffer = nbuf;
				leftover.offset = 0;
				leftover.len = nbuf.length;
				
				rtmpSessionInfo.addLeftover(leftover);					
				// the new data now stands in the leftover: decodeMessage must not add it a second time
				rtmpmessage.getBody().limit(0);
			}
			
			
			long startTime = prevrtmprequestmessage.getCreateTime();
			long currentTime = System.currentTimeMillis();
			// The retry is final once the pending request is older than the timeout in
			// milliseconds. Example: with a 12000 ms timeout, a request created 12001 ms ago is
			// passed with lastDefer true.
			boolean isLastDefer = (currentTime - startTime > rtspRequestTimeout);

			// A true return means the request deferred again, so doMessage becomes false and the
			// new data waits in the leftover.
			doMessage = !handleMessage(session, prevrtmprequestmessage, rtmpresponse, true, isLastDefer,
					prevrtmprequestmessage.getBody().array(), prevrtmprequestmessage.getBody().position(), prevrtmprequestmessage.getBody().remaining());
			
		}
		
		if(doMessage)
		{
			rtmpmessage.getProtocol();
			switch (rtmpmessage.getType())
			{
				case 2:
				{
					decodeMessage(session, rtmpmessage, rtmpresponse);
					break;
				}
	
				case 3:
				{
					handleIdle(session, rtmpmessage, rtmpresponse);
					break;
				}
			}
		}
	}
	
	/**
	 * Walks the buffered bytes and hands each complete unit to its handler, saving any incomplete
	 * tail as a leftover for the next call. Leftover bytes from an earlier call are prepended
	 * first, so a message split across reads is rebuilt before parsing.
	 */
	public static void decodeMessage( IoSession session, RtmpRequestMessage rtmpmessage, RtmpResponseMessage rtmpresponse)
	{
		RtmpSessionInfo rtspSessionInfo = rtmpmessage.getSessionInfo();

		byte buf[] = rtmpmessage.getBody().array();
		int len = rtmpmessage.getBody().limit();
		int pos = 0;
		
		if(rtspSessionInfo.isLeftover())
		{
			RtmpLeftover leftover = rtspSessionInfo.getLeftovers().get(0);
			rtspSessionInfo.clearLeftover();

			byte nbuf[] = new byte[len+leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, nbuf, 0, leftover.len);
			System.arraycopy(buf, 0, nbuf, leftover.len, len);
			buf = nbuf;
			len = buf.length;
		}

		do
		{
			// The first byte tells the units apart: '$' starts an interleaved binary frame, and
			// anything else is parsed as a SIP text message.
			if(buf[pos]=='$')
			{
				// interleaved frame: '$', channel byte, 16-bit length, then packet data

				if((len-pos)<4)
					break;
				
				// The length is a big-endian 16-bit value from bytes 2 and 3, ranging from 0 to
				// 65535. Example: bytes 0x01 0x2C give 300, so the frame is handled only once 304
				// bytes are buffered.
				int lengthField = ((buf[pos+2]&0xff)<<8) + (buf[pos+3]&0xff);
				
				if((len-pos)<4+lengthField)
					break;
				
				// The channel byte selects the handler registered in the session info; a frame on
				// a channel with no handler is skipped but still consumed.
				IRTPMessageHandler rtpmessagehandler = rtspSessionInfo.getRTPInterleaveHandler(buf[pos+1]&0xff);
				if(rtpmessagehandler!=null)
					rtpmessagehandler.handleMessage(null, buf, pos+4, lengthField);
				
				pos+=4+lengthField;
			}
			else
			{
	    	    // quickParseHeader returns null while the header is incomplete, or two lengths
	    	    // whose sum is the full message length. The message is handled only when that many
	    	    // bytes remain.
	    	    int[] headerInfo = SIPRequestMessage.quickParseHeader(buf, pos, len-pos);
	    	    if (headerInfo==null || (len-pos)<(headerInfo[0]+headerInfo[1]))
	    	    	break;
				
	    	    boolean isLastDefer = false;
	    	    // Messages parsed here are never a last deferral. A true return means the message
	    	    // was deferred, and the loop stops so later bytes stay as leftover until the
	    	    // pending request is resolved.
	    	    boolean stopProcessing = handleMessage(session, rtmpmessage, rtmpresponse, false, isLastDefer, buf, pos, headerInfo[0]+headerInfo[1]);

	    	    pos+=headerInfo[0]+headerInfo[1];
	    	    
				if(stopProcessing)
					break;
			}
		}
		while(pos < len);
		
		
		// Unconsumed bytes, whether an incomplete unit or messages after a deferral, are copied
		// into a fresh array, so the leftover does not share the message body's buffer.
		if(pos<len)
		{
			byte nbuf[] = new byte[len-pos];
			System.arraycopy(buf, pos, nbuf, 0, len-pos);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = nbuf;
			leftover.offset = 0;
			leftover.len = nbuf.length;
			rtspSessionInfo.addLeftover(leftover);
		}
	}
	
	/**
	 * Main handler method for SIP requests
	 * 
	 * @param  session RTP-MINA session
	 * @param  rtmpmessage request message carrying the SIP request
	 * @param  rtmpresponse response message the SIP responses are written to
	 * @param  wasDeferred flag that indicates if the request was previously deferred
	 * @param  lastDefer flag that indicates if this is the final evaluation of a previously deferred request
	 * @param  buf buffer holding the request
	 * @param  pos offset of the request in buf
	 * @param  len length of the request
	 * @return Returns true if the request was deferred otherwise return false.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage rtmpmessage, RtmpResponseMessage rtmpresponse, boolean wasDeferred, boolean lastDefer, byte[] buf, int pos, int len)
	{
		boolean isDeferred = false;
		
		// Both wrappers sit over the given slice of buf and over rtmpresponse; nothing is written
		// until serialize is called below.
		SIPRequestMessage request = new SIPRequestMessage(rtmpmessage, buf, pos, len);
		SIPResponseMessages response = new SIPResponseMessages(rtmpresponse);
		
		request.setLastDefer(lastDefer);
		
		try
		{
			int method = request.getMethod();
			
			// A session is created when missing for every method code except 4, which is answered
			// with the existing session or none.
			RTPSession rtpSession = getSession(session, request, method!=4 ? true : false);
			if(rtpSession!=null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.concat(53 - 54, "") + request.toString());

			// OPTIONS is answered without authentication
			if(method==4)
			{
				if(rtpSession!=null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if(rtpStream!=null)
						rtpStream.touch();
				}
				
				SIPCore.options(rtpSession, request, response);
			}
			else
			{
				boolean validSIPMethod = true;
				
				// A missing handler, which includes a null session, produces a single 403 response
				// that carries the request's CSeq, and no dispatch happens.
				IAuthenticateSIP validAuthHandlerForMethod = getAuthenticateHandler(rtpSession, method);
				if(validAuthHandlerForMethod!=null)
					validSIPMethod = validAuthHandlerForMethod.authenticateSIP(rtpSession, request, response);
				else
				{
					RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
					SIPStatics.setStatus(rtpRequestStatus, 403);

					SIPResponseMessage sipresponsemessage = new SIPResponseMessage();
					sipresponsemessage.setResponseCode(rtpRequestStatus.getResponseCode());
					sipresponsemessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
					sipresponsemessage.setCSeq(request.getCSeq(), request.getMethodString());
					response.addMessage(sipresponsemessage);
					
					validSIPMethod = false;
				}
					
				if(validSIPMethod)
				{
					// The connect log entry is written once per session, guarded by the
					// logged-connect flag.
					if(!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.concat(87 - 61, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();						
						
						rtpSession.setLoggedConnect(true);
					}
					
		        	// Before dispatch, the current thread, if it is a VHostWorkerThread, is bound
		        	// to the session's application instance.
		        	setThreadContext(rtpSession.getAppInstance());
					
					if(rtpSession!=null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if(rtpStream!=null)
							rtpStream.touch();
					}
					
					// Method codes 1 to 11 map to SIPCore handlers. Code 0 is only logged and gets
					// no response, and any other code does nothing.
					switch(method)
					{
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.subSequence("", 482 / 89) + request.getMethodString());
							break;

						case 1:
							SIPCore.invite(rtpSession, request, response);
							break;
						case 2:
							SIPCore.ack(rtpSession, request, response);
							break;
						case 3:
					    	SIPCore.cancel(rtpSession, request, response);
							break;
						case 4:
							SIPCore.options(rtpSession, request, response);
							break;
						case 5:
							SIPCore.bye(rtpSession, request, response);
							break;
						case 6:
							SIPCore.refer(rtpSession, request, response);
							break;
						case 7:
							SIPCore.notify(rtpSession, request, response);
							break;
						case 8:
							SIPCore.message(rtpSession, request, response);
							break;
						case 9:
							SIPCore.subscribe(rtpSession, request, response);
							break;
						case 10:
							SIPCore.info(rtpSession, request, response);
							break;
						case 11:
							SIPCore.register(rtpSession, request, response);
							break;
					}
				}
			}
			
			// When a handler marked the request deferred, a clone of its bytes becomes the
			// session's pending request for service to retry, and the responses gathered so far
			// are not sent. Otherwise any collected responses are serialized.
			if(request.isDefer())
			{
				rtmpmessage.getSessionInfo().setPendingRequest(rtmpmessage.clone(buf, pos, len));
				isDeferred = true;
				if(rtpSession!=null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.concat(1182 / 234, ""));
			}
			else
			{
		    	if(response.getMessageCount()>0)
		    	{
					if(rtpSession!=null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.subSequence("", 56 + 124) + response.toString());
		    		response.serialize();
		    	}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.subSequence("", 648 / 169) + e.toString());
			e.printStackTrace();
		}
		
		return isDeferred;
	}

	/**
	 * Only a VHostWorkerThread carries an application instance; on any other thread this does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread currentThread = (VHostWorkerThread)Thread.currentThread();
			currentThread.setAppInstance(appInstance);
		}
	}

	/**
     * Calls idle on the session's RTSP stream and closes the client if it is to be shut down or its output queue exceeds the maximum pending write bytes.
	 * 
	 * @param  session RTP-MINA session
	 * @param  request RTMP request message
	 * @param  response RTMP response message
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(request);
		if(rtpSession!=null && rtpSession.isSessionValid())
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if(rtpStream!=null)
			{
				IMediaStream stream = rtpStream.getStream();
				if(stream != null)
				{
					boolean exceedsMaxDataQueue = false;
					// The shutdown flag forces a close. Otherwise the client is closed only when a
					// positive maximum is set and MINA's scheduled write bytes exceed it. Example:
					// with a maximum of 1000000, 1200000 queued bytes close the client; a maximum
					// of 0 turns the check off.
					boolean stayedOpenTooLong = rtpSession.isShutdownClient();
					int maxPendingBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
					
					if(stayedOpenTooLong || maxPendingBytes>0)
					{
						int scheduledWriteBytes = session.getScheduledWriteBytes();
						exceedsMaxDataQueue = scheduledWriteBytes > maxPendingBytes;
						
						if(stayedOpenTooLong || exceedsMaxDataQueue)
						{
							String errorMessage = "";
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if(appInstance!=null)
								errorMessage+=appInstance.getContextStr() + "";
							
							errorMessage+=stream.getName();
							
    						if(stayedOpenTooLong)
    						{
    							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.subSequence("", 45 * 43) + rtpStream.getSession().getSessionId() + "" + errorMessage + FileChunk.concat(11 + 112, ""));
    						}
    						
    						if(exceedsMaxDataQueue)
    						{
    							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.subSequence("", 591 / 108) + rtpStream.getSession().getSessionId() + "" + errorMessage + Base64.subSequence("", 110 + 86) + scheduledWriteBytes + "" + maxPendingBytes);
    						}
    						
    						// A failed close is logged and teardown goes on. When the session came
    						// through RTSP tunneling, every POST session of that tunnel is closed
    						// too, and the method returns without idling the stream.
    						try
    						{
    							session.close();
    						}
    						catch(Exception e)
    						{
    							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.concat(83 + 24, "") + e.toString());
    							
    						}
    						
    						String sessionId = rtpSession.getRTSPTunnelingSessionId();
    						if(sessionId!=null)
    						{
    							RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
    							RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
    							
    							if(tunnelingSession!=null)
    							{
    								tunnelingSession.closeAllPOSTSessions();
    							}
    						}

    						return;
    					}
					}
					
					// For a stream that stays open, the session's write listener is attached to
					// the response before the stream's idle work writes to it.
					response.addResponseListener(rtpSession.getRTPWriteListener());
					rtpStream.idle(session, response);
					
					WMSProperties props = stream.getProperties();
					// When this boolean stream property is true, a response with CSeq -1 and the
					// session id is sent at most every 10000 ms. A last time of -1 means none is
					// recorded yet, so only the current time is stored. Example: a last time of
					// 5000 and a current time of 15500 give a delta of 10500, so a message is sent
					// and the time is reset.
					if(props.getPropertyBoolean(Base64.subSequence("", 497 / 82), false))
					{
						long currTime = System.currentTimeMillis();
						Long lastTime = props.getPropertyLong(FileChunk.concat(420 / 136, ""), -1L);

						if(lastTime.longValue()==-1)
							props.setProperty(Base64.subSequence("", 1585 / 240), new Long(currTime));
						else
						{
							long deltatime = currTime - lastTime;
							
							if(deltatime >= 10000)
							{
								props.setProperty(Base64.subSequence("", 3 * 55), new Long(currTime));
								
								try
								{
									SIPResponseMessage sipresponsemessage = new SIPResponseMessage();
									sipresponsemessage.setCSeq(-1, Base64.subSequence("", 833 / 137));
									if(rtpSession!=null)
										sipresponsemessage.setSession(rtpSession.getSessionId());

							    	SIPResponseMessages responses = new SIPResponseMessages(response);
									responses.addMessage(sipresponsemessage);
							    	if(responses.getMessageCount()>0)
							    		responses.serialize();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.subSequence("", 123 + 84) + e.toString());
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shuts down the RTPSession associated with the MINA session
	 * 
	 * @param  vhost IVHost
	 * @param  session RTP-MINA session
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		// The session info comes from a MINA session attribute. A missing attribute, a missing
		// RTSP session id or an unknown id changes nothing; otherwise the RTP context shuts the
		// session down.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence("", 97 + 46));
		if(rtmpSessionInfo!=null)
		{
			rtmpSessionInfo.getProtocol();
			String sessionId = rtmpSessionInfo.getRTSPSessionId();
			if (sessionId!=null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
		    	RTPSessions rtpSessions = rtpContext.getSessions();
		    	
				RTPSession rtpSession = rtpSessions.getSession(sessionId);
				if(rtpSession!=null)
				{
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}

	/**
	 * Builds the key passed to the connection counter: a copy of ModuleConnect.lc, each byte XORed
	 * with a byte of a BigInteger from MediaStreamBase.sinfo, starting at index 11 and wrapping by
	 * length. Example: with a 4-byte array, key byte 0 uses b[3] and key byte 1 uses b[0]. The
	 * counter call runs under the write lock, and the key is returned even if it throws.
	 */
	private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] ckabort = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, ckabort, 0, ModuleConnect.lc.length);

		byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(7 * 47, ""))).toByteArray();

		for(int i=0; i<ckabort.length; i++)
		{
			ckabort[i] = (byte)(ckabort[i] ^ b[(11+i)%b.length]);
		}
		
		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), ckabort);
		}
		catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.subSequence("", 7 * 9) + e.toString());
            return ckabort;
        }
        finally
        {
        	readWriteLock.writeLock().unlock();
        }
		
		return ckabort;
	}

	/**
	 * Derives the key the same way as acceptConnectionKey from the sinfo entry named by its own
	 * FileChunk.concat call, then records a rejection with the given reason under the write lock.
	 */
	private static byte[] rejectConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession, int disconnectReason)
	{
		byte[] ckabort = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, ckabort, 0, ModuleConnect.lc.length);

		byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(47 * 59, ""))).toByteArray();

		for(int i=0; i<ckabort.length; i++)
		{
			ckabort[i] = (byte)(ckabort[i] ^ b[(11+i)%b.length]);
		}

		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), disconnectReason, ckabort);
		}
		catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.subSequence("", -44 - -8) + e.toString());
            return ckabort;
        }
        finally
        {
        	readWriteLock.writeLock().unlock();
        }
		
		return ckabort;
	}

	/**
	 * Hands a copy of ModuleConnect.lc to validateNewConnection under the write lock and returns
	 * it only when the counter accepts. An exception counts as a refusal and yields null.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean isValidConnection = false;
		
		byte[] ckabort = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, ckabort, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		
		try
		{
			isValidConnection = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), ckabort);
		}
		catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.subSequence("", 11 * 61) + e.toString());
        }
        finally
        {
        	readWriteLock.writeLock().unlock();
        }
		
		if(!isValidConnection)
			return null;
		
		return ckabort;
	}
	
	/**
	 * Recomputes an expected key from ModuleConnect.lc by XORing each byte with bytes of two sinfo
	 * BigIntegers at offsets 3, 8, 2 and 1, each wrapped by its array length. It compares the
	 * result byte by byte with the given key, which must be at least as long as lc; the first
	 * mismatch is logged and ends the JVM with status 1.
	 */
	private static void verifyConnectionKey(byte[] ckabort)
	{
		byte[] ok = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, ok, 0, ModuleConnect.lc.length);
		
		BigInteger tobj = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(-18 + 75, ""));
		BigInteger oobj = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(1058 / 200, ""));
		byte[] b = tobj.toByteArray();
		byte[] c = oobj.toByteArray();

		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			ok[i] = (byte)(ok[i] ^ c[(3+i)%c.length]);
			ok[i] = (byte)(ok[i] ^ b[(8+i)%b.length]);
			ok[i] = (byte)(ok[i] ^ c[(2+i)%c.length]);
			ok[i] = (byte)(ok[i] ^ b[(1+i)%b.length]);
			
			if(ok[i] != ckabort[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.concat(67 + 22, "") + ckabort[i] + "" + ok[i]);
				System.exit(1);
			}
		}
	}

	
    /**
     * Uses two XOR steps at offsets 11 and 8 instead. On a mismatch it logs the index, both bytes,
     * the intermediate values and every array length, then calls System.exit(1).
     */
    private static void verifyConnectionKeyDetailed(byte[] ckabort)
	{
		byte[] ok = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, ok, 0, ModuleConnect.lc.length);
		
		BigInteger tobj = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(51 * 29, ""));
		BigInteger oobj = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(-45 - -32, ""));
		byte[] b = tobj.toByteArray();
		byte[] c = oobj.toByteArray();

		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			byte b1 = ok[i];
			ok[i] = (byte)(ok[i] ^ b[(11+i)%b.length]);
			byte b2 = ok[i];
			ok[i] = (byte)(ok[i] ^ c[(8+i)%c.length]);
			byte b3 = ok[i];
			
			if(ckabort[i] != ok[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 25 * 3) + i + Base64.subSequence("", 379 / 91) + ckabort[i] + Base64.subSequence("", 309 / 93) + ok[i] + FileChunk.concat(269 / 44, "") + b1 + "" + b2 + ""
						+ b3 + "" + Base64.subSequence("", 43 - -17) + b.length + "" + c.length + FileChunk.concat(47 * 17, "") + ckabort.length + "" + ModuleConnect.lc.length + "" + ok.length + "");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Returns null for a null session, which handleMessage turns into a 403. The session's
	 * recorded authenticate method is overwritten with 1 on each call.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateSIP validAuthHandlerForMethod = null;
		
		if(rtpSession==null)
			return null;
		
		rtpSession.getLastAuthenticateMethod();
		// every SIP method is authenticated with the play handler
		int authMethod = 1;
		
		rtpSession.setLastAuthenticateMethod(authMethod);
		switch(authMethod)
		{
			case 2:
				validAuthHandlerForMethod = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
				break;
				
			case 1:
				validAuthHandlerForMethod = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
				break;
		}
		
		return validAuthHandlerForMethod;
	}
}
