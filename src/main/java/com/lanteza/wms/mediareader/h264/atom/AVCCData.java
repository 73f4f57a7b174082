package com.lanteza.wms.mediareader.h264.atom;

/**
 * The avcC extension of an H.264 sample description: the raw configuration record and its
 * profile and level.
 */
public class AVCCData
{
	/**
	 * The setters store values as passed. Profile, compatibility and level stay 0 until set.
	 */
	byte[] avccBytes = null;
	int avcProfile = 0;
	int avcProfileCompat = 0;
	int avcLevel = 0;

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
