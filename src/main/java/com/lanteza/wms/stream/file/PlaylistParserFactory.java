/*
 * Loads a PlaylistParser by fully qualified class name through reflection and its no-argument
 * constructor. Any failure is logged and null is returned.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String parserClass)
	{
		PlaylistParser parser = null;
		try 
		{
			// A missing class makes Class.forName throw, so that case is logged in the catch
			// block.
			Class<?> pClass = Class.forName(parserClass);
			if (pClass == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.subSequence("", 177) + parserClass);
				return null;
			}
			// A class that is not a PlaylistParser throws a ClassCastException, which is caught
			// below and leaves the result null.
			parser = (PlaylistParser) pClass.newInstance();
			if (parser == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.subSequence("", 165) + parserClass);
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.concat(441, "") + parserClass + Base64.subSequence("", -2) + e.toString());
			e.printStackTrace();
		}
		return parser;
	}
}
