/*
 * Hooks into application start and stop and into PlayReady key creation for VOD sessions and live
 * streams, so that encrypted streams get their keys from a key cache. onAppStart must run first:
 * it reads the application properties, picks how stream names are mapped to keys (a configured
 * mapper class or a map file), and builds the key cache and a daemon worker, both of which get
 * this module. Each key request goes through isSetupGood and keyCache.lookupKey. On success the
 * listeners are told and the key fields are copied into the caller's key info. On failure a random
 * key can be put in its place.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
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

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Settings are plain fields with getters and setters; the cache and the worker receive this module
 * in their constructors, so they can read the current settings through those getters.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public final static String CR = "\n";
	public final static String BUYDRM_SERVICEURL = "";
	
	/**
	 * Starting value for the service URL; onAppStart uses it as the default when reading the
	 * property.
	 */
	private String serviceUrl = FileChunk.concat(63 - 14, "");
	private String userKey = null;
	private String serverKey = Base64.subSequence("", 57 * 7);
	private String keyIdGenSharedSecret = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Variables for the vhost, application and instance names, filled in onAppStart; copyEnvMap
	 * gives callers their own copy to extend.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	/**
	 * Shared monitor handed out by getLock; isServerAvailable synchronizes on it.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Interval handed to the worker once, when it is started in onAppStart.
	 */
	private int workInterval = 250;
	
	private boolean debugLog = false;
	private File streamMapFilePtr = null;
	/**
	 * 60 * 30 * 1000 = 1,800,000 until the property overrides it; the cache can read it through
	 * getCacheTimeout.
	 */
	private int cacheTimeout = 60 * 30 * 1000;
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, a key request that fails gets random key bytes and failLicenseURL instead of
	 * leaving the key info unset.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = FileChunk.concat(51 * 37, "");
	private int requestTimeout = 5000;
	private int responseTimeout = 5000;
	private boolean logKeyInfo = true;
	
	/**
	 * If set, this mapper is used in place of the stream map file; either one satisfies
	 * isSetupGood.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	private Random random = null;
	
	/**
	 * Guarded by synchronizing on the set itself. Being a set, adding the same listener twice
	 * keeps one entry, and the order of calls is not defined.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifiers = new HashSet<IBuyDRMStreamActionNotify>();
	
	/**
	 * Construction fails with LicensingException unless both token checks pass. The catch turns
	 * any exception, including the two thrown inside the try, into that same exception, so a
	 * missing or badly typed sinfo entry also blocks loading. The random source is created only
	 * once the checks pass.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		// verify that the server license permits this module
		try
		{
			String enStr = (String)MediaStreamBase.sinfo.get("");
			// The string built from the sinfo entries is searched twice below, and the module is
			// rejected if either token is absent.
			String decStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), enStr);
			
			if (decStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence("", 37 - -41)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (decStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence("", -33 - 60)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

		random = new SecureRandom();
	}
		
	public void onAppStart(IApplicationInstance appInstance) 
	{
		this.appInstance = appInstance;
	    
	    getLogger().info(Base64.subSequence("", 51 - 22) + appInstance.getContextStr() + "");
	    
		// Each property read passes the field's current value as its default, so a property left
		// unset keeps the starting value of the field.
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(FileChunk.concat(717 / 145, ""), serviceUrl);
		userKey = props.getPropertyStr(Base64.subSequence("", 51 - -19), userKey);
		serverKey = props.getPropertyStr(Base64.subSequence("", 901 / 210), serverKey);
		debugLog = props.getPropertyBoolean(Base64.subSequence("", 45 * 37), debugLog);
		logKeyInfo = props.getPropertyBoolean(FileChunk.concat(47 - -18, ""), logKeyInfo);
		pathDelimiter = props.getPropertyStr(FileChunk.concat(49 * 13, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(FileChunk.concat(21 - -47, ""), nameDelimiter);
		workInterval = props.getPropertyInt(Base64.subSequence("", 336 / 97), workInterval);
		cacheTimeout = props.getPropertyInt(FileChunk.concat(494 / 91, ""), cacheTimeout);
		ifFailFakeKey = props.getPropertyBoolean(Base64.subSequence("", -16 - -11), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.concat(110 + 23, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(FileChunk.concat(102 + 47, ""), requestTimeout);
		responseTimeout = props.getPropertyInt(FileChunk.concat(56 - 3, ""), responseTimeout);
		keyIdGenSharedSecret = props.getPropertyStr(FileChunk.concat(58 - -1, ""), keyIdGenSharedSecret);
		
		// The listener property holds a list of class names. Each entry is trimmed, blank entries
		// are skipped, and each remaining name is loaded by reflection through
		// addActionListener(String).
		String listeners = props.getPropertyStr(Base64.subSequence("", 756 / 172), null);
		if (listeners != null)
		{
			String classNameList[] = listeners.split("");
			for(int i=0;i<classNameList.length;i++)
			{
				String className = classNameList[i].trim();
				if (className.length() > 0)
					addActionListener(className);
			}
		}
		
		// The delimiter is set on the map-file helper through a static call. A later
		// setNameDelimiter changes only this module's field and does not reach the helper.
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing user key is only logged. Start continues, but isSetupGood then returns false,
		// so every key request is turned away.
		if (userKey == null)
			getLogger().error(FileChunk.concat(29 * 31, ""));
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Holds the vhost name, vhost home path, application name and instance name. It is used
		// only to expand variables in the stream map file path below.
		Map<String, String> objMap = new HashMap<String, String>();
		objMap.put(Base64.subSequence("", -62 - 59), appInstance.getVHost().getName());
		objMap.put(FileChunk.concat(21 * 25, ""), appInstance.getVHost().getHomePath());
		objMap.put(FileChunk.concat(1546 / 232, ""), appInstance.getApplication().getName());
		objMap.put(Base64.subSequence("", 515 / 100), appInstance.getName());
		
		// A configured mapper class takes precedence, and in that case no map file is read. If
		// loading or init fails, the error is logged and streamNameToKeyInfo stays null.
		String nameToKeyInfoClassName = props.getPropertyStr(Base64.subSequence("", 59 * 49));
		if (nameToKeyInfoClassName != null)
		{
			try
			{
				Class streamMapClass = Class.forName(nameToKeyInfoClassName);
				if (streamMapClass != null)
				{
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) streamMapClass.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
				{
					getLogger().warn(FileChunk.concat(991 / 231, "") + nameToKeyInfoClassName);
				}
			}
			catch(Exception e)
			{
				getLogger().error(Base64.subSequence("", -36 - 11) + e.toString());
			}
		}
		else
		{
			String strStreamMap = props.getPropertyStr(Base64.subSequence("", 27 + 3));
			if (strStreamMap == null) 
				getLogger().warn(FileChunk.concat(13 * 45, ""));
			else
			{
			    // Variables in the configured path are filled in from objMap before the File is
			    // made.
			    strStreamMap = SystemUtils.expandEnvironmentVariables(strStreamMap, objMap);
				streamMapFilePtr = new File(strStreamMap);
				if (debugLog)
					getLogger().info(FileChunk.concat(885 / 217, "") + streamMapFilePtr.getAbsolutePath());				
			}
		}
		
		
		// Loads the map file ahead of time through the shared helper, so the first key request
		// does not have to read it.
		if (streamMapFilePtr != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
		
		envMap.put(FileChunk.concat(34 + 54, ""), appInstance.getVHost().getName());
		envMap.put(Base64.subSequence("", -44 - 8), appInstance.getApplication().getName());
		envMap.put(FileChunk.concat(13 * 33, ""), appInstance.getName());
		envMap.put(Base64.subSequence("", 2 - 35), appInstance.getName());
		
		// The cache is made before the worker, because doWork, which trims the cache, would fail
		// if the cache were null.
		keyCache = new BuyDRMKeyCache(this);

		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// The worker is a daemon thread, so it cannot keep the JVM alive; onAppStop still stops it
		// explicitly.
		worker.setDaemon(true);
		worker.setName(Base64.subSequence("", 9 * 9));
		worker.start();
	}
	
	/**
	 * Builds a deterministic key id. The shared secret, vhost name, context string and stream name
	 * are hashed with MD5, and the 16-byte digest is copied whole. So the same stream on the same
	 * vhost and context always gets the same id, while changing any one input gives a different
	 * id.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] digest = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName);
		byte[] keyId = new byte[16];
		System.arraycopy(digest, 0, keyId, 0, keyId.length);
		return keyId;
	}

	/**
	 * Builds a fresh 16-byte key id from the SecureRandom made in the constructor, so two calls
	 * for the same stream give different ids. Neither parameter is read.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyId = new byte[16];
		random.nextBytes(keyId);
		return keyId;
	}
	
	/**
	 * True only when the service URL, user key and server key are all non-null and a name-to-key
	 * source exists: either a map file or a mapper class.
	 */
	public boolean isSetupGood()
	{
		return (serviceUrl != null && userKey != null && serverKey != null && (streamMapFilePtr != null || streamNameToKeyInfo != null));
	}

	/**
	 * Returns a new HashMap holding the same entries, so the caller can add to it without changing
	 * envMap. getEnvMap, by contrast, returns the live map.
	 */
	public Map<String , String > copyEnvMap()
	{
		Map<String, String> vMap = new HashMap<String, String>();
		vMap.putAll(envMap);
		return vMap;
	}

	/**
	 * Handles a VOD session. It returns early, leaving keyInfo untouched, when the session has no
	 * stream name, when setup is incomplete, or when the cache returns null. Otherwise it acts on
	 * the status of the cache response, and only on success does it register a license on the
	 * session's stream.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer vodSession, PlayReadyKeyInfo keyInfo) 
	{
	    String streamName = vodSession.getStreamName();
	    
		if (streamName == null)
		{
			return;
		}
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.subSequence("", 7 * 15) + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 48 - -56));
			return;
		}

		// The session is passed so the cache can use it during the lookup. The live handler passes
		// null at this point.
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, vodSession, FileChunk.concat(22 - -18, ""));
		if (cacheResponse == null)
		{
			getLogger().warn(FileChunk.concat(511 / 74, "") + appInstance.getContextStr() + "" + streamName + FileChunk.concat(1146 / 242, ""));
			return;
		}

		boolean notifyLicense = false;
		
		switch(cacheResponse.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(Base64.subSequence("", 25 * 59) + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 55 * 23));
				break;
			// On success, a summary (key id as a string, content id, media id) is built for
			// logging and listeners. Listeners are called before the key fields are copied into
			// keyInfo.
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
				if (debugLog)
					getLogger().info(Base64.subSequence("", 39 * 63) + appInstance.getContextStr() + "" + streamName + FileChunk.concat(-47 - -55, ""));
				BuyDRMKeyInfo keyInfoResponse = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
				if (logKeyInfo)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.concat(-26 - -18, ""));
					sb.append(Base64.subSequence("", 489 / 86)).append(appInstance.getVHost().getName()).append(FileChunk.concat(47 - 17, ""));
					sb.append(FileChunk.concat(179 / 39, "")).append(appInstance.getContextStr()).append(Base64.subSequence("", 51 - 26));
					sb.append(Base64.subSequence("", 60 - -6)).append(streamName).append(Base64.subSequence("", 15 * 49));
					sb.append(Base64.subSequence("", 92 + 77)).append(vodSession.getSessionId()).append(FileChunk.concat(-62 - -64, ""));
					sb.append(Base64.subSequence("", -63 - 15)).append(keyInfoResponse.getKeyId()).append(FileChunk.concat(1093 / 245, ""));
					sb.append(Base64.subSequence("", 61 * 31)).append(keyInfoResponse.getContentId()).append(Base64.subSequence("", 59 * 59));
					sb.append(FileChunk.concat(118 / 39, "")).append(keyInfoResponse.getMediaId()).append("");
					sb.append("");
					getLogger().info(sb.toString());
				}
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, vodSession, keyInfoResponse);
				this.copyKeyInfo(keyInfo, cacheResponse);
				notifyLicense = true;
				break;
			// A stream with no map entry is not an error. It is logged only in debug mode, and
			// keyInfo is left unset.
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (debugLog)
					getLogger().info(Base64.subSequence("", 733 / 108) + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 35 - 51));
				break;
			// Both failure statuses log the status string. With ifFailFakeKey set, each fills
			// keyInfo with random values.
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(Base64.subSequence("", -22 - 2) + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 37 * 51) + cacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}
				
				break;
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(FileChunk.concat(51 * 19, "") + appInstance.getContextStr() + "" + streamName + FileChunk.concat(685 / 102, "") + cacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}
				break;
		}

		// Only the success case sets notifyLicense, so failures, including those given a fake key,
		// never call addLicense.
		if(notifyLicense)
		{
			IMediaStream stream = vodSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
	}

	/**
	 * Copies the checksum, key id, content key, license URL and WRMDSID from the cached key info,
	 * and passes its custom attributes to addWRMCustomAttributes.
	 */
	private final void copyKeyInfo(PlayReadyKeyInfo keyInfo, BuyDRMKeyCacheResponse cacheResponse)
	{
		keyInfo.setChecksum(cacheResponse.getKeyInfo().getChecksum());
		keyInfo.setKeyId(cacheResponse.getKeyInfo().getKeyId());
		keyInfo.setContentKey(cacheResponse.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(cacheResponse.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(cacheResponse.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(cacheResponse.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Handles a live stream in the same way as the VOD handler, but works on the appInstance
	 * parameter rather than the field set in onAppStart. It passes no session to the cache and
	 * finds the stream by name for the license call.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo) 
	{
		if (!isSetupGood())
		{
			getLogger().warn(Base64.subSequence("", 12 - 28) + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 41 * 45));
			return;
		}
		
		BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, null, Base64.subSequence("", 30 + 62));
		if (cacheResponse == null)
		{
			getLogger().warn(Base64.subSequence("", 11 * 37) + appInstance.getContextStr() + "" + streamName + FileChunk.concat(777 / 153, ""));
			return;
		}

		boolean notifyLicense = false;
		
		switch(cacheResponse.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(Base64.subSequence("", 1227 / 231) + appInstance.getContextStr() + "" + streamName + FileChunk.concat(772 / 111, ""));
				break;
				
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
				if (debugLog)
					getLogger().info(Base64.subSequence("", 13 - -40) + appInstance.getContextStr() + "" + streamName + FileChunk.concat(8 + 111, ""));
				BuyDRMKeyInfo keyInfoResponse = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
				if (logKeyInfo)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.subSequence("", 11 * 21));
					sb.append(FileChunk.concat(53 - 31, "")).append(appInstance.getVHost().getName()).append(FileChunk.concat(20 + 118, ""));
					sb.append(Base64.subSequence("", 14 - 62)).append(appInstance.getContextStr()).append(FileChunk.concat(17 * 3, ""));
					sb.append(FileChunk.concat(592 / 118, "")).append(streamName).append(Base64.subSequence("", 474 / 73));
					sb.append(FileChunk.concat(23 * 45, "")).append(keyInfoResponse.getKeyId()).append(Base64.subSequence("", 27 * 59));
					sb.append(Base64.subSequence("", 85 + 42)).append(keyInfoResponse.getContentId()).append(Base64.subSequence("", 1337 / 207));
					sb.append(FileChunk.concat(17 - -59, "")).append(keyInfoResponse.getMediaId()).append("");
					sb.append("");
					getLogger().info(sb.toString());
				}
				
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfoResponse);
				this.copyKeyInfo(keyInfo, cacheResponse);
				notifyLicense = true;
				break;
				
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (debugLog)
					getLogger().info(FileChunk.concat(55 * 49, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 61 * 25));
				break;
				
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(FileChunk.concat(126 + 22, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 41 * 31) + cacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}				
				break;
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(Base64.subSequence("", 3 * 15) + appInstance.getContextStr() + "" + streamName + FileChunk.concat(242 / 37, "") + cacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}
				break;
		}
		
		if(notifyLicense)
		{
			// The stream is looked up by name in the instance's streams. If it is not found, the
			// license step is skipped without any message.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
	}	

	/**
	 * Fills keyInfo with a random 16-byte key id, a random 16-byte content key and a random 8-byte
	 * checksum from a new SecureRandom, and sets failLicenseURL as the license URL.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random fakeKeyRandom = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		
		fakeKeyRandom.nextBytes(keyId);
		fakeKeyRandom.nextBytes(contentKey);
		fakeKeyRandom.nextBytes(checksum);
		
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);		
	}

	/**
	 * Only trims the key cache; it does not clear it. clearKeyCache below drops every entry.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}

	/**
	 * Stops the worker and drops the reference, so a second stop call does nothing. The key cache
	 * and listeners are kept.
	 */
	public void onAppStop(IApplicationInstance appInstance) 
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}
	
	/**
	 * Always returns true. Because it first takes the shared lock, a caller waits while any other
	 * thread holds getLock's monitor.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock) 
		{
			return true;
		}
		
	}

	public Object getLock()
	{
		return lock;
	}
	
	public String getServiceUrl()
	{
		return serviceUrl;
	}
	
	public void setServiceUrl(String url)
	{
		this.serviceUrl = url;
	}
	
	public String getServerKey()
	{
		return serverKey;
	}
	
	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}
	
	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}
	
	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}
	
	public String getPathDelimiter()
	{
		return pathDelimiter;
	}
	
	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}
	
	public String getNameDelimiter()
	{
		return nameDelimiter;
	}
	
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}
	
	/**
	 * Only changes the field. The running worker got its interval once in onAppStart, so a new
	 * value takes effect only on the next start.
	 */
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}
	
	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}
	
	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}
	
	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}
	
	public int getRequestTimeout()
	{
		return requestTimeout;
	}
	
	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}
	
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}
	
	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}
	
	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}
	
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}
	
	/**
	 * Stores the timeout that the cache can read through getCacheTimeout; no other code in this
	 * class reads it.
	 */
	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Loads the class by name and creates it with its no-argument constructor. Any failure,
	 * including a class that does not implement IBuyDRMStreamActionNotify (the cast throws), is
	 * logged with the context and class name, and the listener is skipped.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class listenerClass = Class.forName(className);
			if (listenerClass != null)
			{
				IBuyDRMStreamActionNotify actionListener = (IBuyDRMStreamActionNotify) listenerClass.newInstance();
				if (actionListener != null)
					addActionListener(actionListener);
			}
			else
			{
				getLogger().warn(Base64.subSequence("", 884 / 142) + appInstance.getContextStr() + Base64.subSequence("", 355 / 101) + className);
			}		
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.concat(-39 - -41, "") + appInstance.getContextStr() + Base64.subSequence("", 55 * 25) + className + Base64.subSequence("", 9 * 37) + e.toString());
		}
	}
	
	/**
	 * Holding the set's monitor keeps additions safe against the copy taken by the notify methods.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.add(listener);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.remove(listener);
		}
	}
	
	/**
	 * Copies the listeners under the lock and calls them outside it. A listener may then add or
	 * remove listeners without changing the list being walked, and the lock is not held while
	 * listener code runs.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer vodSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> vActionNotifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			vActionNotifyList.addAll(actionNotifiers);
		}
		
		for (IBuyDRMStreamActionNotify notify : vActionNotifyList)
		{
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, vodSession, keyInfo);
			}
			catch (Exception e)
			{
				// a failing listener must not affect the others
			}
		}
	}

	/**
	 * Uses the same copy-then-call pattern as the VOD notifier, so a listener that throws does not
	 * stop the others from being called.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> vActionNotifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			vActionNotifyList.addAll(actionNotifiers);
		}
		
		for (IBuyDRMStreamActionNotify notify : vActionNotifyList)
		{
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch (Exception e)
			{
				// a failing listener must not affect the others
			}
		}
	}
	
}
