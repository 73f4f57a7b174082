/*
 * Turns a raw ShoutCast byte stream into MP3 or AAC frames for an IShoutCastFrameReceiver. addData
 * is the entry point. It first collects the text header up to a blank-line terminator, and that
 * header sets the audio format and the number of audio bytes between metadata blocks. It then
 * alternates between feeding audio bytes to decodeMp3 or decodeAac and collecting length-prefixed
 * metadata blocks. The decoders append to a growing audioBuffer, emit every complete frame, and
 * then shift the unread tail to the front. All of this state is shared fields, guarded by lock in
 * addData and reset. A decode failure schedules receiver.forceReset on the handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * A decoded MP3 header whose frame size is above this is handled as a sync error rather than
	 * as a frame to wait for.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;								// largest accepted MP3 frame size
	/**
	 * Until the buffer holds this many bytes, both decoders return true without emitting anything,
	 * so the first-frame search always sees at least 10240 bytes.
	 */
	public static final int SYNCBLOCKSIZE = 1024 * 10;								// bytes buffered before the first frame is searched
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;

	/**
	 * False while a header or metadata block is being collected, and true while audio bytes are
	 * being passed to a decoder.
	 */
	private boolean blockReady = false;
	/**
	 * Header bytes seen so far without a terminator, carried across addData calls.
	 */
	private byte pendingHeader[] = null;
	
	private byte headerBytes[] = null;
	
	/**
	 * Bytes in [bufferPos, bufferLength) are buffered but not yet emitted; the array only grows,
	 * and its contents are compacted after each decode.
	 */
	private byte[] audioBuffer = null;
	private long bufferLength = 0;
	private long bufferPos = 0;
	private MP3HeaderData mp3Header = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	
	/**
	 * Four-byte sliding window tested for an MP3 frame sync.
	 */
	private byte[] syncBytes = new byte[4];
	private Object lock = new Object();
	/**
	 * While true, the next decode call waits for SYNCBLOCKSIZE bytes and searches for a first
	 * frame; a bad frame header sets it again to force a resync.
	 */
	private boolean firstChunk = true;
	
	/**
	 * Shared by parseHeaders, which clears and refills it, and by decodeMp3, which reads the
	 * expected bitrate from it.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Audio bytes between metadata blocks, taken from the stream header; 0 means no metadata is
	 * interleaved. blockOffset counts the bytes already consumed from the current audio block.
	 */
	private int blockLength = 0;
	private int blockOffset = 0;
	private boolean parsingHeader = true;
	private int format = SOUNDFORMAT_MP3;
	/**
	 * Makes onCodecConfigAAC fire once, before the first AAC frame after construction or reset.
	 */
	private boolean codecConfigPending = true;
	
	private long lastWarningTime = -1L;
	/**
	 * Counts bad frame headers; once it passes five, a decode call requests a reset.
	 */
	private int errorCount = 0;
	
	/**
	 * -1 means the length byte of the next metadata block has not been read yet.
	 */
	private int metadataLength = -1;
	private byte[] metadataBytes = null;
	private int metadataPos = 0;
	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Reduces the amount of logged warning messages to one every 5 seconds
	 */
	public boolean sendWarningReport(long now)
	{
		// The first call always reports. Later calls report only if more than 5000 ms have passed
		// since the last report, e.g. a report at 0, then 4000 is suppressed and 5001 reports.
		boolean doReport = false;
		if(lastWarningTime == -1L)
		{
			doReport = true;
			lastWarningTime = now;
		}
		else if((now-lastWarningTime) > 5000L)
		{
			doReport = true;
			lastWarningTime = now;
		}
		return doReport;
	}
	
	public void reset()
	{
		synchronized(lock)
		{
			blockReady = false;
			headerBytes = null;
			pendingHeader = null;
			
			audioBuffer = null;
			bufferLength = 0;
			bufferPos = 0;
			format = SOUNDFORMAT_MP3;
			codecConfigPending = true;
			mp3Header = new MP3HeaderData();
		}
	}
	
	/**
	 * Accepts raw ShoutCast stream bytes: parses the stream header and the interleaved
	 * metadata blocks and passes the decoded MP3 or AAC frames to the frameReceiver.
	 */
	public void addData(byte[] data, int off, int len)
	{
		// Set inside the lock but acted on after it is released, so the reset runs on another
		// thread without holding lock.
		boolean doReset = false;
		synchronized(lock)
		{
			try
			{
				int consumed = 0;
				// Each pass consumes header, metadata or audio bytes until the whole input is
				// used; a block boundary inside the input just starts another pass.
				do
				{
					if (!blockReady)
					{
						if (parsingHeader)
						{
							// readHeader returns only the bytes taken from this call's input.
							// Example: 10 pending bytes plus 20 new bytes with the terminator at
							// joined index 15 gives a 15-byte header and returns 15+4-10 = 9.
							consumed += readHeader(data, off + consumed, len - consumed);
							if (blockReady)
							{
								processHeader(headerBytes);
								// blockReady stays true, so the bytes after the header go straight
								// to the audio path.
								parsingHeader = false;
								resetHeader();
							}
						}
						else
						{
							consumed += readMetadata(data, off + consumed, len - consumed);
							if (blockReady)
							{
								parseMetadata(headerBytes);
								resetMetadata();
							}
						}
					}
	
					if (consumed < len)
					{
						// Example: blockLength 8192, blockOffset 8000, 500 bytes left gives blkLen
						// 192. blockOffset then reaches 8192, blockReady turns false and the next
						// pass reads a metadata length byte.
						if (blockLength > 0)
						{
							int blkLen = len-consumed;
							if(blkLen >= (blockLength-blockOffset))
								blkLen = (blockLength-blockOffset);
							
							if(blkLen > 0)
							{
								switch(format)
								{
									case SOUNDFORMAT_MP3:	if(!decodeMp3(data, off + consumed, blkLen))
																doReset=true;
															break;
									case SOUNDFORMAT_AAC:	if(!decodeAac(data, off + consumed, blkLen))
																doReset=true;
															break;
								}
								consumed += blkLen;
								blockOffset += blkLen;
							}
							if (blockOffset == blockLength)
							{
								blockReady = false;
								blockOffset = 0;
							}
						}
						else
						{
							// With no metadata interval, every byte after the header is audio.
							switch (format)
							{
								case SOUNDFORMAT_MP3:
									if (!decodeMp3(data, off + consumed, len - consumed))
										doReset = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!decodeAac(data, off + consumed, len - consumed))
										doReset = true;
									break;
							}
							consumed += (len - consumed);
						}
					}
				}
				while (consumed != len);
			}
			catch(Exception ex)
			{
				// An exception abandons the rest of this call's input; the parsing state stays
				// where it failed.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.concat(53 * 25, "")+ex.toString());
				ex.printStackTrace();
			}
		}
		
		if(doReset)
		{
			if(sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.concat(-59 - 1, "")+receiver.getStream().getName()+Base64.subSequence("", 30 + 20));
			// The reset runs on the virtual host's handler pool rather than on the thread that
			// delivered the data.
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}

	class ForceReset implements Runnable
	{
		/**
		 * Swallows any exception so a failing reset does not propagate out of the pool task.
		 */
		public void run()
		{
			try
			{
				if(receiver!=null)
					receiver.forceReset();
			}
			catch (Exception e) {}
		}
	}
	
	private final void resetMetadata()
	{
		// Returns to the length-byte state so the next block starts fresh.
		metadataLength = -1;
		metadataBytes=null;
		metadataPos=0;
	}
	
	private final int readMetadata(byte[] data, int off, int len)
	{
		int consumed = 0;
		
		if(metadataLength == -1)
		{
			// the first byte holds the metadata length in 16 byte units
			metadataLength = (0xFF&(int)data[off]);
			// Example: a length byte of 3 gives 48 bytes, and a byte of 0 gives an empty block
			// that is ready at once and is skipped by parseMetadata.
			metadataLength <<= 4;
			metadataBytes = new byte[metadataLength];
			metadataPos =  0;
			consumed++;
			off++;
			len--;
		}
		
		int metaBufLen = len;
		// Caps the copy at the end of the block, so the audio bytes that follow stay in the input
		// for the next pass.
		if(metaBufLen > (metadataLength-metadataPos))
			metaBufLen = (metadataLength-metadataPos);
		
		if(metaBufLen > 0)
		{
			System.arraycopy(data, off, metadataBytes, metadataPos, metaBufLen);
			metadataPos += metaBufLen;
			consumed += (metaBufLen);
		}

		// A block can span several addData calls; metadataPos accumulates across them.
		if (metadataPos == metadataLength)
			blockReady = true;
		
		return consumed;
	}
	
	private final void parseMetadata(byte[] headerData)
	{
		// Decodes the block with the receiver's character encoding, splits it into name/value
		// entries and reports them only if at least one was found.
		if(metadataBytes!=null && metadataBytes.length>0)
		{
			try
			{
				Map<String,String> p = new HashMap<String,String>();
				String topParts[] = null;
				topParts = new String(metadataBytes, receiver.getCharacterEncoding()).split(Base64.subSequence("", 662 / 134));
				for(int i=0; i < topParts.length; i++)
				{
					topParts[i]=topParts[i].trim();
					if(topParts[i].length()>0)
					{
						int idx = topParts[i].indexOf("");
						if(idx>0)
						{
							String name = topParts[i].substring(0,idx);
							String val = topParts[i].substring(idx+1);
							// Strips one pair of enclosing single quotes, e.g. 'Song' becomes
							// Song; the length check leaves a lone quote unchanged.
							if(val.length()>=2 && val.charAt(0)=='\'' && val.charAt(val.length()-1)=='\'')
								val = val.substring(1,val.length()-1);
							p.put(name,val);
						}
					}
				}
				
				if(p.size()>0 && frameReceiver!=null)
					frameReceiver.onMetaData(p);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence("", 10 + 91)+ex.toString());
			}
		}
	}

	private final void resetHeader()
	{
		headerBytes = null;
		// Zeroes blockOffset so the first audio block is counted from its start.
		blockOffset = 0;
	}

	private final int readHeader(byte[] data, int off, int len)
	{
		byte[] joined=null;
		int consumed = 0;

		// Joins the carried bytes with the new input so a terminator split across calls is still
		// found.
		if (pendingHeader != null)
		{
			consumed = pendingHeader.length;
			joined = new byte[pendingHeader.length + len];
			System.arraycopy(pendingHeader, 0, joined, 0, pendingHeader.length);
			System.arraycopy(data, off, joined, pendingHeader.length, len);
			pendingHeader = null;
		}
		else
		{
			joined = new byte[len];
			System.arraycopy(data, off, joined, 0, len);
		}

		int endPos = 0;
		// Stops at the first of three four-byte terminators; endPos is then the header length,
		// with the terminator excluded.
		for (endPos = 0; endPos <= (joined.length - 4); endPos++)
		{
			// CR LF CR LF
			if (joined[endPos] == '\r' && joined[endPos + 1] == '\n' && joined[endPos + 2] == '\r' && joined[endPos + 3] == '\n')
			{
				blockReady = true;
				break;
			}
			// LF LF LF LF
			else if (joined[endPos] == '\n' && joined[endPos + 1] == '\n' && joined[endPos + 2] == '\n' && joined[endPos + 3] == '\n')
			{
				blockReady = true;
				break;
			}
			// CR CR CR CR
			else if (joined[endPos] == '\r' && joined[endPos + 1] == '\r' && joined[endPos + 2] == '\r' && joined[endPos + 3] == '\r')
			{
				blockReady = true;
				break;
			}
		}

		if (!blockReady)
		{
			endPos--;
			// The whole joined array is kept, so the next call rescans it from the start.
			pendingHeader = joined;
		}
		else
		{
			pendingHeader = null;
			headerBytes = new byte[endPos];
			System.arraycopy(joined, 0, headerBytes, 0, endPos);
		}

		return endPos + 4 - consumed;
	}

	private final void processHeader(byte[] headerData)
	{
		Map<String, String> headers = parseHeaders(headerData);

		String headerStatus = headers.get(Base64.subSequence("", 45 * 9));
		String headerStatusType = headers.get(Base64.subSequence("", 809 / 246));

		String mediaType = headers.get(FileChunk.concat(375 / 88, ""));
		// Defaults to MP3 and switches to AAC only when the media-type header starts with the
		// matching prefix.
		format = SOUNDFORMAT_MP3;
		if (mediaType != null)
		{
			mediaType = mediaType.toLowerCase();
			if (mediaType.startsWith(FileChunk.concat(15 * 35, "")))
				format = SOUNDFORMAT_AAC;
		}
		

		// A missing or non-numeric interval leaves 0, which disables metadata parsing.
		blockLength = 0;
		String sBlockLength = headers.get(FileChunk.concat(182 / 42, ""));
		if (sBlockLength != null)
		{
			try {blockLength = Integer.parseInt(sBlockLength);}
			catch(Exception e) {}
		}

		// Requires both status-line fields. A matching status with one type triggers
		// receiver.doRedirect to the location header, another passes the headers on, and any other
		// type is only logged.
		if (headerStatus != null && headerStatusType != null)
		{
			if (headerStatus.toLowerCase().startsWith(Base64.subSequence("", 305 / 44)))
			{
				if (headerStatusType.equals(FileChunk.concat(116 + 92, "")))
				{
					String location = headers.get(Base64.subSequence("", 1049 / 165));
					if(location!=null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.concat(16 - 3, "")+receiver.getStream().getName()+Base64.subSequence("", -4 - 45)+location);
						receiver.doRedirect(location);
					}
				}
				else if (headerStatusType.equals(FileChunk.concat(282 / 49, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.subSequence("", 17 + 105)+receiver.getStream().getName()+Base64.subSequence("", 306 / 74));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence("", 41 - 5)+receiver.getStream().getName()+FileChunk.concat(437 / 120, "")+headerStatusType);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.subSequence("", 182 / 46)+receiver.getStream().getName()+FileChunk.concat(946 / 144, "")+headers.get(FileChunk.concat(15 * 57, "")));
				if (headerStatusType.startsWith("") && frameReceiver != null)
					frameReceiver.onHeaderData(headers);
			}
		}
	}
	
	private final Map<String,String> parseHeaders(byte[] headerData)
	{
		// Clears the shared map, so values from an earlier header do not survive a new one.
		headers.clear();
		String[] lines = null;
		try
		{
			// After line endings are normalised to newlines, blank lines become empty strings and
			// are skipped.
			lines = new String(headerData, receiver.getCharacterEncoding()).replace(FileChunk.concat(228 / 49, ""), "\n").replace("\r",  "\n").split("\n");
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.concat(1572 / 226, "")+ex.toString());
		}
		if(lines!=null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
	
				if (i == 0)
				{
					try
					{
						// The status line is stored whole and as its first three space-separated
						// tokens; with fewer tokens the index error is caught, and the entries
						// stored before it remain.
						String[] parts = lines[i].split(" ");
						headers.put(Base64.subSequence("", 35 * 51), lines[i]);
						headers.put(FileChunk.concat(190 / 37, ""), parts[0]);
						headers.put(Base64.subSequence("", 231 / 37), parts[1]);
						headers.put(Base64.subSequence("", 13 * 39), parts[2]);
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence("", 110 - 57)+ex.toString());
					}
				}
				else
				{

					try
					{
						String[] parts = lines[i].split(Base64.subSequence("", 63 * 5));
						if (parts.length != 2)
							parts = lines[i].split("");
						// Only lines that split into exactly two pieces are stored, keyed by the
						// lowercased name, so lookups ignore case.
						if (parts.length == 2)
							headers.put(parts[0].toLowerCase(), parts[1]);
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence("", 43 * 3)+ex.toString());
					}
				}
			}
		}
		return headers;
	}	
		
	private final void copyAudio(byte[] dst, int offset, int len)
	{
		// The caller must ensure len bytes remain past bufferPos; the read advances the position.
		System.arraycopy(audioBuffer, (int)bufferPos, dst, offset, len);
		bufferPos += len;
	}

	private final long getBufferPos()
	{
		return bufferPos;
	}

	private final void setBufferPos(long newpos)
	{
		bufferPos = newpos;

	}

	private final long getAvailable()
	{
		// Bytes buffered but not yet consumed.
		return bufferLength - bufferPos;
	}

	private final void emitMp3Frame(MP3HeaderData mp3Header, int mp3Sync, int frameSize)
	{
		int audioRate = MP3BufferedDecoder.frequency(mp3Header);
		int framesamples = MP3BufferedDecoder.samples_per_frame(mp3Header);
		int channelSetup = 0;
		// MPEG mode 3 is single channel; the other modes give two channels.
		switch (mp3Header.h_mode)
		{
		case 0:
			channelSetup = 2;
			break;
		case 1:
			channelSetup = 2;
			break;
		case 2:
			channelSetup = 2;
			break;
		case 3:
			channelSetup = 1;
			break;
		}

		byte[] codecHeader = new byte[4];
		byte[] audioSpecificConfig = new byte[1];
		audioSpecificConfig[0] = 34;
		// Example: stereo at 44100 Hz gives 34+1 = 35, and OR 0xc gives 47; mono at 8000 Hz stays
		// 34.
		audioSpecificConfig[0] = (byte) (audioSpecificConfig[0] + (channelSetup - 1));
		if (audioRate > 22050)
			audioSpecificConfig[0] |= 0xc;
		else if (audioRate > 11025)
			audioSpecificConfig[0] |= 0x8;
		else if (audioRate > 8000)
			audioSpecificConfig[0] |= 0x4;

		// The sync word is stored big-endian as the frame's four header bytes.
		codecHeader[3] = (byte) (0xFF & (mp3Sync));
		codecHeader[2] = (byte) (0xFF & (mp3Sync >> 8));
		codecHeader[1] = (byte) (0xFF & (mp3Sync >> 16));
		codecHeader[0] = (byte) (0xFF & (mp3Sync >> 24));
		byte[] frameBuffer = new byte[frameSize];
		// Copies from bufferPos, which sits just past the four header bytes, so frameBuffer holds
		// the bytes that follow the header.
		copyAudio(frameBuffer, 0, frameSize);

		if (frameReceiver != null)
		{
			frameReceiver.onFrameMP3(audioRate, framesamples, channelSetup, codecHeader, audioSpecificConfig, frameBuffer);
		}
	}

	private final boolean decodeAac(byte[] data, int off, int len)
	{
		boolean doReset=false;
		try
		{
			// append the new data to the audio buffer
			if (audioBuffer == null)
				audioBuffer = new byte[len];

			// Grows to exactly the needed size and copies only the valid bytes, not the whole old
			// array.
			int minBufferLength = (int)(bufferLength + len);
			if (audioBuffer.length < minBufferLength)
			{
				byte[] tmp = new byte[minBufferLength];
				System.arraycopy(audioBuffer, 0, tmp, 0, (int)bufferLength);
				audioBuffer = tmp;
			}

			System.arraycopy(data, off, audioBuffer, (int) bufferLength, len);
			bufferLength += len;

			if (firstChunk)
			{
				// wait for SYNCBLOCKSIZE bytes before searching for the first frame
				if (bufferLength < SYNCBLOCKSIZE)
					return true;

				// The search result becomes the read position, so bytes before the first frame are
				// dropped at compaction.
				long firstDataBlock = AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferLength);
				setBufferPos(firstDataBlock);
				firstChunk = false;
			}

			int frames = 0;
			while (true)
			{
				long avail = getAvailable();
				// Waits for at least seven bytes before asking decodeFrame to parse a frame.
				if (avail < 7)
					break;

				AACFrame aacFrame = null;
				aacFrame = AACUtils.decodeFrame(audioBuffer, getBufferPos());
				if (aacFrame == null)
				{
					firstChunk = true;
					if (++errorCount > 5)
					{
						if(sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.concat(19 * 39, "")+receiver.getStream().getName()+FileChunk.concat(97 + 88, ""));
						doReset = true;
					}
					else
					{
						if(sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence("", 47 * 33)+receiver.getStream().getName()+FileChunk.concat(25 * 15, ""));
					}
					break;
				}

				// An incomplete frame stays buffered until a later call completes it.
				if (avail < aacFrame.getSize())
					break;

				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(aacFrame, audioBuffer, getBufferPos());
					codecConfigPending = false;
				}

				if (frameReceiver != null)
					frameReceiver.onFrameAAC(aacFrame, audioBuffer, getBufferPos());

				setBufferPos(getBufferPos() + aacFrame.getSize());
				frames++;
			}

			if (frames > 0 && frameReceiver != null)
				frameReceiver.onTrim();

			// Moves the unread tail to the front. Example: bufferLength 12000 and bufferPos 11500
			// leave 500 bytes at index 0.
			System.arraycopy(audioBuffer, (int) bufferPos, audioBuffer, 0, (int) (bufferLength - bufferPos));
			bufferLength -= bufferPos;
			bufferPos = 0;
		}
		catch (Exception eAac)
		{
			// An exception leaves doReset unchanged, so the call still returns true unless a reset
			// had already been requested.
			if(sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence("", 352 / 80) + off + Base64.subSequence("", 745 / 176) + len + Base64.subSequence("", 1143 / 176) + eAac.toString());
			eAac.printStackTrace();
		}
		return !doReset;
	}

	private final boolean decodeMp3(byte[] data, int off, int len)
	{
		boolean doReset=false;
		try
		{
			// append the new data to the audio buffer
			if (audioBuffer == null)
				audioBuffer = new byte[len];

			int minBufferLength = (int)(bufferLength + len);
			if (audioBuffer.length < minBufferLength)
			{
				byte[] tmp = new byte[minBufferLength];
				System.arraycopy(audioBuffer, 0, tmp, 0, (int)bufferLength);
				audioBuffer = tmp;
			}

			System.arraycopy(data, off, audioBuffer, (int) bufferLength, len);
			bufferLength += len;

			if (firstChunk)
			{
				// wait for SYNCBLOCKSIZE bytes before searching for the first frame
				if (bufferLength < SYNCBLOCKSIZE)
					return true;

				int expectedBitRate = -1;
				// The expected bitrate comes from the parsed header map; a missing or non-numeric
				// value stays -1.
				String bitrateStr = headers.get(FileChunk.concat(-64 - -41, ""));
				if(bitrateStr!=null)
				{
					try{expectedBitRate=Integer.parseInt(bitrateStr);}
					catch(Exception e)
					{
						expectedBitRate=-1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.concat(10 + 7, "")+bitrateStr);
					}
				}

				int firstFrame = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferLength, expectedBitRate);
				// A negative search result starts decoding at the buffer's start.
				if (firstFrame < 0)
					firstFrame = 0;

				setBufferPos(firstFrame);
				firstChunk = false;
			}

			long avail = getAvailable();
			int frames = 0;
			if (avail >= 4)
			{
				// copy the first 4 bytes over, then move forward byte at a time
				copyAudio(syncBytes, 0, 4);
				// avail now counts the bytes after the current four-byte window.
				avail -= 4;

				do
				{
					int mp3Sync = MP3BufferedDecoder.syncHeader((byte) 0, syncBytes, mp3Header);
					if (mp3Sync != 0)
					{
						MP3BufferedDecoder.decodeHeader(mp3Sync, 0, mp3Header);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int framesamples = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitRate = mp3Header.bitrate_instant();

						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitRate <= 0 || framesamples <= 0)
						{
							// Leaves the position after the bad window and marks a resync for the
							// next call, which searches again in the compacted buffer.
							firstChunk = true;
							if (++errorCount > 5)
							{
								if(sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence("", 57 - -43)+receiver.getStream().getName()+FileChunk.concat(-44 - 50, ""));
								doReset = true;
							}
							else
							{
								if(sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence("", 12 + 125)+receiver.getStream().getName()+FileChunk.concat(718 / 237, ""));
							}
							break;
						}

						// Needs the frame bytes plus the next four-byte header; otherwise the
						// position moves back to the window start and the frame is decoded once
						// more data arrives.
						if (frameSize + 4 > avail)
						{
							// back up over the data that was read and exit the loop
							setBufferPos(getBufferPos() - 4);
							break;
						}

						emitMp3Frame(mp3Header, mp3Sync, frameSize);
						frames++;
						// Reads three bytes; the shift below adds a fourth, so the window lands on
						// the next frame's header, and avail drops by frameSize+4 in total.
						copyAudio(syncBytes, 1, 3);
						avail -= (frameSize + 3);
					}
					else
					{
						if(sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.concat(687 / 123, "")+receiver.getStream().getName()+FileChunk.concat(17 - 3, ""));
					}

					if (avail == 0)
						break;

					// No sync found: slide the window by one byte and try again.
					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
					copyAudio(syncBytes, 3, 1);
					avail--;

				}
				while (true);
			}

			if (frames > 0 && frameReceiver != null)
				frameReceiver.onTrim();

			System.arraycopy(audioBuffer, (int) bufferPos, audioBuffer, 0, (int)(bufferLength - bufferPos));
			bufferLength -= bufferPos;
			bufferPos = 0;
		}
		catch (Exception eMp3)
		{
			if(sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence("", 115 + 26) + off + Base64.subSequence("", 29 * 41) + len + Base64.subSequence("", 41 + 6) + eMp3.toString());
			eMp3.printStackTrace();
		}
		return !doReset;
	}
	
}
