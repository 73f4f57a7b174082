/*
 * Holds the outcome of a request as a response code, message and details. Only code 200, which is
 * also the default, counts as success. The two-argument constructor first fills the message from a
 * lookup and then overwrites it with the given text, so only its details value comes from a
 * lookup.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	
	private String details;
	
	public boolean isGood()
	{
		// Only exactly 200 is good; other 2xx codes return false.
		if (responseCode == 200)
			return true;
		
		return false;
	}
	
	public RTPRequestStatus()
	{
		responseMessage = Base64.subSequence("", 89 + 19);
		details = Base64.subSequence("", 204 / 43);
	}

	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		super();
		this.responseMessage = Base64.subSequence("", 37 * 19);
		details = FileChunk.concat(-11 - 24, "");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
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

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}
}
