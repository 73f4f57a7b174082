/*
 * Reads, writes and inspects FLV container data: a 13-byte file header, then tags made of an
 * 11-byte header, a payload and a 4-byte previous-tag-size, whose first payload bytes carry codec
 * and frame flags. Readers either stream whole tags into AMFPacket objects or fill a caller-owned
 * int array, indexed by the FLV_CHUNKHEADER_ constants, from a RandomAccessFile while leaving the
 * file pointer at the tag payload. Writers emit the header, a metadata tag built from AMF items,
 * and tags merged in timecode order from separate audio, video and data queues. A three-slot
 * tcOffsets array carries each stream's last timecode from one call to the next. Further helpers
 * patch a stored duration in place, find a file's last timecode, and parse or rewrite AMF data
 * packets.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WMSRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static helpers and constants and has no mutable static fields, so all working state,
 * such as file pointers, header slot arrays and timecode offsets, belongs to the caller.
 */
public final class FLVUtils
{
	/**
	 * Slot indexes into the int array that readChunkHeader and readPrevChunkHeader fill: tag type,
	 * 24-bit payload size, 32-bit timecode, then the first two payload bytes.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * HEADERSIZE is the 11-byte tag header (type 1, size 3, timecode 3, extended timecode 1,
	 * stream id 3); one read of BUFFERSIZE bytes also yields the codec and packet-kind bytes, and
	 * VALUESIZE is the length the slot array needs.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = FLV_CHUNKHEADER_HEADERSIZE + 2;		// tag header plus the first two data bytes
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

	/**
	 * Frame-type values as returned by getFrameType, which keeps two bits of the upper nibble of a
	 * video tag's first payload byte; FLV_KFRAME is what the keyframe tests compare against, and
	 * FLV_PFRAME is what getVideoFrameType returns for non-video or empty packets.
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;

	/**
	 * Positions of the audio, video and data entries in the tcOffsets arrays that
	 * interleavePackets and writePackets read and update; those methods use the literal indexes 0,
	 * 1 and 2, which match these values.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;
	
	/**
	 * Returns one fixed label for codec 0 and a fixed default label for every other value.
	 */
	public static String streamCodecToString(int streamCodec)
	{
		String frameType = FileChunk.concat(51 + 55, "");
		
		switch (streamCodec)
		{
			case 0:
				frameType = Base64.subSequence("", 17 * 63);
				break;
			default:
				break;
		
		}
		
		return frameType;
	}

	/**
	 * Matches the name case-insensitively against fixed spellings and returns the numeric audio
	 * codec id; several spellings map to 10, and an unmatched name gives -1. A null name throws
	 * NullPointerException, because equalsIgnoreCase is called on the argument itself.
	 */
	public static int audioCodecStringToId(String audioCodec)
	{
		int audioCodecId = -1;
		
		if (audioCodec.equalsIgnoreCase(Base64.subSequence("", -38 - 2)) || 
				audioCodec.equalsIgnoreCase(FileChunk.concat(19 * 19, "")) || 
				audioCodec.equalsIgnoreCase(FileChunk.concat(25 * 63, "")))
			audioCodecId = 10;
		else if (audioCodec.equalsIgnoreCase(Base64.subSequence("", 51 - 59)))
			audioCodecId = 2;
		else if (audioCodec.equalsIgnoreCase(FileChunk.concat(18 - -21, "")))
			audioCodecId = 9;
		else if (audioCodec.equalsIgnoreCase(Base64.subSequence("", 826 / 137)))
			audioCodecId = 11;
		else if (audioCodec.equalsIgnoreCase(FileChunk.concat(695 / 112, "")))
			audioCodecId = 0;
		else if (audioCodec.equalsIgnoreCase(Base64.subSequence("", 7 + 45)))
			audioCodecId = 1;
		else if (audioCodec.equalsIgnoreCase(Base64.subSequence("", 113 + 89)))
			audioCodecId = 3;
		else if (audioCodec.equalsIgnoreCase(Base64.subSequence("", -30 - 5)))
			audioCodecId = 4;
		else if (audioCodec.equalsIgnoreCase(FileChunk.concat(-64 - 48, "")))
			audioCodecId = 5;
		else if (audioCodec.equalsIgnoreCase(Base64.subSequence("", 19 * 31)))
			audioCodecId = 6;
		else if (audioCodec.equalsIgnoreCase(FileChunk.concat(1117 / 179, "")))
			audioCodecId = 7;
		else if (audioCodec.equalsIgnoreCase(Base64.subSequence("", 896 / 164)))
			audioCodecId = 8;
		else if (audioCodec.equalsIgnoreCase(Base64.subSequence("", 29 * 29)))
			audioCodecId = 15;
		
		return audioCodecId;
	}

	/**
	 * Maps an audio codec id (0 to 11 and 15) to a fixed metadata label; any other id keeps the
	 * default label set before the switch.
	 */
	public static String audioCodecToMetaDataString(int audioCodec)
	{
		String frameType = FileChunk.concat(19 - 11, "");
		
		switch (audioCodec)
		{
			case 0:
				frameType = Base64.subSequence("", 61 * 31);
				break;
			case 2:
				frameType = FileChunk.concat(364 / 94, "");
				break;
			case 1:
				frameType = FileChunk.concat(61 * 29, "");
				break;
			case 3:
				frameType = FileChunk.concat(35 * 13, "");
				break;
			case 4:
				frameType = FileChunk.concat(33 * 37, "");
				break;
			case 5:
				frameType = Base64.subSequence("", 1527 / 240);
				break;
			case 6:
				frameType = Base64.subSequence("", 564 / 86);
				break;
			case 7:
				frameType = Base64.subSequence("", -35 - 25);
				break;
			case 8:
				frameType = FileChunk.concat(-92 + 115, "");
				break;
			case 9:
				frameType = Base64.subSequence("", -31 - -47);
				break;
			case 10:
				frameType = FileChunk.concat(191 / 63, "");
				break;
			case 11:
				frameType = Base64.subSequence("", -27 - 32);
				break;
			case 15:
				frameType = FileChunk.concat(45 - -19, "");
				break;
			default:
				break;
		}
		return frameType;
	}
	
	/**
	 * Works like audioCodecToMetaDataString but with a second label table; for an id outside the
	 * switch the result is a fixed prefix followed by the decimal id, so 13 yields that prefix
	 * with 13 appended.
	 */
	public static String audioCodecToString(int audioCodec)
	{
		String frameType = Base64.subSequence("", 71 + 30) + audioCodec + "";
		switch (audioCodec)
		{
			case 0:
				frameType = FileChunk.concat(89 + 64, "");
				break;
			case 2:
				frameType = Base64.subSequence("", -45 - -31);
				break;
			case 1:
				frameType = FileChunk.concat(765 / 157, "");
				break;
			case 3:
				frameType = Base64.subSequence("", 248 / 46);
				break;
			case 4:
				frameType = FileChunk.concat(61 * 29, "");
				break;
			case 5:
				frameType = Base64.subSequence("", 25 * 9);
				break;
			case 6:
				frameType = FileChunk.concat(294 / 56, "");
				break;
			case 7:
				frameType = Base64.subSequence("", -37 + 91);
				break;
			case 8:
				frameType = Base64.subSequence("", 43 * 19);
				break;
			case 9:
				frameType = FileChunk.concat(45 * 37, "");
				break;
			case 10:
				frameType = FileChunk.concat(37 * 11, "");
				break;
			case 11:
				frameType = FileChunk.concat(433 / 109, "");
				break;
			case 15:
				frameType = Base64.subSequence("", 19 * 63);
				break;
			default:
				break;
		}
		return frameType;
	}

	/**
	 * Maps video codec ids 2 to 11 to fixed metadata labels and falls back to a default label for
	 * any other id.
	 */
	public static String videoCodecToMetaDataString(int videoCodec)
	{
		String frameType = Base64.subSequence("", 96 - 10);
		
		switch (videoCodec)
		{
			case 2:
				frameType = FileChunk.concat(13 + 102, "");
				break;
			case 3:
				frameType = Base64.subSequence("", -56 - -21);
				break;
			case 4:
				frameType = FileChunk.concat(50 + 46, "");
				break;
			case 5:
				frameType = Base64.subSequence("", 27 * 33);
				break;
			case 6:
				frameType = FileChunk.concat(48 + 71, "");
				break;
			case 7:
				frameType = FileChunk.concat(400 / 115, "");
				break;
			case 8:
				frameType = Base64.subSequence("", 127 - 91);
				break;
			case 9:
				frameType = Base64.subSequence("", -26 - 24);
				break;
			case 10:
				frameType = FileChunk.concat(55 * 59, "");
				break;
			case 11:
				frameType = Base64.subSequence("", 970 / 161);
				break;
			default:
				break;
		}
		return frameType;
	}
	
	/**
	 * Case-insensitive inverse lookup for video codec names; ids 7, 9, 10 and 11 each accept
	 * several spellings, and an unmatched name returns -1. Branches are tested in order and the
	 * first match wins.
	 */
	public static int videoCodecStringToId(String videoCodec)
	{
		int videoCodecId = -1;
		
		if (videoCodec.equalsIgnoreCase(Base64.subSequence("", 17 * 29)) || 
				videoCodec.equalsIgnoreCase(Base64.subSequence("", 104 + 31)) || 
				videoCodec.equalsIgnoreCase(Base64.subSequence("", 19 * 55)))
			videoCodecId = 7;
		else if (videoCodec.equalsIgnoreCase(FileChunk.concat(1510 / 252, "")))
			videoCodecId = 2;
		else if (videoCodec.equalsIgnoreCase(FileChunk.concat(63 * 63, "")))
			videoCodecId = 3;
		else if (videoCodec.equalsIgnoreCase(FileChunk.concat(31 * 25, "")))
			videoCodecId = 4;
		else if (videoCodec.equalsIgnoreCase(Base64.subSequence("", 37 + 6)))
			videoCodecId = 5;
		else if (videoCodec.equalsIgnoreCase(Base64.subSequence("", 779 / 246)))
			videoCodecId = 6;
		else if (videoCodec.equalsIgnoreCase(FileChunk.concat(-33 - 48, "")))
			videoCodecId = 8;
		else if (videoCodec.equalsIgnoreCase(Base64.subSequence("", 663 / 103)) || 
				videoCodec.equalsIgnoreCase(FileChunk.concat(72 + 45, "")) || 
				videoCodec.equalsIgnoreCase(FileChunk.concat(29 * 23, "")) || 
				videoCodec.equalsIgnoreCase(FileChunk.concat(944 / 171, "")))
			videoCodecId = 10;
		else if (videoCodec.equalsIgnoreCase(Base64.subSequence("", 843 / 170)) || 
				videoCodec.equalsIgnoreCase(Base64.subSequence("", 19 * 9)) || 
				videoCodec.equalsIgnoreCase(Base64.subSequence("", 11 * 5)) || 
				videoCodec.equalsIgnoreCase(Base64.subSequence("", 25 * 53)))
			videoCodecId = 11;
		else if (videoCodec.equalsIgnoreCase(Base64.subSequence("", -19 - -58)) || 
				videoCodec.equalsIgnoreCase(FileChunk.concat(1132 / 164, "")))
			videoCodecId = 9;
		
		return videoCodecId;
	}

	/**
	 * Video counterpart of audioCodecToString: known ids get a fixed label, and any other id gets
	 * a fixed prefix with the decimal id appended.
	 */
	public static String videoCodecToString(int videoCodec)
	{
		String frameType = FileChunk.concat(20 - -7, "") + videoCodec + "";
		
		switch (videoCodec)
		{
		case 2:
			frameType = FileChunk.concat(37 * 13, "");
			break;
		case 3:
			frameType = Base64.subSequence("", 19 * 51);
			break;
		case 4:
			frameType = Base64.subSequence("", 58 - 31);
			break;
		case 5:
			frameType = Base64.subSequence("", -56 - -28);
			break;
		case 6:
			frameType = FileChunk.concat(829 / 207, "");
			break;
		case 7:
			frameType = Base64.subSequence("", 1000 / 153);
			break;
		case 8:
			frameType = FileChunk.concat(27 * 51, "");
			break;
		case 9:
			frameType = Base64.subSequence("", 13 - -36);
			break;
		case 10:
			frameType = FileChunk.concat(-17 - -46, "");
			break;
		case 11:
			frameType = FileChunk.concat(93 - 31, "");
			break;
		default:
			break;
		}
		return frameType;
	}

	public static String frameTypeToString(int frameType)
	{
		String strFrameType = "";
		
		switch (frameType)
		{
			case 1:
				strFrameType = "";
				break;
			case 2:
				strFrameType = "";
				break;
			case 3:
				strFrameType = "";
				break;
	
			default:
				strFrameType = "";
				break;
		}
		
		return strFrameType;
	}

	/**
	 * Reads the frame type from the first-payload-byte slot of an array filled by readChunkHeader.
	 * That slot can hold a negative value because readChunkHeader stores the byte without masking,
	 * but the shift followed by the 0x03 mask still yields bits 4 and 5.
	 */
	public static int getFrameType(int[] ch)
	{
		return (ch[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
	}

	/**
	 * Keeps bits 4 and 5 of the first payload byte; 0x17 gives 1 (FLV_KFRAME) and 0x27 gives 2.
	 */
	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x03;
	}

	/**
	 * The audio codec id is the upper nibble of the first audio payload byte; 0xAF gives 10 and
	 * 0x2F gives 2. The 0x0F mask removes the sign bits when a negative byte value is passed in.
	 */
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0F;
	}

	/**
	 * The video codec id is the lower nibble of the first video payload byte; 0x17 gives 7.
	 */
	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0F;
	}

	/**
	 * Byte overload: the byte is sign-extended before the shift, but the mask still gives the
	 * unsigned result. For example, (byte)0x97 shifts to -7 and masks to 1, the same as 0x97.
	 */
	public static int getFrameType(byte firstByte)
	{
		return (firstByte >> 4) & 0x03;
	}
	
	/**
	 * Reads one whole tag starting at the stream's current position, which must be the start of a
	 * tag, for example right after readHeader. Size and timecode are decoded from 3 bytes each
	 * with BufferUtils.byteArrayToInt. The extended timecode byte and the stream id are skipped
	 * together, and the trailing 4-byte previous-tag-size is consumed so the stream ends at the
	 * next tag. Any read that reports end of stream makes the result null.
	 */
	public static AMFPacket readChunk(InputStream fis)
	{
		byte tmp[] = new byte[4];
		
		if (fis == null)
			return null;

		AMFPacket pack = null;
	    	    
		try
		{
	    	int rd = 0;
			rd = fis.read(tmp, 0, 1);
			if (rd != -1)
			{
				int type = tmp[0]&0xff;
				rd = fis.read(tmp, 0, 3);
				if (rd != -1)
				{
					int size = BufferUtils.byteArrayToInt(tmp, 0, 3, false);
					rd = fis.read(tmp, 0, 3);
					if (rd != -1)
					{
						// Only the three lower timecode bytes are used here; the fourth byte,
						// which readChunkHeader places in the top 8 bits, is skipped along with
						// the stream id by the next 4-byte read.
						long timecode = (long)BufferUtils.byteArrayToInt(tmp, 0, 3, false);
						rd = fis.read(tmp, 0, 4);
						if (rd != -1)
						{
							pack = new AMFPacket(type,0,size);
							pack.setTimecode(timecode);
							
							byte[] dataBuffer = new byte[size];
							rd = fis.read(dataBuffer);
							if (rd != -1)
							{
								// Reading the trailing previous-tag-size keeps the stream aligned
								// on the next tag header for the following call.
								pack.addData(dataBuffer,0,size);
								rd = fis.read(tmp, 0, 4);
							}
						}
					}
				}
			}
			
			// An end-of-stream result at any step, including the trailing size field, discards the
			// packet, so a tag cut off at the end of the input is not returned.
			if (rd == -1)
				pack=null;

		}
		catch(Exception e)
		{
			// Exceptions are logged rather than thrown, and pack keeps whatever value it had when
			// the exception occurred.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(28 - -12, "")+e.toString());
		}
	    	    	
		return pack;
	}

	/**
	 * Same tag layout as the InputStream version, but readFully throws on a short read, so a
	 * truncated tag or the end of input is caught and turned into null without logging.
	 */
	public static AMFPacket readChunk(DataInput in)
	{
		byte tmp[] = new byte[4];
		
		if (in == null)
			return null;

		AMFPacket pack = null;
	    	    
		try
		{
			in.readFully(tmp, 0, 1);
			int type = tmp[0]&0xff;
			in.readFully(tmp, 0, 3);
			int size = BufferUtils.byteArrayToInt(tmp, 0, 3, false);
			in.readFully(tmp, 0, 3);
			long timecode = (long)BufferUtils.byteArrayToInt(tmp, 0, 3, false);
			in.readFully(tmp, 0, 4);
			pack = new AMFPacket(type,0,size);
			pack.setTimecode(timecode);
			
			byte[] dataBuffer = new byte[size];
			in.readFully(dataBuffer);
			pack.addData(dataBuffer,0,size);
			in.readFully(tmp, 0, 4);
		}
		catch(Exception e)
		{
			pack = null;
		}
	    	    	
		return pack;
	}
	
	/**
	 * Steps back one tag. The file pointer must sit just after a 4-byte previous-tag-size, that
	 * is, at the start of a tag or at end of file. Example: a tag at 13 with a 100-byte payload
	 * stores size 111 at 124; called at 128, the method seeks to 124, reads 111, seeks to 128 -
	 * 115 = 13, fills ch as readChunkHeader does and leaves the pointer just past that tag's
	 * 11-byte header.
	 */
	public static void readPrevChunkHeader(RandomAccessFile rIn, byte[] data, int[] ch)
	{
		// 127 is the sentinel callers test for "no header read". It stays when rIn is null, when a
		// read fails, or when the stored size is 0 or negative, as in the field before the first
		// tag; in that last case the pointer ends back where it started.
		ch[FLV_CHUNKHEADER_ITYPE] = 127;
		
		if (rIn == null)
			return;
		
		try
		{
			
			rIn.seek(rIn.getFilePointer() - 4);
			
			rIn.readFully(data, 0, 4);
			
			int prevTS = BufferUtils.byteArrayToInt(data, 0, 4, false);
			if (prevTS > 0)
			{
				// After the 4-byte read the pointer is back at its starting position, which is why
				// this seek subtracts prevTS + 4 to reach the previous tag's type byte.
				rIn.seek(rIn.getFilePointer() - (prevTS + 4));
				
				rIn.readFully(data, 0, FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE);
				
				ch[FLV_CHUNKHEADER_ITYPE] = (data[0] & 0x000000FF);
				
				// The size is bytes 1 to 3 assembled most significant first, e.g. 00 01 2C gives
				// 300.
				ch[FLV_CHUNKHEADER_ISIZE] = (data[1] & 0x000000FF);
				ch[FLV_CHUNKHEADER_ISIZE] <<= 8;
				ch[FLV_CHUNKHEADER_ISIZE] |= (data[2] & 0x000000FF);
				ch[FLV_CHUNKHEADER_ISIZE] <<= 8;
				ch[FLV_CHUNKHEADER_ISIZE] |= (data[3] & 0x000000FF);
	
				// Byte 7 becomes the top 8 bits, above bytes 4, 5 and 6, so bytes 4 to 7 of 00 01
				// 02 03 give 0x03000102; writeChunk stores the timecode in this order.
				ch[FLV_CHUNKHEADER_ITIMECODE] = (data[7] & 0x000000FF);
				ch[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				ch[FLV_CHUNKHEADER_ITIMECODE] |= (data[4] & 0x000000FF);
				ch[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				ch[FLV_CHUNKHEADER_ITIMECODE] |= (data[5] & 0x000000FF);
				ch[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				ch[FLV_CHUNKHEADER_ITIMECODE] |= (data[6] & 0x000000FF);
				
				// Unlike in readChunkHeader, these two payload bytes are masked to the range 0 to
				// 255.
				ch[FLV_CHUNKHEADER_FIRSTBYTE] = (data[11] & 0x000000FF);
				ch[FLV_CHUNKHEADER_SECONDBYTE] = (data[12] & 0x000000FF);
				
				// step back over the two data bytes so the file points just past the tag header
				rIn.seek(rIn.getFilePointer() - 2);
			}
		}
		catch(Exception e)
		{
			// Errors are logged and not thrown; a failure before the type byte is parsed leaves
			// the 127 sentinel in place.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(12 - 17, "")+e.toString());
		}
	}
	
	/**
	 * Reads the tag header at the current file pointer, plus the first two payload bytes, into ch.
	 * It then seeks so the pointer sits at the first payload byte (header start + 11), ready for a
	 * payload read of ch[FLV_CHUNKHEADER_ISIZE] bytes. The 13-byte read needs two bytes after the
	 * header, which the trailing size field of a complete tag always supplies.
	 */
	public static void readChunkHeader(RandomAccessFile rIn, byte[] data, int[] ch)
	{
		ch[FLV_CHUNKHEADER_ITYPE] = 127;
		
		if (rIn == null)
			return;
		
		long cPos = 0;
		try
		{
			// cPos is kept because the 13-byte read moves two bytes past the header, and the final
			// seek must return to the payload start.
			cPos = rIn.getFilePointer();
			rIn.readFully(data, 0, FLV_CHUNKHEADER_BUFFERSIZE);
			
			ch[FLV_CHUNKHEADER_ITYPE] = (data[0] & 0x000000FF);
			
			ch[FLV_CHUNKHEADER_ISIZE] = (data[1] & 0x000000FF);
			ch[FLV_CHUNKHEADER_ISIZE] <<= 8;
			ch[FLV_CHUNKHEADER_ISIZE] |= (data[2] & 0x000000FF);
			ch[FLV_CHUNKHEADER_ISIZE] <<= 8;
			ch[FLV_CHUNKHEADER_ISIZE] |= (data[3] & 0x000000FF);

			ch[FLV_CHUNKHEADER_ITIMECODE] = (data[7] & 0x000000FF);
			ch[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			ch[FLV_CHUNKHEADER_ITIMECODE] |= (data[4] & 0x000000FF);
			ch[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			ch[FLV_CHUNKHEADER_ITIMECODE] |= (data[5] & 0x000000FF);
			ch[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			ch[FLV_CHUNKHEADER_ITIMECODE] |= (data[6] & 0x000000FF);
			
			// These two bytes are stored as signed Java bytes, so values of 0x80 and above become
			// negative; the codec and frame helpers mask after shifting, and
			// isVideoKeyFrame(int[]) masks the second byte.
			ch[FLV_CHUNKHEADER_FIRSTBYTE] = (data[11]);
			ch[FLV_CHUNKHEADER_SECONDBYTE] = (data[12]);
			
			rIn.seek(cPos + FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch(Exception e)
		{
			// Any failure, such as fewer than 13 bytes left in the file, resets the type to the
			// 127 sentinel.
			ch[FLV_CHUNKHEADER_ITYPE] = 127;
		}
	}
	
	/**
	 * Skips the 13-byte file header (signature and version, flags, header length, first
	 * previous-tag-size) without checking its contents, which leaves the stream at the first tag.
	 * Returns false for a null stream or when any read reports end of stream.
	 */
	public static boolean readHeader(InputStream fis)
	{
		boolean returnStatus = true;
		
		byte tmp[] = new byte[4];
		
		if (fis == null)
			return false;

		try
		{
			int rd = 0;
			
			// header - 4bytes
			rd = fis.read(tmp, 0, 4);
			if (rd != -1)
			{
				// skip flags - 1 byte
				rd = fis.read(tmp, 0, 1);
				if (rd != -1)
				{
					// skip header size
					rd = fis.read(tmp, 0, 4);
					if (rd != -1)
					{
						// skip previous chunk size
						rd = fis.read(tmp, 0, 4);
					}
				}
			}
			if (rd == -1)
				returnStatus = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(16 + 60, "")+e.toString());
		}
		
		return returnStatus;
	}

	/**
	 * DataInput form: readFully throws on a short header, which is logged and reported as false.
	 */
	public static boolean readHeader(DataInput in)
	{
		boolean returnStatus = true;
		
		byte tmp[] = new byte[4];
		
		if (in == null)
			return false;

		try
		{
			// skip header - 4bytes
			in.readFully(tmp, 0, 4);
			// skip flags - 1 byte
			in.readFully(tmp, 0, 1);
			// skip header size
			in.readFully(tmp, 0, 4);
			// skip previous chunk size
			in.readFully(tmp, 0, 4);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 50 + 17)+e.toString());
			returnStatus = false;
		}
		
		return returnStatus;
	}
	
    /**
     * Writes only the 13-byte file header: the signature, version 1, flags 5 (audio bit 4 plus
     * video bit 1), header length 9 and a zero previous-tag-size, with no metadata tag. Write
     * failures are logged, not thrown.
     */
    public static void writeShortHeader(OutputStream os)
    {
		byte tmp[] = new byte[4];

		if (os == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(-59 - 56, ""));
			return;
		}

		try
		{
			// FLV
			tmp[0] = 'F';
			tmp[1] = 'L';
			tmp[2] = 'V';
			tmp[3] = 1;
			os.write( tmp );
			// flags
			tmp[0] = 5;
			os.write( tmp, 0, 1 );
			// header size
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 9;
			os.write( tmp );
			// previous tag size
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 0;
			os.write( tmp );
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(63 * 31, "")+e.toString());
			e.printStackTrace(); 
		}    	
    }
    
    /**
     * Writes the same 13 bytes as the OutputStream overload, through DataOutput.
     */
    public static void writeShortHeader(DataOutput out)
    {
		byte tmp[] = new byte[4];

		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 63 - 43));
			return;
		}

		try
		{
			// FLV
			tmp[0] = 'F';
			tmp[1] = 'L';
			tmp[2] = 'V';
			tmp[3] = 1;
			out.write( tmp );
			// flags
			tmp[0] = 5;
			out.write( tmp, 0, 1 );
			// header size
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 9;
			out.write( tmp );
			// previous tag size
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 0;
			out.write( tmp );
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(56 + 121, "")+e.toString());
			e.printStackTrace(); 
		}    	
    }
    
    /**
     * Writes the header and metadata tag without codec ids or the name entry; passing -1 ids and a
     * null name makes writeHeader leave those entries out.
     */
    public static void writeHeader(OutputStream os, double duration, Map customMetaDataList)
	{
		writeHeader(os, duration, -1, -1, null, customMetaDataList);
	}	

    /**
     * Writes the same 13-byte header as writeShortHeader, followed by one data tag at timecode 0
     * whose AMF body is a fixed name string and a mixed array. The array always holds the duration
     * argument and a creation date formatted from the current time with SystemUtils' default time
     * zone and locale. Codec ids are added only when 0 or greater and the name only when not null,
     * and the custom entries come last. Write failures are logged, not thrown.
     */
    public static void writeHeader(OutputStream os, double duration, int audioCodec, int videoCodec, String resumename, Map customMetaDataList)
    {
		byte tmp[] = new byte[4];

		if (os == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(44 - -21, ""));
			return;
		}

		try
		{
			// FLV
			tmp[0] = 'F';
			tmp[1] = 'L';
			tmp[2] = 'V';
			tmp[3] = 1;
			os.write( tmp );

			// flags: 5 video and audio
			tmp[0] = 5;
			os.write( tmp, 0, 1 );

			// header size
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 9;
			os.write( tmp );

			// previous tag size
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 0;
			os.write( tmp );
			
			// data packet
			byte type = IVHost.CONTENTTYPE_DATA;
			
			Date nowDate = new Date();
			String creationDate = FastDateFormat.getInstance(Base64.subSequence("", 1030 / 171), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(nowDate);

			AMFDataList infoData = new AMFDataList();
			AMFDataMixedArray infoList = new AMFDataMixedArray();
			infoList.put(FileChunk.concat(157 / 37, ""), new AMFDataItem(duration));
			infoList.put(FileChunk.concat(376 / 104, ""), new AMFDataItem(creationDate));
			
			if (videoCodec >= 0)
				infoList.put(Base64.subSequence("", 93 + 119), new AMFDataItem(videoCodec));

			if (audioCodec >= 0)
				infoList.put(Base64.subSequence("", 31 - 4), new AMFDataItem(audioCodec));

			if (resumename != null)
				infoList.put(Base64.subSequence("", -65 - 51), new AMFDataItem(resumename));
				
			if (customMetaDataList != null)
			{
				// Each custom value is wrapped in a one-element array because
				// AMFUtils.convertParams takes an Object array. Only the first converted item is
				// stored, and a value that converts to null is left out.
				Object [] dataItem = new Object[1];
				for (String key : (Set<String>)customMetaDataList.keySet()) 
				{
					dataItem[0] = customMetaDataList.get(key);

					AMFData [] infoItem = AMFUtils.convertParams(dataItem);
					if (infoItem != null)
						infoList.put(key, infoItem[0]);
				}
			}			
			
			// The list order matters: the name string comes first and the property array second,
			// which is the order the AMF readers in this class index into.
			infoData.add(new AMFDataItem(FileChunk.concat(12 + 40, "")));
			infoData.add(infoList);
			byte[] dataBuffer = infoData.serialize();
			int packetSize = dataBuffer.length;

			ByteBuffer data = ByteBuffer.wrap(dataBuffer);
			// The tag is written at timecode 0 as the first tag of the file, so its payload starts
			// at byte 24: the 13-byte file header plus the 11-byte tag header.
			writeChunk(os, data, packetSize, 0, type);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(-29 - 20, "")+e.toString());
			e.printStackTrace(); 
		}    	
    }

	
    /**
     * Writes one complete tag: the type, a 24-bit payload size, the timecode's low 24 bits and
     * then its top 8 bits, a zero stream id, the payload, and a 4-byte previous-tag-size. The
     * payload is copied from the backing array starting at arrayOffset, ignoring position, so the
     * buffer must be array-backed and hold packetSize bytes there. Example: packetSize 0x012345
     * and timecode 0x01020304 give size bytes 01 23 45, timecode bytes 02 03 04 01 and a trailing
     * size of 0x00012350.
     */
    public static void writeChunk(OutputStream os, ByteBuffer data, int packetSize, long timecode, byte type)
    {
		byte tmp[] = new byte[4];
		
		if (os == null)
		{
			return;
		}

		// totalSize counts the header and the payload but not the 4-byte field itself. This is the
		// value readPrevChunkHeader and getLastTC use to step back to a tag's start.
		int totalSize = packetSize + FLV_CHUNKHEADER_HEADERSIZE;

		try
		{
			tmp[0] = type;
			os.write( tmp, 0, 1 );

			// Only the low 24 bits of packetSize fit in the size field, while the full packetSize
			// is used for the payload length and the trailing size.
			tmp[0] = (byte)(0xff & (packetSize>>16));			
			tmp[1] = (byte)(0xff & (packetSize>>8));
			tmp[2] = (byte)(0xff & packetSize);			
			os.write( tmp, 0, 3 );

			tmp[0] = (byte)(0xff & (timecode>>16));
			tmp[1] = (byte)(0xff & (timecode>>8));			
			tmp[2] = (byte)(0xff & timecode);
			// The fourth byte holds bits 24 to 31, matching how readChunkHeader reassembles byte 7
			// as the top of the timecode.
			tmp[3] = (byte)(0xff & (timecode>>24));
			os.write( tmp, 0, 4 );
			
			// stream id
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			os.write( tmp, 0, 3 );

			if (data != null)
			{
				// array() throws for a direct or read-only buffer; that exception is caught below
				// and logged together with the call's arguments.
				byte[] dataBuffer = data.array();
				int arrayOffset = data.arrayOffset();
				if (dataBuffer != null)
				{
					os.write( dataBuffer, arrayOffset, packetSize );
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(3 + 28, "")+packetSize);
				}
			}
			
			// previous tag size
			tmp[0] = (byte)(0xff & (totalSize >> 24));			
			tmp[1] = (byte)(0xff & (totalSize >> 16));
			tmp[2] = (byte)(0xff & (totalSize >> 8));			
			tmp[3] = (byte)(0xff & totalSize);
			os.write( tmp );
		}
		catch(Exception e)
		{
			// On failure, the exception and each argument are logged one line at a time, and
			// nothing is rethrown.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 105 - 88)+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(508 / 106, "")+type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(43 + 99, "")+data);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(87 + 122, "")+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(35 - 9, "")+packetSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 62 - 10)+tmp);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(-57 - -18, "")+os);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 6 - 51)+e.toString());
			
			e.printStackTrace(); 
		}
    }

    /**
     * DataOutput version with the same byte layout, 24-bit size field and array-backed buffer
     * requirement as the OutputStream writeChunk.
     */
    public static void writeChunk(DataOutput out, ByteBuffer data, int packetSize, long timecode, byte type)
    {
		byte tmp[] = new byte[4];
		if (out == null)
		{
			return;
		}

		int totalSize = packetSize + FLV_CHUNKHEADER_HEADERSIZE;

		try
		{
			tmp[0] = type;
			out.write( tmp, 0, 1 );

			tmp[0] = (byte)(0xff & (packetSize>>16));			
			tmp[1] = (byte)(0xff & (packetSize>>8));
			tmp[2] = (byte)(0xff & packetSize);			
			out.write( tmp, 0, 3 );

			tmp[0] = (byte)(0xff & (timecode>>16));
			tmp[1] = (byte)(0xff & (timecode>>8));			
			tmp[2] = (byte)(0xff & timecode);
			tmp[3] = (byte)(0xff & (timecode>>24));
			out.write( tmp, 0, 4 );
			
			// stream id
			tmp[0] = 0;
			tmp[1] = 0;
			tmp[2] = 0;
			out.write( tmp, 0, 3 );

			if (data != null)
			{
				byte[] dataBuffer = data.array();
				int arrayOffset = data.arrayOffset();
				if (dataBuffer != null)
				{
					out.write( dataBuffer, arrayOffset, packetSize );
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 1168 / 227)+packetSize);
				}
			}
			
			// previous tag size
			tmp[0] = (byte)(0xff & (totalSize >> 24));			
			tmp[1] = (byte)(0xff & (totalSize >> 16));
			tmp[2] = (byte)(0xff & (totalSize >> 8));			
			tmp[3] = (byte)(0xff & totalSize);
			out.write( tmp );
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(235 / 48, "")+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 55 * 23)+type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 13 * 21)+data);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(96 + 97, "")+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(682 / 219, "")+packetSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 695 / 136)+tmp);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(106 + 93, "")+out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 46 - -46)+e.toString());
			
			e.printStackTrace(); 
		}
    }
    
	/**
	 * Convenience overload that gives every data packet the plain data content type.
	 */
	public static List interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, long [] tcOffsets)
	{
		return interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTCs, videoTCs, dataTCs, null, tcOffsets);
	}
    
	/**
	 * Merges three per-stream queues into one list ordered by timecode, without writing anything
	 * or changing the input lists. Each timecode entry is a delta added to that stream's previous
	 * merged timecode, starting from tcOffsets, so audio entries 0, 23, 23 with an offset of 1000
	 * become 1000, 1023, 1046. The i-th buffer, and the i-th data type, must belong to the i-th
	 * timecode of the same stream. On return, tcOffsets holds each stream's last merged timecode,
	 * so the next batch continues from there.
	 */
	public static List<AMFPacket> interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, List dataTypes, long [] tcOffsets)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		try
		{

			long relAudioTC = 0;
			long relVideoTC = 0;
			long relDataTC = 0;
			
			// Long.MAX_VALUE marks an exhausted stream so it never wins the comparison; the loop
			// ends once all three indexes reach their list sizes.
			long muxAudioTC = Long.MAX_VALUE;
			long muxVideoTC = Long.MAX_VALUE;
			long muxDataTC = Long.MAX_VALUE;
			
			long lastAudioTC = tcOffsets[0];
			long lastVideoTC = tcOffsets[1];
			long lastDataTC = tcOffsets[2];
			
			int audioTSIndex = 0;
			int videoTSIndex = 0;
			int dataTSIndex = 0;
			
			ByteBuffer dataBuffer = null;

			while (audioTCs.size() != audioTSIndex || videoTCs.size() != videoTSIndex || dataTCs.size() != dataTSIndex)
			{
				muxAudioTC = Long.MAX_VALUE;
				muxVideoTC = Long.MAX_VALUE;
				muxDataTC = Long.MAX_VALUE;
				
				if (audioTCs.size() > audioTSIndex)
				{
					relAudioTC = ((Long)audioTCs.get(audioTSIndex)).longValue();
					muxAudioTC = relAudioTC + lastAudioTC;
				}
				if (videoTCs.size() > videoTSIndex)
				{
					relVideoTC = ((Long)videoTCs.get(videoTSIndex)).longValue();
					muxVideoTC = relVideoTC + lastVideoTC;
				}
				if (dataTCs.size() > dataTSIndex)
				{
					relDataTC = ((Long)dataTCs.get(dataTSIndex)).longValue();
					muxDataTC = relDataTC + lastDataTC;
				}

				AMFPacket pack = null;

				// On equal timecodes, data wins over video and video wins over audio; with data,
				// video and audio all at 40, the data packet is emitted first.
				if (muxDataTC <= muxVideoTC && muxDataTC <= muxAudioTC)
				{
					dataBuffer = (ByteBuffer)dataBuffers.get(dataTSIndex);				
					byte packetType;
					if (dataTypes == null)
						packetType = IVHost.CONTENTTYPE_DATA;
					else
						packetType = ((Integer)dataTypes.get(dataTSIndex)).byteValue();
					
					pack = new AMFPacket();
					pack.setType(packetType);
					// timecode keeps the stream-relative delta, while absTimecode holds the merged
					// running value that the list form of writePackets later offsets by a
					// reference time.
					pack.setTimecode(relDataTC);
					pack.setAbsTimecode(muxDataTC);
					pack.setDataBuffer(dataBuffer);
					lastDataTC = muxDataTC;
					dataTSIndex++;
				}
				else if (muxVideoTC <= muxAudioTC && muxVideoTC <= muxDataTC)
				{
					dataBuffer = (ByteBuffer)videoBuffers.get(videoTSIndex);
					pack = new AMFPacket();
					pack.setType(IVHost.CONTENTTYPE_VIDEO);
					pack.setTimecode(relVideoTC);
					pack.setAbsTimecode(muxVideoTC);
					pack.setDataBuffer(dataBuffer);
					lastVideoTC = muxVideoTC;
					videoTSIndex++;
				}
				else
				{
					dataBuffer = (ByteBuffer)audioBuffers.get(audioTSIndex);
					pack = new AMFPacket();
					pack.setType(IVHost.CONTENTTYPE_AUDIO);
					pack.setTimecode(relAudioTC);
					pack.setAbsTimecode(muxAudioTC);
					pack.setDataBuffer(dataBuffer);
					lastAudioTC = muxAudioTC;
					audioTSIndex++;
				}
				
				if (pack != null)
				{
					packets.add(pack);
				}
			} 
			
			// Written back only on success; if an exception interrupts the merge, tcOffsets keeps
			// its old values while the returned list still holds the packets merged so far.
			tcOffsets[0] = lastAudioTC;
			tcOffsets[1] = lastVideoTC;
			tcOffsets[2] = lastDataTC;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 8 - 21)+audioTCs.size()+Base64.subSequence("", 15 * 39)+videoTCs.size()+FileChunk.concat(1371 / 228, "")+dataTCs.size()+FileChunk.concat(119 - 116, "")+e.toString());
			e.printStackTrace(); 
		}
		
		return packets;
	}
	
	/**
	 * Writes already merged packets, each with timecode absTimecode minus referenceTime, so 5040
	 * with a reference of 5000 is written as 40. A negative result is logged as a warning and
	 * clamped to 0. The payload length is the buffer's limit, and the bytes are taken from its
	 * backing array as in writeChunk.
	 */
	public static void writePackets(OutputStream os, List packets, long referenceTime)
	{
		try
		{
		
			for(AMFPacket pack:(List<AMFPacket>)packets) 
	        {
	    		ByteBuffer dataBuffer = pack.getDataBuffer();
	    					    		
	    		long relTC = pack.getAbsTimecode() - referenceTime;
	    		
	    		if (relTC < 0)
	    		{
	    			WMSLoggerFactory.getLogger(FLVUtils.class).warn(FileChunk.concat(-38 - 34, "")+pack.getAbsTimecode()+""+referenceTime);
	    			relTC = 0;
	    		}
	    		writeChunk(os, dataBuffer, dataBuffer.limit(), relTC, (byte)pack.getType());
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(29 * 25, "")+e.toString());
			e.printStackTrace(); 
		}
    } 
	
	/**
	 * Overload that uses the plain data type for every data packet and no timecode adjuster.
	 */
	public static void writePackets(OutputStream os, List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, long [] tcOffsets)
	{
		writePackets(os, audioBuffers, videoBuffers, dataBuffers, audioTCs, videoTCs, dataTCs, null, tcOffsets);
	}
		
	/**
	 * Overload with no timecode adjuster.
	 */
	public static void writePackets(OutputStream os, List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, List dataTypes, long [] tcOffsets)
	{
		writePackets(os, audioBuffers, videoBuffers, dataBuffers, audioTCs, videoTCs, dataTCs, dataTypes, tcOffsets, null);
	}
    
	/**
	 * Merges and writes the three queues with the same delta rule and tie order as
	 * interleavePackets, but consumes them. Each written entry is removed from the front of its
	 * timecode and buffer lists, and from dataTypes if given, so on success all lists end empty.
	 * Tags carry the merged timecode itself, not a relative one. For data tags, adjustTC may
	 * return a replacement buffer for the merged timecode; a null return keeps the original.
	 */
	public static void writePackets(OutputStream os, List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, List dataTypes, long [] tcOffsets, IFLVWriterAdjustTimecode adjustTC)
	{
		try
		{

			long relAudioTC = 0;
			long relVideoTC = 0;
			long relDataTC = 0;
			
			long muxAudioTC = Long.MAX_VALUE;
			long muxVideoTC = Long.MAX_VALUE;
			long muxDataTC = Long.MAX_VALUE;
			
			long lastAudioTC = tcOffsets[0];
			long lastVideoTC = tcOffsets[1];
			long lastDataTC = tcOffsets[2];
			
			ByteBuffer dataBuffer = null;

			// The loop runs until every timecode list is empty; each pass reads index 0 of the
			// chosen stream's buffer list, so that list needs an entry for every timecode.
			while (audioTCs.size() != 0 || videoTCs.size() != 0 || dataTCs.size() != 0)
			{
				muxAudioTC = Long.MAX_VALUE;
				muxVideoTC = Long.MAX_VALUE;
				muxDataTC = Long.MAX_VALUE;
				
				if (audioTCs.size() > 0)
				{
					relAudioTC = ((Long)audioTCs.get(0)).longValue();
					muxAudioTC = relAudioTC + lastAudioTC;
				}
				if (videoTCs.size() > 0)
				{
					relVideoTC = ((Long)videoTCs.get(0)).longValue();
					muxVideoTC = relVideoTC + lastVideoTC;
				}
				if (dataTCs.size() > 0)
				{
					relDataTC = ((Long)dataTCs.get(0)).longValue();
					muxDataTC = relDataTC + lastDataTC;
				}
					
				if (muxDataTC <= muxVideoTC && muxDataTC <= muxAudioTC)
				{
					dataBuffer = (ByteBuffer)dataBuffers.get(0);				
					byte packetType;
					if (dataTypes == null)
						packetType = IVHost.CONTENTTYPE_DATA;
					else
						packetType = ((Integer)dataTypes.get(0)).byteValue();
					
					if (adjustTC != null)
					{
						ByteBuffer newDataBuffer = adjustTC.adjustDataTimecode(dataBuffer, packetType, muxDataTC);
						if (newDataBuffer != null)
							dataBuffer = newDataBuffer;
					}
					
		    		// The payload length is the limit of the possibly replaced buffer, so a
		    		// rewritten data packet of a different size is written with its own size.
		    		writeChunk(os, dataBuffer, dataBuffer.limit(), muxDataTC, packetType);
					lastDataTC = muxDataTC;
		            if (dataTypes != null)
		    			dataTypes.remove(0);
					dataBuffers.remove(0);
					dataTCs.remove(0);
				}
				else if (muxVideoTC <= muxAudioTC && muxVideoTC <= muxDataTC)
				{
					dataBuffer = (ByteBuffer)videoBuffers.get(0);
		    		writeChunk(os, dataBuffer, dataBuffer.limit(), muxVideoTC, IVHost.CONTENTTYPE_VIDEO);
					lastVideoTC = muxVideoTC;
					videoBuffers.remove(0);
					videoTCs.remove(0);
				}
				else
				{
					dataBuffer = (ByteBuffer)audioBuffers.get(0);
		    		writeChunk(os, dataBuffer, dataBuffer.limit(), muxAudioTC, IVHost.CONTENTTYPE_AUDIO);
					lastAudioTC = muxAudioTC;
					audioBuffers.remove(0);
					audioTCs.remove(0);
				}
			} 
			
			// Saved back only when the loop finishes; an exception leaves tcOffsets unchanged even
			// though the lists have already lost the entries written.
			tcOffsets[0] = lastAudioTC;
			tcOffsets[1] = lastVideoTC;
			tcOffsets[2] = lastDataTC;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(513 / 83, "")+audioTCs.size()+Base64.subSequence("", 230 / 40)+videoTCs.size()+FileChunk.concat(265 / 60, "")+dataTCs.size()+Base64.subSequence("", -61 + 118)+e.toString());
			e.printStackTrace(); 
		}
	}

	/**
	 * Rebases the three streams so the earliest first timecode becomes 0, and returns the amount
	 * removed. Only index 0 of each list changes, but because the merge methods add each later
	 * entry to the previous merged timecode, shifting the first entry shifts the whole stream.
	 * Example: audio starts at 1500, video at 1480 and data is empty; the minimum is 1480, audio
	 * becomes 20, video becomes 0, and 1480 is returned. With all lists empty the result is
	 * Long.MAX_VALUE.
	 */
	public static long adjustFirstPacketTCs(List audioTCs, List videoTCs, List dataTCs)
	{
		// subtract absolute offset
		long audioTC = Long.MAX_VALUE;
		long videoTC = Long.MAX_VALUE;
		long dataTC = Long.MAX_VALUE;

		if (audioTCs.size() > 0)
			audioTC = ((Long)audioTCs.get(0)).longValue();
		if (videoTCs.size() > 0)
			videoTC = ((Long)videoTCs.get(0)).longValue();
		if (dataTCs.size() > 0)
			dataTC = ((Long)dataTCs.get(0)).longValue();

		long a = 0;
		long v = 0;
		long d = 0;
		
		long minAVTC = Math.min(audioTC, videoTC);
		long minDataTC = dataTC;
		long minTC = Math.min(minAVTC, minDataTC);
		
		if (audioTCs.size() > 0)
		{
			a = ((Long)audioTCs.get(0)).longValue();
			audioTCs.set(0, new Long(a-minTC));
		}
		if (videoTCs.size() > 0)
		{
			v = ((Long)videoTCs.get(0)).longValue();
			videoTCs.set(0, new Long(v-minTC));
		}
		if (dataTCs.size() > 0)
		{
			d = ((Long)dataTCs.get(0)).longValue();
			dataTCs.set(0, new Long(d-minTC));
		}
		
		return minTC;
	}
	
	/**
	 * Update the duration stored in the metadata of the specified FLV file.
	 * 
	 * @param file
	 *            the file to modify
	 * @param duration
	 *            the new duration
	 */
	public static void writeDuration(File file, double duration)
	{
		RandomAccessFile rf = null;
		try
		{
			// The file is opened through WMSRandomAccessFile with a fixed access mode and closed
			// in the separate block below, whether or not the update succeeded.
			rf = new WMSRandomAccessFile(file.toString(), FileChunk.concat(62 + 20, ""));
			// The fast path assumes a fixed layout: the first tag's payload starts at 24, after
			// the 13-byte file header and the 11-byte tag header, so offset 44 lies 20 bytes into
			// it. The 8 bytes there are compared with a fixed key.
			rf.seek(44);
			byte[] nameData = new byte[8];
			rf.read(nameData);
			String nameDataStr = "";
			try
			{
				nameDataStr = new String(nameData);
			}
			catch (Exception e)
			{
			}

			boolean scanBody = true;
			if (scanBody && (nameDataStr != null && nameDataStr.equals(FileChunk.concat(734 / 192, ""))))
			{
				// The value goes at 53 because the 8 key bytes end at 51 and one type byte follows
				// at 52; writeDouble stores it big-endian, as AMF0 numbers are encoded.
				rf.seek(53);
				rf.writeDouble(duration);
				scanBody = false;
			}

			if (scanBody)
			{
				// seek to start of packet list
				rf.seek(13);
				
				int[] chunk = new int[5];
				byte[] data = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];

				// This leaves the pointer at the first tag's payload, so the read below gets the
				// whole payload.
				FLVUtils.readChunkHeader(rf, data, chunk);

				// data packet (AMF0 or AMF3)
				if (chunk[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18 || chunk[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 15)
				{
					// total metadata packet size
					byte[] packetData = new byte[chunk[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
					// The payload is read in full so it can be scanned; the pointer then ends at
					// the payload's end, which the seek below relies on.
					rf.read(packetData, 0, packetData.length);

					// Scans for the AMF0 encoding of a key named duration followed by a number:
					// the low length byte 8, the eight characters, then the number type byte 0.
					// The double starts 10 bytes after the match.
					for (int i = 0; i < packetData.length - 10; i++)
					{
						if (packetData[i + 0] == 8 && packetData[i + 1] == 'd' && packetData[i + 2] == 'u' && packetData[i + 3] == 'r' && packetData[i + 4] == 'a' && packetData[i + 5] == 't' && packetData[i + 6] == 'i'
								&& packetData[i + 7] == 'o' && packetData[i + 8] == 'n' && packetData[i + 9] == 0)
						{
							// Moves back from the payload end to the payload start plus i + 10.
							// With a 300-byte payload and a match at i = 20, the pointer goes back
							// 300 and forward 30, to the value's first byte. Only the first match
							// is updated.
							rf.seek(rf.getFilePointer() - chunk[FLVUtils.FLV_CHUNKHEADER_ISIZE] + i + 10);
							rf.writeDouble(duration);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 67 + 20) + e.toString());
			e.printStackTrace();
		}

		// Closing happens outside the first try, so the file is released after both a successful
		// update and a logged failure.
		try
		{
			if (rf != null)
				rf.close();
			rf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(844 / 203, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Finds a file's last timecode in two ways. First, if the first tag is a data tag whose second
	 * AMF item is a mixed array containing a fixed key, the double stored under a fixed key is
	 * multiplied by 1000 and rounded, so 12.3456 becomes 12346. Otherwise it reads the last tag's
	 * header by way of the trailing previous-tag-size. If both fail, 0 is returned.
	 */
	public static long getLastTC(File vidFile)
	{
		long lastTC = 0;

		boolean tcFound = false;

		// try to retrieve from the metadata
		if (tcFound == false)
		{
			BufferedInputStream fis = null;
			try
			{
				fis = new BufferedInputStream(new FileInputStream(vidFile));

				FLVUtils.readHeader(fis);

				// readChunk returns null for a file too short to hold a whole tag; the
				// NullPointerException from getType is then caught below, and the method falls
				// through to the tail scan.
				AMFPacket packet = FLVUtils.readChunk(fis);

				if (packet.getType() == IVHost.CONTENTTYPE_DATA)
				{
					AMFDataList amfData = new AMFDataList(packet.getData());
					if (amfData.size() > 1 && amfData.get(1).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
					{
						AMFDataMixedArray dataItems = (AMFDataMixedArray)amfData.get(1);
						if (dataItems.containsKey(FileChunk.concat(63 * 63, "")))
						{
							lastTC = Math.round(dataItems.getDouble(FileChunk.concat(29 - -18, "")) * 1000);
							tcFound = true;
						}
					}
				}
			}
			catch (Exception e1)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 25 + 119) + e1.toString());
			}

			try
			{
				if (fis != null)
					fis.close();
				fis = null;
			}
			catch (Exception e1)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 107 + 60) + e1.toString());
			}
		}

		// just read it from the last tag manually
		if (tcFound == false)
		{
			RandomAccessFile rin = null;

			try
			{
				rin = new WMSRandomAccessFile(vidFile.toString(), "r");

				long size = rin.length();

				// More than 17 bytes means at least the 13-byte header and a 4-byte trailing size
				// are present.
				if (size > 17)
				{
					// The last 4 bytes hold the final tag's total size; a 1000-byte file ending in
					// 111 puts that tag at 1000 - 115 = 885.
					rin.seek(size - 4);
					int prevTS = rin.readInt();

					if (prevTS > 0)
					{
						rin.seek(size - (prevTS + 4));

						int[] chunk = new int[FLV_CHUNKHEADER_VALUESIZE];
						FLVUtils.readChunkHeader(rin, new byte[FLV_CHUNKHEADER_BUFFERSIZE], chunk);
						// The mask reads the 32-bit timecode as unsigned, so a top byte of 0x80 or
						// more still gives a positive value. If readChunkHeader failed, the fresh
						// array's timecode slot is still 0.
						lastTC = (chunk[FLV_CHUNKHEADER_ITIMECODE] & 0x00ffffffffL);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(-66 - -36, "") + e.toString());
			}

			try
			{
				if (rin != null)
					rin.close();
				rin = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(19 * 43, "") + e.toString());
			}
		}

		return lastTC;

	}
	
	/**
	 * A video packet of at least 2 bytes is a keyframe when its frame type is FLV_KFRAME. For
	 * codec 7 the second byte must also be 1, so 0x17 0x01 counts, while 0x17 0x00, which
	 * isVideoCodecConfig treats as configuration, does not.
	 */
	public static boolean isVideoKeyFrame(AMFPacket pack)
	{
		// Check for video keyframe
		boolean keyFrame = false;
	
		if (pack.getType() == IVHost.CONTENTTYPE_VIDEO && pack.getSize() >= 2)
		{
			int firstByte = pack.getFirstByte();
			keyFrame = (getFrameType(firstByte) == FLVUtils.FLV_KFRAME);
			if (keyFrame == true)
			{
				int secondByte = pack.getSecondByte();
	
				if (getVideoCodec(firstByte) == 7)
				{
					if (secondByte != 1)
						keyFrame = false;
				}
			}
		}
		return keyFrame;
	}

	/**
	 * True for a video packet whose codec is 7, 8, 10 or 11 and whose second byte is 0. For
	 * example, 0x17 0x00 qualifies and 0x17 0x01 does not; other codecs never qualify.
	 */
	public static boolean isVideoCodecConfig(AMFPacket pack)
	{
		// Check for a video codec configuration packet
		boolean result = false;
	
		if (pack.getType() == IVHost.CONTENTTYPE_VIDEO && pack.getSize() >= 2)
		{
			int firstByte = pack.getFirstByte();
			int secondByte = pack.getSecondByte();
			int videoCodec = getVideoCodec(firstByte);
			if (
					(videoCodec == 7 ||
					videoCodec == 10 ||
					videoCodec == 11 ||
					videoCodec == 8)
					&&
					secondByte == 0)
				result = true;
		}
		
		return result;
	}

	/**
	 * True for an audio packet with codec 9 or 10 in the upper nibble and a second byte of 0. For
	 * example, 0xAF 0x00 qualifies, while 0xAF 0x01 and 0x2F 0x00 do not.
	 */
	public static boolean isAudioCodecConfig(AMFPacket pack)
	{
		// Check for an audio codec configuration packet
		boolean result = false;
	
		if (pack.getType() == IVHost.CONTENTTYPE_AUDIO && pack.getSize() >= 2)
		{
			int firstByte = pack.getFirstByte();
			int secondByte = pack.getSecondByte();
			int audioCodec = getAudioCodec(firstByte);
			if (
					(audioCodec == 10 ||
					audioCodec == 9
					)
					&&
					secondByte == 0)
				result = true;
		}
		
		return result;
	}

	/**
	 * Returns the MP3 layer for codec 2 audio packets of at least 5 bytes, passing
	 * MP3Utils.getLayer the data after the first flag byte; anything else gives -1.
	 */
	public static int getAudioMP3Layer(AMFPacket pack)
	{
		// Determine the MP3 layer of an audio packet
		int layer = -1;
	
		if (pack.getType() == IVHost.CONTENTTYPE_AUDIO && pack.getSize() >= 2)
		{
			if (getAudioCodec(pack.getFirstByte()) == 2)
			{
				if (pack.getSize() >= 5)
				{
					layer = MP3Utils.getLayer(pack.getData(), 1, pack.getSize() - 1);
				}
			}
		}
		return layer;
	}
	
	/**
	 * Returns -1 for non-audio or empty packets, otherwise the upper nibble of the first byte.
	 */
	public static int getAudioCodec(AMFPacket pack)
	{
		if (pack.getType() == IVHost.CONTENTTYPE_AUDIO && pack.getSize() >= 1)
		{
			return getAudioCodec(pack.getFirstByte());
		}
		return -1;
	}
	
	/**
	 * Returns -1 for non-video or empty packets, otherwise the lower nibble of the first byte.
	 */
	public static int getVideoCodec(AMFPacket pack)
	{
		if (pack.getType() == IVHost.CONTENTTYPE_VIDEO && pack.getSize() >= 1)
		{
			return getVideoCodec(pack.getFirstByte());
		}
		return -1;
	}
	
	/**
	 * Non-video or empty packets report FLV_PFRAME rather than a separate value.
	 */
	public static int getVideoFrameType(AMFPacket pack)
	{
		if (pack.getType() == IVHost.CONTENTTYPE_VIDEO && pack.getSize() >= 1)
		{
			int frameType = getFrameType(pack.getFirstByte());
			return frameType;
		}
		return FLV_PFRAME;
	}

	/**
	 * Returns the signed composition offset for codecs 7, 8, 10 and 11 in video packets of at
	 * least 5 bytes; any other packet gives 0.
	 */
	public static int getVideoTimecodeOffset(AMFPacket pack)
	{
		if (pack.getType() == IVHost.CONTENTTYPE_VIDEO && (pack.getSize() >= 5))
		{
			byte[] packetData = pack.getData();
			int videoCodec = getVideoCodec(packetData[0]);
			
			if (videoCodec == 7 ||
					videoCodec == 11 ||
					videoCodec == 10 ||
					videoCodec == 8)
			{
				return getVideoTimecodeOffset(packetData);
			}
			
			return 0;
		}
		return 0;
	}

	/**
	 * Reads bytes 2 to 4 as a 24-bit value with BufferUtils.byteArrayToInt and sign-extends it, so
	 * the offset can be negative. Other codecs, or arrays shorter than 5 bytes, give 0.
	 */
	public static int getVideoTimecodeOffset(byte[] packetData)
	{
		int videoTimecodeOffset = 0;
		if (packetData.length >= 5)
		{
			int videoCodec = getVideoCodec(packetData[0]);
			
			if (videoCodec == 7 ||
					videoCodec == 11 ||
					videoCodec == 10 ||
					videoCodec == 8)
			{
				videoTimecodeOffset = BufferUtils.byteArrayToInt(packetData, 2, 3);
				// sign-extend the 24-bit offset
				if ((videoTimecodeOffset & 0x00800000) == 0x00800000)
				{
					// For example, 0xFFFFD8 has bit 23 set and becomes 0xFFFFFFD8, which is -40,
					// while 0x000028 stays 40.
					videoTimecodeOffset |= 0xff000000;
				}
			}
		}
		return videoTimecodeOffset;
	}
	
	/**
	 * Same test as the packet form, applied to the buffer's first two absolute bytes; the position
	 * is ignored, and only the limit must be at least 2.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer packetData)
	{
		// Check for video keyframe
		boolean keyFrame = false;
		
		if (packetData.limit() >= 2)
		{
			int firstByte = packetData.get(0) & 0x000000FF;
			keyFrame = (getFrameType(firstByte) == FLVUtils.FLV_KFRAME);
			if (keyFrame == true)
			{
				int secondByte = packetData.get(1) & 0x000000FF;

				if (getVideoCodec(firstByte) == 7)
				{
					if (secondByte != 1)
						keyFrame = false;
				}
			}
		}
		return keyFrame;
	}

	/**
	 * Applies the same keyframe rule to a raw payload array.
	 */
	public static boolean isVideoKeyFrame(byte[] packetData)
	{
		// Check for video keyframe
		boolean keyFrame = false;
		
		if (packetData.length >= 2)
		{
			int firstByte = packetData[0] & 0x000000FF;
			keyFrame = (getFrameType(firstByte) == FLVUtils.FLV_KFRAME);
			if (keyFrame == true)
			{
				int secondByte = packetData[1] & 0x000000FF;

				if (getVideoCodec(firstByte) == 7)
				{
					if (secondByte != 1)
						keyFrame = false;
				}
			}
		}
		return keyFrame;
	}
	
	/**
	 * Keyframe test on a header array from readChunkHeader: the type must be 9, the video tag
	 * type, and then the same frame-type and codec-7 second-byte rules apply. The 127 sentinel and
	 * any other type give false.
	 */
	public static boolean isVideoKeyFrame(int[] ch)
	{
		// Check for video keyframe
		boolean keyFrame = false;

		if (ch[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 9)
		{
			keyFrame = (getFrameType(ch[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME);
			if (keyFrame == true)
			{
				// Masked because readChunkHeader stores this byte as a signed value.
				int secondByte = ch[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE] & 0x000000FF;

				if (getVideoCodec(ch[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == 7)
				{
					if (secondByte != 1)
						keyFrame = false;
				}
			}
		}
		return keyFrame;
	}
	
	/**
	 * Builds a new packet whose payload has its timecode field rewritten by the ByteBuffer
	 * overload, copying type, source, timecode and absTimecode from the original. Returns null
	 * when the packet is empty, has no buffer, or its payload was not changed, and in those cases
	 * callers can keep the original packet.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket pack, long newTC)
	{
		AMFPacket newPacket = null;
		
		try
		{
			if (pack.getSize() > 0)
			{
				ByteBuffer pdata = pack.getDataBuffer();
				if (pdata != null)
				{
					ByteBuffer newPData = updateOnCuePointTimecode(pdata, pack.getType(), newTC);
					if (newPData != null)
					{
						byte[] nPData = new byte[newPData.limit()];
						// The bulk get copies limit bytes starting at position 0 of the wrapped
						// array, and the position is put back afterwards.
						int opos = newPData.position();
						newPData.get(nPData);
						newPData.position(opos);

						newPacket = new AMFPacket(pack.getType(), pack.getSrc(), nPData.length);
						newPacket.setTimecode(pack.getTimecode());
						newPacket.setAbsTimecode(pack.getAbsTimecode());
						newPacket.addData(nPData,0,nPData.length);
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence("", 37 * 3)+e.toString());
		}
		
		return newPacket;

	}
	
	/**
	 * Parses the payload as an AMF list. The first item must be a string equal, ignoring case, to
	 * a fixed name, and the second an object or mixed array containing a fixed key. Then newTC /
	 * 1000.0 is stored under a key in that container, so 12500 becomes 12.5. The modified list is
	 * serialized again and wrapped; otherwise the result is null. Errors are logged and also give
	 * null.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer packetData, int packetType, long newTC)
	{
		ByteBuffer newPacketData = null;
		
		try
		{
			if (packetData != null && packetData.limit() > 0)
			{
				AMFDataList inputData = new AMFDataList(packetData);
				
				if (inputData != null && inputData.size() >= 2 && inputData.get(0).getType() == AMFData.DATA_TYPE_STRING && inputData.getString(0).equalsIgnoreCase(Base64.subSequence("", 22 - 8)))
				{
					int inputDataType = inputData.get(1).getType();
					if (inputDataType == AMFData.DATA_TYPE_OBJECT
							|| inputDataType == AMFData.DATA_TYPE_MIXED_ARRAY)
					{
						boolean isModified = false;
						
						switch (inputDataType)
						{
						case AMFData.DATA_TYPE_OBJECT:
							AMFDataObj dataObj = (AMFDataObj)inputData.get(1);
							if (dataObj.containsKey(FileChunk.concat(35 - 23, "")))
							{
								dataObj.put(FileChunk.concat(52 - -25, ""), new AMFDataItem(newTC / 1000.0));
								isModified = true;
							}
							break;
						case AMFData.DATA_TYPE_MIXED_ARRAY:
							AMFDataMixedArray dataArray = (AMFDataMixedArray)inputData.get(1);
							if (dataArray.containsKey(Base64.subSequence("", 15 - -12)))
							{
								dataArray.put(FileChunk.concat(482 / 99, ""), new AMFDataItem(newTC / 1000.0));
								isModified = true;
							}
							break;
						}
						
						if (isModified)
						{
							// AMF3 data packets are serialized with type 3, all others with 0
							int datatype = 0;
							if (packetType == IVHost.CONTENTTYPE_DATA3)
								datatype = 3;

							byte [] outBuffer = inputData.serialize(datatype);
							if (outBuffer != null)
								newPacketData = ByteBuffer.wrap(outBuffer);
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(682 / 108, "")+e.toString());
		}
		return newPacketData;
	}

	/**
	 * True for a data or AMF3 data packet whose AMF list names a fixed handler. A leading zero
	 * byte is skipped before parsing. If the first string equals one fixed name, the handler is
	 * read from the next item instead, and the handler string must have at least one item after
	 * it.
	 */
	public static boolean isOnMetadataPacket(AMFPacket pack)
	{
		boolean isMetadataPack = false;
		
		if (pack.getType() == IVHost.CONTENTTYPE_DATA
				|| pack.getType() == IVHost.CONTENTTYPE_DATA3)
		{
			byte[] packetData = pack.getData();
			if (packetData != null && packetData.length > 0)
			{
				int offset = 0;
				if (packetData[0] == 0)
					offset++;
				
				AMFDataList inputData = new AMFDataList(packetData, offset, packetData.length-offset);
				
				if (inputData.size() > 1 && inputData.get(0).getType() == AMFData.DATA_TYPE_STRING)
				{
			    	String inputName = inputData.getString(0);
			    	
			    	int inputIndex = 0;
			    	if (inputName.equals(FileChunk.concat(503 / 92, "")))
			    		inputIndex++;
					
			    	if (inputData.size() > inputIndex+1 && inputData.get(inputIndex).getType() == AMFData.DATA_TYPE_STRING)
					{
			    		String scriptHandler = inputData.getString(inputIndex);
			    		if (scriptHandler.equalsIgnoreCase(FileChunk.concat(350 / 80, "")))
			    			isMetadataPack = true;
					}
				}
			}
		}
		
		return isMetadataPack;
	}
	
	/**
	 * Parses the same layout as isOnMetadataPacket but does not check the packet type. It returns
	 * null unless the handler matches and the next item is an object or mixed array. That
	 * container's entries are copied into a map, and each known property then fills a new
	 * OnMetadataBasic: text fields through toString and numeric fields through
	 * AMFDataItem.doubleValue.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket pack)
	{
		OnMetadataBasic metaData = null;
		
		try
		{

			byte[] packetData = pack.getData();
			if (packetData != null && packetData.length > 0)
			{
				int offset = 0;
				if (packetData[0] == 0)
					offset++;
				
				AMFDataList inputData = new AMFDataList(packetData, offset, packetData.length-offset);
	
				if (inputData.size() > 1 && inputData.get(0).getType() == AMFData.DATA_TYPE_STRING)
				{
			    	// The optional leading name item is removed from the parsed list, so
			    	// afterwards the handler is always at index 0 and its properties at index 1.
			    	if (inputData.getString(0).equals(Base64.subSequence("", -6 - -50)))
			    		inputData.remove(0);
					
			    	if (inputData.size() > 1 && inputData.get(0).getType() == AMFData.DATA_TYPE_STRING)
					{
						String scriptHandler = inputData.getString(0);
						if (scriptHandler.equalsIgnoreCase(Base64.subSequence("", 1112 / 206)))
						{

							int infoObjectType = inputData.get(1).getType();
							if (infoObjectType == AMFData.DATA_TYPE_OBJECT
								|| infoObjectType == AMFData.DATA_TYPE_MIXED_ARRAY)
							{
								
								// Both container kinds are reduced to one key-to-value map, so the
								// property lookups below work the same way for either.
								Map infoProps = new HashMap();
								if (infoObjectType == AMFData.DATA_TYPE_OBJECT)
								{
									AMFDataObj infoObject = (AMFDataObj)inputData.get(1);
									
									for (String key : (List<String>)infoObject.getKeys()) 
									{
										infoProps.put(key, infoObject.get(key));
									}
								}
								else if (infoObjectType == AMFData.DATA_TYPE_MIXED_ARRAY)
								{
									AMFDataMixedArray infoObject = (AMFDataMixedArray)inputData.get(1);
									
									for (String key : (List<String>)infoObject.getKeys()) 
									{
										infoProps.put(key, infoObject.get(key));
									}
								}
								
								metaData = new OnMetadataBasic();
								
								// Each property has its own try block, so a value whose cast or
								// conversion fails leaves only that field at its default, while
								// the other fields are still filled.
								try
								{
									if (infoProps.containsKey(FileChunk.concat(57 * 21, "")))
										metaData.author = ((AMFData)infoProps.get(Base64.subSequence("", 207 / 67))).toString();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(Base64.subSequence("", 59 * 5)))
										metaData.copyright = ((AMFData)infoProps.get(Base64.subSequence("", 1041 / 210))).toString();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(61 - -10, "")))
										metaData.description = ((AMFData)infoProps.get(FileChunk.concat(109 + 31, ""))).toString();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(42 + 64, "")))
										metaData.keywords = ((AMFData)infoProps.get(FileChunk.concat(437 / 72, ""))).toString();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(43 - 28, "")))
										metaData.rating = ((AMFData)infoProps.get(FileChunk.concat(55 * 37, ""))).toString();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(41 * 19, "")))
										metaData.title = ((AMFData)infoProps.get(Base64.subSequence("", 37 - 55))).toString();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(Base64.subSequence("", 59 * 55)))
										metaData.presetname = ((AMFData)infoProps.get(Base64.subSequence("", 437 / 139))).toString();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(Base64.subSequence("", 61 * 59)))
										metaData.creationdate = ((AMFData)infoProps.get(Base64.subSequence("", 388 / 94))).toString();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(Base64.subSequence("", 62 + 48)))
										metaData.videodevice = ((AMFData)infoProps.get(FileChunk.concat(347 / 53, ""))).toString();
								}
								catch(Exception e)
								{
									
								}
								
								// Numeric fields are cast to AMFDataItem; any other AMF type
								// throws ClassCastException, and that field is skipped.
								try
								{
									if (infoProps.containsKey(FileChunk.concat(-34 - 36, "")))
										metaData.framerate = ((AMFDataItem)infoProps.get(Base64.subSequence("", 29 + 93))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
																
								try
								{
									if (infoProps.containsKey(Base64.subSequence("", 59 + 49)))
										metaData.width = ((AMFDataItem)infoProps.get(Base64.subSequence("", 93 + 117))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(286 / 71, "")))
										metaData.height = ((AMFDataItem)infoProps.get(Base64.subSequence("", 43 * 53))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(Base64.subSequence("", 46 - -27)))
										metaData.displayWidth = ((AMFDataItem)infoProps.get(FileChunk.concat(-2 - 15, ""))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(Base64.subSequence("", 6 - -5)))
										metaData.displayHeight = ((AMFDataItem)infoProps.get(FileChunk.concat(20 - -59, ""))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(15 * 59, "")))
										metaData.frameWidth = ((AMFDataItem)infoProps.get(FileChunk.concat(-85 + 91, ""))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(613 / 163, "")))
										metaData.frameHeight = ((AMFDataItem)infoProps.get(FileChunk.concat(-3 + 40, ""))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(4 + 111, "")))
										metaData.videocodecid = ((AMFData)infoProps.get(FileChunk.concat(27 * 21, ""))).toString();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(392 / 75, "")))
										metaData.videodatarate = ((AMFDataItem)infoProps.get(Base64.subSequence("", -34 - -51))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(Base64.subSequence("", 637 / 183)))
										metaData.avclevel = ((AMFDataItem)infoProps.get(FileChunk.concat(1164 / 253, ""))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(Base64.subSequence("", 38 - 11)))
										metaData.avcprofile = ((AMFDataItem)infoProps.get(Base64.subSequence("", 68 + 4))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(Base64.subSequence("", 37 * 17)))
										metaData.videokeyframe_frequency = ((AMFDataItem)infoProps.get(FileChunk.concat(5 - 61, ""))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(250 / 41, "")))
										metaData.audiodevice = ((AMFData)infoProps.get(Base64.subSequence("", 51 - 63))).toString();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(Base64.subSequence("", 35 - -8)))
										metaData.audiosamplerate = ((AMFDataItem)infoProps.get(FileChunk.concat(11 * 23, ""))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(31 * 17, "")))
										metaData.audiochannels = ((AMFDataItem)infoProps.get(FileChunk.concat(41 * 25, ""))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(272 / 44, "")))
										metaData.audioinputvolume = ((AMFDataItem)infoProps.get(FileChunk.concat(882 / 242, ""))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(FileChunk.concat(291 / 73, "")))
										metaData.audiocodecid = ((AMFData)infoProps.get(Base64.subSequence("", -10 - -33))).toString();
								}
								catch(Exception e)
								{
									
								}
								
								try
								{
									if (infoProps.containsKey(Base64.subSequence("", 55 * 9)))
										metaData.audiodatarate = ((AMFDataItem)infoProps.get(Base64.subSequence("", -50 - -3))).doubleValue();
								}
								catch(Exception e)
								{
									
								}
								
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.concat(21 * 51, "")+e.toString());
			e.printStackTrace();
		}
		
		return metaData;
	}

}
