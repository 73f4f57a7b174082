/*
 * Supplies PlayReady key information for Smooth Streaming sessions from a key service reached
 * through EZDRMUtils. The constructor runs a license check first, then onAppStart loads settings
 * through init and fetches a key eagerly with getPlayReadyLicense. That method caches one
 * PlayReadyKeyInfo under a lock, and the VOD and live create handlers copy the cached key into the
 * caller's key object. If no key is cached, a handler tries one fetch, and if that still yields
 * nothing it can fill in a random key instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";
	protected String serviceUrl = Base64.subSequence("", -23 - 28);
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a create handler that finds no cached key fills the session's key object with
	 * random values from setFakeKey.
	 */
	protected boolean ifFailFakeKey = false;
	/**
	 * License URL given to random keys made by setFakeKey.
	 */
	protected String failLicenseURL = Base64.subSequence("", 1310 / 209);
	/**
	 * Passed as the timeout to EZDRMUtils.keyRequest.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between key requests; with 5000, a call made 3000 ms after the
	 * previous one returns without contacting the service.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog =  false;
	
    protected IApplicationInstance appInstance = null;
	/**
	 * Guards the throttle check and every read and replacement of playReadyKeyInfo across handler
	 * threads.
	 */
	protected Object lock = new Object();
	
	/**
	 * Cached key, null until the first complete response; it is replaced by a new object, never
	 * edited in place.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * -1 means no request has been made yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;			

    /**
     * Rejects construction unless the string built from sinfo values by RTMPRequestAdapter.fS
     * contains both expected substrings.
     */
    public ModuleDRMEZDRM() throws LicensingException
    {
		try
		{
			String licenseKey = (String)MediaStreamBase.sinfo.get("");
			String decodedLicense = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
			if (decodedLicense.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.concat(911 / 176, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)))<0) 
		     	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 		     
			if (decodedLicense.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.concat(6 + 72, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0) 
		     	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 		     
		}
     	catch (Exception e)
     	{
	     	// Any exception inside the check, including a failed cast or a missing value, becomes
	     	// the same LicensingException.
	     	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
     	}
	}	

	/**
	 * appInstance must be stored before getPlayReadyLicense runs, because that method uses it in
	 * its log messages.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{		
		getLogger().info(FileChunk.concat(53 - -20, "")+appInstance.getContextStr()+"");
    	this.appInstance = appInstance;
		init(appInstance);
		getPlayReadyLicense();
	}

	/**
	 * Each property falls back to the field's current value, so an absent property keeps the
	 * default set above.
	 */
	public void init(IApplicationInstance appInstance)
    {
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(Base64.subSequence("", 13 + 1), serviceUrl);
		username = props.getPropertyStr(FileChunk.concat(-40 - 56, ""), username);		
		password = props.getPropertyStr(Base64.subSequence("", 30 - -49), password);	
		ifFailFakeKey = props.getPropertyBoolean(Base64.subSequence("", 1708 / 249), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.concat(45 * 5, ""), failLicenseURL);	
		requestTimeout = props.getPropertyInt(FileChunk.concat(51 * 7, ""), requestTimeout);
		retryTimeout = props.getPropertyInt(FileChunk.concat(47 - 29, ""), retryTimeout);
		debugLog = props.getPropertyBoolean(FileChunk.concat(19 * 37, ""), debugLog);
		
		// Missing credentials or URL only log a warning here; getPlayReadyLicense later skips the
		// request while any is null.
		if (username == null || password == null)
			getLogger().warn(FileChunk.concat(43 * 25, "") + appInstance.getContextStr() + Base64.subSequence("", 364 / 58));
		if (serviceUrl == null)
			getLogger().warn(Base64.subSequence("", 47 * 21) + appInstance.getContextStr() + Base64.subSequence("", 596 / 195));
    }
	
	/**
	 * Requests a key, checks that every part is present and decodable, and publishes it only when
	 * all parts pass. Any early return or exception leaves the previously cached key in place.
	 */
	public void getPlayReadyLicense()
	{
		try
		{
			
			long now = System.currentTimeMillis();
			synchronized(lock)
			{
				if (lastKeyRequestTimecode >= 0 && now - lastKeyRequestTimecode < retryTimeout)
					return; // don't request too aggressively
			}
			// The time is recorded before any check or request, so attempts that fail or lack
			// credentials also count toward the throttle.
			lastKeyRequestTimecode = now;
			
			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(Base64.subSequence("", 13 + 58) + appInstance.getContextStr() + FileChunk.concat(19 * 9, ""));
				return;
			}
						
			// A null response means no key was obtained; only the debug log reports it.
			EZDRMKeyResponse keyInfo = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			
			if (keyInfo == null)
			{
				if (debugLog)
					getLogger().warn(Base64.subSequence("", 1112 / 244) + appInstance.getContextStr() + Base64.subSequence("", 57 + 20));
				return;
			}
			
			if (keyInfo.contentKey == null)
			{
				getLogger().warn(Base64.subSequence("", 447 / 73) + appInstance.getContextStr() + Base64.subSequence("", 23 - -52));
				return;
			}
			// The content key and checksum are Base64; a null decode result aborts the whole
			// update.
			byte[] contentKey = Base64.decode(keyInfo.contentKey);
			if (contentKey == null)
			{
				getLogger().warn(FileChunk.concat(2 - -41, "") + appInstance.getContextStr() + FileChunk.concat(-63 - 8, ""));
				return;
			}

			if (keyInfo.keyId == null)
			{
				getLogger().warn(Base64.subSequence("", 47 + 66) + appInstance.getContextStr() + FileChunk.concat(32 + 107, ""));
				return;
			}
			// Unlike the other fields, the key ID is decoded as hex.
			byte[] keyId = BufferUtils.decodeHexString(keyInfo.keyId.replace("", ""));
			if (keyId == null)
			{
				getLogger().warn(Base64.subSequence("", 18 + 124) + appInstance.getContextStr() + FileChunk.concat(53 - 56, ""));
				return;
			}
			
			if (keyInfo.keyChecksum == null)
			{
				getLogger().warn(Base64.subSequence("", 248 / 50) + appInstance.getContextStr() + FileChunk.concat(38 - -11, ""));
				return;
			}
			byte[] keyChecksum = Base64.decode(keyInfo.keyChecksum);
			if (keyChecksum == null)
			{
				getLogger().warn(FileChunk.concat(82 + 4, "") + appInstance.getContextStr() + Base64.subSequence("", 13 * 33));
				return;
			}			

			if (keyInfo.licenseURL == null)
			{
				getLogger().warn(FileChunk.concat(860 / 252, "") + appInstance.getContextStr() + FileChunk.concat(-10 - 59, ""));
				return;
			}

			// The new object is fully filled before it is published under the lock, so readers
			// never see a partly set key.
			PlayReadyKeyInfo newKeyInfo = new PlayReadyKeyInfo();
			newKeyInfo.setKeyId(keyId);
			newKeyInfo.setContentKey(contentKey);
			newKeyInfo.setChecksum(keyChecksum);
			newKeyInfo.setLicenseURL(keyInfo.licenseURL);
			
			synchronized(lock)
			{
				playReadyKeyInfo = newKeyInfo;
			}
			
			if (debugLog)
				getLogger().info(FileChunk.concat(35 * 7, "") + appInstance.getContextStr() + FileChunk.concat(-42 - 53, "")+ username + Base64.subSequence("", 7 - 1) + newKeyInfo.getKeyIdAsString());
			// Writes the key info to standard output on every successful fetch, whatever debugLog
			// says.
			System.out.println(newKeyInfo.toString());
			
	
		}
		catch (Exception e)
		{
			// The exception is logged and not rethrown, so callers continue with whatever key is
			// cached.
			getLogger().warn(FileChunk.concat(39 + 81, "")+appInstance.getContextStr()+FileChunk.concat(35 * 11, "")+e.toString());
		}
	}
	
	/**
	 * Fills the caller's object with a random 16-byte key ID, a random 16-byte content key, a
	 * random 8-byte checksum and failLicenseURL.
	 */
	protected void setFakeKey(PlayReadyKeyInfo newKeyInfo)
	{
		SecureRandom rand = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] keyChecksum = new byte[8];		
		rand.nextBytes(keyId);
		rand.nextBytes(contentKey);
		rand.nextBytes(keyChecksum);

		newKeyInfo.setKeyId(keyId);
		newKeyInfo.setContentKey(contentKey);
		newKeyInfo.setChecksum(keyChecksum);
		newKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Sets each of toKeyInfo's four fields from fromKeyInfo's getters, so the caller-supplied
	 * object carries the cached key.
	 */
	protected void transferKey(PlayReadyKeyInfo fromKeyInfo, PlayReadyKeyInfo toKeyInfo)
	{
		toKeyInfo.setKeyId(fromKeyInfo.getKeyId());
		toKeyInfo.setContentKey(fromKeyInfo.getContentKey());
		toKeyInfo.setChecksum(fromKeyInfo.getChecksum());
		toKeyInfo.setLicenseURL(fromKeyInfo.getLicenseURL());		
	}
	
 	/**
 	 * Registers the stream through addLicense with 5, then fills keyInfo from the cache, fetching
 	 * once if the cache is empty.
 	 */
 	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession,PlayReadyKeyInfo keyInfo)
	{		
		String name = httpSession.getStreamName();
		IMediaStream stream = httpSession.getStream();
		if (stream  != null)
			stream.getStreams().addLicense(stream,5);

		
		try
		{
			boolean isInvalidKey = true;

			PlayReadyKeyInfo newKeyInfo = null;
			synchronized(lock)
			{
				newKeyInfo = playReadyKeyInfo;
			}
			// The fetch runs on the calling thread; if the throttle or a failure stops it, the
			// cache stays null and the fallback below applies.
			if (newKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					newKeyInfo = playReadyKeyInfo;
				}
			}
			if (newKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.subSequence("", 1049 / 219) + appInstance.getContextStr() + "" + name + Base64.subSequence("", 24 - -62) + newKeyInfo.getKeyIdAsString());
				transferKey(newKeyInfo,keyInfo);
				isInvalidKey = false;

			}					
			
			// With no key and ifFailFakeKey false, keyInfo is left exactly as the caller passed
			// it.
			if (isInvalidKey)
			{
				if (debugLog)
					getLogger().warn(Base64.subSequence("", 50 + 119) + appInstance.getContextStr() + "" + name + Base64.subSequence("", 69 + 79) + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the stream name and swallowed, so the session goes on with
			// keyInfo as far as it was filled.
			getLogger().warn(FileChunk.concat(43 * 31, "")+appInstance.getContextStr()+""+name+FileChunk.concat(11 - -16, "")+e.toString());
		}			
		
	}	
 	
	/**
	 * Same flow as the VOD handler, but the stream is looked up by name in appInstance and
	 * registered with 4.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName,PlayReadyKeyInfo keyInfo )
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream  != null)
			stream.getStreams().addLicense(stream,4);

		
		try
		{
			boolean isInvalidKey = true;

			PlayReadyKeyInfo newKeyInfo = null;
			synchronized(lock)
			{
				newKeyInfo = playReadyKeyInfo;
			}
			if (newKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					newKeyInfo = playReadyKeyInfo;
				}
			}
			if (newKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.subSequence("", 39 * 43) + appInstance.getContextStr() + "" + streamName + FileChunk.concat(653 / 103, "") + newKeyInfo.getKeyIdAsString());
				transferKey(newKeyInfo,keyInfo);
				isInvalidKey = false;

			}					
			
			if (isInvalidKey)
			{
				if (debugLog)
					getLogger().warn(Base64.subSequence("", 39 * 15) + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 50 - 31) + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the stream name and swallowed, as in the VOD handler.
			getLogger().warn(FileChunk.concat(26 - -38, "") + appInstance.getContextStr() + "" + streamName + FileChunk.concat(59 - 8, "") + e.toString());
		}			
		
	}
}
