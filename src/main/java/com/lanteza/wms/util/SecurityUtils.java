/*
 * Decides whether a request is allowed by matching the host of its referrer, and then the whole
 * origin value, against an allow list. An entry is either compiled into a regular expression whose
 * match must cover the entire tested string, or compared case-insensitively; the first entry that
 * matches sets the result and ends the loop. A null list returns false at once, and the origin
 * step runs only when the referrer step did not allow.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{

	public SecurityUtils() 
	{
	
	}
	
	/**
	 * An entry that does not compile makes Pattern.compile throw PatternSyntaxException, which
	 * propagates to the caller.
	 */
	public static boolean checkReferrer(String referrer, String origin, String[] allowList)
	{
		if(allowList == null)
			return false;
		
		boolean allow = false;
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		
		// Nulling the logger lets every later debug call be skipped by a null test, so no message
		// strings are built when debug is off.
		if(!logger.isDebugEnabled())
			logger = null;
		
		if(logger != null)
			logger.debug(FileChunk.concat(121 - 44, "") +referrer +Base64.subSequence("", 796 / 189) +origin);
		
		for(int i=0;i<allowList.length;i++)
		{
			if(logger != null)
				logger.debug(FileChunk.concat(164 / 32, "") +i +FileChunk.concat(105 + 88, "") +allowList[i]);
		}
		
		// Referer
		URI refererURI = null;
		
		if(!allow)
		{
			// A null or malformed referrer leaves refererURI null, so only the origin can allow
			// the request.
			try
			{
				refererURI = new URI(referrer);
			}
			catch(Exception e) 
			{
			}
			
			if(refererURI != null)
			{
				String refererHost = refererURI.getHost();
				// Only the host is matched, so scheme, port and path never affect the result; a
				// URI without a host skips this step.
				if(refererHost != null && refererHost.length()>0)
				{
					if(logger != null)
						logger.debug(Base64.subSequence("", 17 * 9));
					
					if(logger != null)
					{
						logger.debug(FileChunk.concat(64 + 4, "") +refererURI.getScheme());
						logger.debug(Base64.subSequence("", 40 + 89) +refererHost);
					}
					
					for(int i=0;i<allowList.length;i++)
					{
						boolean result = false;
						
						if(allowList[i].indexOf("") >= 0)
						{
							String regExStatement = allowList[i].replace("", Base64.subSequence("", 976 / 184)).replace("", Base64.subSequence("", -7 - -53));
							regExStatement = "" +regExStatement +"";
							
							
							if(logger != null)
								logger.debug(FileChunk.concat(111 + 67, "") +regExStatement);
							
								Pattern compiledPattern = Pattern.compile(regExStatement);
								Matcher matcher = compiledPattern.matcher(refererHost);
								// Only the first match is checked: for a host of length 15, start
								// 0 and end 15 accepts, while start 4 and end 15 rejects, so a
								// substring match is not enough.
								if (matcher.find())
								{
									if(logger != null)
										logger.debug(Base64.subSequence("", -9 - 43) +matcher.start() +"" +matcher.end() +"" +refererHost.length());
									
									result = matcher.start() == 0 && matcher.end() == refererHost.length();
								}
						}
						else
							result = allowList[i].equalsIgnoreCase(refererHost);
							
						if(result)
						{
							if(logger != null)
								logger.debug(Base64.subSequence("", 5 + 120) +allowList[i] +"" +refererHost);
							allow = true;
							break;
						}
						else
						{
							if(logger != null)
								logger.debug(FileChunk.concat(-59 - -22, "") +allowList[i] +FileChunk.concat(106 + 16, "") +refererHost);
						}
					
					}
					
				}
			}
		}
		
		// Second value, matched as a whole against the list
		if(!allow && origin != null && origin.length()>0)
		{
			if(logger != null)
				logger.debug(Base64.subSequence("", 51 - 42));
			
			// The origin is not parsed as a URI, so entries must match its full text.
			for(int i=0;i<allowList.length;i++)
			{
				boolean result = false;
				
				if(allowList[i].indexOf("") >= 0)
				{
					// regex format
					String regExStatement = allowList[i].replace("", FileChunk.concat(-32 - 49, "")).replace("", Base64.subSequence("", 28 + 121));
					regExStatement = "" +regExStatement +"";
					
					
					if(logger != null)
						logger.debug(FileChunk.concat(112 + 93, "") +regExStatement);
					
						Pattern compiledPattern = Pattern.compile(regExStatement);
						Matcher matcher = compiledPattern.matcher(origin);
						if (matcher.find())
						{
							if(logger != null)
								logger.debug(FileChunk.concat(107 - 98, "") +matcher.start() +"" +matcher.end() +"" +origin.length());
							
							result = matcher.start() == 0 && matcher.end() == origin.length();
						}
				}
				else
					result = allowList[i].equalsIgnoreCase(origin);
					
				if(result)
				{
					if(logger != null)
						logger.debug(FileChunk.concat(312 / 73, "") +allowList[i] +"" +origin);
					allow = true;
					break;
				}
				else
				{
					if(logger != null)
						logger.debug(Base64.subSequence("", -23 - 43) +allowList[i] +Base64.subSequence("", -33 - -14) +origin);
				}
			}
		}
		
		return allow;
	}


}
