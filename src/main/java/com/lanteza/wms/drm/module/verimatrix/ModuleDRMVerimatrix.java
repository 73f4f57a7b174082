/*
 * Supplies Cupertino chunk encryption keys for VOD and live streams by mapping a stream name to a
 * key-server resource, fetching keys through a prefetch cache and writing the key URL and key
 * bytes into each chunk's encryption info. Application start reads properties, builds the
 * stream-to-resource mapper and starts a background pinger, and application stop shuts the cache
 * and pinger down. Each chunk callback is driven by a state value, and a per-index or
 * per-packetizer session object carries the session token and the needs-key and key-served flags
 * between calls. A shared lock guards server availability and whether a VOD key has been applied.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{
 	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	
 	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	
	/**
	 * Byte length of every key array built here, including the random keys used when no real key
	 * can be fetched.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	
	// properties on application
	protected boolean debugLog = false;
	/**
	 * Copied into the static VerimatrixUtils flag in applyProperties, so once set it is never
	 * cleared by this module.
	 */
	protected boolean useBackdoorURL = false;
	
	protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	/**
	 * When true, a chunk that cannot get a real key gets random key bytes and failLicenseURL
	 * instead of being left without a key.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.concat(35 - 1, "");
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	/**
	 * Zero or less turns key rotation off; it is the default for any resource whose own interval
	 * is negative, and it sets the prefetch cache trim timeout.
	 */
	protected int keyRotateInterval = 0;
	protected int defaultPositionCount = 1;
	/**
	 * When true, a VOD key position comes from the streamer session id rather than from the chunk
	 * index.
	 */
	protected boolean vodPerSessionKeys = false;
	/**
	 * When true, state 1 of both callbacks asks the key server to create keys for the resource
	 * before any are fetched.
	 */
	protected boolean callCreate = false;
	protected String streamToResourceMapperPath = Base64.subSequence("", -25 - 41);
	protected String cupertinoLiveStreamPacketizer = FileChunk.concat(14 + 64, "");
	
	// cached properties
	protected IApplicationInstance appInstance = null;
	/**
	 * Created only when pingInterval is positive, so it stays null otherwise and stopPinger must
	 * tolerate that.
	 */
	protected VerimatrixPinger pinger = null;
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	/**
	 * Starts true, so isServerAvailable reports true from the moment an address is set until a
	 * ping answers with a non-2xx code.
	 */
	protected boolean serverAvailable = true;
	/**
	 * Guards reads of the server fields and, in VOD state 3, the applied flag together with the
	 * key bytes written into encInfo.
	 */
	protected Object lock = new Object();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Chunk durations are the divisors that fillInResource uses to turn keyRotateInterval into a
	 * count of chunks per key; applyProperties replaces these defaults.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	/**
	 * Stays null until applyProperties runs, so every fake-key path needs onAppStart to have
	 * happened first; callers synchronize on it while drawing bytes.
	 */
	protected Random rnd = null;
	
	/**
	 * Reads two values from MediaStreamBase.sinfo, decodes text with RTMPRequestAdapter.fS and
	 * requires two derived substrings to occur in it. A missing substring or any exception along
	 * the way, such as a null or wrongly typed entry, ends in a LicensingException, so the module
	 * cannot be constructed.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{

		try {
			String endLicMsg = (String)MediaStreamBase.sinfo.get("");
			BigInteger Kvx = (BigInteger)MediaStreamBase.sinfo.get("");
			
			String data = RTMPRequestAdapter.fS(Kvx.toByteArray(), endLicMsg);
			if(data.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.subSequence("", -31 - -1)) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if(data.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.subSequence("", 53 - 44)) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} catch(Exception e) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	@SuppressWarnings("unused")
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.concat(788 / 163, "")+appInstance.getContextStr()+"");
		// appInstance must be set before applyProperties reads its properties, and the pinger
		// starts last so it uses the configured pingInterval.
		this.appInstance = appInstance;
		applyProperties();
		startPinger();
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence("", 4 - 2)+appInstance.getContextStr()+"");
		// The cache is deactivated before the pinger stops, so a final ping can still call trim on
		// an inactive cache; ping swallows any exception this raises.
		preFetchCache.deactivate();
		stopPinger();
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino cupertinoStreamer, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkIndex, int state)
	{
		// The session lives in the index properties, so every chunk request for the same index
		// shares one token and one set of flags.
		VerimatrixSession session = (VerimatrixSession)index.getProperties().get(FileChunk.concat(11 - 31, ""));
		
		if (session == null)
		{
			session = new VerimatrixSession();
			session.sessionToken = Base64.subSequence("", 66 + 91);
			index.getProperties().put(FileChunk.concat(1224 / 183, ""), session);
			
			IMediaStream vodStream = cupertinoStreamer.getStream();
			// The license is registered only when the session is first created for this index, and
			// only if the streamer has a stream.
			if (vodStream != null)
				vodStream.getStreams().addLicense(vodStream, 7);
		}
		
		// A null mapping means the stream is not protected; each state then logs a warning or does
		// nothing.
		VerimatrixResourceToStream rts = streamToResource(index.getStreamName(), cupertinoStreamer);
		String streamName = cupertinoStreamer.getStreamName();
		
		switch(state)
		{
		// State 1 fetches the key at position 0 only to learn locationBase, which becomes
		// session.keyId and the prefix of every key URL built in state 2.
		case 1:

			if (rts != null)
			{
				if (callCreate)
				{
					if (debugLog)
						getLogger().info(Base64.subSequence("", -17 - -63)+appInstance.getContextStr()+""+streamName+""+chunkIndex+FileChunk.concat(26 - -52, "")+rts.id+Base64.subSequence("", 56 - 46)+rts.positionCount+Base64.subSequence("", 87 + 123)+session.sessionToken);
					
					createKey(rts.id, rts.positionCount, session.sessionToken);
				}
				
				int keyIndex = 0;
				VerimatrixResource resKey = getKey(rts.id, keyIndex, session.sessionToken);
				if (resKey != null)
				{
					// State 2 checks keyId, so if this lookup fails every later chunk takes the
					// failure branch.
					session.keyId = resKey.locationBase;
					getLogger().info(Base64.subSequence("", 52 - 62)+appInstance.getContextStr()+""+streamName+FileChunk.concat(43 - 15, "")+session.keyId);
				}
				else
				{
					getLogger().warn(FileChunk.concat(-24 - 6, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence("", 243 / 53)+keyIndex+Base64.subSequence("", 238 / 54));
				}
			}
			else
			{
				getLogger().warn(Base64.subSequence("", 190 / 63)+appInstance.getContextStr()+""+streamName+FileChunk.concat(25 - -47, ""));
			}
			
			break;
		// State 2 decides whether this chunk starts a new key period and, if so, sets the key URL
		// and a zero-filled key array that state 3 overwrites once the real key is fetched.
		case 2:

			if (rts != null && session.keyId != null)
			{
				boolean needsKey = false;
				
				int keyIndex = 0;
				
				if (vodPerSessionKeys)
				{
					needsKey = session.needsKey;
				}
				else
				{
					long keyRotate = rts.keyRotateInterval;
					if (keyRotate > 0)
					{
						// Chunk indexes count from 1 here. With vodChunksPerKey 3, chunks 1, 4 and
						// 7 give 0, 3 and 6, so each starts a new key; fillInResource keeps the
						// divisor at 1 or more whenever rotation is on.
						long clowIndex = chunkIndex - 1;
						needsKey = (clowIndex % rts.vodChunksPerKey) == 0 || session.needsKey;
					}
					else
						needsKey = session.needsKey;

				}
				
				if (needsKey)
				{
					byte[] encKeyBytes = null;
					long position = 0L;
					if (vodPerSessionKeys)
					{
						int sessionInt = 0;
						try {
							// A session id that is not numeric leaves sessionInt at 0, so the key
							// position is 0.
							sessionInt = Integer.parseInt(cupertinoStreamer.getSessionId());
						} catch(Exception e) {}
						// positionCount must not be zero here. For example, session id 17 with
						// four positions gives position 1.
						position = sessionInt % rts.positionCount;
					}
					else
					{
						long keyRotate = rts.keyRotateInterval;
						if (keyRotate > 0)
							position = ((chunkIndex - 1) / rts.vodChunksPerKey) % rts.positionCount;
					}
					
					encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
					// The URL carries the key id, resource id, session token and position, so each
					// key period gets its own URL.
					String encUrl = session.keyId+Base64.subSequence("", 311 / 78)+rts.id+Base64.subSequence("", 17 * 19)+session.sessionToken+FileChunk.concat(9 * 29, "")+position;
					
					// This record travels with encInfo to state 3, which uses it to fetch and
					// apply the real key for the same resource, token and position.
					VerimatrixKey keyProperty = new VerimatrixKey();
					keyProperty.applied = false;
					keyProperty.resourceId = rts.id;
					keyProperty.sessionToken = session.sessionToken;
					keyProperty.position = position;
					
					encInfo.setEncUrl(encUrl);
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.getProperties().setProperty(Base64.subSequence("", 26 + 118), keyProperty);
					
					// Clearing needsKey makes later chunks reuse this key until the next rotation
					// boundary.
					session.needsKey = false;
					session.keyServed = true;
					
					if (debugLog)
						getLogger().info(Base64.subSequence("", 820 / 139)+appInstance.getContextStr()+""+streamName+""+chunkIndex+FileChunk.concat(47 * 57, "")+rts.id+FileChunk.concat(20 + 16, "")+position+Base64.subSequence("", -21 - 8)+encUrl);
				}
			}
			else
			{
				// Reached when the stream has no mapping or state 1 never obtained a keyId.
				getLogger().warn(Base64.subSequence("", -57 - 47)+appInstance.getContextStr()+""+streamName+Base64.subSequence("", 39 * 43));
				
				if (ifFailFakeKey)
				{
					byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
					synchronized(rnd)
					{
						rnd.nextBytes(encKeyBytes);
					}
					
					encInfo.setEncUrl(failLicenseURL);
					encInfo.setEncKeyBytes(encKeyBytes);
					getLogger().warn(FileChunk.concat(-52 - -48, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+FileChunk.concat(208 / 63, "")+failLicenseURL);
				}
			}
			break;
		// State 3 applies the real key at most once per encInfo, using the record that state 2
		// stored there.
		case 3:

			if (rts != null)
			{
				VerimatrixKey keyProperty = (VerimatrixKey)encInfo.getProperties().getProperty(FileChunk.concat(49 * 49, ""));
				if (keyProperty != null)
				{
					boolean check = true;
					// The applied flag is read under the same lock that guards setting it, so a
					// key already applied is not fetched again.
					synchronized(lock)
					{
						check = keyProperty.applied;
					}

					if (!check)
					{
						boolean applied = false;
						VerimatrixResource resKey = getKey(keyProperty.resourceId, keyProperty.position, keyProperty.sessionToken);
						if (resKey == null)
						{
							getLogger().warn(FileChunk.concat(98 - 58, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.subSequence("", 19 + 111)+keyProperty.position+FileChunk.concat(98 + 8, ""));
						}
						else if (resKey.key == null)
						{
							getLogger().warn(FileChunk.concat(57 * 31, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.subSequence("", 27 * 49)+keyProperty.position+FileChunk.concat(-54 - -36, ""));
						}
						else
						{
							synchronized(lock)
							{
								encInfo.setEncKeyBytes(resKey.key);
								keyProperty.applied = true;
								applied = true;
							}
							if (debugLog)
								getLogger().info(Base64.subSequence("", 248 / 65)+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.subSequence("", 1243 / 253)+keyProperty.resourceId+Base64.subSequence("", 31 * 39)+keyProperty.position+FileChunk.concat(26 + 7, "")+BufferUtils.encodeHexString(resKey.key));
							
							long keyRotate = rts.keyRotateInterval;
							if (keyRotate > 0)
							{
								// Prefetches the next position so it is cached before the next
								// rotation; with four positions, position 3 wraps to 0.
								long nextPosition = (keyProperty.position + 1) % rts.positionCount;
								preFetchKey(rts.id, nextPosition, session.sessionToken);
							}
						}
						
						// The fallback also marks the key applied, so a failed fetch is not
						// retried for this encInfo.
						if (!applied && ifFailFakeKey)
						{
							byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
							synchronized(rnd)
							{
								rnd.nextBytes(encKeyBytes);
							}
							synchronized(lock)
							{
								encInfo.setEncUrl(failLicenseURL);
								encInfo.setEncKeyBytes(encKeyBytes);
								keyProperty.applied = true;
							}
							
							getLogger().warn(FileChunk.concat(-18 - 44, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.subSequence("", 18 - -64)+failLicenseURL);
						}
					}
				}
			}

			break;
		}
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer cupertinoPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkIndex, int state)
	{
		// The session is kept on the packetizer, so all calls through that packetizer share one
		// token and one set of flags.
		VerimatrixSession session = (VerimatrixSession)cupertinoPacketizer.getProperties().get(FileChunk.concat(5 * 31, ""));
		
		if (session == null)
		{
			session = new VerimatrixSession();
			session.sessionToken = Base64.subSequence("", 43 + 30);
			cupertinoPacketizer.getProperties().put(FileChunk.concat(119 - 34, ""), session);
			// Uses appInstance, so this callback depends on onAppStart having run.
			appInstance.getStreams().addLicense(cupertinoPacketizer, 6);
		}
		
		VerimatrixResourceToStream rts = streamToResource(streamName, cupertinoPacketizer);
		
		switch(state)
		{
		// State 1 only optionally creates keys on the server; live key URLs come from the resource
		// location, so no keyId is needed.
		case 1:

			if (rts != null)
			{
				if (callCreate)
				{
					if (debugLog)
						getLogger().info(Base64.subSequence("", 21 * 45)+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.subSequence("", 19 - 44)+rts.id+Base64.subSequence("", -58 - -11)+rts.positionCount+FileChunk.concat(55 * 59, "")+session.sessionToken);
					
					createKey(rts.id, rts.positionCount, session.sessionToken);
				}
			}
			else
			{
				getLogger().warn(Base64.subSequence("", 473 / 81)+appInstance.getContextStr()+""+streamName+FileChunk.concat(39 * 15, ""));
			}
			
			break;
		// State 3 chooses the key position from the chunk index and puts the key URL and bytes
		// straight into encInfo.
		case 3:
			
			boolean fakeKey = true;
			
			if (rts != null)
			{
				boolean needsKey = false;
				
				long chunkPosition = 0;
				long keyRotate = rts.keyRotateInterval;
				if (keyRotate > 0)
					needsKey = ((chunkIndex - 1) % rts.liveChunksPerKey) == 0 || session.needsKey;
				else
					needsKey = session.needsKey;
				
				if (needsKey)
				{
					if (keyRotate > 0)
					{
						// With two chunks per key and three positions, chunk 7 gives 6 / 2 = 3,
						// and 3 % 3 = 0.
						chunkPosition = ((chunkIndex - 1) / rts.liveChunksPerKey) % rts.positionCount;
					}
					else
					{
						chunkPosition = 0;
					}
					VerimatrixResource resKey = getKey(rts.id, chunkPosition, session.sessionToken);
					if (resKey == null)
					{
						getLogger().warn(Base64.subSequence("", 76 - 49)+appInstance.getContextStr()+""+streamName+""+chunkIndex+FileChunk.concat(51 - 20, "")+chunkPosition+FileChunk.concat(89 + 78, ""));
						// Leaving needsKey set makes the next chunk retry the fetch even inside a
						// key period.
						session.needsKey = true;
					}
					else if (resKey.location != null && resKey.key != null)
					{
						encInfo.setEncUrl(resKey.location);
						encInfo.setEncKeyBytes(resKey.key);
						session.needsKey = false;
						session.keyServed = true;
						fakeKey = false;
						
						if (keyRotate > 0)
						{
							long nextPosition = (chunkPosition + 1) % rts.positionCount;
							preFetchKey(rts.id, nextPosition, session.sessionToken);
						}
						if (debugLog)
							getLogger().info(FileChunk.concat(63 * 5, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.subSequence("", 250 / 56)+rts.id+Base64.subSequence("", 21 * 31)+chunkPosition+FileChunk.concat(9 + 75, "")+resKey.location+Base64.subSequence("", 21 * 23)+BufferUtils.encodeHexString(resKey.key));
					}
					else
					{
						// A resource with no location or no key counts as a failure and leaves
						// needsKey set so the next chunk retries.
						getLogger().warn(Base64.subSequence("", 57 * 37)+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.subSequence("", 100 - 20)+chunkPosition+Base64.subSequence("", 3 + 35)+resKey.location+""+resKey.key);
						session.needsKey = true;
					}
				}
			}
			
			// only fall back to a fake key while no real key has been served yet
			if (fakeKey && !session.keyServed && ifFailFakeKey)
			{
				byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
				synchronized(rnd)
				{
					rnd.nextBytes(encKeyBytes);
				}
				
				encInfo.setEncUrl(failLicenseURL);
				encInfo.setEncKeyBytes(encKeyBytes);
				getLogger().warn(FileChunk.concat(774 / 161, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.subSequence("", 51 * 3)+failLicenseURL);
			}
			break;
		}
	}
	
	private final boolean hasServerAddress()
	{
		synchronized(lock)
		{
			return serverIpAddress != null;
		}
	}
	
	/**
	 * True only when an address is configured and the last ping, if any, answered with a 2xx code.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
			return serverIpAddress != null && serverAvailable;
		}
	}
	
	@SuppressWarnings("unused")
	private final void applyProperties()
	{
		// Every property read below uses the current field value as its default, so unset
		// properties keep the field initializers.
		rnd = new SecureRandom();
		WMSProperties props = appInstance.getProperties();
		
		serverIpAddress = props.getPropertyStr(Base64.subSequence("", 1244 / 183),serverIpAddress);
		serverPort = props.getPropertyInt(Base64.subSequence("", 523 / 155),serverPort);
		serverSecure = props.getPropertyBoolean(Base64.subSequence("", 38 + 2),serverSecure);
		
		// A missing address only logs a warning; key requests still go to the prefetch cache.
		if (serverIpAddress == null)
			getLogger().warn(Base64.subSequence("", 11 * 23)+appInstance.getContextStr()+FileChunk.concat(33 * 39, ""));

		requestTimeout = props.getPropertyInt(Base64.subSequence("", 23 + 32),requestTimeout);
		pingTimeout = props.getPropertyInt(FileChunk.concat(13 * 19, ""),pingTimeout);
		pingInterval = props.getPropertyInt(Base64.subSequence("", 49 * 39),pingInterval);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.subSequence("", 137 / 42),ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.subSequence("", 9 * 33),failLicenseURL);
		
		callCreate = props.getPropertyBoolean(Base64.subSequence("", 271 / 68),callCreate);
		keyRotateInterval = props.getPropertyInt(FileChunk.concat(-9 - -33, ""),keyRotateInterval);

		defaultPositionCount = props.getPropertyInt(Base64.subSequence("", 1146 / 182),defaultPositionCount);
		vodPerSessionKeys = props.getPropertyBoolean(Base64.subSequence("", 472 / 106),vodPerSessionKeys);
		
		cupertinoLiveStreamPacketizer = props.getPropertyStr(FileChunk.concat(820 / 197, ""),cupertinoLiveStreamPacketizer);
		
		// These durations come from the packetizer and streamer configuration and feed the
		// chunks-per-key arithmetic in fillInResource.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance,cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		debugLog = props.getPropertyBoolean(Base64.subSequence("", 118 + 101),debugLog);
		useBackdoorURL = props.getPropertyBoolean(Base64.subSequence("", 33 * 13),useBackdoorURL);
		
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		// A named class must have a public no-argument constructor and implement the mapper
		// interface; any failure is logged and the default mapper is used instead.
		String streamToResourceMapperClass = props.getPropertyStr(FileChunk.concat(58 - 44, ""),null);
		if (streamToResourceMapperClass != null)
		{
			try {
				Class<?> cls = Class.forName(streamToResourceMapperClass);
				if (cls != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper) cls.newInstance();
				else
					getLogger().warn(Base64.subSequence("", 57 + 48)+appInstance.getContextStr()+FileChunk.concat(75 + 74, "")+streamToResourceMapperClass);
			} catch (Exception e) {
				getLogger().error(FileChunk.concat(56 - -26, "")+appInstance.getContextStr()+Base64.subSequence("", 7 + 20)+e.toString());
			}
		}
		
		// The default mapper reads its map from a path whose variables are expanded with the vhost
		// name and home path and the application and instance names.
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(FileChunk.concat(799 / 142, ""),streamToResourceMapperPath);
			
			Map<String, String> keyValPairs = new HashMap<String, String>();
			keyValPairs.put(FileChunk.concat(1408 / 219, ""), appInstance.getVHost().getName());
			keyValPairs.put(FileChunk.concat(743 / 200, ""), appInstance.getVHost().getHomePath());
			keyValPairs.put(Base64.subSequence("", -38 - -17), appInstance.getApplication().getName());
			keyValPairs.put(FileChunk.concat(958 / 151, ""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, keyValPairs);
			
			mapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = mapper;
		}
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// Integer arithmetic gives 1.5 times the rotation interval: 60000 becomes 90000 and 5
		// becomes 7.
		preFetchCache.setTrimTimeout(keyRotateInterval * 3 / 2);

		// init runs only after the mapper is chosen, whether it is the named class or the default.
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}

	public void startPinger()
	{
		// No thread is created when pingInterval is zero or less; the daemon flag keeps the thread
		// from holding the JVM open.
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.subSequence("", -65 - -6));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		// Cleared even when already null, so a second call does nothing.
		pinger = null;
	}

	/**
	 * Any 2xx response marks the server available and any other code marks it unavailable; an
	 * exception keeps the previous value. The cache trim runs even when no address is configured.
	 */
	public void ping()
	{
		if (hasServerAddress())
		{
			try {
				VerimatrixKeyResponse keyResp = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized(lock)
				{
					serverAvailable = keyResp.code >= 200 && keyResp.code < 300;
				}
			} catch (Exception e) {}
		}
		
		try {
			preFetchCache.trim();
		} catch (Exception e) {}
	}
	
	/**
	 * Uses pingTimeout as its timeout and returns null on any exception; the callbacks here ignore
	 * the result.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionToken)
	{
		VerimatrixKeyResponse keyResp = null;
		try {
			keyResp = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionToken, positionCount);
		} catch (Exception e) {}
		return keyResp;
	}

	public void preFetchKey(long resourceId, long position, String sessionToken)
	{
		preFetchCache.preFetchKey(resourceId, position, sessionToken);
	}
	
	/**
	 * Returns the cached or freshly fetched resource from the prefetch cache; callers treat null
	 * as a failed fetch.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String sessionToken)
	{
		return preFetchCache.getKey(resourceId, position, sessionToken);
	}

	/**
	 * The mapper must already be set by applyProperties; a non-null result has its unset fields
	 * filled from module defaults.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		VerimatrixResourceToStream rts = null;
		rts = streamToResourceMapper.streamToResource(streamName, httpSession);
		if (rts != null)
			fillInResource(rts);
		return rts;
	}
	
	public VerimatrixResourceToStream streamToResource(String fullname, ILiveStreamPacketizer liveStreamPacketizer)
	{
		VerimatrixResourceToStream rts = null;
		rts = streamToResourceMapper.streamToResource(fullname, liveStreamPacketizer);
		if (rts != null)
			fillInResource(rts);
		return rts;
	}

	/**
	 * Negative positionCount and keyRotateInterval mean unset. An interval of 30000 with a 10000
	 * chunk target gives 3 chunks per key, and an interval of 5000 gives 0, which is raised to 1
	 * so the modulo and division in the callbacks never use zero.
	 */
	public void fillInResource(VerimatrixResourceToStream rts)
	{
		if (rts.positionCount < 0)
			rts.positionCount = defaultPositionCount;
		
		if (rts.keyRotateInterval < 0)
			rts.keyRotateInterval = keyRotateInterval;

		rts.liveChunksPerKey = 0;
		rts.vodChunksPerKey = 0;
		if (rts.keyRotateInterval > 0)
		{
			rts.liveChunksPerKey = rts.keyRotateInterval / liveChunkDurationTarget;
			if (rts.liveChunksPerKey <= 0)
				rts.liveChunksPerKey = 1;
			rts.vodChunksPerKey = rts.keyRotateInterval / vodChunkDurationTarget;
			if (rts.vodChunksPerKey <= 0)
				rts.vodChunksPerKey = 1;
		}
	}
	
	// data
	class VerimatrixSession
	{
		String keyId = null;
		String sessionToken = null;
		/**
		 * Starts true so the first chunk of a new session always fetches a key.
		 */
		boolean needsKey = true;
		/**
		 * Set once a real key is served; on the live path it stops the fake-key fallback from
		 * replacing keys after that.
		 */
		boolean keyServed = false;
	}
	
	class VerimatrixKey
	{
		/**
		 * Read and written under the module lock in VOD state 3 so that a key is applied only
		 * once.
		 */
		boolean applied = false;
		long resourceId = -1;
		long position = 0;
		String sessionToken = null;
	}
}
