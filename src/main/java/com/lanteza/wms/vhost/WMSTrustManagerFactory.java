package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers of the server SSL contexts: the JVM's default trust store.
 */
public class WMSTrustManagerFactory
{
	public static final TrustManager[] trustManagers;

	static
	{
		TrustManager[] managers = null;
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			managers = factory.getTrustManagers();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WMSTrustManagerFactory.class).error("WMSTrustManagerFactory: " + e.toString());
		}
		trustManagers = managers;
	}
}
