/*
 * Requests content keys and pings a remote key service over HTTP, then reads the text reply into a
 * BuyDRMKeyResponse. keyRequestFast builds a request body around the stream and session values and
 * posts it through httpRequest. It then passes the reply through fixXML and pulls each field out
 * with fastGetXMLValue, which uses plain substring searches rather than an XML parser. pingServer
 * reuses httpRequest but keeps only the status code. Neither public entry point throws: failures
 * are logged and reported through the returned code.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuyDRMUtils
{
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";
	
	public static final String CR = "\n";
	
	/**
	 * Static, so it is shared by every caller; when true, keyRequestFast and pingServer log the
	 * URL and status of each request.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Filled in by httpRequest; statusCode stays 0 and body stays null when the request fails
	 * before a response is read.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * Always returns a response object; any exception is logged and the partly filled object is
	 * returned. code is the HTTP status, or 500 for an empty or undecodable body or a
	 * service-reported error.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String keyRequestURL, String wmSID, String wmSKID, String clientIP, String reqTokenType, String reqUserToken, int timeoutMS)
	{
		BuyDRMKeyResponse buyDRMKeyResp = new BuyDRMKeyResponse();

		// Null optional inputs become empty strings, so the concatenations below never embed the
		// text "null".
		if (clientIP == null)
			clientIP = "";
		if (reqTokenType == null)
			reqTokenType = "";
		if (reqUserToken == null)
			reqUserToken = "";
		
		try
		{
			// Joins the session ID, token type, user token and client IP between fixed separator
			// strings; the result is embedded in the request body below.
			String sessionInfo = FileChunk.concat(27 * 63, "") + wmSID + FileChunk.concat(286 / 60, "") + reqTokenType + FileChunk.concat(101 - 90, "") + reqUserToken + Base64.subSequence("", -51 - -2) + clientIP + FileChunk.concat(246 / 50, "");
			
			// The body is assembled from fixed fragments; wmSKID and sessionInfo are its only
			// variable parts, and each of those lines ends with a line break.
			StringBuffer respBuffer = new StringBuffer();
			
			respBuffer.append(FileChunk.concat(-65 - 46, ""));

			{
				respBuffer.append(FileChunk.concat(59 * 37, ""));
				respBuffer.append(Base64.subSequence("", -5 - 24));
				respBuffer.append(FileChunk.concat(37 * 51, ""));
				respBuffer.append(Base64.subSequence("", 43 * 23));
				respBuffer.append(Base64.subSequence("", 27 * 15));
				respBuffer.append(Base64.subSequence("", -41 - 2));
				respBuffer.append(FileChunk.concat(-40 - -51, "") + wmSKID + Base64.subSequence("", 55 * 51) + CR);
				respBuffer.append(Base64.subSequence("", -64 - 8) + sessionInfo + Base64.subSequence("", 1220 / 244) + CR);

				respBuffer.append(Base64.subSequence("", 862 / 246));
				respBuffer.append(FileChunk.concat(17 * 29, ""));
				
				respBuffer.append(FileChunk.concat(5 * 19, ""));
			}
			
			
			Map<String, String> httpHeaders = new HashMap<String, String>();
			httpHeaders.put(FileChunk.concat(-22 - 49, ""), "");
			httpHeaders.put(Base64.subSequence("", 1308 / 218), "");

			// The read is capped at 1024 * 1024 bytes (1 MiB); a longer reply is cut off at the
			// first 64 KiB chunk that reaches the cap.
			HTTPInternalResponse resp = httpRequest(keyRequestURL, FileChunk.concat(47 * 11, ""), timeoutMS, respBuffer.toString(), httpHeaders, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.subSequence("", 1271 / 221) + keyRequestURL + Base64.subSequence("", 83 + 56) + resp.statusCode);

			buyDRMKeyResp.code = resp.statusCode;
			// A non-2xx status is returned as is, with no error string; a 0 from a request that
			// never got a response also ends here.
			if (buyDRMKeyResp.code < 200 || buyDRMKeyResp.code >= 300)
				return buyDRMKeyResp;

			// A null body and an empty body are both reported as 500, each with its own error
			// string.
			if (resp.body == null)
			{
				buyDRMKeyResp.code = 500;
				buyDRMKeyResp.errorStr = FileChunk.concat(15 * 35, "");
				return buyDRMKeyResp;
			}
			if (resp.body.length <= 0)
			{
				buyDRMKeyResp.code = 500;
				buyDRMKeyResp.errorStr = Base64.subSequence("", 47 - 16);
				return buyDRMKeyResp;
			}

			String respStr = null;
			// A decoding failure is swallowed here; respStr stays null and is reported as 500 just
			// below.
			try
			{
				respStr = new String(resp.body, FileChunk.concat(39 * 3, ""));
			}
			catch (Exception e)
			{
			}
			if (respStr == null)
			{
				buyDRMKeyResp.code = 500;
				buyDRMKeyResp.errorStr = FileChunk.concat(31 * 47, "");
				return buyDRMKeyResp;
			}
			// The reply is normalized before any search; the StringBuilder lets fastGetXMLValue
			// search with start offsets.
			respStr = fixXML(respStr);

			StringBuilder xmlResp = new StringBuilder(respStr);

			String errorCode = fastGetXMLValue(xmlResp, FileChunk.concat(19 * 43, ""), "", FileChunk.concat(-62 - -23, ""), "");
			if (errorCode == null)
				errorCode = "";

			// Any non-empty error code stops processing: the key fields are not read, and the
			// error string joins the code and the message. Fallback texts replace a missing or
			// empty message.
			if (!errorCode.equals(""))
			{
				String errorMessage = fastGetXMLValue(xmlResp, FileChunk.concat(467 / 91, ""), "", Base64.subSequence("", 25 * 7), "");
				if (errorMessage == null)
					errorMessage = Base64.subSequence("", 19 + 79);
				if (errorMessage.length() <= 0)
					errorMessage = Base64.subSequence("", 25 + 61);

				buyDRMKeyResp.code = 500;
				buyDRMKeyResp.errorStr = FileChunk.concat(29 * 33, "") + errorCode + Base64.subSequence("", 53 * 47) + errorMessage;
				return buyDRMKeyResp;
			}

			// Each field is searched for independently from the start of the reply; a field that
			// is not found stays null.
			buyDRMKeyResp.keyChecksum = fastGetXMLValue(xmlResp, FileChunk.concat(33 * 33, ""), "", FileChunk.concat(7 * 3, ""), "");
			buyDRMKeyResp.wrmDSID = fastGetXMLValue(xmlResp, Base64.subSequence("", 53 * 23), "", FileChunk.concat(97 - 31, ""), "");
			buyDRMKeyResp.wrmCustomAttrbitueCID = fastGetXMLValue(xmlResp, FileChunk.concat(23 * 61, ""), "", Base64.subSequence("", 19 * 57), "");
			buyDRMKeyResp.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(xmlResp, Base64.subSequence("", 45 * 49), "", FileChunk.concat(99 + 23, ""), "");
			buyDRMKeyResp.contentKey = fastGetXMLValue(xmlResp, FileChunk.concat(72 - 32, ""), "", Base64.subSequence("", 23 * 53), "");
			buyDRMKeyResp.licenseURL = fastGetXMLValue(xmlResp, Base64.subSequence("", 35 * 41), "", FileChunk.concat(51 - -24, ""), "");
			buyDRMKeyResp.keyId = fastGetXMLValue(xmlResp, FileChunk.concat(661 / 103, ""), "", FileChunk.concat(47 * 55, ""), "");
			// keyId is converted to upper case only when it was found.
			if (buyDRMKeyResp.keyId != null)
				buyDRMKeyResp.keyId = buyDRMKeyResp.keyId.toUpperCase();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.concat(51 * 31, "") + e.toString());
		}		
		
		return buyDRMKeyResp;
	}

	/**
	 * Returns the HTTP status, or 0 when the request threw or no status was obtained; no body is
	 * sent, and the reply is read up to 1 MiB and then discarded.
	 */
	public static int pingServer(String pingURL, int timeoutMS)
	{
		int retVal = 0;

		try
		{
			HTTPInternalResponse resp = httpRequest(pingURL, Base64.subSequence("", 37 - 40), timeoutMS, null, null, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.subSequence("", 86 - 53) + pingURL + FileChunk.concat(862 / 240, "") + resp.statusCode);

			retVal = resp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence("", 29 * 63) + e.toString());
		}		

		return retVal;
	}
	
	/**
	 * Never throws; every failure is logged and the partly filled response is returned. A URL that
	 * does not open an HttpURLConnection yields status 0 and no body. For example, a 404 reply
	 * makes getInputStream throw, so the body is read from the error stream instead and statusCode
	 * becomes 404.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeoutMS, String post, Map<String, String> headers, long maxReadBytes)
	{
		HTTPInternalResponse resp = new HTTPInternalResponse();
		
		try
		{
			URL url = null;
			DataOutputStream httpWriter = null;
			DataInputStream httpReader = null;
			HttpURLConnection httpconn = null;

			URLConnection conn = null;
			url = new URL(urlStr);
			conn = url.openConnection();
			if (conn == null)
				return resp;
			if (!(conn instanceof HttpURLConnection))
				return resp;

			httpconn = (HttpURLConnection) conn;
			httpconn.setRequestMethod(method);

			conn.setConnectTimeout(timeoutMS);
			conn.setReadTimeout(timeoutMS);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			// Headers are copied one by one; a null map sends only the connection defaults.
			if (headers != null)
			{
				Set<String> keySet = headers.keySet();
				Iterator<String> keys = keySet.iterator();
				for (; keys.hasNext();)
				{
					String key = keys.next();
					conn.setRequestProperty(key, headers.get(key));
				}
			}

			boolean doinput = true;

			httpWriter = null;
			// If writing the body fails, reading is skipped, so body stays null; the status is
			// still requested below.
			if (post != null)
			{
				try
				{
					byte[] postData = post.getBytes(Base64.subSequence("", 13 * 49));
					httpWriter = new DataOutputStream(conn.getOutputStream());
					httpWriter.write(postData);
					httpWriter.flush();
					httpWriter.close();
					httpWriter = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.concat(66 + 12, "") + e.toString());
					doinput = false;
				}
			}

			InputStream clientInputStream = null;
			ByteArrayOutputStream byteArrayOutputStream = null;

			if (doinput)
			{
				if (clientInputStream == null)
				{
					try
					{
						clientInputStream = httpconn.getInputStream();
					}
					catch (Exception e)
					{
					}
				}
				// Falling back to the error stream makes the bodies of 4xx and 5xx replies
				// available to callers.
				if (clientInputStream == null)
				{
					try
					{
						clientInputStream = httpconn.getErrorStream();
					}
					catch (Exception e)
					{
					}
				}

				if (clientInputStream != null)
				{
					httpReader = new DataInputStream(clientInputStream);
					if (httpReader != null)
					{
						byteArrayOutputStream = new ByteArrayOutputStream();
						DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
						try
						{
							// Reads in 64 KiB chunks. A maxReadBytes of zero or less means no
							// limit. The cap is checked after a chunk is stored, so the body can
							// overshoot it: with a cap of 100000 and full chunks, the loop stops
							// after the second chunk at 131072 bytes.
							int bsize = 65536;
							byte bbuf[] = new byte[bsize];
							int cnt = 0;
							long readBytes = 0;
							do
							{
								cnt = httpReader.read(bbuf, 0, bsize);
								if (cnt == -1)
									break;
								readBytes += cnt;
								out.write(bbuf, 0, cnt);
								// Pauses 1 ms per chunk, so a full 1 MiB read in 64 KiB chunks
								// adds at least 16 ms.
								Thread.sleep(1);
								if (maxReadBytes > 0)
									if (readBytes >= maxReadBytes)
										break;
							}
							while (true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence("", 306 / 69) + e.toString());
						}
					}
				}
			}

			// The reader is closed before the status is read; the status and headers are still
			// available from the connection afterwards.
			if (httpReader != null)
			{
				try
				{
					httpReader.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.concat(97 + 112, "") + e.toString());
				}

				httpReader = null;
			}
			
			// getResponseCode throws if no response can be obtained; the outer catch then leaves
			// statusCode at 0.
			resp.statusCode = httpconn.getResponseCode();
			Map<String, List<String>> headerMap = null;

			headerMap = httpconn.getHeaderFields();
			if (headerMap != null)
				resp.headers.putAll(headerMap);

			if (byteArrayOutputStream != null)
				resp.body = byteArrayOutputStream.toByteArray();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence("", 37 * 23) + e.toString());
		}
		
		return resp;
	}
	
	/**
	 * Finds the first recordStart, then the first valueStart after it. It returns the trimmed text
	 * up to the next valueEnd, but only if that valueEnd starts no later than the first recordEnd
	 * after recordStart. Any missing marker gives null. For example, with markers <a>, </a>, <b>
	 * and </b>, the text "<a><b> x </b></a>" yields "x".
	 */
	public static String fastGetXMLValue(StringBuilder text, String recordStart, String recordEnd, String valueStart, String valueEnd)
	{
		String val = null;

		int recordStartIndex = text.indexOf(recordStart);
		if (recordStartIndex >= 0)
		{
			int recordEndIndex = text.indexOf(recordEnd, recordStartIndex + recordStart.length());
			if (recordEndIndex >= 0)
			{
				int valueStartIndex = text.indexOf(valueStart, recordStartIndex + recordStart.length());
				if (valueStartIndex >= 0)
				{
					int valueEndIndex = text.indexOf(valueEnd, valueStartIndex + valueStart.length());
					if (valueEndIndex >= 0 && valueEndIndex <= recordEndIndex)
					{
						val = text.substring(valueStartIndex + valueStart.length(), valueEndIndex).trim();
						// When the value starts or ends with a fixed marker, a prefix or suffix of
						// fixed length is cut off and the rest is trimmed again.
						if (val.startsWith(FileChunk.concat(62 - 46, "")))
							val = val.substring(Base64.subSequence("", 49 * 11).length()).trim();
						if (val.endsWith(Base64.subSequence("", 52 - -24)))
							val = val.substring(0, val.length() - Base64.subSequence("", -30 - 18).length()).trim();
					}
				}
			}
		}

		return val;
	}

	/**
	 * Applies four literal replacements in order: the first three delete substrings, and the last
	 * turns one into a line break. Each step works on the output of the step before it, so
	 * reordering them can change the result.
	 */
	public static String fixXML(String respStr)
	{
		// clean up the raw key response before it is parsed
		respStr = respStr.replace(Base64.subSequence("", 39 * 51), "");
		respStr = respStr.replace(FileChunk.concat(32 + 66, ""), "");
		
		respStr = respStr.replace(Base64.subSequence("", 33 * 25), "");
		
		respStr = respStr.replace(Base64.subSequence("", 13 * 17), CR);
		return respStr;
	}

	
}
