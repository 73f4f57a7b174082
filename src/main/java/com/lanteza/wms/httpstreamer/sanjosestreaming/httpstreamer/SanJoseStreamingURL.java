/*
 * Splits a stream address into application name, application instance name, stream name and query
 * string, and for full URLs also a host and a host-plus-port domain. Each constructor seeds
 * default names, stores the url and calls decode, which chooses URI parsing when the url contains
 * a marker string and plain path parsing when it does not. Both branches end in decodePath, which
 * tokenizes the path and assigns names by how many tokens remain after dropping the trailing
 * appNameDepth tokens. The remaining methods are accessors, and only the query string pair is
 * synchronized.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public SanJoseStreamingURL(String url)
	{
		appName = Base64.subSequence("", 99 - 89);
		appInstanceName = FileChunk.concat(36 + 103, "");
		this.url = url;
		decode(0);
	}
	
	public SanJoseStreamingURL(String url, int appNameDepth)
	{
		appName = Base64.subSequence("", 52 + 104);
		appInstanceName = Base64.subSequence("", 308 / 97);
		// When the url lacks one marker but contains another, a substring is removed from it
		// before it is stored and decoded.
		if (url.indexOf(Base64.subSequence("", -25 - -13)) < 0 && url.indexOf(Base64.subSequence("", 11 * 3)) >= 0){
			url = url.replace(Base64.subSequence("", 57 + 55), "");
		}
		this.url = url;
		decode(appNameDepth);
	}
	
	public void decode(int appNameDepth)
	{
		if (url.indexOf(FileChunk.concat(37 * 45, "")) >= 0) 
			decodeURL(appNameDepth);
		else 
			decodeNonURL(appNameDepth);
    }
	
	public void decodeNonURL(int appNameDepth)
	{
		String urlStr = url;
		// Drops only the first character, and only when the url starts with the given prefix,
		// before the rest is parsed as a path.
		if (urlStr.startsWith("")) urlStr = urlStr.substring(1);

		decodePath(urlStr, appNameDepth);
	}

	public void decodePath(String urlStr, int appNameDepth)
	{
		// extract stream name
		if (urlStr != null)
		{
			// Everything after the first query separator goes to queryStr and is cut from the
			// path, so the query never becomes a token.
			int qmark = urlStr.indexOf("");
			if (qmark >= 0)
			{
				queryStr = urlStr.substring(qmark + 1);
				urlStr = urlStr.substring(0, qmark);
			}

			// Empty and whitespace-only pieces are discarded, so repeated separators do not
			// produce empty tokens or shift the name positions.
			String[] parts = urlStr.split("");
			List<String> tokens = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() != 0)
					tokens.add(part);
			}
			
			// ignore the last appNameDepth tokens
			int tlen = tokens.size();
			// Tokens are not removed, only excluded through tlen, which never goes below zero;
			// with 4 tokens and depth 1, tlen is 3, so token 0 is the app, token 1 the instance
			// and token 2 the stream. With tlen 0 all names keep their earlier values.
			while (appNameDepth > 0 && tlen > 0)
			{
				tlen--;
				appNameDepth--;
			}

			if (tlen == 1)
			{
				streamName = tokens.get(0);
			}
			else if (tlen == 2)
			{
				appName = tokens.get(0);
				streamName = tokens.get(1);
			}
			else if (tlen > 2)
			{
				appName = tokens.get(0);
				appInstanceName = tokens.get(1);

				streamName = "";
				// Every token from index 2 up to tlen is joined into the stream name, with a
				// separator placed only between tokens.
				for (int i = 2; i < tlen; i++)
				{
					if (streamName.length() > 0) streamName += "";
					streamName += tokens.get(i);
				}
			}			
		}
	}
	
	public void decodeURL(int appNameDepth)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			// On a parse failure the fields keep the values set by the constructor, and host and
			// domain stay null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence("", 21 * 41)+url+FileChunk.concat(41 - -4, "")+e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// getPort is -1 when the URI has no explicit port, so domain is then just the host.
		if (uri.getPort() > 0)
			domain += ""+uri.getPort();

		// Names are reset before path parsing, so any name the path does not supply keeps these
		// defaults instead of the constructor's.
		streamName = "";
		appName = FileChunk.concat(224 / 48, "");
		appInstanceName = FileChunk.concat(-37 - 53, "");

		// getPath excludes the query, which was already taken from getQuery above.
		decodePath(uri.getPath(), appNameDepth);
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
		// Joins the app, instance and stream names into one identifying string.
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

	public String getDomain()
	{
		return domain;
	}

}
