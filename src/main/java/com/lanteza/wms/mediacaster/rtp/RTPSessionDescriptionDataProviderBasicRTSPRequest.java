/*
 * Builds an outgoing request from a command, target, protocol, ordered headers and an optional
 * body, and turns it into bytes. Callers fill it through the setters and addHeader, then call
 * getMessage. That call adds a length header when a body is set and a default header when one is
 * missing, writes the request line and the headers in insertion order, and appends the body. The
 * handled flag tracks whether the request has been dealt with; clone copies every other field but
 * clears that flag.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{

	/**
	 * Holds one value per header name, and a repeated name overwrites the old value; headerOrder
	 * stores the sequence in which names are written out.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerOrder = new ArrayList<String>();
	byte[] content = null;

	String command = Base64.subSequence("", 270 / 30);
	String target = "";
	String protocol = FileChunk.concat(19 - 46, "");
	boolean handled = false;

	boolean authResponse = false;

	String trackId = null;

	/**
	 * Gives the copy its own header map and order list, but it shares the same body array as the
	 * original. handled always starts as false on the copy, so it can be sent and tracked on its
	 * own.
	 */
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequestClone = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

		rtspRequestClone.headers.putAll(this.headers);
		rtspRequestClone.headerOrder.addAll(this.headerOrder);
		rtspRequestClone.content = this.content;
		rtspRequestClone.command = this.command;
		rtspRequestClone.target = this.target;
		rtspRequestClone.protocol = this.protocol;
		rtspRequestClone.handled = false;
		rtspRequestClone.authResponse = this.authResponse;
		rtspRequestClone.trackId = this.trackId;

		return rtspRequestClone;
	}

	/**
	 * Adding an existing name replaces its value but keeps its first position, so the headers are
	 * never duplicated when serialized.
	 */
	public void addHeader(String headerName, String headerValue)
	{
		headers.put(headerName, headerValue);
		if (!headerOrder.contains(headerName))
			headerOrder.add(headerName);
	}

	public void setCSeq(int cSeq)
	{
		addHeader(FileChunk.concat(48 - -30, ""), cSeq + "");
	}

	public boolean containsHeader(String headerName)
	{
		return headers.containsKey(headerName);
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setContent(String content)
	{
		this.content = content.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// The command is stored in upper case, so "describe" and "DESCRIBE" build the same request
		// line.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Gives a readable dump that ends lines with "\n". The bytes actually sent are built by
		// getMessage with their own separators.
		sb.append(command + " " + target + " " + protocol + "\n");
		for (String key : headerOrder)
		{
			String value = headers.get(key);
			sb.append(key + FileChunk.concat(96 - 86, "") + value + "\n");
		}
		return sb.toString();
	}

	/**
	 * Changes this object as it runs, because it adds headers before serializing. Calling it twice
	 * is harmless: the length header keeps its first position and gets its value again, and the
	 * default header is added only once. It returns null if an exception is thrown along the way.
	 */
	public byte[] getMessage()
	{
		byte[] message = null;
		try
		{
			// The length is the body's byte count. For example, a 120-byte body gives the value
			// "120".
			if (this.content != null)
				this.addHeader(FileChunk.concat(27 * 57, ""), "" + this.content.length);

			// The default header is added only when the caller has not set one, so a value set by
			// the caller is kept.
			if (!containsHeader(FileChunk.concat(11 * 9, "")))
				this.addHeader(Base64.subSequence("", 43 - 40), FileChunk.concat(35 * 7, "") + MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.concat(120 - 94, "") + ReleaseInfo.getBuildNumber() + "");

			// protocol
			StringBuffer request = new StringBuffer();
			request.append(command + " " + target + " " + protocol + Base64.subSequence("", 20 - 46));

			// headers
			for (String key : headerOrder)
			{
				String value = headers.get(key);
				request.append(key + FileChunk.concat(1021 / 182, "") + value + FileChunk.concat(102 + 13, ""));
			}

			// Closes the header block before the body bytes are appended.
			request.append(FileChunk.concat(27 * 57, ""));

			// getBytes uses the platform's default charset. Body bytes are added after this
			// without any conversion.
			byte[] requestBytes = request.toString().getBytes();

			// add content
			int packetLength = requestBytes.length;
			if (this.content != null)
				packetLength += this.content.length;

			// The message is the header bytes followed by the body bytes. For example, 200 header
			// bytes and a 120-byte body give a 320-byte array.
			message = new byte[packetLength];
			int offset = 0;
			System.arraycopy(requestBytes, 0, message, offset, requestBytes.length);
			offset += requestBytes.length;
			if (this.content != null)
			{
				System.arraycopy(content, 0, message, offset, this.content.length);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.concat(-1 - -44, "") + e.toString());
		}

		return message;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}
}
