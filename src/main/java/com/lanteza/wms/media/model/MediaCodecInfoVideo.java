/*
 * Holds video codec settings (coded and display dimensions, profile, level and frame rate) on top
 * of the base type, codec id and config bytes, and converts them to and from bytes. Serialization
 * writes the base part, then six 4-byte ints, then the frame rate as its 8-byte IEEE bit pattern.
 * deserialize reads them back in the same order and reads the frame rate only for format versions
 * above 1. toString and toCodecsStr render the codec for display and for codec lists.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.vhost.IVHost;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;
	
	public MediaCodecInfoVideo()
	{
		// Marks the object as video content; deserialize or deepCopy replace it with the stored
		// type.
		this.type = 9;
	}

	
    public void deepCopy(MediaCodecInfoVideo codecInfoVideo)
    {
    	super.deepCopy(codecInfoVideo);
    	
        this.videoWidth = codecInfoVideo.videoWidth;
        this.videoHeight = codecInfoVideo.videoHeight;
        this.displayWidth = codecInfoVideo.displayWidth;
        this.displayHeight = codecInfoVideo.displayHeight;
        this.videoProfile = codecInfoVideo.videoProfile;
        this.videoLevel = codecInfoVideo.videoLevel;
        this.frameRate = codecInfoVideo.frameRate;
    }
	
	
	/**
	 * Overload of equals, chosen only when the argument's static type is MediaCodecInfoVideo.
	 * frameRate is compared with ==, so a NaN frame rate never matches and 0.0 matches -0.0.
	 */
	public boolean equals(MediaCodecInfoVideo info)
	{
		 return (super.equals(info) &&
		    this.videoWidth == info.videoWidth &&
		    this.videoHeight == info.videoHeight &&
		    this.displayWidth == info.displayWidth &&
		    this.displayHeight == info.displayHeight &&
		    this.videoProfile == info.videoProfile &&
		    this.videoLevel == info.videoLevel &&
		    this.frameRate == info.frameRate
		    );
	}

	public int hashCode() 
	{
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + videoWidth;
        result = prime * result + videoHeight;
        result = prime * result + displayWidth;
        result = prime * result + displayHeight;
        result = prime * result + videoProfile;
        result = prime * result + videoLevel;
		// The double's bit pattern is folded in as its high and low 32-bit halves, so the hash
		// depends on every bit.
		long longValue = Double.doubleToLongBits(frameRate);
		result = prime * result + (int)(longValue >>> 32);
		result = prime * result + (int)(longValue & 0xFFFFFFFF);
		return result; 
	}

	
	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}
	
	public int getVideoLevel()
	{
		return videoLevel;
	}
	
	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}
	
	/**
	 * Base size plus 24 bytes of ints and 8 for the frame rate; with no codec config this is 12 +
	 * 24 + 8 = 44 bytes.
	 */
	public int getSerializeSize()
	{
		int len = super.getSerializeSize();
		len += 4 * 4 + 4*2;	// videoWidth, videoHeight, videoProfile, videoLevel, displayWidth, displayHeight
		len += 8;			// frameRate
		
		return len;
	}
	

	public int serialize(byte[] buffer, int start)
	{
		int pos = super.serialize(buffer, start);
	    BufferUtils.intToByteArray(videoWidth, buffer, pos, 4); pos += 4;
	    BufferUtils.intToByteArray(videoHeight, buffer, pos, 4); pos += 4;
	    BufferUtils.intToByteArray(displayWidth, buffer, pos, 4); pos += 4;
	    BufferUtils.intToByteArray(displayHeight, buffer, pos, 4); pos += 4;
	    BufferUtils.intToByteArray(videoProfile, buffer, pos, 4); pos += 4;
	    BufferUtils.intToByteArray(videoLevel, buffer, pos, 4); pos += 4;
	    // Stores the raw bit pattern so that deserialize rebuilds exactly the same double.
	    BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buffer, pos, 8);
	    pos += 8;
		return pos;
	}
	
	public byte[] serialize()
	{
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}
	
	public int deserialize(byte[] buffer, int start, int length)
	{
		int pos = super.deserialize(buffer, start, length);
	    videoWidth = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4;
	    videoHeight = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4;
	    displayWidth = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4;
	    displayHeight = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4;
	    videoProfile = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4;
	    videoLevel = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4; 
	    
	    // Data written with version 1 carries no frame rate, so frameRate keeps its current value
	    // (0.0 on a new object). The base serialize writes version 2, so bytes produced by this
	    // class always include it.
	    if (version > 1)
	    {
		    // check if there is still some data left to parse
		    if (pos + 8 <=  length)
		    {
			    // Reached only when pos + 8 does not exceed length; otherwise pos stays where it
			    // is and frameRate is left unchanged.
			    frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buffer, pos, 8)); 
			    pos += 8;
		    }
	    }
	    
		return pos;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	/**
	 * For H264, profile and level are shown as names from H264Utils; other codecs show the raw
	 * numbers. These are followed by the coded size, display size and frame rate.
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.concat(23 * 19, ""),
				 				FLVUtils.videoCodecToString(codecId),
				 				(codecId == IVHost.CODEC_VIDEO_H264)?H264Utils.profileIDCToString(videoProfile):videoProfile+"",
				 				(codecId == IVHost.CODEC_VIDEO_H264)?H264Utils.levelIDCToString(videoLevel):videoLevel+"",
				 				videoWidth, 
				 				videoHeight,
				 				displayWidth,
				 				displayHeight,
				 				frameRate
				 			);
	}


	/**
	 * Unlisted codec ids keep the initial string; every listed id except 7 maps to a fixed string.
	 */
	public String toCodecsStr()
	{
		String codecStr = Base64.subSequence("", 8 + 39);
		switch (getCodecId())
		{
			case 2:
				codecStr = Base64.subSequence("", 35 * 7);
				break;
			case 3:
				codecStr = Base64.subSequence("", 1016 / 200);
				break;
			case 4:
				codecStr = Base64.subSequence("", 51 * 25);
				break;
			case 5:
				codecStr = Base64.subSequence("", 41 * 23);
				break;
			case 6:
				codecStr = FileChunk.concat(25 - 28, "");
				break;
			case 7:
				// Profile and level are appended as bare decimals with nothing between them, so
				// profile 66 and level 31 add "6631". If either is 0 or negative, a fixed string
				// is used instead.
				int level = getVideoLevel();
				int profile = getVideoProfile();
				if (level > 0 && profile > 0)
					codecStr = FileChunk.concat(-32 - -60, "") + profile + "" + level;
				else
					codecStr = FileChunk.concat(24 - -45, "");
				break;
			case 8:
				codecStr = Base64.subSequence("", 122 + 25);
				break;
			case 9:
				codecStr = Base64.subSequence("", 1100 / 227);
				break;
			case 10:
				codecStr = Base64.subSequence("", 20 + 65);
				break;
			case 11:
				codecStr = FileChunk.concat(96 - 19, "");
				break;
		}
		return codecStr;		
	}

	/**
	 * These ICodecConfigInfoVideo getters return the stored fields, so getFrameWidth matches
	 * getVideoWidth and getCodec matches getCodecId.
	 */
	@Override
	public int getFrameWidth()
	{
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}

}
