/*
 * Base part shared by the audio and video codec info classes: a content type, a codec id, optional
 * codec configuration bytes, and the version byte that leads every serialized form. Subclasses
 * call these methods first and continue from the returned position.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;	// format version read by deserialize(...), checked by derived classes for optional fields
	/**
	 * Stays -1 until a subclass constructor, setter, deepCopy or deserialize sets it.
	 */
	protected int type = -1;
	protected int codecId = -1;
	protected byte [] codecConfig = null;

	
	/**
	 * Gives this object its own copy of the config array, so later changes to either array do not
	 * affect the other; version is not copied.
	 */
	public void deepCopy(MediaCodecInfoBase codecInfoBase)
	{
		this.type = codecInfoBase.type;
		this.codecId = codecInfoBase.codecId;
		
		this.codecConfig = null;
		if (codecInfoBase.codecConfig != null)
		{
			this.codecConfig = new byte[codecInfoBase.codecConfig.length];
			System.arraycopy(codecInfoBase.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}
	
	
	/**
	 * Arrays.equals counts two null configs as equal and a null config against an empty array as
	 * unequal.
	 */
	public boolean equals(MediaCodecInfoBase info)
	{
		if (info == null)
			return false;
				
		return (this.type == info.type &&
		    	this.codecId == info.codecId && 
		    	Arrays.equals(this.codecConfig, info.codecConfig )
		    	);
	}

	public int hashCode() 
	{
        final int prime = 31;
        int result = 17;
        
        result = prime * result + type;
        result = prime * result + codecId;
       	result = prime * result + Arrays.hashCode(codecConfig);
        
        return result; 
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return this.type;
	}

	public boolean isAudio()
	{
		return (this.type == IVHost.CONTENTTYPE_AUDIO);
	}

	public boolean isVideo()
	{
		return (this.type == IVHost.CONTENTTYPE_VIDEO);
	}
	
	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	
	/**
	 * Returns the stored array itself; setCodecConfig likewise keeps the caller's array rather
	 * than copying it.
	 */
	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
	
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	/**
	 * For a 5-byte config this is 1 + 8 + 3 + 5 = 17 bytes; a null config counts as length 0.
	 */
	public int getSerializeSize()
	{
		int len = 4 * 2;	// type, codecId
		len += 3;			// codecConfigLen
		
		if (codecConfig != null)
			len += codecConfig.length;
		
		return 1 + len;	// leading version byte
	}
	
	public int serialize(byte[] buffer, int start)
	{
		// The version written is 2, which MediaCodecInfoVideo.deserialize requires (version > 1)
		// before it reads a frame rate.
		int pos = start;
		// Version should always be the first byte
	    buffer[pos++] = (byte)2;
		
	    BufferUtils.intToByteArray(type, buffer, pos, 4); pos += 4;
	    BufferUtils.intToByteArray(codecId, buffer, pos, 4); pos += 4;
	    
	    if (codecConfig != null)
	    {
	    	BufferUtils.intToByteArray(codecConfig.length, buffer, pos, 3); pos += 3;
			System.arraycopy(codecConfig, 0, buffer, pos, codecConfig.length);
			pos += codecConfig.length;
	    }
	    else
	    {
	    	// A null config is written as length 0, so it reads back without allocating an array.
	    	BufferUtils.intToByteArray(0, buffer, pos, 3); pos += 3;
	    }
	    
		return pos;
	}

	public int deserialize(byte[] buffer, int start, int length)
	{
		int pos = start;
		int codecConfigLen = 0;
		
		// Read as a signed byte value.
		version = buffer[pos++]; // saved so derived classes can tell which fields are present
		
	    type = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4;
	    codecId = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4;
	    codecConfigLen = BufferUtils.byteArrayToInt(buffer, pos, 3); pos += 3;
	    // With a zero length the existing codecConfig is left as it was, so a reused object keeps
	    // its earlier array.
	    if (codecConfigLen > 0)
	    {
		    codecConfig = new byte[codecConfigLen];
		    System.arraycopy(buffer, pos, codecConfig, 0, codecConfigLen);
		    pos += codecConfigLen;
	    }
		
		return pos;
	}

	public String toCodecsStr()
	{
		return Base64.subSequence(" 8<66-5", 17 * 37);
	}

	
}
