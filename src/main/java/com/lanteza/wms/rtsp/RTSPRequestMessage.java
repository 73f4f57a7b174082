/*
 * Parses one RTSP-style request from a region of a byte buffer and exposes its request line,
 * headers and body. The constructor keeps the RtmpRequestMessage wrapper and a reference to the
 * buffer range, then runs parseMessage. parseMessage finds the blank line that ends the header
 * block, splits the header text into lines and stores the request-line parts under fixed keys.
 * Every later header line is stored under its lowercased name, and a few headers are also cached
 * in fields. The body is read later from the same buffer, starting at headerEnd and sized by the
 * content length. The static quickParseHeader and fullParseHeader work on raw bytes without
 * building an object, and session, vhost, host/port and IP are read through the wrapped request.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * Codes returned by methodNameToType and getMethod; METHOD_UNKNOWN (0) stays in place when the
	 * request line could not be parsed or the name matched nothing.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
    /**
     * Holds the request-line parts under fixed keys plus one entry per header line under its
     * lowercased name; a repeated header name overwrites the earlier value.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    private String uri = "";
    private int methodType = METHOD_UNKNOWN;
    /**
     * Byte length of the header block, counted from offset and including the terminating CR LF CR
     * LF; 0 means no terminator was found, and the body cannot then be located.
     */
    private int headerEnd = 0;

    /**
     * Set only while parsing and left at these defaults when the matching header is absent;
     * getCSeq reads the map rather than this field.
     */
    private int cSeq = 0;
    private String sessionHeader = "";
    private String transportHeader = "";
    
    /**
     * Kept by reference, not copied, because getBodyAsString reads the body from it after
     * construction.
     */
    private byte[] buffer = null;
    private int offset = 0;
    private int length = 0;
    
    private RtmpRequestMessage rtmpRequest = null;
    
    /**
     * Plain flags set and read by callers; nothing in this class consults them.
     */
    private boolean defer = false;
    private boolean lastDefer = false;
    
    /**
     * Parsing happens here, so the buffer contents must stay unchanged until the body has been
     * read.
     */
    public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buffer, int offset, int length)
    {
    	this.rtmpRequest = rtmpRequest;
    	this.buffer = buffer;
    	this.offset = offset;
    	this.length = length;
    	parseRequest(buffer, offset, length);
    }
    
    /**
     * Calling this again adds entries to the same headers map without clearing it, and the buffer,
     * offset and length fields still point at the constructor's range.
     */
    public void parseRequest(byte[] buffer, int offset, int length)
    {
    	parseMessage(buffer, offset, length);
    }

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}


    public String getHeader(String name)
    {
    	return headers.get(name);
    }
    
    /**
     * Compares the name exactly and case-sensitively against a fixed series of strings, and the
     * first match wins. parseMessage uppercases the name before calling this. A null name throws
     * NullPointerException.
     */
    public int methodNameToType(String method_name)
    {
    	int method = METHOD_UNKNOWN;
    	if (method_name.equals(FileChunk.concat(7 * 13, "")))
    		method = METHOD_DESCRIBE;
    	else if (method_name.equals(Base64.subSequence("", 29 * 23)))
    		method = METHOD_ANNOUNCE;
    	else if (method_name.equals(Base64.subSequence("", 63 + 68)))
    		method = METHOD_GET_PARAMETER;
    	else if (method_name.equals(Base64.subSequence("", 33 - -23)))
    		method = METHOD_OPTIONS;
    	else if (method_name.equals(Base64.subSequence("", 22 - 40)))
    		method = METHOD_PAUSE;
    	else if (method_name.equals(Base64.subSequence("", -25 - -62)))
    		method = METHOD_PLAY;
    	else if (method_name.equals(FileChunk.concat(7 * 35, "")))
    		method = METHOD_RECORD;
    	else if (method_name.equals(FileChunk.concat(47 * 21, "")))
    		method = METHOD_REDIRECT;
    	else if (method_name.equals(FileChunk.concat(506 / 152, "")))
    		method = METHOD_SETUP;
    	else if (method_name.equals(Base64.subSequence("", 9 - 62)))
    		method = METHOD_SET_PARAMETER;
    	else if (method_name.equals(FileChunk.concat(-21 - 41, "")))
    		method = METHOD_TEARDOWN;
    	else if (method_name.equals(FileChunk.concat(72 + 1, "")))
    		method = METHOD_GET;
    	return method;
    }

    /**
     * Decodes the whole given range, not just the header block, into a new map on each call.
     * Decoding failures are logged, and the map is then returned empty.
     */
    public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int length)
    {
    	Map<String,String> headers = new HashMap<String, String>();
    	
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
    	if (!logger.isDebugEnabled())
    		logger = null;
    	
		String methodString = null;
		String []headerList = null;
		
		try
		{
			String headerValue = new String(buffer, offset, length, Base64.subSequence("", 758 / 148));
			// The first replacement turns a two-character line break into one newline and the
			// second turns any lone CR into one, so blank entries from doubled breaks are skipped
			// below.
			headerList = headerValue.replace(Base64.subSequence("", 894 / 211), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.concat(-79 + 98, "") + e.toString()+"\n"+DebugUtils.formatBytes(buffer));
		}
		
		if (headerList != null)
		{
		    for(int i=0; i<headerList.length; i++)
		    {
				if (headerList[i].length() == 0)
					continue;
				
				// Only index 0 is treated as the request line, so if the text starts with a line
				// break, the empty first entry is skipped and no request line is recorded.
				if (i == 0)
				{
					try
					{
						String []tmpSplit = headerList[i].split(" ");
						headers.put(Base64.subSequence("", 1151 / 213), headerList[i]);
						
						String method = tmpSplit[0].toUpperCase();
						headers.put(Base64.subSequence("", -42 - -25), method);
						// substring(1) drops the first character of the second token, so "/live/x"
						// is stored as "live/x". A missing token yields "".
						headers.put(FileChunk.concat(3 * 39, ""), tmpSplit.length>1?tmpSplit[1].substring(1):"");
						headers.put(Base64.subSequence("", 53 * 19), tmpSplit.length>2?tmpSplit[2]:"");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence("", 1122 / 193) + headerList[i] + Base64.subSequence("", 1174 / 193) + e.toString());
					}
				}
				else
				{
					try
					{
						// A second split is tried when the first does not give exactly two parts;
						// a line that yields two parts under neither split is dropped without
						// logging.
						String []tmpSplit = headerList[i].split(Base64.subSequence("", 177 / 43));
						if (tmpSplit.length != 2)
							tmpSplit = headerList[i].split("");
						if (tmpSplit.length == 2)
						{
			            	headers.put(tmpSplit[0].toLowerCase(), tmpSplit[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.concat(27 - 1, "") + headerList[i] + FileChunk.concat(797 / 210, "")+ e.toString());
					}
			    }
		    }
		}
    	
    	return headers;
    }
    
    /**
     * Returns null if the end of the header has not been found.
     * Otherwise [0] is the header length and [1] the content length (0 if no such header was found).
     */
    public static int[] quickParseHeader(byte[] buffer, int newOffset, int size)
    {
    	int[] length = null;
    	
		int headerLength = 0;
		int contentLength = 0;
		// Stopping at size-3 keeps i+3 inside the range. A size under 4 never loops and returns
		// null.
		for(int i=0; i<size-3; i++)
		{
			if ((buffer[newOffset+i] == 13) || (buffer[newOffset+i] == 13))
			{
				if ((buffer[newOffset+i] == 13) && (buffer[newOffset+i+1] == 10))
				if ((buffer[newOffset+i+2] == 13) && (buffer[newOffset+i+3] == 10))
				{
					// Counts through the final CR LF. For the bytes "X\r\n\r\n", the match is at
					// i=1, so headerLength is 5.
					headerLength=i+4;
					break;
				}
			}
		}

		if (headerLength > 0)
		{
			String []headerList = null;
			// Only the header bytes are copied and decoded; the body bytes are left untouched.
			byte headerBytes[] = new byte[headerLength];
			System.arraycopy(buffer, newOffset, headerBytes, 0, headerLength);
			
			try
			{
				String headerValue = new String(headerBytes, Base64.subSequence("", 10 - -39));
				headerList = headerValue.replace(FileChunk.concat(-52 - -10, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.concat(37 * 25, "") + e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
			}
			
			if (headerList != null)
			{
			    for(int i=0; i<headerList.length; i++)
			    {
					// Index 0 is the request line, which carries no content length.
					if (headerList[i].length() == 0 || i<=0)
						continue;
					
					try
					{
						String []tmpSplit = headerList[i].split(Base64.subSequence("", 89 - 76));
						if (tmpSplit.length != 2)
							tmpSplit = headerList[i].split("");
						if (tmpSplit.length == 2)
						{
							if (tmpSplit[0].equalsIgnoreCase(Base64.subSequence("", 27 - 2)))
							{
								// The scan stops at the first matching name. A nonnumeric value
								// throws, is caught and logged, and contentLength stays 0 while
								// later lines are still checked.
								contentLength = Integer.parseInt(tmpSplit[1]);
								break;
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.concat(1117 / 241, "")  + headerList[i] + FileChunk.concat(39 - 20, "") + e.toString());
					}
			    }
			}
			
			// The array exists only when the terminator was found, which lets callers treat null
			// as an incomplete header.
			length = new int[2];
			length[0] = headerLength;
			length[1] = contentLength;
			
		}

	    return length;
    }

    private final void parseMessage(byte[] buffer, int newOffset, int size)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
    	if (!logger.isDebugEnabled())
    		logger = null;
    	
    	// Reset before scanning so that a failed scan leaves headerEnd at 0 and the body
    	// unreadable.
    	headerEnd = 0;
		cSeq = 0;
		
		int headerLength = 0;
		for(int i=0; i<size-3; i++)
		{
			if ((buffer[newOffset+i] == 13) || (buffer[newOffset+i] == 13))
			{
				if ((buffer[newOffset+i] == 13) && (buffer[newOffset+i+1] == 10))
				if ((buffer[newOffset+i+2] == 13) && (buffer[newOffset+i+3] == 10))
				{
					headerLength=i+4;
					break;
				}
			}
		}
		headerEnd = headerLength;
		
		// With no terminator, headers stays empty, methodType stays unknown and uri stays "".
		if (headerEnd <= 0)
			return;
		
		String []headerList = null;
		byte headerBytes[] = new byte[headerLength];
		System.arraycopy(buffer, newOffset, headerBytes, 0, headerLength);
		
		String headerValue = null;
		try
		{
			headerValue = new String(headerBytes, Base64.subSequence("", -4 - 29));
			// Unlike fullParseHeader, the lines are split on a single separator string without
			// normalising line endings first.
			headerList = headerValue.split(Base64.subSequence("", 45 + 125));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence("", -45 - -28) + e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}
		
		if (headerList != null)
		{
		    for(int i=0; i<headerList.length; i++)
		    {
				if (headerList[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						String []tmpSplit = headerList[i].split(" ");
						// The request line needs at least three tokens. Otherwise only an error is
						// logged, and methodType and uri keep their previous values.
						if (tmpSplit.length>=3)
						{
							String method = tmpSplit[0].toUpperCase();
							headers.put(Base64.subSequence("", 29 + 51), headerList[i]);
							headers.put(FileChunk.concat(15 - -12, ""), method);
							headers.put(FileChunk.concat(59 * 43, ""), tmpSplit[1]);
							headers.put(Base64.subSequence("", 39 * 47), tmpSplit[2]);
			    			methodType = methodNameToType(method);
							
							if (logger != null)
							{
								logger.debug(FileChunk.concat(35 * 37, "") + headerList[i]);
								logger.debug(FileChunk.concat(7 * 33, "") + method);
								logger.debug(Base64.subSequence("", 15 * 27) + tmpSplit[1]);
								logger.debug(Base64.subSequence("", 900 / 155) + tmpSplit[2]);
							}
							
							// The full second token is kept here, whereas fullParseHeader drops
							// its first character.
							uri = tmpSplit[1];
						}
						else
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.concat(-18 - 46, "")+ headerList[i]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence("", -30 - 63) + headerList[i] + Base64.subSequence("", 55 * 25) + e.toString());
					}
				}
				else
				{
					try
					{
						String []tmpSplit = headerList[i].split(FileChunk.concat(-65 - -45, ""));
						if (tmpSplit.length != 2)
							tmpSplit = headerList[i].split("");
						if (tmpSplit.length == 2)
						{
            				headers.put(tmpSplit[0].toLowerCase(), tmpSplit[1]);
							if (logger != null)
								logger.debug(FileChunk.concat(53 * 17, "") + tmpSplit[0].toLowerCase() + FileChunk.concat(107 - 91, "") + tmpSplit[1]);
							
							if (tmpSplit[0].equalsIgnoreCase(Base64.subSequence("", 79 + 33)))
							{
								// A nonnumeric value throws here and is caught below; the map
								// entry was already stored, but the field stays 0.
								cSeq = Integer.parseInt(tmpSplit[1]);
							}
							else if (tmpSplit[0].equalsIgnoreCase(Base64.subSequence("", 33 * 19)))
							{
								sessionHeader = tmpSplit[1];
							}
							else if (tmpSplit[0].equalsIgnoreCase(Base64.subSequence("", 112 + 52)))
							{
								transportHeader = tmpSplit[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence("", 513 / 75)  + headerList[i] + FileChunk.concat(48 - -18, "") + e.toString());
					}
			    }
		    }
		}

    }

    /**
     * Returns 0 when the header is absent or its value is not a valid integer.
     */
    public int getContentLength()
    {
    	int length = 0;
    	String contentLengthString = headers.get(Base64.subSequence("", -45 - -46));
    	if (contentLengthString != null)
		{
    		try
    		{
    			length = Integer.parseInt(contentLengthString);
    		}
    		catch (Exception e)
    		{
    			
    		}
		}
    	return length;
    }

    public String getMethodString()
    {
    	// Falls back to a fixed string when no request line was parsed.
    	String methodString = headers.get(FileChunk.concat(3 * 49, ""));
    	if (methodString == null)
    		methodString = Base64.subSequence("", -28 - 34);
    	return methodString;
    }

    /**
     * Re-parses the map value on every call and, unlike getContentLength, lets a nonnumeric value
     * throw NumberFormatException.
     */
    public int getCSeq()
    {
    	int cSeq = 0;
    	String cSeqString = headers.get(Base64.subSequence("", 87 + 50));
    	if(cSeqString != null)
    	{
    		cSeq = Integer.parseInt(cSeqString);
    	}
    	return cSeq;
    }

    public int getMethod()
    {
    	return methodType;
    }

    /**
     * Splits one header's value and returns the last part; returns null when that header is
     * absent.
     */
    public String getTrackId()
    {
    	String trackId = null;
    	String transport = headers.get(Base64.subSequence("", 59 * 49));
    	if (transport != null)
    	{
			String []tmpSplit = transport.split("");
			if (tmpSplit.length>0)
				trackId = tmpSplit[tmpSplit.length-1];
    	}
    	return trackId;
    }

    public String getBodyAsString()
    {
    	String result = "";
    	int contentLength = getContentLength();
    	try
    	{
        	// When headerEnd is 0 the headers map is empty, so the content length is 0 and "" is
        	// returned without touching the buffer.
        	if (contentLength > 0)
        	{
            	byte[] bbody = new byte[contentLength];
            	// If the buffer holds fewer than contentLength bytes after the header, arraycopy
            	// throws; the exception is logged and "" is returned.
            	System.arraycopy(buffer, offset+headerEnd, bbody, 0, contentLength);
            	result = new String(bbody, FileChunk.concat(1383 / 225, ""));
        	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.concat(-21 - -11, "") + e.toString());
    	}
    	return result;
    }
    
    /**
     * The session id lives on the wrapped request's session info, not in this message; returns
     * null when there is no session info.
     */
    public String getSessionId()
    {
		String sessionId = null;
		RtmpSessionInfo wmsSessionInfo = rtmpRequest.getSessionInfo();
		if (wmsSessionInfo != null)
			sessionId = wmsSessionInfo.getRTSPSessionId();
    	return sessionId;
    }
    
    /**
     * Does nothing when the wrapped request has no session info.
     */
    public void setSessionId(String sessionId)
    {
		RtmpSessionInfo wmsSessionInfo = rtmpRequest.getSessionInfo();
		if (wmsSessionInfo != null)
			wmsSessionInfo.setRTSPSessionId(sessionId);
    }

    public RtmpSessionInfo getWMSSessionInfo()
    {
    	return rtmpRequest.getSessionInfo();
    }

    /**
     * Unlike getSessionId, this dereferences the session info without a null check.
     */
    public String getIp()
    {
		return rtmpRequest.getSessionInfo().getIpAddress();
    }

    public HostPort getHostPort()
    {
    	return rtmpRequest.getHostPort();
    }

    @Override
    public String toString()
    {
    	// The four keys listed here are left out of the loop below.
    	String ignoreHeaders[] = {FileChunk.concat(64 + 30, ""), FileChunk.concat(56 - 51, ""), FileChunk.concat(729 / 200, ""), FileChunk.concat(51 * 49, "")};
    	List<String> ignoreHeadersList = new ArrayList<String>();
    	for(int i=0; i<ignoreHeaders.length; i++)
    		ignoreHeadersList.add(ignoreHeaders[i]);
    	
    	StringBuffer sb = new StringBuffer();
    	// The entry stored under this key is printed first as the heading line.
    	sb.append(headers.get(Base64.subSequence("", 59 * 25)) + "\n");
    	// Remaining headers are printed in HashMap iteration order, which is not the order in
    	// which they arrived.
    	for(String key : headers.keySet())
    	{
    		if (ignoreHeadersList.contains(key))
    			continue;
    		
    		sb.append(key + Base64.subSequence("", 5 * 39) + headers.get(key) + "\n");
    	} 
    	// The body is appended only when the content length is positive.
    	if (getContentLength() > 0)
    	{
    		sb.append(FileChunk.concat(47 * 23, "") + getBodyAsString() + FileChunk.concat(328 / 55, ""));
    	}
    	return sb.toString();
    }

	public boolean isLastDefer() 
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) 
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() 
	{
		return defer;
	}

	public void setDefer(boolean defer) 
	{
		this.defer = defer;
	}
   
}
