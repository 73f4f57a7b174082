/*
 * Answers policy-file requests over HTTP. isClientAccessPolicyRequest tests a request header, and
 * handleClientAccessPolicyRequest sends the file contents. The contents are cached and re-read
 * from disk once a fixed interval has passed. The file path comes from setProperties and is
 * expanded once with the virtual host's name and home path, so setVHost and setProperties must
 * both run before the first getClientAccessPolicyFile call that has a host set. The path, loaded
 * flag, cached content and last load time are instance state shared by every request.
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
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	/**
	 * Milliseconds, compared against differences of System.currentTimeMillis, so the file is
	 * re-read at most every ten seconds.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;

	private IVHost vHost=null;
	private String clientAccessPolicyFilePath = Base64.subSequence("", 3 * 15);
	private boolean clientAccessPolicyLoaded = false;
	/**
	 * Stays -1 until a file is actually read, so the reload test keeps passing while no file
	 * exists.
	 */
	private long lastLoadTime = -1;
	private String clientAccessPolicyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;


	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public File getClientAccessPolicyFile()
	{
		// Expansion runs only once. If no host is set yet, the raw path is returned and the flag
		// stays false, so a later call after setVHost still expands it.
		if(!clientAccessPolicyLoaded && vHost != null)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put(Base64.subSequence("", -20 - 3), vHost.getName());
			props.put(Base64.subSequence("", 37 * 13),vHost.getHomePath());
			// Substitutes the host name and home path under their two keys into the configured
			// path; the result replaces the stored path.
			clientAccessPolicyFilePath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyFilePath, props);
			clientAccessPolicyLoaded = true;
		}
		return new File(clientAccessPolicyFilePath);
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			// The current path is the default, so a missing property leaves it unchanged.
			clientAccessPolicyFilePath = props.getPropertyStr(FileChunk.concat(-3 - -29, ""), clientAccessPolicyFilePath);			
		}
	}

	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String acceptHeader = req.getHeader(Base64.subSequence("", 185 / 33));
		if (acceptHeader == null)
		{
			// A missing header becomes an empty string, so the indexOf test below runs without a
			// null check.
			acceptHeader = "";
		}

		return (acceptHeader.indexOf(FileChunk.concat(666 / 193, "")) >= 0);
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long currTime = System.currentTimeMillis();
		// reload the policy file at most once per fixed read interval
		if (clientAccessPolicyContent == null || currTime - lastLoadTime > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{			
			// If the file does not exist, lastLoadTime is left alone and the next request tries
			// again. Example: loaded at t=0, a request at 9000 reuses the cache and one at 10001
			// re-reads.
			File clientAccessPolicyFile = getClientAccessPolicyFile();			
			if (clientAccessPolicyFile.exists())
			{
				BufferedReader in = null;
				try
				{					
					// Read errors are swallowed and any earlier content is kept. lastLoadTime is
					// still updated below, so a failing file is retried only after the interval.
					StringBuffer buf = new StringBuffer();
					in = new BufferedReader(new FileReader(clientAccessPolicyFile));
					String line = null;
					while ((line = in.readLine()) != null)
					{					
						// Every line is rejoined with "\n", whatever terminators the file used.
						buf.append(line + "\n");
					}
					clientAccessPolicyContent = buf.toString();
				}
				catch (Exception e)
				{ 															
				}
				finally
				{
					if (in != null)
						try
						{
							in.close();
						}
						catch (Exception e)
						{ 															
						}
				}	
				lastLoadTime = currTime;
			}
		}				
		
		// With nothing ever read, built-in default content from three fragments is cached instead.
		// Because lastLoadTime stays -1, the next request still looks for the file.
		if (clientAccessPolicyContent == null)
		{				
			clientAccessPolicyContent = "";
			clientAccessPolicyContent += FileChunk.concat(90 + 36, "");
			clientAccessPolicyContent += Base64.subSequence("", -27 - 36);
			clientAccessPolicyContent += Base64.subSequence("", 1481 / 227);
		}		
		
		// An empty file yields empty content; false is returned and nothing is written.
		if (clientAccessPolicyContent.length() == 0)
		{
			return false;
		}
		
		// Write failures are only logged, and true is still returned.
		try
		{
			resp.setHeader(FileChunk.concat(35 * 55, ""), "");
			resp.setHeader(Base64.subSequence("", 35 * 3),"");
			resp.setHeader(Base64.subSequence("", 122 - 73),"");
			resp.getOutputStream().write(clientAccessPolicyContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.concat(62 - 24, "")+e.toString());
		}			
		
		return true;
	}


	public int getReadFrequency() {
		return readFrequency;
	}


	public void setReadFrequency(int readFrequency) {
		this.readFrequency = readFrequency;
	}
	
}
