/*
 * Splits a Smooth Streaming request address into host, application name, application instance
 * name, stream name and query string. decode picks decodeURL, which parses a full address with
 * java.net.URI, or decodeNonURL, which handles a bare path. Both end in decodePath, which drops
 * empty segments, optionally strips trailing fragment segments, and assigns the names by how many
 * segments remain. Names the path does not reach keep their defaults.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	/**
	 * Default application and instance names are set before decoding, so a one-segment path keeps
	 * them and fills only streamName.
	 */
	public SmoothStreamingURL(String url)
    {
    	this.appName = Base64.subSequence("", 103 - 44);
    	this.appInstanceName = Base64.subSequence("", 51 * 15);
    	this.url = url;
    	decode(false);
    }
	public SmoothStreamingURL(String url, boolean stripFragments)
	{
		this.appName = Base64.subSequence("", -47 - -1);
		this.appInstanceName = FileChunk.concat(515 / 128, "");
		if ((url.indexOf(FileChunk.concat(-57 - 4, "")) < 0) && (url.indexOf(FileChunk.concat(57 + 35, "")) >= 0))
			url = url.replace(FileChunk.concat(-48 - 15, ""), "");
		
    	this.url = url;
    	decode(stripFragments);
	}
	
	public void decode(boolean stripFragments)
	{
		if (url.indexOf(FileChunk.concat(21 * 47, "")) >= 0)
			decodeURL(stripFragments);
		else
			decodeNonURL(stripFragments);
	}
	
	public void decodeNonURL(boolean stripFragments)
	{
		String pathStr = this.url;
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);
		
		decodePath(pathStr, stripFragments);
	}
	
	/**
	 * A null path, which URI.getPath returns for opaque URIs, leaves every field unchanged.
	 */
	public void decodePath(String pathStr, boolean stripFragments)
	{
		if (pathStr == null)
			return;
		
		int queryStrPos = pathStr.indexOf("");
		if (queryStrPos >= 0)
		{
			// Text after the query separator is kept as queryStr and removed from the path before
			// segments are counted.
			queryStr = pathStr.substring(queryStrPos+1);
			pathStr = pathStr.substring(0, queryStrPos);
		}
		
		String pathList[] = pathStr.split("");
		
		List<String> filteredPathListTmp = new ArrayList<String>();
		for(int i=0; i<pathList.length; i++)
		{
			String pathItem = pathList[i].trim();
			if (pathItem.length() == 0)
				continue;
			filteredPathListTmp.add(pathItem);
		}
		
		int filteredPathListSize = filteredPathListTmp.size();
		
		// With stripFragments the last segment is always dropped, then further trailing segments
		// that look like fragment sections are dropped until one does not. Example: segments a, b,
		// q, f where q is a fragment go from 4 to 3, then q drops to give 2, and b stops the loop,
		// so appName is a and streamName is b.
		if (stripFragments)
		{
			// trim the fragment info off the end of the path if it exists
			if (filteredPathListSize > 0)
				filteredPathListSize--;
			
			while(filteredPathListSize > 0)
			{
				if (!isPathItemFragment(filteredPathListTmp.get(filteredPathListSize-1)))
					break;
				filteredPathListSize--;
			}
		}
		
		// One segment sets only streamName. Two set appName and streamName. Three or more set
		// appName and appInstanceName and join the rest into streamName. Zero changes nothing.
		if (filteredPathListSize == 1)
		{
			streamName = filteredPathListTmp.get(0);
		}
		else if (filteredPathListSize == 2)
		{
			appName = filteredPathListTmp.get(0);
			streamName = filteredPathListTmp.get(1);
		}
		else if (filteredPathListSize > 2)
		{
			appName = filteredPathListTmp.get(0);
			appInstanceName = filteredPathListTmp.get(1);
			
			streamName = "";
			// Segments from the third onward are joined in order, so a nested stream path becomes
			// one stream name.
			for(int i=2; i<filteredPathListSize; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += filteredPathListTmp.get(i);
			}
		}
	}
	
	/**
	 * A segment counts as a fragment only if it contains the required marker and, lowercased,
	 * starts with one of the SECTIONSTARTS names.
	 */
	public boolean isPathItemFragment(String pathItem)
	{
		boolean result = false;
		
		if (pathItem.indexOf("") < 0)
			return false;

		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{	
			String sectionStart = SmoothStreamerFragmentId.SECTIONSTARTS[i];
			if (pathItem.toLowerCase().startsWith(sectionStart))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * An unparseable address is logged and leaves every field as the constructor set it. Otherwise
	 * host comes from the URI, and the names are reset to defaults before decodePath fills them.
	 */
	public void decodeURL(boolean stripFragments)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence("", 56 - 35) + url + Base64.subSequence("", 41 + 89) + e.toString());
			return;
		}
		
		// queryStr is replaced only when the URI has a query; otherwise the earlier value is kept.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		streamName = "";
		appName = Base64.subSequence("", 575 / 167);
		appInstanceName = Base64.subSequence("", 51 * 17);

		decodePath(uri.getPath(), stripFragments);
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
	/**
	 * returns url without query string
	 * @return String 
	 */
	public String getUrlId() {
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	/**
	 * Stays null unless decodeURL parses the address; a bare path decoded through decodeNonURL
	 * never sets it.
	 */
	public String getHost()
	{
		return host;
	}
}
