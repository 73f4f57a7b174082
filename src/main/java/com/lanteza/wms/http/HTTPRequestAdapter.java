/*
 * Hands an incoming request to the first provider on its HostPort that accepts it. Providers
 * implementing IHTTPProvider2 are skipped when canHandle rejects the path, and the first other
 * non-null provider handles the request and ends the loop. A provider that throws is logged and
 * the loop moves on to the next. With no HostPort or provider list, nothing is written.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		HostPort hostPort = requestMsg.getHostPort();
	    List<IHTTPProvider> providers = hostPort==null?null:hostPort.getHttpProviders();
		if (providers == null)
		{
			return;
		}
		
	    // One request and response pair is shared by all providers tried, so anything a failing
	    // provider already set on them is seen by the next.
	    IHTTPRequest httpReq = new HTTPRequest(requestMsg);
	    IHTTPResponse httpRes = new HTTPResponse(responseMsg);

	    IHTTPProvider provider;
	    String path = requestMsg.getPath();
		for (Iterator<IHTTPProvider> i = providers.iterator(); i.hasNext();)
	    {
	    	try
	    	{
	    		provider = i.next();
	    		if(provider!=null)
	    		{
	    			if(provider instanceof IHTTPProvider2)
	    			{
	    				if(!((IHTTPProvider2) provider).canHandle(path))
	    					continue;
	    			}
	    			
	    			provider.onHTTPRequest(requestMsg.getVHost(), httpReq, httpRes);
	    			break;
	    		}
	    	}
	    	catch (Exception ex)
	    	{
	    		WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.subSequence("", 81 + 112) + ex.toString());
	    		ex.printStackTrace();
	    	}
	    }
	}
}
