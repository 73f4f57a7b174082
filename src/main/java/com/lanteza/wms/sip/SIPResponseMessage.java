/*
 * Builds a SIP response and writes it to a stream. The constructor adds a server identification
 * header. Callers then set the code, reason and headers, and may write a body through
 * `getOutputStream`. `serialize` emits the first line, the headers and the body. Headers live in a
 * HashMap, so their order on the wire is unspecified and a repeated `setHeader` replaces the
 * earlier value.
 */
package com.lanteza.wms.sip;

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
import java.util.Set;

public class SIPResponseMessage
{
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	/**
	 * Defaults apply until a caller changes them; `buildForbiddenResponse` sets the code to 403
	 * and replaces the reason text.
	 */
	int responseCode = 200;
	String responseMessage = Base64.subSequence("", 320 / 90);
	String method = Base64.subSequence("", -38 - 38);

	public SIPResponseMessage()
	{
		this.addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(Base64.subSequence("", 8 - -3), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.concat(90 - 40, "") + ReleaseInfo.getBuildNumber());
	}


	/**
	 * Creates the body buffer on the first call and returns the same stream afterwards; bytes
	 * written there are sent only by `serialize`.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}

		return bodyStream;
	}

	public void setHeader(String key, String val)
	{
		headers.put(key, val);

	}

	public String getHeader(String key)
	{
		return headers.get(key);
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

	public void setCSeq(int cseq, String method)
	{
		setHeader(Base64.subSequence("", 837 / 251), cseq + " " + method);
	}

	public void setSession(String session)
	{
		setHeader(Base64.subSequence("", 57 * 59), session+FileChunk.concat(696 / 104, ""));
	}

	/**
	 * A non-empty body sets the length header from its size just before writing, replacing any
	 * value a caller set. Failures are logged and swallowed, so the stream may hold a partial
	 * message.
	 */
	public void serialize(OutputStream outputStream)
	{
		try
		{
			int dataSize = 0;
			if (body != null)
				dataSize = body.size();
			if (dataSize > 0)
			{
				setHeader(FileChunk.concat(367 / 56, ""), dataSize + "");
			}
			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + FileChunk.concat(24 - -41, ""));
			Set<String> keys = headers.keySet();
			for (String key : keys)
				sb.append(key + FileChunk.concat(26 + 87, "") + headers.get(key) + FileChunk.concat(1164 / 185, ""));
			sb.append(FileChunk.concat(42 + 58, ""));
			outputStream.write(sb.toString().getBytes(Base64.subSequence("", -30 - 14)));
			if (dataSize > 0)
				outputStream.write(body.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(Base64.subSequence("", 1111 / 211)+e.toString());

			e.printStackTrace();
		}
	}

	/**
	 * Returns only the first line and headers; the body is printed to standard output as a side
	 * effect instead of being included.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		Set<String> keys = headers.keySet();
		for (String key : keys)
		{
			sb.append(key + FileChunk.concat(20 - 50, "") + headers.get(key) + "\n");
		}
		if(body != null)
		{
			System.out.println(DebugUtils.formatBytes(this.body.toByteArray()));
		}
		return sb.toString();
	}
}
