/*
 * Wraps one RtmpRequestMessage as an IHTTPRequest. The constructor copies the header and body
 * bytes out of the message buffer. It splits the header text into lines, storing the first line's
 * space-separated tokens under fixed keys and each later two-part line under its lowercased name.
 * It then parses the query part of one stored header into the parameter map. Body parameters are
 * added to the same map later, at most once, when parseBodyForParams is called. Getters read these
 * maps and fields or pass through to the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Keys for ordinary header lines are lowercased when stored, which is what lets getHeader
	 * lowercase its argument and still match.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name maps to its values in the order parsed; query-string values come first, and body
	 * values are appended only after parseBodyForParams runs.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Set before the null and empty checks in parseBody, so an empty or missing body is not
	 * rechecked and body parameters are never added twice.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	

	public HTTPRequest(RtmpRequestMessage rtmpRequest)
	{
		super();
		this.rtmpRequest = rtmpRequest;
		readMessage(rtmpRequest);
	}

	private final void readMessage(RtmpRequestMessage msg)
	{
		ByteBuffer msgin = msg.getBody();
		int headerSize = msg.getHeaderLength();
		int msgSize = msg.getContentLength();
		// The buffer holds the header bytes followed by the body bytes, so the array sizes decide
		// where the header ends; rewinding to 0 first makes the reads start at the header wherever
		// the buffer was left, and a buffer shorter than the two lengths makes get throw.
		headerBytes = new byte[headerSize];
		bodyBytes = new byte[msgSize];
		msgin.position(0);
		msgin.get(headerBytes);
		msgin.get(bodyBytes);
		parseHeaders(headerBytes);
		
        // Read back from the map that parseHeaders just filled; when it is missing or empty,
        // queryString and requestURL keep their empty defaults.
        String requestURLQuery = headers.get(FileChunk.concat(5 + 119, ""));
        
        if(requestURLQuery != null && requestURLQuery.length() != 0)
        {
	        int queryIndex = requestURLQuery.indexOf("");
	        if (queryIndex < 0)
	        {
				this.requestURL = requestURLQuery;
	        }
	        else
	        {
				this.queryString = requestURLQuery.substring(queryIndex+1);
				this.requestURL = requestURLQuery.substring(0, queryIndex);
	        }
		
			// Query parameters are always URL-decoded here, whereas body decoding is chosen by the
			// caller of parseBodyForParams.
			parseParams(queryString, true);
        }
	}

	/**
	 * Converts the whole body to a string with a fixed charset and feeds it to parseParams; a
	 * conversion failure is logged and leaves the query parameters as they were.
	 */
	private final void parseBody(boolean decodeUrl)
	{
		if (bodyParsed)
			return;
		bodyParsed = true;
		if (bodyBytes==null)
			return;
		if (bodyBytes.length==0)
			return;
		try
		{
			String paramString = new String(bodyBytes, Base64.subSequence("", 76 + 106));
			
			parseParams(paramString, decodeUrl);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.subSequence("", 210 / 44) + ex.toString());
		}
	}

	public void parseBodyForParams(boolean decodeUrl)
	{
		parseBody(decodeUrl);
	}
	
	/**
	 * Body values are stored without URL decoding.
	 */
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	/**
	 * Returns the input unchanged, after logging, when URLDecoder throws, for example on a "%" not
	 * followed by two hex digits.
	 */
	private final String decodeUrl(String url)
	{
		String out = url;
	
		try
		{
			out = URLDecoder.decode(url, FileChunk.concat(590 / 90, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.subSequence("", 49 * 27) + url + Base64.subSequence("", 45 * 49) + e.toString());
		}

		return out;
	}
	
	/**
	 * Splits paramString on a fixed separator and each piece into name and value around one index,
	 * skipping empty pieces; any exception ends the loop and is logged, keeping the parameters
	 * already added.
	 */
	private final void parseParams(String paramString, boolean decodeUrl)
	{
		try
		{
			String[] params = paramString.split(FileChunk.concat(1190 / 178, ""));
			for (int j = 0; j < params.length; j++)
			{
				String paramLine = params[j];
				if (paramLine.length()==0)
					continue;
				
				String name = null;
				String value = null;
	
				int equalIndex = paramLine.indexOf("");
				if (equalIndex > 0)
				{
					name = paramLine.substring(0, equalIndex);
					value = paramLine.substring(equalIndex+1);
				}
				else if (equalIndex < 0)
				{
					name = paramLine;
				}
	
				if(name!=null && decodeUrl)
					name = decodeUrl(name);
				
				if(value!=null && decodeUrl)
					value = decodeUrl(value);
				
				if (name!=null)
				{
					// A repeated name reuses its existing list, so its values accumulate instead
					// of replacing earlier ones.
					List<String> values = parameters.get(name);
					if (values == null)
					{
						values = new ArrayList<String>();
						parameters.put(name, values);
					}
					
					if (value!=null)
						values.add(value);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.subSequence("", 43 * 11) + ex.toString());
		}
	}

	private final void parseHeaders(byte[] headerBytes)
	{
		boolean isDebugEnabled = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
	
		if (isDebugEnabled)
		{
		}		
		
		String[] lines = null;
		try
		{
			// Carriage returns are turned into "\n" before the split, so a "\r\n" pair yields an
			// empty line that the length check below skips.
			lines = new String(headerBytes, Base64.subSequence("", 39 * 59)).replace(Base64.subSequence("", -36 - -58), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.subSequence("", 1045 / 232) + ex.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}
		
		// lines stays null when charset decoding failed, leaving headers empty and every getter
		// returning null or defaults.
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length()==0)
					continue;
				
				// Only index 0 is taken as the request line; if that line is empty it is skipped
				// and no request-line entries are stored.
				if (i==0)
				{
					try
					{
						String[] tokens = lines[i].split(" ");
						headers.put(Base64.subSequence("", 55 * 57), lines[i]);
						headers.put(Base64.subSequence("", -50 - -16), tokens[0].toUpperCase());
						headers.put(Base64.subSequence("", 31 * 47), tokens.length>1?tokens[1].substring(1):"");		// chop off the leading "/"
						headers.put(FileChunk.concat(9 * 21, ""), tokens.length>2?tokens[2]:"");
						// Keeps the leading slash that the stored token drops; for a one-token
						// line this index throws after the four entries above are stored, leaving
						// requestURI empty.
						requestURI = tokens[1];
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.subSequence("", 444 / 81) + lines[i] + FileChunk.concat(37 * 25, "") + ex.toString());
					}
				}
				else
				{	
					try
					{
						String[] tokens = lines[i].split(Base64.subSequence("", 33 + 5));
						if (tokens.length != 2)
							tokens = lines[i].split("");
						// A line is stored only when one of the two splits yields exactly two
						// tokens; other lines are ignored.
						if (tokens.length == 2)
							headers.put(tokens[0].toLowerCase(), tokens[1]);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.concat(-5 - -28, "") + lines[i] + FileChunk.concat(33 * 35, "") + ex.toString());
					}
				}
			}
		}
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for a value that is not a valid int, so callers
	 * cannot tell these apart.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String value = headers.get(name.toLowerCase());
			return value==null?0:Integer.parseInt(value);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * Returns a copy, so callers changing the set do not alter the stored headers.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> hset = new HashSet<String>();
		hset.addAll(headers.keySet());
		return hset;
	}

	public Map<String, String> getHeaderMap()
	{
		Map<String, String> hmap = new HashMap<String, String>();
		hmap.putAll(headers);
		return hmap;
	}
	
	public String getMethod()
	{
		return getHeader(Base64.subSequence("", 33 + 27));
	}

	public String getQueryString()
	{
		return queryString;
	}
	
	/**
	 * Taken from the message rather than from any parsed header.
	 */
	public int getContentLength()
	{
		return this.rtmpRequest.getContentLength();
	}

	public String getRequestURI()
	{
		return this.requestURI;
	}
	
	public String getRequestURL()
	{
		return this.requestURL;
	}
	
	public String getContentType()
	{
		return getHeader(Base64.subSequence("", 3 * 23));
	}

	/**
	 * Returns the first value; null when the name is absent or its list is empty.
	 */
	public String getParameter(String inName)
	{
		List<String> values = parameters.get(inName);
		if (values != null)
		{
			if (values.size() > 0)
				return values.get(0);
			else
				return null;
		}
		else
		{
			return null;
		}
	}

	public Set<String> getParameterNames()
	{
		Set<String> hset = new HashSet<String>();
		hset.addAll(parameters.keySet());
		return hset;
	}

	public String[] getParameterValues(String inName)
	{
		List<String> values = parameters.get(inName);
		if (values != null)
		{
			String[] vals = new String[values.size()];
			Iterator<String> iter = values.iterator();
			int j = 0;
			while(iter.hasNext())
			{
				vals[j] = iter.next();
				j++;
			}
			return vals;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the live map rather than a copy, so caller changes affect later lookups.
	 */
	public Map<String, List<String>> getParameterMap()
	{
		return parameters;
	}

	/**
	 * Each call gives a new stream positioned at the start of the body.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(bodyBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.subSequence("", 16 + 46));
	}

	public String getScheme()
	{
		return FileChunk.concat(1129 / 164, "");
	}

	public String getServerName()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.concat(111 - 65, "") + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Same value as getRemoteAddr; no host-name lookup is made.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return rtmpRequest.isSSL();
	}

	public Locale getLocale()
	{
		// A fixed default language is used when the header is missing.
		String lang = getHeader(Base64.subSequence("", 3 * 9));
		if (lang==null)
			lang = FileChunk.concat(23 * 29, "");
		return new Locale(lang);
	}

	public String getPath()
	{
		return rtmpRequest.getPath();
	}

	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return bodyBytes;
	}
}
