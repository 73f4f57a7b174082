package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PlayReadyUtilsTest
{
	@Test
	public void videoNALUnitsAreEncryptedAfterTheirClearHeader() throws Exception
	{
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)(i * 7 + 1);
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setContentKey(key);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);

		// two length prefixed NAL units of 20 and 40 bytes
		byte[] frame = new byte[4 + 20 + 4 + 40];
		frame[3] = 20;
		frame[27] = 40;
		for (int i = 4; i < frame.length; i++)
			if (i < 24 || i > 27)
				frame[i] = (byte)(i * 13);

		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, frame, 0, frame.length, 5);
		byte[] out = result.getFragments().toByteArray();
		assertEquals(frame.length, out.length);

		// the first 5 bytes of each NAL unit stay clear, the rest decrypts with the sample's IV
		byte[] counter = new byte[16];
		System.arraycopy(result.getIv(), 0, counter, 0, 8);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
		byte[] plain = out.clone();
		byte[] part1 = cipher.update(out, 5, 19);
		byte[] part2 = cipher.update(out, 24 + 5, 39);
		System.arraycopy(part1, 0, plain, 5, 19);
		System.arraycopy(part2, 0, plain, 29, 39);
		assertArrayEquals(frame, plain);
		assertFalse(Arrays.equals(frame, out));
	}
}
