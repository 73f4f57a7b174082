package com.lanteza.wms.transcoder.model;

/**
 * A log line handed up by the native transcoder: level 1 debug to 5 fatal.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = 0;
	public String statement = "";
}
