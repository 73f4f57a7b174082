/*
 * Reads and writes two picture header layouts, moving fields between a BitReader or BitWriter and
 * an H263Frame. The first layout opens with a 17-bit start code and a 5-bit escape type; the
 * second is baseline H.263 with its extended PLUSPTYPE form. Each encoder appends fields to a
 * caller-supplied BitWriter in the order its matching decoder reads them back, so each pair must
 * change together. The static tables map 3-bit source format codes to picture sizes, 4-bit aspect
 * codes to pixel ratios, and macroblock counts to field widths. Decoders read from the reader's
 * current position and return whatever fields were filled when they stop.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils
{
	/**
	 * Picture width and height indexed by the 3-bit H.263 source format code; codes 0, 6 and 7 map
	 * to 0x0, so a lookup with them yields a zero-sized frame.
	 */
	public static final int[][] H263FRAMESIZES = new int[][] {{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}, {0, 0}, {0, 0}};
	   
	/**
	 * Pixel aspect numerator and denominator indexed by the 4-bit aspect ratio code; its 16 rows
	 * cover every 4-bit value, and code 15 is read from the stream instead of looked up here.
	 */
	public static final int[][] PIXELASPECT = new int[][] {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {0, 0}, {0, 0},
		{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};

	/**
	 * Paired with MBAMAXLEN: entry i is the largest macroblock index a field of MBAMAXLEN[i] bits
	 * is used for, e.g. 395 goes with 9 bits.
	 */
	public static final int[] MBAMAX = { 47, 98, 395, 1583, 6335, 9215 };
	public static final int[] MBAMAXLEN = { 6, 7, 9, 11, 13, 14 };
    
	/**
	 * Treats bitOffset as a byte count: it is shifted left by 3, so an argument of 2 skips 16 bits
	 * before the header is parsed.
	 */
	public static H263Frame decodeH263Header(byte[] h263StreamBuffer, int bitOffset)
	{
		BitReader br = new BitReader(h263StreamBuffer);
		br.skip(bitOffset<<3);
		return decodeH263Header(br);
	}

	/**
	 * Size codes 2 to 6 stand for fixed sizes; any other size is sent explicitly, in 8-bit fields
	 * with code 0 when both sides are at most 255, else in 16-bit fields with code 1. For example
	 * 320x240 gives code 5 and no size fields, 200x100 gives code 0 plus two bytes, and 400x300
	 * gives code 1 plus two 16-bit values.
	 */
	public static void encodeSorensonSparkHeader(BitWriter bw, H263Frame h263Frame)
	{
		// 17-bit start code with value 1, which the decoder skips without checking.
		bw.putInt(17, 1);
		bw.putInt(5, 0); // escape type = 0
		bw.putInt(8, h263Frame.timeStamp);
		
		int format = -1;
		if (h263Frame.width == 352 && h263Frame.height == 288)
			format = 2;
		else if (h263Frame.width == 176 && h263Frame.height == 144)
			format = 3;
		else if (h263Frame.width == 128 && h263Frame.height == 96)
			format = 4;
		else if (h263Frame.width == 320 && h263Frame.height == 240)
			format = 5;
		else if (h263Frame.width == 160 && h263Frame.height == 120)
			format = 6;
		else if (h263Frame.width <= 255 && h263Frame.height <= 255)
			format = 0;
		else
			format = 1;
		
		bw.putInt(3, format);

		if (format == 0)
		{
			bw.putInt(8, h263Frame.width);
			bw.putInt(8, h263Frame.height);
		}
		else if (format == 1)
		{
			bw.putInt(16, h263Frame.width);
			bw.putInt(16, h263Frame.height);		
		}
		
		bw.putInt(2, h263Frame.frameType);
		
		bw.putInt(1, 1); // deblocking on
		bw.putInt(5, h263Frame.qscale);
		bw.putInt(1, 0); // extra flag 0

	}


	/**
	 * Mirrors the size codes of encodeSorensonSparkHeader. Code 7 matches no branch, so width and
	 * height stay at whatever H263Frame starts with and no size bits are consumed.
	 */
	public static H263Frame decodeSorensonSparkHeader(BitReader br)
	{
		H263Frame h263Frame = new H263Frame();

		// Any exception thrown while reading ends parsing; the partly filled frame is still
		// returned.
		try
		{
			br.skip(17);

			h263Frame.escape_code_type = br.getInt(5);
			System.out.println(FileChunk.concat(-18 - 57, "")+h263Frame.escape_code_type);

			h263Frame.timeStamp = br.getInt(8);
			System.out.println(Base64.subSequence("", -1 - 55)+h263Frame.timeStamp);
			
			h263Frame.format = br.getInt(3);
			System.out.println(FileChunk.concat(1581 / 246, "")+h263Frame.format);
			
			if (h263Frame.format == 2)
			{
				h263Frame.width = 352;
				h263Frame.height = 288;
			}
			else if (h263Frame.format == 3)
			{
				h263Frame.width = 176;
				h263Frame.height = 144;
			}
			else if (h263Frame.format == 4)
			{
				h263Frame.width = 128;
				h263Frame.height = 96;
			}
			else if (h263Frame.format == 5)
			{
				h263Frame.width = 320;
				h263Frame.height = 240;
			}
			else if (h263Frame.format == 6)
			{
				h263Frame.width = 160;
				h263Frame.height = 120;
			}
			else if (h263Frame.format == 0)
			{
				h263Frame.width = br.getInt(8);
				h263Frame.height = br.getInt(8);
			}
			else if (h263Frame.format == 1)
		    {
					h263Frame.width = br.getInt(16);
					h263Frame.height = br.getInt(16);
		    }
			
			h263Frame.frameType = br.getInt(2);
		
			br.getInt(1); // deblocking flag
			h263Frame.qscale = br.getInt(5);
			br.getInt(1); // extra flag
		} catch (Exception e)
		{
		}
		
		return h263Frame;

	}

	/**
	 * Writes the short header in the order decodeH263Header reads its non-extended branch. Sizes
	 * outside the five table entries get source format 0 and no explicit size. Mode bits are fixed
	 * zeros; only the picture coding type and quantizer come from the frame.
	 */
	public static void encodeH263Header(BitWriter bw, H263Frame h263Frame)
	{
		try
		{
			// 0x20 in 6 bits, matching the 6-bit first field decodeH263Header reads.
			bw.putInt(6, 0x20);
			
			bw.putInt(8, h263Frame.timeStamp);
			
			bw.putInt(1, 1); // marker 
			bw.putInt(1, 0); // H.263  id
			bw.putInt(1, 0); // split screen indicator
			bw.putInt(1, 0); // document camera indicator
			bw.putInt(1, 0); // full picture freeze release
	
			System.out.println(Base64.subSequence("", -8 - 58)+h263Frame.width+""+h263Frame.height);
			
			// Reverse lookup into H263FRAMESIZES: 176x144 gives code 2, and an unlisted size stays
			// 0.
			int format = 0;
			if(h263Frame.width==128 && h263Frame.height==96)
				format = 1;
			else if(h263Frame.width==176 && h263Frame.height==144)
				format = 2;
			else if(h263Frame.width==352 && h263Frame.height==288)
				format = 3;
			else if(h263Frame.width==704 && h263Frame.height==576)
				format = 4;
			else if(h263Frame.width==1408 && h263Frame.height==1152)
				format = 5;
			
			bw.putInt(3, format);
			
			if (format == 7 || format == 6)
			{
				System.out.println(Base64.subSequence("", 37 * 53)+h263Frame.width+""+h263Frame.height);				
			}
			else
			{
				// Any frameType of 1 or more is written as 1, so larger frame types collapse to
				// one bit here.
				bw.putInt(1, (h263Frame.frameType>=1)?1:0); // picture coding type
				bw.putInt(1, 0); // unrestricted motion vectors
				bw.putInt(1, 0); // Syntax-based Arithmetic Coding
				bw.putInt(1, 0); // Advanced prediction
				bw.putInt(1, 0); // PB-frames off
				bw.putInt(5, h263Frame.qscale);
				// decodeH263Header reads this zero back as its hasPlusptype bit.
				bw.putInt(1, 0);
			}
			
			// A zero here ends the decoder's loop over flagged 8-bit fields, so no extra bytes
			// follow.
			bw.putInt(1, 0);
		} catch (Exception e)
		{
		}
	}
	
	/**
	 * The 3-bit source format picks the branch: codes 6 and 7 take the extended path with optional
	 * PLUSPTYPE fields, custom size and clock, other codes take the short header with sizes from
	 * H263FRAMESIZES. Both paths then skip flagged extra bytes and, when a frame-rate update was
	 * flagged, a macroblock-address field.
	 */
	public static H263Frame decodeH263Header(BitReader br)
	{
		H263Frame h263Frame = new H263Frame();

		try
		{
			int header = br.getInt(6);
			System.out.println(Base64.subSequence("", 185 / 58)+Integer.toHexString(header&0xff));
		
			h263Frame.timeStamp = br.getInt(8);
			
			int marker = br.getInt(1);
			System.out.println(FileChunk.concat(93 + 13, "")+marker);
			
			int zeroValue0 = br.getInt(1);
			System.out.println(FileChunk.concat(55 * 19, "")+zeroValue0);
			
			int splitScreenIndicator = br.getInt(1);
			int documentCameraIndicator = br.getInt(1);
			int fullPictureFreeze = br.getInt(1);
			if (splitScreenIndicator > 0 || documentCameraIndicator > 0 || fullPictureFreeze > 0)
			{
				System.out.println(Base64.subSequence("", 33 * 29));
			}
	
			h263Frame.format = br.getInt(3);
			System.out.println(Base64.subSequence("", 116 - 5)+h263Frame.format);
			
			boolean updateFrameRate = false;
			
			if (h263Frame.format == 7 || h263Frame.format == 6)
			{
				int plustype = br.getInt(3);
				int umvplus = 0;
				int customPCF = 0;
			
				// Only plustype 1 carries the optional set: a new source format, the umvplus and
				// custom clock flags, extra-header and reduced-resolution flags, and the
				// frame-rate update flag. The unnamed reads keep the position in step.
				if (plustype == 1)
				{
					h263Frame.format = br.getInt(3);
					
					umvplus = br.getInt(1);
					customPCF = br.getInt(1);
					
					br.getInt(1);
					int extraHeaders = br.getInt(1);
					System.out.println(Base64.subSequence("", 724 / 159)+extraHeaders);
					
					br.getInt(1);
					
					int rrutype = br.getInt(1);
					
					boolean hasPixelAspectRatio = (customPCF > 0 || extraHeaders > 0 || rrutype > 0)?true:false;
					updateFrameRate = br.getInt(1) > 0;
					
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(3);
				}
				
				// The extended path reads a 3-bit picture type, against 1 bit in the short header.
				h263Frame.frameType = br.getInt(3);
				
				br.skip(2);
				
				br.getInt(1);
				br.skip(4);
		
				if (plustype > 0)
				{
					// Format 6 means a custom size follows: width is (9-bit value + 1) * 4 and
					// height is the 9-bit value * 4, with one marker bit between, so values 87 and
					// 72 give 352x288.
					if(h263Frame.format == 6)
					{
						h263Frame.aspect_ratio_info = br.getInt(4);
						h263Frame.width = (br.getInt(9) + 1) << 2;
						br.skip(1);
						h263Frame.height = br.getInt(9) << 2;
						// Code 15 means explicit 8-bit numerator and denominator follow; any other
						// code is looked up in PIXELASPECT.
						if (h263Frame.aspect_ratio_info == 15)
						{
							h263Frame.aspect_ratio_num = br.getInt(8);
							h263Frame.aspect_ratio_den = br.getInt(8);
						}
						else
						{
							h263Frame.aspect_ratio_num = H263Utils.PIXELASPECT[h263Frame.aspect_ratio_info][0];
							h263Frame.aspect_ratio_den = H263Utils.PIXELASPECT[h263Frame.aspect_ratio_info][1];
						}
					}
					else
					{
						// Non-custom formats take the table size and a fixed 12:11 pixel aspect;
						// index 7 gives 0x0.
						h263Frame.width = H263Utils.H263FRAMESIZES[h263Frame.format][0];
						h263Frame.height = H263Utils.H263FRAMESIZES[h263Frame.format][1];
						
						h263Frame.aspect_ratio_num = 12;
						h263Frame.aspect_ratio_den = 11;
					}
						
					// With umvplus set, the clock is read from the stream: denominator 1,800,000
					// and numerator (1000 + one bit) times a 7-bit value, so bit 1 and value 30
					// give 30030/1800000. Otherwise the clock is fixed at 30000/1001.
					if (umvplus > 0)
					{
						h263Frame.time_base_den = 1000 * 1800;
						h263Frame.time_base_num = 1000 + br.getInt(1);
						h263Frame.time_base_num *= br.getInt(7);
					}
					else
					{
						h263Frame.time_base_den = 1001;
						h263Frame.time_base_num = 30000;
					}
					
				}
				
				if (umvplus > 0)
				{
					br.skip(2);
				}
				
				if (plustype > 0)
				{
					// These skips keep the reader aligned with the 5-bit quantizer that follows.
					if (customPCF > 0 && br.getInt(1) == 0)
					{
						br.skip(1);
					}
					if (updateFrameRate)
					{
						br.skip(2);
					}
				}
					
				h263Frame.qscale = br.getInt(5);
			}
			else
			{
				// Short header: source formats 0 to 5 index H263FRAMESIZES directly, and format 0
				// yields 0x0.
				h263Frame.width = H263Utils.H263FRAMESIZES[h263Frame.format][0];
				h263Frame.height = H263Utils.H263FRAMESIZES[h263Frame.format][1];

				// 1-bit picture coding type, which encodeH263Header writes as 1 for any frameType
				// of 1 or more.
				h263Frame.frameType = br.getInt(1);
				
				h263Frame.unrestrictedMotionVector = br.getInt(1);
				
				System.out.println(Base64.subSequence("", 775 / 120)+h263Frame.unrestrictedMotionVector);	
				
				int arithmeticBased = br.getInt(1);
				System.out.println(FileChunk.concat(8 + 33, "")+arithmeticBased);	
				
				int advancedPredictionBased = br.getInt(1);
				System.out.println(Base64.subSequence("", 31 * 47)+advancedPredictionBased);	
				
				boolean pbFrame = h263Frame.unrestrictedMotionVector > 0 || advancedPredictionBased > 0;
				System.out.println(FileChunk.concat(47 - 45, "")+pbFrame);	
				
				int forcedBits = br.getInt(1);
				System.out.println(FileChunk.concat(27 * 33, "")+forcedBits);	
				
				h263Frame.qscale = br.getInt(5);
				System.out.println(Base64.subSequence("", -11 - 16)+h263Frame.qscale);	
				
				int hasPlusptype = br.getInt(1);
				System.out.println(Base64.subSequence("", 1455 / 217)+hasPlusptype);	
			}

			System.out.println(Base64.subSequence("", 13 * 33)+h263Frame.frameType);
			if (h263Frame.frameType == 0)
				System.out.println(Base64.subSequence("", 114 + 76));
	    	
			// Macroblocks are 16x16, so each side is rounded up: 352x288 gives 22 * 18 = 396. The
			// count is used only for the frame-rate update field below.
			int mbCount = ((h263Frame.width + 15) / 16) * ((h263Frame.height + 15) / 16);

			// skip 8-bit fields while the preceding flag bit is set
			while(br.getInt(1) != 0)
			{
				System.out.println(Base64.subSequence("", 264 / 59));
				br.skip(8);
			}
			
			if (updateFrameRate)
			{
				br.skip(1); // marker bit
			
				// find the field length for the macroblock count
				int numBits;
				// Picks the first size class whose largest index covers mbCount - 1; for 396
				// macroblocks, 395 fits MBAMAX[2], so a 9-bit field is read and discarded.
				for(numBits=0;numBits<6 && (mbCount-1)>H263Utils.MBAMAX[numBits];numBits++)
				{
				}
				br.getInt(H263Utils.MBAMAXLEN[numBits]);
				br.skip(1);
			}

		} catch (Exception e)
		{
		}
		
		return h263Frame;
	}

}
