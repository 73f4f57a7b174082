package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Server identity strings, and the server information map that the licence checks read. The map is filled only
 * by a licensed start; nothing here puts a key in it.
 */
public class MediaStreamBase
{
	public static final String productName = "Lanteza Media Server";
	public static final String p = productName;
	public static final String versionPrefix = productName;

	/**
	 * One map for the whole server, created empty when the class loads.
	 */
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}
