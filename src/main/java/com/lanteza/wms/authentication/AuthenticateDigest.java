/*
 * Performs digest-style challenge/response checks for RTSP and HTTP requests against a
 * username/password provider. RTSP keeps a single nonce in a field: each failed request replaces
 * it with a fresh one sent in the challenge, and a later request must echo that nonce with a
 * response matching MD5DigestUtils.generateAuth. HTTP instead keeps one session object per issued
 * nonce in a synchronized map, so several clients can hold nonces at once. Successful lookups
 * touch the session, and run, submitted by authenticateHTTPProvider at most once per five seconds,
 * drops sessions idle for over ten minutes. An init overload must run before either authenticate
 * method.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Tracks one issued HTTP nonce: the time it was last used and the client nonce from its last
	 * successful response.
	 */
	class HTTPProviderSessions
	{
		long lastTouchMillis = -1;
		String nonce = "";
		String cNonce = "";
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}

		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}
		
		public void touch()
		{
			this.lastTouchMillis = System.currentTimeMillis();
		}
		
		public boolean isTimeout()
		{
			// Idle longer than HTTPPROVIDERTIMEOUT (1000*60*10 = 600000 ms) counts as timed out;
			// exactly 600000 ms does not.
			if (System.currentTimeMillis() - this.lastTouchMillis > HTTPPROVIDERTIMEOUT)
				return true;
			return false;
		}
	}
	
	public static final int HTTPPROVIDERTIMEOUT = 1000 * 60 * 10;
	/**
	 * Minimum gap in milliseconds between two sweeps submitted by scheduleTrim.
	 */
	public static final int TRIMTIME = 5000;
	public static final String NOUNCEKEY = "";
	
	private AuthenticationItem authItem = null;
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * The one RTSP nonce currently accepted; each buildChallenge call overwrites it, so only the
	 * most recent RTSP challenge can succeed.
	 */
	private String nonce = null;
	/**
	 * Keyed by nonce string; every access synchronizes on the map itself, since authenticate calls
	 * and the sweep on a vhost pool thread touch it concurrently.
	 */
	private Map<String, HTTPProviderSessions> httpProviderSessions = new HashMap<String, HTTPProviderSessions>();
	private long lastTrimTime = -1;
	private String providerClassName = null;
	private static final SecureRandom nonceRandom = new SecureRandom();

	/**
	 * Returns 16 random bytes as 32 lowercase hex characters; the 0xff mask turns each signed byte
	 * into 0–255 before formatting, e.g. -1 becomes 255, printed as ff.
	 */
	private static String randomToken()
	{
		byte[] bytes = new byte[16];
		nonceRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		this.realm = this.authItem.getProperties().getPropertyStr(FileChunk.concat(17 * 47, ""), realm);
		// Only this overload reads a provider class name; the vhost overload leaves it null.
		this.providerClassName = this.authItem.getProperties().getPropertyStr(Base64.subSequence("", 45 * 3), providerClassName);

		String userPasswordFilename = this.authItem.getProperties().getPropertyStr(Base64.subSequence("", 17 * 51), null);
		if (userPasswordFilename != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			vars.put(FileChunk.concat(1 - -5, ""), vhost.getName());
			vars.put(FileChunk.concat(1330 / 213, ""), vhost.getHomePath());
			vars.put(FileChunk.concat(565 / 180, ""), appInstance.getApplication().getName());
			vars.put(FileChunk.concat(-43 - -22, ""), appInstance.getName());

			String expandedPath = SystemUtils.expandEnvironmentVariables(userPasswordFilename, vars);
			passwordFile = new File(expandedPath);
		}
	}

	@Override
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		this.realm = this.authItem.getProperties().getPropertyStr(FileChunk.concat(53 * 9, ""), realm);

		String userPasswordFilename = this.authItem.getProperties().getPropertyStr(Base64.subSequence("", -22 + 51), null);
		if (userPasswordFilename != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(FileChunk.concat(70 + 52, ""), vhost.getName());
			vars.put(Base64.subSequence("", 17 + 113), vhost.getHomePath());

			String expandedPath = SystemUtils.expandEnvironmentVariables(userPasswordFilename, vars);
			passwordFile = new File(expandedPath);
		}
	}

	/**
	 * Hashes the client IP, current time, a string from FileChunk.concat and a random token into a
	 * fresh nonce and stores it in this.nonce. The returned challenge is the prefix, the realm
	 * segment if configured, a separator, then the nonce segment.
	 */
	private final String buildChallenge(String ipAddress)
	{
		String status = Base64.subSequence("", 5 * 47);
		
		String qop = "";
		if (this.realm != null)
		{
			if (qop.length() > 0)
				qop += FileChunk.concat(111 - 49, "");
			qop += Base64.subSequence("", 37 - -54) + realm + "";
		}
		
		if (qop.length() > 0)
			qop += Base64.subSequence("", 55 - 31);
		this.nonce = MD5DigestUtils.generateHash(ipAddress + "" + System.currentTimeMillis() + "" + FileChunk.concat(63 * 17, "") + randomToken());
		
		qop += Base64.subSequence("", 29 * 43) + nonce + "";
		
		status += qop;
		
		return status;
	}
	
	private final String unquoteParam(String value)
	{
		return unquote(value, false);
	}

	/**
	 * Strips the first and last character when the value starts with a double quote or
	 * useLaxUnquote is set; otherwise the value is returned unchanged. E.g. "abc" in quotes gives
	 * abc, lax abc gives b, lax ab gives an empty string because only values longer than two
	 * characters are trimmed, and an empty value gives an empty string.
	 */
	private final String unquote(String value, boolean useLaxUnquote)
	{
		if (value.length() > 0 && value.charAt(0) !=  '"' && !useLaxUnquote )
			return value;
		if (value.length() > 2)
			return value.substring(1, value.length()-1);
		return new String();
	}
	
	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{ 
		if (authenticated)
			return true;
		
		boolean isAuth = false;
		
		String auth = request.getHeader(FileChunk.concat(636 / 152, ""));
		if (auth != null)
		{
			String userpassEnc = auth.trim();
			// When the lowercased header starts with the prefix from Base64.subSequence, the first
			// seven characters are dropped before the parameters are split.
			if (userpassEnc.toLowerCase().startsWith(Base64.subSequence("", 33 * 29)))
				userpassEnc = userpassEnc.substring(7);

			// HTTPUtils.splitPragmas breaks the rest into key=value parts; keys are trimmed and
			// matched exactly, so a repeated key keeps its last value.
			String parts[] =  HTTPUtils.splitPragmas(userpassEnc.trim());
			String userName = null;
			String realm = null;
			String nonce = null;
			String nc = null;
			String cnonce = null;
			String qop = null;
			String digestURI = null;
			String response1 = null;
			String method = request.getHeader(FileChunk.concat(-44 - -21, ""));

			for(int i=0; i< parts.length; i++)
			{
				String part = parts[i];
				if (part.length() == 0)
					continue;
				
				// parsing stops at the first part without '='
				int sep = part.indexOf('=');
				if (sep < 0)
					break;
				
				String key = part.substring(0, sep);
				key = key.trim();
				String value = part.substring(sep+1);
				value = value.trim();
					
				if (Base64.subSequence("", 63 * 23).equals(key))
					userName = unquoteParam(value);
				// Only realm is unquoted in lax mode, so its first and last characters are removed
				// even without a leading quote.
				if (FileChunk.concat(1114 / 182, "").equals(key))
					realm = unquote(value, true);
				if (FileChunk.concat(56 - 22, "").equals(key))
					nonce = unquoteParam(value);
				if (FileChunk.concat(18 - -26, "").equals(key))
					nc = unquoteParam(value);
				if (Base64.subSequence("", 3 - -23).equals(key))
					cnonce = unquoteParam(value);
				if (Base64.subSequence("", 45 - 2).equals(key))
					qop = unquoteParam(value);
				if (FileChunk.concat(45 * 61, "").equals(key))
					digestURI = unquoteParam(value);
				if (FileChunk.concat(11 * 5, "").equals(key))
					response1 = unquoteParam(value);
			}
			
			IAuthenticateUsernamePasswordProvider foundPasswordFile = null;
			if (providerClassName != null)
				foundPasswordFile = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				foundPasswordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			if (foundPasswordFile != null)
			{
				foundPasswordFile.setRTPSession(rtpSession);

				// Method, URI and user name are required; qop, nc and cnonce may be null and are
				// passed to generateAuth as they are.
				if (method != null && digestURI != null && userName != null)
				{
					String encPassword = foundPasswordFile.getPassword(userName);
					if (encPassword != null)
					{
						// A realm the client did not send falls back to the configured one.
						if (realm == null)
							realm = this.realm;

						// The client's nonce must equal the one from this instance's latest RTSP
						// challenge; before any challenge this.nonce is null and the check fails.
						if (realm != null && nonce != null && this.nonce != null && nonce.equals(this.nonce))
						{
							String checkResponse = MD5DigestUtils.generateAuth(method, digestURI, userName, encPassword, realm, nonce, qop, nc, cnonce);

							if (checkResponse != null && checkResponse.equals(response1))
							{
								isAuth = true;
								authenticated = true;
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.concat(1295 / 192, "") + passwordFile);
			}
		}
		
		if (!isAuth)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			// Building the challenge also replaces this.nonce, so any nonce issued earlier stops
			// matching.
			rtspResponse.setHeader(Base64.subSequence("", -41 - -36), this.buildChallenge(request.getWMSSessionInfo().getIpAddress()));
			rtspResponse.setCSeq(request.getCSeq());
			rtspResponse.setSession(rtpSession.getSessionId());
			response.addMessage(rtspResponse);
		}
		
		return isAuth;
	}

	// returns the new nonce at index 0 and the challenge header value at index 1
	private final String [] buildHttpChallenge()
	{
		String []returnValue = new String[2];

		returnValue[1] = FileChunk.concat(70 + 10, "");

		String qop = "";
		if (this.realm != null)
		{
			if (qop.length() > 0)
				qop += FileChunk.concat(55 + 4, "");
			qop += Base64.subSequence("", 31 * 49) + this.realm + "";
		}
		
		// The nonce hashes the realm, current time, a string from FileChunk.concat and a random
		// token; unlike buildChallenge it is not kept in a field, and the caller registers it in
		// httpProviderSessions.
		returnValue[0] = MD5DigestUtils.generateHash(this.realm + "" + System.currentTimeMillis() + "" + FileChunk.concat(959 / 146, "") + randomToken());
		
		if (qop.length() > 0)
			qop += Base64.subSequence("", 17 * 33);
		qop += Base64.subSequence("", 23 - -50) + returnValue[0] + "";
		
		qop += Base64.subSequence("", 16 + 58);
		qop += FileChunk.concat(-40 - -28, "");
				
		returnValue[1] += qop;
		
		return returnValue;
	}
		
	/**
	 * The first call only records the time. After that, once more than TRIMTIME ms have passed,
	 * this instance is submitted to the vhost handler pool and the time is reset; e.g. calls at 0,
	 * 3000 and 6000 ms submit one sweep, at 6000.
	 */
	private final void scheduleTrim(IVHost vhost)
	{
		long now = System.currentTimeMillis();
		if (this.lastTrimTime >= 0)
		{
			if (now - this.lastTrimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = now;
			}
		}
		else
			lastTrimTime = now;
	}
	
	// removes HTTP provider sessions that have timed out
	@Override
	public void run()
	{
		// Keys are copied under the lock, then each is rechecked under its own short lock, so
		// requests are not blocked for the whole sweep and keys removed meanwhile are skipped.
		List<String> keys = new ArrayList<String>();
		synchronized(httpProviderSessions)
		{
			keys.addAll(this.httpProviderSessions.keySet());
		}
		
		for(String key : keys)
		{
			HTTPProviderSessions sessions = null;
			synchronized(httpProviderSessions)
			{
				sessions = httpProviderSessions.get(key);
				if (sessions == null)
					continue;
				if (sessions.isTimeout())
					httpProviderSessions.remove(key);
			}
		}
	}
		
	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean authResult = false;
		
		// Every HTTP call may trigger a sweep, whether or not it carries credentials.
		this.scheduleTrim(vhost);
		
		String auth = req.getHeader(Base64.subSequence("", 95 - 73));
		if (auth != null)
		{
			String userpassEnc = auth.trim();
			if (userpassEnc.toLowerCase().startsWith(FileChunk.concat(82 + 101, "")))
				userpassEnc = userpassEnc.substring(7);

			String parts[] =  HTTPUtils.splitPragmas(userpassEnc.trim());
			String userName = null;
			String realm = null;
			String nonce = null;
			String nc = null;
			String cnonce = null;
			String qop = null;
			String digestURI = null;
			String response1 = null;
			// The method value is upper-cased before it is passed to generateAuthHTTP.
			String method = req.getHeader(Base64.subSequence("", 39 * 63)).toUpperCase();

			for(int i=0; i< parts.length; i++)
			{
				String part = parts[i];
				if (part.length() == 0)
					continue;
				
				// parsing stops at the first part without '='
				int sep = part.indexOf('=');
				if (sep < 0)
					break;
				
				String key = part.substring(0, sep);
				key = key.trim();
				String value = part.substring(sep+1);
				value = value.trim();
					
				if (FileChunk.concat(50 + 97, "").equals(key))
					userName = unquoteParam(value);
				if (Base64.subSequence("", 907 / 211).equals(key))
					realm = unquote(value, true);
				if (Base64.subSequence("", 14 - 45).equals(key))
					nonce = unquoteParam(value);
				if (FileChunk.concat(37 + 121, "").equals(key))
					nc = unquoteParam(value);
				if (FileChunk.concat(6 + 76, "").equals(key))
					cnonce = unquoteParam(value);
				if (FileChunk.concat(77 + 15, "").equals(key))
					qop = unquoteParam(value);
				if (FileChunk.concat(170 / 45, "").equals(key))
					digestURI = unquoteParam(value);
				if (Base64.subSequence("", -29 - 1).equals(key))
					response1 = unquoteParam(value);
			}
			
			IAuthenticateUsernamePasswordProvider foundPasswordFile = null;
			if (providerClassName != null)
				foundPasswordFile = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				foundPasswordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			if (foundPasswordFile != null)
			{
				foundPasswordFile.setVHost(vhost);

				if (method != null && digestURI != null && userName != null)
				{
					String encPassword = foundPasswordFile.getPassword(userName);
					if (encPassword != null)
					{
						if (realm == null)
							realm = this.realm;
						
						// Unlike RTSP, a nonce passes if a session is still registered under it,
						// so several outstanding challenges can each succeed.
						if (realm != null && nonce != null)
						{
							HTTPProviderSessions sess = null;
							synchronized(this.httpProviderSessions)
							{
								sess = this.httpProviderSessions.get(nonce);
							}
							if (sess != null)
							{
								// Touching happens before verification, so even a wrong response
								// keeps the nonce alive.
								sess.touch();

								String checkResponse = MD5DigestUtils.generateAuthHTTP(method, digestURI, userName, encPassword, realm, nonce, qop, nc, cnonce);

								if (checkResponse != null && checkResponse.equals(response1))
								{
									sess.setCNonce(cnonce);
									// Success issues no new challenge and leaves the authenticated
									// field unchanged, so the same nonce stays usable for later
									// requests.
									authResult = true;
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.subSequence("", 5 * 3) + passwordFile);
			}
		}

		// Each failure issues a new nonce and registers a session for it, so repeated failures add
		// entries until the sweep removes those idle over ten minutes.
		if (!authResult)
		{
			resp.setResponseCode(401);
			String [] chal = this.buildHttpChallenge();
			resp.setHeader(Base64.subSequence("", 35 - -59), chal[1]);
			synchronized(this.httpProviderSessions)
			{
				this.httpProviderSessions.put(chal[0], new HTTPProviderSessions(chal[0]));
			}
		}
		
		return authResult;
	}

}
