package com.lanteza.wms.httpstreamer.model;

/**
 * Holds a session together with a didCreate flag, both set by whoever fills it in.
 */
public class HTTPSessionGetResponse
{
	public boolean didCreate = false;
	public IHTTPStreamerSession httpStreamerSession = null;
}
