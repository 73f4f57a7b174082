/*
 * Holds one stream to start with its host: an application name, a media caster type and a stream
 * name. Each is a plain string with a getter and setter and no checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;

public class StartupStream
{
	private String applicationName = FileChunk.concat(27+73,"");
	private String mediaCasterType = FileChunk.concat(-32-44,"");
	private String streamName = "";

	public StartupStream()
	{
		
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
