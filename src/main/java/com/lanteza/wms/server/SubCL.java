/*
 * Runs the server's periodic license check. It gathers a machine identity: the product version, a
 * sorted list of MAC addresses, the serial number and the server and session GUIDs. It then tries
 * the configured check hosts in turn over HTTP, running a handshake, a key exchange and a
 * validation through one SubSes session, and uploads an encoded system and usage report. Reports
 * that cannot be sent are kept encrypted in a state file and replayed after a later successful
 * validation. cs runs the first check and arms the timer. pg starts an MR thread when the interval
 * has passed, and checking and lastCheckTime, guarded by the instance lock, keep pg from starting
 * a second thread.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds, applied to every connection sendRequest opens; gct reads it
	 * and sct replaces it.
	 */
	private int connectTimeout = 8000;

	/**
	 * Identity values set by collectSystemIdentity and copied into each new SubSes in checkServers
	 * and checkHost; they stay null until cs has run once.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGUID = null;
	private String sessionGUID = null;

	/**
	 * Time of the last passed cs check or of the last check started by pg. The value -1 means no
	 * cs check has succeeded yet, and pg starts nothing until it changes.
	 */
	private long lastCheckTime = -1;
	/**
	 * True while an MR thread started by pg is running; MR.run clears it under the same lock, so
	 * pg cannot start a second thread in the meantime.
	 */
	private boolean checking = false;

	/**
	 * Number of system reports built so far; it is written into each report and raised only when a
	 * report was built without an exception.
	 */
	private int checkCount = 0;
	/**
	 * Minimum gap between periodic checks, starting at 3,600,000 ms (one hour); cs may replace it
	 * with a whole number of hours read from the license info.
	 */
	private int checkIntervalMillis = 1000 * 60 * 60;

	/**
	 * Optional HTTP proxy with credentials, filled in by the constructor; a null proxy means
	 * sendRequest connects directly.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;

	/**
	 * The background check thread while it runs, cleared by MR.run when it finishes.
	 */
	private MR checkThread = null;

	/**
	 * Reads the proxy settings from the server properties, with the port defaulting to 8080 when
	 * its property is missing. Any exception, including a missing server instance, leaves the
	 * fields at their defaults, so construction does not fail.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHost = server.getProperties().getPropertyStr(Base64.subSequence("", 397 / 132), null);
				if (proxyHost != null)
				{
					int proxyPort = server.getProperties().getPropertyInt(FileChunk.concat(-13 - -22, ""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}

				proxyUser = server.getProperties().getPropertyStr(FileChunk.concat(39 - -42, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.subSequence("", -16 - -36), proxyPassword);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the connect timeout in milliseconds, 8000 unless sct changed it.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * Sets the connect timeout for later requests; a connection already opened keeps the value it
	 * was given.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins each entry as key, a fixed joiner and value, with a fixed separator between entries
	 * but not before the first. Keys and values are inserted as given, without escaping. HashMap
	 * order is unspecified, so the pair order can differ between runs. An empty map gives an empty
	 * string. For example, {a=1, b=2} gives a, J, 1, S, b, J, 2 in one of two orders, where J is
	 * the joiner and S the separator.
	 */
	private final String encodeParams(Map<String, String> params)
	{
		Iterator<String> keys = params.keySet().iterator();
		StringBuffer urlParamsBuffer = new StringBuffer();
		while (keys.hasNext())
		{
			String key = keys.next();
			String value = params.get(key);
			if (urlParamsBuffer.length() > 0)
				urlParamsBuffer.append(FileChunk.concat(37 + 60, ""));
			urlParamsBuffer.append(key + FileChunk.concat(98 + 67, "") + value + "");
		}
		return urlParamsBuffer.toString();
	}

	/**
	 * Sends one HTTP request and returns the whole response body. A non-null output is sent as the
	 * body with a length header. A non-null headers map receives the response header fields after
	 * the body is read. Connection, HTTP error-status and I/O failures are thrown to the caller,
	 * and each step method turns them into its code 4.
	 */
	private final byte[] sendRequest(String urlStr, String method, byte[] output, Map<String, String> requestProps, Map<String, List<String>> headers) throws Exception
	{
		DataInputStream in = null;
		DataOutputStream out = null;
		OutputStream output2 = null;

		URL url = new URL(urlStr);

		HttpURLConnection connection = null;

		if (proxy != null)
		{
			connection = (HttpURLConnection) url.openConnection(proxy);
			// Credentials go into a header only when both user and password are set; the value is
			// a fixed prefix plus the Base64 encoding of user and password joined with an empty
			// string.
			if (proxyUser != null & proxyPassword != null)
				connection.setRequestProperty(Base64.subSequence("", 57 * 59), FileChunk.concat(-29 - 54, "") + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
		}
		else
			connection = (HttpURLConnection) url.openConnection();

		// Only connecting is bounded here; no read timeout is set on the connection.
		connection.setConnectTimeout(gct());

		// POST or GET
		if (method != null)
			connection.setRequestMethod(method);

		// Send POST output.
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);

		// A fixed header is set to an empty value before the caller's properties are applied, so a
		// caller entry with the same key replaces it.
		connection.setRequestProperty(FileChunk.concat(192 / 40, ""), "");

		// set request data length
		if (output != null)
			connection.setRequestProperty(Base64.subSequence("", 15 + 62), output.length + "");

		// add request properties
		if (requestProps != null)
		{
			// Caller properties are applied last; the step methods use them to carry the encoded
			// parameter string and the session cookies.
			Iterator<String> keys = requestProps.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				String value = requestProps.get(key);
				connection.setRequestProperty(key, value);
			}
		}

		// write request data
		if (output != null)
		{
			// The body is written and flushed before getInputStream, which sends the request and
			// waits for the response.
			output2 = connection.getOutputStream();
			output2.write(output);
			output2.flush();
		}

		// read response data
		in = new DataInputStream(connection.getInputStream());
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		out = new DataOutputStream(bout);

		// Reads 64 KiB chunks until read returns -1 at end of stream, sleeping 1 ms after each
		// chunk; the buffer grows only as large as the body.
		int readCount = 0;
		int bufSize = 65536;
		byte buf[] = new byte[bufSize];
		while (true)
		{
			readCount = in.read(buf, 0, bufSize);

			if (readCount == -1)
				break;

			out.write(buf, 0, readCount);

			Thread.sleep(1);
		}

		// Headers are copied only after the whole body has been read; getHeaderFields also lists
		// the status line under a null key.
		if (headers != null)
		{
			Map<String, List<String>> responseHeaders = connection.getHeaderFields();
			headers.putAll(responseHeaders);
		}

		in.close();
		in = null;

		// The step methods ignore this body and read only the copied headers.
		return bout.toByteArray();
	}

	/**
	 * First step: sends a client nonce and checks the reply. Returns 0 on success, 4 if the
	 * request fails, and 5 if the status field does not match. Returns 2 if the authorize
	 * response, server nonce or realm is missing, or if the response is refused. Returns 1 for any
	 * other exception, including a missing status field, whose null value makes equals throw. On
	 * success the session holds the server nonce and realm that performKeyExchange needs.
	 */
	private final int performInitialHandshake(String urlBase, SubSes ses)
	{
		int code = 1;
		try
		{
			// Perform initial negotiation (Nonce exchange)

			HashMap<String, List<String>> hshout = new HashMap<String, List<String>>();

			Map<String, String> requestProps = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();


			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			// The nonce is generated by the session, so the same SubSes must be passed to the
			// later steps.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			String urlParams = encodeParams(params);
			// The parameters travel in a request header rather than in the URL or the body; the
			// session's cookie values go in a second header.
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), urlParams);
			String cookieStr = ses.getCookieValues();
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), cookieStr);

			try
			{
				sendRequest(urlBase, null, null, requestProps, hshout);
			}
			catch (Exception e)
			{
				return 4;
			}

			// processHeaders turns the raw header lists into single field values; every check
			// below reads from this map.
			Map<String, String> fields = ses.processHeaders(hshout);
			String x = fields.get(FileChunk.concat(31 - -4, ""));
			if (!x.equals(Base64.subSequence("", 412 / 86)))
				return 5;

			String resp = fields.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (resp == null)
				return 2;

			if (!ses.authorize(resp, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				return 2;

			String serverNonce = fields.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			// The nonce is stored before its null check, so a failed step can leave null in the
			// session; checkHost runs no further steps after a failure.
			ses.setServerNonce(serverNonce);
			if (serverNonce == null)
				return 2;

			String serverRealm = fields.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			ses.setServerRealm(serverRealm);
			if (serverRealm == null)
				return 2;

			code = 0;
		}
		catch (Exception e)
		{
		}

		return code;
	}

	/**
	 * Second step: sends the session's DH key value and, when step one set both nonce and realm,
	 * the authorize response, then has the session derive its encryption key from the reply.
	 * Returns 0 on success, 4 on request failure, 5 on status mismatch, 6 when the key field is
	 * missing or no key could be computed, and 1 on other exceptions.
	 */
	private final int performKeyExchange(String urlBase, SubSes ses)
	{
		int code = 1;
		try
		{
			HashMap<String, List<String>> hshout = new HashMap<String, List<String>>();

			Map<String, String> requestProps = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();


			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			String serverNonce = ses.getServerNonce();
			// Without a nonce and realm from step one the request is still sent, only without the
			// authorize parameter.
			if (serverNonce != null)
			{
				String serverRealm = ses.getServerRealm();
				if (serverRealm != null)
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), ses.getAuhtorizeResponse(serverNonce, serverRealm));
			}
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), ses.getDHKey());
			String urlParams = encodeParams(params);
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), urlParams);
			String cookieStr = ses.getCookieValues();
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), cookieStr);

			try
			{
				sendRequest(urlBase, null, null, requestProps, hshout);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> fields = ses.processHeaders(hshout);
			String x = fields.get(FileChunk.concat(263 / 70, ""));
			if (!x.equals(FileChunk.concat(518 / 92, "")))
				return 5;

			String encKey = fields.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			// A missing key field sets 6 and falls through to the return, while a failed
			// computation returns 6 at once; the caller sees the same code either way.
			if (encKey == null)
				code = 6;
			else
			{
				ses.calculateEncryptionKey(encKey);
				if (ses.getEncKey() == null)
					return 6;

				code = 0;
			}
		}
		catch (Exception e)
		{
		}

		return code;
	}

	/**
	 * Third step: sends the session-encoded serial number and a mode value, then compares the
	 * server's response with one the session computes locally. Returns 0 on success, 4 or 5 as in
	 * the other steps, and 3 when the response is missing or differs. Returns 7 when an optional
	 * info field is present and differs, and 1 on other exceptions. cs, checkServers and MR treat
	 * 3 and 7 differently from other failures.
	 */
	private final int performValidation(String urlBase, SubSes ses)
	{
		int code = 1;
		try
		{
			HashMap<String, List<String>> hshout = new HashMap<String, List<String>>();

			Map<String, String> requestProps = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			// This step runs after performKeyExchange, so the session already holds the derived
			// key when it encodes the serial bytes.
			byte serialBytes[] = (ses.getSerialNumber()).getBytes();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), ses.encodeToStr(serialBytes, 0, serialBytes.length));
			// Default mode value; the nested try replaces it when the decoded license info
			// contains a marker, and any error while reading that info keeps the default.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));

			try
			{
				String infoStr = (String) MediaStreamBase.sinfo.get("");
				BigInteger mod = (BigInteger) MediaStreamBase.sinfo.get("");
				String fullInfoStr = RTMPRequestAdapter.fS(mod.toByteArray(), infoStr);

				if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
				{
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
			}
			catch (Exception e)
			{
			}

			String urlParams = encodeParams(params);
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), urlParams);
			String cookieStr = ses.getCookieValues();
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), cookieStr);

			try
			{
				sendRequest(urlBase, null, null, requestProps, hshout);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> fields = ses.processHeaders(hshout);
			String x = fields.get(FileChunk.concat(20 - -21, ""));
			if (!x.equals(FileChunk.concat(327 / 50, "")))
				return 5;

			String resp = fields.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			if (resp == null)
				return 3;

			// The expected value is built from the serial number and a fixed string by the
			// session, so a match means the server's answer agrees with the client's own
			// computation.
			String cmpResp = ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
			if (!resp.equals(cmpResp))
				return 3;

			// The info field is optional; when it is absent the step passes on the response check
			// alone.
			String infoStr = fields.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if (infoStr != null)
			{
				cmpResp = ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
				if (!infoStr.equals(cmpResp))
					return 7;
			}

			code = 0;
		}
		catch (Exception e)
		{
		}

		return code;
	}

	/**
	 * Builds the plain-text system report as label-value lines, each ending in a newline. It
	 * covers a fixed tag, the version, MAC list and serial from the session, checkCount, the
	 * GUIDs, several system properties, the processor count, entries from the shared info map and,
	 * when non-empty, the license report. An exception stops the build and the partial text is
	 * returned.
	 */
	private final StringBuffer buildSystemInfoReport(SubSes ses)
	{
		StringBuffer strBuff = new StringBuffer();
		try
		{
			strBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			// Version, MAC and serial come from the session passed in, while checkCount and the
			// GUIDs come from this object, so collectSystemIdentity must have run for the GUIDs to
			// be non-null.
			strBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + ses.getWowzaProVersion() + "\n");
			strBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + ses.getMacAddress() + "\n");
			strBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + ses.getSerialNumber() + "\n");
			strBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + checkCount + "\n");
			strBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGUID + "\n");
			strBuff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGUID + "\n");

			// Build OS info
			String name = FileChunk.concat(-64 - -19, "");
			// Each block reads one system property by key and appends it under its label. If
			// reading throws, for example with a SecurityException, a fixed fallback text is used
			// instead. A property that is simply absent returns null and is appended as the text
			// null.
			String name_key = FileChunk.concat(435 / 68, "");
			String name_fn = RTMPRequestAdapter.fN(ModuleConnect.getNS(79));
			String name_s = null;
			try
			{
				name_s = System.getProperty(name_key);
			}
			catch (Exception e)
			{
				name_s = Base64.subSequence("", 45 - 18);
			}
			strBuff.append(name_fn + "" + name_s + "\n");
			
			name = Base64.subSequence("", 7 * 37);
			name_key = Base64.subSequence("", 29 * 63);
			name_fn = RTMPRequestAdapter.fN(ModuleConnect.getNS(80));
			try
			{
				name_s = System.getProperty(name_key);
			}
			catch (Exception e)
			{
				name_s = FileChunk.concat(677 / 187, "");
			}
			strBuff.append(name_fn + "" + name_s + "\n");
			
			name = FileChunk.concat(61 - 30, "");
			name_key = FileChunk.concat(85 - 52, "");
			name_fn = RTMPRequestAdapter.fN(ModuleConnect.getNS(81));
			try
			{
				name_s = System.getProperty(name_key);
			}
			catch (Exception e)
			{
				name_s = FileChunk.concat(1036 / 237, "");
			}
			strBuff.append(name_fn + "" + name_s + "\n");
			
			name = Base64.subSequence("", 50 + 76);
			name_fn = RTMPRequestAdapter.fN(ModuleConnect.getNS(82));
			try
			{
				// The processor count as a decimal string, e.g. "8".
				name_s = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception e)
			{
				name_s = Base64.subSequence("", 25 * 17);
			}
			strBuff.append(name_fn + "" + name_s + "\n");
			
			name = Base64.subSequence("", 45 * 33);
			name_key = FileChunk.concat(43 * 51, "");
			name_fn = RTMPRequestAdapter.fN(ModuleConnect.getNS(83));
			try
			{
				name_s = System.getProperty(name_key);
			}
			catch (Exception e)
			{
				name_s = Base64.subSequence("", -39 - 34);
			}
			strBuff.append(name_fn + "" + name_s + "\n");

			name = Base64.subSequence("", -42 - -21);
			name_key = FileChunk.concat(61 * 11, "");
			name_fn = RTMPRequestAdapter.fN(ModuleConnect.getNS(84));
			try
			{
				name_s = System.getProperty(name_key);
			}
			catch (Exception e)
			{
				name_s = FileChunk.concat(-14 - 58, "");
			}
			strBuff.append(name_fn + "" + name_s + "\n");

			name = FileChunk.concat(869 / 167, "");
			name_key = FileChunk.concat(51 - 56, "");
			name_fn = RTMPRequestAdapter.fN(ModuleConnect.getNS(85));
			try
			{
				name_s = System.getProperty(name_key);
			}
			catch (Exception e)
			{
				name_s = Base64.subSequence("", 35 * 59);
			}
			strBuff.append(name_fn + "" + name_s + "\n");
		
			name = Base64.subSequence("", -15 - -28);
			name_key = FileChunk.concat(1068 / 244, "");
			name_fn = RTMPRequestAdapter.fN(ModuleConnect.getNS(86));
			try
			{
				name_s = System.getProperty(name_key);
			}
			catch (Exception e)
			{
				name_s = FileChunk.concat(53 - -4, "");
			}
			strBuff.append(name_fn + "" + name_s + "\n");
		
			// Each list entry is split on a separator and only its first part is kept; the parts
			// are joined with an empty string, so entries "a|1" and "b|2" with "|" as separator
			// give "ab". A null list throws here and ends the report at this line.
			List<String> sinfoList = (List<String>) MediaStreamBase.sinfo.get(Base64.subSequence("", 41 - 17));
			name_s = "";
			for (String sinfoVal : sinfoList)
			{
				String splitStr[] = sinfoVal.split(FileChunk.concat(44 + 89, ""));
				if (splitStr.length >= 1)
				{
					if (name_s.length() > 0)
						name_s += "";
					name_s += splitStr[0];
				}
			}
			name_fn = RTMPRequestAdapter.fN(ModuleConnect.getN(157));
			strBuff.append(name_fn + "" + name_s + "\n");
		
			// buildLicenseReport returns an empty string when the license marker is absent or
			// anything fails, and then no line is added.
			name_s = buildLicenseReport();
			if (name_s.length() > 0)
			{
				name_fn = RTMPRequestAdapter.fN(ModuleConnect.getN(158));
				strBuff.append(name_fn + "" + name_s + "\n");
			}
				
			// Raised only after the whole report, license part included, has been built.
			checkCount++;
		}
		catch (Exception e)
		{
		}

		return strBuff;
	}

	/**
	 * When the decoded license info contains a marker, counts feature markers, reads the trial-day
	 * value and queries each usage tracker on the server once. The results go into four sections
	 * appended to one buffer. Any exception, or a missing marker, gives an empty string. A tracker
	 * key check that fails ends the process.
	 */
	private final String buildLicenseReport()
	{
		String name_s = "";

		try
		{
			StringBuffer strBuff = new StringBuffer();

			int trialDaysLeft = 0;
			
			String infoStr = (String) MediaStreamBase.sinfo.get("");
			BigInteger mod = (BigInteger) MediaStreamBase.sinfo.get("");
			String fullInfoStr = RTMPRequestAdapter.fS(mod.toByteArray(), infoStr);

			if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int proEncoderLicenses = 0;
				int proEncoderSessions = 0;
				int proEncoderServerApps = 0;
				int transcoderSessions = 0;

				// Each feature count rises once per marker found; the tests use > 0, so a marker
				// at position 0 does not count. A count of 2 selects a different flag text below
				// than a count of 0 or 1.
				if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)		
					proEncoderLicenses += 1;
				if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)		
					proEncoderLicenses += 1;

				if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)		
					proEncoderSessions += 1;
				if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)		
					proEncoderSessions += 1;

				if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)		
					proEncoderServerApps += 1;
				if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)		
					proEncoderServerApps += 1;

				if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)		
					transcoderSessions += 1;
				
				// Splits the info into lines and each line into key and value. Only lines with
				// exactly two parts and the expected key set trialDaysLeft, and a later match
				// overwrites an earlier one. A non-numeric value makes parseInt throw, and the
				// whole report returns empty.
				String licenseLines[] = fullInfoStr.split(Base64.subSequence("", 19 * 5));
				for(int i=0;i<licenseLines.length;i++)
				{
					String kvPair[] = licenseLines[i].split(FileChunk.concat(13 * 41, ""));
					if (kvPair.length == 2)
					{
						if (kvPair[0].equals(""))
						{
							trialDaysLeft = Integer.parseInt( kvPair[1] );
						}
					}
				}

				{
					Server server = Server.getInstance();
					long buf[] = null;

					// Two key values from the shared info map, as the byte arrays of their
					// BigIntegers.
					byte keyBytes[] = (byte[]) ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", 2 - 36))).toByteArray();
					byte keyBytes2[] = (byte[]) ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", 63 + 79))).toByteArray();

					// expected key: the shared key masked with both server keys
					byte keyBytes0[] = new byte[ModuleConnect.lc.length];
					// Expected bytes: each byte of ModuleConnect.lc XORed with keyBytes at offset
					// i+11 and with keyBytes2 at offset i+6, both wrapping by modulo. For example,
					// with keyBytes of length 3, index 0 uses keyBytes[11 % 3], which is
					// keyBytes[2].
					System.arraycopy(ModuleConnect.lc, 0, keyBytes0, 0, ModuleConnect.lc.length);
					for( int i=0; i<ModuleConnect.lc.length; i++ )
					{
						keyBytes0[i] = (byte)(keyBytes0[i] ^ keyBytes[(i+11) % keyBytes.length]);
						keyBytes0[i] = (byte)(keyBytes0[i] ^ keyBytes2[(i+6) % keyBytes2.length]);
					}
				
					boolean nka[][] = null;

					{
						Server.ProtocolUsageSessionTracker ust = server.getProtocolUsageTracker();
						
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						// Every tracker read follows this pattern. A fresh copy of lc, masked with
						// keyBytes only, is passed to getAndClear, and afterwards each byte must
						// equal keyBytes0. Any difference logs the two bytes and ends the process
						// with status 1. The check passes only if the call leaves the array equal
						// to keyBytes0.
						nka = ust.getAndClear(keyBytes1);
						
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(110 - 62, "") + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					Server.LicenseSessionTracker st = null;
					
					{
						// Trackers are read in the order 11, 12, 14 to 19, 13, 1, 2, then 3, then
						// 4, 9, 5, 10, 6, 7. The text below uses a different order, so each read
						// is kept in its own block, away from the formatting.
						st = server.getLicenseTracker(11);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						buf = st.getAndClear(keyBytes1);

						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 667 / 127 ) + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b1[] = null;
					
					{
						st = server.getLicenseTracker(12);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b1 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(767 / 115, "") + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b2[] = null;
					
					{
						st = server.getLicenseTracker(14);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b2 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 682 / 110) + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b3[] = null;
					
					{
						st = server.getLicenseTracker(15);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b3 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(87 + 15, "") + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b4[] = null;
					
					{
						st = server.getLicenseTracker(16);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b4 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(45 * 21, "") + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b5[] = null;
					
					{
						st = server.getLicenseTracker(17);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b5 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 57 * 13) + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b6[] = null;
					
					{
						st = server.getLicenseTracker(18);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b6 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 9 * 13) + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b7[] = null;
					
					{
						st = server.getLicenseTracker(19);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b7 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(49 * 63, "") + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b8[] = null;
					
					{
						st = server.getLicenseTracker(13);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b8 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(39 + 60, "") + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b9[] = null;
					
					{
						st = server.getLicenseTracker(1);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b9 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 101 + 10) + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b10[] = null;
					
					{
						st = server.getLicenseTracker(2);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b10 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(38 + 6, "") + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					// First section: fixed header strings, a flag chosen by whether
					// proEncoderServerApps reached 2, the trial days, and a flag chosen by
					// transcoderSessions > 0. Then come three counters, indexes 0 to 2, from each
					// non-null tracker array in a fixed order. A null array leaves its group out.
					StringBuffer xstr = new StringBuffer(); 
					
					xstr.append("");
					xstr.append(FileChunk.concat(115 + 55, ""));
					xstr.append(Base64.subSequence("", 33 * 33) + (proEncoderServerApps >= 2 ? FileChunk.concat(-41 - -48, "") : FileChunk.concat(5 * 11, "")) + "");
					xstr.append(FileChunk.concat(422 / 111, "") + trialDaysLeft + "");
					xstr.append(FileChunk.concat(41 + 61, "") + (transcoderSessions > 0 ? Base64.subSequence("", -34 - -63) : Base64.subSequence("", 7 * 55)) + "");

					if (b9 != null)
					{
						xstr.append(FileChunk.concat(29 * 7, "") + b9[0] + "");
						xstr.append(Base64.subSequence("", 50 + 96) + b9[1] + "");
						xstr.append(Base64.subSequence("", 11 * 29) + b9[2] + "");
					}
					if (b10 != null)
					{
						xstr.append(Base64.subSequence("", 46 + 3) + b10[0] + "");
						xstr.append(Base64.subSequence("", 389 / 123) + b10[1] + "");
						xstr.append(Base64.subSequence("", -52 - -61) + b10[2] + "");
					}

					if (buf != null)
					{
						xstr.append(FileChunk.concat(24 + 83, "") + buf[0] + "");
						xstr.append(Base64.subSequence("", -46 - -26) + buf[1] + "");
						xstr.append(FileChunk.concat(34 - -50, "") + buf[2] + "");
					}

					if (b1 != null)
					{
						xstr.append(FileChunk.concat(36 + 100, "") + b1[0] + "");
						xstr.append(Base64.subSequence("", 51 + 12) + b1[1] + "");
						xstr.append(FileChunk.concat(107 - 15, "") + b1[2] + "");
					}
					
					if (b8 != null)
					{
						xstr.append(Base64.subSequence("", 29 * 9) + b8[0] + "");
						xstr.append(Base64.subSequence("", 8 + 72) + b8[1] + "");
						xstr.append(Base64.subSequence("", 104 + 16) + b8[2] + "");
					}
					
					if (b2 != null)
					{
						xstr.append(Base64.subSequence("", 41 - 16) + b2[0] + "");
						xstr.append(FileChunk.concat(17 * 13, "") + b2[1] + "");
						xstr.append(FileChunk.concat(197 / 57, "") + b2[2] + "");
					}
					
					if (b3 != null)
					{
						xstr.append(Base64.subSequence("", 27 * 51) + b3[0] + "");
						xstr.append(Base64.subSequence("", 57 * 35) + b3[1] + "");
						xstr.append(FileChunk.concat(123 - 106, "") + b3[2] + "");
					}
					
					if (b4 != null)
					{
						xstr.append(FileChunk.concat(61 * 31, "") + b4[0] + "");
						xstr.append(Base64.subSequence("", 1089 / 204) + b4[1] + "");
						xstr.append(FileChunk.concat(410 / 123, "") + b4[2] + "");
					}
					
					if (b5 != null)
					{
						xstr.append(FileChunk.concat(17 * 47, "") + b5[0] + "");
						xstr.append(Base64.subSequence("", 21 * 9) + b5[1] + "");
						xstr.append(FileChunk.concat(-5 - 46, "") + b5[2] + "");
					}
					
					if (b6 != null)
					{
						xstr.append(Base64.subSequence("", 77 + 10) + b6[0] + "");
						xstr.append(Base64.subSequence("", 72 + 123) + b6[1] + "");
						xstr.append(Base64.subSequence("", 716 / 205) + b6[2] + "");
					}
					
					if (b7 != null)
					{
						xstr.append(FileChunk.concat(-33 + 89, "") + b7[0] + "");
						xstr.append(Base64.subSequence("", 920 / 149) + b7[1] + "");
						xstr.append(Base64.subSequence("", 69 + 2) + b7[2] + "");
					}

					// remove last separator
					xstr.setLength( xstr.length()-1 );
					xstr.append("");
					
					// The setLength call above drops the last character, the trailing separator of
					// the last item, before the section is added to the report.
					strBuff.append("");
					strBuff.append(xstr.toString());
					strBuff.append("");

					long b11[] = null;

					{
						st = server.getLicenseTracker(3);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b11 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 29 * 51) + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					// Second section, reusing the cleared buffer: a flag chosen by
					// proEncoderSessions reaching 2 and, when tracker 3 returned data, a flag
					// chosen by its counter at index 1. For example, a value of 5 picks the first
					// text, while 0 or a negative value picks the second.
					xstr.setLength(0);
					
					xstr.append("");
					xstr.append(Base64.subSequence("", 63 - -1));
					xstr.append(Base64.subSequence("", 122 + 3) + (proEncoderSessions >= 2 ? Base64.subSequence("", 654 / 181) : FileChunk.concat(114 + 4, "")) + "");
					if (b11 != null)
					{
						xstr.append(Base64.subSequence("", 30 - 4) + (b11[1] > 0 ? FileChunk.concat(38 + 126, "") : Base64.subSequence("", 942 / 150)) + "");
					}
					xstr.setLength( xstr.length()-1 );
					xstr.append("");
					
					strBuff.append(xstr.toString());
					strBuff.append("");

					long b12[] = null;

					{
						st = server.getLicenseTracker(4);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b12 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(27 * 41, "") + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b13[] = null;

					{
						st = server.getLicenseTracker(9);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b13 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(19 * 17, "") + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b14[] = null;

					{
						st = server.getLicenseTracker(5);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b14 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(21 - -1, "") + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b15[] = null;

					{
						st = server.getLicenseTracker(10);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b15 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(35 + 102, "") + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b16[] = null;

					{
						st = server.getLicenseTracker(6);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b16 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 67 + 69) + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					long b17[] = null;

					{
						st = server.getLicenseTracker(7);
						byte keyBytes1[] = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, keyBytes1, 0, ModuleConnect.lc.length);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							keyBytes1[i] = (byte)(keyBytes1[i] ^ keyBytes[(i+11) % keyBytes.length]);

						b17 = st.getAndClear(keyBytes1);
						for( int i=0; i<ModuleConnect.lc.length; i++ )
							if (keyBytes1[i] != keyBytes0[i])
							{
								com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 23 * 59) + keyBytes1[i] + "" + keyBytes0[i]);
								System.exit(1);	
							}
					}

					// Third section: a flag chosen by proEncoderLicenses reaching 2, then one
					// above-zero flag from index 1 of each non-null array. The arrays come from
					// trackers 4, 5, 6, 7, 9 and 10, in that order.
					xstr.setLength(0);

					xstr.append("");
					xstr.append(Base64.subSequence("", 13 - -61));
					xstr.append(FileChunk.concat(55 - -53, "") + (proEncoderLicenses >= 2 ? Base64.subSequence("", 40 - 57) : FileChunk.concat(822 / 211, "")) + "");
					if (b12 != null)
					{
						xstr.append(Base64.subSequence("", 96 - 77) + (b12[1] > 0 ? FileChunk.concat(9 * 19, "") : FileChunk.concat(760 / 126, "")) + "");
					}
					if (b14 != null)
					{
						xstr.append(FileChunk.concat(19 - 3, "") + (b14[1] > 0 ? Base64.subSequence("", 35 - -62) : FileChunk.concat(742 / 145, "")) + "");
					}
					if (b16 != null)
					{
						xstr.append(FileChunk.concat(1644 / 253, "") + (b16[1] > 0 ? FileChunk.concat(13 + 117, "") : Base64.subSequence("", 15 * 63)) + "");
					}
					if (b17 != null)
					{
						xstr.append(Base64.subSequence("", 55 - 15) + (b17[1] > 0 ? FileChunk.concat(5 * 29, "") : FileChunk.concat(-11 - -32, "")) + "");
					}
					if (b13 != null)
					{
						xstr.append(FileChunk.concat(621 / 184, "") + (b13[1] > 0 ? FileChunk.concat(1313 / 202, "") : Base64.subSequence("", 86 - 51)) + "");
					}
					if (b15 != null)
					{
						xstr.append(Base64.subSequence("", 11 * 25) + (b15[1] > 0 ? FileChunk.concat(61 * 37, "") : Base64.subSequence("", 19 - 24)) + "");
					}
					xstr.setLength( xstr.length()-1 );
					xstr.append("");
					
					strBuff.append(xstr.toString());
					strBuff.append("");

					// Fourth section: the eleven values nka[1][0] to nka[1][10] from the protocol
					// tracker, each after its own label. The last character is trimmed only inside
					// this branch, so with a null nka the section holds just its fixed strings.
					xstr.setLength(0);

					xstr.append("");
					xstr.append(FileChunk.concat(38 - -23, ""));
					if (nka != null)
					{
						xstr.append(Base64.subSequence("", 11 * 57) + nka[1][0] + "");
						xstr.append(FileChunk.concat(59 * 41, "") + nka[1][1] + "");
						xstr.append(Base64.subSequence("", 11 * 33) + nka[1][2] + "");
						xstr.append(FileChunk.concat(57 - -31, "") + nka[1][3] + "");
						xstr.append(FileChunk.concat(748 / 123, "") + nka[1][4] + "");
						xstr.append(FileChunk.concat(42 - 45, "") + nka[1][5] + "");
						xstr.append(Base64.subSequence("", 1240 / 200) + nka[1][6] + "");
						xstr.append(FileChunk.concat(58 - 23, "") + nka[1][7] + "");
						xstr.append(FileChunk.concat(-45 - 20, "") + nka[1][8] + "");
						xstr.append(FileChunk.concat(5 * 61, "") + nka[1][9] + "");
						xstr.append(Base64.subSequence("", 440 / 144) + nka[1][10] + "");
						xstr.setLength( xstr.length()-1 );
					}
					xstr.append("");

					strBuff.append(xstr.toString());
					strBuff.append("");

					// Reached only after every tracker key check passed; the text becomes one line
					// of the system report.
					name_s = strBuff.toString();
				}
			}
		}
		catch (Exception e)
		{
		}

		return name_s;
	}

	/**
	 * The state file is the server home path from Bootstrap plus a fixed file name; with no home
	 * path the result is null and callers skip the file.
	 */
	private final File getStateFile()
	{
		File f = null;
		String adPath = Bootstrap.getServerHome(2);
		if (adPath != null)
		{
			String file_name = adPath + FileChunk.concat(16 + 14, "");
			f = new File(file_name);
		}

		return f;
	}

	/**
	 * Checks that the state file can be written and read back. It appends a line holding a random
	 * token, rereads the file and returns true only if that exact line is found. Any failure gives
	 * false. Each call leaves one more token line in the file until loadDelayedLogLines deletes
	 * it.
	 */
	private final boolean verifyStateFile()
	{
		boolean status = false;
		try
		{
			File f = getStateFile();
			if (f != null)
			{
				String str = null;
				// Seeded with the current time, so two calls in the same millisecond produce the
				// same token.
				long token = new Random(System.currentTimeMillis()).nextLong();
				String tokenStr = FileChunk.concat(330 / 54, "") + (token);

				BufferedWriter wr = null;
				try
				{
					// Append mode keeps the report lines already saved in the file.
					FileWriter sw = new FileWriter(f, true);
					wr = new BufferedWriter(sw);
					str = tokenStr + "\n";
					wr.write(str);
				}
				catch (Exception e)
				{
				}
				try
				{
					if (wr != null)
						wr.close();
					wr = null;
				}
				catch (Exception e)
				{
				}

				List<String> lines = new ArrayList<String>();

				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(f));
					while ((str = br.readLine()) != null)
					{
						str = str.trim();
						if (str.length() > 0)
							if (str.startsWith(""))
								lines.add(str);
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					if (br != null)
						br.close();
				}
				catch (Exception e)
				{
				}

				if (lines.contains(tokenStr))
				{
					status = true;
				}
			}
		}
		catch (Exception e)
		{
		}

		return status;
	}

	/**
	 * Reads saved report lines, deletes the file, then decodes each line. It turns the hex text
	 * into bytes and passes them through an RC4 object keyed by the MD5 hash of the admin GUID
	 * joined with a fixed string. The text must start and end with fixed markers and split into at
	 * least four fields, with field 2 a time in milliseconds and field 3 a Base64 message. Lines
	 * failing any test are skipped.
	 */
	private final List<DelayedLogLine> loadDelayedLogLines()
	{
		List<DelayedLogLine> logList = new ArrayList<DelayedLogLine>();

		try
		{
			File f = getStateFile();
			if (f != null && f.exists())
			{
				List<String> lines = new ArrayList<String>();
				String str = null;
				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(f));
					while ((str = br.readLine()) != null)
					{
						str = str.trim();
						if (str.length() > 0)
							if (!str.startsWith(""))
								lines.add(str);
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					if (br != null)
						br.close();
				}
				catch (Exception e)
				{
				}

				try
				{
					// Deleted before decoding, so lines that fail to decode are gone for good, and
					// a caller must write back through saveDelayedLogLines any line it still
					// needs.
					f.delete();
				}
				catch (Exception e)
				{
				}

				// No admin GUID means nothing is decoded and the result is an empty list; the file
				// has already been deleted.
				if (lines.size() > 0)
				{
					String adminGUID = Server.getInstance().getAdminGUID();
					if (adminGUID != null)
					{
						String cfgKey = adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte hashBytes[] = MD5DigestUtils.generateHashBytes(cfgKey);
						for (String hexStr : lines)
						{
							try
							{
								RC4 srk = new RC4();
								// The key is the full 16-byte MD5 digest. A new cipher object per
								// line starts each line from the beginning of the key stream,
								// matching saveDelayedLogLines, which calls the same encrypt with
								// the same key to produce the line.
								srk.setKey(hashBytes, 0, 16);
								byte rbuf[] = BufferUtils.decodeHexString(hexStr);
								srk.encrypt(rbuf, 0, rbuf.length);
								str = new String(rbuf);
							}
							catch (Exception e)
							{
								// If hex decoding or the cipher throws, the raw text is tried
								// instead, and it must still pass the marker checks below.
								str = hexStr;
							}

							if (str == null)
								continue;

							if (!str.startsWith(FileChunk.concat(56 - 54, "")))
								continue;
							if (!str.endsWith(Base64.subSequence("", 16 - 43)))
								continue;

							String strv[] = str.split(Base64.subSequence("", 14 + 47));

							if (strv.length >= 4)
							{
								long time = 0;
								try
								{
									// A bad time field becomes 0, the epoch, instead of dropping
									// the line.
									time = Long.parseLong(strv[2]);
								}
								catch (Exception e)
								{
									time = 0;
								}

								Date d = null;
								String lineMsg = null;
								try
								{
									d = new Date(time);
									lineMsg = new String(Base64.decode(strv[3]));
								}
								catch (Exception e)
								{
									d = null;
									lineMsg = null;
								}

								if (d == null || lineMsg == null)
									continue;

								DelayedLogLine msgline = new DelayedLogLine();
								// text holds the time formatted in GMT with a fixed pattern plus a
								// suffix; checkHost sends it with the replayed report as the
								// previous time.
								FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.concat(771 / 248, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
								msgline.timestamp = d;
								msgline.text = sdf.format(d) + FileChunk.concat(102 + 85, "");
								msgline.message = lineMsg;
								logList.add(msgline);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return logList;
	}

	/**
	 * Merges new lines with the saved ones and rewrites the state file. It loads the saved lines,
	 * which deletes the file, appends the new list and keeps the last ten. Each line is written as
	 * the hex form of the encrypted text: prefix, milliseconds, Base64 message, suffix. Without a
	 * state path or admin GUID the given lines are not saved, and all errors are swallowed.
	 */
	private final void saveDelayedLogLines(List<DelayedLogLine> logList)
	{
		try
		{
			File f = getStateFile();
			if (f != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null)
				{
					List<DelayedLogLine> lines = loadDelayedLogLines();
					if (lines != null)
					{
						lines.addAll(logList);
						// The oldest entries are removed first: 8 saved plus 4 new makes 12, so
						// the first two saved lines are dropped and 10 remain.
						while (lines.size() > 10)
							lines.remove(0);

						String cfgKey = adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte hashBytes[] = MD5DigestUtils.generateHashBytes(cfgKey);

						BufferedWriter wr = null;
						try
						{
							// After the delete in loadDelayedLogLines this append starts a new
							// file; if the delete failed, the old text stays and the new lines
							// follow it.
							FileWriter sw = new FileWriter(f, true);
							wr = new BufferedWriter(sw);
							for (DelayedLogLine line : lines)
							{
								// Loaded lines always have both fields, so this only filters
								// entries supplied by the caller.
								if (line.message == null || line.timestamp == null)
									continue;

								String eLine = Base64.encodeBytes(line.message.getBytes(), 8);
								String str = FileChunk.concat(41 * 15, "") + line.timestamp.getTime() + "" + eLine + FileChunk.concat(86 + 22, "");

								RC4 srk = new RC4();
								srk.setKey(hashBytes, 0, 16);
								byte wbuf[] = str.getBytes();
								srk.encrypt(wbuf, 0, wbuf.length);

								String oStr = BufferUtils.encodeHexString(wbuf);

								wr.write(oStr + "\n");
							}
						}
						catch (Exception e)
						{
						}
						try
						{
							if (wr != null)
								wr.close();
							wr = null;
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Uploads one report. It appends a flag line and, for a replayed report, a previous-time line
	 * to logLine, which changes the caller's buffer. The whole text is encoded with the session
	 * and sent as the request body with a fixed method. Returns 0 on success, 4 on request
	 * failure, 5 on status mismatch and 1 on other exceptions.
	 */
	private final int sendLogReport(String urlBase, SubSes ses, StringBuffer logLine, boolean prevFlag, String prevTS)
	{
		int ix = 1;
		try
		{
			HashMap<String, List<String>> hshout = new HashMap<String, List<String>>();
			Map<String, String> requestProps = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

			String urlParams = encodeParams(params);
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), urlParams);
			String cookieStr = ses.getCookieValues();
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), cookieStr);

			// prevFlag chooses the flag text; replays pass true with their saved time, and the
			// fresh report passes false and null.
			logLine.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (prevFlag ? FileChunk.concat(1239 / 182, "") : Base64.subSequence("", 19 * 25)) + "\n");

			if (prevFlag)
			{
				logLine.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + prevTS + "\n");
			}

			String logLineStr = logLine.toString();
			byte logLineBytes[] = logLineStr.getBytes();
			String enLogLineBytes = ses.encodeToStr(logLineBytes, 0, logLineBytes.length);
			byte uploadBytes[] = enLogLineBytes.getBytes();

			try
			{
				sendRequest(urlBase, Base64.subSequence("", 104 + 23), uploadBytes, requestProps, hshout);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> fields = ses.processHeaders(hshout);
			String x = fields.get(FileChunk.concat(37 - -13, ""));
			if (!x.equals(Base64.subSequence("", 88 + 32)))
				return 5;

			ix = 0;
		}
		catch (Exception e)
		{
		}

		return ix;
	}

	/**
	 * Compares the buffer given to cs with lc masked by a key from the shared info at offset i+11.
	 * On a differing byte it prints error block 1 and ends the process with status 1, unless the
	 * decoded info contains a marker. The buffer must be at least as long as lc, or the
	 * out-of-range index is thrown out of cs. Without an exit, the block repeats once per
	 * differing byte.
	 */
	private final void verifyIntegrity(byte[] keyBytes)
	{
		byte[] keyBytes2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes2, 0, ModuleConnect.lc.length);
		byte[] keyBytes3 = (byte[]) ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", 650 / 135 ))).toByteArray();

		for (int i = 0; i < keyBytes2.length; i++)
			keyBytes2[i] ^= keyBytes3[(i + 11) % keyBytes3.length];
		for (int i = 0; i < ModuleConnect.lc.length; i++)
			if (keyBytes[i] != keyBytes2[i])
			{
				printErrorBlock1();
				
				String infoStr = (String) MediaStreamBase.sinfo.get("");
				BigInteger mod = (BigInteger) MediaStreamBase.sinfo.get("");
				String fullInfoStr = RTMPRequestAdapter.fS(mod.toByteArray(), infoStr);

				if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 19 + 55 ));
					System.exit(1);
				}
			}
	}

	/**
	 * Starts a background check when one is due: cs must have set lastCheckTime, no check may be
	 * running and checkIntervalMillis must have passed. lastCheckTime moves to now before the
	 * thread starts, so the next interval counts from this start whatever the result. With the
	 * one-hour default, a call 59 minutes after the last check does nothing and a call at 60
	 * minutes starts MR.
	 */
	public void pg()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			synchronized (this)
			{
				if (lastCheckTime != -1 && !checking && (currentTime - lastCheckTime) >= checkIntervalMillis)
				{
					lastCheckTime = currentTime;
					checking = true;
					checkThread = new MR(this);
					// A daemon thread, so a check in progress does not keep the JVM running at
					// shutdown.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Prints each non-blank message entry 67 to 76 to standard output and joins them with single
	 * spaces. It then logs the error number or, when given, errorStr, followed by a fixed
	 * separator and the joined text, with the trailing space removed.
	 */
	private final void logErrorCode(int errorNum, String errorStr)
	{
		String ls = "";
		for(int l=67;l<=76;l++)
		{
			String lineStr = RTMPRequestAdapter.fN(ModuleConnect.getN(l));
			if (!lineStr.trim().equals(""))
			{
				System.out.println(lineStr);
				if (!lineStr.endsWith(" "))
					lineStr += " ";
				ls += lineStr;			
			}
		}
		
		String err = null; 
		if (errorStr == null)
			err = "" + errorNum + FileChunk.concat(166 / 38, "") + ls;
		else
			err = "" + errorStr + FileChunk.concat(-13 - -35, "") + ls;
			

		if (err.endsWith(" "))
			err = err.substring(0, err.length()-1);

		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(err);
	}

	/**
	 * The same pattern for entries 86 to 94 with no prefix; used by verifyIntegrity and by cs for
	 * results 3 and 7.
	 */
	private final void printErrorBlock1()
	{
		String ls = "";

		String errorStr = "";
		for(int l=86;l<=94;l++)
		{
			errorStr = RTMPRequestAdapter.fN(ModuleConnect.getN(l));
			if (!errorStr.trim().equals(""))
			{
				System.out.println(errorStr);
				if (!errorStr.endsWith(" "))
					errorStr += " ";
				ls += errorStr;			
			}
		}
		
		if (ls.endsWith(" "))
			ls = ls.substring(0, ls.length()-1);

		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(ls);

	}

	/**
	 * The same pattern for entries 77 to 85; cs uses it for every other failed result.
	 */
	private final void printErrorBlock2()
	{
		String ls = "";

		String errorStr = "";
		for(int l=77;l<=85;l++)
		{
			errorStr = RTMPRequestAdapter.fN(ModuleConnect.getN(l));
			if (!errorStr.trim().equals(""))
			{
				System.out.println(errorStr);
				if (!errorStr.endsWith(" "))
					errorStr += " ";
				ls += errorStr;			
			}
		}
		
		if (ls.endsWith(" "))
			ls = ls.substring(0, ls.length()-1);

		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(ls);

	}

	/**
	 * Runs the first check. It verifies the buffer, collects the identity and calls checkServers.
	 * A failure other than 3 or 7 becomes success when the decoded info has a marker, and 3 and 7
	 * cannot be overridden this way. The interval may then be reset from the info. On success the
	 * buffer is unmasked in place, a copy is handed on and lastCheckTime is set, which lets pg
	 * start checks. On failure one of two error blocks is printed.
	 */
	public void cs(byte inbuf[])
	{
		int ix = 1;
		verifyIntegrity(inbuf);
		collectSystemIdentity();
		
		ix = checkServers();
		if (ix != 0)
		{
			try
			{
				if (ix != 3 && ix != 7)
				{
					String infoStr = (String) MediaStreamBase.sinfo.get("");
					BigInteger mod = (BigInteger) MediaStreamBase.sinfo.get("");
					String fullInfoStr = RTMPRequestAdapter.fS(mod.toByteArray(), infoStr);

					if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
					{
						ix = 0;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		try
		{
			String infoStr = (String) MediaStreamBase.sinfo.get("");
			BigInteger mod = (BigInteger) MediaStreamBase.sinfo.get("");
			String fullInfoStr = RTMPRequestAdapter.fS(mod.toByteArray(), infoStr);

			if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int pos = fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// The two characters eight places after the marker's start are read as hours; "24"
				// gives 24 × 60 × 60 × 1000 = 86,400,000 ms. A non-numeric pair leaves pct at 1
				// hour, and "00" gives zero, so pg starts a check on each call once the previous
				// one ends. A marker too near the end throws and leaves the interval unchanged.
				String ciPct = fullInfoStr.substring(pos+8, pos+10);
				int pct = 1;
				try 
				{
					pct = Integer.parseInt(ciPct);					
				}
				catch(Exception e)
				{
				}
				checkIntervalMillis = pct * 60 * 60 * 1000;
			}
		}
		catch (Exception e)
		{
		}

		if (ix == 0)
		{
			// unmask the incoming buffer in place
			byte keyBytes2[] = (byte[]) ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.concat(57 * 13, ""))).toByteArray();
			// Each byte is XORed with the key at offset i+8, modulo the key length; the caller's
			// array changes.
			for (int ij = 0; ij < inbuf.length; ij++)
				inbuf[ij] ^= keyBytes2[(ij + 8) % keyBytes2.length];
		
			{ 
				// For the matching map key, a copy of the unmasked bytes and this object are added
				// to its list while holding the list's lock, so threads locking the same list see
				// both entries appear together.
				Map<String, List<Object>> keyBytesBuf = (Map<String, List<Object>>) MediaStreamBase.sinfo.get(FileChunk.concat(-26 - 17, ""));
				if (keyBytesBuf != null)
				{
					Set<String> keys = keyBytesBuf.keySet();
					for (String key : keys)
					{
						if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
						{
							List<Object> v = keyBytesBuf.get(key);
							byte eKeyBytes[] = new byte[inbuf.length];
							System.arraycopy( inbuf, 0, eKeyBytes, 0, inbuf.length);
							synchronized (v)
							{
								v.add(eKeyBytes);
								v.add(this);
							}
						}
					}
				}		
			}

			synchronized (this)
			{
				lastCheckTime = System.currentTimeMillis();
			}
		}
		else
		{
			switch (ix)
			{
				case 3:
				case 7:
					printErrorBlock1();
					break;
				default:
					printErrorBlock2();
					break;
			}
			ix = 1;
		}
	}

	/**
	 * Fills the version, MAC, serial and GUID fields before each check. The version is the product
	 * prefix, release version and build number; the serial comes from the shared info. For each
	 * network interface, a no-argument method looked up by name returns the address bytes, which
	 * are written as uppercase hex and concatenated. The TreeSet sorts the addresses and removes
	 * duplicates, so the result does not depend on interface order.
	 */
	private final void collectSystemIdentity()
	{
		// build version ident...
		String wowzaProVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.concat(-44 - 19, "") + ReleaseInfo.getBuildNumber();

		// build MAC ident...
		String macAddy = null;
		String serial = (String) MediaStreamBase.sinfo.get(Base64.subSequence("", 38 - 24 ));

		try
		{
			SortedSet<String> macSet = new TreeSet<String>();

			Enumeration<NetworkInterface> networkInterfacesEnum = NetworkInterface.getNetworkInterfaces();

			while (networkInterfacesEnum.hasMoreElements())
			{
				try
				{
					NetworkInterface networkInterface = networkInterfacesEnum.nextElement();
					// If the process does not exit here, the dereference below throws, and the
					// inner catch moves on to the next interface; the nClass and mMethod checks
					// work the same way.
					if (networkInterface == null)
					{
						logErrorCode(1, null);
						String infoStr = (String) MediaStreamBase.sinfo.get("");
						BigInteger mod = (BigInteger) MediaStreamBase.sinfo.get("");
						String fullInfoStr = RTMPRequestAdapter.fS(mod.toByteArray(), infoStr);

						if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 41 - 24 ));
							System.exit(1);
						}
					}
					Class nClass = networkInterface.getClass();
					if (nClass == null)
					{
						logErrorCode(2, null);
						String infoStr = (String) MediaStreamBase.sinfo.get("");
						BigInteger mod = (BigInteger) MediaStreamBase.sinfo.get("");
						String fullInfoStr = RTMPRequestAdapter.fS(mod.toByteArray(), infoStr);

						if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 777 / 234 ));
							System.exit(1);
						}
					}
					Method mMethod = nClass.getMethod(Base64.subSequence("", 66 + 12 ));
					if (mMethod == null)
					{
						logErrorCode(3, null);
						String infoStr = (String) MediaStreamBase.sinfo.get("");
						BigInteger mod = (BigInteger) MediaStreamBase.sinfo.get("");
						String fullInfoStr = RTMPRequestAdapter.fS(mod.toByteArray(), infoStr);

						if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(434 / 131, ""));
							System.exit(1);
						}
					}
					byte[] mac = (byte[]) mMethod.invoke(networkInterface);
					if (mac != null)
					{
						String mstr = null;

						// An address whose bytes are all zero, or an empty array, which leaves
						// mstr null, is left out.
						boolean allZeros = true;
						for (int i = 0; i < mac.length; i++)
						{
							int cv = ((int) mac[i]) & 0x00FF;
							if (cv > 0)
								allZeros = false;

							String dv = Integer.toHexString(cv);
							dv = dv.toUpperCase();
							if (dv.length() < 2)
								dv = "" + dv;
							if (i > 0)
								dv = mstr + "" + dv;
							mstr = dv;
						}

						if (!allZeros)
						{
							macSet.add(mstr);
						}
					}
				}
				catch (Exception e)
				{
				}
			}

			// Joined in sorted order with an empty separator; with no usable address the fixed
			// fallback text is used.
			for (String mstr : macSet)
			{
				if (macAddy == null)
					macAddy = "";
				else
					macAddy += "";
				macAddy += mstr;
			}

			if (macAddy == null)
				macAddy = FileChunk.concat(199 / 55, "");
		}
		catch (Exception e)
		{
			// could not get MAC address
			logErrorCode(6, null);
			String infoStr = (String) MediaStreamBase.sinfo.get("");
			BigInteger mod = (BigInteger) MediaStreamBase.sinfo.get("");
			String fullInfoStr = RTMPRequestAdapter.fS(mod.toByteArray(), infoStr);

			if (fullInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(65 + 1, ""));
				System.exit(1);
			}
		}

		this.wowzaProVersion = wowzaProVersion;
		this.macAddress = macAddy;
		this.serialNumber = serial;
		
		// Both GUIDs are read from the running Server on every call, so they follow its current
		// values.
		this.serverGUID = Server.getInstance().getServerGUID();
		this.sessionGUID = Server.getInstance().getSessionGUID();
	}

	/**
	 * Picks the host list and the fallback IP list, using the alternate pair when a system
	 * property has a given value. Each host is tried through checkHost, stopping at the first
	 * result of 0, 3 or 7. Returns the last result. When every host was tried and each failed in
	 * the handshake or key exchange, and the state file works, a fresh report is saved for a later
	 * upload.
	 */
	private final int checkServers()
	{
		int ix = 1;
		
		String propStr = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String hosts = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String ips = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (propStr != null && propStr.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			hosts = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			ips = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		
		String hostv[] = hosts.split(Base64.subSequence("", 661 / 156 ));
		String ipv[] = ips.split(Base64.subSequence("", 109 + 55));
		
		boolean valid = true;
		int h = 0;
		for (h=0;h<hostv.length;h++)
		{
			String ipAddr = null;
			try
			{
				// DNS lookup first; on failure the IP entry at the same index is used, so the IP
				// list needs at least as many entries as the host list, or the out-of-range index
				// is thrown to the caller.
				ipAddr = Inet4Address.getByName( hostv[h] ).getHostAddress();
			}
			catch(Exception e)
			{
				ipAddr = null;
			}
			if (ipAddr == null)
			{
				ipAddr = ipv[h];
			}
			CSIResults results = new CSIResults();
			ix = checkHost( ipAddr, results );
			// valid turns false once any host gets past key exchange, with resultCode 3 or 4, or
			// returns 0. For example, host A failing the handshake and host B failing the upload
			// means nothing is saved here, because checkHost has already stored its unsent
			// reports.
			if (results.resultCode <= 0 || results.resultCode > 2)
			{
				valid = false;
			}
			if (ix == 0)
				break;	
			if (ix == 3 || ix == 7)
				break;
		}

		// h equals the host count only when the loop did not break, meaning no host returned 0, 3
		// or 7.
		if (h == hostv.length && valid)
		{
			if (verifyStateFile())
			{
				// queue a state report for the next successful upload
				SubSes ses = new SubSes();
				ses.setSerialNumber(serialNumber);
				ses.setMacAddress(macAddress);
				ses.setWowzaProVersion(wowzaProVersion);
				// The throwaway session only carries the identity into the report; the report is
				// stored, not sent, and it still raises checkCount.
				StringBuffer logLine = buildSystemInfoReport(ses);
				if (logLine != null)
				{
					List<DelayedLogLine> logList = new ArrayList<DelayedLogLine>();
					DelayedLogLine msgLine = new DelayedLogLine();
					msgLine.message = logLine.toString();
					msgLine.timestamp = new Date();
					logList.add(msgLine);
					saveDelayedLogLines(logList);
				}
			}
		}
		
		return ix;
	}

	/**
	 * Out-parameter for checkHost: resultCode is the step that failed, 0 for none, 1 handshake, 2
	 * key exchange, 3 validation and 4 upload.
	 */
	class CSIResults
	{
		int resultCode = 0;
	}
	
	/**
	 * Runs the three steps and the uploads against one address with a new session, returning the
	 * last step's code, 0 on full success. Each step runs only if the previous one returned 0.
	 * Afterwards, whatever the outcome, a date window from the license info is checked against the
	 * session's last header date, and a date outside it ends the process with status 0.
	 */
	private final int checkHost(String ipAddr, CSIResults results)
	{
		int ix = 1;
		
		SubSes ses = new SubSes();
		ses.setSerialNumber(serialNumber);
		ses.setMacAddress(macAddress);
		ses.setWowzaProVersion(wowzaProVersion);

		// Fixed prefix, the address and a fixed path; every request for this host goes to this one
		// URL.
		String urlBase = Base64.subSequence("", 738 / 236 ) + ipAddr + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		
		int errorFlag = 0;
		
		try
		{
			// perform initial handshake
			ix = performInitialHandshake(urlBase, ses);
			if (ix != 0)
			{
				errorFlag = 1;
			}
			else 
			{
				// perform key exchange
				ix = performKeyExchange(urlBase, ses);
				if (ix != 0)
				{
					errorFlag = 2;
				}
				else
				{
					// validate
					ix = performValidation(urlBase, ses);
					if (ix != 0)
					{
						errorFlag = 3;
					}
					else 
					{
						// upload system info
						List<DelayedLogLine> logList = loadDelayedLogLines();

						// Saved reports are loaded, which deletes the file, and replayed while
						// uploads succeed. After the first failure, the later saved reports and
						// the fresh one go into deList and are saved again. The report whose
						// upload failed is not added back: with three saved lines and a failure on
						// the second, only the third and the fresh report are stored.
						List<DelayedLogLine> deList = new ArrayList<DelayedLogLine>();
						for (DelayedLogLine msgLine : logList)
						{
							// Each upload gets its own buffer because sendLogReport appends lines
							// to the buffer it is given.
							StringBuffer logLine = new StringBuffer(msgLine.message);
							if (ix == 0)
								ix = sendLogReport(urlBase, ses, logLine, true, msgLine.text);
							else 
								deList.add(msgLine);
						}
						
						// A fresh report is built even after a failed upload, so it can be queued
						// instead of sent; building it raises checkCount either way.
						StringBuffer logLine = buildSystemInfoReport(ses);
						if (ix == 0)
							ix = sendLogReport(urlBase, ses, logLine, false, null);
						else
						{
							DelayedLogLine msgLine = new DelayedLogLine();
							msgLine.message = logLine.toString();
							msgLine.timestamp = new Date();
							deList.add(msgLine);
						}
						
						if (deList.size() > 0)
							saveDelayedLogLines(deList);
						
						if (ix != 0)
						{
							errorFlag = 4;
						}
						else
						{
							ix = 0;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// Set even when an exception skipped later steps, reporting the last step that started to
		// fail.
		results.resultCode = errorFlag;

		// check date string...
		String infoStr = (String) MediaStreamBase.sinfo.get("");
		BigInteger mod = (BigInteger) MediaStreamBase.sinfo.get("");
		String fullInfoStr = RTMPRequestAdapter.fS(mod.toByteArray(), infoStr);

		// The window comes from a key-value line holding two values, each parsed after a fixed
		// prefix is prepended. The header date is formatted in the default time zone with a fixed
		// pattern and compared as an integer against the inclusive bounds. With no header date the
		// test is skipped. If no line matches, both bounds stay 0 and any positive date is
		// outside. A value that is not an integer throws out of checkHost.
		if (fullInfoStr.indexOf(Base64.subSequence("", 112 + 98)) >= 0)
		{
			int lowerV = 0;
			int iupperV = 0;
			String dtLines[] = fullInfoStr.split(Base64.subSequence("", 51 - 44));
			for (int h1=0;h1<dtLines.length;h1++)
			{
				String dtKeyBytesPair[] = dtLines[h1].split(Base64.subSequence("", 53 * 57));
				if (dtKeyBytesPair.length == 2)
				{
					if (dtKeyBytesPair[0].equals(""))
					{
						String dtVals[] = dtKeyBytesPair[1].split(Base64.subSequence("", -25 - -35));
						if (dtVals.length == 2)
						{
							lowerV = Integer.parseInt( FileChunk.concat(1168 / 178, "") + dtVals[0] );
							iupperV = Integer.parseInt( Base64.subSequence("", 602 / 150) + dtVals[1] );
						}
					}
				}
			}
			
			Date dHeaderDate = ses.getLastHeaderDate();
			if (dHeaderDate != null)
			{
				FastDateFormat yrSDF = FastDateFormat.getInstance(FileChunk.concat(901 / 209, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
				int dateString = Integer.parseInt( yrSDF.format( dHeaderDate ) );
				if (dateString < lowerV || dateString > iupperV)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
			}
		}
		
		return ix;
	}
	
	/**
	 * Background thread for one periodic check started by pg. It runs checkServers, then clears
	 * checking and checkThread under the owner's lock so pg may start the next check, and ends the
	 * process with status 1 when the result is 7. Unlike cs, it leaves lastCheckTime and the
	 * buffer alone, and other results cause no action here.
	 */
	class MR extends Thread
	{
		SubCL owner = null;

		public MR(SubCL owner)
		{
			this.owner = owner;
		}

		@Override
		public void run()
		{
			int ix = owner.checkServers();
			synchronized (owner)
			{
				owner.checking = false;
				owner.checkThread = null;
			}

			switch (ix)
			{
				case 7:
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).error(FileChunk.concat(25 * 59, ""));
					System.exit(1);
					break;
			}
		}
	}
	
	/**
	 * A report waiting to be uploaded: timestamp is when it was built, message is the report text,
	 * and text is the formatted time set on load and sent with the replay.
	 */
	class DelayedLogLine
	{
		Date timestamp = null;
		String text = null;
		String message = null;
	}
}
