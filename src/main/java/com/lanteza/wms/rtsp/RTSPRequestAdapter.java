/*
 * Turns the bytes that arrive on an RTSP connection into handled requests, and keeps the RTP
 * session state for each connection. service is the entry point. It replays a deferred request
 * first, then routes send events to the tunnelling handlers or to decodeMessage, and idle events
 * to handleIdle or handleTunnelingIdle. decodeMessage splits the buffer into interleaved binary
 * frames and text requests and passes each request to handleMessage. handleMessage finds or
 * creates the RTPSession through getSession, picks an authentication handler and calls the
 * matching RTSPCore method. Partial data waits as a leftover on the RtmpSessionInfo between calls,
 * and a deferred request waits there as the pending request.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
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
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Has no fields and only static methods; all per-connection state is kept in RtmpSessionInfo,
 * RTPSession and the vhost's RTPContext.
 */
public class RTSPRequestAdapter
{
    /**
     * Finds the RTP session already bound to the connection and never creates one. It returns null
     * when the vhost, its RTP context, its session table or the connection's RTSP session id is
     * missing, or when no session has that id. handleIdle uses it so that an idle tick cannot
     * create a session.
     */
    public static RTPSession getSessionNoCreate(RtmpRequestMessage message)
    {
        RTPSession session = null;
        IVHost vhost = message.getVHost();
        if (vhost != null)
        {
            RTPContext rtpContext = vhost.getRTPContext();
            if (rtpContext != null)
            {
                RTPSessions sessions = rtpContext.getSessions();
                if (sessions != null)
                {
                    String rtspSessionId = null;
                    if (rtspSessionId == null)
                    {
                        // The id comes only from the connection's session info and never from
                        // request headers, unlike in getSession.
                        RtmpSessionInfo sessionInfo = message.getSessionInfo();
                        if (sessionInfo != null)
                            rtspSessionId = sessionInfo.getRTSPSessionId();
                    }

                    // get existing session
                    if (rtspSessionId != null)
                        session = sessions.getSession(rtspSessionId);
                }
            }
        }
        return session;
    }
    
    /**
     * Finds the RTP session for a request. When create is true and nothing matches, it builds a
     * new session bound to the application instance named in the request URL. newStream goes to
     * getRTPUrl to allow a stream name in the URL; handleMessage passes create false only for
     * OPTIONS and newStream true only for SETUP. A found or new session is touched before it is
     * returned, and null comes back when nothing matched and no session was made.
     */
    public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage message, boolean create, boolean newStream)
    {
        // session
        RTPSession session = null;
        
        RtmpSessionInfo wmsSession = message.getWMSSessionInfo();
        
        // vHost
        IVHost vhost = message.getVHost();
        
        // rtp-sessions
        RTPSessions sessions = vhost.getRTPContext().getSessions();
        
        String rtspSessionId = null;
        
        // Stays true unless the message already carried an id, so that an id found some other way,
        // or a newly created one, is written back onto the message at the end.
        boolean setSessionId = true;
        
        if (rtspSessionId == null)
        {
            rtspSessionId = message.getSessionId();
            if (rtspSessionId != null)
                setSessionId = false;
        }
        
        // When the message has no id of its own, a value read from a request header is tried next.
        if (rtspSessionId == null)
            rtspSessionId = message.getHeader(FileChunk.concat(29 - 37, ""));
        
        // get existing session
        if (rtspSessionId != null)
        {
            // An id that names no live session is cleared here, so the creation branch below can
            // still run when create is true.
            session = sessions.getSession(rtspSessionId);
            if (session == null)
                rtspSessionId = null;
        }
        
        // create a new session
        if (rtspSessionId == null && create)
        {
            // The parsed request URL supplies the application and instance names; getRTPUrl
            // returns null when the URL header is missing or cannot be parsed.
            RTPUrl u = getRTPUrl(message, newStream);
            
            // get app name
            String appName = u.getAppName();
            
            // get app instance id
            String appInstanceId = u.getAppInstanceName();
            
            IApplicationInstance appInstance = null;
            
            IAuthenticateRTSP publishAuthHandler = null;
            IAuthenticateRTSP playAuthHandler = null;

            // The vhost's application lock is held for writing around the lookup and released in
            // finally, so an exception from getApplication or getAppInstance still frees it. A
            // failure is logged and leaves appInstance null, which skips session creation.
            WMSReadWriteLock applicationLock = vhost.getApplicationLock();
            applicationLock.writeLock().lock();
        	
            // find app instance
	    	try
	        {
	            IApplication application = vhost.getApplication(appName);
	            if (application != null)
	            	appInstance = application.getAppInstance(appInstanceId);
	            else
	            	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.concat(930 / 147, "")+appName+FileChunk.concat(43 * 59, ""));
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence("", 443 / 127)+e.toString());
	        }
	        finally
	        {
	            applicationLock.writeLock().unlock();            
	        }
    	
            // check for app instance
            if (appInstance != null)
            {
                // The instance's RTP properties may override the connection's request timeout. The
                // current value is passed as the default, so a missing property leaves it
                // unchanged. service later uses this timeout to decide whether a replayed deferred
                // request has expired.
                wmsSession.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.concat(374 / 77, ""), wmsSession.getRTSPRequestTimeout()));
      
                String publishAuthHandlerId = appInstance.getRTPPublishAuthenticationMethod();
                String playAuthHandlerId = appInstance.getRTPPlayAuthenticationMethod();
        
                // check for authentication handler
                if (publishAuthHandlerId != null && playAuthHandlerId != null)
                {
                    IAuthenticate authHandlerInstance = null;
                    
                    // check for authentication handler
                    if (publishAuthHandlerId.equals(playAuthHandlerId))
                    {
                        // When the two ids are equal, one handler object serves both publish and
                        // play, so any state it keeps is shared between the two directions.
                        authHandlerInstance = AuthenticationFactory.createInstance(appInstance, publishAuthHandlerId);
                        // single authentication handler object
                        if (authHandlerInstance != null)
                        {
                            publishAuthHandler = (IAuthenticateRTSP)authHandlerInstance;
                            playAuthHandler = (IAuthenticateRTSP)authHandlerInstance;
                        }
                    }
                    else
                    {
                        // different authentications handler objects
                        authHandlerInstance = AuthenticationFactory.createInstance(appInstance, publishAuthHandlerId);
                        // When the ids differ, two handlers are created, and each is kept only if
                        // it implements IAuthenticateRTSP. A direction whose handler does not
                        // implement it is left with null, which handleMessage refuses.
                        if (authHandlerInstance != null)
                        {
                            if (authHandlerInstance instanceof IAuthenticateRTSP)
                                publishAuthHandler = (IAuthenticateRTSP)authHandlerInstance;
                        }
                        
                        authHandlerInstance = AuthenticationFactory.createInstance(appInstance, playAuthHandlerId);
                        if (authHandlerInstance != null)
                        {
                            if (authHandlerInstance instanceof IAuthenticateRTSP)
                                playAuthHandler = (IAuthenticateRTSP)authHandlerInstance;
                        }
                    }
                }
            }

            if (appInstance != null)
            {
                // create a new rtsp session
                rtspSessionId = sessions.getNextSessionId();
                // The new id comes from the session table. The session is bound to the instance,
                // the socket and the connection's tunnelling id before any key or header work is
                // done.
                session = new RTPSession(rtspSessionId);
                session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.concat(433 / 99, ""), session.isDebugRTSPSession()));

                session.setRTSPTunnelingSessionId(wmsSession.getRTSPTunnelingSessionId());
                session.setAppInstance(appInstance);
                session.setIoSession((BaseIoSession)ioSession);
        
                // validateConnectionKey hands a copy of the shared key bytes to the instance's
                // connection counter; a null result means the counter refused the connection.
                byte[] cb = validateConnectionKey(appInstance, session);
                // if connection invalid
                if (cb == null)
                {
                    // move session to invalid state
                    session.setSessionValid(false);
                    
                    // shutdown and tell remote client why
                    cb = rejectConnectionKey(appInstance, session, 0);
                    
                    // set not connected
                    session.setConnected(false);
                    
                    // verify and report the shutdown key
                    reportKeyMismatch(cb);
                }
                else
                {
                    // On the accepted path, verifyKeyBytes checks the returned copy,
                    // acceptConnectionKey registers the connection, and reportKeyMismatch checks
                    // the masked bytes; either check ends the process on a mismatch. On the
                    // refused path the session is marked invalid and not connected after
                    // rejectConnectionKey, and it is still added to the table below, where
                    // handleIdle skips it.
                    verifyKeyBytes(cb);

                    // add connection to allow list
                    cb = acceptConnectionKey(appInstance, session);
                    
                    // set connected
                    session.setConnected(true);
                    
                    reportKeyMismatch(cb);
                }
                        
                // The referrer, user agent and cookie are read from request headers and stored on
                // the session as they are.
                String referrer = message.getHeader(FileChunk.concat(1149 / 173, ""));
                session.setReferrer(referrer);
                
                // parse uri
                String uri = message.getHeader(FileChunk.concat(22 - 50, ""));
                
                URI uriObj = null;
                
                String uriStr = uri;
                if (uriStr != null)
                {
                    int queryPos = uriStr.indexOf("");
	                if (queryPos >= 0)
	                	uriStr = uriStr.substring(0, queryPos);
                }
                
                String ip = null;
                // 554 is the standard RTSP port. It is kept when the URI names no port, because
                // getPort returns -1 in that case.
                int port = 554;
                String queryStr = null;
                
                // try to parse the url
                if (uri != null && uri.indexOf(FileChunk.concat(-38 - 43, "")) >= 0)
                {
                	try
                	{
	                	// A parse failure is swallowed: uriObj stays null and the fallback below
	                	// takes the query straight from the raw string.
	                	uriObj = new URI(uri);
                	}
                	catch(Exception ignore) {}
                }
                
                // use the url object
                if (uriObj != null)
                {
                    // Host, port and query replace the defaults only when the parsed URI supplies
                    // them, so a URI without an authority leaves ip null and port 554.
                    if (uriObj.getHost() != null)
                        ip = uriObj.getHost();
                    if (uriObj.getPort() > 0)
                        port = uriObj.getPort();
                    if (uriObj.getQuery() != null)
                        queryStr = uriObj.getQuery();
                }
                // use the string
                else if (uri != null)
                {
                    int queryPos = uri.indexOf("");
	                if (queryPos >= 0)
	                	queryStr = uri.substring(queryPos+1);
                }
                
                session.setUri(uriStr);
                session.setServerIp(ip);
                session.setServerPort(port);
                session.setQueryStr(queryStr);
                String userAgentStr = message.getHeader(FileChunk.concat(43 * 17, ""));
                session.setUserAgent(userAgentStr);
                String cookieStr = message.getHeader(Base64.subSequence("", 4 - 45));
                session.setCookieStr(cookieStr);
        
                session.setAuthenticatePublishHandler(publishAuthHandler);
                session.setAuthenticatePlayHandler(playAuthHandler);
        
                if (appInstance == null)
                    session.setSessionValid(false);
            
                session.setIp(message.getIp());
                
                // The write listener is registered on the socket before the session is added to
                // the table and announced, so it is already in place once other code can find the
                // session by id.
                WriteListenerFilter.addWriteListener(ioSession, session.getRTPWriteListener());
                
                sessions.addSession(session);
                sessions.notifySessionCreate(appInstance, session);
            }
		}
        
        // The id is written onto the message only when it did not come from the message, which
        // also covers a newly created session.
        if (rtspSessionId != null && setSessionId)
            message.setSessionId(rtspSessionId);
        
        // touch runs for every session returned, whether it was found or newly created.
        if (session != null)
        	session.touch();
        
        return session;
    }

    /**
     * Decodes a percent-encoded name with URLDecoder and prints the input and the result to
     * standard output. On failure the error is logged and the input is returned unchanged.
     */
    public static String urlDecode(String fileName)
    {
        String newName = fileName;
        try
        {
            newName = URLDecoder.decode(newName, FileChunk.concat(40 - 29, ""));
            System.out.println(Base64.subSequence("", 82 + 124) + fileName + "" + newName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.concat(45 * 19, "") + fileName + Base64.subSequence("", 376 / 83) + e.toString());
        }
        return newName;
    }

    /**
     * Encodes a name with URLEncoder, then applies four string replacements to the result. On
     * failure the error is logged and the original name is returned unchanged.
     */
    public static String urlEncode(String fileName)
    {
        String newName = fileName;
        try
        {
            newName = URLEncoder.encode(fileName, Base64.subSequence("", 35 - 45));
            newName = newName.replace(Base64.subSequence("", 23 * 3), "").replace(Base64.subSequence("", 860 / 186), "");
            newName = newName.replace(Base64.subSequence("", 47 * 47), "").replace(FileChunk.concat(36 - -10, ""), "");
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.concat(80 - 70, "") + fileName + FileChunk.concat(55 + 74, "") + e.toString());
        }

        return newName;
    }


    /**
     * Builds an RTPUrl from a request header; allowStreamName is passed to the RTPUrl constructor.
     * A missing header is logged as a warning, and a constructor exception is logged with its
     * stack trace. Both cases return null, so callers have to check the result.
     */
    public static RTPUrl getRTPUrl(RTSPRequestMessage message, boolean allowStreamName)
    {
        RTPUrl u = null;
        try
        {
        	String requestUrl = message.getHeader(FileChunk.concat(49 * 55, ""));
        	if (requestUrl == null)
        	{
                WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence("", 70 - 29));
        	}
        	else
        	{
        		u = new RTPUrl(requestUrl, allowStreamName);
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 43 * 33) + e.toString());
            e.printStackTrace();
        }
        
        return u;
    }    

    //
    // Dispatches an incoming message; a pending deferred request is replayed first.
    //
	public static void service(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		// Set to false when the replayed deferred request defers again; the new message is then
		// not processed in this call.
		boolean serviceMessage = true;
        RtmpSessionInfo wmsSession = message.getSessionInfo();
        int rtspRequestTimeout = wmsSession.getRTSPRequestTimeout();
        
        // The pending request is removed as it is read, so it is replayed at most once per call;
        // handleMessage stores it again if it still has to wait.
        RtmpRequestMessage defered = wmsSession.getAndClearPendingRequest();
		if (defered != null)
		{
			// For a message of type 2, the new bytes are appended to any leftover instead of being
			// parsed now, so that the deferred request is handled first. For example, a 30-byte
			// leftover plus a 100-byte body becomes one 130-byte leftover.
			if (message.getType() == 2)
			{
				// get a leftover
	            RtmpLeftover leftover = null;
	            int leftoverLen = 0;
	            if (wmsSession.isLeftover())
	            {
	                // Only the first leftover is taken. clearLeftover runs before addLeftover
	                // below, so the merged buffer takes its place.
	                leftover = wmsSession.getLeftovers().get(0);
	                leftoverLen = leftover.len;
	                wmsSession.clearLeftover();
	            }
            
	            byte[] newBuffer = message.getBody().array();
	            int newBufferLen = message.getBody().limit();
	            
	            byte[] compositeBuffer = new byte[leftoverLen + newBufferLen];
	            
	            int offset = 0;
	            if (leftover != null)
	            {
	                System.arraycopy(leftover.buffer, leftover.offset, compositeBuffer, offset, leftover.len);
	                offset += leftover.len;
	            }
				
	            System.arraycopy(newBuffer, 0, compositeBuffer, offset, newBufferLen);

	            leftover = new RtmpLeftover();
	            leftover.buffer = compositeBuffer;
	            leftover.offset = 0;
	            leftover.len = compositeBuffer.length;
	            wmsSession.addLeftover(leftover);
	            // the new data now stands in the leftover: decodeMessage must not add it a second time
	            message.getBody().limit(0);
			}
			
			boolean defered2 = false;
			// The replay passes true for fromDefered and marks the request as expired when it is
			// older than the request timeout. For example, with a 3000 ms timeout, a request
			// created 5000 ms ago gives true and one created 2000 ms ago gives false. The body
			// position and the remaining count of the stored clone select exactly its request
			// bytes.
			defered2 = handleMessage(ioSession, defered, response, true, (System.currentTimeMillis() - defered.getCreateTime()) > rtspRequestTimeout, defered.getBody().array(), defered.getBody().position(), defered.getBody().remaining());
			if (defered2)
				serviceMessage = false;
		}
		

		if (serviceMessage)
		{
	        int protocol = message.getProtocol();
	        
	        // Send events go to the tunnelling GET or POST handler when the connection uses that
	        // protocol, and to decodeMessage otherwise; idle events are split the same way. All
	        // other message types are ignored.
	        switch (message.getType())
	        {
	            case RtmpRequestMessage.REQTYPE_SEND:
	            	if (protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET)
	            		handleTunellingGET(ioSession, message, response);
	            	else if (protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST)
	            		handleTunellingPOST(ioSession, message, response);
	            	else
	            		decodeMessage(ioSession, message, response);
	                break;
	            
	            case RtmpRequestMessage.REQTYPE_IDLE:
	            	if (protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST)
	            		handleTunnelingIdle(ioSession, message, response);
	            	else
	            		handleIdle(ioSession, message, response);
	                break;
	            
	            default:
	                break;
	        }
		}
	}
    
    /**
     * Parses as many complete units as the buffer holds, with any leftover from earlier calls
     * placed in front. A unit that starts with '$' is an interleaved binary frame: a 4-byte header
     * (marker, channel, 16-bit big-endian length) followed by the payload, which goes to the
     * handler registered for that channel. Any other unit is a text request; quickParseHeader
     * measures it and handleMessage handles it. Bytes that do not yet form a complete unit, or
     * that follow a deferred request, are saved as the new leftover.
     */
    public static void decodeMessage(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
    {
        RtmpSessionInfo chunkInfo = message.getSessionInfo();
        
        // get a leftover
        byte[] newBuffer = message.getBody().array();
        int newBufferLen = message.getBody().limit();
        
        // The leftover goes first in the combined buffer because it holds the earlier bytes of the
        // stream.
        if (chunkInfo.isLeftover())
        {
            RtmpLeftover leftover = chunkInfo.getLeftovers().get(0);
            chunkInfo.clearLeftover();
            
            byte[] compositeBuffer = new byte[newBufferLen + leftover.len];
            System.arraycopy(leftover.buffer, leftover.offset, compositeBuffer, 0, leftover.len);
            System.arraycopy(newBuffer, 0, compositeBuffer, leftover.len, newBufferLen);
            newBuffer = compositeBuffer;
            newBufferLen = compositeBuffer.length;
        }

        int offset = 0;
        while (true)
        {
            // A unit counts as binary only when its first byte is '$'; anything else goes to the
            // text header parser.
            if (newBuffer[offset] == '$')
            {
                if (newBufferLen - offset < 4)
                {
                    // leftover
                    break;
                }
                
                int binHeaderLen = 4;
                // Example: the bytes 24 01 00 10 give channel 1 and binLen 0x0010 = 16, so the
                // frame needs 20 bytes. With only 12 bytes left, the loop stops and those 12 bytes
                // become the leftover.
                int binLen = ((newBuffer[offset+2] & 0xff)<<8) + (newBuffer[offset+3] & 0xff);
                
                if (newBufferLen - offset < binLen + binHeaderLen)
                {
                    // leftover
                    break;
                }
                
                // handle a binary payload
                int interleavedId = newBuffer[offset+1] & 0xff;
                
                IRTPMessageHandler handler = chunkInfo.getRTPInterleaveHandler(interleavedId);
                // A frame on a channel with no registered handler is skipped without error, and
                // offset still moves past it.
                if (handler != null)
                    handler.handleMessage(null, newBuffer, offset + binHeaderLen, binLen);
                
                offset += binLen + binHeaderLen;
            }
            else
            {
                // A null result stops parsing and keeps the rest as leftover. Otherwise ret[0]
                // plus ret[1] is taken as the full length of the request.
                int[] ret = RTSPRequestMessage.quickParseHeader(newBuffer, offset, newBufferLen - offset);
                if (ret == null)
                {
                    break;
                }
                else if (newBufferLen - offset < ret[0]+ret[1])
                {
                    // leftover
                    break;
                }
                else
                {
                    // got at least headers
                    boolean defered = handleMessage(ioSession, message, response, false, false, newBuffer, offset, ret[0]+ret[1]);
                    // Offset moves past the request even when it is deferred, because
                    // handleMessage has already cloned its bytes as the pending request. Only the
                    // bytes after it are kept as leftover.
                    offset += ret[0]+ret[1];
                    
                    if (defered)
                    {
                        // leftover
                        break;
                    }
                }
            }
            
            // The loop ends once every byte is consumed, so the next pass never reads
            // newBuffer[offset] past the end.
            if (offset >= newBufferLen)
            {
                //done
                break;
            }
        }
        
        // The remaining bytes are copied into a new buffer starting at offset 0, so the leftover
        // does not keep the larger combined array alive.
        if (offset < newBufferLen)
        {
            byte[] leftoverBuffer = new byte[newBufferLen - offset];
            System.arraycopy(newBuffer, offset, leftoverBuffer, 0, newBufferLen - offset);
            

            RtmpLeftover leftover = new RtmpLeftover();
            leftover.buffer = leftoverBuffer;
            leftover.offset = 0;
            leftover.len = leftoverBuffer.length;
            chunkInfo.addLeftover(leftover);
        }
    }

    // Picks the play (1) or publish (2) authentication handler for the request method.
    private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession session, int method)
    {
        IAuthenticateRTSP handler = null;
        
        if (session == null)
            return null;

        // The choice is remembered per session. DESCRIBE and PLAY set 1 (play), and ANNOUNCE and
        // RECORD set 2 (publish). SETUP keeps the previous choice and falls back to play only when
        // nothing was chosen yet. Example: ANNOUNCE then SETUP authenticates the SETUP with the
        // publish handler, while a SETUP sent first uses the play handler. Other methods keep the
        // stored value, and a stored 0 yields no handler.
        int lastAuthMethod = session.getLastAuthenticateMethod();

        switch (method)
        {
            case 1: // describe
                lastAuthMethod = 1;
                break;
            case 6: // play
                lastAuthMethod = 1;
                break;
            case 9: // setup
                if (lastAuthMethod == 0)
                    lastAuthMethod = 1;
                break;
                
            case 2: // announce
                lastAuthMethod = 2;
                break;
            case 7: // record
                lastAuthMethod = 2;
                break;
                
            case 0: // unknown
                // An unknown method is only logged, and the stored choice stays as it was.
                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence("", 711 / 158) + method);
                break;
                
            default:
                break;
        }
        
        // save the last method
        session.setLastAuthenticateMethod(lastAuthMethod);

        switch (lastAuthMethod)
        {
            case 1:
                handler = session.getAuthenticatePlayHandler();
                break;
            case 2:
                handler = session.getAuthenticatePublishHandler();
                break;
        }
        
        return handler;
    }

    // Parses and handles one RTSP request; returns true if the request was deferred.
    public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response, boolean fromDefered, boolean wasDefered, byte[] buf, int offset, int len)
    {
        boolean wasDefer = false;
        // The request wraps only buf from offset for len bytes. The response list collects the
        // replies so they are sent together, or not at all when the request is deferred.
        RTSPRequestMessage request = new RTSPRequestMessage(message, buf, offset, len);
        RTSPResponseMessages responses = new RTSPResponseMessages(response);
        request.setLastDefer(wasDefered);
        try
        {
            int method = request.getMethod();
            // OPTIONS (4) never creates a session, and SETUP (9) is the only method that allows a
            // stream name in the URL when a session is created.
            RTPSession session = getSession(ioSession, request, method != 4, method == 9);
            if (session != null && session.isDebugRTSPSession())
            	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.concat(1 + 90, "")+request.toString());
            
            boolean allowed = true;
        	IAuthenticateRTSP authenticate = null;
        	
            // handle options and get-parameter calls without authenticate
            if (method == 4 || method == 3)
            {
            	// OPTIONS and GET_PARAMETER skip authentication and only refresh the stream's
            	// activity time; here the session may be null, and RTSPCore.options still runs.
            	if (session != null)
	            {
	                RTPStream rtpStream = session.getRTSPStream();
	                if (rtpStream != null)
	                    rtpStream.touch();
	            }
            	RTSPCore.options(session, request, responses);
            }
            else
            {
                // call the authenticate handler
                authenticate = selectAuthenticateHandler(session, method);
                // When the chosen direction has no handler, the request is refused with a 403 that
                // carries the request's CSeq, and nothing is dispatched.
                if (authenticate != null)
            	{
                	allowed = authenticate.authenticateRTSP(session, request, responses);
            	}
                else
            	{
		    		RTPRequestStatus status = new RTPRequestStatus();
		            RTSPStatics.setStatus(status, 403);
		            RTSPResponseMessage responseMessage = new RTSPResponseMessage();
		            responseMessage.setResponseCode(status.getResponseCode());
		            responseMessage.setResponseMessage(status.getResponseMessage());
		            responseMessage.setCSeq(request.getCSeq());
		            responses.addMessage(responseMessage);
		            allowed = false;
            	}
                
                // Only allowed requests reach RTSPCore. When the handler returns false, whatever
                // it added to responses is what gets sent.
                if (allowed)
                {
                	// log connect once
        			if (!session.isLoggedConnect())
        			{
        				// The connect entry is written once per session. The logging values are
        				// set only around that call, and the flag stops a second entry on later
        				// requests.
        				session.updateLoggingValues();
        				WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.subSequence("", 228 / 33), "", 200, session.getSessionId());
        				session.clearLoggingValues();
        				session.setLoggedConnect(true);
        			}
        			
        			// Stores the instance on the current thread, when it is a VHostWorkerThread,
        			// before the RTSPCore call runs.
        			setThreadContext(session.getAppInstance());
	
	                if (session != null)
	                {
	                    RTPStream rtpStream = session.getRTSPStream();
	                    if (rtpStream != null)
	                        rtpStream.touch();
	                }
            	
	                // Each method code maps to one RTSPCore call that fills responses; code 0 is
	                // logged with the raw method text.
	                switch (method)
	                {
	                    case 1: // describe
	                        RTSPCore.describe(session, request, responses);
	                        break;
	                    case 2: // announce
	                        RTSPCore.announce(session, request, responses);
	                        break;
	                    case 3: // get parameter
	                        RTSPCore.getParameter(session, request, responses);
	                        break;
	                    case 4: // options
	                        RTSPCore.options(session, request, responses);
	                        break;
	                    case 5: // pause
	                        RTSPCore.pause(session, request, responses);
	                        break;
	                    case 6: // play
	                        RTSPCore.play(session, request, responses);
	                        break;
	                    case 7: // record
	                        RTSPCore.record(session, request, responses);
	                        break;
	                    case 8: // redirect
	                        RTSPCore.redirect(session, request, responses);
	                        break;
	                    case 9:
	                    	// setup
	                        RTSPCore.setup(session, request, responses);
	                        break;
	                    case 10: // set parameter
	                        RTSPCore.setParameter(session, request, responses);
	                        break;
	                    case 11:
	                    	// teardown
	                        RTSPCore.teardown(session, request, responses);
	                        break;
	                    case 0: // unknown
	                        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence("", 57 * 33) + request.getMethodString());
	                        break;
	                }
                }
            }
            
            // either defer the request or send the responses
            if (request.isDefer())
            {
            	// A deferred request is cloned from its exact bytes and stored as the pending
            	// request for service to replay. Its replies are not sent.
            	wasDefer = true;
                message.getSessionInfo().setPendingRequest(message.clone(buf, offset, len));
                if (session != null && session.isDebugRTSPSession())
                	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.subSequence("", 18 - -54));
            }
            else if (responses.getMessageCount() > 0)
            {
                if (session != null && session.isDebugRTSPSession()) 
                	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.concat(49 * 61, "")+responses.toString());
                // Replies are written only when the request was not deferred and at least one
                // reply was added, so a request that produced none sends nothing.
                responses.serialize();
            }
        }
        catch (Exception e)
        {
        	// Any exception is logged with its stack trace and reported as not deferred, so
        	// decodeMessage moves on to the next unit.
        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence("", 704 / 107) + e.toString());
        	e.printStackTrace();
        }
        
        return wasDefer;
    }
    
    /**
     * Only a VHostWorkerThread holds an application instance; on any other thread the call does
     * nothing.
     */
    public static void setThreadContext(IApplicationInstance appInstance)
    {
        if (Thread.currentThread() instanceof VHostWorkerThread)
        	((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
    }
    
    /**
     * Runs on each idle event for a plain RTSP connection whose session is valid and has a stream.
     * It first closes the socket when the client is flagged for shutdown or too many bytes wait to
     * be written. Otherwise it lets the stream do its idle work and, when the property read into
     * _udpKeepAliveFlag is set, sends a bare response at intervals of at least 10 seconds.
     */
    public static void handleIdle(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
    {
        RTPSession session = getSessionNoCreate(message);
        if (session != null && session.isSessionValid())
        {
            RTPStream rtspStream = session.getRTSPStream();
            if (rtspStream != null)
            {
                IMediaStream stream = rtspStream.getStream();
                if (stream != null)
                {
                	boolean forceCloseFlag = session.isShutdownClient();
                	
                    int maxPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
                    // A maximum of 0 or less turns off the pending-bytes check, but the shutdown
                    // flag still closes the connection. Example: with a maximum of 1000000,
                    // 1200000 scheduled bytes close the connection and 800000 do not.
                    if (forceCloseFlag || maxPendingWriteBytes > 0)
                    {
                        int pendingWriteBytes = ioSession.getScheduledWriteBytes();
                        if (forceCloseFlag || pendingWriteBytes > maxPendingWriteBytes)
                        {
                        	// The key is the instance context string followed by the stream name,
                        	// and it is used only in the warnings.
                        	String streamKey = "";
                        	IApplicationInstance appInstance = rtspStream.getAppInstance();
                        	if (appInstance != null)
                        		streamKey += appInstance.getContextStr()+"";
                        	streamKey += stream.getName();

                        	if (forceCloseFlag)
                        		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence("", 95 + 84)+rtspStream.getSession().getSessionId()+""+streamKey+FileChunk.concat(49 * 61, ""));
                        	if (pendingWriteBytes > maxPendingWriteBytes)
                        		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence("", 21 + 71)+rtspStream.getSession().getSessionId()+""+streamKey+FileChunk.concat(46 - 38, "")+pendingWriteBytes+""+maxPendingWriteBytes);
                            try
                            {
	                            // should issue close and remove transport handlers
                                ioSession.close();
                            }
                            catch (Exception e)
                            {
                            	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.concat(464 / 138, "")+e.toString());
                            }
                            
                            // For a tunnelled session, every POST connection of the tunnel is
                            // closed as well, so none outlives this socket.
                            String rtspTunnelingSessionId = session.getRTSPTunnelingSessionId();
                            if (rtspTunnelingSessionId != null)
                            {
                                RTPContext rtpContext = session.getVHost().getRTPContext();
                                RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
                                if (rtspTunnelingSession != null)
                                    rtspTunnelingSession.closeAllPOSTSessions();
                            }
                            
                            // Returns before the idle work and the keep-alive, because the socket
                            // has been told to close.
                            return;
                        }
                    }
                    
                    // The session's write listener is added to the response before the stream
                    // writes its idle output.
                    response.addResponseListener(session.getRTPWriteListener());
                    rtspStream.idle(ioSession, response);
                    
                    WMSProperties streamProps = stream.getProperties();
                    boolean _udpKeepAliveFlag = streamProps.getPropertyBoolean(FileChunk.concat(51 + 63, ""), false);
                    if (_udpKeepAliveFlag)
                    {
	                    long now = System.currentTimeMillis();
	                    Long lastTime = streamProps.getPropertyLong(Base64.subSequence("", 1588 / 238), -1L);
	                    // When the stored time is -1, only the current time is stored. Otherwise a
	                    // keep-alive is sent once at least 10000 ms have passed since the stored
	                    // time, and the current time is stored again. For example, a stored 0 with
	                    // now at 10500 sends one.
	                    if (lastTime.longValue() == -1L)
	                    {
	                        streamProps.setProperty(FileChunk.concat(57 * 23, ""), new Long(now));                    
	                    }
	                    else if  ((now - lastTime) >= 10000L)
	                    {
	                        streamProps.setProperty(FileChunk.concat(18 + 115, ""), new Long(now));
	                        try
	                        {
	                            RTSPResponseMessage r = new RTSPResponseMessage();
	                            // CSeq -1 is used because this reply answers no client request; it
	                            // carries the session id when there is a session.
	                            r.setCSeq(-1);
	                            if (session != null)
	                            	r.setSession(session.getSessionId());
	                            
	                            RTSPResponseMessages responses = new RTSPResponseMessages(response);
	                            
	                            responses.addMessage(r);
	                            
	                            if (responses.getMessageCount() > 0)
	                            	responses.serialize();
	                        }
	                        catch (Exception e)
	                        {
	                        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.concat(53 * 15, "")+e.toString());
	                        	e.printStackTrace();
	                        }
	                    }
                    }
                }
            }
        }
    }

    /**
     * Ends the server-side state of a closing socket. A tunnelled connection is handed to its
     * tunnel according to its GET or POST role. A plain connection that has an RTSP session id has
     * its RTP session shut down through the RTP context. Nothing happens when the socket carries
     * no session info.
     */
    public static void closeSession(IVHost vhost, IoSession ioSession)
    {
        RtmpSessionInfo wmsSession = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.concat(1 - 22, ""));
        if (wmsSession != null)
        {
            int protocol = wmsSession.getProtocol();
            if (protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET)
            {
                closeTunellingGET(vhost, ioSession);
            }
            else if (protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST)
            {
                closeTunellingPOST(vhost, ioSession);
            }
            else
            {
                String rtspSessionId = wmsSession.getRTSPSessionId();
                if (rtspSessionId != null)
                {
                    RTPContext rtpContext = vhost.getRTPContext();
                    RTPSession session = rtpContext.getSessions().getSession(rtspSessionId);
                    if (session != null)
                        rtpContext.shutdownRTPSession(session);
                }
            }
        }
    }

    /**
     * Builds the key for an accepted connection: a copy of ModuleConnect.lc in which byte i is
     * XOR-ed with key byte (i + 11) mod the key length, the key being a BigInteger from
     * MediaStreamBase.sinfo. Example: with a 5-byte key, byte 0 uses key byte 1 and byte 4 uses
     * key byte 0. The counter call runs under the vhost write lock, and the masked bytes are
     * returned for reportKeyMismatch to check.
     */
    private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession session)
    {
        byte[] cb = new byte[ModuleConnect.lc.length];
        
        System.arraycopy(ModuleConnect.lc, 0, cb, 0, ModuleConnect.lc.length);
        BigInteger keyObj = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 409 / 124));
        byte[] kb = keyObj.toByteArray();
        
        for (int i = 0; i < cb.length; i++)
            cb[i] ^= kb[((i + 11) % kb.length)];
        
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
    	
        try
        {
        	appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), cb);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence("", 23 * 27)+e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();            
        }
        
        return cb;
    }

    /**
     * Masks the bytes the same way as acceptConnectionKey, with its own key lookup, but passes
     * them and rejectReason to rejectConnection; getSession passes reason 0.
     */
    private static byte[] rejectConnectionKey(IApplicationInstance appInstance, RTPSession session, int rejectReason)
    {
        byte[] cb = new byte[ModuleConnect.lc.length];
        
        System.arraycopy(ModuleConnect.lc, 0, cb, 0, ModuleConnect.lc.length);
        
        BigInteger keyObj = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", -51 - -39));
        byte[] kb = keyObj.toByteArray();
            
        for (int i = 0; i < cb.length; i++)
            cb[i] ^= kb[((i + 11) % kb.length)];

        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
    	
        try
        {
        	appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectReason, cb);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence("", 113 - 68)+e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();            
        }
        
        return cb;
    }

    /**
     * Passes an unmasked copy of ModuleConnect.lc to validateNewConnection under the vhost write
     * lock. It returns that copy only when the counter allows the connection; an exception from
     * the counter counts as refusal and yields null.
     */
    private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession session)
    {
        boolean allowed = false;
        byte[] cb = null;

        cb = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, cb, 0, ModuleConnect.lc.length);
        
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
    	
        try
        {
        	allowed = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), cb);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence("", -51 - 9)+e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();            
        }
        
        return allowed ? cb : null;
    }
    
    /**
     * Rebuilds the expected bytes from ModuleConnect.lc by XOR-ing in four key bytes at each
     * position, two from each of two BigIntegers, and compares them with cb position by position.
     * The first difference is logged and ends the process with exit code 1; when all bytes match,
     * the method returns with no effect.
     */
    private static void verifyKeyBytes(byte[] cb)
    {
        byte[] _cb = new byte[ModuleConnect.lc.length];
        
        System.arraycopy(ModuleConnect.lc, 0, _cb, 0, ModuleConnect.lc.length);

        // xor in the keys
        BigInteger keyObj1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(1264 / 225, ""));
        BigInteger keyObj2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 75 + 102));
        byte[] kb1 = keyObj1.toByteArray();
        byte[] kb2 = keyObj2.toByteArray();

        for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
            _cb[i] ^= kb2[((i + 3) % kb2.length)];
            _cb[i] ^= kb1[((i + 8) % kb1.length)];
            _cb[i] ^= kb2[((i + 2) % kb2.length)];
            _cb[i] ^= kb1[((i + 1) % kb1.length)];
            
            if (_cb[i] != cb[i])
            {
                WMSLoggerFactory.getLogger(null).error(FileChunk.concat(21 + 118, "") + cb[i] + "" + _cb[i]);
                System.exit(1);
            }
        }
    }
    
    /**
     * Recomputes each byte as ModuleConnect.lc XOR key1 byte (i + 11) XOR key2 byte (i + 8), each
     * index taken mod its key's length, and compares it with cb. On the first difference it logs
     * the index, both bytes, the values a, b and c and every array length, then exits with code 1.
     * Example: for i = 2, a 4-byte key1 and a 3-byte key2 give key1[1] and key2[1].
     */
    private static void reportKeyMismatch(byte[] cb)
    {
        byte[] _cb = new byte[ModuleConnect.lc.length];
        
        System.arraycopy(ModuleConnect.lc, 0, _cb, 0, ModuleConnect.lc.length);

        // xor in the keys
        BigInteger keyObj1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", -11 - -44));
        BigInteger keyObj2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(61 * 61, ""));
        byte[] kb1 = keyObj1.toByteArray();
        byte[] kb2 = keyObj2.toByteArray();

        for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
            // a, b and c hold the byte before masking, after the first XOR and after the second,
            // only so the log line can show each stage.
            int a,b,c;
            a = _cb[i];
            b = _cb[i] ^= kb1[((i + 11) % kb1.length)];
            c = _cb[i] ^= kb2[((i + 8) % kb2.length)];
            
            if (cb[i] != _cb[i])
            {
                WMSLoggerFactory.getLogger(null).error(FileChunk.concat(25 * 51, "")+i+Base64.subSequence("", 1210 / 212) + cb[i] + FileChunk.concat(81 + 4, "") + _cb[i]+Base64.subSequence("", 124 + 63)+a+""+b+""+c+""+FileChunk.concat(13 * 17, "")+kb1.length+""+kb2.length+Base64.subSequence("", -18 - 40)+cb.length+""+ModuleConnect.lc.length+""+_cb.length+"");
                System.exit(1);
            }
        }
    }
    
    /**
     * Hands a closing POST connection to its tunnel session. It does nothing when the connection
     * has no tunnel id or no tunnel is registered under that id.
     */
    public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
    {
        RTPContext rtpContext = vhost.getRTPContext();
        RtmpSessionInfo wmsSession = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.concat(84 + 70, ""));
        String rtspTunnelingSessionId = wmsSession.getRTSPTunnelingSessionId();
        if (rtspTunnelingSessionId == null)
            return;
        
        RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
        if (rtspTunnelingSession == null)
            return;
        
        rtspTunnelingSession.closeSessionPOST(vhost, ioSession);    
    }

    /**
     * Does the same as closeTunellingPOST, but for the GET connection of the tunnel.
     */
    public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
    {
        RTPContext rtpContext = vhost.getRTPContext();
        RtmpSessionInfo wmsSession = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence("", -64 - 55));
        String rtspTunnelingSessionId = wmsSession.getRTSPTunnelingSessionId();
        if (rtspTunnelingSessionId == null)
            return;
        
        RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
        if (rtspTunnelingSession == null)
            return;
        
        rtspTunnelingSession.closeSessionGET(vhost, ioSession);
    }
    
    
    /**
     * Answers the GET half of an RTSP-over-HTTP tunnel. It builds a fixed text reply with the
     * project, version, build number and current date, takes the tunnel id from the connection or
     * resolves it from the request, and registers a new RTSPTunnelingSession with this connection
     * as its response session. A request that yields no tunnel id closes the socket without a
     * reply.
     */
    public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
    {
    	// The date is formatted in the system's default time zone and locale.
    	String dateStr = FastDateFormat.getInstance(FileChunk.concat(290 / 53, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());
        
        // craft the response message
        StringBuffer sb = new StringBuffer();
        sb.append(FileChunk.concat(1560 / 241, ""));
        sb.append(Base64.subSequence("", 14 - 57) + ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion() + Base64.subSequence("", 98 + 75) + ReleaseInfo.getBuildNumber()+FileChunk.concat(48 - -4, ""));
        sb.append(FileChunk.concat(47 * 47, ""));
        sb.append(Base64.subSequence("", 17 + 38) + dateStr + FileChunk.concat(5 * 15, ""));
        sb.append(FileChunk.concat(366 / 58, ""));
        sb.append(Base64.subSequence("", 795 / 116));
        sb.append(FileChunk.concat(115 + 2, ""));
    
        RTPContext rtpContext = message.getVHost().getRTPContext();
    
        // retrieve a cookie from the request and either A) find the encoder connection or B) create it
        RtmpSessionInfo wmsSession = message.getSessionInfo();
        String rtspTunnelingSessionId = wmsSession.getRTSPTunnelingSessionId();
        if (rtspTunnelingSessionId == null)
        {
            rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, message);
            if (rtspTunnelingSessionId == null)
            {
                ioSession.close();
                return;
            }
            
            wmsSession.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
        }

        // A new tunnel object is put under the id each time, replacing any earlier entry for that
        // id.
        RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, rtspTunnelingSessionId);
        
        rtpContext.putRTSPTunnelingSession(rtspTunnelingSessionId, rtspTunnelingSession);
        
        rtspTunnelingSession.setResponseSession(ioSession);
    
        try
        {
            // getBytes uses the platform's default charset, and a failed write is only logged.
            response.getOutputStream().write(sb.toString().getBytes());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(FileChunk.concat(-55 - 37, "") + e.toString());
        }
    }
    
    
    /**
     * Handles data on the POST half of a tunnel. It looks the tunnel up by id, resolving and
     * storing the id on the first request, and forwards the message with newSession true only on
     * that first request. When the id cannot be resolved or no tunnel is registered under it, the
     * socket is closed with a warning; this method never registers a tunnel itself, so the GET
     * half must do that first.
     */
    public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
    {
        RTPContext rtpContext = message.getVHost().getRTPContext();
        
        boolean newSession = false;
        // retrieve a cookie from the request and either A) find the encoder connection or B) create it
        RtmpSessionInfo wmsSession = message.getSessionInfo();
        String rtspTunnelingSessionId = wmsSession.getRTSPTunnelingSessionId();
        if (rtspTunnelingSessionId == null)
        {
            rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, message);
            if (rtspTunnelingSessionId == null)
            {
                ioSession.close();
                WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(119 - 31, ""));
                return;
            }
            
            wmsSession.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
            
            newSession = true;
        }
        
        RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
        if (rtspTunnelingSession == null)
        {
            ioSession.close();
            WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 1123 / 254)+rtspTunnelingSessionId);
            return;
        }
    
        // handle the request
        rtspTunnelingSession.handleMessage(ioSession, message, response, newSession);
    }
    
    
    /**
     * Forwards idle events to the connection's tunnel session, and does nothing when there is no
     * tunnel id or no tunnel is registered under it.
     */
    public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
    {
        RTPContext rtpContext = message.getVHost().getRTPContext();
        RtmpSessionInfo wmsSession = message.getSessionInfo();
        String rtspTunnelingSessionId = wmsSession.getRTSPTunnelingSessionId();
        if (rtspTunnelingSessionId == null)
            return;
        
        RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
        if (rtspTunnelingSession != null)
            rtspTunnelingSession.handleIdle(ioSession, message, response);
    }
}
