package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String,TranscoderSessionDataEncode> encodeSessions = new HashMap<String,TranscoderSessionDataEncode>();

	/**
	 * A session already stored under the same name is replaced and can no longer be reached
	 * through getEncode.
	 */
	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		TranscoderSessionDataEncode session = new TranscoderSessionDataEncode(name);
		synchronized (lock)
		{
			encodeSessions.put(name, session);
		}
		return session;
	}

	/**
	 * Returns null when no session has this name.
	 */
	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodeSessions.get(name);
		}
	}

	public Object getLock()
	{
		return lock;
	}
}
