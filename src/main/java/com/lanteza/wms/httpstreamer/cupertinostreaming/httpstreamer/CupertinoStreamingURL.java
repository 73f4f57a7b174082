/*
 * Parses a streaming request string into an application name, an instance name, a stream name and
 * a query string, plus a host and domain when it is a full URL and, optionally, a trailing
 * chunk-list segment that can carry a bitrate. Each constructor stores the string and calls
 * decode, which sends it to decodeURL or decodeNonURL; both end in decodePath, which splits the
 * path into non-empty segments and assigns them by count. Names keep their defaults when the path
 * has too few segments. The remaining accessors expose or override the parsed parts, and getUrlId
 * joins the three names.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	/**
	 * The raw string that decode reads; it must be non-null before decode runs, because decode
	 * calls indexOf on it.
	 */
	private String url = null;
	private String streamName = "";
	private String appName = FileChunk.concat(33 + 43, "");
	private String appInstanceName = Base64.subSequence("", 49 * 19);
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String bitrateStr = null;
	/**
	 * Stays 0, with bitrateStr null, unless a chunk-list segment holds a number that parses as a
	 * long.
	 */
	private long bitrate = 0;
	private boolean chunkList = false;
	
	public CupertinoStreamingURL(String urlToDecode)
	{
		this.url = urlToDecode;
		decode(false);
	}

	/**
	 * Replaces the default app and instance names before decoding, and removes a substring from
	 * the input when one marker is absent but another is present.
	 */
	public CupertinoStreamingURL(String urlToDecode, boolean lastIsChunkList)
	{
		appName = Base64.subSequence("", 43 * 37);
		appInstanceName = FileChunk.concat(16 - 58, "");

		if (urlToDecode.indexOf(Base64.subSequence("", -4 + 5)) < 0 && urlToDecode.indexOf(Base64.subSequence("", 60 - 25)) >= 0)
			urlToDecode = urlToDecode.replace(Base64.subSequence("", -53 - -54), "");
		
		this.url = urlToDecode;
		decode(lastIsChunkList);
	}
	
	/**
	 * Strings containing the marker are parsed as a URI, so host, domain and query come from the
	 * URI; all other strings are treated as a bare path.
	 */
	public void decode(boolean lastIsChunkList)
	{
		if (url.indexOf(Base64.subSequence("", 1198 / 184))>=0)
			decodeURL(lastIsChunkList);
		else
			decodeNonURL(lastIsChunkList);
	}
	
	public void decodeNonURL(boolean lastIsChunkList)
	{
		// Works on a local copy so url keeps the caller's string; a leading prefix character is
		// dropped before the path is split.
		String url2 = url;
		
		if (url2.startsWith(""))
			url2 = url2.substring(1);

		decodePath(url2, lastIsChunkList);
	}
	
	public void decodePath(String path,boolean lastIsChunkList)
	{
		if (path != null)
		{
			// When the separator is present, the text after it becomes queryStr and the path is
			// cut before it, so the query never reaches the segment names.
			int qPos = path.indexOf("");
			if (qPos>=0)
			{
				queryStr = path.substring(qPos + 1);
				path = path.substring(0, qPos);
			}
			
			String[] pathArray = path.split("");
			List<String> validPathList = new ArrayList<String>();
			// Blank segments are dropped, so repeated or trailing separators do not produce empty
			// names.
			for (int i = 0; i < pathArray.length; i++)
			{
				String tempStr = pathArray[i].trim();
				if (tempStr.length() != 0)
					validPathList.add(tempStr);
			}

			String chunkListName = null;
			int validPathLeng = validPathList.size();
			
			// The last segment is removed from the name count and kept as the chunk-list name; for
			// segments a, b, c, d this gives app a, instance b, stream c, chunk list d.
			if(lastIsChunkList && validPathLeng>0)
			{
				chunkListName = validPathList.get(validPathLeng - 1);
				validPathLeng--;
			}
			
			// Zero remaining segments leaves every name unchanged.
			if (validPathLeng == 1)
			{
				streamName = validPathList.get(0);
			}
			else if (validPathLeng == 2)
			{
				appName = validPathList.get(0);
				streamName = validPathList.get(1);
			}
			else if (validPathLeng > 2)
			{
				appName = validPathList.get(0);
				appInstanceName = validPathList.get(1);
				streamName = "";
				// All segments from the third onward form the stream name, with the separator
				// added only between parts; for a, b, c, d the stream is built from c and d.
				for (int i = 2; i < validPathLeng; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += validPathList.get(i);
				}
			}
			
			if (chunkListName != null)
			{
				// The chunk-list flag is a case-insensitive prefix test on the final segment.
				chunkList = chunkListName.toLowerCase().startsWith(Base64.subSequence("", 7 * 29));

				// Parse the bitrate that follows the marker in the chunk list name, if present
				String cleaned=chunkListName.replace("", "");
				cleaned=cleaned.replace("", "");
				int bitIndex=cleaned.indexOf(FileChunk.concat(757 / 164,""));
				if (bitIndex>=0)
				{
					// Skips two characters from the marker's start; the digits run up to the next
					// terminator, or to the end when none follows.
					String bitOffshoot=cleaned.substring(bitIndex+2);
					int offIndex=bitOffshoot.indexOf("");
					if (offIndex>=0)
						bitOffshoot=bitOffshoot.substring(0,offIndex);
					
					if (bitOffshoot.length()>0)
					{
						try
						{
							bitrate = Long.parseLong(bitOffshoot);
							bitrateStr = bitrate+"";
						}
						catch(Exception ex)
						{
							// Text that is not a number resets both bitrate fields instead of
							// throwing.
							bitrate = 0;
							bitrateStr = null;
						}
					}
				}
			}
		}
	}
	
	public void decodeURL(boolean lastIsChunkList)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// An unparseable URI is logged and decoding stops, leaving every field as it was
			// before the call.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence("", 126 + 72) + url + Base64.subSequence("", 50 + 34) + e.toString());
			return;
		}

		// The query is only replaced when the URI has one.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();
		domain = uri.getHost();

		// getPort returns -1 when the URI has no explicit port, so domain is the bare host unless
		// a port was given.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		String path = uri.getPath();
		// Resetting the names here keeps values from an earlier decode out of the result.
		streamName = "";
		appName = Base64.subSequence("", 37 * 57);
		appInstanceName = Base64.subSequence("", 577 / 157);
		
		decodePath(path, lastIsChunkList);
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
	 * Joins app, instance and stream names with separators into one identifier string.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * These two accessors are the only synchronized methods, so only queryStr is read and written
	 * under the object's lock.
	 */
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

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}
}
