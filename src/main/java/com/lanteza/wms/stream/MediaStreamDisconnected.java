package com.lanteza.wms.stream;

/**
 * A stream with no client and no publisher: it carries a name and properties so a media reader can be opened
 * outside of playback (durations, index files, media lists).
 */
public class MediaStreamDisconnected extends MediaStream
{
	/**
	 * Publishing and trimming do nothing, as there is no client or publisher.
	 */
	public void publish()
	{
	}

	public void trim()
	{
	}
}
