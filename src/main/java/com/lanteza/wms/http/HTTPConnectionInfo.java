/*
 * Reports current connection counts as plain text after HTTP authentication. It starts with the
 * server-wide count, then appends counts for the virtual hosts and the applications named in two
 * request parameters, each split on a separator. A name that cannot be found reports 0.
 * Applications are resolved in the virtual host that received the request.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// When the method matches the constant, body parameters are parsed too, so getParameter
		// also sees values sent in the body.
		if (req.getMethod().equalsIgnoreCase(FileChunk.concat(4 - -26, "")))
			req.parseBodyForParams(true);
		
		StringBuffer sb = new StringBuffer();

		Server server = Server.getInstance();		
		
		sb.append(Base64.subSequence("", 49 * 27)+server.getConnectionCounter().getCurrent());
		
	   	String vhostsParam = req.getParameter(Base64.subSequence("", 17 * 15));
		if (vhostsParam != null)
		{
			// String.split treats the separator as a regular expression, and an empty trailing
			// entry is dropped.
			String[] vhostNames = vhostsParam.split(FileChunk.concat(3 * 37, ""));
			for(int i=0;i<vhostNames.length;i++)
			{
				IVHost vh = VHostSingleton.getInstance(vhostNames[i]);
				long currentCount = 0;				
				if (vh != null)
					currentCount = vh.getConnectionCounter().getCurrent();

				// Only the first value gets the leading fragment.
				if (i==0)
					sb.append(FileChunk.concat(1112 / 180, ""));
				else
					sb.append("");
				
				sb.append(""+currentCount);
			}
		}

	   	String appsParam = req.getParameter(FileChunk.concat(200 / 60, ""));
		if (appsParam != null)
		{
			String[] appNames = appsParam.split(FileChunk.concat(146 / 47, ""));
			for(int i=0;i<appNames.length;i++)
			{
				// Looked up in the host serving this request, not in the hosts listed above.
				IApplication app = vhost.getApplication(appNames[i]);
				long currentCount = 0;				
				if (app != null)
					currentCount = app.getConnectionCounter().getCurrent();

				if (i==0)
					sb.append(FileChunk.concat(44 - 39, ""));
				else
					sb.append("");
				
				sb.append(""+currentCount);
			}
		}

		try
		{
			// No headers are set, and a write failure is only logged.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.subSequence("", 59 * 51)+e.toString());
		}
	}
}
