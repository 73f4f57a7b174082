/*
 * Response side of an HTTP exchange: headers read and written as strings or ints, a response code,
 * and an output stream for the body.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse
{

	public OutputStream getOutputStream();

	public boolean containsHeader(String header);

	public void setHeader(String key, String value);

	public void removeHeader(String key);
	
	public void setIntHeader(String key, int value);
	
	public Map getHeaders();
	
	public String getHeader(String key);
	
	public int getIntHeader(String key);

	public void setResponseCode(int responseCode);
	
	public int getHeaderSize();

}
