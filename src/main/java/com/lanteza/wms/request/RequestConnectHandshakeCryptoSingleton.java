package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class RequestConnectHandshakeCryptoSingleton
{
	private static List pool = new ArrayList();

	public static void init()
	{
		synchronized (pool)
		{
			pool.clear();
		}
	}

	public static RequestConnectHandshakeCrypto getCrypto()
	{
		synchronized (pool)
		{
			// Reuses the most recently released object; the pool has no upper bound.
			if (pool.size() > 0)
				return (RequestConnectHandshakeCrypto) pool.remove(pool.size() - 1);
		}
		// Built outside the lock, so a slow construction doesn't hold up other handshakes.
		try
		{
			return new RequestConnectHandshakeCrypto();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshakeCryptoSingleton.class).error("RequestConnectHandshakeCryptoSingleton.getCrypto: " + e.toString());
		}
		// Null when construction fails; callers must check.
		return null;
	}

	public static void releaseCrypto(RequestConnectHandshakeCrypto crypto)
	{
		synchronized (pool)
		{
			pool.add(crypto);
		}
	}
}
