package com.lanteza.util;

public class MediaUtils
{
	// the codec types are the FLV codec ids
	public static String audioCodecTypeToString(int codecType)
	{
		return FLVUtils.audioCodecToString(codecType);
	}

	/**
	 * Passes the id straight to FLVUtils, so it takes an FLV video codec id.
	 */
	public static String videoCodecTypeToString(int codecType)
	{
		return FLVUtils.videoCodecToString(codecType);
	}
}
