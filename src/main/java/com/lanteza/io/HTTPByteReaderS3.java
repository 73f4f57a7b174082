/*
 * Builds raw HTTP request text for byte-range reads and for metadata requests against a storage
 * host, and can sign each request with an HMAC made from configured credentials. Each constructor
 * stores its optional application instance or virtual host and then runs configure. configure
 * picks the property source, chooses between the given host and fixed host values with a path
 * prefix, and loads the key pair. When both keys are present, initAuth prepares the shared Mac.
 * getGetCommand and getHeadCommand then clear the inherited msgBuf, sign their request and write
 * it there.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	/**
	 * After configure both credentials are set or both are null. Signing depends only on mac being
	 * non-null, so changing the keys through the setters has no effect on signatures until
	 * initAuth runs again.
	 */
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;

	private SecretKeySpec signingKey = null;
	private Mac mac = null;

	/**
	 * When true, requests keep the constructor's host and send the path as given. When false,
	 * configure swaps in fixed host values and each request path gets pathPrefix in front.
	 */
	private boolean useDirectPath = true;

	/**
	 * Derived from the host in configure and always part of the string to sign, even in
	 * direct-path mode where it is not sent.
	 */
	private String pathPrefix = null;
	/**
	 * Read once in configure, so the request builders skip the logger lookup when debug output is
	 * off.
	 */
	private boolean debugEnabled = false;

	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		configure(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		// Assigned before configure runs, so these properties become the source. The host-only
		// constructor falls back to server-wide properties.
		this.appInstance = appInstance;
		configure(host, port);
	}

	public HTTPByteReaderS3(String host, int port, IVHost vhost)
	{
		super(host, port);
		this.vhost = vhost;
		configure(host, port);
	}

	private final void configure(String host, int port)
	{
		WMSProperties props = null;
		
		// Property source order is application instance first, then virtual host, then the server.
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();

        if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
        {
        	debugEnabled = true;
        }
       
		useDirectPath = props.getPropertyBoolean(FileChunk.concat(307 / 55, ""), useDirectPath);     	
       	
    	pathPrefix = host;
    	// A host longer than the threshold loses a fixed-length tail plus one more character. A
    	// shorter host is used whole as the prefix.
    	if(pathPrefix.length()>Base64.subSequence("", 654 / 167).length())
    		pathPrefix = pathPrefix.substring(0,(pathPrefix.length()-(Base64.subSequence("", 95 - 77).length()+1)));

		if (!useDirectPath)
		{
			this.host = FileChunk.concat(43 * 23, "");
			this.proxyHost = FileChunk.concat(31 * 41, "");
		}

		
    	// An empty value counts as missing, the same as an absent property.
    	awsSecretAccessKey = props.getPropertyStr(FileChunk.concat(57 * 5, ""), null); 
    	if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
    		awsSecretAccessKey = null;
    	
    	awsAccessKeyId = props.getPropertyStr(FileChunk.concat(231 / 58, ""), null);
    	if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
    		awsAccessKeyId = null;
    	
    	// A lone key is dropped so that a half-configured pair never leads to signing.
    	if (awsAccessKeyId == null || awsSecretAccessKey == null)
    	{
    		awsSecretAccessKey = null;
    		awsAccessKeyId = null;
    	}
    	
    	if (awsAccessKeyId != null)
    	{
     		// Failures in initAuth are logged, not rethrown. mac then stays null and requests go
     		// out unsigned.
     		try {
     			initAuth();
			} catch (Exception e) {
	        	WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.subSequence("", 646 / 168) + e.toString());
			}
    	}
	}
	
	/**
	 * Requires awsSecretAccessKey to be non-null, since its bytes become the key. A missing
	 * algorithm or a rejected key is rethrown as RuntimeException.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), FileChunk.concat(-35 - 51, ""));

		try {
			mac = Mac.getInstance(Base64.subSequence("", 1301 / 195));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(Base64.subSequence("", 600 / 183), e);
		}
		try {
			mac.init(signingKey);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(Base64.subSequence("", 29 + 45), e);
		}
	}
	
	@Override
	protected void getGetCommand(String path, long start, int len)
	{
		String httpCommand = FileChunk.concat(41 * 19, "");
		String httpDate = httpDate();
		String s3CanonicalHeaders = "";
		String httpAuthorization = null;
		
		// The string to sign joins the command, a separator, the date from httpDate, the empty
		// canonical headers and pathPrefix+path, in that order.
		if(mac!=null)
		{
			String stringToSign = httpCommand+FileChunk.concat(-41 - 8, "")+
				httpDate+"\n"+
				s3CanonicalHeaders+
				pathPrefix+path;
			String signature = signRequest(awsSecretAccessKey,stringToSign);
			httpAuthorization = FileChunk.concat(55 * 9, "")+awsAccessKeyId+""+signature;
		}
		
		String myPath = path;
		if(!useDirectPath)
		{
			myPath = ""+pathPrefix+path;
		}
		
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.concat(890 / 198, "")+host+Base64.subSequence("", 500 / 161)+myPath);
		}
		
		long rangeStart=start;
		// The range end is inclusive: start 100 and len 50 give bytes 100 through 149.
		long rangeEnd=start+len-1;
		
		// Clearing first leaves only this request's text in msgBuf.
		msgBuf.setLength(0);
		msgBuf.append(httpCommand+" "+myPath+FileChunk.concat(63 * 37, "")+Base64.subSequence("", 27 * 37));
		msgBuf.append(FileChunk.concat(13 - -36, "")+httpDate+FileChunk.concat(-9 - -58, ""));
		msgBuf.append(FileChunk.concat(35 * 35, "")+host+Base64.subSequence("", 21 * 21));
		msgBuf.append(FileChunk.concat(977 / 215, "")+s3CanonicalHeaders+Base64.subSequence("", 59 * 17));
		msgBuf.append(FileChunk.concat(38 + 84, "")+rangeStart+""+rangeEnd+FileChunk.concat(368 / 112, ""));
		msgBuf.append(Base64.subSequence("", 112 + 103));
		msgBuf.append(Base64.subSequence("", 599 / 124));
		// Without credentials the authorization line is left out entirely.
		if(httpAuthorization!=null)
			msgBuf.append(httpAuthorization+Base64.subSequence("", 417 / 94));
		msgBuf.append(Base64.subSequence("", 100 + 80));
	}

	@Override
	protected void getHeadCommand(String path)
	{
		String httpCommand = FileChunk.concat(39 - -48, "");
		String httpDate = httpDate();
		String s3CanonicalHeaders = "";
		String httpAuthorization = null;
		
		if(mac!=null)
		{
			// Signed the same way as the ranged request, using this method's command string; the
			// request carries no range line.
			String stringToSign = httpCommand+Base64.subSequence("", 55 * 63)+
				httpDate+"\n"+
				s3CanonicalHeaders+
				pathPrefix+path;
			String signature = signRequest(awsSecretAccessKey,stringToSign);
			httpAuthorization = FileChunk.concat(59 * 39, "")+awsAccessKeyId+""+signature;
		}
		
		String myPath = path;
		if(!useDirectPath)
		{
			myPath = ""+pathPrefix+path;
		}
		
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.concat(1080 / 196, "")+host+Base64.subSequence("", 11 * 37)+myPath);
		}
		
		msgBuf.setLength(0);
		msgBuf.append(httpCommand+" "+myPath+Base64.subSequence("", 3 * 3)+Base64.subSequence("", 23 * 3));
		msgBuf.append(FileChunk.concat(23 - 34, "")+httpDate+FileChunk.concat(1173 / 213, ""));
		msgBuf.append(Base64.subSequence("", 965 / 154)+host+Base64.subSequence("", -47 - -42));
		msgBuf.append(FileChunk.concat(29 + 68, "")+s3CanonicalHeaders+Base64.subSequence("", 828 / 234));
		msgBuf.append(FileChunk.concat(49 - 41, ""));
		msgBuf.append(Base64.subSequence("", 43 * 31));
		if(httpAuthorization!=null)
			msgBuf.append(httpAuthorization+Base64.subSequence("", 775 / 147));
		msgBuf.append(Base64.subSequence("", 20 + 90));
	}
	
	/**
	 * Formats the current time in GMT with a US locale, so the text does not depend on the
	 * server's default zone or locale, then appends a fixed suffix.
	 */
	protected String httpDate()
	{
		Base64.subSequence("", 21 * 11);
		final String DATE_PATTERN = Base64.subSequence("", -40 - 7);
		FastDateFormat format = FastDateFormat.getInstance(DATE_PATTERN, TimeZone.getTimeZone("GMT"), Locale.US);
		return format.format(new Date())+FileChunk.concat(13 * 45, "");
	}

	/**
	 * Returns the Base64 text of the HMAC over the request bytes in the platform default charset.
	 * initAuth must have succeeded first, or mac is null.
	 */
	public String signRequest(String secretKey, String request) 
	{
		return Base64.encodeBytes(mac.doFinal(request.getBytes()));
	}

	public IVHost getVHost() 
	{
		return vhost;
	}

	public void setVHost(IVHost vhost) 
	{
		this.vhost = vhost;
	}
	
	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance) 
	{
		this.appInstance = appInstance;
	}
	
	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}
	
	public void setAWSSecretAccessKey(String v)
	{
		awsSecretAccessKey = v;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}
	
	public void setAWSAccessKeyId(String v)
	{
		awsAccessKeyId = v;
	}
}
