package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerContext
{
	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = new HTTPStreamerSessions();
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()
	{
		WMSLoggerFactory.getLogger(HTTPStreamerContext.class).debug("HTTPStreamerContext.init: " + vhost.getName());
	}

	public void shutdown()
	{
		sessions.shutdown();
	}

	public void doWatchdog()
	{
		sessions.doWatchdog(System.currentTimeMillis());
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/**
	 * One 16-byte random key per application context and stream name. It is created on first
	 * request and reused after, and keys are never removed here.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		String key = appInstance.getContextStr() + "/" + streamName;
		// Lookup and creation share one lock, so two first requests for the same stream get the
		// same key.
		synchronized(encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[16];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}
