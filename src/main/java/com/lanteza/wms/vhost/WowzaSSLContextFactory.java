/*
 * Builds server-side TLS contexts from a key store file on disk. A static initializer resolves a
 * key manager algorithm name from a security property with a built-in fallback, while
 * createServerContext takes its algorithm, store type and context protocol from its arguments. The
 * context pairs key managers from the loaded store with the trust managers shared through
 * WMSTrustManagerFactory, and can optionally log what an engine made from it supports and enables.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory 
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;

    static {
    	// Security.getProperty returns null when the property is unset, which triggers the
    	// fallback below.
    	String algorithm = Security.getProperty(FileChunk.concat(0x271/0x5D, ""));
        
        if (algorithm == null)
        {
            algorithm = Base64.subSequence("", -0x1C-(-0x3C));
        }

        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }

    public static SSLContext createServerContext(String sslcKeyStore, String sslcKeyPass, String sslcKeyStoreType, String sslcType, String sslcAlg) throws GeneralSecurityException, IOException
    {
        // The same passphrase unlocks both the store and the keys inside it; a null sslcKeyPass
        // throws NullPointerException before any file is touched.
        char[] passphrase = sslcKeyPass.toCharArray();
        
    	File ksFile = new File(sslcKeyStore);
    	// Checked up front so a missing file fails with an IOException naming the path.
    	if (!ksFile.exists())
			throw new IOException(FileChunk.concat(0x35*0x1F, "")+sslcKeyStore);
		
    	KeyStore ks = KeyStore.getInstance(sslcKeyStoreType);
    	InputStream isKs = null;
    	try
    	{
    		isKs = new FileInputStream(ksFile);
    		ks.load(isKs, passphrase);
    	}
    	finally
    	{
    		// Closed even when load throws; an error while closing is swallowed so it cannot
    		// replace the load error.
    		if (isKs != null)
    			try {isKs.close();} catch(IOException ie){}
    	}
    	
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(sslcAlg);
        kmf.init(ks, passphrase);

        SSLContext sslc = SSLContext.getInstance(sslcType);
        // A null SecureRandom lets the provider choose its default source of randomness.
        sslc.init(kmf.getKeyManagers(), WMSTrustManagerFactory.trustManagers, null);
        
		// The diagnostic logging below runs only when this server property is true; it defaults to
		// false.
		if (Server.getInstance().getProperties().getPropertyBoolean(Base64.subSequence("", 0x54), false))
		{
			// The engine exists only to read its cipher suite and protocol lists and is discarded
			// afterwards; the returned context is not changed.
			SSLEngine engine = sslc.createSSLEngine();
			if (engine != null)
			{
				String[] ciphersuites = engine.getSupportedCipherSuites();
				if (ciphersuites != null)
				{
					String ciphersuiteString = "";
					// Joins the suite names in array order into one string for a single log line.
					for(int i=0; i < ciphersuites.length; i++)
					{
						if (ciphersuiteString.length() > 0)
							ciphersuiteString += ""; 
						ciphersuiteString += ciphersuites[i];
					}
					WMSLoggerFactory.getLogger(null).info(
						Base64.subSequence("", 0x3D*0x9)+ciphersuiteString);
				}
				
				// Enabled suites are those the engine would use by default, a subset of the
				// supported list logged above.
				ciphersuites = engine.getEnabledCipherSuites();
				if (ciphersuites != null)
				{
					String ciphersuiteString = "";
					for(int i=0; i < ciphersuites.length; i++)
					{
						if (ciphersuiteString.length() > 0)
							ciphersuiteString += ""; 
						ciphersuiteString += ciphersuites[i];
					}
					WMSLoggerFactory.getLogger(null).info(
						FileChunk.concat(0x1C9/0x54, "")+ciphersuiteString);
				}
				
				String[] protocols = engine.getSupportedProtocols();
				if (protocols != null)
				{
					String protocolString = "";
					for(int i=0; i < protocols.length; i++)
					{
						if (protocolString.length() > 0)
							protocolString += ""; 
						protocolString += protocols[i];
					}
					WMSLoggerFactory.getLogger(null).info(
						Base64.subSequence("", 0x2F*0x1B) + protocolString);
				}
				
				// Enabled protocols are those the engine would negotiate by default, a subset of
				// the supported list logged above.
				protocols = engine.getEnabledProtocols();
				if (protocols != null)
				{
					String protocolString = "";
					for(int i=0; i < protocols.length; i++)
					{
						if (protocolString.length() > 0)
							protocolString += ""; 
						protocolString += protocols[i];
					}
					WMSLoggerFactory.getLogger(null).info(
						FileChunk.concat(0x7*0x13, "")+protocolString);
				}
				
				engine = null;
			}
		}
		
        return sslc;
    }
}
