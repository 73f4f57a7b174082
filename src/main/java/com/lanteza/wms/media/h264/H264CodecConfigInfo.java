package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * Values of an H.264 decoder configuration record and its first sequence parameter set.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	/**
	 * The byte count of each NAL unit length prefix. It stays 4 unless a record says otherwise.
	 */
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * With the default 1:1, the display width equals the decoded width.
	 */
	public int sarWidth = 1;
	public int sarHeight = 1;
	/**
	 * Stays 0.0 when the SPS carries no timing info.
	 */
	public double frameRate = 0.0;

	@Override
	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frame:" + width + "x" + height + " display:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}

	public int getCodec()
	{
		return 7;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
}
