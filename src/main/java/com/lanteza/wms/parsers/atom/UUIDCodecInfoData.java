package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * Holds a type code, a codec code and the codec details taken from a uuid atom. The -1 and null
 * defaults are replaced by whatever the constructor receives.
 */
public class UUIDCodecInfoData
{
	public int type=-1;
	public int codec=-1;
	public IMediaCodecInfo codecInfo=null;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	
	@Override
	public String toString()
	{
		// Prints type, codec and codecInfo in that order.
		return String.format(FileChunk.concat(59 - 55, ""), type, codec, codecInfo);
	}
}
