/*
 * Reads and writes AAC ADTS frame headers and the two-byte AudioSpecificConfig, turning bit fields
 * into AACFrame values and back. decodeFrame is the core parser: decodeFirstChunkAACP uses it to
 * find a sync point, and decodeAACCodecConfig does the same job for codec config bytes.
 * frameToDTSBuffer and encodeAACCodecConfig are the writers. Sample rates and channel counts
 * travel as indexes into AAC_SAMPLERATES and AAC_CHANNELS, the same indexes held in the bit
 * fields. All methods are static, keep no state and do no bounds checks, so callers must supply
 * enough bytes at each offset.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils
{
	/**
	 * Length of an ADTS header with no CRC; the header reader and writer touch exactly these seven
	 * bytes.
	 */
	public static final int	AAC_HEADER_SIZE	= 7;
	/**
	 * Position is the 4-bit sampling frequency index from the header, so the order must not
	 * change.
	 */
	public static final int[] AAC_SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	
	/**
	 * Indexed by channel configuration; index 7 maps to 8 channels.
	 */
	public static final int[]	AAC_CHANNELS = { 0, 1, 2, 3, 4, 5, 6, 8 };

	public static int sampleRateToIndex(int sample_rate)
	{
		// Unmatched rates fall back to index 0, the same as 96000: 44100 gives 4, while 45000
		// gives 0.
		int rate_index = 0;
		for(int x=0;x<AAC_SAMPLERATES.length;x++)
		{
			if(sample_rate == AAC_SAMPLERATES[x])
			{
				rate_index = x;
				break;
			}
		}
		return rate_index;
	}
	
	public static int channelCountToIndex(int channels)
	{
		// Unmatched counts fall back to 0: 2 gives 2, 8 gives 7, and 7 gives 0.
		int channel_count = 0;
		for(int x=0;x<AAC_CHANNELS.length;x++)
		{
			if(channels == AAC_CHANNELS[x])
			{
				channel_count = x;
				break;
			}
		}
		return channel_count;
	}
	
	public static int decodeFirstChunkAACP(byte[] bytes, int offset, long size)
	{
		// A candidate position is accepted only when a second valid header sits exactly one frame
		// length later, which filters out sync-like patterns inside payload; if no position
		// passes, the original offset is returned.
		for(int i=0;i<size - AAC_HEADER_SIZE;i++)
		{
			AACFrame h = AACUtils.decodeFrame(bytes, i+offset);
			if (h != null)
			{
				// The second check is skipped when the next header would not fit before size.
				if ((i+offset + h.getSize() + AAC_HEADER_SIZE) < size)
				{
					AACFrame hn = AACUtils.decodeFrame(bytes, i+offset + h.getSize());
					if (hn != null)
						return i + offset;
				}
			}
		}

		return offset;
	}

	
	public static boolean compareFrameParams(byte[] buf, long offset, int rate, int channels)
	{
		int off = (int)offset;
		boolean ret = false;
	    // Without the 12-bit sync word the result stays false.
	    if((int)(buf[off+0]&0xff) == 0xff && (int)(buf[off+1]&0xf0) == 0xf0)
	    {
			int rate_index = (int)(buf[off+2] & 0x3c) >> 2;
			int channel_index = (((int)(buf[off+2] & 0x01)) << 2) + (int)((byte)(buf[off+3]>>6)&0x03);

	    	// Compared as table indexes, not as Hz or channel counts.
	    	if(rate == rate_index && channels == channel_index)
		    	ret = true;
	    }

	    return ret;
	}
	
	public static void frameToDTSBuffer(AACFrame afh, byte[] bytes, int offset)
	{
		int sfi         = afh.getRateIndex();
		int profile     = afh.getProfileObjectType();
		int channel_cfg = afh.getChannelIndex();
		int packet_len  = afh.getSize();
		boolean error_bits_present = afh.isErrorBitsAbsent();
		int rdb = afh.getRdb();
	    
		// AAdtsFixedHeader ...
		// syncword = 0xFFF
		bytes[offset+0] =(byte)(0xFF);
		// Sync word plus MPEG-4 ID and layer 0; the low bit is the protection-absent flag, where 1
		// means no CRC follows.
		bytes[offset+1] =(byte)(0xF0 + (error_bits_present ? 1 : 0));
		// Byte 2 packs profile minus one in bits 7-6, the frequency index in bits 5-2 and the high
		// channel bit in bit 0; += works only because these fields do not overlap.
		bytes[offset+2] = (byte)(((profile - 1)&0x03)<<6);
		bytes[offset+2]+=(byte)((sfi<<2)&0x3C);
		bytes[offset+2]+=(byte)((channel_cfg >> 2)&0x01);
			bytes[offset+3]=(byte)((channel_cfg & 0x03)<<6);
			// The 13-bit length is split: its low 3 bits go to the top of byte 5 before the shift,
			// then bits 3-10 fill byte 4 and bits 11-12 join byte 3. For 2306, byte 5 gets 0x40,
			// byte 4 gets 0x20 and byte 3 gains 1.
			bytes[offset+5]=(byte)((packet_len&0x7)<<5);
			packet_len = packet_len>>3;
			bytes[offset+4]=(byte)(packet_len & 0xff);
			bytes[offset+3]+=(byte)((packet_len>>8)&0x03);

		// AAdtsVariableHeader ...
		int var_header=0x7FF;
		
			// Buffer fullness 0x7FF, the variable-bitrate marker, spans 11 bits: its top 5 bits
			// end byte 5 and its low 6 bits start byte 6.
			bytes[offset+5]+=(byte)(var_header>>6);
		
			bytes[offset+6]=(byte)((var_header<<2)&0xff);
		
			// The last 2 bits carry the raw data block count minus one, the value decodeFrame
			// reads back.
			bytes[offset+6]+=(byte)(rdb&0x03);
	}
	
	public static AACFrame decodeFrame(byte[] bytes, long offset)
	{
		AACFrame afh = null;
		int off = (int)offset;
	    // Returns null when the sync word is missing, the frequency index is 13 or higher, or the
	    // frame length is 0.
	    if((int)(bytes[off+0]&0xff) == 0xff && (int)(bytes[off+1]&0xf0) == 0xf0)
	    {
		    boolean error_bits_present = ((int)(bytes[off+1] & 0x01) == 1);
		    // The 2-bit profile field is stored plus one, so it ranges from 1 to 4.
		    int profile_object_type = (int)((bytes[off+2]>>6)&0x03) + 1;
			int rate_index = (int)(bytes[off+2] & 0x3c) >> 2;
			if(rate_index >= 0 && rate_index < AAC_SAMPLERATES.length)
			{
				int sample_rate = AAC_SAMPLERATES[rate_index];
				int channel_index = (((int)(bytes[off+2] & 0x01)) << 2) + (int)((byte)(bytes[off+3]>>6)&0x03);
				// A 3-bit index is 0-7, so this test always passes.
				if(channel_index >= 0 && channel_index < AAC_CHANNELS.length)
				{
					int channels = AAC_CHANNELS[channel_index];

					// Frame length is 13 bits across bytes 3-5: the low 2 bits of byte 3 and byte
					// 4, say 0x01 and 0x20, give 288, shifted to 2304, plus the top 3 bits of byte
					// 5, say 2, giving 2306.
					int packet_len =  (((int)(bytes[off+3]&0x03)) <<8) + (((int)(bytes[off+4])) & 0xff);
					packet_len = packet_len<<3;
					packet_len =  packet_len + ((int)((bytes[off+5]>>5)&0x07));

			        if(packet_len > 0)
			        {
				        int num_rdb = (int)(bytes[off+6] & 0x03);

				        afh = new AACFrame();
				        afh.setChannelIndex(channel_index);
				        afh.setChannels(channels);
				        afh.setRdb(num_rdb);
				        afh.setRateIndex(rate_index);
				        afh.setSampleRate(sample_rate);
				        afh.setSize(packet_len);
				        // The protection-absent bit is kept as read, so a set bit makes
				        // errorBitsAbsent true.
				        afh.setErrorBitsAbsent(error_bits_present);
				        afh.setProfileObjectType(profile_object_type);
			        }
				}
			}
	    }

	    return afh;
	}

	public static void encodeAACCodecConfig(AACFrame afo, byte[] bytes, int offset)
	{
	    // 5 bits: object type
	    // if (object type == 31)
	    //     6 bits + 32: object type
	    // 4 bits: frequency index
	    // if (frequency index == 15)
	    //     24 bits: frequency
	    // 4 bits: channel configuration

		int profile_object_type	= afo.getProfileObjectType();
	    int sample_rate_index	= afo.getRateIndex();
	    int channel_configuration = afo.getChannelIndex();

	    // Only the two-byte form is written: a 5-bit object type, a 4-bit frequency index split
	    // across the byte boundary, and a 4-bit channel configuration. Object type 2, index 4 and
	    // channel 2 give 0x12 0x10.
	    bytes[offset+0] = (byte)(profile_object_type<<3);
		bytes[offset+0] += (byte)(sample_rate_index>>1);
		
		// Casting to byte keeps only the low bit of the index, which lands in bit 7.
		bytes[offset+1] = (byte)(sample_rate_index<<7);
		bytes[offset+1] += (byte)(channel_configuration<<3);
	}

	public static String profileObjectTypeToString(int profile_object_type)
	{
		// Values outside 0-34 keep this prefix followed by the number; listed values replace it
		// with a fixed label.
		String ret = FileChunk.concat(55 * 23, "");
	    ret += profile_object_type;
	    switch (profile_object_type)
	    {
		    case 0:
		        ret = FileChunk.concat(63 - -10, "");
		        break;
		    case 1:
		        ret = FileChunk.concat(37 * 19, "");
		        break;
		    case 2:
		        ret = FileChunk.concat(-50 - 14, "");
		        break;
		    case 3:
		        ret = FileChunk.concat(472 / 69, "");
		        break;
		    case 4:
		        ret = Base64.subSequence("", 87 + 103);
		        break;
		    case 5:
		        ret = FileChunk.concat(199 / 34, "");
		        break;
		    case 6:
		        ret = FileChunk.concat(807 / 123, "");
		        break;
		    case 7:
		        ret = Base64.subSequence("", -23 - 42);
		        break;
		    case 8:
		        ret = Base64.subSequence("", 21 * 39);
		        break;
		    case 9:
		        ret = Base64.subSequence("", -14 - 37);
		        break;
		    case 10:
		        ret = Base64.subSequence("", 991 / 240);
		        break;
		    case 11:
		        ret = Base64.subSequence("", 9 + 28);
		        break;
		    case 12:
		        ret = FileChunk.concat(127 - 83, "");
		        break;
		    case 13:
		        ret = Base64.subSequence("", 31 * 5);
		        break;
		    case 14:
		        ret = Base64.subSequence("", 13 * 23);
		        break;
		    case 15:
		        ret = FileChunk.concat(53 * 59, "");
		        break;
		    case 16:
		        ret = Base64.subSequence("", 33 * 19);
		        break;
		    case 17:
		        ret = FileChunk.concat(21 + 58, "");
		        break;
		    case 18:
		        ret = FileChunk.concat(118 + 30, "");
		        break;
		    case 19:
		        ret = Base64.subSequence("", 438 / 94);
		        break;
		    case 20:
		        ret = Base64.subSequence("", 9 * 59);
		        break;
		    case 21:
		        ret = FileChunk.concat(795 / 171, "");
		        break;
		    case 22:
		        ret = Base64.subSequence("", -45 - -4);
		        break;
		    case 23:
		        ret = Base64.subSequence("", 1138 / 187);
		        break;
		    case 24:
		        ret = Base64.subSequence("", 795 / 245);
		        break;
		    case 25:
		        ret = FileChunk.concat(41 * 7, "");
		        break;
		    case 26:
		        ret = FileChunk.concat(114 + 7, "");
		        break;
		    case 27:
		        ret = Base64.subSequence("", 63 * 37);
		        break;
		    case 28:
		        ret = Base64.subSequence("", 827 / 146);
		        break;
		    case 29:
		        ret = Base64.subSequence("", 1277 / 194);
		        break;
		    case 30:
		        ret = Base64.subSequence("", 13 * 29);
		        break;
		    case 31:
		        ret = Base64.subSequence("", 368 / 110);
		        break;
		    case 32:
		        ret = FileChunk.concat(124 - 34, "");
		        break;
		    case 33:
		        ret = Base64.subSequence("", 667 / 111);
		        break;
		    case 34:
		        ret = Base64.subSequence("", 27 * 55);
		        break;
	    }
		return ret;
	}
	
	public static AACFrame decodeAACCodecConfig(byte[] bytes, int offset)
	{
	    // 5 bits: object type
	    // if (object type == 31)
	    //     6 bits + 32: object type
	    // 4 bits: frequency index
	    // if (frequency index == 15)
	    //     24 bits: frequency
	    // 4 bits: channel configuration

		int profile_object_type	= (int)(bytes[offset]&0xf8)>>3;
	    // The frequency index spans the low 3 bits of the first byte and the top bit of the
	    // second; 0x12 0x10 decodes to type 2, index 4 (44100) and channel configuration 2.
	    int sample_rate_index	=((int)(bytes[offset]&0x07)<<1)+((int)(bytes[offset+1]&0x80)>>7&0x01);
	    int channel_configuration=((int)(bytes[offset+1]&0x7f)>>3);

	    int sample_rate = 0; 
	    int channel_count = 0;
	    
	    // Indexes 13-15 and channel configurations 8-15 leave the rate or count at 0 instead of
	    // failing; size and rdb stay at their defaults of 0.
	    if(sample_rate_index >= 0 && sample_rate_index < AAC_SAMPLERATES.length)
	    	sample_rate = AAC_SAMPLERATES[sample_rate_index]; 

	    if(channel_configuration >= 0 && channel_configuration < AAC_CHANNELS.length)
	    	channel_count = AAC_CHANNELS[channel_configuration];

	    AACFrame afo = new AACFrame();
	    afo.setProfileObjectType(profile_object_type);
	    afo.setChannelIndex(channel_configuration);
	    afo.setChannels(channel_count);
	    afo.setRateIndex(sample_rate_index);
	    afo.setSampleRate(sample_rate);
	    
	    return afo;
	}
	
	public static byte[] codecConfigToWaveFormatEX(byte[] bytes, int offset, int count)
	{
		// Reads bytes at offset and offset+1, so fewer than two bytes there throw before any copy
		// is made.
		decodeAACCodecConfig(bytes,offset);

		// The result is an exact copy of count bytes starting at offset.
		byte[] ret = new byte[count];
		
		System.arraycopy(bytes, offset, ret, 0, count);
		
		return ret;
	}
}
