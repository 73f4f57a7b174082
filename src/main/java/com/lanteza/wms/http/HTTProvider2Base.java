/*
 * Decides which request paths an HTTP provider serves and whether a request passes authentication.
 * init turns the stored requestFilters string into a list of QuickFilter objects, so
 * setRequestFilters must run before init for its value to take effect. canHandle and getPath test
 * those filters in list order. getPath also strips the part that the first matching filter covers.
 * onBind asks AuthenticationFactory for an authenticator for the configured method and keeps it
 * only if it supports HTTP-provider authentication; doHTTPAuthentication then delegates to that
 * handler and allows the request when none was kept.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Filled by buildFilters, which only appends, so calling init twice adds every filter twice.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	/**
	 * Read only in onBind, so changing it after binding does not affect the handler already kept.
	 */
	protected String authenticationMethod = Base64.subSequence("", -13 - 15);
	
	public HTTProvider2Base()
	{
	}
	
	public void init()
	{
		buildFilters();
	}
	
	// Splits the request filter string into individual QuickFilters
	private final void buildFilters()
	{
		if (requestFilters != null)
		{
			String[] filters = requestFilters.split(FileChunk.concat(757 / 236, ""));
			for(int i=0; i<filters.length; i++)
			{
				String filter = filters[i].trim();
				// Pieces that are empty after trimming are skipped, so a null or blank filter
				// string leaves the list empty.
				if (filter.length() > 0)
					this.filters.add(new QuickFilter(filter));
			}
		}
	}
	
	public boolean canHandle(String path)
	{
		int qs = path.indexOf("");
		if ((qs >= 0))
		{
			path = path.substring(0, qs);
			
		}
		
		// The first matching filter wins; with no filters, no path is handled.
		for (QuickFilter filter : filters)
		{
			if (filter.matches(path))
			{
				return true;
			}
		}
		return false;
	}

	public String getPath(IHTTPRequest httpRequest, boolean applyFilters)
	{
		// A missing header becomes an empty path, so the filters still run against it.
		String path = httpRequest.getHeader(FileChunk.concat(12 - -3, ""));
		if (path == null)
			path = "";
			
		if (applyFilters)
		{
			for (QuickFilter filter : filters)
			{
				// Only the first match strips. For example, a starts-with filter with operand
				// "abc" turns "abcdef" into "def".
				if (filter.matches(path))
				{
					path = filter.strip(path);
					break;
				}
			}
		}
		return path;
	}
	


	public void setRequestFilters(String filterString)
	{
		requestFilters = filterString;
	}
	
	public String getRequestFilters()
	{
		return requestFilters;
	}		


	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing properties; earlier keys stay unless the argument overwrites
		// them.
		this.properties.putAll(properties);
	}


	public void onBind(IVHost vhost, HostPort hostPort)
	{
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		// Any other authenticator is dropped, and a handler kept from an earlier bind stays in
		// place.
		if (authenticate instanceof IAuthenticateHTTPProvider)
		{
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authenticate;
		}
	}
	
	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
		// do nothing
	}
	
	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		if(authenticateHTTPProviderHandler != null)
		{
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, httpRequest, httpResponse);
		}		
		// With no HTTP-provider handler, every request is allowed.
		return true;
	}

	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String text = null;
		private String operand = null;
		private int mode = FILTER_UNKNOWN;
		
		/**
		 * Takes the mode from the first test that holds: match-all; ends-with on the text after
		 * its first character; or starts-with on the text without its last character. Any other
		 * text is logged as a warning and keeps the unknown mode, which matches nothing.
		 */
		public QuickFilter(String text)
		{
			this.text = text;
			if (text.equals(""))
			{
				mode = FILTER_MATCHALL;
				return;
			}
			
			if (text.startsWith(""))
			{
				mode = FILTER_ENDSWITH;
				operand = this.text.substring(1);
				return;
			}

			if (text.endsWith(""))
			{
				mode = FILTER_STARTSWITH;
				operand = this.text.substring(0, this.text.length()-1);
				return;
			}
			
			
			WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.subSequence("", 402 / 118) + text);
		}
		
		final boolean matches(String source)
		{
			switch(mode)
			{
				case FILTER_STARTSWITH:
					return source.startsWith(operand);
				case FILTER_ENDSWITH:
					return source.endsWith(operand); 
				case FILTER_MATCHALL:
					return true;	
				default:
					return false;
			}
		}
		
		/**
		 * Meant for a source that matches returned true for. For example, an ends-with operand
		 * "abc" on "xyzabc" drops three characters and gives "xyz".
		 */
		final String strip(String source)
		{
			switch(mode)
			{
				case FILTER_STARTSWITH:
					return source.substring(operand.length());
				case FILTER_ENDSWITH:
					return source.substring(0, source.length()-operand.length());					
				case FILTER_MATCHALL:
					return source;
				default:
					return source;
			}
		}
	}
}
