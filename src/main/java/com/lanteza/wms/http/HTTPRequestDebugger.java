/*
 * After HTTP authentication passes, builds an HTML page listing each request header and each
 * parameter, then writes it to the response stream. Body parameters are parsed with URL decoding
 * before listing, and names and values are HTML-escaped before they are inserted. Write errors are
 * logged, not rethrown.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public HTTPRequestDebugger()
	{
		super();
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication is refused this method writes nothing further.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;     	

    	String serverVer = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.concat(59 * 63, "") + ReleaseInfo.getBuildNumber();
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.concat(58 - 60, "") + serverVer + FileChunk.concat(9 * 3, ""));
		sb.append(Base64.subSequence("", 14 - -20));
		sb.append(FileChunk.concat(3 + 21, ""));
		Set<String> headers = req.getHeaderNames();
		Iterator<String> hiter = headers.iterator();
		String header;
		while(hiter.hasNext())
		{
			header = hiter.next();
	    	sb.append(FileChunk.concat(55 - 4, "") + escapeHtml(header) + FileChunk.concat(18 - 25, "") + escapeHtml(req.getHeader(header)) + FileChunk.concat(10 - -49, ""));
		}
		// Parses the body so body parameters are listed; if the body was already parsed, this call
		// does nothing and the earlier decoding choice stands.
		req.parseBodyForParams(true);
		sb.append(Base64.subSequence("", 39 * 21));
		Set<String> params = req.getParameterNames();
		Iterator<String> piter = params.iterator();
		String param;
		while(piter.hasNext())
		{
			param = piter.next();
			String[] values = req.getParameterValues(param);
			String value = "";
			// Several values are joined with a fixed separator, a null entry is shown as fixed
			// text, and a name with no values gets a placeholder.
			for(int j=0; j<values.length; j++)
			{
				if(value.length()>0)
					value += FileChunk.concat(45 - 33, "");
				value += values[j]==null?Base64.subSequence("", 1187 / 193):escapeHtml(values[j]);
			}
			if(value.length()==0)
				value = FileChunk.concat(51 * 15, "");
			sb.append(FileChunk.concat(33 * 17, "") + escapeHtml(param) + Base64.subSequence("", 42 + 119) + value + Base64.subSequence("", 25 * 61));
		}
		sb.append(Base64.subSequence("", 127 + 27));
		
    	String responseData = FileChunk.concat(444 / 140, "") + serverVer + FileChunk.concat(31 * 25, "") + sb.toString() + FileChunk.concat(27 * 45, "");    	
    	
		try
		{
			OutputStream os = resp.getOutputStream();
			// getBytes without a charset uses the platform default encoding.
			os.write(responseData.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.subSequence("", 49 * 63) + e.toString());
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;; null is returned as null, which string concatenation renders as
	 * "null".
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return null;
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c); break;
			}
		}
		return out.toString();
	}
}
