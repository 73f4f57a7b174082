/*
 * Parses a SIP request carried inside an RTMP request and exposes its headers, method, CSeq and
 * body. The constructor keeps the caller's byte array with its offset and length, then
 * `parseBytes` finds the blank line ending the header block and fills the header map, method type,
 * URI, content length, content type and user agent. Later getters read that map, so
 * `getBodyAsString` depends on parsing having found the header end and on the buffer still holding
 * the body after it. Session, IP and host lookups pass straight through to the wrapped RTMP
 * request. Two static helpers parse header bytes without building an instance.
 */
package com.lanteza.wms.sip;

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
import java.util.Set;

public class SIPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;
	

	/**
	 * Names from non-first lines are stored lower-cased, while the request line's pieces go in
	 * under separate keys; a repeated header keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including the closing CR LF CR LF; `getBodyAsString` starts
	 * reading the body right after it.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String contentType = "";
	private String userAgent = "";

	/**
	 * Assigned directly in the constructor, not copied, so changing the array afterwards changes
	 * what `getBodyAsString` returns.
	 */
	private byte[] data = null;
	private int dataOffset = 0;
	private int dataLength = 0;

	private RtmpRequestMessage rtmpRequest = null;

	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parses at once, so headers, method and lengths are ready when the constructor returns; input
	 * without a complete header block leaves them at their defaults.
	 */
	public SIPRequestMessage(RtmpRequestMessage request,
			byte[] data, int index, int length)
	{
		super();
		this.rtmpRequest = request;
		this.data = data;
		this.dataOffset = index;
		this.dataLength = length;
		this.parseRequest(data, index, length);
	}

	/**
	 * Adds to the existing header map without clearing it, so entries from an earlier parse stay.
	 */
	public void parseRequest(byte[] data, int index, int length)
	{
		parseBytes(data, index, length);
	}

	public IVHost getVHost()
	{
		return this.rtmpRequest.getVHost();
	}

	public String getHeader(String name)
	{
		return this.headers.get(name);
	}
	
	/**
	 * Compares the exact, case-sensitive name with eleven looked-up strings in turn and returns
	 * the first match; anything else yields `METHOD_UNKNOWN`, which is why `parseBytes`
	 * upper-cases the method first.
	 */
	public int methodNameToType(String methodName)
	{
		int method = METHOD_UNKNOWN;
		if (methodName.equals(FileChunk.concat(67 + 66, "")))
			method = SIPRequestMessage.METHOD_INVITE;
		else if (methodName.equals(FileChunk.concat(1406 / 251, "DEL")))
			method = SIPRequestMessage.METHOD_ACK;
		else if (methodName.equals(FileChunk.concat(54 - 43, "")))
			method = SIPRequestMessage.METHOD_CANCEL;
		else if (methodName.equals(Base64.subSequence("", 43 * 25)))
			method = SIPRequestMessage.METHOD_OPTIONS;
		else if (methodName.equals(FileChunk.concat(13 * 7, "")))
			method = SIPRequestMessage.METHOD_BYE;
		else if (methodName.equals(FileChunk.concat(15 * 19, "")))
			method = SIPRequestMessage.METHOD_REFER;
		else if (methodName.equals(Base64.subSequence("", 108 - 31)))
			method = SIPRequestMessage.METHOD_NOTIFY;
		else if (methodName.equals(FileChunk.concat(570 / 87, "")))
			method = SIPRequestMessage.METHOD_MESSAGE;
		else if (methodName.equals(FileChunk.concat(28 + 27, "")))
			method = SIPRequestMessage.METHOD_SUBSCRIBE;
		else if (methodName.equals(FileChunk.concat(36 - -31, "")))
			method = SIPRequestMessage.METHOD_INFO;
		else if (methodName.equals(FileChunk.concat(37 + 104, "")))
			method = SIPRequestMessage.METHOD_REGISTER;
		return method;
	}

	/**
	 * Parses the whole given range into a fresh map without stopping at a blank line. Line breaks
	 * are normalized to "\n" before splitting and blank lines are skipped. If decoding fails, the
	 * error is logged and an empty map is returned.
	 */
	public static Map<String, String> fullParseHeader (byte data[], int start, int len)
	{
		Map<String,String> headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled()) logger = null;

		String headerText[] = null;
		
		try
		{
			headerText = new String(data, start, len, FileChunk.concat(5 * 47, "")).replace(FileChunk.concat(-9 - -8, ""),
					"\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class)
			.error(Base64.subSequence("", 53 * 49)+e.toString()+"\n"+DebugUtils.formatBytes(data));
		}
		if (headerText != null)
			for (int i = 0; i < headerText.length; i++)
			{
				if (headerText[i].length() == 0)
					continue;
				// Only index 0 is the request line; if the data begins with a line break, that
				// entry is empty and skipped, so no request-line keys are stored.
				if (i == 0)
				{
					try
					{
						String fields[] = headerText[i].split(" ");
						headers.put(FileChunk.concat(51 * 49, ""), headerText[i]);
						headers.put(Base64.subSequence("", -91 + 93), fields[0].toUpperCase());
						// `substring(1)` drops the first character of the second field; an empty
						// second field, as from a double space, throws, and the catch logs it
						// after the first two keys were already stored.
						headers.put(FileChunk.concat(1732 / 252, ""),
								fields.length > 1 ? fields[1].substring(1) : "");
						headers.put(Base64.subSequence("", -29 - 46), fields.length > 2 ? fields[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class)
								.error(FileChunk.concat(60 + 21, "")+headerText[i] + FileChunk.concat(9 * 35, "") + e.toString());
					}
					continue;
				}
						
				try
				{
					String parts[] = headerText[i].split(Base64.subSequence("", 8 + 119));
					if (parts.length != 2)
						parts = headerText[i].split("");
					
					if (parts.length == 2)
					{
						headers.put(parts[0].toLowerCase(), parts[1]);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence("", -24 - -54)+headerText[i]+FileChunk.concat(520 / 90, "")+e.toString());
				}
			}
		
		return headers;
	}

	
	/**
	 * Returns null when no CR LF CR LF lies within `len` bytes, otherwise {headerLength,
	 * contentLength}. For "A\r\n\r\n" the match is at i = 1, giving headerLength 5 and
	 * contentLength 0.
	 */
	public static int[] quickParseHeader (byte data[], int start, int len)
	{
		int result[] = null;

		int headerLength = 0;
		int contentLength = 0;
		
		// the header block ends at the first empty line (CR LF CR LF)
		for (int i = 0; i < len - 3; i++)
		{
			// The bound `len - 3` keeps `start + i + 3` inside the window, so a terminator that
			// runs past the range is not found.
			if (data[start+i] == '\r' &&
					data[start+i] == '\r' &&
					data[start+i + 1] == '\n' &&
					data[start+i + 2] == '\r' &&
					data[start+i + 3] == '\n')
			{
				headerLength = i + 4;
				break;
			}
		}
		
		if(headerLength > 0)
		{
			byte clone[] = null;
			String headerText[] = null;
			
			clone = new byte[headerLength];
			System.arraycopy(data, start, clone, 0, headerLength);
		
			try
			{
				headerText = new String(clone, FileChunk.concat(1016 / 153, "")).replace(Base64.subSequence("", 115 / 37),
						"\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class)
				.error(FileChunk.concat(43 * 27, "")+e.toString()+"\n"+DebugUtils.formatBytes(clone));
			}
			
			if (headerText != null)
				for (int i = 0; i < headerText.length; i++)
				{
					if (headerText[i].length() == 0)
						continue;
					if (i <= 0)
						continue;
					try
					{
						String parts[] = headerText[i].split(Base64.subSequence("", 1359 / 200));
						if (parts.length != 2)
							parts = headerText[i].split("");
						if (parts.length == 2 && parts[0].equalsIgnoreCase(Base64.subSequence("", 62 + 125)))
						{
							// The first parsed match ends the search; if the value does not parse,
							// the exception is logged and the loop goes on, so a later duplicate
							// can still supply it, otherwise 0 stays.
							contentLength = Integer.parseInt(parts[1]);
							break;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence("", 12 - -58)+headerText[i]+FileChunk.concat(272 / 79, "")+e.toString());
					}
				}
			result = new int[2];
			result[0] = headerLength;
			result[1] = contentLength;
		}
		
		return result;
	}
	
	
	/**
	 * Uses the same terminator scan as `quickParseHeader` but fills this instance's state,
	 * decoding only the header bytes and splitting with one looked-up separator.
	 */
	private final void parseBytes(byte data[], int start, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled()) logger = null;

		String headerText[] = null;
		
		// Reset first, so a reparse that finds no terminator leaves both lengths at 0 instead of
		// stale values.
		headerLength = 0;
		contentLength = 0;
		
		// the header block ends at the first empty line (CR LF CR LF)
		for (int i = 0; i < len - 3; i++)
		{
			if (data[start+i] == '\r' &&
					data[start+i] == '\r' &&
					data[start+i + 1] == '\n' &&
					data[start+i + 2] == '\r' &&
					data[start+i + 3] == '\n')
			{
				headerLength = i + 4;
				break;
			}
		}
		
		if(headerLength <= 0)
			return;
			
		byte clone[] = new byte[headerLength];
		System.arraycopy(data, start, clone, 0, headerLength);
		
		try
		{
			headerText = new String(clone, FileChunk.concat(959 / 152, "")).split(Base64.subSequence("", 1385 / 241));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class)
			.error(Base64.subSequence("", 104 / 34)+e.toString()+"\n"+DebugUtils.formatBytes(clone));
		}

		if (headerText != null)
			for (int i = 0; i < headerText.length; i++)
			{
				if (headerText[i].length() == 0)
					continue;
				if (i == 0)
				{
					try
					{
						String parts[] = headerText[i].split(" ");
						// With fewer than three fields the line is logged as an error and
						// `methodType` and `requestUri` keep their previous values; fields beyond
						// the third are ignored.
						if (parts.length >= 3)
						{
							String method = parts[0].toUpperCase();
							headers.put(Base64.subSequence("", 19 * 55), headerText[i]);
							headers.put(FileChunk.concat(59 - 29, ""), method);
							headers.put(FileChunk.concat(-35 - -26, ""), parts[1]);
							headers.put(Base64.subSequence("", 55 * 9), parts[2]);
							
							methodType = methodNameToType(method);
							
							if (logger != null)
							{
								logger.debug(Base64.subSequence("", 952 / 183) + headerText[i]);
								logger.debug(FileChunk.concat(24 + 68, "") + method);
								logger.debug(FileChunk.concat(64 + 52, "") + parts[1]);
								logger.debug(Base64.subSequence("", 68 + 54) + parts[2]);
							}

							requestUri = parts[1];
						}
						else
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.concat(19 * 61, "")+headerText[i]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.concat(986 / 145, "")+headerText[i]+Base64.subSequence("", 710 / 202)+e.toString());
					}
					continue;
				}
				try
				{
					String parts[] = headerText[i].split(Base64.subSequence("", 37 * 27));
					if (parts.length != 2)
						parts = headerText[i].split("");
					if (parts.length == 2)
					{
						// Stored before the special names are checked, so a non-numeric length
						// still lands in the map even though `parseInt` throws and the
						// `contentLength` field keeps its reset value.
						headers.put(parts[0].toLowerCase(), parts[1]);

						if (logger != null)
							logger.debug(FileChunk.concat(83 + 74, "") + parts[0].toLowerCase() + Base64.subSequence("", 19 + 42) + parts[1]);

						if (parts[0].equalsIgnoreCase(FileChunk.concat(11 * 19, "")))
							contentLength = Integer.parseInt(parts[1]);
						else if (parts[0].equalsIgnoreCase(FileChunk.concat(26 - -53, "")))
							contentType = parts[1];
						else if (parts[0].equalsIgnoreCase(Base64.subSequence("", 110 - 26)))
							userAgent = parts[1];
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence("", 687 / 104)+headerText[i]+Base64.subSequence("", -64 - 59)+e.toString());
				}
			}
	}

	/**
	 * Reads the header map, not the `contentLength` field, and gives 0 when the header is missing
	 * or not a plain integer; for example " 12" with a leading space fails `Integer.parseInt`.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String strLength = this.headers.get(Base64.subSequence("", 662 / 102));

		if (strLength != null)
		{
			try
			{
				contentLength = Integer.parseInt(strLength);
			}
			catch (Exception e)
			{
			}
		}
		return contentLength;
	}

	public String getMethodString()
	{
		String ret = headers.get(Base64.subSequence("", 279 / 57));
		return (ret == null) ? FileChunk.concat(57 * 15, "") : ret;
	}

	/**
	 * Returns the first space-separated token as an int, so "42 INVITE" gives 42; a missing header
	 * or non-numeric token gives 0, which `buildForbiddenResponse` then echoes.
	 */
	public int getCSeq()
	{
		int ret = 0;
		String cseq = headers.get(Base64.subSequence("", 19 * 63));
		if (cseq != null)
		{
			String parts[] = cseq.split(" ");
			if (parts.length > 0)
			{
				try
				{
				ret =  Integer.parseInt(parts[0]);
				}
				catch (Exception e)
				{
				}
			}
		}

		return  ret;
	}

	public int getMethod()
	{
		return methodType;
	}

	public String getTrackId()
	{
		String trackId = null;
		String first = this.headers.get(Base64.subSequence("", 693 / 192));
		if (first != null)
		{
			String parts[] = first.split("");
			if (parts.length > 0)
				trackId = parts[parts.length - 1];
		}
		return trackId;
	}

	/**
	 * The body starts at `dataOffset + headerLength`: with offset 10, header 120 and length 30 it
	 * copies bytes 130 to 159. If the buffer is shorter, `arraycopy` throws, the error is logged
	 * and "" is returned.
	 */
	public String getBodyAsString()
	{
		String ret = "";
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				byte body[] = new byte[contentLength];
				System.arraycopy(data, dataOffset + headerLength, body, 0, contentLength);
				ret = new String(body, FileChunk.concat(706 / 168, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class)
						.error(FileChunk.concat(1213 / 249, "")+e.toString());
			}
		}

		return ret;
	}

	/**
	 * The session ID is kept in the RTMP session info, not in this message, and is null when no
	 * session info exists.
	 */
	public String getSessionId()
	{
		String sessionID = null;
		RtmpSessionInfo rtmpSession = this.rtmpRequest.getSessionInfo();
		if (rtmpSession != null)
		{
			 sessionID = rtmpSession.getRTSPSessionId();
		}
		return sessionID;
	}

	public void setSessionId(String sessionID)
	{
		RtmpSessionInfo rtmpSession = rtmpRequest.getSessionInfo();
		if (rtmpSession != null)
			 rtmpSession.setRTSPSessionId(sessionID);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Has no null check, so missing session info raises a NullPointerException here.
	 */
	public String getIp()
	{
		return this.rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{		
		return this.rtmpRequest.getHostPort();
	}

	/**
	 * Writes the raw first line, then every header except four excluded keys in HashMap order,
	 * which is unspecified, then the body when `getContentLength` is positive.
	 */
	@Override
	public String toString()
	{
		String ignoredKeys[] = { Base64.subSequence("", 48 + 76), FileChunk.concat(979 / 218, ""), FileChunk.concat(57 * 53, ""), FileChunk.concat(384 / 57, "") };
		List<String> ignoredList = new ArrayList<String>();
		for (int i = 0; i < ignoredKeys.length; i++)
			ignoredList.add(ignoredKeys[i]);
		StringBuffer sb = new StringBuffer();
		sb.append(this.headers.get(FileChunk.concat(43 * 41, "")) + '\n');
		Set<String> keys = headers.keySet();
		for (String key : keys)
		{
			if (ignoredList.contains(key))
				continue;
			sb.append(key + Base64.subSequence("", 39 * 57) + headers.get(key) + '\n');
		}
		if (getContentLength() > 0)
			sb.append(Base64.subSequence("", -31 - -57) + getBodyAsString() + FileChunk.concat(-43 + 99, ""));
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
