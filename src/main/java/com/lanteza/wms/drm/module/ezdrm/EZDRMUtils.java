/*
 * Sends a key request over HTTP and turns the reply into an EZDRMKeyResponse, and can also probe a
 * server for its status code. keyRequest builds a request body from helper strings, the method and
 * schema names, the scheme type and the video id. It hands that body and two headers to
 * httpRequest, and reads fields from the reply with XPath only when the status is in the 2xx
 * range. pingServer calls httpRequest with no payload and no headers. httpRequest opens the
 * connection, writes any payload, reads up to a size cap from the normal or error stream, and
 * reports status, headers and body; it logs failures instead of throwing, so callers see a status
 * of 0 when nothing came back.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils  
{
	public  static final String EZDRM_KEYREQUEST_SCHEMANAME 		= "";
	public  static final String EZDRM_KEYREQUEST_METHOD 			= "";
	public  static final String CR = "\n";
	
	/**
	 * When true, keyRequest and pingServer log each reply's status at info level; it is a shared
	 * static, so setting it affects every caller.
	 */
	public  static boolean debugLog = false;

    
	/**
	 * Never throws: any failure is logged and the partly filled response is returned, so callers
	 * must check code and the null fields. reqDRMAuthKey is the address handed to httpRequest, and
	 * timeout is passed on as both connect and read timeout.
	 */
	public  static EZDRMKeyResponse keyRequest(String reqDRMAuthKey, String reqDRMSchemeType, String reqDRMVideoId, int timeout)
	{
		EZDRMKeyResponse resp = new EZDRMKeyResponse();
		String methodName = Base64.subSequence("", -23 - 15);
		String schemaName = Base64.subSequence("", 859 / 131);
		
		try
		{
			// The body is assembled piece by piece, with the scheme type and video id inserted
			// unchanged between fixed pieces, each of those lines ending with CR.
			StringBuffer soapRequest = new StringBuffer();
			soapRequest.append(Base64.subSequence("", 39 - -11));
			soapRequest.append(FileChunk.concat(39 * 57, ""));
			soapRequest.append(Base64.subSequence("", 27 * 15));
			soapRequest.append(Base64.subSequence("", 741 / 111));
			soapRequest.append(FileChunk.concat(26 - 17, ""));
			soapRequest.append(FileChunk.concat(55 * 33, ""));
			soapRequest.append("" + methodName + FileChunk.concat(79 + 67, "") + schemaName + Base64.subSequence("", 27 + 83) + CR);
			soapRequest.append(FileChunk.concat(528 / 81, "") + reqDRMSchemeType + FileChunk.concat(-65 - 31, "") + CR);
			soapRequest.append(FileChunk.concat(912 / 132, "") + reqDRMVideoId + FileChunk.concat(-62 - -51, "") + CR);
			soapRequest.append(FileChunk.concat(27 * 3, "") + methodName + "" + CR);
			soapRequest.append(Base64.subSequence("", 35 * 17));			
			soapRequest.append(Base64.subSequence("", 284 / 93));

			Map<String,String> headerValues = new HashMap<String,String>();
			headerValues.put(FileChunk.concat(1104 / 188, ""), "");
			// The second header value joins schemaName and methodName with nothing between them.
			headerValues.put(FileChunk.concat(60 - 21, ""), schemaName + methodName);

			// The 1048576L cap (1 MiB) bounds how much of the reply body is kept.
			HTTPInternalResponse httpResponse = httpRequest(reqDRMAuthKey, Base64.subSequence("", -22 - 26), timeout, soapRequest.toString(), headerValues, 1048576L);
			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.subSequence("", -61 - 35) + reqDRMAuthKey + Base64.subSequence("", 17 * 51) + httpResponse.code);
			
			// code is stored before any parsing, so it survives a later parse failure; a 404, for
			// example, returns with code 404 and every string field still null.
			resp.code = httpResponse.code;		
			if (resp.code >= 200 && resp.code < 300)
			{
				if (httpResponse.body != null && httpResponse.body.length > 0)
				{
					String bodyStr = null;
					try
					{
						// Decoding to a String serves only as a check: if the named charset is
						// rejected, bodyStr stays null and parsing is skipped; the parser itself
						// reads the raw bytes.
						bodyStr = new String(httpResponse.body, FileChunk.concat(1162 / 170, ""));
					}
					catch (Exception e)
					{}
				
					if (bodyStr != null)
					{
						XPath responseXPath = XMLUtils.newXPathFactory().newXPath();
						ByteArrayInputStream bais = new ByteArrayInputStream(httpResponse.body);
						DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
						// With this feature set, the parser rejects any document containing a
						// DOCTYPE declaration; the resulting exception reaches the outer catch,
						// leaving the key fields null.
						docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						DocumentBuilder docBuilder = docFactory.newDocumentBuilder();					
						
						Document responseDoc = docBuilder.parse(bais);
						if (responseDoc != null)
						{
							Element responseDocElem = responseDoc.getDocumentElement();

							// Each field is read by an XPath expression from a helper string,
							// evaluated against the root element.
							resp.keyId      	= XMLUtils.getXMLPropertyStr(responseXPath, Base64.subSequence("", 82 + 108), responseDocElem);
							resp.keyChecksum    = XMLUtils.getXMLPropertyStr(responseXPath, FileChunk.concat(23 * 9, ""), responseDocElem);
							resp.contentKey     = XMLUtils.getXMLPropertyStr(responseXPath, FileChunk.concat(39 * 13, ""), responseDocElem);
							resp.licenseURL     = XMLUtils.getXMLPropertyStr(responseXPath, FileChunk.concat(10 - 36, ""), responseDocElem);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors from building, sending or parsing end here; resp keeps whatever code and
			// fields were set before the failure.
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.subSequence("", 561 / 82) + e.toString());
		}
		
		return resp;
	}

	/**
	 * Returns the server's HTTP status, or 0 when none was obtained; the request carries no body
	 * and no headers, and its method name comes from a helper string.
	 */
	public  static int pingServer(String url, int timeout)
	{
		int retResponseCode = 0;
		try
		{
			HTTPInternalResponse httpResponse = httpRequest(url, FileChunk.concat(49 * 49, ""), timeout, null, null, 1048576L);
			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.subSequence("", 76 + 40) + url + Base64.subSequence("", 27 * 57) + httpResponse.code);
			retResponseCode = httpResponse.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.subSequence("", 416 / 129) + e.toString());
		}
		return retResponseCode;
	}
	

	/**
	 * Returns an HTTPInternalResponse in every case: code stays 0 and body null when the address
	 * is not an HTTP URL or the connection fails, and exceptions are logged rather than thrown. A
	 * maxResponseSize of 0 or less disables the body cap.
	 */
	public static HTTPInternalResponse httpRequest(String httpGatewayAddr, String requestMethod, int timeout, String requestPayload, Map<String,String> headerValues, long maxResponseSize)
	{
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();
		
		try
		{
			InputStream is = null;			
			OutputStream os = null;
			DataInputStream dis = null;
			ByteArrayOutputStream baos = null;
			
			URL httpURL = new URL(httpGatewayAddr);
			URLConnection urlConnection = httpURL.openConnection();
			if (urlConnection == null)
				return httpResponse;
			// A non-HTTP scheme such as a file URL yields a plain URLConnection with no request
			// method or status, so the empty response is returned.
			if (!(urlConnection instanceof HttpURLConnection))
				return httpResponse;

			HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
			httpConnection.setRequestMethod(requestMethod);
			
			// The same timeout, in milliseconds, covers connecting and each read; 0 means wait
			// indefinitely.
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);			
			urlConnection.setUseCaches(false);
			
			if (headerValues != null)
			{
				// Headers must be set before getOutputStream or getInputStream connects, after
				// which setRequestProperty throws IllegalStateException.
				for (String key : headerValues.keySet())
					urlConnection.setRequestProperty(key, headerValues.get(key));
			}

			boolean success = true;
			// A null payload sends nothing; a failed write sets success to false, so the reply is
			// not read.
			if (requestPayload != null)
			{
				try
				{
					byte[] payloadBytes = requestPayload.getBytes(Base64.subSequence("", -11 - 7));

					DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
					dos.write(payloadBytes);
		    		dos.flush();
					dos.close();
					dos = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.subSequence("", 17 * 5) + e.toString());
					success = false;
				}
			}

			if (success)
			{
				// HttpURLConnection throws from getInputStream for statuses of 400 and above, so
				// the error stream is tried next to still capture the server's error body.
				try
				{
					is = httpConnection.getInputStream();
				}
				catch (Exception e)
				{}				
				if (is == null)
				{
					try
					{
						is = ((HttpURLConnection)urlConnection).getErrorStream();
					}
					catch (Exception e)
					{}
				}

				if (is != null) 
				{			
					dis = new DataInputStream(is);

					if (dis != null) 
					{
						baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						// The body is copied in 64 KiB chunks.
						int readSize = 65536;
						byte[] readBuffer = new byte[readSize];
						long totalBytes = 0;

						try
						{
							while(true)
							{
								int len = dis.read(readBuffer, 0, readSize);
								if (len == -1)							// end of file
									break;
								totalBytes += len;
								dos.write(readBuffer, 0, len);
								Thread.sleep(1);
								// The cap is checked after each chunk is written, so the kept body
								// can exceed maxResponseSize by less than one chunk; with the 1
								// MiB cap and full 65536-byte reads, reading stops after exactly
								// 16 chunks.
								if (maxResponseSize > 0 && totalBytes >= maxResponseSize)
									break;
							}
						}
						catch (Exception e)
						{
							// A read error keeps the bytes copied so far as the body.
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.concat(250 / 69, "") + e.toString());
						}
					}	
				}
			}

			if (dis != null)
			{
				try 
				{
					dis.close();
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.concat(1459 / 217, "") + e.toString());
				}
				dis = null;
			}
			
			os = null;
			// The status is read last; an exception here jumps to the outer catch, leaving code at
			// 0 and body unset even if bytes were read.
			httpResponse.code = httpConnection.getResponseCode();
			
			// HttpURLConnection's header map uses a null key for the status line, so that entry is
			// copied too.
			Map<String,List<String>> headersMap = httpConnection.getHeaderFields();
			if (headersMap != null)
				httpResponse.headers.putAll(headersMap);
				

			// baos is null only when no stream was obtained; an empty reply yields a zero-length
			// array instead.
			if (baos != null)
				httpResponse.body = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.subSequence("", 41 - -53) + e.toString());
		}
		
		return httpResponse;
	}	
	
	
	/**
	 * Holder filled by httpRequest; code 0 means no HTTP status was obtained, and headers starts
	 * as an empty map rather than null, so putAll can add to it directly.
	 */
	static class HTTPInternalResponse
	{
		int code;
		byte[] body;
		Map<String,List<String>> headers;
		
		HTTPInternalResponse()
		{
			code = 0;
			body = null;
			headers = new HashMap<String,List<String>>();
		}
	}
	
}
