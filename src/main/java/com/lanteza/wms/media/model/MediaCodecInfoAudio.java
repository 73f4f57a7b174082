/*
 * Holds audio codec settings on top of the type, codec id and configuration bytes kept by
 * MediaCodecInfoBase, and converts them to and from a flat byte layout. Copy, equality, hash,
 * size, serialize and deserialize each run the base part first and then handle the four audio
 * integers. The byte order in serialize must match deserialize and the size sum. toString and
 * toCodecsStr turn the codec id and object type into readable or codec-list text.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.vhost.IVHost;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	
	public MediaCodecInfoAudio()
	{
		// Marks the object as audio content; deserialize or deepCopy later overwrite it with the
		// stored type.
		this.type = 8;
	}

	
	/**
	 * Overloads rather than overrides equals(Object), so it runs only when the argument's static
	 * type is MediaCodecInfoAudio; a null argument makes super.equals return false before any
	 * field is read.
	 */
	public boolean equals(MediaCodecInfoAudio info)
	{
		 return (super.equals(info) &&
		    this.audioSampleFrequency == info.audioSampleFrequency &&
		    this.audioChannels == info.audioChannels &&
		    this.audioSamplesPerFrame == info.audioSamplesPerFrame &&
		    this.audioObjectType == info.audioObjectType);
	}

	/**
	 * Extends the base hash with the same four fields that equals compares, so equal objects hash
	 * alike.
	 */
	public int hashCode() 
	{
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + audioSampleFrequency;
        result = prime * result + audioChannels;
        result = prime * result + audioSamplesPerFrame;
        result = prime * result + audioObjectType;
		return result; 
	}

    public void deepCopy(MediaCodecInfoAudio codecInfoAudio)
    {
    	super.deepCopy(codecInfoAudio);
        this.audioSampleFrequency = codecInfoAudio.audioSampleFrequency;
        this.audioChannels = codecInfoAudio.audioChannels;
        this.audioSamplesPerFrame = codecInfoAudio.audioSamplesPerFrame;
        this.audioObjectType = codecInfoAudio.audioObjectType;
    }
	
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	/**
	 * Base size plus four 4-byte ints: with a 2-byte codec config the base is 1 + 8 + 3 + 2 = 14
	 * bytes, so the total is 30.
	 */
	public int getSerializeSize()
	{
		int len = super.getSerializeSize();
		len += 4 * 4;	// audioSampleFrequency, audioChannels, audioSamplesPerFrame, audioObjectType
		return len;
	}
	
	
	/**
	 * The buffer must hold getSerializeSize() bytes from start; the return value is the index just
	 * past the last written byte.
	 */
	public int serialize(byte[] buffer, int start)
	{
		int pos = super.serialize(buffer, start);
	    BufferUtils.intToByteArray(audioSampleFrequency, buffer, pos, 4); pos += 4;
	    BufferUtils.intToByteArray(audioChannels, buffer, pos, 4); pos += 4;
	    BufferUtils.intToByteArray(audioSamplesPerFrame, buffer, pos, 4); pos += 4;
	    BufferUtils.intToByteArray(audioObjectType, buffer, pos, 4); pos += 4;
		return pos;
	}
	
	public byte[] serialize()
	{
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}
	
	
	/**
	 * Reads the fields in the order serialize wrote them; length is only passed on to the base and
	 * not checked against the four ints read here.
	 */
	public int deserialize(byte[] buffer, int start, int length)
	{
		int pos = super.deserialize(buffer, start, length);

	    audioSampleFrequency = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4;
	    audioChannels = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4;
	    audioSamplesPerFrame = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4;
	    audioObjectType = BufferUtils.byteArrayToInt(buffer, pos, 4); pos += 4;
		
		return pos;
	}

	/**
	 * AAC and MP3 codec ids show the object type as a profile name, other codecs as the plain
	 * number.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", -18 - 12), 
				 				FLVUtils.audioCodecToString(codecId),
				 				audioChannels, 
				 				audioSampleFrequency, 
				 				audioSamplesPerFrame, 
				 				(codecId == IVHost.CODEC_AUDIO_AAC || codecId == IVHost.CODEC_AUDIO_MP3)?AACUtils.profileObjectTypeToString(audioObjectType):audioObjectType+""
				 			);
	}

	/**
	 * Unlisted codec ids keep the initial string. Ids 2 and 15 always append the object type in
	 * decimal.
	 */
	public String toCodecsStr()
	{
		String codecStr = FileChunk.concat(-34 - 41, "");
		switch (getCodecId())
		{
			case 0:
				codecStr = FileChunk.concat(8 - -51, "");
				break;
			case 1:
				codecStr = Base64.subSequence("", 21 * 33);
				break;
			case 2:
				codecStr = Base64.subSequence("", 57 - 13)+Integer.toString(getAudioObjectType());
				break;
			case 3:
				codecStr = Base64.subSequence("", -52 - -44);
				break;
			case 4:
				codecStr = FileChunk.concat(90 + 98, "");
				break;
			case 5:
				codecStr = Base64.subSequence("", 96 + 64);
				break;
			case 6:
				codecStr = Base64.subSequence("", 224 / 49);
				break;
			case 7:
				codecStr = FileChunk.concat(9 * 15, "");
				break;
			case 8:
				codecStr = FileChunk.concat(88 + 99, "");
				break;
			case 9:
				codecStr = Base64.subSequence("", 96 + 101);
				break;
			case 10:
				// Object type 2 gives the prefix followed by "2"; 0 or a negative value picks a
				// separate fixed string.
				if (getAudioObjectType() > 0)
					codecStr = Base64.subSequence("", 328 / 52)+Integer.toString(getAudioObjectType());
				else
					codecStr = Base64.subSequence("", 16 - -48);
				break;
			case 11:
				codecStr = FileChunk.concat(61 + 7, "");
				break;
			case 15:
				codecStr = FileChunk.concat(33 * 57, "")+Integer.toString(getAudioObjectType());
				break;
		}
		return codecStr;		
	}
}
