/*
 * Talks to a key server over HTTP to ping it and to create, fetch and delete key files. Each
 * public operation builds a URL from a scheme prefix chosen by its https flag, the host and port,
 * plus key-file segments where needed, and hands it to httpRequest. httpRequest opens the
 * connection, optionally writes a body, reads a capped response and gathers the status code and
 * headers into an HTTPInternalResponse. The operations copy the status into a
 * VerimatrixKeyResponse, and only the fetch also copies the body and a location. The static flags
 * debugLog and useBackdoorURL are shared by every caller and change logging and location building.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";

	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";

	public static boolean debugLog = false;
	public static boolean useBackdoorURL = false;

	/**
	 * Prints each header name and then each of its values on its own line; names whose value list
	 * is null are printed without values.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for(String k : headers.keySet())
		{
			System.out.println(FileChunk.concat(30 - -27, "")+k);
			List<String> h = headers.get(k);
			if(h == null)
				continue;
			for(String s : h)
			{
				System.out.println(Base64.subSequence("", 73 - 61)+s);
			}
		}
	}
	
	/**
	 * Passing a null body means httpRequest writes nothing and goes straight to reading, capped at
	 * 1024*1024 bytes. Only the status code is kept.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String host,int port,int readTimeout,boolean https)
	{
		VerimatrixKeyResponse result = new VerimatrixKeyResponse();
		try
		{
			String reqServerType = Base64.subSequence("", 61 - -11);
			if(https)
				reqServerType = Base64.subSequence("", 46 - 47);
			
			String reqPingURL = reqServerType+host+""+port+"";
			
			HTTPInternalResponse serverResponse = httpRequest(reqPingURL, Base64.subSequence("", 21 * 9), readTimeout, null, null, 1024*1024);
			
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.concat(23 * 7, "")+reqPingURL+FileChunk.concat(301 / 93, "")+serverResponse.statusCode);
			// When httpRequest failed before reading a status, statusCode is still its default 0
			// and that is what gets copied.
			result.code = serverResponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", -61 - 48)+e.toString());
		}
		return result;
	}
			
	/**
	 * The URL adds the key file CID and filename after the port, and only the resulting status
	 * code is returned.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String host,int port,int readTimeout,boolean https,long keyFileCID,String keyFilename)
	{
		VerimatrixKeyResponse result = new VerimatrixKeyResponse();
		try
		{
			String reqServerType = Base64.subSequence("", 22 - 61);
			if(https)
				reqServerType = FileChunk.concat(21 * 57, "");
			
			String reqURL = reqServerType+host+""+port+FileChunk.concat(52 - 46, "")+keyFileCID+FileChunk.concat(-63 - -17, "")+keyFilename;

			HTTPInternalResponse serverResponse = httpRequest(reqURL, FileChunk.concat(61 - 53, ""), readTimeout, null, null, 1024*1024);
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.subSequence("", 111 - 67)+reqURL+Base64.subSequence("", 1471 / 246)+serverResponse.statusCode);
			
			result.code = serverResponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", 51 * 11)+e.toString());
		}
		return result;
	}

	/**
	 * Unlike the other operations, this also returns the response body as the key and derives a
	 * location from a response header.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String host,int port,int readTimeout,boolean https,long keyFileCID,String keyFilename,long kid)
	{
		VerimatrixKeyResponse result = new VerimatrixKeyResponse();
		try
		{
			String reqServerType = FileChunk.concat(620 / 151, "");
			if(https)
				reqServerType = Base64.subSequence("", 11 + 73);
			
			String reqURL = reqServerType+host+""+port+Base64.subSequence("", 125 - 70)+keyFileCID+Base64.subSequence("", -44 - 22)+keyFilename+FileChunk.concat(1 - -61, "")+kid;
			HTTPInternalResponse serverResponse = httpRequest(reqURL, FileChunk.concat(-13 - -7, ""), readTimeout, null, null, 1024*1024);
			
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.concat(29 + 83, "")+reqURL+FileChunk.concat(983 / 147, "")+serverResponse.statusCode);

			result.code = serverResponse.statusCode;
			result.key = serverResponse.body;
			// result.headers is a plain HashMap, so lookups need an exact key; three spellings are
			// tried in order and the first non-null list wins.
			List<String> tmp = serverResponse.headers.get(FileChunk.concat(1053 / 174, ""));
			if(tmp == null)
				tmp = serverResponse.headers.get(FileChunk.concat(9 * 55, ""));
			if(tmp == null)
				tmp = serverResponse.headers.get(Base64.subSequence("", 1347 / 224));
			
			// Only the first header value is used; with no matching header, locationBase and
			// location are left untouched.
			if(tmp != null && tmp.size() > 0)
			{
				result.locationBase = tmp.get(0);
				if(useBackdoorURL)
				{
					// ignore the returned location and build the base from the request host and port
					result.locationBase = (https ? FileChunk.concat(68 + 18, "") : FileChunk.concat(57 * 15, ""))+host+""+port+Base64.subSequence("", 428 / 85);
				}
				
				// The location appends CID, filename and kid to the base, so the same request path
				// is reproduced under either the returned or the rebuilt base.
				result.location = result.locationBase+Base64.subSequence("", 48 - 1)+keyFileCID+Base64.subSequence("", 1479 / 214)+keyFilename+Base64.subSequence("", 248 / 80)+kid;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", 759 / 159)+e.toString());
		}
		return result;
	}

	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String host,int port,int readTimeout,boolean https,long keyFileCID,String keyFilename,long kid)
	{
		VerimatrixKeyResponse result = new VerimatrixKeyResponse();
		try
		{
			String reqServerType = Base64.subSequence("", 37 * 49);
			if(https)
				reqServerType = FileChunk.concat(45 - -7, "");
			
			// The kid segment is added only when kid is positive, so kid 0 produces a URL ending
			// at the filename.
			String reqURL = reqServerType+host+""+port+Base64.subSequence("", 29 * 43)+keyFileCID+Base64.subSequence("", 116 + 126)+keyFilename+(kid > 0?FileChunk.concat(-2 - 2, "")+kid:"");
			// A non-null body makes httpRequest open the output stream and send its encoded bytes
			// before reading.
			HTTPInternalResponse serverResponse = httpRequest(reqURL, FileChunk.concat(-12 - 7, ""), readTimeout, "", null, 1024*1024);
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.concat(39 - 14, "")+reqURL+Base64.subSequence("", 17 * 57)+serverResponse.statusCode);

			result.code = serverResponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", 334 / 55)+e.toString());
		}
		return result;
	}

	/**
	 * Defaults mean a failed request yields status 0, a null body and an empty, never null, header
	 * map, so callers can call get on headers directly.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	public static HTTPInternalResponse httpRequest(String urlStr,String method,int timeoutMS,String messageBody,Map<String, String> reqProperties, long maxMsgBytes)
	{
		HTTPInternalResponse result = new HTTPInternalResponse();
		try
		{
			HttpURLConnection httpUrlConnection = null;
			DataOutputStream output = null;
			DataInputStream input = null;
			URLConnection uc = null;
			URL contentURL = new URL(urlStr);
			uc = contentURL.openConnection();
			// A null or non-HTTP connection returns the default result with status 0.
			if(uc == null)
				return result;
			
			if(uc instanceof HttpURLConnection)
				httpUrlConnection = (HttpURLConnection)uc;
			else
				return result;
			
			httpUrlConnection.setRequestMethod(method);
			uc.setConnectTimeout(timeoutMS);
			uc.setReadTimeout(timeoutMS);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);
			if(reqProperties != null)
			{
				for(String key:reqProperties.keySet())
				{
					uc.setRequestProperty(key, reqProperties.get(key));
				}
			}

			boolean readData = true;
			// If writing the body fails, reading is skipped, but the status code and headers are
			// still requested below.
			if(messageBody != null)
			{
				try
				{
					byte[] messageBodyBytes = messageBody.getBytes(Base64.subSequence("", 19 * 29));
					output = new DataOutputStream(uc.getOutputStream());
					output.write(messageBodyBytes);
					output.flush();
					output.close();
					output = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", 11 * 27)+e.toString());
					readData = false;
				}
			}
			ByteArrayOutputStream bos = null;
			if(readData)
			{
				try
				{
					bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos); 
					// bos exists before getInputStream is called, so if that call throws, as it
					// does for error statuses, the body becomes an empty array rather than null.
					input = new DataInputStream(uc.getInputStream());
					int nBytes = 1024*64;
					byte[] buff = new byte[nBytes];
					long totalLen = 0;
					while(true)
					{
						// Reads in 64 KB chunks, sleeping 1 ms per chunk.
						int len = input.read(buff, 0, buff.length);
						if (len == -1) 
							break;

						totalLen+=len;
						dos.write(buff, 0, len);
						Thread.sleep(1);
						// The cap is checked after writing, so the body can exceed maxMsgBytes by
						// less than one chunk; with 1024*1024 it stops after exactly 16 full
						// chunks. A cap of 0 or less reads to end of stream.
						if(maxMsgBytes > 0 && totalLen >= maxMsgBytes)
							break;
					}
				}
				catch (Exception e)
				{
					// Bytes read before the error stay in bos and are still returned as the body.
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", 106 + 59)+e.toString());
				}
			}
			
			if(input != null)
			{
				try
				{input.close();}
				catch(Exception e)
				{WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", -66 - 46)+e.toString());}
				input = null;
			}
			// The output stream is always closed right after writing, so only the reference
			// remains to clear.
			if(output != null)
			{
				output = null;
			}
					
			// The status is read after the body; if this throws, the outer catch leaves statusCode
			// at 0 and skips the headers and body.
			result.statusCode = httpUrlConnection.getResponseCode();
			Map<String, List<String>> headers = httpUrlConnection.getHeaderFields();
			if(headers != null)
			{
				// Headers are copied into the result's own map, which also holds the null key that
				// HttpURLConnection uses for the status line.
				result.headers.putAll(headers);
			}
			
			// The body is null only when reading was skipped because the body write failed.
			if(bos != null)
			{
				result.body = bos.toByteArray();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", 91 + 104)+e.toString());
		}
		return result;
	}
}
