/*
 * Builds one RTSP-style response and writes it out as text headers followed by optional binary
 * body bytes. The constructor seeds the headers map with a server entry built from ReleaseInfo.
 * Callers then set the status code, message, method (used as the first word of the status line)
 * and headers, and write body bytes through getOutputStream. serialize sets a length header from
 * the body size, writes the status line, every header in HashMap order and a terminator, then the
 * body.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyOutput = null;
	int responseCode = 200;
	String responseMessage = Base64.subSequence("", 3 * 31);
	String method = Base64.subSequence("", 483 / 111);
	
	public RTSPResponseMessage()
	{
		setServerHeader();
	}
	
	private final void setServerHeader()
	{
		headers.put(FileChunk.concat(29 * 25, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.subSequence("", 17 * 11) + ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Creates the buffer lazily and returns the same stream on every later call; if this is never
	 * called, body stays null and no length header is added.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyOutput = new DataOutputStream(body);
		}
		return bodyOutput;
	}
	
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}
	
	
	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cSeq)
	{
		setHeader(FileChunk.concat(57 - 44, ""), cSeq + "");
	}

	public void setSession(String sessionId)
	{
		// A fixed suffix is appended after the session id in the header value.
		setHeader(Base64.subSequence("", 127 - 52), sessionId + Base64.subSequence("", 19 - -29));
	}
	
	public void serialize(OutputStream outputStream)
	{
		try
		{
			int bodyLength = 0;
			if (body != null)
				bodyLength = body.size();
			// The length header is set only when the body has bytes, so an empty body leaves any
			// value set earlier unchanged.
			if (bodyLength > 0)
				setHeader(Base64.subSequence("", 47 * 37), bodyLength + "");
			
			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + FileChunk.concat(21 * 27, ""));
			for(String key : headers.keySet())
			{
				sb.append(key + FileChunk.concat(55 - 54, "") + headers.get(key) + FileChunk.concat(669 / 163, ""));
			}
			sb.append(Base64.subSequence("", -40 - 26));
			
			// Exceptions are caught and logged, so a failure midway can leave partial output
			// already written to the stream.
			outputStream.write(sb.toString().getBytes(Base64.subSequence("", 38 + 122)));
			
			if (bodyLength > 0)
			{
				outputStream.write(body.toByteArray());
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(FileChunk.concat(71 + 26, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		for(String key : headers.keySet())
		{
			sb.append(key + Base64.subSequence("", 34 - 13) + headers.get(key) + "\n");
		} 
		if (body != null)
		{
			// The body bytes go to standard output rather than into the returned string.
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		return sb.toString();
	}
	
}
