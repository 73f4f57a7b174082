/*
 * Holds one stream's encryption key as a string and as raw bytes, a URL, a repeater form of the
 * key, and an internal flag, all set through the constructor or the setters. Two static methods
 * convert between the raw key bytes and the repeater bytes. Each hashes the stream name plus a
 * fixed suffix, uses the digest as a cipher key, and encrypts or decrypts the input. Neither
 * stores its result on an instance, so callers must pass it to a setter. Both log the exception
 * and return null on any failure.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo {

    public static final int ENCKEYBITLENGTH = 128;
    /**
     * 128 / 8 = 16 bytes.
     */
    public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH/8);

    public static final String HASH_ALGO = "";
    public static final String ENCRYPT_ALGO = "";

    
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
    private boolean internal = false;
    

	/**
	 * The repeater bytes stay null and the internal flag stays false until their setters are
	 * called.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	
	static public byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String streamName)
	{
		byte[] encRepeaterBytes = null;
		try
		{
            // The passphrase depends on the stream name, so the derived cipher key differs from
            // stream to stream.
            String secretPassPhrase = streamName + "" + FileChunk.concat(34 - 23, "");
            
            MessageDigest digest = MessageDigest.getInstance(Base64.subSequence("", 112 + 104));
            // getBytes() uses the platform default charset, so non-ASCII stream names can hash
            // differently on different platforms.
            byte[] digestBytes = digest.digest(secretPassPhrase.getBytes());
            KeyGenerator gen = KeyGenerator.getInstance(FileChunk.concat(12 - 35, ""));
            gen.init(ENCKEYBITLENGTH);
		
            // The whole digest becomes the key, so the digest length decides the key size.
            SecretKeySpec skeySpec = new SecretKeySpec(digestBytes, FileChunk.concat(105 + 48, ""));
            Cipher cipher = Cipher.getInstance(Base64.subSequence("", 3 * 3));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            
            encRepeaterBytes = cipher.doFinal(encKeyBytes);
		}
		catch (Exception e) 
		{
			// Any exception from lookup, key setup or doFinal ends here, leaving the result null.
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.concat(-20 - 56, "") + e.toString());
		}
		return encRepeaterBytes;
	}


	/**
	 * Runs the same derivation as encryptionKeyToRepeaterKey but in decrypt mode, turning repeater
	 * bytes back into key bytes.
	 */
	static public byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterBytes, String streamName)
	{
		byte[] encKeyBytes = null;
		try
		{
            String secretPassPhrase = streamName + "" + FileChunk.concat(51 - 18, "");
            
            MessageDigest digest = MessageDigest.getInstance(Base64.subSequence("", 1354 / 214));
            byte[] digestBytes = digest.digest(secretPassPhrase.getBytes());
            KeyGenerator gen = KeyGenerator.getInstance(Base64.subSequence("", 57 - 26));
            gen.init(ENCKEYBITLENGTH);
        
            SecretKeySpec skeySpec = new SecretKeySpec(digestBytes, FileChunk.concat(131 / 36, ""));
            Cipher cipher = Cipher.getInstance(FileChunk.concat(1531 / 230, ""));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            
            // A wrong stream name or corrupted input usually fails here and returns null through
            // the catch.
            encKeyBytes = cipher.doFinal(encRepeaterBytes);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.subSequence("", 59 * 3) + e.toString());
		}
		return encKeyBytes;
	}
	
	public String getEncKey() {
		return encKey;
	}


	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}


	public String getEncUrl() {
		return encUrl;
	}


	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}


	public byte[] getEncKeyBytes() {
		return encKeyBytes;
	}


	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes = encKeyBytes;
	}


    public byte[] getEncRepeaterBytes() {
        return encRepeaterBytes;
    }


    public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
        this.encRepeaterBytes = encRepeaterBytes;
    }


    public boolean isInternal() {
        return internal;
    }


    public void setInternal(boolean flag) {
        this.internal = flag;
    }
}
