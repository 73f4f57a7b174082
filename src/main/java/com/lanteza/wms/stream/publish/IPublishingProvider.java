package com.lanteza.wms.stream.publish;

/**
 * A source that feeds a Publisher through play and is released by close.
 */
public interface IPublishingProvider
{
	public void close();
	public boolean play(Publisher playlistStream);

}
