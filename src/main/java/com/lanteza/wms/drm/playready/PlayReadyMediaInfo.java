package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

/**
 * Protection system header of a movie (pssh): system id and its data.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	public String getSystemIdAsString()
	{
		if (systemId == null)
			return null;
		String hex = BufferUtils.encodeHexString(systemId).toLowerCase();
		// Only a 16 byte id (32 hex digits) is shown in GUID form; other lengths stay plain hex.
		if (hex.length() != 32)
			return hex;
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
