/*
 * Static helpers for the HTTP streaming layer. They map numeric session types and protocol codes
 * to names, turn key text into bytes and key files into name/value maps, pick the adapter that
 * serves a request path, URL-encode and decode text, and build random strings. The methods keep no
 * shared state. The key and URL methods catch their own exceptions, log them through the WMS
 * logger and return a fallback value instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";

	public static String httpSessionTypeToName(int sessionType)
	{
		// Returned for any session type other than 1, 2 or 3.
		String ret = FileChunk.concat(21 * 47, "");
		switch (sessionType)
		{
			case 1:
				ret = Base64.subSequence("", 1029 / 176);
				break;
			case 2:
				ret = Base64.subSequence("", 109 - 57);
				break;
			case 3:
				ret = Base64.subSequence("", 45 - 23);
				break;
		}

		return ret;
	}

	public static String httpSessionProtocolToName(int protocol)
	{
		// Returned for any protocol code outside 0 to 5.
		String ret = Base64.subSequence("", 63 * 19);
		switch (protocol)
		{
			case 0:
				ret = FileChunk.concat(61 - 33, "");
				break;
			case 1:
				ret = FileChunk.concat(19 * 17, "");
				break;
			case 2:
				ret = Base64.subSequence("", 7 * 57);
				break;
			case 3:
				ret = Base64.subSequence("", 19 + 78);
				break;
			case 4:
				ret = FileChunk.concat(59 * 59, "");
				break;
			case 5:
				ret = FileChunk.concat(387 / 88, "");
				break;
		}

		return ret;
	}

	public static byte[] keyFileStrToBytes(String keyFileStr)
	{
		// Stays null for null or blank input, and also when decoding throws; in that case the
		// failure is logged together with the offending text.
		byte[] ret = null;

		if (keyFileStr != null)
		{
			keyFileStr = keyFileStr.trim();

			if (keyFileStr.length() > 0)
			{
				// The hex branch drops the first two characters before decoding the rest.
				try
				{
					// prefixed keys are hex-encoded, all others are Base64
					if (keyFileStr.startsWith(Base64.subSequence("", 13 + 15)))
						ret = BufferUtils.decodeHexString(keyFileStr.substring(2));
					else
						ret = Base64.decode(keyFileStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence("", -13 - 1) + keyFileStr + Base64.subSequence("", 1433 / 213) + e.toString());
				}
			}
		}

		return ret;
	}

	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		// Names are lowercased, and a later line overwrites an earlier one with the same name. If
		// reading fails, the entries gathered so far are still returned.
		Map<String, String> ret = new HashMap<String, String>();

		BufferedReader br = null;

		try
		{
			br = new BufferedReader(new FileReader(keyFile));
			String line = null;

			while ((line = br.readLine()) != null)
			{
				line = line.trim();

				if (line.startsWith(""))
					continue;

				int pos = line.indexOf("");

				if (pos < 0)
					continue;

				String name = line.substring(0, pos).trim();
				// Everything after the first separator is the value, so the value may contain
				// further separators; both parts are trimmed.
				String value = line.substring(pos + 1).trim();
				ret.put(name.toLowerCase(), value);
			}

			br.close();
			br = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.concat(22 - 40, "") + e.toString());
		}

		// This second close covers the path where an exception left the reader open; any failure
		// here is ignored.
		try
		{
			if (br != null)
			{
				br.close();
				br = null;
			}
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String adapterPath)
	{
		IHTTPStreamerAdapter ret = null;

		// Returns null when the host port, its adapter list or the vhost is missing.
		if (hostPort == null)
			return ret;

		List<String> hostPortAdapters = hostPort.getHTTPStreamerAdapterIDs();

		if (hostPortAdapters == null || vhost == null)
			return ret;

		// Precedence comes from the vhost's configured order, not from the host port's list. The
		// first adapter that is both enabled on this host port and accepts the path is returned.
		for (String adapterName : vhost.getHTTPStreamerList().getOrder())
		{
			if (!hostPortAdapters.contains(adapterName))
				continue;

			IHTTPStreamerAdapter nextAdapter = vhost.getHTTPStreamerAdapter(adapterName);
			if (nextAdapter != null && nextAdapter.canHandle(adapterPath))
			{
				return nextAdapter;
			}
		}

		return ret;
	}

	public static String urlDecode(String url)
	{
		// A null url throws inside the try, is logged, and null is returned.
		String ret = url;

		try
		{
			// Text from the first marker onward is set aside undecoded, then appended after the
			// part before it has been decoded.
			String fragment = null;
			int pos = ret.indexOf("");
			if (pos >= 0)
			{
				fragment = ret.substring(pos);
				ret = ret.substring(0, pos);
			}

			ret = URLDecoder.decode(ret, Base64.subSequence("", 4 + 32));

			if (fragment != null)
				ret += fragment;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence("", 488 / 94) + url + Base64.subSequence("", 1008 / 164) + e.toString());
		}

		return ret;
	}

	public static String urlEncode(String url)
	{
		String ret = url;
		try
		{
			// A null url throws here and is logged, and null is returned. The replace calls that
			// follow rewrite fixed sequences in the encoder's output.
			ret = URLEncoder.encode(url, FileChunk.concat(85 + 59, ""));
			ret = ret.replace(Base64.subSequence("", 2 + 13), "").replace(FileChunk.concat(14 - -20, ""), "");
			ret = ret.replace(FileChunk.concat(-57 - 54, ""), "").replace(Base64.subSequence("", 137 / 45), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.concat(19 * 49, "") + url + FileChunk.concat(63 * 17, "") + e.toString());
		}

		return ret;
	}

	public static String getRandomString(int length)
	{
		String NONCE_CHARS = "";

		SecureRandom rnd = new SecureRandom();
		byte[] rndBytes = new byte[length];
		// A length of zero gives an empty string; a negative length throws.
		rnd.nextBytes(rndBytes);

		for (int i = 0; i < length; i++)
			NONCE_CHARS += BufferUtils.alphas[(rndBytes[i] & 0x7f) % BufferUtils.alphas.length];

		return NONCE_CHARS;
	}
}
