package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * MD5 of the string's UTF-8 bytes. A failure is logged and gives null, and generateHash then
	 * returns null too.
	 */
	public static byte[] generateHashBytes(String str)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).error("MD5DigestUtils.generateHashBytes: " + e.toString());
		}
		return null;
	}

	public static String generateHash(String str)
	{
		byte[] hash = generateHashBytes(str);
		return hash == null ? null : BufferUtils.encodeHexString(hash);
	}

	// digest authentication response (RFC 2617, as RTSP uses it too)
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		return generateAuthHTTP(method, uri, username, password, realm, nonce, qop, nc, cnonce);
	}

	public static String generateAuthHTTP(String method, String uri, String username, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		String ha1 = generateHash(username + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// RFC 2617: with no qop the response is MD5(HA1:nonce:HA2). Otherwise nc, cnonce and qop
		// go between nonce and HA2, in that order.
		if (qop == null || qop.length() == 0)
			return generateHash(ha1 + ":" + nonce + ":" + ha2);
		return generateHash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
	}
}
