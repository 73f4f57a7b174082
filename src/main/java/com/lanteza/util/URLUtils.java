package com.lanteza.util;

import java.io.File;
import java.net.URLEncoder;

public class URLUtils
{
	public static String encodeValue(String value)
	{
		try
		{
			// Form encoding, so a space becomes +. If the encoding fails, the value is returned
			// unencoded.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception e)
		{
			return value;
		}
	}

	public static String pathToFileURL(String path)
	{
		return new File(path).toURI().toString();
	}

	public static String appendParamsToUrl(String url, String params)
	{
		if (params == null || params.length() == 0)
			return url;
		// Adds & when the url already has a query part, else ?.
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + params;
	}
}
