package com.lanteza.wms.rtp.model;

/**
 * What getDescribeInfo reports: the SDP text, the track's timescale and channels, and an SDP type
 * id.
 */
public class RTPDescribeInfo
{
	private String sdpStr = null;
	/**
	 * -1 marks timescale and channels as unset.
	 */
	private int timescale = -1;
	private int channels = -1;
	private int sdpTypeId = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
