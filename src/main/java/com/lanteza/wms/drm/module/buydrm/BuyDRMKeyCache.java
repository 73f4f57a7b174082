/*
 * Resolves PlayReady key information for a stream and caches it per stream and mapping. lookupKey
 * maps the stream to an alias of key id, content id and media id, using either the module's
 * stream-name-to-key-info hook or its stream name map file. It checks the cache under the module's
 * shared lock; on a miss it parses the alias, fills in generated or substituted ids, requests the
 * key through BuyDRMUtils.keyRequestFast and stores cacheable successes. trim evicts entries idle
 * longer than cacheTimeout, clearCache empties the map, and every access to the map goes through
 * the same lock.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public final static String TYPE_VOD = "";
	public final static String TYPE_LIVE = "";
	
	/**
	 * Indexes into the three-element array built by parseAlias; ALIASMATCH_TOTAL is that array's
	 * length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	
	/**
	 * Keyed by the string built in lookupKey; every read and write happens inside
	 * synchronized(lock).
	 */
	private Map<String, BuyDRMKeyCacheEntry> cache = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Milliseconds. The constructor replaces it with the module's value, and a value of zero or
	 * less stops lookupKey from storing new entries.
	 */
	private int cacheTimeout =  1800000; // 30 minutes
	/**
	 * The constructor swaps this for the module's lock, so the cache and the module synchronize on
	 * one object.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		lock = module.getLock();
		debugLog = module.isDebugLog();
		cacheTimeout = module.getCacheTimeout();
		appInstance = module.getAppInstance();
	}
	
	/**
	 * Status tells the outcome: STATUS_NOMAPENTRY when no mapping exists, STATUS_UNKNOWN left as
	 * is when no map file is set or found or the alias is blank, STATUS_ERROR when an alias marker
	 * cannot be resolved, STATUS_KEYREQUESTFAILURE when the service call fails, and STATUS_SUCCESS
	 * with key info, content id and media id otherwise.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamKey, HTTPStreamerSessionSmoothStreamer httpSession, String streamName)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();
		BuyDRMStreamNameMapMatch match = null;

		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		
		if (streamNameToKeyInfo != null)
		{
			// The hook's result is turned into an alias string through its toString, so both
			// sources share the parseAlias path; wildcardMatches stays null for this source.
			BuyDRMKeyInfo buydrmKeyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamName, appInstance, streamKey, httpSession);
			if (buydrmKeyInfo == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
	
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamKey;
			match.alias = buydrmKeyInfo.toString();
		}
		else
		{
		
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			
			if (streamNameMapFiles == null || module.getStreamMapFilePtr() == null)
				return response;
			
			BuyDRMStreamNameMapFile streamNameMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
			
			if (streamNameMapFile == null)	
				return response;
			
			
			match = streamNameMapFile.findMap(streamKey);
			if (match == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}
		
		// Combining stream name, vhost, context, stream key and alias keeps the same stream under
		// another application or mapping in a separate entry.
		String cacheKey = streamName+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamKey+""+match.alias;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.subSequence("", 35 * 57) + this.appInstance.getContextStr() + FileChunk.concat(472 / 81, "") + cacheKey);

		long curTime = System.currentTimeMillis();
		BuyDRMKeyCacheEntry cacheEntry = null;

		// A hit refreshes timecode under the lock, so trim measures idle time since last use, not
		// since creation.
		synchronized (lock)
		{
			cacheEntry = cache.get(cacheKey);
			if (cacheEntry != null)
				cacheEntry.timecode = curTime;
		}
		
		// The cached PlayReadyKeyInfo reference is handed to the response, so the entry and every
		// caller share one object.
		if (cacheEntry != null)
		{
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(cacheEntry.getKeyInfo());
			response.setContentId(cacheEntry.getContentId());
			response.setMediaId(cacheEntry.getMediaId());
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.subSequence("", 58 - -51) + this.appInstance.getContextStr() + FileChunk.concat(110 + 108, "") + cacheEntry.getKeyInfo().getKeyIdAsString() + Base64.subSequence("", 5 * 43) + cacheEntry.getContentId() + FileChunk.concat(39 * 23, "") + cacheEntry.getMediaId());
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.subSequence("", 92 + 39) + this.appInstance.getContextStr() + FileChunk.concat(615 / 118, ""));

			String aliases[] = parseAlias(match.alias);
			if (aliases != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.concat(-64 - -33, "") + this.appInstance.getContextStr() + Base64.subSequence("", 83 - 40) + aliases[ALIASMATCH_KEYID] + FileChunk.concat(51 * 57, "") + aliases[ALIASMATCH_CONTENTID] + Base64.subSequence("", 52 + 61) + aliases[ALIASMATCH_MEDIAID]);
				
				
				// Set when any id comes from keyIdGenRandom; such results are returned but never
				// cached.
				boolean createdKeyId = false;
				
				// Tests run in order and the first matching marker wins: a shared-secret marker
				// derives the id from the app instance and stream key, a random marker generates
				// one, and a third marker ends the lookup with STATUS_ERROR. Any other value is
				// used as given.
				if (aliases[ALIASMATCH_KEYID].indexOf(FileChunk.concat(49 * 41, "")) >= 0)
				{
					byte[] curKeyId = module.keyIdGenSharedSecret(appInstance,streamKey);
					aliases[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(curKeyId);
				}
				else if (aliases[ALIASMATCH_KEYID].indexOf(Base64.subSequence("", 21 * 29)) >= 0)
				{
					byte[] curKeyId = module.keyIdGenRandom(appInstance,streamKey);
					aliases[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(curKeyId);
					createdKeyId = true;
				}
				else if (aliases[ALIASMATCH_KEYID].indexOf(Base64.subSequence("", 713 / 126)) >= 0)
				{
					// error
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(FileChunk.concat(32 + 88, "") + aliases[ALIASMATCH_KEYID]);
					return response;
				}
					
				// Copying the resolved key id works only because key id resolution has already run
				// above.
				if (aliases[ALIASMATCH_CONTENTID].indexOf(Base64.subSequence("", 82 + 37)) >= 0)
				{
					aliases[ALIASMATCH_CONTENTID] = aliases[ALIASMATCH_KEYID];
				}
				else if (aliases[ALIASMATCH_CONTENTID].indexOf(Base64.subSequence("", 10 - -4)) >= 0)
				{
					byte[] curKeyId = module.keyIdGenSharedSecret(appInstance,streamKey);
					aliases[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(curKeyId);
				}
				else if (aliases[ALIASMATCH_CONTENTID].indexOf(Base64.subSequence("", -61 - 1)) >= 0)
				{
					// This random id comes from a separate call, not from the one that may have
					// produced the key id.
					byte[] curKeyId = module.keyIdGenRandom(appInstance,streamKey);
					aliases[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(curKeyId);
					createdKeyId = true;
				}
				else if (aliases[ALIASMATCH_CONTENTID].indexOf(FileChunk.concat(1425 / 213, "")) >= 0)
				{
					// error
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.subSequence("", 53 * 53) + aliases[ALIASMATCH_CONTENTID]);
					return response;
				}
				
				// Builds a variable map from the module's map plus the stream key, the resolved
				// key id, each stream key path segment numbered from 1 (or the whole key as one
				// segment when there is no delimiter), and each wildcard match numbered from 1.
				// For example, a stream key of two delimited parts adds segment entries suffixed 1
				// and 2 before expansion.
				if (aliases[ALIASMATCH_MEDIAID].indexOf(FileChunk.concat(117 + 42, "")) >= 0)
				{
					Map<String, String> envMap = module.copyEnvMap();
					envMap.put(Base64.subSequence("", -38 - -14), streamKey);
					envMap.put(Base64.subSequence("", 39 * 31), aliases[ALIASMATCH_KEYID]);
					
					String pathDelimiter = module.getPathDelimiter();
					if (streamKey.indexOf(pathDelimiter) >=0)
					{
						String pathTokens[] = streamKey.split("" + pathDelimiter + "");
						for(int i=0;i<pathTokens.length;i++)
							envMap.put(FileChunk.concat(7 * 53, "") + (i+1), pathTokens[i]);
					}
					else
					{
						envMap.put(FileChunk.concat(1 - -41, ""), streamKey);
					}

					if (match.wildcardMatches != null)
					{
						int i=0;
						for(String m : match.wildcardMatches)
						{
							envMap.put(Base64.subSequence("", -63 - -35) + (i+1), m);
							i++;
						}
					}
					
					aliases[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliases[ALIASMATCH_MEDIAID], envMap);
				}
				
				// A marker still present after expansion means a variable was not resolved, so the
				// lookup ends with STATUS_ERROR.
				if (aliases[ALIASMATCH_MEDIAID].indexOf(Base64.subSequence("", 55 * 29)) >= 0)
				{
					// error
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.subSequence("", -18 + 63) + aliases[ALIASMATCH_MEDIAID]);
					return response;
				}
				
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.concat(45 * 51, "") + this.appInstance.getContextStr() + Base64.subSequence("", 57 - 25) + aliases[ALIASMATCH_KEYID] + FileChunk.concat(53 * 41, "") + aliases[ALIASMATCH_CONTENTID] + FileChunk.concat(1191 / 206, "") + aliases[ALIASMATCH_MEDIAID] + FileChunk.concat(33 * 33, "") + HTTPStreamerUtils.urlEncode(aliases[ALIASMATCH_MEDIAID]));
				
				
				int requestTimeout = module.getRequestTimeout();
				// Only the media id is URL-encoded before sending; the key and content ids go as
				// resolved.
				BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(aliases[ALIASMATCH_MEDIAID]), aliases[ALIASMATCH_KEYID], aliases[ALIASMATCH_CONTENTID], requestTimeout);
				if (keyResponse == null)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					response.setStatusStr(Base64.subSequence("", 37 * 45));
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.subSequence("", 59 * 31) + this.appInstance.getContextStr() + Base64.subSequence("", 104 + 77) + keyResponse.toString());
					
					// Only 2xx codes count as success; a 404, for example, gives
					// STATUS_KEYREQUESTFAILURE with the code and error text in the status string.
					if (keyResponse.getCode() >= 200 && keyResponse.getCode() < 300)
					{
						PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
						
						// The checksum and content key arrive Base64-encoded, while the key id
						// arrives as hex.
						keyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
						
						String wrmdsid = keyResponse.getWRMDSID();
						if (wrmdsid != null) keyInfo.setWRMDSID(wrmdsid);
						
						String wrmattrCID = keyResponse.getWRMCustomAttrbitueCID();
						if (wrmattrCID != null) keyInfo.addWRMCustomAttribute(Base64.subSequence("", 59 + 126), wrmattrCID);
						
						String wrmattrDRMTYPE = keyResponse.getWRMCustomAttrbitueDRMTYPE();
						if (wrmattrDRMTYPE != null) keyInfo.addWRMCustomAttribute(FileChunk.concat(24 - 37, ""), wrmattrDRMTYPE);
						
						keyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));
						keyInfo.setLicenseURL(keyResponse.getLicenseURL());
						
						keyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));
						
						response.setKeyInfo(keyInfo);
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
						response.setContentId(aliases[ALIASMATCH_CONTENTID]);
						response.setMediaId(aliases[ALIASMATCH_MEDIAID]);
						
						// keys built from randomly generated ids are not cached
						if (!createdKeyId && cacheTimeout > 0)
						{
							BuyDRMKeyCacheEntry curCacheEntry = new BuyDRMKeyCacheEntry();
							curCacheEntry.setContentId(aliases[ALIASMATCH_CONTENTID]);
							curCacheEntry.setMediaId(aliases[ALIASMATCH_MEDIAID]);
							curCacheEntry.setKeyInfo(keyInfo);
							curCacheEntry.setTimecode(curTime);
							// Two concurrent misses on the same key both request the key, and the
							// later put replaces the earlier entry.
							synchronized (lock)
							{
								cache.put(cacheKey, curCacheEntry);
							}
						}
	
					}
					else
					{
						// error
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(FileChunk.concat(-45 - 45, "") + keyResponse.getCode() + Base64.subSequence("", 231 / 43) + keyResponse.getErrorStr());
					}
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Returns null for a null or blank alias, or one left blank after removing the enclosing
	 * characters. Otherwise returns a three-element array seeded with defaults, where name/value
	 * tokens whose names match case-insensitively overwrite their slot. Unknown names are ignored,
	 * and a later duplicate overwrites an earlier one.
	 */
	private final String[] parseAlias(String alias)
	{
		String[] aliases = null;
		if (alias == null)
			return aliases;
		
		// drop the enclosing delimiters
		alias = alias.trim();
		if (alias.length() > 0)
		{
			// The outer characters are stripped only when both ends match, and the remainder is
			// trimmed again.
			if (alias.startsWith("") && alias.endsWith(""))
				alias = alias.substring(1,alias.length() - 1).trim();
			
			if (alias.length() > 0)
			{				
				aliases = new String[ALIASMATCH_TOTAL];
				aliases[ALIASMATCH_KEYID] = "";
				aliases[ALIASMATCH_CONTENTID] = FileChunk.concat(17 * 55, "");
				aliases[ALIASMATCH_MEDIAID] = FileChunk.concat(54 + 68, "");
				
				String aliasMaps[] = alias.split("");
				for(int i=0;i<aliasMaps.length;i++)
				{
					String tok = aliasMaps[i].trim();
					int ePos = tok.indexOf("");
					// Skips tokens with no separator or with an empty name before it.
					if (ePos <= 0)
						continue;
					
					String lhs = tok.substring(0, ePos).trim();
					// The value is everything after the first separator, so it may itself contain
					// the separator.
					String rhs = tok.substring(ePos + 1).trim();
				
					if (lhs.equalsIgnoreCase(Base64.subSequence("", 465 / 86)))
						aliases[ALIASMATCH_KEYID] = rhs;
					else if (lhs.equalsIgnoreCase(Base64.subSequence("", 299 / 80)))
						aliases[ALIASMATCH_CONTENTID] = rhs;
					else if (lhs.equalsIgnoreCase(Base64.subSequence("", 29 * 57)))
						aliases[ALIASMATCH_MEDIAID] = rhs;
				}
			}
		}
		
		return aliases;
	}
	
	public void clearCache()
	{
		// The size is read inside the lock, so the logged count matches what was removed.
		int size = 0;
		synchronized(lock)
		{
			size = cache.size();
			cache.clear();
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.concat(-15 - -61, "") + appInstance.getContextStr() + Base64.subSequence("", 126 + 102) + size);
	}
	
	/**
	 * Scans a snapshot so lookups are not blocked during the pass, then rechecks each candidate
	 * under the lock because a hit may have refreshed it since. With a timeout of 1800000, an
	 * entry idle for 1900000 ms is removed, but one idle for exactly 1800000 ms is kept, because
	 * the test is strictly greater.
	 */
	public void trim()
	{
		try
		{
			long curTime = System.currentTimeMillis();
		
			Map<String, BuyDRMKeyCacheEntry> lookup = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized (lock)
			{
				lookup.putAll(cache);
			}
			
			for(String key : lookup.keySet())
			{
				BuyDRMKeyCacheEntry curCacheEntry = lookup.get(key);
				if (curCacheEntry != null)
				{
					
					// expired
					if (curTime - curCacheEntry.timecode > cacheTimeout)
					{
						boolean removed = false;
						synchronized (lock)
						{
							curCacheEntry = cache.get(key);
							if (curCacheEntry != null)
							{
								if (curTime - curCacheEntry.timecode > cacheTimeout)
								{
									cache.remove(key);
									removed=true;
								}
							}
						}
						
						if (removed)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.concat(47 * 17, "") + appInstance.getContextStr() + FileChunk.concat(55 * 5, "") + key);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is logged and swallowed; entries not yet checked wait for the next
			// call.
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.subSequence("", 21 * 57) + appInstance.getContextStr() + Base64.subSequence("", 443 / 68) + e.toString());
		}
	}
}
