/*
 * Answers an authenticated request with a short text that contains the product name, release
 * version and build number, and logs any failure to write it.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;

// HTTP provider that returns the server version and build number
public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String server = MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.subSequence("", -27 - 39)+ReleaseInfo.getBuildNumber();
		// The same server string is placed twice between fixed fragments.
		String responseStr=Base64.subSequence("", 87 - 30)+server+FileChunk.concat(984 / 167, "")+server+FileChunk.concat(65 - 48, "");
			
		try
		{
			OutputStream out = resp.getOutputStream();
			// Encoded with the platform default charset; a write failure is only logged.
			byte[] sendBytes = responseStr.getBytes();
			out.write(sendBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.subSequence("", -51 - 13)+e.toString());
		}
		
	}

}
