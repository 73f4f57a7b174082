/*
 * Wraps a javax.crypto Cipher that encrypts a chunk piece by piece. init builds the key from the
 * encryption info and the IV from the sequence number, and then encryptChunk is fed the pieces in
 * order, with lastBlock true only on the final piece so the cipher is finished. init has to run
 * before encryptChunk, and close drops both the key and the cipher.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{

	/**
	 * Static, so the first init on any instance tries to add the provider; a failure is only
	 * logged and is never retried.
	 */
	public static boolean initProvider = true;
	
	SecretKeySpec keySpec = null;
	Cipher cipher = null;

	public void init(SanJoseEncInfo encInfo, int sequenceNumber)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.concat(27 - 39, "")+e.toString());
			}
			
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.subSequence("", -37 - -19));
		
		// IV: sequence number in the last 8 bytes
		byte[] ivBytes = new byte[16];

		// The first eight bytes of the IV stay zero, so each sequence number yields its own IV
		// under the same key.
		BufferUtils.longToByteArray(sequenceNumber, ivBytes, 8, 8);
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

		try
		{
			cipher = Cipher.getInstance(Base64.subSequence("", -14 - -3), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.concat(37 - -11, "")+e.toString());
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	/**
	 * update may return less output than it was given and keeps the rest inside the cipher, which
	 * doFinal then flushes. If the cipher throws, or was never initialized, the method returns
	 * null.
	 */
	public byte[] encryptChunk(byte buffer[], int offset, int length, boolean lastBlock)
	{
		byte[] encData = null;
		
		try
		{

			if (lastBlock)
				encData = cipher.doFinal(buffer, offset, length);
			else
				encData = cipher.update(buffer, offset, length);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.concat(13 * 9, "")+e.toString());
		}
		
		return encData;
	}
}
