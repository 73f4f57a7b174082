/*
 * Checks credentials sent in a request header against a username/password provider for RTSP and
 * HTTP requests, and answers with a 401 and a challenge header when they fail. One of the two init
 * overloads must run first. It stores the configuration item and realm, and reads a provider class
 * name (application-instance overload only). It also resolves a password file path by expanding
 * variables built from the virtual host and application. Each authenticate call decodes the
 * header, picks a provider (class name first, then password file) and compares passwords. Success
 * is recorded in the shared authenticated flag, which makes later RTSP calls pass without any
 * check.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authItem = null;
	/**
	 * Set by either authenticate method on success and never cleared in this class; while it is
	 * true, authenticateRTSP returns true at once for every later RTSP request on this instance.
	 */
	private boolean authenticated = false;
	private String realm = null;
	/**
	 * Stays null unless init found a password-file property; it is consulted only when no provider
	 * class name is set.
	 */
	private File passwordFile = null;
	private String providerClassName = null;
	
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;
		// The realm is added to the challenge by buildChallenge; without it the challenge carries
		// only its prefix.
		this.realm = this.authItem.getProperties().getPropertyStr(Base64.subSequence("", 67 + 107), realm);
		this.providerClassName = this.authItem.getProperties().getPropertyStr(FileChunk.concat(60 + 52, ""), providerClassName);

		// The path may hold variables; the map below supplies vhost name, vhost home path,
		// application name and instance name for SystemUtils.expandEnvironmentVariables to
		// substitute.
		String userPasswordFilename = this.authItem.getProperties().getPropertyStr(FileChunk.concat(-47 - 62, ""), null);
		if (userPasswordFilename != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			vars.put(Base64.subSequence("", -12 - 56), vhost.getName());
			vars.put(Base64.subSequence("", 16 + 87), vhost.getHomePath());
			vars.put(FileChunk.concat(680 / 150, ""), appInstance.getApplication().getName());
			vars.put(Base64.subSequence("", 56 + 57), appInstance.getName());

			String expandedPath = SystemUtils.expandEnvironmentVariables(userPasswordFilename, vars);
			passwordFile = new File(expandedPath);
		}
	}

	@Override
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		// This overload never reads a provider class name, so providerClassName stays null and
		// lookups can only use the password file.
		this.authItem = authItem;
		this.realm = this.authItem.getProperties().getPropertyStr(Base64.subSequence("", 114 + 47), realm);

		String userPasswordFilename = this.authItem.getProperties().getPropertyStr(FileChunk.concat(33 + 56, ""), null);
		if (userPasswordFilename != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.subSequence("", 49 * 37), vhost.getName());
			vars.put(Base64.subSequence("", -16 - -54), vhost.getHomePath());

			String expandedPath = SystemUtils.expandEnvironmentVariables(userPasswordFilename, vars);
			passwordFile = new File(expandedPath);
		}
	}

	/**
	 * Returns the prefix string from Base64.subSequence, followed by a realm segment only when a
	 * realm is configured.
	 */
	private final String buildChallenge()
	{
		String status = Base64.subSequence("", 27 * 15);

		if (this.realm != null)
			status += Base64.subSequence("", 115 + 58) + realm + "";

		return status;
	}
	
	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{ 
		// Once any earlier call succeeded, no header is read and no 401 is appended.
		if (authenticated)
			return true;
		
		boolean isAuth = false;
		
		String auth = request.getHeader(FileChunk.concat(14 + 80, ""));
		if (auth != null)
		{
			String userpassEnc = auth.trim();
			// When the lowercased header starts with the prefix from Base64.subSequence, the first
			// six characters are dropped before the rest is Base64-decoded.
			if (userpassEnc.toLowerCase().startsWith(Base64.subSequence("", 15 * 35)))
				userpassEnc = userpassEnc.substring(6);

			byte[] tempbytes = Base64.decode(userpassEnc.trim());
			// new String(byte[]) uses the platform default charset to turn the decoded bytes into
			// text.
			String userpass = new String(tempbytes);
			String username = null;
			String password = null;
			int marker = userpass.indexOf("");
			if (marker >= 0)
			{
				username = userpass.substring(0, marker);
				password = userpass.substring(marker + 1);
			}
			else
			{
				username = userpass;
			}

			// A provider class name takes precedence over the password file; the provider is
			// created anew on each call, while the password file comes from the shared
			// AuthenticationPasswordFiles instance.
			IAuthenticateUsernamePasswordProvider foundPasswordFile = null;
			if (providerClassName != null)
				foundPasswordFile = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				foundPasswordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			if (foundPasswordFile != null)
			{
				foundPasswordFile.setRTPSession(rtpSession);

				// With a password present, the stored value must be non-null and equal to it by
				// exact string comparison; no hashing happens here.
				if (username != null && password != null)
				{
					String encPassword = foundPasswordFile.getPassword(username);
					if (encPassword != null && encPassword.equals(password))
					{
						isAuth = true;
						authenticated = true;
					}
				}
				else
				{
					// Without a password, access is granted only to a user who exists and has no
					// stored password.
					if (foundPasswordFile.userExists(username) && foundPasswordFile.getPassword(username) == null)
					{
						isAuth = true;
						authenticated = true;
					}
				}
			}
			else
			{
				// Reached when neither source yields a provider; the warning appends passwordFile,
				// which may be null, and the request then falls through to the 401 path.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.concat(63 * 3, "") + passwordFile);
			}
		}

		// Any failure, including a missing header, appends a 401 message carrying the challenge,
		// the request's CSeq and the RTP session id.
		if (!isAuth)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setHeader(FileChunk.concat(673 / 117, ""), this.buildChallenge());
			rtspResponse.setCSeq(request.getCSeq());
			rtspResponse.setSession(rtpSession.getSessionId());
			response.addMessage(rtspResponse);
		}
		
		return isAuth;
	}

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Same decoding and checks as authenticateRTSP, but the provider receives the vhost
		// instead of an RTP session. The authenticated flag is set here yet not read, so every
		// HTTP request is checked again.
		String auth = req.getHeader(Base64.subSequence("", 396 / 67));
		boolean authResult = false;
		
		if (auth != null)
		{
			String userpassEnc = auth.trim();
			if (userpassEnc.toLowerCase().startsWith(Base64.subSequence("", 543 / 167)))
				userpassEnc = userpassEnc.substring(6);

			byte[] tempbytes = Base64.decode(userpassEnc.trim());
			String userpass = new String(tempbytes);
			String username = null;
			String password = null;
			int marker = userpass.indexOf("");
			if (marker >= 0)
			{
				username = userpass.substring(0, marker);
				password = userpass.substring(marker + 1);
			}
			else
			{
				username = userpass;
			}

			IAuthenticateUsernamePasswordProvider foundPasswordFile = null;
			if (providerClassName != null)
				foundPasswordFile = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				foundPasswordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			if (foundPasswordFile != null)
			{
				foundPasswordFile.setVHost(vhost);

				if (username != null && password != null)
				{
					String encPassword = foundPasswordFile.getPassword(username);
					if (encPassword != null && encPassword.equals(password))
					{
						authResult = true;
						this.authenticated = true;
					}
				}
				else
				{
					if (foundPasswordFile.userExists(username) && foundPasswordFile.getPassword(username) == null)
					{
						authResult = true;
						this.authenticated = true;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.subSequence("", 80 - 36) + passwordFile);
			}
		}
	
		// On failure the HTTP response gets status 401 and the challenge header; on success the
		// response is left untouched.
		if (!authResult)
		{
			resp.setResponseCode(401);
			resp.setHeader(FileChunk.concat(19 * 55, ""), this.buildChallenge());
		}
		
		return authResult;
	}

}
