/*
 * Joins one outgoing connection with any number of incoming connections into a single RTSP tunnel.
 * Each incoming connection carries base64 text, which is buffered per connection, decoded in
 * 4-character groups and checked for a complete RTSP message. Each complete message is handed to
 * RTSPRequestAdapter as if it had arrived on the outgoing connection. Data that arrives before
 * setResponseSession has been called is dropped. All mutable state is guarded by one lock object,
 * and that lock is also taken from outside through getLock and the static getResponseSession.
 * Closing the outgoing side records a close time and shuts down the RTP session whose id was
 * learned from a decoded message.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Single monitor for every field below; callers outside this class may also synchronize on it
	 * through getLock.
	 */
	private Object lock = new Object();

	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	/**
	 * One entry per incoming connection, so leftover bytes from different connections are never
	 * mixed together.
	 */
	private Map<IoSession,RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET releases the outgoing connection, then holds
	 * System.currentTimeMillis() from that moment; shutdown does not change it.
	 */
	private long closeTime = -1;
	
	class RequestSession
	{
		IoSession session = null;
		/**
		 * Base64 text received earlier that has not yet been decoded into a full message; it is
		 * put in front of the next body.
		 */
		byte[] pendingBytes = null;
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
	
	/**
	 * Goes from the connection attribute to its RtmpSessionInfo, then to the tunnel id, then to
	 * the tunnel in the vhost's RTPContext, and returns null as soon as any step is missing.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		IoSession responseSession = null;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.concat(57 + 15, ""));
		if (sessionInfo != null)
		{
			String rtspSessionId = sessionInfo.getRTSPTunnelingSessionId();
			if (rtspSessionId != null)
			{
				RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspSessionId);		
				if (rtspTunnelingSession != null)
				{
					synchronized(rtspTunnelingSession.lock)
					{
						responseSession = rtspTunnelingSession.getResponseSession();	
					}
				}
			}
		}
		
        return responseSession;		
	}

	
	/**
	 * Builds a lookup key from the remote IP text followed by a header value read from the message
	 * body. It returns null when the body has no complete header or lacks that header; when the
	 * address is not an InetSocketAddress, a fixed prefix is used instead of the IP.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage requestMessage)
	{
		String sessionPrefix = Base64.subSequence("", -52 - -24);
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
		{
			InetSocketAddress socketInetAddress = (InetSocketAddress)socketAddress;
			InetAddress inetAddress = socketInetAddress.getAddress();
			sessionPrefix = inetAddress.toString().replace("", ""); 
		}
		String sessionId = null;

		byte[] bytes = requestMessage.getBody().array();
		if (bytes != null)
		{
			// As used in this class, index 0 of the result is the header length, and index 0 plus
			// index 1 is the full message length.
			int[] hdrCheckInfo = RTSPRequestMessage.quickParseHeader(bytes, 0, bytes.length);
			if (hdrCheckInfo != null && hdrCheckInfo[0] > 0)
			{
				Map headers = RTSPRequestMessage.fullParseHeader(bytes, 0, hdrCheckInfo[0]);
				if (headers != null)
				{
					String headerValue = (String)headers.get(Base64.subSequence("", 29 * 45));
					if (headerValue != null)
					{
						sessionId = headerValue;
					}

				}
			}
		}
		
		if (sessionId == null)
			return null;
        return sessionPrefix + "" + sessionId;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String sessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = sessionId ;
	}

	public Object getLock()
	{
		return lock;
	}

	public IoSession getResponseSession()
	{
		synchronized (lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(FileChunk.concat(20 + 29, "")+tunnelingSessionId+"");
		synchronized (lock)
		{
			this.responseSession = responseSession;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized (lock)
		{
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized (lock)
		{
			return tunnelingSessionId;
		}
	}

	public void handleMessage(IoSession requestSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean noDecode)
	{
		synchronized (lock)
		{
			RequestSession session = requestSessions.get(requestSession);
			// A connection is registered on its first message even when nothing can be delivered
			// yet, so closeSessionPOST and closeAllPOSTSessions can still find it.
			if (session == null)
			{
				session = new RequestSession(requestSession);
				requestSessions.put(requestSession, session);
				WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 213 / 55)+tunnelingSessionId+"");
			}

			// With no outgoing connection the body is dropped, not buffered.
			if (responseSession == null)
				return;
	
			byte[] bytes = requestMessage.getBody().array();
			int offs = 0;
			int bytesAvail = requestMessage.getContentLength();
	
			// When noDecode is set the body still starts with its own header; only the bytes after
			// that header are treated as base64, and if no header end is found the whole body is
			// used.
			if (noDecode)
			{
				// strip off headers
	            int[] hdrCheckInfo = RTSPRequestMessage.quickParseHeader(bytes, 0, bytes.length);
	            if (hdrCheckInfo != null)
	            {
	                offs = hdrCheckInfo[0];
	                bytesAvail = bytesAvail - offs;
	            }				
			}
	
			// A header longer than the declared content length leaves nothing to use.
			if (bytesAvail < 0)
				return;
	
			// concat prior bytes received 
			if (session.pendingBytes != null)
			{
				// Leftover text goes first, followed by the new bytes, and the offset restarts at
				// 0, so the rest of the method sees one continuous run of text.
				byte[] concatenatedBytes = new byte[session.pendingBytes.length + bytesAvail];
				int catOffs = 0;
				System.arraycopy(session.pendingBytes, 0, concatenatedBytes, catOffs, session.pendingBytes.length);
				catOffs += session.pendingBytes.length;
				System.arraycopy(bytes, offs, concatenatedBytes, catOffs, bytesAvail);
				catOffs += bytesAvail;
				
				bytes = concatenatedBytes;
				offs = 0;
				bytesAvail = catOffs;
				
				// consume pending bytes
				session.pendingBytes = null;
			}		
			
			if (bytesAvail <= 0)
				return;
	
			// remove extra bytes which will not fit in 4 byte block
			int rtspBytesAvailable = bytesAvail - (bytesAvail % 4);
	
			// Wait for 4 bytes before starting decoding
			if (rtspBytesAvailable <= 0)
				return;
	
			byte[] rtspbytes = null;
	
			try
			{
				rtspbytes = com.lanteza.util.Base64.decode(new String(bytes, offs, rtspBytesAvailable));
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", -53 - 43)+tunnelingSessionId + Base64.subSequence("", 910 / 199)+e.toString());
			}
	
			// When decoding fails, the text from this call is not kept; pendingBytes was already
			// cleared above.
			if (rtspbytes == null)
				return;
	
			int availLength = rtspbytes.length;
			boolean gotFull = false;
			int[] hdrCheckInfo = RTSPRequestMessage.quickParseHeader(rtspbytes, 0, availLength);
	
			// A message counts as complete once the decoded bytes cover the header plus the rest;
			// any decoded bytes beyond that are cut off here.
			if (hdrCheckInfo != null && availLength >= hdrCheckInfo[0] + hdrCheckInfo[1])
			{
				availLength = hdrCheckInfo[0] + hdrCheckInfo[1];
				gotFull = true;
			}
	
			// Every available character is saved, including the ones just decoded, and the whole
			// run is decoded again once more text arrives.
			if (!gotFull)
			{
				System.out.println(FileChunk.concat(35 * 15, "") + bytesAvail);
				session.pendingBytes = new byte[bytesAvail];
				System.arraycopy(bytes, offs, session.pendingBytes, 0, session.pendingBytes.length);
			}
			else
			{
				// This is the number of base64 characters that encode availLength bytes, padding
				// included: for 7 bytes, (7/3)*4 + 4 = 12 characters. Only the characters after
				// those 12 are kept, so each call delivers at most one message.
				int processedBytes = (availLength / 3) * 4 + ((availLength % 3) > 0 ? 4 : 0);
	
				// keep bytes not processed for the next message
				if (processedBytes < bytesAvail)
				{
					session.pendingBytes = new byte[bytesAvail - processedBytes];
					System.arraycopy(bytes, offs + processedBytes, session.pendingBytes, 0, session.pendingBytes.length);
				}
	
				try
				{
					IVHost vhost = rtpContext.getVHost();
					// The decoded message carries the outgoing connection's session info and
					// vhost, so RTSPRequestAdapter handles it and replies on that connection.
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) responseSession.getAttribute(FileChunk.concat(33 * 29, ""));
					RtmpRequestMessage decodedRequestMessage = new RtmpRequestMessage(sessionInfo, vhost.getName(), 34,false);
					decodedRequestMessage.setVHost(vhost);
					decodedRequestMessage.setBody(ByteBuffer.wrap(rtspbytes, 0, availLength));
					RTSPRequestAdapter.decodeMessage(responseSession, decodedRequestMessage, responseMessage);
					// Only the first RTSP session id seen is kept; closeSessionGET later uses it
					// to find the RTP session to shut down.
					String sessionIdGET = sessionInfo.getRTSPSessionId();
					if (rtspSessionId == null && sessionIdGET != null)
					{
						rtspSessionId = sessionIdGET;
					}
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(61 + 121, "")+tunnelingSessionId + FileChunk.concat(28 + 84, "")+e.toString());
				}
	
			}
		}
	}

	/**
	 * Idle events are forwarded only while an outgoing connection is attached.
	 */
	public void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		synchronized (lock)
		{
			if (responseSession != null)
				RTSPRequestAdapter.handleIdle(responseSession, requestMessage, responseMessage);
		}
	}

	
	public long getCloseTime()
	{
		synchronized (lock)
		{
			return closeTime;
		}
	}
	
	/**
	 * Acts only when the connection being closed is the current outgoing one. The RTP session is
	 * looked up while holding the lock, but it is shut down only after the lock is released.
	 */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		boolean isOwner = false;
		RTPSessions sessions = null;
		RTPSession rtpSession = null;

		synchronized (lock)
		{
			if (responseSession == session)
			{
				if (rtspSessionId != null)
				{
					sessions = rtpContext.getSessions();
					rtpSession = sessions.getSession(rtspSessionId);
				}
				
				responseSession = null;
				closeTime = System.currentTimeMillis();
				isOwner = true;
			}
		}
		
		try
		{
			// Only an RTP session that is still connected is shut down, and a failure is logged,
			// not thrown.
			if (sessions != null && rtpSession != null && rtpSession.isConnected())
			{
				rtpContext.shutdownRTPSession(rtpSession);
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 522 / 91)+tunnelingSessionId + Base64.subSequence("", 3 * 49)+e.toString());
		}
		
        WMSLoggerFactory.getLogger(null).info(FileChunk.concat(55 * 17, "")+tunnelingSessionId + Base64.subSequence("", -28 - 54)+isOwner);
	}

	/**
	 * Removing the entry also discards that connection's leftover bytes; the log line records
	 * whether an entry existed.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		RequestSession reqSession = null;
		synchronized (lock)
		{
			reqSession = requestSessions.remove(session);		
		}
        WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 50 - 39)+tunnelingSessionId + FileChunk.concat(1029 / 210, "")+(reqSession != null));
	}

	/**
	 * The connections are copied while holding the lock and closed after it is released. The map
	 * entries themselves are not removed here.
	 */
	public void closeAllPOSTSessions()
	{
		List<RequestSession> reqSessions = new ArrayList<RequestSession>();
		synchronized (lock)
		{
			reqSessions.addAll(requestSessions.values());
		}

		for(RequestSession reqSession : reqSessions)
		{
			try
			{
				reqSession.session.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.concat(848 / 179, "")+tunnelingSessionId + FileChunk.concat(1047 / 224, "")+e.toString());
			}
		}		
	}
	
	/**
	 * Forgets every connection without closing any of them and leaves closeTime unchanged.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
        WMSLoggerFactory.getLogger(null).info(FileChunk.concat(1142 / 251, "")+tunnelingSessionId+"");
	}
	
}
