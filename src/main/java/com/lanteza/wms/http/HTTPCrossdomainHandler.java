/*
 * Serves a policy document, whose text comes from a file and is cached, to requests whose header
 * value contains a marker. The path starts from a field default or from a property applied in
 * setProperties, and getCrossdomainFile expands variables in it once, using the vhost given to
 * setVHost. Both setters must therefore run before the first request. handleCrossdomainRequest
 * re-reads the file when the cache is empty or stale, falls back to built-in text when nothing was
 * read, and writes the result to the response.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Refresh interval in milliseconds: 1000 * 10 = 10000, so cached text is re-read at most once
	 * every ten seconds.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 1000 * 10;
	
	private IVHost vhost = null;
	private String crossdomainPath = Base64.subSequence("", -6 - 15);
	private boolean pathResolved = false;
	/**
	 * -1 means no read has happened yet, so the first staleness check always passes; the value is
	 * updated only when the file exists.
	 */
	private long lastReadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;

	public HTTPCrossdomainHandler()
	{
		super();
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public File getCrossdomainFile()
	{
		// After pathResolved is set, the path is never expanded again, so a later setProperties
		// call replaces crossdomainPath but leaves its variables unexpanded.
		if (!pathResolved && vhost != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(FileChunk.concat(114 + 28, ""), vhost.getName());
			envMap.put(Base64.subSequence("", 1034 / 149), vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, envMap);
			pathResolved = true;
		}

		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			crossdomainPath = properties.getPropertyStr(Base64.subSequence("", -60 - 52), crossdomainPath);
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header is replaced by an empty string, so indexOf is never called on null.
		String userAgent = req.getHeader(FileChunk.concat(1033 / 243, ""));
		if (userAgent == null)
			userAgent = ""; //$NON-NLS-1$
		return userAgent.indexOf(Base64.subSequence("", 541 / 132)) >= 0;
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long now = System.currentTimeMillis();
		// Example: with text cached at time 5000, a request at 14000 reuses it (9000 ms elapsed),
		// while one at 15001 re-reads the file; if the file is missing, the earlier cached text is
		// kept.
		if (crossdomainContent == null || (now - lastReadTime) > CROSSDOMAIN_READ_FREQUENCY)
		{
			File file = getCrossdomainFile();
			if (file.exists())
			{
				BufferedReader reader = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					reader = new BufferedReader(new FileReader(file));
					String line = null;
					while ((line = reader.readLine()) != null)
						sb.append(line + "\n");
					crossdomainContent = sb.toString();
				}
				catch(Exception e)
				{
				}
				finally
				{
					if (reader != null)
					{
						try
						{
							reader.close();
						}
						catch(Exception e)
						{
						}
					}
				}
				
				// Read errors are swallowed above, so the timestamp still advances and a failed
				// read is retried only after the interval, keeping the earlier content or null.
				lastReadTime = now;
			}
		}
		
		if (crossdomainContent == null)
		{
			// No file content available: fall back to the built-in default policy
			crossdomainContent = ""; 
			crossdomainContent += FileChunk.concat(39 - -1, "");
			crossdomainContent += Base64.subSequence("", 104 + 9);
			crossdomainContent += Base64.subSequence("", 5 * 29);
			crossdomainContent += Base64.subSequence("", 15 - -60);
		}
		
		// An empty file yields empty content, and the method reports false without writing headers
		// or a body.
		if (crossdomainContent.length() == 0)
			return false;
			
		try
		{
			resp.setHeader(Base64.subSequence("", 29 * 15), "");
			resp.setHeader(Base64.subSequence("", 9 * 39), "");
			resp.setHeader(FileChunk.concat(472 / 80, ""), ""); //$NON-NLS-1$
			OutputStream out = resp.getOutputStream();
			out.write(crossdomainContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).
				error(Base64.subSequence("", 11 * 39) + e.toString());
		}
		
		// True is returned even when writing fails; the failure is only logged.
		return true;		
	}
	
	public int getReadFrequency()
	{
		return readFrequency;
	}
	
	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}

}
