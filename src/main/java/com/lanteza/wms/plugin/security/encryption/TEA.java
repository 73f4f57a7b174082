package com.lanteza.wms.plugin.security.encryption;

import com.lanteza.util.BufferUtils;

// the Tiny Encryption Algorithm: decrypts a hex string of 8 byte blocks with a key made of the password's first 16 bytes
public class TEA
{
	private static final int DELTA = 0x9E3779B9;

	public static String decrypt(String data, String password) throws Exception
	{
		byte keyBytes[] = new byte[16];
		byte passwordBytes[] = password.getBytes("UTF-8");
		// A password shorter than 16 bytes leaves the rest of the key zero; bytes past 16 are
		// ignored.
		System.arraycopy(passwordBytes, 0, keyBytes, 0, Math.min(16, passwordBytes.length));
		int key[] = new int[4];
		for (int i = 0; i < 4; i++)
			key[i] = BufferUtils.byteArrayToInt(keyBytes, i * 4, 4);

		byte bytes[] = BufferUtils.decodeHexString(data);
		// A trailing partial block is left as it is, not decrypted.
		int len = bytes.length - bytes.length % 8;
		for (int offset = 0; offset < len; offset += 8)
		{
			int v0 = BufferUtils.byteArrayToInt(bytes, offset, 4);
			int v1 = BufferUtils.byteArrayToInt(bytes, offset + 4, 4);
			// The 32 rounds run backwards, so sum starts at DELTA times 32 (wrapping in int) and
			// drops by DELTA each round.
			int sum = DELTA * 32;
			for (int i = 0; i < 32; i++)
			{
				v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
				v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
				sum -= DELTA;
			}
			for (int i = 0; i < 4; i++)
			{
				bytes[offset + i] = (byte) (v0 >>> (24 - i * 8));
				bytes[offset + 4 + i] = (byte) (v1 >>> (24 - i * 8));
			}
		}
		// Trailing zero bytes are dropped as padding before the text is decoded.
		while (len > 0 && bytes[len - 1] == 0)
			len--;
		return new String(bytes, 0, len, "UTF-8");
	}
}
