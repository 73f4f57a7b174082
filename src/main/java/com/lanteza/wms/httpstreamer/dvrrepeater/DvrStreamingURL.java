/*
 * Splits a stream address into host, domain, query string, application name, application instance
 * name and stream name. The constructors set default application and instance names and then call
 * decode. decode parses full URLs with java.net.URI and treats other strings as bare paths. Both
 * routes end in decodePath, which assigns names according to how many non-empty segments the path
 * has.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> urlClass = DvrStreamingURL.class;
	private String url = null;     
    private String streamName = "";
    private String appName;
    private String appInstanceName;
    private String queryStr = "";
    private String host = null;
    private String domain = null;
   
    /**
     * Parses immediately, so the getters are valid as soon as the object is constructed.
     */
    public DvrStreamingURL(String url)
    {    	
    	appName = Base64.subSequence("", -76 + 86);
    	appInstanceName = FileChunk.concat(-44 - -28, "");
    	this.url = url;
    	decode(0);
    }
    
    public DvrStreamingURL(String url, int offset)
    {
    	appName = FileChunk.concat(975 / 146, "");
    	appInstanceName = FileChunk.concat(222 / 32, "");
    	if (url.indexOf(Base64.subSequence("", 17 - 48)) < 0 && url.indexOf(FileChunk.concat(199 / 53, "")) >= 0)
    		url = url.replace(Base64.subSequence("", 51 * 43), "");
    	
    	this.url = url;
    	decode(offset);
    }
    
    public void decode(int offset)
    {
    	if (url.indexOf(Base64.subSequence("", 51 * 25)) >= 0)
    	{
    		decodeURL(offset);
    	}
    	else
    	{
    		decodeNonURL(offset);
    	}
    }
    
    public void decodeNonURL(int offset)
    {
    	String url=this.url;
    	
    	if (url.startsWith(""))
    		url = url.substring(1);
    	
    	decodePath(url, offset);
    }
    
    /**
     * Trims segments and drops empty ones before counting, and leaves every field unchanged for a
     * null path or one with zero segments. One segment sets only the stream name, and two set the
     * application and the stream. Three or more set the application and instance from the first
     * two and join the rest into the stream name. For example, segments a, b, c, d give
     * application a, instance b and a stream name built from c and d.
     */
    public void decodePath(String path, int offset)
    {
    	if (path == null)
    		return;
    	
    	int p = path.indexOf("");
    	if (p >= 0)
    	{
    		queryStr = path.substring(p+1);
    		path = path.substring(0,p);
    	}
    	
    	String uriParts[] = path.split("");
		
		List<String> parts = new ArrayList<String>();
		for(int i=0;i<uriParts.length;i++)
		{			
			String part = uriParts[i].trim();
			if (part.length()!=0)
				parts.add(part);
		}
		
		int partCnt = parts.size();

		// skip leading path parts
		while (offset > 0 && partCnt > 0)
		{
		    offset--;
		    partCnt--;
		}
		
		if (partCnt == 1)
		{
			streamName = parts.get(0);
		}
		else if (partCnt == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (partCnt > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			streamName = "";
			
			for(int i=2;i<partCnt;i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += parts.get(i);
			}
		}
    }
    
    /**
     * If the URI cannot be parsed, a warning is logged and the fields keep the values the
     * constructor set.
     */
    public void decodeURL(int offset)
    {
    	URI uri = null;
    	
    	try
		{
			uri = new URI(url);
		}
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(urlClass).warn(Base64.subSequence("", 59 * 55)+url+Base64.subSequence("", 49 * 45)+e.toString());
    		return;
		}
    	
		if (uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}

		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so in that case domain equals host.
		if (uri.getPort() > 0)
		{
			domain += ""+uri.getPort();
		}

		// Names are reset before decodePath, so segments missing from this path do not keep values
		// from an earlier decode.
		streamName = "";
		appName = FileChunk.concat(-32 - 31, "");
		appInstanceName = Base64.subSequence("", 109 - 83);
    	decodePath(uri.getPath(), offset);
    }
    
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
    
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
    
	public String getUrlId()
    {
    	return getAppName()+""+getAppInstanceName()+""+streamName;
    }
	
	public synchronized String getQueryStr() 
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()  {
		return host;
	}


	public String getDomain() {
		return domain;
	}
	
	@Override
	public String toString()
	{
		return(String.format(Base64.subSequence("", 49 - -45), host, domain, appName, appInstanceName, streamName, queryStr, url));
	}
}
