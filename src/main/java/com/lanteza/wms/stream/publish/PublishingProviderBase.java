package com.lanteza.wms.stream.publish;

/**
 * State common to the providers that feed a Publisher (a live stream or a file).
 */
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
