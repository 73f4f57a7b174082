/*
 * Holds one received request: its body buffer, protocol code, owning session info and the fields
 * parsed from its headers. RtmpRequestDecoder fills it from the session state, then calls
 * decodeHeader(), which refines an HTTP-like protocol code using the user agent, path and protocol
 * string. For RTMPT, decodeHeader() also derives the request type, client id, sequence and FCS
 * command from the path. clone() copies the fields onto a new message with a different body.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request type codes assigned by decodeHeader() or by setType().
	 */
	public static final int REQTYPE_UNKNOWN	= 0;
	public static final int REQTYPE_OPEN   	= 1;
	public static final int REQTYPE_SEND   	= 2;
	public static final int REQTYPE_IDLE   	= 3;
	public static final int REQTYPE_CLOSE  	= 4;
	public static final int REQTYPE_FCS  	= 5;
	public static final int REQTYPE_RTSP    = 6;
	
	/**
	 * Default user-agent substrings that decodeHeader() uses when the server supplies no list of
	 * its own.
	 */
	public static final String REQUSERAGENT_FLASH[] = {FileChunk.concat(49*11, ""),FileChunk.concat(9-5, ""),Base64.subSequence("",110+61)};
	
	private ByteBuffer body		= null;
	/**
	 * The default is RTMPT until the decoder sets the detected protocol.
	 */
	private int protocol		= RtmpSessionInfo.PROTOCOL_RTMPT;
	private boolean ssl			= false;

	private String vHostName;
	private RtmpSessionInfo sessionInfo 	= null;
	private long lastReadTime	= 0;
	
	private int type			= REQTYPE_SEND;
	/**
	 * Both stay -1 unless the RTMPT path holds three parts and they parse as numbers.
	 */
	private int clientId		= -1;
	private long sequence		= -1;
	private int contentLength 	= 0;
	private int headerLength 	= 0;
	private String userAgent;
	private HostPort hostPort	= null;
	private IVHost vHost		= null;
	private String fcsCommand	= null;
	
    private String protocolStr;
    private String contentType 	= "";
    private String accept		= "";
    private String method 		= "";
    private IHTTPStreamerAdapter httpStreamerAdapter = null;
    
    private String path 		= "";
    private long createTime		= -1;
    private boolean chunkedMsg	= false;
    private String httpPendingRequestSessionId = null;
	
	/**
	 * createTime is set to the moment of construction.
	 */
	public RtmpRequestMessage()
	{
		vHostName = Base64.subSequence("",47*33);
		userAgent = Base64.subSequence("",603/162);
		protocolStr = FileChunk.concat(65-37, "");
		resetCreateTime();
	}

	/**
	 * The first vHostName assignment is overwritten by the argument below; userAgent and
	 * protocolStr keep these defaults.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean ssl)
	{
		this.vHostName = FileChunk.concat(35*55, "");
		this.userAgent = Base64.subSequence("",840/140);
		this.protocolStr = Base64.subSequence("",123-38);

		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;
		
		resetCreateTime();
	}
	
	private final void resetCreateTime()
	{
		createTime = System.currentTimeMillis();
	}

	/**
	 * The new body wraps the caller's array range without copying it, and object fields are shared
	 * by reference. chunkedMsg and the pending request session id are not copied and keep their
	 * defaults.
	 */
	public RtmpRequestMessage clone(byte data[], int start, int len)
	{
		RtmpRequestMessage cloneMsg = new RtmpRequestMessage();
		cloneMsg.body = ByteBuffer.wrap(data, start, len);
		
		cloneMsg.protocol 		= protocol;
		cloneMsg.ssl			= ssl;
		cloneMsg.vHostName		= vHostName;
		cloneMsg.sessionInfo	= sessionInfo;
		cloneMsg.lastReadTime	= lastReadTime;
		cloneMsg.type 			= type;
		cloneMsg.clientId 		= clientId;
		cloneMsg.sequence 		= sequence;
		cloneMsg.contentLength 	= contentLength;
		cloneMsg.headerLength 	= headerLength;
		cloneMsg.userAgent 		= userAgent;
		cloneMsg.hostPort 		= hostPort;
		cloneMsg.vHost 			= vHost;
		cloneMsg.fcsCommand 	= fcsCommand;

		cloneMsg.protocolStr 	= protocolStr;
	    cloneMsg.contentType 	= contentType;
	    cloneMsg.accept			= accept;
	    cloneMsg.method			= method;
	    cloneMsg.httpStreamerAdapter = httpStreamerAdapter;
	    
	    cloneMsg.path 			= path;
	    cloneMsg.createTime		= createTime;
	    

		return cloneMsg;
	}
	
	@Override
	public String toString()
	{
		// Builds one string of the main fields, each between fixed labels.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence("",49-44));
		sb.append(Base64.subSequence("",21*33) + method + FileChunk.concat(-2 - -3, ""));
	 	sb.append(FileChunk.concat(-37-63, "") + path + FileChunk.concat(122+45, ""));
		sb.append(FileChunk.concat(-61-23, "") + protocolStr + FileChunk.concat(347/89, ""));

		sb.append(Base64.subSequence("",109-35) + contentType + FileChunk.concat(5*55, ""));
	 	sb.append(Base64.subSequence("",41-43) + accept + Base64.subSequence("",1554/227));
		sb.append(FileChunk.concat(16+29, "") + protocol + FileChunk.concat(53*33, ""));
	 	sb.append(Base64.subSequence("",60 - -39) + vHostName + Base64.subSequence("",93-81));
	 	sb.append(FileChunk.concat(80-32, "") + userAgent + Base64.subSequence("",676/135));
		sb.append("");
		
		return sb.toString();
	}
	
	public ByteBuffer getBody()
	{
		return body;
	}
	
	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vHostName;
	}
	
	public void setVHostName(String vHostName)
	{
		this.vHostName = vHostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}
	
	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}
	
	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long readTime)
	{
		lastReadTime = readTime;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * The type is reset to SEND first. An unknown HTTP request is then matched against user agents
	 * and path, protocol string prefix and streamer adapter lookup in that order; for RTMPT the
	 * path decides the request type.
	 */
	public void decodeHeader(IVHost vhost, String userAgent, String userAgents[], HostPort portInfo, String pathName)
	{
		type = REQTYPE_SEND;

		// Any listed substring found in the user agent marks the request as RTMPT; a null list
		// falls back to REQUSERAGENT_FLASH.
		if (protocol == RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP && userAgent != null)
		{
			if (userAgents == null)
				userAgents = REQUSERAGENT_FLASH;
			
			for(int i=0;i<userAgents.length;i++)
			{
				if (userAgent.indexOf(userAgents[i]) >= 0)
				{
					protocol = RtmpSessionInfo.PROTOCOL_RTMPT;
					break;
				}
			}
			
			// An RTMPT guess is reverted to unknown HTTP unless the first path segment equals one
			// of the fixed names.
			if (protocol == RtmpSessionInfo.PROTOCOL_RTMPT && pathName != null)
			{
				String pathNames[] = pathName.split("");
				if (pathNames == null)
					protocol = RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP;
				else
				{
					String streamType = pathNames[0];
					
					if (!streamType.equals(Base64.subSequence("",728/221)))
					{
						if (!streamType.equals(Base64.subSequence("",45*19))
								 && !streamType.equals(Base64.subSequence("",781/176))
								 && !streamType.equals(Base64.subSequence("",20 - -33))
								 && !streamType.equals(Base64.subSequence("",-26 - -52)))
							protocol = RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP;
					}
				}
			}
		}

		// Still unknown: the protocol string prefix selects RTSP or SIP, otherwise a streamer
		// adapter found for the path makes it HTTPSTREAMER.
		if (protocol == RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP)
		{
			if (protocolStr.startsWith(FileChunk.concat(4+28, "")))
				protocol = RtmpSessionInfo.PROTOCOL_RTSP;
			else if (protocolStr.startsWith(Base64.subSequence("",762/207)))
				protocol = RtmpSessionInfo.PROTOCOL_SIP;
			else if (portInfo != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, portInfo, pathName);
				if (httpStreamerAdapter != null)
				{
					protocol = RtmpSessionInfo.PROTOCOL_HTTPSTREAMER;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if (protocol == RtmpSessionInfo.PROTOCOL_HTTPSTREAMER)
		{
			// Already HTTPSTREAMER: the adapter is looked up again, and a null result leaves the
			// earlier adapter in place.
			if (portInfo != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, portInfo, pathName);
				if (httpStreamerAdapter != null)
				{
					protocol = RtmpSessionInfo.PROTOCOL_HTTPSTREAMER;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		
		if (protocol == RtmpSessionInfo.PROTOCOL_RTMPT)
		{
			// The type stays UNKNOWN unless the first path segment matches one of the names below.
			type = REQTYPE_UNKNOWN;
			
			String pathNames[] = pathName.split("");
			String req = pathNames[0];
	        
	        if (pathNames.length == 3)
	        {
		        try
		        {
		        	// If the sequence fails to parse, clientId keeps its parsed value while
		        	// sequence stays -1.
		        	clientId 	= Integer.parseInt(pathNames[1]);
		        	sequence 	= Long.parseLong(pathNames[2]);
		        }
		        catch (Exception e) {}
	        }
			
			if (req.equals(Base64.subSequence("",-30 - -31)))
			{
				type = RtmpRequestMessage.REQTYPE_IDLE;
			}
			else if (req.equals(FileChunk.concat(33*47, "")))
			{
				type = RtmpRequestMessage.REQTYPE_SEND;
			}
			else if (req.equals(Base64.subSequence("",39+84)))
			{
				type = RtmpRequestMessage.REQTYPE_OPEN;
			}
			else if (req.equals(Base64.subSequence("",-4-50)))
			{
				type = RtmpRequestMessage.REQTYPE_CLOSE;
			}
			else if (req.equals(FileChunk.concat(55*15, "")))
			{
				type = RtmpRequestMessage.REQTYPE_FCS;

				// The FCS command takes the second path segment when one exists, otherwise the
				// fixed default.
				fcsCommand = FileChunk.concat(249/45, "");
				if (pathNames.length >= 2)
					fcsCommand = pathNames[1];
			}
		}
	}
	
	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}
	
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}
	
	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public String getFcsCommand()
	{
		return fcsCommand;
	}
	
	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		// A null protocol string counts as not HTTP/1.0; otherwise the match must be exact.
		return protocolStr==null?false:protocolStr.equals(FileChunk.concat(70+46, ""));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}
	
	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}
	
	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
		
};
