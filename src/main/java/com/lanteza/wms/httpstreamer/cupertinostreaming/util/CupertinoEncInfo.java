/*
 * Holds the encryption settings for one stream: the key as bytes and as hex text, the key URL, an
 * optional second form of the key, an internal flag and lazily created properties. getEncInfo in
 * the utilities builds an instance from a key file, and encryptChunk encrypts chunks with its key
 * bytes. serialize packs type, version, key text, URL and key bytes into a length-prefixed byte
 * array. The two static methods turn key bytes into that second form and back, using a key made
 * from a digest of a password.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo 
{
	public static final String KEYPARAMPREFIX = "";
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 128 / 8;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	/**
	 * Only set through setEncRepeaterBytes and never derived here from encKeyBytes; clone copies
	 * it and equals compares it, but serialize leaves it out.
	 */
	private byte[] encRepeaterBytes = null;

	private boolean internal = false;
	private WMSProperties properties = null;
	
	/**
	 * Created on first call, so properties stays null until something asks for it, and clone then
	 * leaves the copy's properties null as well.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}

	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}
	
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	@Override
	public boolean equals(Object obj) 
	{ 
	    if(obj!=null && obj instanceof CupertinoEncInfo) 
	    { 
	    	CupertinoEncInfo objEI = (CupertinoEncInfo)obj; 
	    	// Compares key text, URL, the internal flag and both byte arrays, the arrays element
	    	// by element; properties take no part.
	    	return this.encKey == objEI.encKey && this.encUrl == objEI.encUrl && this.internal == objEI.internal && Arrays.equals(this.encKeyBytes, objEI.encKeyBytes) && Arrays.equals(this.encRepeaterBytes, objEI.encRepeaterBytes);
	    } 
	    else 
	    { 
	    	return false; 
	    } 
	} 

	/**
	 * Both arrays and the properties are copied into new objects, so changing the copy's buffers
	 * or properties leaves this instance unchanged; strings are shared because they cannot change.
	 */
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo cei = new CupertinoEncInfo();

		cei.encKey = this.encKey;
		cei.encUrl = this.encUrl;
		if (this.encKeyBytes != null) 
		{
			cei.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, cei.encKeyBytes, 0, cei.encKeyBytes.length);
		}
		if (this.encRepeaterBytes != null) 
		{
			cei.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, cei.encRepeaterBytes, 0, cei.encRepeaterBytes.length);
		}

		cei.internal = this.internal;
		
		if (this.properties != null)
		{
			cei.properties = new WMSProperties();
			cei.properties.putAll(this.properties);			
		}
		
		return cei;
	}
	
	/**
	 * Key bytes and URL are required but the hex text is not checked, so an instance that has key
	 * text but null bytes counts as invalid.
	 */
	public boolean isValid()
	{
		return encKeyBytes != null && encUrl != null ? true : false;
	}

	/**
	 * Hashes the password joined to a fixed suffix, uses the digest as a secret key and encrypts
	 * enckey with it. Any exception is logged and gives null, so callers must check the result.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] enckey, String password)
	{
		byte[] repeaterKey = null;
		
		try 
		{
			String key = password+""+ Base64.subSequence("", 658 / 122); 
			
			byte[] bytesOfMessage = key.getBytes();

			MessageDigest md = MessageDigest.getInstance(FileChunk.concat(430 / 135, ""));
			byte[] thedigest = md.digest(bytesOfMessage);

			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.concat(2 + 59, ""));
			kgen.init(ENCKEYBITLENGTH);

			SecretKeySpec skeySpec = new SecretKeySpec(thedigest, Base64.subSequence("", 30 - -47));
			Cipher cipher = Cipher.getInstance(Base64.subSequence("", 63 + 36));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(enckey);

			repeaterKey = encrypted;
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.subSequence("", 39 * 41)+e.toString());
		}
			
		return repeaterKey;
	}
	
	/**
	 * Follows the same steps as encryptionKeyToRepeaterKey, with the cipher in decrypt mode on
	 * repeaterKey; it also returns null after logging any exception.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String password)
	{
		byte[] enckey = null;
		
		try 
		{
			String key = password+""+ Base64.subSequence("", -38 - -7); 
			
			byte[] bytesOfMessage = key.getBytes();

			MessageDigest md = MessageDigest.getInstance(Base64.subSequence("", 154 / 33));
			byte[] thedigest = md.digest(bytesOfMessage);

			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.concat(431 / 65, ""));
			kgen.init(ENCKEYBITLENGTH);

			SecretKeySpec skeySpec = new SecretKeySpec(thedigest, Base64.subSequence("", 315 / 88));
			Cipher cipher = Cipher.getInstance(FileChunk.concat(45 * 57, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] decrypted = cipher.doFinal(repeaterKey);

			enckey = decrypted;

		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.subSequence("", 59 * 45)+e.toString());
		}			
		
		return enckey;
	}
	
    public String getEncKey() 
	{
		return encKey;
	}

	public void setEncKey(String encKey) 
	{
		this.encKey = encKey;
	}

	public String getEncUrl() 
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl) 
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes() 
	{
		return encKeyBytes;
	}

	/**
	 * Keeps encKey as the hex text of the bytes, two characters per byte, so 16 bytes give 32
	 * characters; null clears both fields. setEncKey, by contrast, leaves the bytes untouched.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes) 
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey =  BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
	}

	public byte[] getEncRepeaterBytes() 
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes) 
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}	
	
	public boolean isInternal() 
	{
		return internal;
	}

	public void setInternal(boolean internal) 
	{
		this.internal = internal;
	}

	public int getEncryptionType()
	{
		return 1;
	}
	
	
	/**
	 * 8 covers the type and version bytes plus a two-byte length for each of the three fields; a
	 * 32-character key, a 20-character URL and 16 key bytes give 8+32+20+16 = 76.
	 */
	public int getSerializeSize() 
	{
		return 8 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes);
	}

	public byte[] serialize() 
	{
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}

	/**
	 * Each field is written as a two-byte length followed by its bytes, and a null field gets only
	 * its length. The caller must leave getSerializeSize() bytes free from offset. The return
	 * value is the index just past the data. The repeater bytes, the internal flag and the
	 * properties are not stored.
	 */
	public int serialize(byte[] buffer, int offset) 
	{
		int i = offset;
		
		// encryption type and version
		buffer[i++] = 1;
		buffer[i++] = 1;
		
		int len = StringUtils.length(encKey);			
		BufferUtils.intToByteArray(len, buffer, i, 2);
		i += 2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, buffer, i, len);
			i += len;
		}
		
		len = StringUtils.length(encUrl);			
		BufferUtils.intToByteArray(len, buffer, i, 2);
		i += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, buffer, i, len);
			i += len;
		}

		len = ArrayUtils.length(encKeyBytes);			
		BufferUtils.intToByteArray(len, buffer, i, 2);
		i += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, buffer, i, len);
			i += len;
		}
		
		return i;
	}			

	@Override
	public String toString() 
	{
		// Shows the repeater bytes but not encKeyBytes.
		return String.format(Base64.subSequence("", 1338 / 226), encKey,  encUrl, Arrays.toString(encRepeaterBytes), internal, properties);
	}

	
}
