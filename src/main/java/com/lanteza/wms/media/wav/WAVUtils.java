/*
 * Reads a WAV file's RIFF header fields into a WAVHeaderInfo, then reads raw sample bytes from the
 * same RandomAccessFile. readWAVHeader leaves the file pointer where it seeks, and readSamples
 * reads from wherever the pointer is. So the header must be read first, and each readSamples call
 * moves forward through the file. Both methods catch every exception and log it at debug level,
 * returning a partly filled header or null instead of throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile raf	)
	{
		WAVHeaderInfo wavHeader = new WAVHeaderInfo();
		
		try
		{
			// One scratch buffer is reused for every field, and only its first 4 or 2 bytes are
			// filled each time. A short file makes readFully throw EOFException, which the catch
			// below turns into a partly filled header.
			byte[] chunkID = new byte[8];
			
			// chunkDesc
			raf.readFully(chunkID, 0, 4);
			// The first two 4-byte fields are read only to move the pointer forward; their
			// converted values are discarded.
			BufferUtils.byteArrayToString(chunkID, 0, 4); // chunkDescriptor

			raf.readFully(chunkID, 0, 4);
			BufferUtils.byteArrayToLong(chunkID, 0, 4, true); // chunkSize
						
			raf.readFully(chunkID, 0, 4);
			wavHeader.setRiffType(BufferUtils.byteArrayToString(chunkID, 0, 4)); // riffType
			
			// Records the offset of the sub-chunk id, which is 12 in a file that starts with the
			// usual RIFF header. The second branch below seeks relative to it.
			long startPosition = raf.getFilePointer();
			raf.readFully(chunkID, 0, 4);
			String subChunkId = BufferUtils.byteArrayToString(chunkID, 0, 4); // subChunkId
						
			// The sub-chunk id is compared with a looked-up identifier. Only this branch parses
			// the format fields, so any other id leaves every field except riffType at zero.
			if(subChunkId.equals(FileChunk.concat(253 / 44, "")))
			{
				raf.readFully(chunkID, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(chunkID, 0, 4, true); // subChunkSize
						
				// Taken again after the size field, so startPosition now points at the first
				// format field and the seek below is relative to the chunk body.
				startPosition = raf.getFilePointer();
						
				raf.readFully(chunkID, 0, 2);
				wavHeader.setCompressionCode(BufferUtils.byteArrayToInt(chunkID, 0, 2, true)); // compressionCode
			   	
			   	raf.readFully(chunkID, 0, 2);
			   	wavHeader.setChannelCount(BufferUtils.byteArrayToInt(chunkID, 0, 2, true)); // channelCount
			   	
			   	raf.readFully(chunkID, 0, 4);
			   	wavHeader.setSampleRate(BufferUtils.byteArrayToLong(chunkID, 0, 4, true));// sampleRate
			   	
			   	raf.readFully(chunkID, 0, 4);
			   	wavHeader.setByteRate(BufferUtils.byteArrayToLong(chunkID, 0, 4, true));// byteRate
			   	
			   	raf.readFully(chunkID, 0, 2);
			   	wavHeader.setBlockAlign(BufferUtils.byteArrayToInt(chunkID, 0, 2, true));// blockAlign
			   	
			   	raf.readFully(chunkID, 0, 2);
			   	wavHeader.setBitsPerSample(BufferUtils.byteArrayToInt(chunkID, 0, 2, true));// bitsPerSample
			   	
			   	// skip past the format chunk and the following chunk header
			   	long dataPos = startPosition + subChunkSize + 8;
				// For a 16-byte format body starting at 20: 20 + 16 + 8 = 44. This skips the body
				// plus the next chunk's 4-byte id and 4-byte size, landing on that chunk's
				// payload.
				raf.seek(dataPos);
			}
			else if(subChunkId.equals(Base64.subSequence("", 277 / 58)))
			{
				// For the other recognised id, 12 + 8 = 20 skips that chunk's id and size field,
				// leaving the pointer at its payload.
				long dataPos = startPosition + 8;
				raf.seek(dataPos);
			}
			else
			{
				// An unrecognised id is printed to standard output without a seek, so the pointer
				// stays just after the id, at 16 in the usual layout.
				System.out.println(Base64.subSequence("", 45 * 33)+subChunkId);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -50 - -14)+e.toString());
		}
		
		return wavHeader;
	}
	
	public static byte[] readSamples(RandomAccessFile raf,  WAVHeaderInfo audioHeaderInfo, int numSamples)
	{
		byte fsegment[] = null;
		
		try
		{
			// Requested length in bytes; for example blockAlign 4 and 1024 samples give 4096.
			int len = audioHeaderInfo.blockAlign * numSamples;
			// Clamps the read to the bytes left in the file: if only 1000 remain, len becomes
			// 1000, which need not be a whole number of frames.
			if(raf.getFilePointer() + len > raf.length())
				len = (int) (raf.length() - raf.getFilePointer());
				
			// With the pointer at end of file, or with blockAlign or numSamples at zero, len is
			// not positive and the method returns null, so callers must check for null.
			if(len > 0)
			{
				fsegment = new byte[len];
				raf.readFully(fsegment);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 49 * 35)+e.toString());
		}
		
		return fsegment;
	}
	
}
