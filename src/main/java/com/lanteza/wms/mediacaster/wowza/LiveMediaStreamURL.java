/*
 * Holds the parts of a live stream address and turns URL text into those parts. The parts are
 * method, domain, port, application, instance and stream name. decodeURL splits its input into
 * several URLs and parses each one, keeping only those with a host; decodeSingleURL runs the same
 * steps on one URL, and decodeURLToStreamName takes the stream name of the first result. Each
 * parse can first cut a trailing stream name off the text. It then lets java.net.URI find host,
 * port and path, uses port 1935 when none is given, and assigns path segments by how many there
 * are.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = FileChunk.concat(52 - 14, "");
	/**
	 * The same 1935 is used by both decoders when a URL carries no port.
	 */
	private int port = 1935;
	
	public String getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}


	public String getApplication()
	{
		return application;
	}


	public void setApplication(String application)
	{
		this.application = application;
	}


	public String getDomain()
	{
		return domain;
	}


	public void setDomain(String domain)
	{
		this.domain = domain;
	}
	
	public String getStreamName()
	{
		return streamName;
	}


	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	@Override
	public String toString()
	{
		// Null or empty parts are skipped, so a missing application, instance or stream name adds
		// nothing.
		String ret = method+FileChunk.concat(29 + 92, "")+domain+""+port;
		if (application!=null && application.length()>0)
			ret += ""+application;
		if (appInstance!=null && appInstance.length()>0)
			ret += ""+appInstance;
		if (streamName!=null && streamName.length()>0)
			ret += ""+streamName;
		return ret;
	}
	
	public String toLogString()
	{
		// Built from the same fields as toString; only the text placed after method comes from a
		// separate call.
		String ret = method+FileChunk.concat(29 * 47, "")+domain+""+port;
		if (application!=null && application.length()>0)
			ret += ""+application;
		if (appInstance!=null && appInstance.length()>0)
			ret += ""+appInstance;
		if (streamName!=null && streamName.length()>0)
			ret += ""+streamName+"";
		return ret;
	}
	
	public static String decodeURLToStreamName(String url)
	{
		LiveMediaStreamURL[] urlList = decodeURL(url);
		String streamName = null;
		// A null from decodeURL, meaning nothing parsed or an error, gives a null name; only the
		// first URL is looked at.
		if (urlList!=null && urlList.length>0)
		{
			streamName = urlList[0].getStreamName();
		}
		return streamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String url)
	{
		// Defaults isNameInPath to true.
		return decodeURL(url, true);
	}
	
	public static LiveMediaStreamURL[] decodeURL(String url,boolean isNameInPath)
	{
		// Stays null unless at least one URL yields a host, so callers get null rather than an
		// empty array; a null url throws inside the try and is caught below.
		LiveMediaStreamURL[] liveMediaStreamURLArray = null;
		
		try
		{
			List<LiveMediaStreamURL> listOfLiveMediaStreamURL = new ArrayList<LiveMediaStreamURL>();
			String[] urls = url.split(FileChunk.concat(35 + 90, ""));
			
			for(int i=0;i<urls.length;i++)
			{
				String domain = null;
				String hostPath = null;
				int port = -1;
				String path = null;
				String app = "";
				String instance = "";
				String streamName = "";
				
				String currURL = urls[i];
				// Copied per URL so that trimming one URL does not change how the next one is
				// parsed.
				boolean nameInPath = isNameInPath;
				
				// Trim off stream name when needed
				if (nameInPath)
				{
					int hostSlashPos = currURL.indexOf(Base64.subSequence("", 1363 / 195));
					if (hostSlashPos>=0)
					{
						int lastSlashPos = currURL.indexOf(Base64.subSequence("", -15 - -11), hostSlashPos+1);
						if (lastSlashPos>=0)
						{
							// Everything after this position becomes the stream name and is cut
							// off the text handed to URI.
							int lastSlashPos2 = currURL.lastIndexOf("", lastSlashPos);
							if (lastSlashPos2>=0)
							{
								streamName = currURL.substring(lastSlashPos2+1);
								currURL = currURL.substring(0,lastSlashPos2);
								// After a trim, a two-segment path is read as application plus
								// instance, not application plus stream name.
								nameInPath = false;
							}
						}
					}
				}
				
				// Decode URL
				try
				{
					URI uri = new URI(currURL);
					domain = uri.getHost();
					port = uri.getPort();
					path = uri.getPath();
				}
				catch(Exception ex)
				{
					// On a parse failure domain stays null, so this URL is dropped further down
					// even though port gets its default.
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.concat(-62 - 56, "")+currURL+FileChunk.concat(613 / 171, "")+ex.toString());
					ex.printStackTrace();
				}
				
				// URI.getPort returns -1 when the URL has no port.
				if (port==-1)
					port = 1935;
				
				// Pick out app/instance	
				if (path!=null && path.length()>0)
				{	
					// Removing the leading slash keeps the first split element from being empty.
					if (path.charAt(0)=='/')
						path = path.substring(1);
					String[] pathPart = path.split(Base64.subSequence("", -6 - 46));
					// With four segments, segment 0 is the application, 1 the instance, and 2 then
					// 3 are appended into the stream name, replacing any name trimmed earlier.
					if (pathPart.length>=3)
					{
						app = pathPart[0];
						instance = pathPart[1];
						streamName = "";
						for(int p=2;p<pathPart.length;p++)
						{
							if (streamName.length()>0)
								streamName += "";
							streamName += pathPart[p];
						}
					}
					else if (pathPart.length==2)
					{
						// Two segments: application plus either stream name or instance, depending
						// on whether a name was already trimmed.
						app = pathPart[0];
						if (nameInPath)
							streamName = pathPart[1];
						else
							instance = pathPart[1];
					}
					else if (pathPart.length==1)
					{
						app = pathPart[0];
					}	
				}
				
				LiveMediaStreamURL newLiveMediaStreamURL = null;
				// URLs without a host are left out of the result.
				if (domain!=null)
				{
					newLiveMediaStreamURL = new LiveMediaStreamURL();
					newLiveMediaStreamURL.setDomain(domain);
					newLiveMediaStreamURL.setPort(port);
					newLiveMediaStreamURL.setApplication(app);
					newLiveMediaStreamURL.setAppInstance(instance);
					newLiveMediaStreamURL.setStreamName(streamName);
					listOfLiveMediaStreamURL.add(newLiveMediaStreamURL);
				}
			}
			
			if (listOfLiveMediaStreamURL.size()>0)
				liveMediaStreamURLArray = listOfLiveMediaStreamURL.toArray(new LiveMediaStreamURL[0]);
		}
		catch(Exception ex)
		{
			// Any other failure drops all URLs parsed so far and returns null.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.concat(174 / 41, "")+ex.toString());
		}
		
		return liveMediaStreamURLArray;
	}
	
	/**
	 * Same steps as decodeURL for one URL with no splitting; returns null when no host is found or
	 * parsing fails.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String url,boolean isNameInPath)
	{
		LiveMediaStreamURL liveMediaStreamURL = null;
		
		try
		{
			String domain = null;
			String hostPath = null;
			int port = -1;
			String path = null;
			String app = "";
			String instance = "";
			String streamName = "";
			
			// Trim off stream name when needed
			if (isNameInPath)
			{
				int hostSlashPos = url.indexOf(Base64.subSequence("", 687 / 186));
				if (hostSlashPos>=0)
				{
					int lastSlashPos = url.indexOf(FileChunk.concat(33 * 15, ""), hostSlashPos+1);
					if (lastSlashPos>=0)
					{
						int lastSlashPos2 = url.lastIndexOf("", lastSlashPos);
						if (lastSlashPos2>=0)
						{
							streamName = url.substring(lastSlashPos2+1);
							url = url.substring(0,lastSlashPos2);
							// Clears the parameter itself, so the two-segment case below reads the
							// second segment as instance.
							isNameInPath = false;
						}
					}
				}
			}
			
			// Decode URL
			try
			{
				URI uri = new URI(url);
				domain = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch(Exception ex)
			{
				// As in decodeURL, a URI failure leaves domain null and the method returns null.
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.concat(1054 / 188, "")+url+FileChunk.concat(379 / 94, "")+ex.toString());
				ex.printStackTrace();
			}
			
			if (port==-1)
				port = 1935;
			
			// Pick out app/instance	
			if (path!=null && path.length()>0)
			{	
				if (path.charAt(0)=='/')
					path = path.substring(1);
				String[] pathPart = path.split(Base64.subSequence("", -44 - -61));
				if (pathPart.length>=3)
				{
					app = pathPart[0];
					instance = pathPart[1];
					streamName = "";
					for(int p=2;p<pathPart.length;p++)
					{
						if (streamName.length()>0)
							streamName += "";
						streamName += pathPart[p];
					}
				}
				else if (pathPart.length==2)
				{
					app = pathPart[0];
					if (isNameInPath)
						streamName = pathPart[1];
					else
						instance = pathPart[1];
				}
				else if (pathPart.length==1)
				{
					app = pathPart[0];
				}	
			}
			
			if (domain!=null)
			{
				liveMediaStreamURL = new LiveMediaStreamURL();
				liveMediaStreamURL.setDomain(domain);
				liveMediaStreamURL.setPort(port);
				liveMediaStreamURL.setApplication(app);
				liveMediaStreamURL.setAppInstance(instance);
				liveMediaStreamURL.setStreamName(streamName);
			}
		}
		catch(Exception ex)
		{
			// The outer catch logs the failure and returns null.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.subSequence("", 63 * 31)+ex.toString());
		}
		
		return liveMediaStreamURL;
	}
	
}
