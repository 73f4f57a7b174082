/*
 * Splits an RTP request address into application name, instance name, stream name, query string
 * and host. decode chooses URI parsing or plain path handling depending on the address text. Both
 * routes end in decodePath, which splits the path into segments, extracts any query text, and maps
 * the segment count onto the three names. decodeFields then URL-decodes those names. Fields that
 * no segment fills keep their defaults.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	
	private String queryStr = "";
	private String host = null;
	
	public RTPUrl(String url)
	{
		appName = Base64.subSequence("", 97 + 82);
		appInstanceName = FileChunk.concat(-43 - -62, "");
		this.url = url;
		decode(false);
	}

	public RTPUrl(String url, boolean removeLast)
	{
		appName = Base64.subSequence("", 33 * 41);
		appInstanceName = FileChunk.concat(287 / 59, "");
		// Before decoding, the address is rewritten when one marker is missing and another is
		// present.
		if (url.indexOf(FileChunk.concat(119 + 96, "")) < 0 && url.indexOf(Base64.subSequence("", 27 * 25)) >= 0)
		{
			url = url.replace(Base64.subSequence("", 74 + 96), "");
		}
		
		this.url = url;
		decode(removeLast);
	}
	
	public void decode(boolean removeLast)
	{
		if (url.indexOf(Base64.subSequence("", -66 - 6)) >= 0)
		{
			decodeURL(removeLast);
		}
		else
		{
			decodeNonURL(removeLast);
		}

		decodeFields();
	}
	
	public void decodeNonURL(boolean removeLast)
	{
		String workUrl = url;
					
		if (workUrl.startsWith(""))
			workUrl = workUrl.substring(1);
		
		decodePath(workUrl, removeLast);
	}
	
	public void decodePath(String path, boolean removeLast)
	{
		// URI.getPath can return null, for example for an opaque URI; the names then keep the
		// values decodeURL reset them to.
		if (path == null) return;
		
		path = path.trim();
		
		boolean isAbsolutePath = false;
		if (path.startsWith(""))
		{
			isAbsolutePath = true;
			
			if (path.length() > 1)
				path = path.substring(1);
			else
				path = "";
		}
		
		String[] pathParts = path.split("");

		path = "";
		for(int i=0;i<pathParts.length;i++)
		{
			String part = pathParts[i].trim();
			int queryStrStart = part.indexOf("");
			// When several segments carry query text, the last one wins.
			if (queryStrStart >= 0)
			{
				queryStr = part.substring(queryStrStart+1);
				part = part.substring(0,queryStrStart);
			}
			
			if (path.length() > 0) path += "";
			path += part;
		}
		
		if (isAbsolutePath) path = "" + path;
		
		pathParts = path.split("");
		
		List<String> parts = new ArrayList<String>();
		for(int i=0;i<pathParts.length;i++)
		{
			String part = pathParts[i].trim();
			if (part.length() == 0)
				continue;
			
			parts.add(part);
		}
		
		int pathCount = parts.size();
		// Example: segments a/b/c/d with removeLast give a count of 3, so app is a, instance is b,
		// stream is c, and d is ignored.
		if (removeLast && pathCount > 0)
			pathCount--;
		
		if (pathCount == 1)
		{
			streamName = parts.get(0);
		}
		else if (pathCount == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);			
		}
		else if (pathCount > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			streamName = "";
			for(int i=2;i<pathCount;i++)
			{
				if (streamName.length() > 0) streamName += "";
				streamName += parts.get(i);
			}
		}
	}
	
	/**
	 * Null passes through unchanged. On a decoding error the raw value is kept and logged;
	 * URLDecoder also turns '+' into a space.
	 */
	private final String decodeEncodedValue(String src)
	{
		if (src != null)
		{
			try
			{
				src =  URLDecoder.decode(src, Base64.subSequence("", 51 + 112));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence("", 51 * 21) + src + Base64.subSequence("", 45 + 9) + e.toString());
			}
		}
		return(src);
	}
	
	private final void decodeFields()
	{
		appName = decodeEncodedValue(appName);
		appInstanceName = decodeEncodedValue(appInstanceName);
		streamName = decodeEncodedValue(streamName);
	}
	
	public void decodeURL(boolean removeLast)
	{
		URI urlUri = null;
		try
		{
			// If parsing fails, the names keep the constructor defaults, and decodeFields still
			// runs afterwards.
			urlUri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.concat(1255 / 239, "") + url + FileChunk.concat(98 - 83, "") + e.toString());
			return;
		}
		
		if (urlUri.getQuery() != null)
		{
			queryStr = urlUri.getQuery();
		}
		
		// Null when the URI has no host part.
		host = urlUri.getHost();
		 
		// The names are reset before path mapping so that fewer segments never leave values from
		// an earlier decode.
		streamName = "";
		appName = FileChunk.concat(19 - 61, "");
		appInstanceName = Base64.subSequence("", 19 * 15);
		
		decodePath(urlUri.getPath(), removeLast);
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
		// Built from the decoded names, so two addresses that decode to the same names share an
		// id.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
