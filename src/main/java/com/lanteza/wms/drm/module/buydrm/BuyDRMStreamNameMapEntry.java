/*
 * Plain bean linking a stream name to a media id, a key id and the BuyDRMStreamNameMapMatch that
 * produced it; it has no logic, and every field starts out null.
 */
package com.lanteza.wms.drm.module.buydrm;

public class BuyDRMStreamNameMapEntry
{
	private BuyDRMStreamNameMapMatch match = null;
	private String streamName = null;
	private String mediaId = null;
	private String keyId = null;
	
	public BuyDRMStreamNameMapMatch getMatch()
	{
		return match;
	}

	public void setMatch(BuyDRMStreamNameMapMatch match)
	{
		this.match = match;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
	
	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
}
