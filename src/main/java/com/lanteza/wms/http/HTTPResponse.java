/*
 * Thin IHTTPResponse over an RtmpResponseMessage: construction sets the message up for HTTP
 * headers, and each method passes straight through to it. Header lookups use the exact name given,
 * with no lowercasing as in HTTPRequest.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;

	public HTTPResponse(RtmpResponseMessage rtmpResponse)
	{
		super();
		this.rtmpResponse = rtmpResponse;
		// Runs each time a wrapper is built on the message.
		rtmpResponse.initHeadersHTTP();
	}

	public OutputStream getOutputStream()
	{
		return rtmpResponse.getOutputStream();
	}

	public boolean containsHeader(String name)
	{
		return rtmpResponse.getHeaders().containsKey(name);
	}

	public void setHeader(String name, String value)
	{
		rtmpResponse.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		rtmpResponse.removeHeader(name);
	}
	
	public void setIntHeader(String name, int value)
	{
		// The int is stored as its decimal text, e.g. 200 becomes "200".
		rtmpResponse.setHeader(name, value+"");
	}

	/**
	 * Unlike HTTPRequest.getHeaderMap, no copy is made here.
	 */
	public Map getHeaders()
	{
		return rtmpResponse.getHeaders();
	}
	
	public String getHeader(String name)
	{
		return rtmpResponse.getHeaders().get(name);
	}

	public void setResponseCode(int code)
	{
		rtmpResponse.setResponseCode(code);		
	}
	
	/**
	 * Returns 0 for a missing or non-numeric header value.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String value = rtmpResponse.getHeaders().get(name);
			return value==null?0:Integer.parseInt(value);
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public int getHeaderSize()
	{
		return rtmpResponse.getHeaderSize();
	}
	
	/**
	 * Exposes the wrapped message for callers that need more than this interface offers.
	 */
	public RtmpResponseMessage getRTMPResponse()
	{
		return rtmpResponse;
	}
}
