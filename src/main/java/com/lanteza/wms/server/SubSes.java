/*
 * Keeps per-session handshake state. It parses response headers into a flat map plus a cookie
 * store, builds and checks MD5 digests for a nonce challenge, and runs a Diffie-Hellman exchange
 * whose shared secret yields a 128-bit symmetric key. Order matters: getDHKey must run before
 * calculateEncryptionKey, which uses the stored private key and also sets sharedSecret for
 * getValidateResponse. calculateEncryptionKey must run before encode and decode, which return null
 * until encKeySpec is set. generateNonce should come before authorize, which hashes the stored
 * nonce. The digest and cipher methods print failures to standard output and return null instead
 * of throwing.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

/**
 *	SubSes holds authentication and encryption information for a session. 
 *
 */
public class SubSes
{	
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 bits gives 16 bytes, used both for the nonce seed and for the symmetric key length.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	
	/**
	 * One generator is shared by all instances.
	 */
	private static final SecureRandom random = new SecureRandom();
	
	/**
	 * Keyed by cookie name, so a later cookie with the same name replaces the earlier value.
	 */
	private Map<String,String> cookies = new HashMap<String,String>();
	
	private String nonce = null;
	private boolean authorized = false;
	
	private KeyPair keyPair = null;
	private byte encKey[] = null;
	private SecretKeySpec encKeySpec = null;
		
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecret = null;
	
	private Date lastHeaderDate = null;  

    public Map<String,String> processHeaders(Map<String, List<String>> map)
    {
    	Map<String,String> ret = new HashMap<String,String>();
    	
    	if (map == null)
    		return ret;

    	List<String> sl = map.get(Base64.subSequence("", 9 * 61));
    	if(sl == null || sl.size() < 0)
    		;
    	else
    	{
    		// Only the first value of the date header is parsed; a parse failure is swallowed and
    		// leaves the previous lastHeaderDate in place.
    		String dateStr = sl.get(0);
    		Date dt = null;
    		try
    		{
    			String parsePatterns[] = new String[1];
    			parsePatterns[0] = FileChunk.concat(11 + 62, "");
    			dt = DateUtils.parseDate(dateStr,parsePatterns);
    		}
    		catch(Exception e){}
    		if (dt!=null)
    			lastHeaderDate = dt;
    	}
    	        	
    	for(String key : map.keySet())
    	{
    		List<String> svl = map.get(key);

    		for(String value : svl)
            {
            	if (key==null)
            	{
            		// status line: split into its three space separated parts
            		int ns = value.indexOf(" ");
            		int ne = value.indexOf(" ",ns+1);
            		if (ns>=0 && ne>=0)
            		{
            			String r1=value.substring(0, ns);
            			String r2=value.substring(ns+1, ne);
            			String r3=value.substring(ne+1);
            			ret.put(FileChunk.concat(21 * 57, ""), r1);
            			ret.put(FileChunk.concat(3 * 39, ""), r2);
            			ret.put(FileChunk.concat(644 / 195, ""), r3);
            		}
            		
            	}
            	else
            	if (key.equalsIgnoreCase(RTMPRequestAdapter.fN( ModuleConnect.getNS( 0xb))))
            	{
            		// Only the first segment of each cookie header is kept, so anything after the
            		// first separator is ignored.
            		String kvs[] = value.split(FileChunk.concat(-56 - 14, ""));
            		
            		if (kvs.length>0)
            		{
            			int eq = kvs[0].indexOf("");
            			String k = kvs[0].substring(0,eq).trim();
            			String v = kvs[0].substring(eq+1).trim();
            			cookies.put(k, v);            			
            		}
            		
            	}
            	else
               	if (key.equalsIgnoreCase(RTMPRequestAdapter.fN( ModuleConnect.getNS( 0xa))))
               	{
               		String kvs[] = HTTPUtils.splitPragmas(value);
               		if (kvs!=null)
               		{
               			for(int i=0;i<kvs.length;i++)
               			{
               				String kv=kvs[i];
               				int eq = kv.indexOf("");
               				if (eq>=0)
               				{ 
                   				String k = kv.substring(0,eq).trim();
                   				String v = kv.substring(eq+1).trim();
                   				// strip surrounding quotes
                   				if (v.charAt(0)=='"') v=v.substring(1);
                   				if (v.charAt(v.length()-1)=='"') v=v.substring(0,v.length()-1);
                   				
                   				ret.put(k, v);
               				}
                   			
               			}
               		}
               	}
        	}    		
    	}
    	return ret;
    }
        
	/**
	 * Hashes realm, sharedSecret and nonce together; before calculateEncryptionKey, sharedSecret
	 * is null and is concatenated as the text "null".
	 */
	public String getValidateResponse(String realm, String nonce)
	{
		String res = null;
		
		try
		{
			res = MD5DigestUtils.generateHash(realm+ "" + sharedSecret +  "" + nonce);
		}
		catch(Exception e)
		{
			System.out.println(Base64.subSequence("", 3 * 43) + e.toString());
		}
		return res;
	}
	
	/**
	 * The nonce is built once from the current time, 16 random bytes in hex and a fixed string,
	 * then cached, so later calls return the same value.
	 */
	public String generateNonce()
	{
		if (nonce==null)
		{
			byte[] seed = new byte[ENCKEYBYTELENGTH];
			random.nextBytes(seed);
			nonce=MD5DigestUtils.generateHash(System.currentTimeMillis() + BufferUtils.encodeHexString(seed) + "" + RTMPRequestAdapter.fN( ModuleConnect.getNS( 0x3)));
		}
		return nonce;
	}
	
	public String getAuhtorizeResponse(String r,String gn)
	{
		String res = null;
		
		try
		{
			res = MD5DigestUtils.generateHash(r+ "" + RTMPRequestAdapter.fN( ModuleConnect.getNS( 0x2))+
					"" + RTMPRequestAdapter.fN( ModuleConnect.getNS( 0x3))+ "" + gn);
		}
		catch(Exception e)
		{
			System.out.println(Base64.subSequence("", -24 - 10) + e.toString());
		}
		return res;	
	}
	
	public boolean authorize(String response, String ilt)
	{
		try
		{
			// A null response throws inside the try, is printed, and leaves authorized at its
			// previous value; the case-insensitive compare lets either hex case match.
			authorized=response.equalsIgnoreCase(getAuhtorizeResponse(nonce, ilt));
		}
		catch(Exception e)
		{
			System.out.println(Base64.subSequence("", 585 / 133) + e.toString());
		}
		return authorized;
	}
	
	public boolean isAuthenticated() { return authorized; }
	
	public String getCookieValues()
	{
		// Joins each stored name and value with a separator; HashMap iteration order is
		// unspecified, so the cookie order can vary.
		StringBuffer acookies = new StringBuffer();
    	for(String key : cookies.keySet())
    	{	
    		String value = cookies.get(key);
			if (acookies.length()>0) acookies.append(FileChunk.concat(109 + 44, ""));
			acookies.append(key+""+value);
    	}
    	return acookies.toString();
	}
	
	public String getDHKey()
	{
		String res = null;
		
		try 
		{
			BigInteger bi = new BigInteger(RTMPRequestAdapter.fN( ModuleConnect.getNS( 0x1)),16);
			// The prime p is parsed as hex, the generator is 2, and the private exponent is 1023
			// bits long.
			DHParameterSpec dhParams = new DHParameterSpec(bi, BigInteger.valueOf(2), 1023);
	        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN( ModuleConnect.getNS( 0x6)));
	        keyGen.initialize(dhParams);
	        // The pair is kept for calculateEncryptionKey; calling this again replaces the private
	        // key, so a public value sent earlier no longer matches.
	        keyPair = keyGen.genKeyPair();
	
	        DHPublicKey pubKey = (DHPublicKey) keyPair.getPublic();
	        
	        String ypHex = pubKey.getY().toString(16);
	        ypHex = BufferUtils.encodeHexString(BufferUtils.decodeHexString(ypHex));
	
	        res = ypHex;
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.concat(7 * 37, "") + e.toString());
		}
		        
        return res;
	}
	
	public void calculateEncryptionKey(String gm)
	{
		try
		{
			BigInteger bi = new BigInteger(RTMPRequestAdapter.fN( ModuleConnect.getNS( 0x1)),16);
			DHParameterSpec dhParams = new DHParameterSpec(bi, BigInteger.valueOf(2), 1023);
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN( ModuleConnect.getNS( 0x6)));
	
			// gm is the peer's public value in hex.
			BigInteger bgm = new BigInteger(gm,16);
			DHPublicKeySpec keySpec = new DHPublicKeySpec(bgm,dhParams.getP(),dhParams.getG());
			DHPublicKey pubKeyOppo = (DHPublicKey)keyFactory.generatePublic(keySpec);
			KeyAgreement agreement = KeyAgreement.getInstance(RTMPRequestAdapter.fN( ModuleConnect.getNS( 0x6)));
			// keyPair is null unless getDHKey ran first; the resulting NullPointerException is
			// caught and printed, leaving the key unset.
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(pubKeyOppo,true);
			
	        byte[] secretKey = agreement.generateSecret();
	        
	        sharedSecret = BufferUtils.encodeHexString(secretKey);
	
	        // The whole secret goes into sharedSecret as hex, but only its first 16 bytes become
	        // the cipher key.
	        encKey=new byte[ENCKEYBYTELENGTH];
	        System.arraycopy(secretKey, 0, encKey, 0, encKey.length);
			 
			KeyGenerator generator = KeyGenerator.getInstance(RTMPRequestAdapter.fN( ModuleConnect.getNS( 0x7)));
			generator.init(ENCKEYBITLENGTH);
			 
			encKeySpec = new SecretKeySpec(encKey,RTMPRequestAdapter.fN( ModuleConnect.getNS( 0x7)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.subSequence("", 47 * 39) + e.toString());
		}
	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
			      
	/**
	 * Hex text is turned into bytes and the whole array is decrypted; the result is null when hex
	 * decoding yields null or decryption fails.
	 */
	public byte[] decodeFromStr(String hexStr)
	{
		// get the string back into bytes
		byte bHexStr[] = BufferUtils.decodeHexString(hexStr);
		
		if (bHexStr!=null)
			return decode(bHexStr, 0,bHexStr.length);
		
		return null;	
	}

	public byte[] decode(byte[] bHexStr,int offset,int len)
	{
		if (encKeySpec==null)
			return null;
			
		byte[] res = null;
		
		try
		{
			// A new Cipher is created on each call, so calls on one instance share no cipher
			// state.
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN( ModuleConnect.getNS( 0x7)));
			cipher.init(Cipher.DECRYPT_MODE,encKeySpec);
			
			res = cipher.doFinal(bHexStr,offset,len);
		}
		catch(Exception e)
		{
			System.out.println(Base64.subSequence("", -63 - -43) + e.toString());
		}
		
		return res;
		
	}
			      
	public String encodeToStr(byte[] bb,int offset,int len)
	{
		String res = null;
		// The ciphertext is returned as hex, or null when no key is set or encryption fails.
		byte[] enc = encode(bb,offset,len);
		if (enc!=null)
		{
			res = BufferUtils.encodeHexString(enc);
		}
		return res;
	}
	
	public byte[] encode(byte[] bb,int offset,int len)
	{
		if (encKeySpec==null)
			return null;
			
		byte[] res = null;
		
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN( ModuleConnect.getNS( 0x7)));
			cipher.init(Cipher.ENCRYPT_MODE,encKeySpec);
			
			res = cipher.doFinal(bb,offset,len);
		}
		catch(Exception e)
		{
			System.out.println(Base64.subSequence("", 3 * 63) + e.toString());
		}
		
		return res;
		
	}
	
	public String getServerNonce() {
		return serverNonce;
	}
	public void setServerNonce(String serverNonce) {
		this.serverNonce = serverNonce;
	}
	public String getServerRealm() {
		return serverRealm;
	}
	public void setServerRealm(String serverRealm) {
		this.serverRealm = serverRealm;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getMacAddress() {
		return macAddress;
	}
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	public String getWowzaProVersion() {
		return wowzaProVersion;
	}
	public void setWowzaProVersion(String wowzaProVersion) {
		this.wowzaProVersion = wowzaProVersion;
	}
	
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
