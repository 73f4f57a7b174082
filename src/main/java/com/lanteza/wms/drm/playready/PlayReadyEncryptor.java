package com.lanteza.wms.drm.playready;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts samples with the key of a PlayReadyKeyInfo: AES-128 CTR (8 byte IV, block counter in the
 * low 8 bytes) or AES-128 CBC (16 byte IV, whole blocks only). Each sample gets the next IV.
 */
public class PlayReadyEncryptor
{
	private static final int BLOCKSIZE = 16;

	private PlayReadyKeyInfo keyInfo = null;
	private SecretKeySpec key = null;
	private SecureRandom random = new SecureRandom();
	private long ivBase = 0;
	private Cipher cipher = null;

	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		byte[] contentKey = keyInfo.getContentKey();
		if (contentKey != null)
			this.key = new SecretKeySpec(contentKey, "AES");
		// Every init also starts a new random IV base.
		startSegment();
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public boolean isBlockAligned()
	{
		return keyInfo != null && keyInfo.getAlgorithmId() == PlayReadyKeyInfo.ALGORITHMID_AESCBC;
	}

	public int getBlockSize()
	{
		return BLOCKSIZE;
	}

	public synchronized void startSegment()
	{
		// Samples after this take consecutive IVs from a fresh random start.
		ivBase = random.nextLong();
	}

	/**
	 * Starts a sample and returns its IV.
	 */
	public synchronized byte[] startEncrypt()
	{
		// CTR: 8 byte IV, padded with zeros to 16 so the block counter starts at 0. CBC: 8 counter
		// bytes plus 8 random ones. A base of 0x0102030405060708 gives IV bytes 01 to 08.
		byte[] iv = new byte[isBlockAligned() ? BLOCKSIZE : 8];
		long value = ivBase++;
		for (int i = 0; i < 8; i++)
			iv[i] = (byte)(value >> (56 - 8 * i));
		for (int i = 8; i < iv.length; i++)
			iv[i] = (byte)random.nextInt(256);
		byte[] fullIv = new byte[BLOCKSIZE];
		System.arraycopy(iv, 0, fullIv, 0, iv.length);
		try
		{
			cipher = Cipher.getInstance(isBlockAligned() ? "AES/CBC/NoPadding" : "AES/CTR/NoPadding");
			// Without a content key this fails, the cipher stays null and encryptChunk returns
			// null.
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(fullIv));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error("PlayReadyEncryptor.startEncrypt: " + e.toString());
			cipher = null;
		}
		return iv;
	}

	/**
	 * Encrypts the next part of the current sample; the cipher state runs on across the calls of
	 * one sample.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int length)
	{
		if (cipher == null)
			return null;
		// With CBC, bytes past the last whole block stay in the cipher and are not returned.
		return cipher.update(data, offset, length);
	}

	public void stopEncrypt()
	{
		cipher = null;
	}
}
