/*
 * Writes QuickTime-style atom files and reopens existing ones so more media can be appended. Each
 * atom is written by reserving an 8-byte header with startAtom, writing the payload, and then
 * letting stopAtom go back to fill in the size and type. Container atoms keep their payload start
 * on a location stack in QTWriterContext, so every writeStart call must be matched by its
 * writeStop in reverse order. For a new file, writeNewFileHeader opens the media data atom,
 * flushForNew closes it, and writeMOOVAtom emits the moov atom from the tables held in each
 * QTWriterContextTrack. For appending, loadForAppend copies the old moov atom into a temporary
 * file, parses it in the OPEN phase and truncates the old file after its media data;
 * flushForAppend then resizes that media data atom and re-parses each copied trak atom in the
 * CLOSE phase, so the table writers can emit loaded blocks ahead of new ones. Most methods log and
 * swallow their own exceptions instead of throwing.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * All members are static. Per-file state lives in the QTWriterContext and QTWriterContextTrack
 * arguments, including the stack of open atom locations that the writeStart and writeStop pairs
 * share.
 */
public class QTWriterUtils
{
	/**
	 * Phase value passed by loadForAppend when the copied moov atom is first parsed. It picks up
	 * the movie and media headers, the handler, the track header, the sample entries and the
	 * tables held by the track's STTS and STSC holders.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Phase value passed by flushForAppend after the new media data is written. It picks up the
	 * tables held by the track's STSS, STSZ, CTTS and STCO holders from each copied trak atom.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	
	/**
	 * Chunk size in bytes used by loadForAppend when it copies the old moov atom into the
	 * temporary file; e.g. 100000 bytes are copied as 49152, 49152 and 1696.
	 */
	public final static int MOOVCOPYBUFFERSIZE = 49152;
	
	/*
	 * Low Level Atom Writer
	 */
	public static void stopAtom(RandomAccessFile in, QTWriterContext context, String atomType, long atomLoc)
	{
		// Completes an atom opened by startAtom. atomLoc is the payload start that startAtom
		// returned, so the payload size is the distance from it to the current position, and the 8
		// bytes just before atomLoc are the placeholder header. The file pointer must sit at the
		// end of the payload and is left there again, which lets nested atoms be closed innermost
		// first.
		try
		{
			// E.g. startAtom returned 100 and 20 payload bytes were written: atomSize is 20, and
			// the header rewritten at 92 holds size 28.
			long atomSize = in.getFilePointer() - atomLoc;
			
			// The shared work buffer must hold at least 16 bytes, the size of the extended header
			// written below.
			byte[] buf = context.getWorkBuffer();
			
			// A 32-bit size field cannot hold the total, so the extended form of the file format
			// is used: size field 1 followed by a 64-bit size, which needs 16 header bytes. The
			// extra 8 bytes come from an empty 8-byte atom that must sit directly before the
			// placeholder, as writeNewFileHeader arranges by calling writeAtomWIDE just before
			// writeStartMDAT.
			if(atomSize+8 > 0xffffffffL)
			{
				// rewind to the type field of the atom that precedes this one
				in.seek(in.getFilePointer() - atomSize - 16L + 4);
				// read the four bytes that are the atom type
				byte[] type = new byte[4];
				// The seek above lands at atomLoc-12, inside the preceding 8-byte atom. After
				// these 4 bytes are read the pointer is at atomLoc-8, and the next seek moves it
				// to atomLoc-16, the start of that atom.
				in.read(type,0,4);
				String typeString = Base64.subSequence("", 1350 / 206);
				// If decoding the four bytes with the named charset throws, typeString keeps its
				// preset value.
				try {typeString = new String(type,FileChunk.concat(37 * 53,""));} catch(Exception e) {}
				// rewind back to the start of the preceding atom
				in.seek(in.getFilePointer() - 8);
				// only a preceding atom of an expected type may be overwritten
				if(!typeString.equals(FileChunk.concat(9 * 59,"")) && !typeString.equals(FileChunk.concat(-52 - 57,"")))
				{
					// go back to the end
					in.seek(in.getFilePointer() + atomSize + 16);
					// In this branch only a warning with the output path and the type found is
					// logged; the header bytes are left as they were, and the pointer is already
					// back at the payload end.
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", 805 / 142)+context.getOutPath()+FileChunk.concat(1233 / 178,"")+typeString);
				}
				else
				{
					// write the 64 bit atom header over the preceding atom
					BufferUtils.intToByteArray(1, buf, 0, 4);
					System.arraycopy(atomType.getBytes(), 0, buf, 4, 4);
					// The 16 bytes at atomLoc-16 become size field 1, the atom type and
					// atomSize+16, so the enlarged header covers both the consumed 8-byte atom and
					// the placeholder. E.g. a payload of 0x100000000 bytes gets the 64-bit size
					// 0x100000010.
					BufferUtils.longToByteArray(atomSize+16, buf, 8, 8);
					// Writing 16 bytes leaves the pointer at atomLoc, so skipping atomSize returns
					// it to the end of the payload.
					in.write(buf,0,16);
					// return to the end
					in.seek(in.getFilePointer() + atomSize);
				}
			}
			else
			{
				// rewind to the atom header 
				in.seek(in.getFilePointer() - atomSize - 8);
				// write the new atom header
				BufferUtils.intToByteArray((int)(atomSize+8), buf, 0, 4);
				// atomType.getBytes() must yield at least 4 bytes; only the first four are copied
				// as the type field.
				System.arraycopy(atomType.getBytes(), 0, buf, 4, 4);
				in.write(buf,0,8);
				// return to the end
				in.seek(in.getFilePointer() + atomSize);
			}
			
		}
		catch(Exception e)
		{
			// The exception is logged and not rethrown, so the caller carries on with the pointer
			// wherever the failure left it.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 1154 / 193)+context.getOutPath()+Base64.subSequence("", -6 - 7)+e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reserves an 8-byte zero header and returns the position just after it, which stopAtom needs
	 * to size the atom; the caller writes the payload in between. On an I/O failure the error is
	 * logged and 0 is returned.
	 */
	public static long startAtom(RandomAccessFile out, QTWriterContext context)
	{
		long atomLoc = 0;
		
		try
		{
			//write place holder
			out.writeLong(0);
			// store location for stop atom
			// stop atom will write the correct size into the leftover space
			atomLoc =  out.getFilePointer();
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(17 * 45,"")+context.getOutPath()+FileChunk.concat(12 + 8,"")+e.toString());
			e.printStackTrace();
		}
		
		return atomLoc;
	}

	/*
	 * High Level Atom Writer
	 */
	public static void writeAtomFTYP(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			// The payload is the major brand bytes, its 32-bit version and then the bytes of each
			// compatible brand. Nothing here pads or cuts the brands, so each must already be four
			// bytes long.
			long locAtomBegin = startAtom(out,context);

			//key + version
			out.write(context.getMajorBrand().getBytes());
			out.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));

			//do the compatible types
			String list[] = context.getCompatibleBrands();
			for (int i = 0; i < list.length; i++)
				out.write(list[i].getBytes());

			//done
			stopAtom(out, context, FileChunk.concat(45 - -3,""), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 846 / 224)+context.getOutPath()+FileChunk.concat(605 / 122,"")+e.toString());
		}
	}

	public static void writeAtomWIDE(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			// An atom with an empty payload, 8 bytes in all. Placed directly before the media data
			// placeholder, it is the space that stopAtom and writeAppendMDAT can take over to
			// widen that header to 64 bits.
			long locAtomBegin = startAtom(out,context);

			stopAtom(out, context, Base64.subSequence("", 11 * 49), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 96 - 5)+context.getOutPath()+Base64.subSequence("", 28 + 93)+e.toString());
		}
	}

	//media data
	public static void writeStartMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			// The payload start goes onto the context's location stack, to be popped by
			// writeStopMDAT. Every writeStart pushes and the matching writeStop pops, so the calls
			// must nest strictly.
			context.pushStartLoc(startAtom(out,context));

			// keep track of file position for the offset of the current chunk
			context.setMdatLocation(out.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 67 + 75)+context.getOutPath()+Base64.subSequence("", 367 / 96)+e.toString());
		}
	}
	
	public static void writeAppendMDAT(RandomAccessFile out, QTWriterContext context)
	{
		// rewrite the size of the existing media data atom so it covers the appended data
		
		try
		{
			
			// newEnd is the file position on entry, taken as the end of the appended media data;
			// the pointer is restored to it at the end, whichever branch runs.
			long newEnd = out.getFilePointer();
			// Set by loadForAppend from the existing file. When it is null, only the final seek
			// happens.
			QTAtom mdatAtom = context.getMdatAppendAtom();
			if(mdatAtom != null)
			{
				// Unlike atomLoc in stopAtom, getOffset() here is the start of the header, so
				// newSize includes the header. E.g. an atom at 48 with a new end of 1048 gets size
				// 1000.
				long newSize = newEnd - mdatAtom.getOffset();
				// An existing 64-bit header keeps its layout; only its 8-byte size at offset+8 is
				// replaced.
				if(mdatAtom.getHeaderSize()>8)
				{
					//update the 64 bit header
					out.seek(mdatAtom.getOffset()+8);
					byte[] sizeBuf = new byte[8];
					BufferUtils.longToByteArray(newSize, sizeBuf, 0, 8);
					out.write(sizeBuf);
				}
				else
				{
					// A 32-bit header that can no longer hold the size is widened by taking over
					// the 8 bytes before it, as in stopAtom. Reading the type at offset-4 leaves
					// the pointer at offset, and the seek below moves it to offset-8.
					if(newSize > 0xffffffffL)
					{
						// rewind to the type field of the preceding atom
						out.seek(mdatAtom.getOffset() - 4);
						// read atom type
						byte[] type = new byte[4];
						out.read(type,0,4);
						String typeString = Base64.subSequence("", 41 - -2);
						try {typeString = new String(type,FileChunk.concat(1095 / 228,""));} catch(Exception e) {}
						
						// rewind to the preceding atom header
						byte[] buf = new byte[16];
						out.seek(out.getFilePointer() - 8);
						// only a preceding atom of an expected type may be overwritten
						if(!typeString.equals(Base64.subSequence("", 109 + 118)) && !typeString.equals(FileChunk.concat(12 - 31,"")))
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", 97 + 38)+context.getOutPath()+Base64.subSequence("", 100 + 93)+typeString);
						}
						else
						{
							//write 64 bit atom header
							BufferUtils.intToByteArray(1, buf, 0, 4);
							System.arraycopy(Base64.subSequence("", 620 / 99).getBytes(), 0, buf, 4, 4);
							// The widened header starts 8 bytes earlier, hence newSize+8. The type
							// written in the line above comes from a constant, not from the
							// existing atom.
							BufferUtils.longToByteArray(newSize+8, buf, 8, 8);
							out.write(buf,0,16);
						}
					}
					else
					{
						//update the 32 bit header
						out.seek(mdatAtom.getOffset());
						byte[] sizeBuf = new byte[4];
						// The 4-byte form keeps the low 32 bits of newSize, which this branch has
						// already checked will fit.
						BufferUtils.longToByteArray(newSize, sizeBuf, 0, 4);
						out.write(sizeBuf);
					}
				}
			}
				
			out.seek(newEnd);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 63 * 57)+context.getOutPath()+Base64.subSequence("", 61 * 43)+e.toString());
		}
	}


	public static void writeStopMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			// Pops the location pushed by writeStartMDAT; if another start is still open above it,
			// the wrong location is popped and the wrong header is rewritten.
			long locAtomBegin = context.popStartLoc();
			stopAtom(out, context, Base64.subSequence("", 511 / 111), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", -25 - 25)+context.getOutPath()+Base64.subSequence("", 11 * 11)+e.toString());
			e.printStackTrace();
		}
	}


	/*
	 * top level moov atom
	 */
	public static void writeStartMOOV(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			// Pushes the payload start for writeStopMOOV. Everything from writeAtomMVHD through
			// the last track nests inside this atom.
			context.pushStartLoc(startAtom(out,context));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(103 + 111,"")+context.getOutPath()+Base64.subSequence("", 23 * 53)+e.toString());
		}
	}

	
	public static void writeStopMOOV(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long locAtomBegin = context.popStartLoc();
			stopAtom(out, context, FileChunk.concat(-46 - -41,""), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(59 * 25,"")+context.getOutPath()+FileChunk.concat(61 * 63,"")+e.toString());
		}
	}

	public static void writeAtomMVHD(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long locAtomBegin = startAtom(out,context);
		
			// The value from context.getTime() fills both timestamp fields that come before the
			// time scale.
			long duration = context.getTime();
			long totalDuration = context.getDuration();
			
			int version = 0;
			// Version 1 widens the two timestamps and the duration to 8 bytes. E.g. a total
			// duration of 0x100000000 units selects version 1, while 0xFFFFFFFF still fits version
			// 0.
			if(totalDuration >= 0x100000000L)
				version = 1;
			context.updateHighestAtomVersion(version);					// if this duration is too long use the 64 bit version

			out.write(version);																// version
			out.write(BufferUtils.intToByteArray(0,3));				// flags
			if (version > 0)
			{	
				out.write(BufferUtils.longToByteArray(duration));
				out.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(duration,4));
				out.write(BufferUtils.longToByteArray(duration,4));
			}
			// The movie time scale is cast to int and written as a 32-bit value.
			out.write(BufferUtils.intToByteArray((int)context.getTimescale()));			// scale
			if (version > 0)
				out.write(BufferUtils.longToByteArray(totalDuration));
			else
				out.write(BufferUtils.longToByteArray(totalDuration,4));
			
			// Fixed-point constants of the file format: a rate of 0x00010000 is 1.0 in 16.16, and
			// a volume of 0x0100 is 1.0 in 8.8.
			out.write(BufferUtils.intToByteArray(0x00010000));		// dwRate
			out.write(BufferUtils.intToByteArray(0x0100, 2));			// volume
			out.write(BufferUtils.intToByteArray(0, 2));			// reserved
			out.write(BufferUtils.intToByteArray(0));				// reserved
			out.write(BufferUtils.intToByteArray(0));				// reserved
			// The nine matrix words form the identity matrix: 1.0 in 16.16 at positions 0 and 4,
			// and 1.0 in 2.30 (0x40000000) at position 8.
			out.write(BufferUtils.intToByteArray(0x00010000));		// uiMatrix[0]
			out.write(BufferUtils.intToByteArray(0));				// uiMatrix[1]
			out.write(BufferUtils.intToByteArray(0));				// uiMatrix[2]
			out.write(BufferUtils.intToByteArray(0));				// uiMatrix[3]
			out.write(BufferUtils.intToByteArray(0x00010000));		// uiMatrix[4]
			out.write(BufferUtils.intToByteArray(0));				// uiMatrix[5]
			out.write(BufferUtils.intToByteArray(0));				// uiMatrix[6]
			out.write(BufferUtils.intToByteArray(0));				// uiMatrix[7]
			out.write(BufferUtils.intToByteArray(0x40000000));		// uiMatrix[8]
			out.write(BufferUtils.intToByteArray(0));				// uiPreviewTime
			out.write(BufferUtils.intToByteArray(0));				// uiPreviewDur
			out.write(BufferUtils.intToByteArray(0));				// uiPosterTime
			out.write(BufferUtils.intToByteArray(0));				// uiSelectTime
			out.write(BufferUtils.intToByteArray(0));				// uiSelectDur
			out.write(BufferUtils.intToByteArray(0));				// uiCurrentTime
			// Written as the context gives it; nothing here checks it against the IDs that
			// writeAtomTKHD assigns.
			out.write(BufferUtils.intToByteArray(context.getNextTrackId()));				// nextTrackID

			stopAtom(out, context, Base64.subSequence("", -7 - -44), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(284 / 72,"")+context.getOutPath()+Base64.subSequence("", 785 / 114)+e.toString());
		}
	}

	/*
	 * higher level trak atom
	 */

	public static void writeStartTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Opens the trak atom; writeMOOVAtom closes it with writeStopTRAK once all nested
			// atoms are written.
			context.pushStartLoc(startAtom(out,context));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(407 / 72,"")+context.getOutPath()+FileChunk.concat(2 - -52,"")+e.toString());
		}
	}

	public static void writeStopTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long locAtomBegin = context.popStartLoc();
			stopAtom(out, context, Base64.subSequence("", 805 / 211), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(59 + 98,"")+context.getOutPath()+Base64.subSequence("", 285 / 83)+e.toString());
		}
	}

	public static void writeAtomTKHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track, int nTrackID)
	{
		try
		{
			long locAtomBegin = startAtom(out,context);
		
			long duration = context.getTime();
			// The track duration is requested in the movie time scale, so the version chosen here
			// can differ from the one writeAtomMDHD picks using the track's own scale.
			long trackDuration = track.getDuration(context.getTimescale());
			
			int version = 0;
			if(trackDuration >= 0x100000000L)
				version = 1;
			context.updateHighestAtomVersion(version);					// if this duration is too long use the 64 bit version

			out.write(version);																		// version
			// Flag bit 1 marks the track as enabled; track types other than video and audio get
			// only this bit.
			int tempFlags = 1;
			// video and audio tracks are also flagged as in movie and in preview
			if(track.getTrackType()==QTWriterContextTrack.TRACK_VIDEO || track.getTrackType()==QTWriterContextTrack.TRACK_AUDIO)
				tempFlags |= 6;
			out.write(BufferUtils.intToByteArray(tempFlags,3)); // flags
			if (version > 0)
			{	
				out.write(BufferUtils.longToByteArray(duration));
				out.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(duration,4));
				out.write(BufferUtils.longToByteArray(duration,4));
			}
			// nTrackID is the 0-based counter from writeMOOVAtom, so IDs start at 1; e.g. the
			// third track written gets ID 3.
			out.write(BufferUtils.intToByteArray(nTrackID+1));				// trackID
			out.write(BufferUtils.intToByteArray(0));				// reserved
			// duration
			if (version > 0)
				out.write(BufferUtils.longToByteArray(trackDuration));
			else
				out.write(BufferUtils.longToByteArray(trackDuration,4));
			out.write(BufferUtils.intToByteArray(0));				// reserved
			out.write(BufferUtils.intToByteArray(0));				// reserved
			// Layer and alternate group are packed as two 16-bit zeros in one word.
			out.write(BufferUtils.intToByteArray(0));				// layer and alternate group
			out.write(BufferUtils.intToByteArray(0x0100, 2));			// volume
			out.write(BufferUtils.intToByteArray(0, 2));			// reserved
			out.write(BufferUtils.intToByteArray(0x00010000));		// uiMatrix[0]
			out.write(BufferUtils.intToByteArray(0));				// uiMatrix[1]
			out.write(BufferUtils.intToByteArray(0));				// uiMatrix[2]
			out.write(BufferUtils.intToByteArray(0));				// uiMatrix[3]
			out.write(BufferUtils.intToByteArray(0x00010000));		// uiMatrix[4]
			out.write(BufferUtils.intToByteArray(0));				// uiMatrix[5]
			out.write(BufferUtils.intToByteArray(0));				// uiMatrix[6]
			out.write(BufferUtils.intToByteArray(0));				// uiMatrix[7]
			out.write(BufferUtils.intToByteArray(0x40000000));		// uiMatrix[8]

			
			// Width and height are stored as 16.16 fixed point; e.g. 1280 shifted left by 16 is
			// 0x05000000.
			if(track.getTrackType()==QTWriterContextTrack.TRACK_VIDEO)
			{
				// for video we have to write width and height
				int iWidth = track.getWidth();
				int iHeight = track.getHeight();

				out.write(BufferUtils.intToByteArray(iWidth << 16));
				out.write(BufferUtils.intToByteArray(iHeight << 16));
			}
			else
			{
				// otherwise write zero for placeholder
				out.write(BufferUtils.intToByteArray(0));
				out.write(BufferUtils.intToByteArray(0));				// fixed 16 dot 16 file
			}

			stopAtom(out, context, Base64.subSequence("", 21 * 45), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", -14 - 7)+context.getOutPath()+FileChunk.concat(411 / 117,"")+e.toString());
		}
	}

	/*
	 * higher level mdia atom
	 */
	public static void writeStartMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(out,context));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(1333 / 238,"")+context.getOutPath()+FileChunk.concat(75 - 33,"")+e.toString());
		}
	}

	
	public static void writeStopMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long locAtomBegin = context.popStartLoc();
			stopAtom(out, context, Base64.subSequence("", 35 * 43), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(3 + 71,"")+context.getOutPath()+Base64.subSequence("", 51 + 88)+e.toString());
		}
	}

	/*
	 * media header atom
	 */
	public static void writeAtomMDHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long locAtomBegin = startAtom(out,context);

			// Uses the same timestamp and versioning scheme as writeAtomMVHD, but the time scale
			// and duration are the track's own; e.g. a scale of 44100 with a duration of 441000
			// units gives version 0.
			long duration = context.getTime();
			
			long trackDuration = track.getDuration();
			
			int version = 0;
			if(trackDuration >= 0x100000000L)
				version = 1;
			
			context.updateHighestAtomVersion(version);					// if this duration is too long use the 64 bit version

			out.write(version);																		// version
			out.write(BufferUtils.intToByteArray(0,3));				// flags
			if (version > 0)
			{	
				out.write(BufferUtils.longToByteArray(duration));
				out.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(duration, 4));
				out.write(BufferUtils.longToByteArray(duration, 4));
			}
			out.write(BufferUtils.intToByteArray((int)track.getTimescale()));			// scale
			if (version > 0)
				out.write(BufferUtils.longToByteArray(trackDuration));
			else
				out.write(BufferUtils.longToByteArray(trackDuration, 4));
			// A packed language code kept as a fixed constant, followed by a quality of zero.
			out.write(BufferUtils.intToByteArray(0x15c7, 2));															// language
			out.write(BufferUtils.intToByteArray(0, 2));															// quality

			stopAtom(out, context, FileChunk.concat(498 / 164,""), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 40 + 61)+context.getOutPath()+Base64.subSequence("", 30 - -63)+e.toString());
		}
	}


	public static void writeAtomMDIAHDLR(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Layout: version and flags, a zero component type, a four-byte handler subtype picked
			// by track type, three reserved words, then a null-terminated name.
			long locAtomBegin = startAtom(out,context);

			out.write(0);																		// version
			out.write(BufferUtils.intToByteArray(0,3));														// flags
			out.write(BufferUtils.intToByteArray(0));														// ctype reserved
			
			// All other track types, including TRACK_DATA and any unknown type, get the default
			// subtype.
			switch(track.getTrackType())
			{
				case QTWriterContextTrack.TRACK_VIDEO: out.write(FileChunk.concat(500 / 75,"").getBytes()); break;
				case QTWriterContextTrack.TRACK_AUDIO: out.write(Base64.subSequence("", -65 - 10).getBytes()); break;
				default: out.write(FileChunk.concat(-48 - 56,"").getBytes()); break;
			}
			
			out.write(BufferUtils.intToByteArray(0));														// cmft reserved
			out.write(BufferUtils.intToByteArray(0));														// reserved
			out.write(BufferUtils.intToByteArray(0));														// reserved
			out.write(Base64.subSequence("", 37 * 49).getBytes());													// name
			out.write(0);																		// null term

			stopAtom(out, context, Base64.subSequence("", 159 / 52), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(37 + 51,"")+context.getOutPath()+Base64.subSequence("", 1400 / 248)+e.toString());
		}
	}

	/*
	 * higher level minf atom
	 */
	public static void writeStartMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(out,context));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 35 - -13)+context.getOutPath()+Base64.subSequence("", 15 * 21)+e.toString());
		}
	}

	
	public static void writeStopMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long locAtomBegin = context.popStartLoc();
			stopAtom(out, context, FileChunk.concat(3 * 29,""), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 618 / 103)+context.getOutPath()+FileChunk.concat(125 - 86,"")+e.toString());
		}
	}

	
	/*
	 * minf atom
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long locAtomBegin = startAtom(out,context);
	
			// A balance of 0 is centred; the payload is 8 bytes in all.
			out.write(0);																		// version
			out.write(BufferUtils.intToByteArray(0,3));														// flags
			out.write(BufferUtils.intToByteArray(0,2));														// uiBalance
			out.write(BufferUtils.intToByteArray(0,2));														// reserved
			
			stopAtom(out, context, FileChunk.concat(55 - 63,""), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(623 / 204,"")+context.getOutPath()+Base64.subSequence("", -25 - -10)+e.toString());
		}
	}


	public static void writeAtomMINFVMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long locAtomBegin = startAtom(out,context);
	
			// The file format requires flags of 1 for this header; graphics mode and opcolor are
			// all zero.
			out.write(0);				// version
			out.write(BufferUtils.intToByteArray(1,3));		// flags
			out.write(BufferUtils.intToByteArray(0,2));		// graphics mode
			out.write(BufferUtils.intToByteArray(0,2));		// opcolor red
			out.write(BufferUtils.intToByteArray(0,2));		// opcolor green
			out.write(BufferUtils.intToByteArray(0,2));		// opcolor blue

			stopAtom(out, context, Base64.subSequence("", 3 + 120), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(809 / 219,"")+context.getOutPath()+FileChunk.concat(99 - 26,"")+e.toString());
		}
	}
	
	public static void writeAtomMINFNMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long locAtomBegin = startAtom(out,context);
	
			// Only version and flags, so the payload is 4 bytes.
			out.write(0);																		// version
			out.write(BufferUtils.intToByteArray(0,3));														// flags

			stopAtom(out, context, FileChunk.concat(19 * 37,""), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(37 * 41,"")+context.getOutPath()+Base64.subSequence("", 51 * 55)+e.toString());
		}
	}
	
	public static void writeAtomMINFDINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Three nested atoms are opened one after another, outer first. They must be closed
			// innermost first so each stopAtom finds the pointer at the end of its own payload.
			long locAtomBegin = startAtom(out,context);
			long locAtomRefTable = startAtom(out,context);

			out.write(0);																		// version
			out.write(BufferUtils.intToByteArray(0,3));														// flags
			// The reference table declares exactly one entry, the atom opened next.
			out.write(BufferUtils.intToByteArray(1));														// entryCount
			
			long locAtomRefEntry = startAtom(out,context);
			
			out.write(0);																		// version
			// Flag 1 on the entry marks the media data as being in the same file, so the entry
			// carries no location data.
			out.write(BufferUtils.intToByteArray(1,3));														// flags

			stopAtom(out, context, FileChunk.concat(-66 - -47,""), locAtomRefEntry);
			stopAtom(out, context, FileChunk.concat(29 * 57,""), locAtomRefTable);
			stopAtom(out, context, FileChunk.concat(-64 - 36,""), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(43 + 7,"")+context.getOutPath()+Base64.subSequence("", 9 + 13)+e.toString());
		}
	}

	public static void writeStartSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Opened before writeAtomSTSD and closed by writeStopSTBL after the last sample table,
			// so its size covers all of them.
			context.pushStartLoc(startAtom(out,context));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", -29 - -5)+context.getOutPath()+FileChunk.concat(112 - 1,"")+e.toString());
		}
	}

	
	public static void writeStopSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long locAtomBegin = context.popStartLoc();
			stopAtom(out, context, FileChunk.concat(49 + 74,""), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 55 * 19)+context.getOutPath()+FileChunk.concat(89 + 108,"")+e.toString());
		}
	}

	
	/*
	 * stbl atom
	 */
	
	public static void writeAtomSTSD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track, int nTrackID)
	{
		try
		{
			long locAtomBegin = startAtom(out,context);
			
			out.write(0);																		// version
			out.write(BufferUtils.intToByteArray(0,3));														// flags
			// The count comes from getCodecConfigCount, while the loop below writes nothing for
			// null configs and one entry per data type for AMF tracks, so that count must match
			// what the loop actually writes.
			out.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));														// entry count
			
			Iterator<QTWriterContextTrackCodecConfig> codecConfigIterator = track.getCodecConfigs().iterator();
			
			int index = 0;
			// index counts only the configs that reach the generated entries; pre-formatted and
			// null configs skip the increment, so reference indexes run as index+1 over the
			// generated ones.
			while(codecConfigIterator.hasNext())
			{
				QTWriterContextTrackCodecConfig codecConfig = codecConfigIterator.next();
				
				if(codecConfig==null)
					continue;
				
				// Pre-formatted configs are whole sample entries copied from an existing file by
				// loadForAppendParseSTBL, header included, so they are written back unchanged.
				if(codecConfig.isPreFormatted())
				{
					out.write(codecConfig.getBytes());
					continue;
				}

				// The branch is chosen by the track's sample type, not by the config, so every
				// config of one track gets the same kind of entry.
				if(track.getSampleType()!=QTWriterContextTrack.SAMPLE_AMF0 && track.getSampleType()!=QTWriterContextTrack.SAMPLE_AMF3)
				{
					if(track.getSampleType()==QTWriterContextTrack.SAMPLE_H264)
					{
						// H.264 video sample entry
						String sampleEntryType = Base64.subSequence("", 67 + 11);
						// The sample entry is opened before its fields and closed with
						// sampleEntryType after the nested config atom, so its size covers both.
						long locAtom = startAtom(out,context);

						out.write(BufferUtils.intToByteArray(0));												// reserved
						out.write(BufferUtils.intToByteArray(0, 2));											// reserved
						out.write(BufferUtils.intToByteArray(index + 1, 2));		  							// reference index
						out.write(BufferUtils.intToByteArray(0, 2));											// version
						out.write(BufferUtils.intToByteArray(0, 2));											// revision
						out.write(BufferUtils.intToByteArray(0));												// fcc vendor
						out.write(BufferUtils.intToByteArray(0));												// temporal quality
						out.write(BufferUtils.intToByteArray(0));												// spatial quality
						out.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2));											// width
						out.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2));											// height
						// 0x00480000 is 72.0 in 16.16 fixed point.
						out.write(BufferUtils.intToByteArray(0x00480000));										// hres 72dpi
						out.write(BufferUtils.intToByteArray(0x00480000));										// vres 72dpi
						out.write(BufferUtils.intToByteArray(0));												// data size
						out.write(BufferUtils.intToByteArray(1, 2));											// frame count

						// compressor name as a length prefixed 32 byte field
						String compressorName = FileChunk.concat(-64 - -31,"");
						// Byte 0 holds the name length and the following bytes hold the name, a
						// Pascal-style string. The name must be at most 31 bytes of single-byte
						// characters, because length() counts chars while getBytes() produces
						// bytes.
						byte[] compressorString = new byte[32];
						compressorString[0] = (byte)(compressorName.length()&0xff);
						System.arraycopy(compressorName.getBytes(), 0, compressorString, 1, compressorName.length());
						out.write(compressorString);

						out.write(BufferUtils.intToByteArray(24, 2));											// depth
						// A depth of 24 with color table ID 0xffff (-1) means no color table
						// follows.
						out.write(BufferUtils.intToByteArray(0xffff, 2));											// color table id

						// The H.264 configuration bytes stored by extractH264CodecInfoFromStream
						// go into a nested atom inside the sample entry.
						long locConfigAtom = startAtom(out,context);
						out.write(codecConfig.getH264CodecConfig());
						stopAtom(out, context, FileChunk.concat(522 / 139,""), locConfigAtom);

						stopAtom(out, context, sampleEntryType, locAtom);
					}
					else if(track.getSampleType()==QTWriterContextTrack.SAMPLE_AAC)
					{
						// AAC audio sample entry
						String sampleEntryType = Base64.subSequence("", 9 * 61);
						long locAtom = startAtom(out,context);

						out.write(BufferUtils.intToByteArray(0));												// reserved
						out.write(BufferUtils.intToByteArray(0, 2));											// reserved
						out.write(BufferUtils.intToByteArray(index + 1, 2));											// reference index
						out.write(BufferUtils.intToByteArray(0, 2));											// version
						out.write(BufferUtils.intToByteArray(0, 2));											// revision
						out.write(BufferUtils.intToByteArray(0));												// fcc vendor
						// The channel count and a 16-bit sample size are followed by a word
						// holding getAudioSampleRate() written in two bytes.
						out.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2)); 	// channels
						out.write(BufferUtils.intToByteArray(0x0010, 2)); 	// samplesize
						out.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
						out.write(BufferUtils.intToByteArray(0, 2));											// packet size
						// The integer part of the 16.16 sample rate is the track time scale in 16
						// bits; e.g. a time scale of 44100 is written as 0xAC44.
						out.write(BufferUtils.intToByteArray((int)track.getTimescale(), 2));					// sample rate integer part
						out.write(BufferUtils.intToByteArray(0, 2));											// sample rate fraction
						
						long locConfigAtom = startAtom(out,context);
						
						// The nested config atom starts with a zero version-and-flags word,
						// followed by a descriptor tree. Tag 3 holds the ES ID, a flags byte, tag
						// 4 and tag 6; tag 4 holds the decoder fields and tag 5 with the AAC
						// config bytes.
						out.write(BufferUtils.intToByteArray(0));	// version and flags
						
						byte[] buffer = codecConfig.getAACCodecConfig();
						// configLength is the full encoded size of the tag 5 descriptor, or 0 when
						// there is no AAC config; e.g. a 2-byte config gives 2+1+1 = 4.
						int configLength = buffer!=null ? descriptorLengthBytes(buffer.length) : 0;
						
						// elementary stream descriptor (tag 3)
						int tag3Length = 3 + descriptorLengthBytes(13+configLength) + descriptorLengthBytes(1);
						// tag3Length adds up the 2-byte ES ID and the flags byte (3), the whole
						// tag 4 descriptor and the 3-byte tag 6 descriptor. With a 2-byte config,
						// tag4Length is 17, its encoding takes 19 bytes, and tag3Length is 3+19+3
						// = 25.
						writeDescriptor(out,3,tag3Length);
	
						// The ES ID is the same track ID that writeAtomTKHD writes, nTrackID+1.
						out.write(BufferUtils.intToByteArray(nTrackID + 1, 2));
						out.write(0);		// flags
	
						// decoder config descriptor (tag 4)
						int tag4Length = 13 + configLength;
						// The 13 bytes are the object type, the stream type, a 3-byte buffer size
						// and two 4-byte rates, followed by the tag 5 descriptor. In the file
						// format, object type 0x40 denotes MPEG-4 audio and stream type 0x15 an
						// audio stream.
						writeDescriptor(out,4,tag4Length);
	
						// object type
						out.write(0x40);
	
						// stream type
						out.write(0x15);
						
						//DecoderBuffer
						out.write(BufferUtils.intToByteArray(((int)track.getAudESDSBufferSize()),3));
						
						//DecoderMax
						out.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate()));

						//Decoder AVG
						out.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate()));
	
						// decoder specific descriptor (tag 5)
						if(buffer!=null)
						{
							// Tag 5 carries the raw AAC config bytes from
							// extractAACCodecInfoFromStream. When there are none the descriptor is
							// left out, and configLength was 0 to match.
							writeDescriptor(out,5,buffer.length);
							out.write(buffer);
						}
	
						// SL config descriptor (tag 6)
						writeDescriptor(out,6,1);
						// Predefined value 2 in the SL config descriptor; this single byte is the
						// length 1 declared above.
						out.write(2);
	
						stopAtom(out, context, FileChunk.concat(-32 - -37,""), locConfigAtom);
						
						stopAtom(out, context, sampleEntryType, locAtom);
					}
					else if(track.getSampleType()==QTWriterContextTrack.SAMPLE_MP3)
					{
						// MP3 audio sample entry
						String sampleEntryType = FileChunk.concat(541 / 80,"");
						// MP3 entries get the sound fields only, with no nested config atom. The
						// final two words are the 16.16 sample rate, with getAudioSampleRate() as
						// the integer part and a zero fraction.
						long locAtom = startAtom(out,context);

						out.write(BufferUtils.intToByteArray(0));												// reserved
						out.write(BufferUtils.intToByteArray(0, 2));											// reserved
						out.write(BufferUtils.intToByteArray(index + 1, 2));											// reference index
						out.write(BufferUtils.intToByteArray(0, 2));											// version
						out.write(BufferUtils.intToByteArray(0, 2));											// revision
						out.write(BufferUtils.intToByteArray(0));												// fcc vendor
						out.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2)); 	// channels
						out.write(BufferUtils.intToByteArray(0, 2)); 	// samplesize
						out.write(BufferUtils.intToByteArray(0, 2));											// compression id
						out.write(BufferUtils.intToByteArray(0, 2));											// packet size
						out.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
						out.write(BufferUtils.intToByteArray(0,2));

						stopAtom(out, context, sampleEntryType, locAtom);
					}
				}
				else
				{
					// generic sample entries: one minimal atom per data type
					for(String dataType : codecConfig.getDataTypes())
					{
						// Each data type string becomes the four-byte type of an entry that
						// carries only the 6 reserved bytes and the reference index, so all
						// entries of one config share the same index+1.
						long locAtom = startAtom(out,context);

						out.write(BufferUtils.intToByteArray(0));											// reserved
						out.write(BufferUtils.intToByteArray(0, 2));											// reserved
						out.write(BufferUtils.intToByteArray(index + 1, 2));		  							// reference index

						stopAtom(out, context, dataType, locAtom);
					}
				}
				
				index++;
			}
			stopAtom(out, context, Base64.subSequence("", 100 + 88), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(33 + 108,"")+context.getOutPath()+Base64.subSequence("", 309 / 60)+e.toString());
			e.printStackTrace();
		}
	}
	
	// total size of a descriptor: payload, tag byte and the length bytes
	static int descriptorLengthBytes(int length)
	{
		int count;
		// count is the number of 7-bit groups needed for length. A length of 5 needs one group, so
		// the result is 7; a length of 200 needs two (200>>7 is 1), so the result is 203.
		for(count = 1; length >> 7 * count > 0; count++) {}
		return length + 1 + count;
	}
	

	static void writeDescriptor(RandomAccessFile out, int type, int length)
	{
		try
		{
			int k, sizeof;
			// sizeof is the number of continuation bytes, one less than the number of 7-bit
			// groups, and 0 for lengths below 128.
			sizeof=descriptorLengthBytes(length)-length-2;
			out.write(type);                       
			// Groups are written most significant first with bit 7 set as a continuation marker;
			// write() keeps only the low 8 bits, so higher groups shifted in are dropped. E.g. 200
			// is encoded as 0x81, 0x48 (1*128 + 72).
			for(k=sizeof;k>0;--k)                
			  out.write(0x80|(length>>(7*k)));      
			out.write(length&0x7F);   
		}
		catch(Exception e)
		{
			// The error is logged and not rethrown, so the caller keeps writing the rest of the
			// atom.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 31 + 120)+e.toString());
		}
	}
	
	
	public static void writeAtomSTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long locAtomBegin = startAtom(out,context);
									
			out.write(0);												// version
			out.write(BufferUtils.intToByteArray(0,3));				// flags
			
			//the data
			QTWriterContextTrackSTTS tmpSTTS = track.getSTTS();
			
			// Used only in append mode: the existing track's duration in its own time scale, taken
			// from the media header that loadForAppendParseMDIA read.
			long tempSTTSSampleDurationAtStartOfAppendEDTS = 0;
			// tempSTTSBuf, when set, replaces the last block loaded from the existing file;
			// tempSTTSBufInc counts the one entry it may add.
			byte[] tempSTTSBuf = null;
			int tempSTTSBufInc = 0;

			// The adjustment runs only when appending to a file whose track had samples and whose
			// table was loaded into at least one block.
			if(context.isAppend() && track.getAppendSampleCount()>0 && tmpSTTS.getAppendBlockCount()>0)
			{
	
				tempSTTSSampleDurationAtStartOfAppendEDTS = track.getAppendDuration();
				
				// The movie duration read from the existing file is converted into the track's
				// time scale, multiplying first to keep precision. E.g. 90000 at a movie scale of
				// 1000 and a track scale of 44100 gives 3969000.
				long targetSTTSSampleDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				
				// A positive gap means the existing track ended before the movie did; e.g. a track
				// duration of 3968700 against a target of 3969000 leaves 300 units. A negative gap
				// is clamped to zero and changes nothing.
				long durationGap = targetSTTSSampleDuration - tempSTTSSampleDurationAtStartOfAppendEDTS;
				
				if(durationGap<0)
					durationGap=0;
				
				
				if(durationGap>0)
				{
					// extend the last entry of the existing table by the duration gap
					tempSTTSBuf = tmpSTTS.getBlock(tmpSTTS.getAppendBlockCount()-1);
					
					// Entries are 8 bytes, a sample count followed by a sample duration, so
					// tempIndex is the number of entries in the block and tempIndex-1 is its last
					// entry.
					int tempIndex = tempSTTSBuf.length/8;
					
					long sampleCount = BufferUtils.byteArrayToLong(tempSTTSBuf, (tempIndex-1)<<3, 4);
					long sampleDuration = BufferUtils.byteArrayToLong(tempSTTSBuf, ((tempIndex-1)<<3)+4, 4);

					//if sample count greater then 1 then we will create a new entry
					//update the last sample count to the sample count minus 1
					//the new entry has one sample with the last sample duration plus the duration gap
					
					if(sampleCount > 1)
					{
						// E.g. a last entry of 10 samples at 1024 becomes 9 samples at 1024 plus a
						// new entry of 1 sample at 1324, so only the final old sample absorbs the
						// gap.
						tempSTTSBufInc=1;						

						//create a new buffer
						byte[] tempBuf = new byte[tempSTTSBuf.length+8];
						
						//copy the old into the new
						System.arraycopy(tempSTTSBuf, 0, tempBuf, 0, tempSTTSBuf.length);
						
						//reassign the new on to the old
						tempSTTSBuf = tempBuf;
						
						BufferUtils.longToByteArray(sampleCount-1, tempSTTSBuf,  0+((tempIndex-1)<<3), 4);
						BufferUtils.longToByteArray(1, tempSTTSBuf,  0+((tempIndex)<<3), 4);
						BufferUtils.longToByteArray(sampleDuration+durationGap, tempSTTSBuf,  0+((tempIndex)<<3)+4, 4);
					}
					else
					{
						// When the last entry holds a single sample, its duration grows in place
						// and the entry count is unchanged.
						BufferUtils.longToByteArray(sampleDuration+durationGap, tempSTTSBuf,  ((tempIndex-1)<<3)+4, 4);
					}
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 6 - -33)+context.getOutPath()+Base64.subSequence("", 21 * 55)+tempSTTSSampleDurationAtStartOfAppendEDTS+""+targetSTTSSampleDuration+""+durationGap+""+track.getTrackType());
			}
			
			// The entry count covers the new entries, the entries loaded from the existing file
			// and the one split off above.
			int sttsCount;
			// if we have append data 
			sttsCount = tmpSTTS.getItemCount() + tmpSTTS.getAppendCount() + tempSTTSBufInc;
			
			
			if (sttsCount > 0 ) 
			{
				out.write(BufferUtils.intToByteArray(sttsCount));			// entry count
				
				int blockCount = tmpSTTS.getBlockCount();
				int appendBlockCount = tmpSTTS.getAppendBlockCount();
				
				byte[] blockBuff;
				for(int i=0;i<blockCount;i++)
				{
					
					blockBuff = tmpSTTS.getBlock(i);
					if(blockBuff==null)
						continue;
					
					// Loaded blocks occupy indexes 0 to appendBlockCount-1, so the last loaded
					// block is swapped for the adjusted copy and every other block is written as
					// stored; null blocks are skipped.
					if(tempSTTSBuf!=null && i==appendBlockCount-1)
					{
						out.write(tempSTTSBuf);
					}
					else
					{
						out.write(blockBuff);
					}					
				}
			}
			else
			{
				out.write(BufferUtils.intToByteArray(0));			// entry count
			}
			
			stopAtom(out, context, Base64.subSequence("", 1129 / 239), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(1414 / 238,"")+context.getOutPath()+Base64.subSequence("", -22 - -13)+e.toString());
		}
	}
	

	public static void writeAtomSTSC(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long locAtomBegin = startAtom(out,context);
			
			out.write(0);												// version
			out.write(BufferUtils.intToByteArray(0,3));				// flags

			QTWriterContextTrackSTSC tmpSTSC = track.getSTSC();
			// The entry count covers new and loaded entries. Blocks are written in index order,
			// loaded ones first, and null blocks are skipped.
			int buffItemCount = tmpSTSC.getItemCount() + tmpSTSC.getAppendCount();
			out.write(BufferUtils.intToByteArray(buffItemCount));			// entryCount
			
			if (buffItemCount > 0)
			{
				int blockCount = tmpSTSC.getBlockCount();
				byte[] blockBuff;
				for(int i=0;i<blockCount;i++)
				{
					blockBuff = tmpSTSC.getBlock(i);
					if(blockBuff!=null)
						out.write(blockBuff);
					
				}
			}
			
			stopAtom(out, context, Base64.subSequence("", 334 / 91), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(44 + 119,"")+context.getOutPath()+FileChunk.concat(726 / 142,"")+e.toString());
		}
	}
	
	
	public static void writeAtomSTSZ(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		
		try
		{
			long locAtomBegin = startAtom(out,context);
			
			out.write(0);																		// version
			out.write(BufferUtils.intToByteArray(0,3));														// flags
			
			QTWriterContextTrackSTSZ tmpSTSZ = track.getSTSZ();
			
			// Set by loadForAppendParseSTBL in the CLOSE phase when the existing table used one
			// fixed size that cannot stand for the combined data. The table is then rewritten with
			// an explicit size for every sample.
			if(tmpSTSZ.isAppendNeedToExpand())
			{
				track.getSTTS();
				
				// the existing fixed size table is expanded to one entry per sample
				int expandedFixedSize = 0;
				// The existing samples are counted from the sums of the STTS table made while
				// loading, because a fixed-size table stores no per-sample entries.
				int count = (int)(tmpSTSZ.getItemCount()+track.getAppendSampleCount());				// total count is old count plus the appended samples
				out.write(BufferUtils.intToByteArray(expandedFixedSize));				// fixed sample size
				out.write(BufferUtils.intToByteArray(count));							// sampleCount
				
				long index = 0;
				long currentFrameSize = tmpSTSZ.getAppendSampleSize();

				// A 16 KiB buffer, prefilled with 4096 copies of getAppendSampleSize(), is written
				// in runs; e.g. 10000 old samples take runs of 4096, 4096 and 1808 entries.
				byte[] buf = new byte[64 * 64 * 4];
				for(int i=0;i<64 * 64;i++)
					BufferUtils.longToByteArray(currentFrameSize, buf, i<<2, 4);
				
				long leftOverBlockCount = track.getAppendSampleCount();
				long blockSize = 0;
				
				// The loop body runs once even when there are no old samples, and then writes zero
				// bytes.
				do
				{
					blockSize = (leftOverBlockCount > 64 * 64) ? 64 * 64 : leftOverBlockCount;
					
					out.write(buf, 0, (int)(blockSize<<2));
										
					index+=blockSize;
					leftOverBlockCount-=blockSize;
					
				}while(leftOverBlockCount > 0);
				
				// The per-sample blocks held by the size holder follow the expanded old sizes;
				// null blocks are skipped.
				int blockCount = tmpSTSZ.getBlockCount();
				byte[] blockBuff = null;
				for(int i=0;i<blockCount;i++)
				{
					blockBuff = tmpSTSZ.getBlock(i);
					if(blockBuff==null)
						continue;
					
						out.write(blockBuff);
					
				}
			}
			else
			{
				boolean expandedFixedSize = false;
				//get the item count
				int count = tmpSTSZ.getItemCount()+tmpSTSZ.getAppendCount();
				// With fixedSample left at 0, the header declares explicit sizes for count
				// samples, taken from the new and loaded blocks.
				long fixedSample = 0;
				
				if(expandedFixedSize)
				{
					fixedSample = tmpSTSZ.getFixedSize();
					count = 0;
				}
				
				
				out.write(BufferUtils.intToByteArray((int)fixedSample));				// fixed sample size
				out.write(BufferUtils.intToByteArray(count));							// sampleCount
				
				
				if (count > 0)
				{
					int blockCount = tmpSTSZ.getBlockCount();
					byte[] blockBuff;
					for(int i=0;i<blockCount;i++)
					{
						blockBuff = tmpSTSZ.getBlock(i);
						if(blockBuff==null)
							continue;
						
						out.write(blockBuff);
					}
					
				}
			}
			
			stopAtom(out, context, FileChunk.concat(878 / 128,""), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(582 / 103,"")+context.getOutPath()+FileChunk.concat(19 * 5,"")+e.toString());
		}
	}
	
	public static void writeAtomSTCO(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// use64 is set to true, so the first of the two types is chosen at the end and the
			// entries must be 8 bytes wide.
			boolean use64 = true;				
			
			long locAtomBegin = startAtom(out,context);
			
			out.write(0);																		// version
			out.write(BufferUtils.intToByteArray(0,3));														// flags
	
			QTWriterContextTrackSTCO tmpSTCO = track.getSTCO();
			
			boolean append32To64Bits = false;
			// Widening is needed when appending and the loaded table had 4-byte entries, as
			// recorded by setAppend64Bit during loading.
			if(context.isAppend() && !tmpSTCO.isAppend64Bit())
				append32To64Bits = true;
			
			// For loaded data, appendCount is the entry count set by the loader, not a byte or
			// block count.
			int lastSTCO = tmpSTCO.getItemCount() + tmpSTCO.getAppendCount();
	
			out.write(BufferUtils.intToByteArray(lastSTCO));																// count
			if(lastSTCO > 0)
			{
				int blockCount = tmpSTCO.getBlockCount();
				byte[] blockBuff;
				for(int i=0;i<blockCount;i++)
				{
					blockBuff = tmpSTCO.getBlock(i);
					if(blockBuff==null)
						continue;
						
					// existing 32 bit offsets are widened to 64 bits
					if(append32To64Bits && i<tmpSTCO.getAppendBlockCount())
					{
						// Each 4-byte offset from a loaded block is copied into an 8-byte slot
						// with its value unchanged; e.g. 0x00001234 becomes 0x0000000000001234.
						int iNumItems = blockBuff.length / 4;
						
						byte[] temp64Buff = new byte[8 * iNumItems];
						
						for(int i1 = 0; i1 < iNumItems; i1++)
						{
							BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(blockBuff, i1<<2, 4), temp64Buff, i1<<3, 8);
						}
						
						out.write(temp64Buff);
					}
					else
					{
						//just write it if it not append or already 64 bits
						out.write(blockBuff);
					}
				}
			}
			
			stopAtom(out, context, (use64)?Base64.subSequence("", -27 - -3) : FileChunk.concat(918 / 143,""), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(22 - 41,"")+context.getOutPath()+Base64.subSequence("", 53 * 7)+e.toString());
		}
	}
	
	
	public static void writeAtomSTSS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long locAtomBegin = startAtom(out,context);
			
			out.write(0);																		// version
			out.write(BufferUtils.intToByteArray(0,3));														// flags
			
			QTWriterContextTrackSTSS tmpSTSS = track.getSTSS();
			
			// The count covers new and loaded entries; writeMOOVAtom calls this method only for
			// video tracks.
			int lastStss = tmpSTSS.getItemCount() + tmpSTSS.getAppendCount();
	
			out.write(BufferUtils.intToByteArray(lastStss));																// count
			if(lastStss > 0)
			{
				int blockCount = tmpSTSS.getBlockCount();
				byte[] blockBuff;
				for(int i=0;i<blockCount;i++)
				{
					blockBuff = tmpSTSS.getBlock(i);
					if(blockBuff==null)
						continue;
					
					out.write(blockBuff);
				}
			}
			
			stopAtom(out, context, Base64.subSequence("", 29 - 11), locAtomBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 104 - 10)+context.getOutPath()+Base64.subSequence("", 688 / 159)+e.toString());
		}
	}
	
	public static void writeAtomCTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// The atom is left out entirely when no entries were loaded and every new entry
			// reports zero.
			QTWriterContextTrackCTTS tmpCTTS = track.getCTTS();
			
			//only write it if we have a non zero blocks
			if( (tmpCTTS.getAppendCount() != 0) || tmpCTTS.isAllZero() != true)
			{
				long locAtomBegin = startAtom(out,context);
				
				int lastCttsCount = tmpCTTS.getItemCount() + tmpCTTS.getAppendCount(); // number of entries in this block
				
				track.getSTTS();
				
				// appended samples without offsets get one leading entry with a zero offset
				boolean addAppendEntry = context.isAppend() && tmpCTTS.getAppendCount()==0 && track.getAppendSampleCount()>0;
				// True when appending to a file whose track had samples but no loaded entries. One
				// leading entry of appendSampleCount samples with offset 0 then covers all the old
				// samples; e.g. 500 old samples give a leading entry (500, 0).
				if(addAppendEntry)
				{
					lastCttsCount++;
				}
				// 8 bytes: zero version and flags followed by the entry count
				out.write(BufferUtils.longToByteArray(lastCttsCount));
		
				// The count must fit in 32 bits, so that the upper half of the 8 bytes written
				// above stays the zero version and flags.
				if (lastCttsCount > 0)
				{
					
					if(addAppendEntry)
					{
						// The last four bytes stay zero, the offset of the leading entry.
						byte[] buf = new byte[8];
	
						//write sample Count
						BufferUtils.longToByteArray(track.getAppendSampleCount(), buf, 0, 4);	
						out.write(buf);
					}
					
					int lastBlock = tmpCTTS.getBlockCount();
					byte[] blockBuff;
					for(int i=0;i<lastBlock;i++)
					{
						blockBuff = tmpCTTS.getBlock(i);
						if(blockBuff==null)
							continue;
						
						out.write(blockBuff);
					}
						
				}
				
				stopAtom(out, context, Base64.subSequence("", -36 + 112), locAtomBegin);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 54 + 48)+context.getOutPath()+Base64.subSequence("", 55 - -32)+e.toString());
		}
	}
	

	
	/* 
	 *  * Loading methods 
	 *   */ 
	public static boolean loadForAppendParseSTBL(int phase, RandomAccessFile in, long maxSize, QTWriterContextTrack track)
	{
		// Walks the child atoms of an stbl atom from the current position until maxSize bytes of
		// headers and payloads have been passed. Each branch acts only in its phase, registers the
		// loaded table with the track by file position and length, and seeks back to keepPos so
		// the skip at the bottom starts from the payload start. The body runs once even for a
		// maxSize of 0.
		long currentAtomSize = 0;	//start atom size is zero
		long maxAtomSize = maxSize;
		try
		{
			do
			{
				// A null header means end of file and ends the walk early with true.
				QTAtom qtAtom = QTUtils.readAtomHeader(in);

				// We have EOF?
				if (qtAtom == null)
					break;
				currentAtomSize += qtAtom.getHeaderSize();								// print out the found atom details
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 6 + 69)+track.getContext().getOutPath()+FileChunk.concat(430 / 80,"")+qtAtom.toString());
				
				if (qtAtom.getType().equals(FileChunk.concat(20 + 88,"")))
				{
					if(phase == PARSETEMP_OPEN)
					{
						// keepPos is the payload start. The payload is version and flags, a 4-byte
						// entry count and then 8-byte entries.
						long keepPos = in.getFilePointer();
			
						// skip version and flags, read the number of entries
						in.seek(keepPos+4);
	
						byte[] data = new byte[4];
						in.readFully(data);
	
						// Entry count
						long entryCount = BufferUtils.byteArrayToLong(data, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 1114 / 248)+track.getContext().getOutPath()+FileChunk.concat(41 * 3,"")+entryCount);
						
						QTWriterContextTrackSTTS tempSTTS = track.getSTTS();
						
						int block = 0;
						long blockOffset = 0;
						long leftOverBlockCount = entryCount;
						long blockSize = 0;
						long temp = in.getFilePointer();
						data = new byte[4096*8];
						long count = 0;
						do
						{
							// Entries are registered in blocks of at most 4096 (32768 bytes), each
							// by absolute file position and byte length; e.g. 10000 entries give
							// blocks of 4096, 4096 and 1808. A zero count still registers one
							// empty block.
							blockSize = (leftOverBlockCount > 4096) ? 4096 : leftOverBlockCount;
							tempSTTS.insertBlock(block, Base64.subSequence("", 1401 / 243), temp+(blockOffset<<3), (int)(blockSize<<3));
							// The block is also read here so its sample counts, the first 4 bytes
							// of each entry, can be added up into the total number of existing
							// samples.
							in.readFully(data,0,(int)(blockSize<<3));
							
							// sum up the sample counts
							for(int i = 0; i < blockSize; i++)
							{
								count = count + BufferUtils.byteArrayToLong(data, i<<3, 4);
							}
							
							blockOffset+=blockSize;
							leftOverBlockCount -= blockSize;
							block++;
						}while(leftOverBlockCount > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(846 / 161,"")+track.getContext().getOutPath()+FileChunk.concat(114 + 31,"")+count);
						
						
						// This total sizes the expanded table in writeAtomSTSZ and the leading
						// entry in writeAtomCTTS, and feeds the chunk count in
						// loadForAppendParseMOOV. appendCount and appendBlockCount mark how many
						// entries and blocks came from the file.
						track.setAppendSampleCount(count);
						tempSTTS.setAppendCount((int)blockOffset);
						tempSTTS.setAppendBlockCount(block);
							
						in.seek(keepPos); 
					}
				}
				else if(qtAtom.getType().equals(Base64.subSequence("", -40 - 47)))
				{
					if(phase == PARSETEMP_CLOSE)
					{
						// These entries are 4 bytes each and are registered in blocks of 4096
						// without being read.
						long keepPos = in.getFilePointer();
			
						// skip version and flags, read the number of entries
						in.seek(keepPos+4);
	
						byte[] data = new byte[4];
						in.readFully(data);
	
						// Entry count
						long entryCount = BufferUtils.byteArrayToLong(data, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 63 * 21)+track.getContext().getOutPath()+FileChunk.concat(-63 - 18,"")+entryCount);
						
						QTWriterContextTrackSTSS tempSTSS = track.getSTSS();
						
						int block = 0;
						long blockOffset = 0;
						long leftOverBlockCount = entryCount;
						long blockSize = 0;
						long temp = in.getFilePointer();	
						do
						{
							blockSize = (leftOverBlockCount > 4096) ? 4096 : leftOverBlockCount;
							tempSTSS.insertBlock(block, FileChunk.concat(102 + 12,""), temp+(blockOffset<<2), (int)(blockSize<<2));
							
							blockOffset+=blockSize;
							leftOverBlockCount -= blockSize;
							block++;
						}while(leftOverBlockCount > 0);
						
						
						tempSTSS.setAppendCount((int)blockOffset);
						tempSTSS.setAppendBlockCount(block);
							
						in.seek(keepPos); 
					}
				}
				else if (qtAtom.getType().equals(Base64.subSequence("", 51 * 51)))
				{
					// read the sample entries
					if(phase == PARSETEMP_OPEN)
					{
						// Each sample entry is copied whole, with a rebuilt 8-byte header, into a
						// pre-formatted codec config that writeAtomSTSD later writes back
						// unchanged.
						long keepPos = in.getFilePointer();
			
						// skipCount starts with the 8 bytes of version, flags and count and grows
						// with each entry; the loop stops once it reaches the table's data size.
						int skipCount = 0;
						
						// vers, flags, number of entries
						in.seek(keepPos+4);
						skipCount += 4;
						
						byte[] data = new byte[4];
						in.readFully(data);
						skipCount += 4;
	
						int entryCount = BufferUtils.byteArrayToInt(data);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 33 * 5)+track.getContext().getOutPath()+FileChunk.concat(41 * 35,"")+entryCount);
						// each sample entry is stored whole as a pre-formatted codec config
						
						for (int i = 0; i < entryCount; i++)
						{
							QTAtom qtAtomCodecConfig = QTUtils.readAtomHeader(in);
							
							if (qtAtomCodecConfig == null)
								break;
							
							int skipCountForCodecConfig = (int)(skipCount + qtAtomCodecConfig.getHeaderSize());
							//we will assume all all the same type as the first one
							if(i == 0)
							{
								// Only the first entry's type sets the track's sample type; an
								// unknown type is logged and leaves the sample type unchanged.
								String tempForTypeString = qtAtomCodecConfig.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(21 * 11,"")+track.getContext().getOutPath()+Base64.subSequence("", 32 - 15)+tempForTypeString);
								
								if(tempForTypeString.equals(Base64.subSequence("", 26 - 54)))
									track.setSampleType(QTWriterContextTrack.SAMPLE_H264);
								else if(tempForTypeString.equals(FileChunk.concat(85 + 110,"")))
									track.setSampleType(QTWriterContextTrack.SAMPLE_AAC);
								else if(tempForTypeString.equals(Base64.subSequence("", 100 - 23)))
									track.setSampleType(QTWriterContextTrack.SAMPLE_MP3);
								else if(tempForTypeString.equals(FileChunk.concat(625 / 145,"")))
									track.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
								else if(tempForTypeString.equals(Base64.subSequence("", 29 * 61)))
									track.setSampleType(QTWriterContextTrack.SAMPLE_AMF3);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.concat(51 * 19,"")+track.getContext().getOutPath()+Base64.subSequence("", 10 + 122)+ tempForTypeString);
							}
							
							// An entry that claims more data than the whole table holds ends the
							// loop, keeping the entries copied so far.
							int dataSize = (int)qtAtomCodecConfig.getDataSize();
							
							// stop on an entry larger than the whole table
							if(dataSize > qtAtom.getDataSize())
							{
								break;
							}
							
							byte[] tempBuff = new byte[dataSize + 8];
							// The copy gets the 32-bit header form with size dataSize+8, whatever
							// header size the entry had in the file.
							BufferUtils.longToByteArray(dataSize + 8 , tempBuff, 0, 4);
							System.arraycopy(qtAtomCodecConfig.getType().getBytes(), 0, tempBuff, 4, 4);
			
							// After its header has been read, the pointer is at the entry's
							// payload, so the payload lands right after the rebuilt header and the
							// pointer moves on to the next entry.
							in.readFully(tempBuff, 8, dataSize);
							
							skipCount = skipCountForCodecConfig + tempBuff.length;
	
							QTWriterContextTrackCodecConfig tempCodecConfig = new QTWriterContextTrackCodecConfig();
							
							tempCodecConfig.setBytes(tempBuff);
							track.addCodecConfig(tempCodecConfig);
							if (skipCount >= qtAtom.getDataSize())
								break;
						}
						
						in.seek(keepPos);
						
					}
				}		
				else if (qtAtom.getType().equals(FileChunk.concat(137 / 32,"")))
				{
					// read the sample size entries
					if(phase == PARSETEMP_CLOSE)
					{
						// The payload is version and flags, then a fixed sample size, then a
						// sample count; the count is read only when the fixed size is 0.
						long keepPos = in.getFilePointer();
			
						in.seek(keepPos+4);
						
						byte[] data = new byte[4];
						in.readFully(data);
	
						long sz = BufferUtils.byteArrayToLong(data, 0, 4);	// SampleSize		
						
						long sc = 0;
						if(sz == 0)
						{
							in.readFully(data);	// SampleCount
							sc = BufferUtils.byteArrayToLong(data, 0, 4);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 62 + 69)+track.getContext().getOutPath()+Base64.subSequence("", 932 / 140)+sc+""+sz);
						
						QTWriterContextTrackSTSZ tempSTSZ = track.getSTSZ();
						
						// A non-zero old fixed size is compared with the holder's state. If the
						// holder is all one size but a different one, or is not all one size,
						// writeAtomSTSZ must expand the old sizes; an equal fixed size changes
						// nothing.
						if(sz != 0)
						{
							if(tempSTSZ.isAllSameSize())
							{
								if(tempSTSZ.getFixedSize() != sz)
								{
										tempSTSZ.setAppendNeedToExpand(true);
										tempSTSZ.setIsAllSameSize(false);
								}
							}
							else
							{
								tempSTSZ.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// An old per-sample table makes the combined table per-sample. Its
							// 4-byte entries, which follow the count, are registered in blocks of
							// 4096.
							tempSTSZ.setIsAllSameSize(false);
							
							int block = 0;
							long blockOffset = 0;
							long leftOverBlockCount = sc;
							long blockSize = 0;
							long temp = in.getFilePointer();
							
							do
							{
								blockSize = (leftOverBlockCount > 4096) ? 4096 : leftOverBlockCount;
								tempSTSZ.insertBlock(block, FileChunk.concat(122 + 5,""), temp+(blockOffset<<2), (int)(blockSize<<2));
								
								blockOffset+=blockSize;
								leftOverBlockCount -= blockSize;
								block++;
							}while(leftOverBlockCount > 0);
							
							tempSTSZ.setAppendCount((int)blockOffset);
							tempSTSZ.setAppendBlockCount(block);
						}
							
						in.seek(keepPos); 
					}
				}
				else if (qtAtom.getType().equals(FileChunk.concat(272 / 40,"")))
				{
					if(phase == PARSETEMP_CLOSE)
					{
						// These entries are 8 bytes each and are registered in blocks of 4096
						// without being read.
						long keepPos = in.getFilePointer();
			
						in.seek(keepPos+4);
	
						byte[] data = new byte[4];
						in.readFully(data);
	
						// Entry count 
						long entryCount = BufferUtils.byteArrayToLong(data, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 9 + 88)+track.getContext().getOutPath()+FileChunk.concat(-31 - 5,"")+entryCount);
						
						QTWriterContextTrackCTTS tempCTTS = track.getCTTS();
						
						int block = 0;
						long blockOffset = 0;
						long leftOverBlockCount = entryCount;
						long blockSize = 0;
						long temp = in.getFilePointer();
												
						do
						{
							blockSize = (leftOverBlockCount > 4096) ? 4096 : leftOverBlockCount;
							tempCTTS.insertBlock(block, FileChunk.concat(63 * 49,""), temp+(blockOffset<<3), (int)(blockSize<<3));
							
							blockOffset+=blockSize;
							leftOverBlockCount -= blockSize;
							block++;
						}while(leftOverBlockCount > 0);
													
						tempCTTS.setAppendCount((int)blockOffset);
						tempCTTS.setAppendBlockCount(block);
							
						in.seek(keepPos); 
					}
				}
				else if (qtAtom.getType().equals(FileChunk.concat(9 * 35,"")))
				{
					// sample to chunk mapping
					if(phase == PARSETEMP_OPEN)
					{
						// Entries are 12 bytes: first chunk, samples per chunk and description
						// index. They are registered in blocks of 4096 and also read to sum the
						// samples they cover.
						long keepPos = in.getFilePointer();
			
						in.seek(keepPos+4);
	
						byte[] data = new byte[4];
						in.readFully(data);
	
						// Entry count 
						long entryCount = BufferUtils.byteArrayToLong(data, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(452 / 131,"")+track.getContext().getOutPath()+FileChunk.concat(13 * 45,"")+entryCount);
						
						QTWriterContextTrackSTSC tempSTSC = track.getSTSC();
						
						int block = 0;
						long blockOffset = 0;
						long leftOverBlockCount = entryCount;
						long blockSize = 0;
						long temp = in.getFilePointer();
						data = new byte[4096*12];	
						
						long sampleMapCount = 0;
						long previousFirstChunk = -1;
						long previousSamplesPerChunk = -1;
												
						do
						{
							blockSize = (leftOverBlockCount > 4096) ? 4096 : leftOverBlockCount;
							tempSTSC.insertBlock(block, Base64.subSequence("", 26 + 15), temp+(blockOffset*12), (int)(blockSize*12));
							in.readFully(data,0,(int)(blockSize*12));
	
							// count the samples covered by all entries before the last one
							long thisFirstChunk = 0; 
							long thisSamplesPerChunk = 0; 
							
							// Each entry closes the run of the one before it: (thisFirst -
							// previousFirst) chunks of previousSamplesPerChunk samples. E.g.
							// entries (1,10), (5,8), (9,6) give 4*10 + 4*8 = 72, leaving 9 and 6
							// as the last first chunk and samples per chunk; the length of that
							// last run is worked out in loadForAppendParseMOOV.
							for(int i = 0; i < blockSize; i++)
							{
								thisFirstChunk = BufferUtils.byteArrayToLong(data, (i*12), 4);
								thisSamplesPerChunk = BufferUtils.byteArrayToLong(data, (i*12)+4, 4);
								
								if(previousFirstChunk != -1) // not the first entry
								{
									sampleMapCount += (thisFirstChunk - previousFirstChunk) * previousSamplesPerChunk;
								}
								//prepare for next iteration
								previousFirstChunk = thisFirstChunk;
								previousSamplesPerChunk = thisSamplesPerChunk;
								
							}
							
							blockOffset+=blockSize;
							leftOverBlockCount -= blockSize;
							block++;
						}while(leftOverBlockCount > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 36 + 63)+track.getContext().getOutPath()+FileChunk.concat(43 * 11,"")+sampleMapCount);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(1204 / 206,"")+track.getContext().getOutPath()+Base64.subSequence("", 1065 / 248)+previousSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(196 / 43,"")+track.getContext().getOutPath()+Base64.subSequence("", 205 / 66)+previousFirstChunk);
						
						// With a zero entry count no entry is seen, and both last values are
						// stored as -1.
						tempSTSC.setAppendCount((int)blockOffset);
						tempSTSC.setAppendBlockCount(block);
						tempSTSC.setAppendSamplesAccountedFor(sampleMapCount);
						tempSTSC.setAppendLastSamplesPerChunk(previousSamplesPerChunk);
						tempSTSC.setAppendLastFirstChunk(previousFirstChunk);
							
						in.seek(keepPos); 
					}
				}
				else if (qtAtom.getType().equals(Base64.subSequence("", 61 - -37)) || qtAtom.getType().equals(FileChunk.concat(-5 - -21,"")))
				{
					// is64BitAtom is true only for the type tested just below; it decides whether
					// entries are 8 or 4 bytes.
					boolean is64BitAtom = false;
					
					if(qtAtom.getType().equals(FileChunk.concat(11 * 35,"")))
						is64BitAtom = true;
	
					// chunk offset
					if(phase == PARSETEMP_CLOSE)
					{
						long keepPos = in.getFilePointer();
			
						in.seek(keepPos+4);
						
						byte[] data = new byte[4];
						in.readFully(data);
	
						long entryCount = BufferUtils.byteArrayToLong(data, 0, 4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", -36 - 3)+track.getContext().getOutPath()+Base64.subSequence("", 33 * 21)+entryCount);
						
						QTWriterContextTrackSTCO tempSTCO = track.getSTCO();
						
						// Blocks here are measured in bytes, at most 32768 each, which is 8192
						// entries of 4 bytes or 4096 of 8. E.g. 10000 entries of 4 bytes (40000
						// bytes) give blocks of 32768 and 7232.
						long stcoLen = (entryCount*(is64BitAtom ? 8 : 4));
					
						int block = 0;
						long blockOffset = 0;
						long leftOverBlockCount = stcoLen;
						long blockSize = 0;
						long temp = in.getFilePointer();
						do
						{
							blockSize = (leftOverBlockCount > (4096*8)) ? (4096*8) : leftOverBlockCount;
							
							tempSTCO.insertBlock(block, Base64.subSequence("", 53 * 53), temp+blockOffset, (int)blockSize);
							
							blockOffset+=blockSize;
							leftOverBlockCount -= blockSize;
							block++;
						}while(leftOverBlockCount > 0);
							
						// appendCount is the entry count, and the entry width is kept with
						// setAppend64Bit so that writeAtomSTCO can widen 4-byte entries.
						tempSTCO.setAppendCount((int)entryCount);
						tempSTCO.setAppendBlockCount(block);
						tempSTCO.setAppend64Bit(is64BitAtom);
						
						in.seek(keepPos); 
					}
				}
				
				// Skipping the payload from its start moves to the next sibling; currentAtomSize
				// then counts header and payload against maxSize.
				QTUtils.skipBytesLong(in, qtAtom.getDataSize());
				
				currentAtomSize += qtAtom.getDataSize();
				
			}while(currentAtomSize < maxAtomSize);
			
		}
		catch(Exception e)
		{
			// Any exception, including a failed readFully on a truncated table, ends the walk with
			// false; blocks registered so far remain with the track.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(18 + 47,"")+track.getContext().getOutPath()+Base64.subSequence("", 962 / 213)+e.toString());
			return false;
		}
		
		return true;
	}

	
	public static boolean loadForAppendParseMINF(int phase, RandomAccessFile in, long maxSize, QTWriterContextTrack track)
	{
		// Walks the children of a minf atom in the same way as loadForAppendParseSTBL; only the
		// stbl branch acts, and the other matched types are simply skipped.
		long currentAtomSize = 0;
		long maxAtomSize = maxSize;
		try
		{
			do
			{
				QTAtom qtAtom = QTUtils.readAtomHeader(in);

				// We have EOF?
				if (qtAtom == null)
					break;
				currentAtomSize += qtAtom.getHeaderSize();								// print out the found atom details
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(24 - 17,"")+track.getContext().getOutPath()+Base64.subSequence("", 122 - 5)+qtAtom.toString());
				
				if (qtAtom.getType().equals(FileChunk.concat(15 - 5,"")))
				{
				}
				else if (qtAtom.getType().equals(Base64.subSequence("", 7 + 23)))
				{
				}
				else if (qtAtom.getType().equals(FileChunk.concat(1082 / 168,"")))
				{
				}
				else if (qtAtom.getType().equals(Base64.subSequence("", 97 + 48)))
				{
				}
				else if (qtAtom.getType().equals(Base64.subSequence("", 3 + 102)))
				{
					// sample table
					long tempOffSet = in.getFilePointer();
					
					// The recursion reads into the child's payload, so the seek back to its start
					// lets the skip below land on the next sibling. Its boolean result is not
					// checked here.
					loadForAppendParseSTBL(phase,in,qtAtom.getDataSize(),track);
					in.seek(tempOffSet);
					
				}
				
				QTUtils.skipBytesLong(in, qtAtom.getDataSize());
				currentAtomSize += qtAtom.getDataSize();
			}while(currentAtomSize < maxAtomSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 752 / 142)+track.getContext().getOutPath()+Base64.subSequence("", -2 - -20)+e.toString());
			return false;
		}
		
		return true;
	}

	
	public static boolean loadForAppendParseMDIA(int phase, RandomAccessFile in, long maxSize, QTWriterContextTrack track)
	{
		// Walks the children of an mdia atom. In OPEN the media header gives the track's time
		// scale and duration and the handler gives its track type; the minf child is parsed in
		// both phases.
		long currentAtomSize = 0;
		long maxAtomSize = maxSize;
		try
		{
			do
			{
				QTAtom qtAtom = QTUtils.readAtomHeader(in);

				// We have EOF?
				if (qtAtom == null)
					break;
				currentAtomSize += qtAtom.getHeaderSize();								// print out the found atom details
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 755 / 230)+track.getContext().getOutPath()+Base64.subSequence("", 359 / 72)+qtAtom.toString());
				
				if(qtAtom.getType().equals(FileChunk.concat(3 + 57,"")))
				{
					if(phase == PARSETEMP_OPEN)
					{
						long keepPos = in.getFilePointer();
			
						byte[] data = new byte[8];
										
						long timescale = 0, tim = 0;
	
						// The version byte decides the field widths, as in writeAtomMDHD: version
						// 0 has 32-bit timestamps and duration, and any other value has 64-bit
						// ones.
						int vers = in.read() & 0xff;
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 105 + 8)+track.getContext().getOutPath()+FileChunk.concat(746 / 238,"")+vers);
						
						if (vers == 0)	
						{
							// seek past version, flags and the 32 bit timestamps
							in.seek(keepPos+4+8);
	
							in.readFully(data,0,4);										// timescale
							timescale = BufferUtils.byteArrayToLong(data, 0, 4);
	
							in.readFully(data,0,4);										// duration (depends on above entries [timescale])
							tim = BufferUtils.byteArrayToLong(data, 0, 4);
	
						}
						else														// 64 bit
						{
							// seek past version, flags and the 64 bit timestamps
							in.seek(keepPos+4+16);
	
							in.readFully(data,0,4);										// timescale
							timescale = BufferUtils.byteArrayToLong(data, 0, 4);
	
							in.readFully(data,0,8);										// duration (depends on above entries [timescale])
							tim = BufferUtils.byteArrayToLong(data, 0, 8);
						}
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(15 - -30,"")+track.getContext().getOutPath()+Base64.subSequence("", 108 + 33)+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 120 - 36)+track.getContext().getOutPath()+Base64.subSequence("", 45 - -39)+tim);
						
						// The duration is in this time scale; writeAtomSTTS compares it with the
						// movie duration to size the gap before the appended samples.
						track.setTimescale(timescale);
						track.setAppendDuration(tim);
						
						in.seek(keepPos); 
					}
				}
				else if (qtAtom.getType().equals(FileChunk.concat(72 - 21,"")))
				{															// read handler
					if(phase == PARSETEMP_OPEN)
					{
						long keepPos = in.getFilePointer();
						
						// The 8 bytes skipped are version, flags and the component type, so the
						// next four bytes are the handler subtype.
						in.seek(keepPos+8);														// seek past flags + reserved
		
						byte[] data = new byte[4];
						in.readFully(data);														// read handler
		
						String type = BufferUtils.byteArrayToString(data);																						// create string
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(465 / 98,"")+track.getContext().getOutPath()+FileChunk.concat(55 * 59,"")+type);
						
						// An unrecognised subtype is logged and leaves the type at TRACK_UNKNOWN,
						// as set by loadForAppendParseMOOV, so that track is not added to the
						// context.
						if (type.equals(Base64.subSequence("", -43 - -25)))
							track.setTrackType(QTWriterContextTrack.TRACK_AUDIO);
						else if (type.equals(FileChunk.concat(982 / 152,"")))
							track.setTrackType(QTWriterContextTrack.TRACK_VIDEO);
						else if (type.equals(Base64.subSequence("", -47 - -15)))
							track.setTrackType(QTWriterContextTrack.TRACK_DATA);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.concat(96 - 44,"")+track.getContext().getOutPath()+Base64.subSequence("", -22 - -51)+type);
							
						in.seek(keepPos); 
					}
				}
				else if (qtAtom.getType().equals(Base64.subSequence("", -3 - 5)))
				{
				}
				else if (qtAtom.getType().equals(FileChunk.concat(1135 / 216,"")))
				{
					long tempOffSet = in.getFilePointer();
					
					loadForAppendParseMINF(phase,in,qtAtom.getDataSize(),track);
					in.seek(tempOffSet);
				}
				
				QTUtils.skipBytesLong(in, qtAtom.getDataSize());
				currentAtomSize += qtAtom.getDataSize();
				
			}while(currentAtomSize < maxAtomSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 11 * 23)+track.getContext().getOutPath()+FileChunk.concat(7 * 33,"")+e.toString());
			return false;
		}
		
		return true;
	}

	public static boolean loadForAppendParseTRAK(int phase, RandomAccessFile in, long maxSize, QTWriterContextTrack track)
	{
		// Walks the children of a trak atom. In OPEN the track header gives width and height, and
		// the mdia child is parsed in every phase.
		long currentAtomSize = 0;
		long maxAtomSize = maxSize;
		try
		{
			do
			{
				QTAtom qtAtom = QTUtils.readAtomHeader(in);

				// We have EOF?
				if (qtAtom == null)
					break;
				currentAtomSize += qtAtom.getHeaderSize();								// print out the found atom details
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(-12 - 40,"")+track.getContext().getOutPath()+FileChunk.concat(21 * 35,"")+qtAtom.toString());
				
				if (qtAtom.getType().equals(Base64.subSequence("", 19 * 59)))
				{														// read the track header
					if(phase == PARSETEMP_OPEN)
					{
						long keepPos = in.getFilePointer();
						
						int vers = in.read() & 0xff;
						// Offsets to the width field: version 0 skips 4+8+8+4+8+8+36 = 76 bytes
						// (version and flags, two timestamps, ID and reserved, duration, reserved,
						// layer through volume, matrix). Version 1 skips 88, because its
						// timestamps and duration are 8 bytes each.
						if (vers == 0)
							in.seek(keepPos+4+8+8+4+8+8+36);
						else												// handle 64bit
							in.seek(keepPos+4+16+8+8+8+8+36);
		
						// read the width and the height (16.16 fixed point, integer part)
		
						// Width
						byte[] data = new byte[4];
						in.readFully(data);
	
						// E.g. 0x05000000 shifted right by 16 gives 1280.
						long wid = BufferUtils.byteArrayToLong(data, 0, 4) >> 16;
		
						// Height
						in.readFully(data);
						
						long hei = BufferUtils.byteArrayToLong(data, 0, 4) >> 16;
						
						// Zero sizes, as writeAtomTKHD writes for non-video tracks, leave the
						// track's width and height unset.
						if ((wid > 0) && (hei > 0))
						{
							track.setWidth((int)wid);
							track.setHeight((int)hei);
						}
		
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(9 * 33,"")+track.getContext().getOutPath()+FileChunk.concat(99 + 110,"")+wid);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 10 - 32)+track.getContext().getOutPath()+Base64.subSequence("", 53 * 35)+hei);
						
						in.seek(keepPos);	
					}
						
				}
				else if (qtAtom.getType().equals(FileChunk.concat(116 + 109,"")))
				{
					long tempOffSet = in.getFilePointer();
					
					loadForAppendParseMDIA(phase,in,qtAtom.getDataSize(),track);
					in.seek(tempOffSet);
				}
				
				QTUtils.skipBytesLong(in, qtAtom.getDataSize());
				currentAtomSize += qtAtom.getDataSize();
			}while(currentAtomSize < maxAtomSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 62 - 40)+track.getContext().getOutPath()+Base64.subSequence("", 465 / 80)+e.toString());
			return false;
		}
		
		return true;
	}



	public static boolean loadForAppendParseMOOV(int phase, RandomAccessFile in, long maxSize, QTWriterContext context)
	{
		// Walks the children of the moov atom copied into the temporary file. In OPEN the movie
		// header sets the context's time scale and duration, and each trak atom becomes a
		// QTWriterContextTrack that is added only when its handler gave a known type.
		long currentAtomSize = 0;
		long maxAtomSize = maxSize;
		try
		{
			do
			{
				// offset is taken before the header is read, so it is the trak atom's own start,
				// which flushForAppend needs in order to find it again.
				long offset = in.getFilePointer();
				
				QTAtom qtAtom = QTUtils.readAtomHeader(in);

				// We have EOF?
				if (qtAtom == null)
					break;
				currentAtomSize += qtAtom.getHeaderSize();								// print out the found atom details				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", -10 - -5)+context.getOutPath()+Base64.subSequence("", 1361 / 227)+qtAtom.toString());
				
				if (qtAtom.getType().equals(Base64.subSequence("", 1151 / 192)))
				{
					if(phase == PARSETEMP_OPEN)
					{
						long keepPos = in.getFilePointer();
						
						byte[] data = new byte[8];
						long timescale = 0;
						long tim = 0;
	
						int vers = in.read() & 0xff;
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 22 + 75)+context.getOutPath()+FileChunk.concat(-32 + 63,"")+vers);
						
						if (vers == 0)
						{
							// seek past version, flags and the 32 bit timestamps
							in.seek(keepPos+4+8);
		
							in.readFully(data,0,4);										// timescale
							timescale = BufferUtils.byteArrayToLong(data, 0, 4);
		
							in.readFully(data,0,4);										// duration (depends on above entries [timescale])
							tim = BufferUtils.byteArrayToLong(data, 0, 4);
						}
						else														// 64 bit
						{
							// seek past version, flags and the 64 bit timestamps
							in.seek(keepPos+4+16);
	
							in.readFully(data,0,4);										// timescale
							timescale = BufferUtils.byteArrayToLong(data, 0, 4);
	
							in.readFully(data,0,8);										// duration (depends on above entries [timescale])
							tim = BufferUtils.byteArrayToLong(data, 0, 8);
						}
	
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(16 + 126,"")+context.getOutPath()+FileChunk.concat(80 - 32,"")+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 20 + 105)+context.getOutPath()+FileChunk.concat(-22 - 63,"")+tim);
						
						context.setTimescale(timescale);
						context.setAppendDuration(tim);
						
						in.seek(keepPos); 			
					}
				}
				else if (qtAtom.getType().equals(FileChunk.concat(99 + 76,"")))
				{								
					if(phase == PARSETEMP_OPEN)
					{
						QTWriterContextTrack track = new QTWriterContextTrack(context, QTWriterContextTrack.TRACK_UNKNOWN);
						// The recorded offset, total size and header size point into the temporary
						// file, where flushForAppend re-parses this track in the CLOSE phase.
						QTWriterTmpItem trakAtom = new QTWriterTmpItem(FileChunk.concat(453 / 131,""), offset, (int)qtAtom.getSize());
						trakAtom.setHeaderSize((int)qtAtom.getHeaderSize());
						track.setTrakAtomTmpItem(trakAtom);
						
						long tempOffSet = in.getFilePointer();
						loadForAppendParseTRAK(phase,in, qtAtom.getDataSize(), track);
						in.seek(tempOffSet);
					
						if(track.getTrackType()!=QTWriterContextTrack.TRACK_UNKNOWN)
						{
							QTWriterContextTrackSTSC tempSTSC = track.getSTSC();
							long totalSamples = track.getAppendSampleCount();
							
							// samples not covered by the earlier map entries fall into chunks of the last entry
							long extraSamplesLong = totalSamples - tempSTSC.getAppendSamplesAccountedFor();
							// extraSamplesLong counts the samples beyond the runs closed by
							// earlier entries, and dividing it by the last samples-per-chunk gives
							// the number of chunks in the last run. E.g. 90 samples with 72
							// accounted for at 6 per chunk give 3 chunks. A zero divisor throws
							// ArithmeticException, which ends the walk through the catch with
							// false.
							long lastSampleMapLong = extraSamplesLong / tempSTSC.getAppendLastSamplesPerChunk();
							
							// A remainder means the table does not divide evenly; it is only
							// logged, and the chunk count is rounded down.
							if(extraSamplesLong != (lastSampleMapLong * tempSTSC.getAppendLastSamplesPerChunk()))
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", 51 * 3)+context.getOutPath()+Base64.subSequence("", 13 + 80)+extraSamplesLong+FileChunk.concat(43 + 26,"")+lastSampleMapLong+Base64.subSequence("", 884 / 190)+tempSTSC.getAppendLastSamplesPerChunk()+Base64.subSequence("", 32 - 4)+totalSamples+FileChunk.concat(-2 - 58,"")+tempSTSC.getAppendSamplesAccountedFor());
							}
							
							// The last chunk number is the first chunk of the last run plus its
							// chunk count minus 1; e.g. 9 + 3 - 1 = 11.
							long appendLastChunk = tempSTSC.getAppendLastFirstChunk()+lastSampleMapLong-1;
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(-41 - 42,"")+context.getOutPath()+Base64.subSequence("", 36 - -35)+appendLastChunk);
							
							track.setAppendChunkCount(appendLastChunk);
							
							context.addTrack(track);
						}
					}
				}
				
				QTUtils.skipBytesLong(in, qtAtom.getDataSize());
				
				currentAtomSize += qtAtom.getDataSize();
				
			}while(currentAtomSize < maxAtomSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 41 * 29)+context.getOutPath()+FileChunk.concat(-57 - -49,"")+e.toString());
			return false;
		}
		
		return true;
	}

	
	public static boolean flush(RandomAccessFile in, RandomAccessFile out, QTWriterContext context)
	{
		// Append mode is set by loadForAppend only after the old file has been truncated
		// successfully.
		if(context.isAppend())
			return flushForAppend(in, out, context);
		else
			return flushForNew(in, out, context);
	}
	
	public static boolean flushForNew(RandomAccessFile in, RandomAccessFile out, QTWriterContext context)
	{
		// context.flush writes to the media file. The media data atom pushed by writeNewFileHeader
		// is then closed, which requires that no other atom is still open on the location stack.
		context.flush(in);	
		
		writeStopMDAT(in, context);
		
		return true;
	}
	
	public static boolean flushForAppend(RandomAccessFile in, RandomAccessFile out, QTWriterContext context)
	{
		// After context.flush, writeAppendMDAT takes the current position of the media file as the
		// end of the appended data.
		context.flush(in);	

		writeAppendMDAT(in, context);
		
		// re-read the copied track atoms to pick up the existing tables
		Iterator<QTWriterContextTrack> trackIterator = context.getTracks().iterator();
		QTWriterContextTrack track = null;
		while(trackIterator.hasNext())
		{
			track = trackIterator.next();
			QTWriterTmpItem trakAtom = track.getTrakAtomTmpItem();
			if(trakAtom!=null)
			{
				try
				{
					// The CLOSE pass reads the copy in the temporary file, starting at the payload
					// of the trak atom recorded by loadForAppendParseMOOV; tracks without a
					// recorded item are skipped.
					out.seek(trakAtom.getOffset() + trakAtom.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, out, trakAtom.getSize() - trakAtom.getHeaderSize(), track);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(97 + 22,"")+context.getOutPath()+Base64.subSequence("", 30 + 63)+e.toString());
				}
			}
		}
		
		// The results of the re-parses are not checked, so true comes back regardless.
		return true;
		
	}
	
	
	// Locates the media data and movie atoms of an existing file, copies the movie atom to the
	// temporary file, parses it and truncates the existing file after the media data atom.
	public static boolean loadForAppend(RandomAccessFile in, RandomAccessFile out, QTWriterContext context)
	{
		boolean retVal = false;
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;

		try
		{
			
			long length = in.length();
			
			// An empty file cannot be appended to, so false is returned before anything is read.
			if(length==0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", 158 / 38)+context.getOutPath()+Base64.subSequence("", 27 * 57));
				return retVal;
			}
			
			//read atom happened from current position
			in.seek(0);
			
			int atomCount = 0;
			
			// Top-level scan: each header is read and its payload skipped. A later atom of the
			// same type replaces an earlier one.
			do
			{
				QTAtom qtAtom = QTUtils.readAtomHeader(in);
	
				// We have EOF?
				if (qtAtom == null)
					break;
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.concat(14 - 24,"")+context.getOutPath()+FileChunk.concat(51 + 37,"")+qtAtom.toString());
				
				if (qtAtom.getType().equals(FileChunk.concat(51 * 5,"")))
				{
					context.setMdatAppendOffset(qtAtom.getOffset());
					context.setMdatAppendAtom(qtAtom);
					mdatAtom = qtAtom;
				}
				else if (qtAtom.getType().equals(FileChunk.concat(70 - 26,"")))
				{
					context.setMoovAppendOffset(qtAtom.getOffset());
					moovAtom = qtAtom;			
				}
				
				// A negative data size would make the skip go backwards, so the scan stops there.
				if(qtAtom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 59 * 5)+context.getOutPath()+FileChunk.concat(-20 - -27,"")+qtAtom.getDataSize());
					break;
				}
				
				atomCount++;
				
				// The scan ends after the 101st header.
				if(atomCount > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 56 - 59)+context.getOutPath()+Base64.subSequence("", 31 + 66)+atomCount);
					break;
				}
				
				QTUtils.skipBytesLong(in, qtAtom.getDataSize());
				
			}while((in.getFilePointer()) < length);
				
		}
		catch (Exception e)
		{
			// A failed scan is only logged; the checks below still use whatever was found before
			// the failure.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(56 - -52,"")+context.getOutPath()+FileChunk.concat(9 * 39,"")+e.toString());
		}
	
	
		if(mdatAtom==null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", 3 * 55)+context.getOutPath()+Base64.subSequence("", 61 - -5));
			return retVal;
		}
		
		if(moovAtom==null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.concat(13 * 49,"")+context.getOutPath()+FileChunk.concat(1253 / 221,""));
			return retVal;
		}
		
		// The append path needs the moov atom after the media data, because everything past the
		// media data is cut off below.
		if(context.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.concat(25 * 53,"")+context.getOutPath()+Base64.subSequence("", 442 / 124));
			return retVal;
		}
		
		// the size is the header size plus the data size
		long moovAtomSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
		
		//Copy the moov atom to the end of the temporary file
		try
		{
			// The copy starts at the original header. The temporary file therefore gets an 8-byte
			// record (four type bytes, then the 32-bit total size) followed by the full original
			// atom, and workOffset is where that original header begins.
			in.seek(moovAtom.getOffset());
			out.seek(out.length());
			
			byte[] moovAtomBytes;			
			
			moovAtomBytes = new byte[8];
			System.arraycopy(FileChunk.concat(562 / 185,"").getBytes(), 0, moovAtomBytes, 0, 4);
			BufferUtils.intToByteArray((int)moovAtomSize, moovAtomBytes, 4, 4);
			out.write(moovAtomBytes);
			
			long workOffset = out.getFilePointer();
			int bytesWritten = 0;
					
			int chunkSize = MOOVCOPYBUFFERSIZE;
			
			moovAtomBytes = new byte[chunkSize]; 
			
			do
			{
				// Copies in pieces of at most MOOVCOPYBUFFERSIZE. moovAtomSize counts down to 0 on
				// success, which is tested below.
				int bytesToCopy = (int)moovAtomSize > moovAtomBytes.length ? moovAtomBytes.length : (int)moovAtomSize;
	
				in.readFully(moovAtomBytes, 0, bytesToCopy);
				
				out.write(moovAtomBytes,0,bytesToCopy);
				
				bytesWritten += bytesToCopy;
				moovAtomSize -= bytesToCopy;
				
			}while(moovAtomSize > 0);
		
			QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(Base64.subSequence("", 53 * 53), workOffset, bytesWritten);
			moovAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
			context.setMoovAtomTmpItem(moovAtomTmpItem);
			
			// Parsing starts past the original header and covers only the payload, so the
			// positions stored in the tracks refer to the temporary file.
			out.seek(moovAtomTmpItem.getOffset() + moovAtomTmpItem.getHeaderSize());
			
			loadForAppendParseMOOV(PARSETEMP_OPEN,out,moovAtom.getDataSize(),context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 48 - -4)+context.getOutPath()+FileChunk.concat(976 / 141,"")+e.toString());
		}

		try
		{	
			// Leaves the temporary file positioned at its end after the parse has moved the
			// pointer.
			out.seek(out.length());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(153 / 39,"")+context.getOutPath()+Base64.subSequence("", 75 - 36)+e.toString());
		}
		
		// the copy did not complete
		if(moovAtomSize != 0)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", 1569 / 244)+context.getOutPath()+FileChunk.concat(1068 / 174,""));
			return retVal;
		}
		
		//trim the file after the end of the mdat atom
		long t_offset = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
		
		// t_offset is the first byte past the media data atom. The old moov atom and anything
		// after it are cut off, while its copy stays in the temporary file. E.g. an atom at 32
		// with an 8-byte header and 1000 data bytes gives 1040.
		long newFileLength = 0;
		
		try
		{
			in.seek(t_offset);
			in.setLength(t_offset);	
			newFileLength = in.length();
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(38 + 79,"")+context.getOutPath()+Base64.subSequence("", 903 / 223)+e.toString());
		}
		
		// Append mode is enabled only when the new length is confirmed; otherwise false is
		// returned.
		if (newFileLength != t_offset)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", 882 / 135)+context.getOutPath()+FileChunk.concat(118 - 63,""));
		}
		else
		{
			// set the flag for the writer to use the file to write after
			context.setIsAppend(true);
			
			retVal = true;
		}
	
		return retVal;
	}
	
	
	public static void writeNewFileHeader(RandomAccessFile out, QTWriterContext context)
	{	
		// The order matters. The 8-byte atom from writeAtomWIDE must lie directly before the media
		// data placeholder for stopAtom to be able to widen that header, and the media data
		// location is left pushed for writeStopMDAT in flushForNew.
		try
		{
			writeAtomFTYP(out,context);
			writeAtomWIDE(out,context);		
			writeStartMDAT(out,context);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", 108 + 114)+context.getOutPath()+FileChunk.concat(44 + 120,"")+e.toString());
		}
		
	}
	
	public static void writeMOOVAtom(RandomAccessFile out, QTWriterContext context)
	{
		// Nesting order: the movie header first, then for each track the track header, and the
		// mdia atom with its header, handler and minf atom. The minf atom holds the media-type
		// header, the data information and the stbl atom. Each stop pops the location that its
		// start pushed.
		try
		{		
			writeStartMOOV(out,context);
			writeAtomMVHD(out,context);
			
			int trackID = 0;
			
			Iterator<QTWriterContextTrack> trackIterator = context.getTracks().iterator();
			QTWriterContextTrack track = null;
			while(trackIterator.hasNext())
			{
				track = trackIterator.next();
				
				// Tracks without samples are left out and do not use up a track ID, so the IDs
				// stay consecutive.
				if(track.getTotalSampleCount()<=0)
				{
					continue;
				}
				
				writeStartTRAK(out,context,track);
				
				writeAtomTKHD(out,context,track,trackID);
				
				writeStartMDIA(out,context,track);
				
				writeAtomMDHD(out,context,track);
				writeAtomMDIAHDLR(out,context,track);
				
				writeStartMINF(out,context,track);
				
				// Tracks of an unknown type get no media-type header.
				switch(track.getTrackType())
				{
					case QTWriterContextTrack.TRACK_VIDEO:	writeAtomMINFVMHD(out, context, track); break;
					case QTWriterContextTrack.TRACK_AUDIO:	writeAtomMINFSMHD(out, context, track); break;
					case QTWriterContextTrack.TRACK_DATA:		writeAtomMINFNMHD(out, context, track); break;
					default: break;
				}
				
				writeAtomMINFDINF(out, context, track);				
				
				writeStartSTBL(out,context,track);
				
				writeAtomSTSD(out,context,track,trackID);
				writeAtomSTTS(out,context,track);
				writeAtomCTTS(out,context,track);
				writeAtomSTSC(out,context,track);
				writeAtomSTSZ(out,context,track);
				writeAtomSTCO(out,context,track);
				
				if(track.isVideo())
				{
					writeAtomSTSS(out, context, track);
				}
									
				writeStopSTBL(out,context,track);
				writeStopMINF(out,context,track);
				
				writeStopMDIA(out,context,track);
				
				writeStopTRAK(out,context,track);
				
				trackID++;
			}
			
			writeStopMOOV(out,context);
			
			
			// Logged once, after everything is written, when the highest version recorded in the
			// context is 1 or more, e.g. after any of the header writers chose version 1.
			if(context.getHighestAtomVersion()>=1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence("", 21 + 6)+context.getOutPath()+FileChunk.concat(-38 - -9,""));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", -21 - 62)+context.getOutPath()+Base64.subSequence("", 1304 / 228)+e.toString());
		}
		
	}
	
	
	/**
	 * Number of bytes stripped from the front of each packet before the codec data: 1 for MP3
	 * frames, 2 for AAC config packets and 5 for H.264 config packets.
	 */
	private static final int MP3_SAMPLE_HEADER_SIZE = 1;
	private static final int AAC_SAMPLE_HEADER_SIZE = 2;
	private static final int H264_SAMPLE_HEADER_SIZE = 5;
	
	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		try
		{
			// An empty packet makes this length negative; the resulting exception is caught and
			// logged, and no config is added.
			byte[] codecData = new byte[data.length - MP3_SAMPLE_HEADER_SIZE];
			
			System.arraycopy(data, MP3_SAMPLE_HEADER_SIZE, codecData, 0,codecData.length);
			
			QTWriterContextTrackCodecConfig tempCodecSetManual = new QTWriterContextTrackCodecConfig();
					
			// The config parses sample rate and channel count from the MP3 frame; writeAtomSTSD
			// later uses them in the MP3 sample entry.
			tempCodecSetManual.extractAudioDataFromMP3Frame(codecData);
			track.addCodecConfig(tempCodecSetManual);
			track.setSampleType(QTWriterContextTrack.SAMPLE_MP3);
							
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 754 / 212)+tempCodecSetManual.getAudioSampleRate()+FileChunk.concat(113 + 109,"")+tempCodecSetManual.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(-48 - 12,"")+track.getContext().getOutPath()+Base64.subSequence("", 486 / 98)+e.toString());
		}
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long changeStamp)
	{
		try
		{
			AMFPacket audioCodecPacket = stream.getAudioCodecConfigPacket(changeStamp);
			// Packets of fewer than 4 bytes are ignored, leaving the track without an AAC config.
			if(audioCodecPacket!=null && audioCodecPacket.getSize() >= 4)
			{
				byte[] codecData = audioCodecPacket.getData();
				
				byte[] codecConfigData = new byte[codecData.length - AAC_SAMPLE_HEADER_SIZE];
			 
				// The bytes after the 2-byte header become the tag 5 payload in writeAtomSTSD.
				System.arraycopy(codecData, AAC_SAMPLE_HEADER_SIZE, codecConfigData, 0,codecConfigData.length);
					
				QTWriterContextTrackCodecConfig tempCodecSetManual = new QTWriterContextTrackCodecConfig();
				tempCodecSetManual.setAACCodecConfig(codecConfigData);
				track.addCodecConfig(tempCodecSetManual);
				track.setSampleType(QTWriterContextTrack.SAMPLE_AAC);
								
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 41 * 27)+tempCodecSetManual.getAudioSampleRate()+Base64.subSequence("", 789 / 251)+tempCodecSetManual.getAudioChannelCount());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence("", -27 - -42)+track.getContext().getOutPath()+FileChunk.concat(85 + 89,"")+e.toString());
			e.printStackTrace();
		}
		
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long changeStamp)
	{
		try
		{
			AMFPacket videoCodecPacket = stream.getVideoCodecConfigPacket(changeStamp);
			// Packets shorter than the 5-byte header are ignored, and a packet of exactly 5 bytes
			// yields an empty config.
			if(videoCodecPacket!=null && videoCodecPacket.getSize() >= H264_SAMPLE_HEADER_SIZE)
			{
				byte[] codecData = videoCodecPacket.getData();
				
				byte[] codecConfigData = new byte[codecData.length - H264_SAMPLE_HEADER_SIZE];
			 
				// The bytes after the header go into the nested config atom of the H.264 sample
				// entry.
				System.arraycopy(codecData, H264_SAMPLE_HEADER_SIZE, codecConfigData, 0,codecConfigData.length);
					
				QTWriterContextTrackCodecConfig tempCodecSetManual = new QTWriterContextTrackCodecConfig();
				tempCodecSetManual.setH264CodecConfig(codecConfigData);
				track.addCodecConfig(tempCodecSetManual);
				track.setSampleType(QTWriterContextTrack.SAMPLE_H264);
				
				// The parsed info is used only for the debug log.
				H264CodecConfigInfo h264ConfigInfo = tempCodecSetManual.getH264CodecConfigInfo();
				
				if(h264ConfigInfo!=null)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence("", 1070 / 242)+h264ConfigInfo.toString());
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.concat(61 - 60,"")+track.getContext().getOutPath()+FileChunk.concat(115 - 15,"")+e.toString());
		}
		
	}
}
