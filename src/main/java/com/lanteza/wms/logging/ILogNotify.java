package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

// told of each entry that a WMSLogger logs
public interface ILogNotify
{
	/**
	 * Receives the level and text of an entry, along with its stream, category and event details.
	 */
	public void onLog(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String extra);
}
