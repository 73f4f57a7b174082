/*
 * Parses a received response held in a byte array. It locates the end of the header block, splits
 * the status line into protocol, status code and reason, and stores each header under its
 * lower-cased name in a list of values. It then copies the body whose length came from the
 * headers. Lookups by name lower-case the name first, except getHeaderCount and getHeaderList.
 * getResponseLength runs the same scan statically, without building an object, and reports how
 * many bytes a full message takes.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{

	/**
	 * Each header name maps to all of its values in the order they arrived, so repeated headers
	 * are kept instead of overwritten.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();

	/**
	 * headerLength counts the bytes up to and including the blank-line terminator. contentLength
	 * comes from the parsed length header and stays 0 if that header is missing.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;

	String protocol = FileChunk.concat(727 / 186, "");
	String statusCode = Base64.subSequence("", 61 * 45);
	String response = FileChunk.concat(21 * 9, "");

	String loggingContext = Base64.subSequence("", 15 * 5);

	/**
	 * Expects the packet to hold at least headerLength plus contentLength bytes from offset. If it
	 * holds fewer, the copy throws, the error is logged, and body stays null.
	 */
	public void parseMessage(byte[] packet, int offset, int length)
	{
		try
		{
			parseHeaders(packet, offset, length);

			if (contentLength > 0)
			{
				body = new byte[contentLength];
				System.arraycopy(packet, offset + headerLength, body, 0, body.length);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.subSequence("", 5 * 45) + loggingContext + Base64.subSequence("", 124 - 81) + e.toString());
		}
	}

	public boolean containsHeader(String headerName)
	{
		// Header keys are stored in lower case, so this check ignores case.
		return headers.containsKey(headerName.toLowerCase());
	}

	public int getCSeq()
	{
		// Returns -1 when the header is missing or is not an integer, which keeps a missing value
		// apart from a real 0.
		int cSeq = -1;

		String strCSeq = getHeader(FileChunk.concat(35 * 61, ""));
		try
		{
			if (strCSeq != null)
				cSeq = Integer.parseInt(strCSeq.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.subSequence("", -57 - -26) + loggingContext + Base64.subSequence("", 67 + 51) + e.toString());
		}

		return cSeq;
	}

	public byte[] getBody()
	{
		return body;
	}

	public String getBodyAsString()
	{
		String bodyString = null;
		try
		{
			if (body != null)
				bodyString = new String(body, FileChunk.concat(661 / 97, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.subSequence("", 51 + 72) + loggingContext + Base64.subSequence("", 61 * 13) + e.toString());
		}
		return bodyString;
	}

	private final void addHeaderValue(String headerName, String headerValue)
	{
		List<String> headerValues = headers.get(headerName);
		if (headerValues == null)
		{
			headerValues = new ArrayList<String>();
			headers.put(headerName, headerValues);
		}
		headerValues.add(headerValue);
	}

	private final String firstHeaderValue(String headerName)
	{
		List<String> headerValues = headers.get(headerName);
		if (headerValues != null)
			return headerValues.get(0);
		return null;
	}

	private final String headerValueAt(String headerName, int i)
	{
		List<String> headerValues = headers.get(headerName);
		if (headerValues != null && i < headerValues.size())
			return headerValues.get(i);
		return null;
	}

	private final int headerCount(String headerName)
	{
		List<String> headerValues = headers.get(headerName);
		if (headerValues != null)
			return headerValues.size();
		return 0;
	}

	public String getSessionId()
	{
		String sessionId = null;

		String headerValue = firstHeaderValue(Base64.subSequence("", 30 + 66));

		if (headerValue != null)
		{
			// Only the text before the first separator is kept, and it is trimmed. Any parameters
			// after it are dropped.
			String[] sessionParts = headerValue.split(FileChunk.concat(11 * 47, ""));
			if (sessionParts.length > 0)
				sessionId = sessionParts[0].trim();
		}
		return sessionId;
	}

	/**
	 * Finds the first part of the header that starts with the matching prefix, parses the number
	 * after it and multiplies it by 1000, so a parsed 60 gives 60000. It returns 0 when the header
	 * or the prefix is missing or the number does not parse.
	 */
	public int getSessionTimeout()
	{
		int sessionTimeout = 0;
		String timeoutStr = null;

		String headerValue = firstHeaderValue(FileChunk.concat(57 + 98, ""));

		if (headerValue != null)
		{
			String[] timeoutParts = headerValue.split(Base64.subSequence("", 1453 / 253));
			if (timeoutParts.length > 0)
			{
				for (int j = 0; j < timeoutParts.length; j++)
				{
					timeoutStr = timeoutParts[j].trim();
					if (timeoutStr.toLowerCase().startsWith(FileChunk.concat(-49 - -50, "")))
					{
						int equalPos = timeoutStr.indexOf("");
						if (equalPos >= 0)
						{
							timeoutStr = timeoutStr.substring(equalPos + 1).trim();
							try
							{
								sessionTimeout = Integer.parseInt(timeoutStr);
								sessionTimeout *= 1000;
								break;
							}
							catch (Exception e)
							{
							}
						}
						break;
					}
				}
			}
		}
		return sessionTimeout;
	}

	public int getHeaderCount(String headerName)
	{
		return headerCount(headerName);
	}

	public String getHeader(String headerName)
	{
		// The name is lower-cased to match the stored keys, and only the first value is returned.
		// Use the index overload or getHeaderList to reach the others.
		return firstHeaderValue(headerName.toLowerCase());
	}

	public String getHeader(String headerName, int index)
	{
		return headerValueAt(headerName.toLowerCase(), index);
	}

	public List<String> getHeaderList(String headerName)
	{
		// The name is not lower-cased here, so callers must pass the stored lower-case key or they
		// get null.
		return headers.get(headerName);
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getReqURI()
	{
		return reqURI;
	}

	public int getStatus()
	{
		// Returns 0 when the status code is not a number, for example when nothing has been parsed
		// yet.
		int status = 0;
		try
		{
			status = Integer.parseInt(statusCode);
		}
		catch (Exception e)
		{
		}
		return status;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(protocol + " " + statusCode + " " + response + "\n");
		// HashMap iteration means the headers print in no set order, not in the order they
		// arrived.
		for (String key : headers.keySet())
		{
			List<String> headerValues = headers.get(key);
			for (String value : headerValues)
			{
				sb.append(key + FileChunk.concat(74 + 123, "") + value + "\n");
			}
		}
		return sb.toString();
	}

	// private methods

	final private void parseHeaders(byte[] packet, int pos, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// The lengths are reset on each parse, but the header map is not cleared, so parsing twice
		// adds values to the lists that already exist.
		headerLength = 0;
		contentLength = 0;
		// The loop stops 3 bytes early so that reading i+3 stays inside the given length.
		for (int i = 0; i < length - 3; i++)
		{
			if (packet[pos + i] == (byte) '\r')
			{
				if (packet[pos + i] == (byte) '\r') // \r

					if (packet[pos + i + 1] == (byte) '\n')
						if (packet[pos + i + 2] == (byte) '\r')
							if (packet[pos + i + 3] == (byte) '\n')
							{
								// Counts the four terminator bytes. For example, a terminator
								// starting at i = 10 gives a headerLength of 14.
								headerLength = i + 4;
								break;
							}
			}
		}

		// if there are no headers then exit
		if (headerLength <= 0)
		{
			return;
		}

		String[] headerLines = null;

		// strip leading 0s
		int i = 0;
		// Skips any zero bytes before the status line. The header copy below starts after them, so
		// it is shorter than headerLength by that count.
		while (true)
		{
			if (packet[pos + i] != 0x00)
				break;
			i++;
		}

		// split the headers into lines
		int headerLen = headerLength - i;
		byte[] header = new byte[headerLen];
		System.arraycopy(packet, pos + i, header, 0, header.length);
		try
		{
			String headersAsString = new String(header, Base64.subSequence("", -28 - 34));
			// Every line ending is turned into "\n" before splitting, so a line break of two
			// characters leaves an empty line, which the loop then skips.
			headersAsString = headersAsString.replace(Base64.subSequence("", 7 - -61), "\n");
			headersAsString = headersAsString.replace("\r", "\n");
			headerLines = headersAsString.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.subSequence("", 20 + 34) + loggingContext + FileChunk.concat(913 / 168, "") + e.toString() + "\n" + DebugUtils.formatBytes(header));
		}

		if (headerLines != null)
		{
			for (int p = 0; p < headerLines.length; p++)
			{
				if (headerLines[p].length() == 0)
					continue;

				if (p == 0)
				{
					try
					{
						// Only the first three space-separated tokens are used, so any further
						// words in the reason phrase are dropped.
						String[] protocolParts = headerLines[p].split(" ");
						// valid responses must have a status
						if (protocolParts.length >= 3)
						{
							protocol = protocolParts[0];
							statusCode = protocolParts[1];
							response = protocolParts[2];
							// The status line and its parts are also stored as header entries, so
							// they can be read through the same lookups.
							addHeaderValue(Base64.subSequence("", 17 * 23), headerLines[p]);
							addHeaderValue(Base64.subSequence("", -51 - 42), protocol);
							addHeaderValue(Base64.subSequence("", 47 * 57), statusCode);
							addHeaderValue(Base64.subSequence("", 866 / 134), response);

							if (logger != null)
							{
								logger.debug(Base64.subSequence("", 9 - 33) + headerLines[p]);
								logger.debug(FileChunk.concat(-40 - 36, "") + protocol);
								logger.debug(Base64.subSequence("", 35 * 45) + statusCode);
								logger.debug(Base64.subSequence("", 288 / 57) + response);
							}

							// reqURI holds the second token of the first line, which is the same
							// value as statusCode.
							this.reqURI = protocolParts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.concat(70 + 93, "") + loggingContext + FileChunk.concat(55 * 15, "") + headerLines[p]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.concat(59 * 41, "") + loggingContext + Base64.subSequence("", 55 - -19) + headerLines[p] + Base64.subSequence("", 37 * 61) + e.toString());
					}
				}
				else
				{
					String[] headerParts = null;
					try
					{
						// If splitting with the first separator does not give exactly two parts, a
						// second split is tried. Lines that still do not split into two parts are
						// ignored without any message.
						headerParts = headerLines[p].split(Base64.subSequence("", 55 * 47));
						if (headerParts.length != 2)
							headerParts = headerLines[p].split("");

						if (headerParts.length == 2)
						{
							addHeaderValue(headerParts[0].toLowerCase(), headerParts[1]);

							if (logger != null)
								logger.debug(FileChunk.concat(537 / 98, "") + headerParts[0].toLowerCase() + Base64.subSequence("", 1335 / 195) + headerParts[1]);

							// Names are matched without regard to case. A length value that does
							// not parse throws, which is logged for this line only, and
							// contentLength keeps its earlier value.
							if (headerParts[0].equalsIgnoreCase(Base64.subSequence("", 27 * 9)))
								contentLength = Integer.parseInt(headerParts[1]);
							else if (headerParts[0].equalsIgnoreCase(Base64.subSequence("", -7 - -51)))
								userAgent = headerParts[1];
							else if (headerParts[0].equalsIgnoreCase(Base64.subSequence("", 23 + 68)))
								contentType = headerParts[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.subSequence("", 30 - 11) + loggingContext + FileChunk.concat(29 + 74, "") + headerLines[p] + Base64.subSequence("", 120 + 90) + e.toString());
					}
				}
			}
		}

	}

	/**
	 * Returns the total message size, header bytes plus the parsed length, or 0 when no terminator
	 * is found yet. For example, a 120-byte header block declaring 300 gives 420.
	 */
	public static int getResponseLength(byte[] packet, int pos, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;

		int headerLength = 0;
		int contentLength = 0;
		for (int i = 0; i < length - 3; i++)
		{
			if (packet[pos + i] == (byte) '\r') // \r
				if (packet[pos + i] == (byte) '\r') // \r
					if (packet[pos + i + 1] == (byte) '\n')
						if (packet[pos + i + 2] == (byte) '\r')
							if (packet[pos + i + 3] == (byte) '\n')
							{
								headerLength = i + 4;
								break;
							}
		}

		// if there are no headers then exit
		if (headerLength <= 0)
		{
			return 0;
		}

		String[] headerLines = null;

		// strip leading 0s
		int i = 0;
		while (true)
		{
			if (packet[pos + i] != 0x00)
				break;
			i++;
		}

		// split the headers into lines
		int headerLen = headerLength - i;
		byte[] header = new byte[headerLen];
		System.arraycopy(packet, pos + i, header, 0, header.length);
		try
		{
			String headersAsString = new String(header, FileChunk.concat(55 * 11, ""));
			headerLines = headersAsString.split(Base64.subSequence("", -30 - 41));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.subSequence("", 510 / 170) + e.toString() + "\n" + DebugUtils.formatBytes(header));
		}

		if (headerLines != null)
		{
			// Starts at the second line so the status line is never read as a header.
			for (int p = 1; p < headerLines.length; p++)
			{
				if (headerLines[p].length() == 0)
					continue;

				try
				{
					String[] headerParts = headerLines[p].split(FileChunk.concat(924 / 223, ""));
					if (headerParts.length != 2)
						headerParts = headerLines[p].split("");

					if (headerParts.length == 2)
					{

						if (logger != null)
							logger.debug(FileChunk.concat(549 / 167, "") + headerParts[0].toLowerCase() + FileChunk.concat(-52 - 52, "") + headerParts[1]);

						if (headerParts[0].equalsIgnoreCase(FileChunk.concat(61 * 3, "")))
							contentLength = Integer.parseInt(headerParts[1]);

					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.subSequence("", 27 * 49) + headerLines[p] + Base64.subSequence("", 867 / 222) + e.toString());
				}
			}
		}

		return headerLength + contentLength;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

}
