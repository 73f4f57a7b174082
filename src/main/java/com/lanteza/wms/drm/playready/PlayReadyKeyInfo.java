package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * PlayReady key: key id, content key (given or derived from a key seed), checksum, license URL and
 * the WRM header data that goes into the protection header.
 */
public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final int ALGORITHMID_AESCTR = 1;
	public static final int ALGORITHMID_AESCBC = 2;

	private int algorithmId = ALGORITHMID_AESCTR;
	private int ivLen = 8;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	private String WRMDSID = null;
	private Map<String, String> WRMCustomAttributes = new HashMap<String, String>();

	/**
	 * 16 bytes give lower-case GUID text in 8-4-4-4-12 form; other lengths give plain hex; null
	 * gives null.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		if (keyId == null || keyId.length != 16)
			return keyId == null ? null : BufferUtils.encodeHexString(keyId);
		String hex = BufferUtils.encodeHexString(keyId).toLowerCase();
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public String getKeyIdAsString()
	{
		return getKeyIdAsString(keyId);
	}

	public boolean isComplete()
	{
		return keyId != null && getContentKey() != null && licenseURL != null;
	}

	public byte[] getContentKey()
	{
		// Derived once and cached: changing the seed or key id afterwards does not change it.
		if (contentKey == null && seed != null && keyId != null)
			contentKey = deriveContentKey(seed, keyId);
		return contentKey;
	}

	/**
	 * Content key from a key seed: three SHA-256 hashes of seed and key id (in GUID byte order),
	 * folded together by XOR.
	 */
	private static byte[] deriveContentKey(byte[] seed, byte[] keyId)
	{
		try
		{
			// Only the first 30 bytes of the seed are used.
			byte[] s = new byte[Math.min(30, seed.length)];
			System.arraycopy(seed, 0, s, 0, s.length);
			byte[] kid = toGuidOrder(keyId);
			byte[] a = sha256(s, kid);
			byte[] b = sha256(s, kid, s);
			byte[] c = sha256(s, kid, s, kid);
			byte[] key = new byte[16];
			// Each hash's two halves fold in: key byte i is
			// a[i]^a[i+16]^b[i]^b[i+16]^c[i]^c[i+16].
			for (int i = 0; i < 16; i++)
				key[i] = (byte)(a[i] ^ a[i + 16] ^ b[i] ^ b[i + 16] ^ c[i] ^ c[i + 16]);
			return key;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static byte[] sha256(byte[]... parts) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for (int i = 0; i < parts.length; i++)
			md.update(parts[i]);
		return md.digest();
	}

	/**
	 * Key id bytes in the little-endian GUID layout PlayReady uses (first three fields swapped).
	 */
	private static byte[] toGuidOrder(byte[] id)
	{
		byte[] ret = id.clone();
		// Ids of other lengths are returned as an unchanged copy.
		if (id.length == 16)
		{
			// Bytes 0-3, 4-5 and 6-7 are reversed and the last 8 stay: 00 01 02 03 04 05 06 07
			// becomes 03 02 01 00 05 04 07 06.
			int[] order = {3, 2, 1, 0, 5, 4, 7, 6};
			for (int i = 0; i < order.length; i++)
				ret[i] = id[order[i]];
		}
		return ret;
	}

	public byte[] getChecksum()
	{
		// The first 8 bytes of the GUID-order key id encrypted with the content key; cached like
		// the key, and left null if encryption fails.
		if (checksum == null && keyId != null && getContentKey() != null)
		{
			try
			{
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
				byte[] enc = cipher.doFinal(toGuidOrder(keyId));
				checksum = new byte[8];
				System.arraycopy(enc, 0, checksum, 0, 8);
			}
			catch (Exception e)
			{
			}
		}
		return checksum;
	}

	/**
	 * PlayReady object holding one WRM header record (UTF-16LE XML).
	 */
	public byte[] getProtectionHeaderBytes()
	{
		if (keyId == null)
			return null;
		StringBuffer sb = new StringBuffer();
		sb.append("<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\"><DATA><PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>");
		sb.append(PlayReadyUtils.algorithmIdToString(algorithmId));
		sb.append("</ALGID></PROTECTINFO><KID>");
		sb.append(Base64.encodeBytes(toGuidOrder(keyId)));
		sb.append("</KID>");
		byte[] cs = getChecksum();
		if (cs != null)
			sb.append("<CHECKSUM>" + Base64.encodeBytes(cs) + "</CHECKSUM>");
		if (licenseURL != null)
			sb.append("<LA_URL>" + licenseURL + "</LA_URL>");
		if (WRMDSID != null)
			sb.append("<DS_ID>" + WRMDSID + "</DS_ID>");
		if (WRMCustomAttributes.size() > 0)
		{
			sb.append("<CUSTOMATTRIBUTES>");
			// The order of custom attributes follows the HashMap and is not fixed.
			Iterator<Map.Entry<String, String>> iter = WRMCustomAttributes.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, String> entry = iter.next();
				sb.append("<" + entry.getKey() + ">" + entry.getValue() + "</" + entry.getKey() + ">");
			}
			sb.append("</CUSTOMATTRIBUTES>");
		}
		sb.append("</DATA></WRMHEADER>");

		byte[] header;
		try
		{
			header = sb.toString().getBytes("UTF-16LE");
		}
		catch (Exception e)
		{
			return null;
		}
		// 10 byte lead, all little-endian: total length (4), record count 1 (2), record type 1
		// (2), record length (2). A 200 byte record gives a total of 210.
		byte[] ret = new byte[header.length + 10];
		int len = ret.length;
		ret[0] = (byte)len; ret[1] = (byte)(len >> 8); ret[2] = (byte)(len >> 16); ret[3] = (byte)(len >> 24);
		ret[4] = 1; ret[5] = 0;
		ret[6] = 1; ret[7] = 0;
		ret[8] = (byte)header.length; ret[9] = (byte)(header.length >> 8);
		System.arraycopy(header, 0, ret, 10, header.length);
		return ret;
	}

	public int getEncryptionType()
	{
		// Also written as the second byte of serialize().
		return 2;
	}

	private static int len(byte[] b)
	{
		return b == null ? 0 : b.length;
	}

	public int getSerializeSize()
	{
		// 2 lead bytes, 8 for algorithm and IV length, 10 for the five 2 byte lengths, then the
		// items; a 16 byte key id and a 16 byte content key alone give 52.
		return 2 + 8 + 10 + len(keyId) + len(seed) + len(contentKey) + len(checksum) + (licenseURL == null ? 0 : licenseURL.getBytes().length);
	}

	/**
	 * Same layout as DvrEncryptionInfoFactory.deserialize reads for type 2.
	 */
	public byte[] serialize()
	{
		// Size and body both use the platform charset, so their lengths agree.
		byte[] url = licenseURL == null ? null : licenseURL.getBytes();
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(getSerializeSize());
		bb.put((byte)1);
		bb.put((byte)getEncryptionType());
		bb.putInt(algorithmId);
		bb.putInt(ivLen);
		byte[][] items = {keyId, seed, contentKey, checksum, url};
		for (int i = 0; i < items.length; i++)
		{
			// Each item is its 2 byte big-endian length followed by its bytes; a null item is
			// written as length 0.
			bb.putShort((short)len(items[i]));
			if (items[i] != null)
				bb.put(items[i]);
		}
		return bb.array();
	}

	public Object clone()
	{
		// The byte arrays are shared with this object; the attribute map is copied.
		PlayReadyKeyInfo ret = new PlayReadyKeyInfo();
		ret.algorithmId = algorithmId;
		ret.ivLen = ivLen;
		ret.keyId = keyId;
		ret.seed = seed;
		ret.contentKey = contentKey;
		ret.checksum = checksum;
		ret.licenseURL = licenseURL;
		ret.WRMDSID = WRMDSID;
		ret.WRMCustomAttributes.putAll(WRMCustomAttributes);
		return ret;
	}

	public String toString()
	{
		return "PlayReadyKeyInfo{algorithmId:" + algorithmId + " keyId:" + getKeyIdAsString() + " licenseURL:" + licenseURL + "}";
	}

	public void addWRMCustomAttribute(String name, String value)
	{
		WRMCustomAttributes.put(name, value);
	}

	public void addWRMCustomAttributes(Map<String, String> attributes)
	{
		if (attributes != null)
			WRMCustomAttributes.putAll(attributes);
	}

	public Map<String, String> getWRMCustomAttributes()
	{
		// The live map, so changes to it show in the next header.
		return WRMCustomAttributes;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public String getWRMDSID()
	{
		return WRMDSID;
	}

	public void setWRMDSID(String WRMDSID)
	{
		this.WRMDSID = WRMDSID;
	}
}
