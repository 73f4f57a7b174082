/*
 * Encrypts HLS chunk data with a javax.crypto Cipher in encrypt mode, keyed from CupertinoEncInfo
 * and given an IV built from the sequence id. init must come before encryptChunk; each non-final
 * piece goes through update and the last through doFinal, so a new init is needed for the next
 * sequence. The static flag makes registration of the Bouncy Castle provider run on the first init
 * only.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{
	public static boolean initProvider = true;
	SecretKeySpec secretKey = null;
	Cipher cipher = null;

	public void init(CupertinoEncInfo encInfo, int sequenceId)
	{
		// The flag is cleared even when registration throws, so registration is never retried.
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(com.lanteza.util.Base64.subSequence("", (20 + 20)) + e.toString());
			}

			initProvider = false;
		}

		secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), com.lanteza.util.Base64.subSequence("", ((-47) - (-27))));

		// The IV is 16 bytes, and only the bytes written from the sequence id are non-zero.
		byte[] ivBytes = new byte[16];

		// use the sequence id to initialize the new iv vector
		BufferUtils.longToByteArray(sequenceId, ivBytes, 8, 8);
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
		try
		{
			cipher = Cipher.getInstance(com.lanteza.util.Base64.subSequence("", (40 - (-18))), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(com.lanteza.util.Base64.subSequence("", (7 * 57)) + e.toString());
		}
	}

	/**
	 * Releases key and cipher; encryptChunk after this returns an empty array through its catch
	 * block until init runs again.
	 */
	public void close()
	{
		secretKey = null;
		cipher = null;
	}

	/**
	 * Pieces must be passed in order; isLast finishes the cipher with doFinal. Any exception,
	 * including a missing cipher after a failed init, is logged and yields a zero-length array.
	 */
	public byte[] encryptChunk(byte[] in, int off, int len, boolean isLast)
	{
		byte[] out = null;
		try
		{
			if (isLast)
				out = cipher.doFinal(in, off, len);
			else
				out = cipher.update(in, off, len);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(com.lanteza.io.FileChunk.concat((-57 - (-63)), "") + e.toString());
			out = new byte[0];
		}
		return out;
	}
}
