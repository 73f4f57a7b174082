/*
 * Packs one chunk of FLV-style audio, video and data packets into bytes for HTTP streaming.
 * fillChunk picks one of three paths by codec. For MP3-only or AAC-only streams, an ID3 timestamp
 * header is written, then raw frames are copied into 4096-byte blocks. For everything else, the
 * chunk becomes an MPEG-2 transport stream: a PAT/PMT pair is written first, then handleAMFPacket
 * turns each packet into PES packets split over 188-byte TS packets, and endChunk flushes leftover
 * audio, trailing ID3 frames and the last partial block. Continuity counters, codec configs and
 * timecodes live on the instance and carry over from one chunk to the next.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunker
{
	public static final int PATINTERVAL	= 90;
	public static final int PCRINTERVAL = 36;
	
	public static final int TS_PACKETLEN = 188; 
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE  = 0x47;
	/**
	 * Number of TS packets gathered in packetBuffer before it is handed to the chunk as one block:
	 * 8 × 188 = 1504 bytes, plus 12 when hasRtpHeader is set.
	 */
	public static final int TS_PACKETPERBLOCK  = 8;
	
	/**
	 * Size of each pending buffer used by the MP3-only and AAC-only paths; a full buffer is added
	 * to the chunk and replaced.
	 */
	public static final int MP3BLOCKSIZE  = 4096;
	
	/**
	 * When true, ensureBuffer reserves 12 bytes at the start of every block, and the first TS
	 * packet slot begins at offset 12.
	 */
	private	boolean hasRtpHeader 		= false;
	
	private long pendingAudioTimecode 	= -1;
	private long pendingVideoTimecode 	= -1;
	private long pendingDataTimecode 	= -1;

	/**
	 * packetBuffer holds up to 8 TS packets. packetCount counts the slots used, including the one
	 * being filled. writeOffset is the start of that slot, so every write is writeOffset plus a
	 * local pointer.
	 */
	private byte[] packetBuffer 		= null;
	private int	packetCount 			= 0;
	private int	writeOffset 			= 0;

	/**
	 * PIDs written into each TS header and announced in the PMT; the ID3 PID is announced only
	 * while enableDataEvents is set.
	 */
	private int id3Pid 					= 0x101;
	private int videoPid 				= 0x102;
	private int audioPid 				= 0x103;
	
	/**
	 * PES stream ids written after the start code prefix, from the MPEG video (0xe0) and audio
	 * (0xc0) ranges.
	 */
	private byte videoStreamId 			= (byte) 0xe0;
	private byte audioStreamId 			= (byte) 0xc0;
	
	/**
	 * -1 means no packet has been sent on that PID yet, so the first packet gets counter 1. Only
	 * the low 4 bits go into the TS header, so the value wraps every 16 packets.
	 */
	private long videoContinuityCounter = -1L;
	private long audioContinuityCounter = -1L;
	private long id3ContinuityCounter 	= -1L;
	/**
	 * Passed to fillPAT and fillPMT and advanced once per PAT/PMT pair.
	 */
	private long patPmtCounter 			= 0;

	/**
	 * Set from sequence-header packets (AAC packet type 0, AVC packet type 0). They persist across
	 * chunks, so a chunk without a header still uses the last one seen.
	 */
	private AACFrame aacConfig					= null;
	private H264CodecConfigParts h264ConfigParts= null;
	private H264CodecConfigInfo	h264ConfigInfo	= null;
	
	/**
	 * Start time of the last audio group written and timecode of the last video packet;
	 * computeChunkTimecode combines them into the PCR for video.
	 */
	private long audioStartTime				= -1;
	private long videoTime					= -1;
	private long lastChunkTimecode			= -1;
	
	/**
	 * Added to the adaptation-field flags of the next packet that carries a PCR, then cleared
	 * after the first TS packet of a PES is written.
	 */
	private boolean audioRandomAccess 		= true;
	private boolean videoRandomAccess 		= false;

	/**
	 * Audio frames queued until a group is complete, so several frames share one PES packet and
	 * one PTS.
	 */
	private WaitingAudio waitingAudio		= new WaitingAudio();
	
	private int packetCounter				= 0;
	
	private boolean sendAudio				= true;
	/**
	 * Number of audio frames per PES group; fillChunk divides by it, so it must be positive.
	 */
	private int audioGroupCount 			= 3;

	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile 			= -1;

	private boolean enableDataEvents		= true;
	/**
	 * When true, resetCountersOnChunkStart restarts all continuity counters and the PAT/PMT
	 * counter at the beginning of each transport-stream chunk.
	 */
	private boolean onChunkStartResetCounter= false;
	
	/**
	 * Holds the fragments of one audio group in arrival order. byteCount is the sum of their
	 * lengths, firstTimecode becomes the PES PTS, and lastTimecode is used when endChunk flushes a
	 * partial group.
	 */
	class WaitingAudio
	{
		long firstTimecode 			= -1;
		long lastTimecode           = -1;
		int packetCount 			= 0; 
		int byteCount 				= 0; 
		int	audioCodec				= 0;
		
		List<PacketFragment> fragments		= new ArrayList<PacketFragment>();
		
		/**
		 * Resets counts and timecodes and drops the fragments; audioCodec keeps its last value.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			packetCount = 0;
			byteCount = 0;
			fragments.clear();
		}
		
		/**
		 * Emptiness is judged by byteCount, not by the number of fragments.
		 */
		public boolean isEmpty()
		{
			return byteCount == 0;
		}

		public int size()
		{
			return byteCount;
		}
	}

	/**
	 * Reserves the next TS packet slot in the block buffer, flushing a full block to the chunk first.
	 * @param chunk chunk that data will be written into
	 */
	private final void ensureBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		// A free slot in the current block is taken by advancing writeOffset. For example, with 3
		// slots used and no RTP header, writeOffset moves from 376 to 564 and packetCount becomes
		// 4.
		if (packetBuffer != null && packetCount < TS_PACKETPERBLOCK)
		{
			packetCount++;
			writeOffset+=TS_PACKETLEN;
		}
		else
		{
			// The block is full (or none exists), so the full block goes to the chunk first and a
			// new zero-filled array is allocated, with the first slot at offset 0 or 12.
			if (packetBuffer != null)
				flushTsBlock(chunk, false);
			
			packetBuffer = new byte[(hasRtpHeader?TS_RTPHEADER:0) + TS_PACKETLEN * TS_PACKETPERBLOCK];
			packetCount = 1;
			writeOffset = hasRtpHeader?TS_RTPHEADER:0;
		}
	}

	/**
	 * Add the current ts packetBuffer to the chunk.
	 * @param chunk chunk that data will be written into
	 */
	private final void flushTsBlock(LiveStreamPacketizerCupertinoChunk chunk, boolean force)
	{
		if (packetBuffer != null)
		{
			if (hasRtpHeader)
			{
			}
			
			 // Only used slots are added; a final block holding 3 packets contributes 3 × 188 =
			 // 564 bytes.
			 int len = (hasRtpHeader?TS_RTPHEADER:0)+packetCount * TS_PACKETLEN;
			if (len>0)
				chunk.addBlock(packetBuffer, 0, len);
		}
	}
	
	/**
	 * Makes the next ensureBuffer start a new block without flushing, so it must follow
	 * flushTsBlock or the buffered packets are lost.
	 */
	private final void resetBuffer()
	{
		packetBuffer = null;
		packetCount = 0;
	}
	
	/**
	 * Writes the PAT and PMT packets to the chunk using the supplied codecs info.
	 * @param chunk {@link LiveStreamPacketizerCupertinoChunk} to write packets to
	 * @param videoCodec codec id for the video data
	 * @param audioCodec codec id for the audio data
	 */
	private final void writePatAndPmt(LiveStreamPacketizerCupertinoChunk chunk, int videoCodec, int audioCodec)
	{
		// Each table gets its own TS packet slot, so ensureBuffer is called before each fill.
		ensureBuffer(chunk);
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
		TransportStreamUtils.fillPAT(packetBuffer, writeOffset, patPmtCounter);
		ensureBuffer(chunk);
		// Passing -1 as the ID3 PID leaves the data stream out of the PMT when data events are
		// off.
		TransportStreamUtils.fillPMT(packetBuffer, writeOffset, patPmtCounter, videoPid, audioPid, enableDataEvents?id3Pid:-1, videoStreamType, audioStreamType);
		patPmtCounter++;
	}

	/**
	 * The lower of the audio or video times used to ensure all data packets use the same/similar timestamp within the chunk.
	 * @return long timestamp for the chunk
	 */
	private final long computeChunkTimecode()
	{
		// Uses the earlier of the two times, but never goes backwards from the previous call.
		// Example: audio 9000 and video 6000 give 6000; if the last chunk timecode was 7000, 7000
		// is returned. Both unset gives 0.
		long timecode = -1;
		if (audioStartTime >= 0 && videoTime >= 0)
		{
			timecode = Math.min(audioStartTime, videoTime);
		}
		else if (audioStartTime >= 0)
			timecode = audioStartTime;
		else if (videoTime >= 0)
			timecode = videoTime;

		if (lastChunkTimecode != -1 && timecode < lastChunkTimecode)
			timecode = lastChunkTimecode;
		
		if (timecode < 0)
			timecode = 0;

		lastChunkTimecode = timecode;			
		
		return timecode;
	}

	/**
	 * Writes all queued audio as a single PES packet on the audio PID, spread over as many TS
	 * packets as needed, with PTS taken from the group's first timecode. Fragments are removed
	 * from the list as they are consumed, so the list must not be empty. When lastBlock is true,
	 * each TS packet carries a PCR built from timecode; the callers here pass false, so gaps are
	 * filled with stuffing-only adaptation fields.
	 */
	private final void writeAudioPackets(LiveStreamPacketizerCupertinoChunk chunk, WaitingAudio waitingAudio, long timecode, boolean lastBlock)
	{
		int totalSize = waitingAudio.byteCount;
		
		// Audio carries no DTS, so the PES header is 9 + 5 = 14 bytes.
		long ptsTime = waitingAudio.firstTimecode;
		long dtsTimeHI = ptsTime;
		boolean hasDTS = false;

		int writtenLength = 0;
		
		// Walking state for the fragment list: currentOffsetCurrent is where the fragment's data
		// starts in its buffer, and currentOffset is how far into it the copy has got.
		PacketFragment currentFragment = waitingAudio.fragments.remove(0);	
		int currentOffset = 0;
		int currentOffsetCurrent = currentFragment.getOffset();
		int currentLength = currentFragment.getLen();
		byte[] currentBuffer = currentFragment.getBuffer();

		boolean firstBlock = true;
		do 
		{
			int ptr = 0;			
			int lengthAvailable = 0;
			
			ensureBuffer(chunk);
			packetBuffer[writeOffset+(ptr++)] = TS_SYNCBYTE;
			// The 0x40 bit (payload unit start) is set only on the TS packet that opens the PES;
			// the low 5 bits hold the high bits of the PID.
			packetBuffer[writeOffset+(ptr++)] = (byte) ( (firstBlock?(1<<6):0) + (0x1f&(audioPid>>8))); 
			packetBuffer[writeOffset+(ptr++)] = (byte) (0xff&(audioPid));		
			if (this.audioContinuityCounter == -1)
				audioContinuityCounter = 1;
			else
				audioContinuityCounter++;
			// 16 marks payload present; for example, counter value 17 is written as 0x11.
			packetBuffer[writeOffset+(ptr++)] = (byte) (16+(audioContinuityCounter&15));
				
			lengthAvailable = 0;
			
			if (firstBlock)
			{
				// PES header size including PTS (and DTS)
				lengthAvailable = 9+(hasDTS?10:5);
			}

			// Payload room before any adaptation field: 188 − 4 − 14 = 170 bytes on the first
			// packet and 184 on later ones, capped at the bytes still to write.
			int ccototal = TS_PACKETLEN - ptr - lengthAvailable;
			if (ccototal > (totalSize - writtenLength))
				ccototal = totalSize - writtenLength;

			if (lastBlock)
			{
				packetBuffer[writeOffset+3] |= (1<<5);
				// PCR adaptation field: length byte, flags byte and 6 PCR bytes, 8 in all. Any
				// room the payload leaves is added as stuffing counted in the length byte (7 +
				// adjustment).
				int pcrLength = 8;
			 	ccototal = TS_PACKETLEN - ptr - lengthAvailable - pcrLength;
				if (ccototal > (totalSize - writtenLength))
					ccototal = totalSize - writtenLength;
							
				int adjustment = TS_PACKETLEN - (ptr+ccototal+lengthAvailable+pcrLength);
				
				if (adjustment < 0)
					adjustment = 0;
				
				packetBuffer[writeOffset+ptr] = (byte) ((pcrLength-1+adjustment)&0xff);	ptr++;
				// 0x10 is the PCR flag; 0x80 is added only while audioRandomAccess is still set.
				packetBuffer[writeOffset+ptr] = (byte) ((0x10)+(audioRandomAccess?0x80:0));								ptr++;
			
				// PCR time
				byte[] timecoordBytes = BufferUtils.longToByteArray(timecode<<7);
				
				packetBuffer[writeOffset+ptr+4] = (byte) (((timecoordBytes[7]&0x80)) + 126   );
				packetBuffer[writeOffset+ptr+3] = (byte) (( timecoordBytes[6]&0xff)          );
				packetBuffer[writeOffset+ptr+2] = (byte) (( timecoordBytes[5]&0xff)          );
				packetBuffer[writeOffset+ptr+1] = (byte) (( timecoordBytes[4]&0xff)          );
				packetBuffer[writeOffset+ptr+0] = (byte) (( timecoordBytes[3]&0xff)          );

				ptr += 6;
				
				if (adjustment > 0)
				{
					System.arraycopy(RTPMPEGTSFill.FILL, 0, packetBuffer, writeOffset+ptr, adjustment);
					ptr+=adjustment;
				}

				// Recomputed because the PCR and stuffing now occupy part of the packet.
				ccototal = TS_PACKETLEN - ptr - lengthAvailable;
				if (ccototal > (totalSize - writtenLength))
					ccototal = totalSize - writtenLength;
			} 
			else
			{
				// When the remaining payload cannot fill the packet, the gap becomes an adaptation
				// field. Example: 20 bytes left on a continuation packet give adjustment 164,
				// written as length 163, a zero flags byte and 162 fill bytes, so 4 + 2 + 162 + 20
				// = 188.
				if (ptr+ccototal+lengthAvailable < TS_PACKETLEN)
				{
					int adjustment = TS_PACKETLEN - (ptr+ccototal+lengthAvailable);
					packetBuffer[writeOffset+3] |= (1<<5);	// adaptation field present
					if (adjustment > 1)
					{
						adjustment--;
						packetBuffer[writeOffset+(ptr++)] = (byte) (0xff&(adjustment));
						packetBuffer[writeOffset+(ptr++)] = 0x00;	// no adaptation field flags
						adjustment--;
						if (adjustment>0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, packetBuffer, writeOffset+ptr, adjustment);
						}
						ptr+=adjustment;
					}
					else
					{
						// A gap of exactly one byte is filled by an adaptation field of length
						// zero.
						packetBuffer[writeOffset+(ptr++)] = 0x00;	// zero adaptation field length  
					}
				}
			}

			if (firstBlock)
			{
				packetBuffer[writeOffset+(ptr++)] = 0x00;	// PES start code prefix
				packetBuffer[writeOffset+(ptr++)] = 0x00;	// PES start code prefix
				packetBuffer[writeOffset+(ptr++)] = 0x01;	// PES start code prefix
				packetBuffer[writeOffset+(ptr++)] = audioStreamId;
				int pesHeaderDataLength = 5 + (hasDTS?5:0);
				// The PES length counts the two flag bytes, the header-length byte, the PTS and
				// the payload. For example, 900 bytes of audio give 900 + 5 + 3 = 908.
				int packetLength = totalSize + pesHeaderDataLength + 3;		// 3 is from marker to pesHeaderDataLength (no includes)
				BufferUtils.intToByteArray(packetLength, packetBuffer, writeOffset+ptr, 2);	ptr+=2;
				packetBuffer[writeOffset+(ptr++)] = (byte) (0x80);
				packetBuffer[writeOffset+(ptr++)] = (byte) (hasDTS?0xc0:0x80);	// PTS/DTS flags
				packetBuffer[writeOffset+(ptr++)] = (byte) pesHeaderDataLength;

				long dataValue = ptsTime;
				
				// Packs the 33-bit PTS into 5 bytes, least significant byte first: 15 bits, 15
				// bits and 3 bits, each group followed by a marker bit of 1. The first byte also
				// carries the 0x20 (PTS only) or 0x30 (PTS and DTS) prefix.
				packetBuffer[writeOffset+ptr+4] = (byte) (((dataValue &  0x7f)<<1)+(1)                      );  dataValue = dataValue>>7;
				packetBuffer[writeOffset+ptr+3] = (byte) (( dataValue &  0xff)                              );  dataValue = dataValue>>8;
				packetBuffer[writeOffset+ptr+2] = (byte) (((dataValue &  0x7f)<<1)+(1)                      );  dataValue = dataValue>>7;
				packetBuffer[writeOffset+ptr+1] = (byte) (( dataValue &  0xff)                              );  dataValue = dataValue>>8;
				packetBuffer[writeOffset+ptr+0] = (byte) (((dataValue & 0x07)<<1)+(1)+(hasDTS?0x30:0x20)    );
				
				ptr+=5;

				if (hasDTS)
				{
					dataValue = dtsTimeHI;
					packetBuffer[writeOffset+ptr+4] = (byte) (((dataValue &  0x7f)<<1)+(1)                         );   dataValue = dataValue>>7;
					packetBuffer[writeOffset+ptr+3] = (byte) (( dataValue &  0xff)                                 );   dataValue = dataValue>>8;
					packetBuffer[writeOffset+ptr+2] = (byte) (((dataValue &  0x7f)<<1)+(1)                         );   dataValue = dataValue>>7;
					packetBuffer[writeOffset+ptr+1] = (byte) (( dataValue &  0xff)                                 );   dataValue = dataValue>>8;
					packetBuffer[writeOffset+ptr+0] = (byte) (((dataValue & 0x07)<<1)+(1)+0x20                     );

					ptr+=5;
				}
			}

			// Copies payload across fragment boundaries until the TS packet is full or everything
			// is written. When a fragment is used up, the next one is taken from the list.
			do
			{
				int actuallen = ccototal;
				if (actuallen > (currentLength-currentOffset))
					actuallen = (currentLength-currentOffset);
				chunk.incDataSize(actuallen);
				System.arraycopy(currentBuffer, currentOffsetCurrent+currentOffset, packetBuffer, writeOffset+ptr, actuallen);
				
				currentOffset+=actuallen;
				
				ptr+=actuallen;
				writtenLength+=actuallen;
				ccototal-=actuallen;
				if (currentOffset >= currentLength)
				{
					currentOffset = 0;
					
					if (waitingAudio.fragments.size()>0)
					{
						currentFragment = waitingAudio.fragments.remove(0);
						currentOffsetCurrent = currentFragment.getOffset();
						currentLength = currentFragment.getLen();
						currentBuffer = currentFragment.getBuffer();
					}
				}
			} while (ptr < TS_PACKETLEN && writtenLength < totalSize);
			// Later TS packets of this PES are continuations without a PES header, and the
			// random-access flag is not repeated.
			firstBlock = false;
			audioRandomAccess = false;
		} while (writtenLength < totalSize);
	}
	
	/**
	 * Works on a copy so the source packet and the stored config stay untouched. In the SPS, byte
	 * 1 (profile_idc) is set to 66 (Baseline) and byte 3 (level_idc) is capped at 30; the length
	 * is unchanged.
	 */
	private final LiveStreamingCupertinoBlock forceBaselineSps(byte[] buffer, int offset, int len)
	{
		byte[] tmpBuffer = new byte[len];
		System.arraycopy(buffer, offset, tmpBuffer, 0, len);
		offset = 0;

		if (tmpBuffer.length>1)
			tmpBuffer[1] = 0x42;
		
		if (tmpBuffer.length>3 && tmpBuffer[3]>30)
			tmpBuffer[3]=30;
		
		return new LiveStreamingCupertinoBlock(tmpBuffer, offset, len);
	}
	
	/**
	 * Converts one packet into transport-stream output. The first data byte is the FLV audio/video
	 * tag header and the second is the AAC or AVC packet type. Audio is queued into groups of
	 * audioGroupCountDivisions frames, video is written at once as one or more PES packets, and
	 * data packets become ID3 PES packets. It returns 0 on every path.
	 */
	public int handleAMFPacket(HTTPStreamerApplicationContextCupertinoStreamer requestLive, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem current,
			boolean resetIndex, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket amfPacket, long timecode, int videoCodec, int audioCodec, int audioGroupCountDivisions)
	{
		if (amfPacket.getSize() < 2)
			return 0;

		int packetType = amfPacket.getType();
		
		int pktType = amfPacket.getFirstByte();
		int nalType = amfPacket.getSecondByte();
		
		// Data packets are handed to the listener, which fills id3Frames; anything it adds is
		// written on the ID3 PID at this packet's timecode.
		if ((packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3) && enableDataEvents)
		{
			ID3Frames id3Frames = new ID3Frames();
			requestLive.notifyVODListenerOnFillChunkDataPacket(index, current, chunk, resetIndex, amfPacket, id3Frames);
				
			if (id3Frames.getSize() > 0)
				writeId3Frames(chunk, timecode, id3Frames);
		}

		if (packetType == IVHost.CONTENTTYPE_AUDIO)
		{
			// With audio disabled, even AAC sequence headers are dropped, so aacConfig is not
			// updated.
			if (!sendAudio)
				return 0;
			
			byte[] buffer = amfPacket.getData();
			int len = amfPacket.getSize();
			int audioCodecCurrent = FLVUtils.getAudioCodec(pktType);
			
			// FLV audio codec 10 is AAC. Packet type 0 is its sequence header and is decoded into
			// aacConfig; other non-raw types are ignored.
			if (audioCodecCurrent == 10 && nalType!=1)
			{
				if (nalType == 0)
				{
					aacConfig = AACUtils.decodeAACCodecConfig(buffer, 2);
				}
			}
			else if (audioCodecCurrent == 2 || audioCodecCurrent == 10)
			{
				// Raw AAC frames arriving before any sequence header are dropped.
				if (audioCodecCurrent == 10 && aacConfig==null)
				{
					// no AAC codec config received yet
				}
				else
				{
					if (audioCodecCurrent == 10)
					{
						// Each frame gets a 7-byte header sized to header plus payload; a 300-byte
						// packet carries 298 bytes of AAC after the 2 FLV bytes, so the size is
						// 305.
						aacConfig.setSize((len-2)+7);
						byte[] aacHeader = new byte[7];
						AACUtils.frameToDTSBuffer(aacConfig, aacHeader, 0);

						waitingAudio.fragments.add(new PacketFragment(aacHeader, 0, aacHeader.length));
						waitingAudio.byteCount+=aacHeader.length;
						waitingAudio.fragments.add(new PacketFragment(buffer, 2, len-2));
						waitingAudio.byteCount+=(len-2);
						waitingAudio.audioCodec = audioCodecCurrent;
					}
					else
					{
						// MP3 (codec 2) has only the 1-byte FLV header to skip.
						waitingAudio.fragments.add(new PacketFragment(buffer, 1, len-1));
						waitingAudio.byteCount+=(len-1);
						waitingAudio.audioCodec = audioCodecCurrent;
					}
	
					waitingAudio.packetCount++;
					if (waitingAudio.firstTimecode == -1)
						waitingAudio.firstTimecode = timecode;
					
					waitingAudio.lastTimecode = timecode;
					// A group is complete once the frame count reaches the division for this
					// position. Its first timecode is recorded for computeChunkTimecode, and the
					// group is written without a PCR.
					if (waitingAudio.packetCount >= audioGroupCountDivisions)
					{
						audioStartTime = waitingAudio.firstTimecode;
						writeAudioPackets(chunk, waitingAudio, timecode, false);               
						
						waitingAudio.clear();
					}
				}
			}
		}
		else if (packetType == IVHost.CONTENTTYPE_VIDEO)
		{
			// Updated for every video packet, including sequence headers, before the codec is
			// checked.
			videoTime = timecode;

			int videoCodecCurrent = FLVUtils.getVideoCodec(pktType);
			
			byte[] buffer = amfPacket.getData();
			int len = amfPacket.getSize();
			
			if (videoCodecCurrent == 7 && nalType!=1)
			{
				if (nalType == 0)
				{
					// AVC packet type 0: the configuration record starts after the 1-byte tag
					// header, 1-byte packet type and 3-byte composition time, hence offset 5.
					h264ConfigParts = H264Utils.breakApartAVCC(buffer, 5, len-5);
					h264ConfigInfo  = H264Utils.decodeAVCC(buffer, 5);
				}
			}
			else if (videoCodecCurrent == 7)
			{
				int timecodeAdjustment = FLVUtils.getVideoTimecodeOffset(buffer);
				// The FLV composition offset is converted from milliseconds to 90 kHz units for
				// the PTS, while the DTS stays at timecode. A 40 ms offset on timecode 90000 gives
				// PTS 93600.
				long overrideTimecode = timecodeAdjustment == 0 ? timecode : (timecode + (timecodeAdjustment*90));	// composition offset in 90kHz units
				boolean hasDTS = true;
				
				List<PacketFragment> currentFragments = new ArrayList<PacketFragment>();
				
				// Size of each NAL length prefix, taken from the configuration record when one has
				// been seen.
				int nal4Len = 4;
				if (h264ConfigInfo != null)
					nal4Len = h264ConfigInfo.nalUnitLen;
				
				byte[] startCode = new byte[4];
				startCode[3] = 1;
				
				int currentLen = 0;
				int numFragments = 0;
				int offset = 5;
				boolean spsFound = false;
				boolean ppsFound = false;
				boolean nalFound = false;	// access unit delimiter present
				int flags = FLVUtils.getFrameType(pktType);
				// Converts length-prefixed NAL units to start-code form: each unit becomes a 00 00
				// 00 01 fragment followed by the unit itself. The walk stops on a non-positive
				// size or a size running past the packet end.
				while (offset + nal4Len <= len)
				{
					int nalSize = BufferUtils.byteArrayToInt(buffer, offset, nal4Len);
					offset  += nal4Len;

					if (nalSize <=0 || offset+nalSize > len)
						break;
					// The low 5 bits of the NAL header byte are the NAL unit type.
					int nalUnitType = buffer[offset] & 0x1f;

					// 7 = SPS, 8 = PPS, 9 = access unit delimiter
					if (nalUnitType == 7)
						spsFound = true;
					else if (nalUnitType == 8)
						ppsFound = true;
					else if (nalUnitType == 9)
						nalFound = true;
					
					currentFragments.add(new PacketFragment(startCode, 0, startCode.length));
					
					byte[] nalBuffer = buffer;
					int nalOffset = offset;
					int nalLength = nalSize;
					if (nalUnitType == 7 && forceH264BaselineProfile)
					{
						LiveStreamingCupertinoBlock block = forceBaselineSps(nalBuffer, nalOffset, nalLength);
						nalBuffer = block.buffer;nalOffset = block.offset;nalLength = block.len;
					}

					currentFragments.add(new PacketFragment(nalBuffer, nalOffset, nalLength));
					currentLen += nalSize + startCode.length;
					numFragments++;

					offset += nalSize;
					
					if (offset >= len)
						break;
				}
				
				// From here on, offset is the insertion index into currentFragments, not a byte
				// offset.
				offset = 0;
				
				if (nalFound)
				{
					// With a delimiter present, parameter sets are inserted at index 2, right
					// after the first start code and NAL fragment, where the delimiter is expected
					// to be.
					offset = 2;
				}
				else
				{
				 	if (!nalFound)
					{
						// prepend an access unit delimiter
						byte[] separator = new byte[6];
						separator[3] = 1;
						separator[4] = 9;
						if (flags == 1)
							separator[5] = 16;
						else if (flags == 3)
							separator[5] = 0x50;
						else
							separator[5] = 0x30;
						
						// The delimiter goes at index 0, and offset becomes 1 so later insertions
						// follow it.
						currentFragments.add(offset++, new PacketFragment(separator, 0, separator.length));
						currentLen += separator.length;
						numFragments++;
					}
				}
				
				if (flags == 1)
				{
					// On keyframes, missing parameter sets are restored from the stored config:
					// SPS only when the packet had none, and PPS only when the packet had none.
					if (!ppsFound || !nalFound)
					{
						//SPS
						if (!spsFound && h264ConfigParts != null && h264ConfigParts.sps != null)
						{
							byte[] startByte = new byte[4];
							startByte[3] = 1;
							currentFragments.add(offset++, new PacketFragment(startByte, 0, startByte.length));
							
							byte[] spsData = h264ConfigParts.sps;
							int spsOffset = 0;
							int spsLen = h264ConfigParts.sps.length;
							
							if (forceH264BaselineProfile)
							{
								LiveStreamingCupertinoBlock block = forceBaselineSps(spsData, spsOffset, spsLen);
								spsData = block.buffer;spsOffset = block.offset;spsLen = block.len;
							}
							
							currentFragments.add(offset++, new PacketFragment(spsData, spsOffset, spsLen));
							// Counted with the original SPS length, which equals the length of a
							// forced-Baseline copy.
							currentLen += h264ConfigParts.sps.length + startByte.length;
							numFragments++;
						}
						
						//PPS
						if (!ppsFound && h264ConfigParts != null && h264ConfigParts.ppss != null)
						{
							// Each PPS gets its own start code; the pair counts as one fragment.
							for (byte[] ppsData : (List<byte[]>) (List) h264ConfigParts.ppss)
							{
								byte[] startByte = new byte[4];
								startByte[3] = 1;
								
								currentFragments.add(offset++, new PacketFragment(startByte, 0, startByte.length));
								currentFragments.add(offset++, new PacketFragment(ppsData, 0, ppsData.length));
								currentLen += ppsData.length + startByte.length;
								numFragments++;
							}
						}
					}
				}
				
				if (numFragments <= 0)
					return 0;
				
				PacketFragment currentFragment = currentFragments.remove(0);	
				int currentOffset = 0;
				offset = currentFragment.getOffset();
				int currentLength = currentFragment.getLen();
				byte[] currentBuffer = currentFragment.getBuffer();
				int lengthAvailable = 0;
				int totalSize = currentLen;

				// One PCR value per video packet, shared by all its PES packets.
				long chunkTimecode = computeChunkTimecode();
				// Caps each PES payload at 32725 bytes, so a large access unit is split into
				// several PES packets, each with its own header and the same PTS/DTS.
				int maxPayloadDataSize = 32768 - 43;

				int totalLengthWritten = 0;
				int pesPacketCount = 0;
				do 
				{
					boolean firstBlock = true;
					// Each PES packet starts in a new TS packet whose adaptation field carries the
					// PCR.
					boolean writePcr = true;
					int ccototalpes = 0;
					int payloadBlockSize = (totalSize - totalLengthWritten);
					if (payloadBlockSize > maxPayloadDataSize)
						payloadBlockSize = maxPayloadDataSize;
					pesPacketCount++;
					
					do 
					{
						int ptr = 0;
						ensureBuffer(chunk);
						
						// PID
						packetBuffer[writeOffset+(ptr++)] = TS_SYNCBYTE;
						packetBuffer[writeOffset+(ptr++)] = (byte) ( (firstBlock?(1<<6):0) + (0x1f&(videoPid>>8))); 
						packetBuffer[writeOffset+(ptr++)] = (byte) (0xff&(videoPid));		
						if (this.videoContinuityCounter == -1)
							videoContinuityCounter = 1;
						else
							videoContinuityCounter++;
						packetBuffer[writeOffset+(ptr++)] = (byte) (16+(videoContinuityCounter&15));
							
						lengthAvailable = 0;
						
						if (firstBlock)
						{
							// PES header size including PTS (and DTS)
							lengthAvailable = 9+(hasDTS?10:5);
						}

						int ccototal = TS_PACKETLEN - ptr - lengthAvailable;
						if (ccototal > (payloadBlockSize - ccototalpes))
							ccototal = payloadBlockSize - ccototalpes;

						if (writePcr)
						{
							packetBuffer[writeOffset+3] |= (1<<5);
							int pcrLength = 8;
						 	ccototal = TS_PACKETLEN - ptr - lengthAvailable - pcrLength;
							if (ccototal > (payloadBlockSize - ccototalpes))
								ccototal = payloadBlockSize - ccototalpes;
										
							int adjustment = TS_PACKETLEN - (ptr+ccototal+lengthAvailable+pcrLength);
							
							if (adjustment < 0)
								adjustment = 0;
							
							packetBuffer[writeOffset+ptr] = (byte) ((pcrLength-1+adjustment)&0xff);	ptr++;
							// 0x10 marks the PCR, and 0x40 (random access) is added for FLV
							// keyframes.
							packetBuffer[writeOffset+ptr] = (byte) ((0x10)+(videoRandomAccess?0x80:0) + (flags == 1?0x40:0));	ptr++;
						
							// PCR time
							byte[] timecoordBytes = BufferUtils.longToByteArray(chunkTimecode<<7);
							
							packetBuffer[writeOffset+ptr+4] = (byte) (((timecoordBytes[7]&0x80)) + 126   );
							packetBuffer[writeOffset+ptr+3] = (byte) (( timecoordBytes[6]&0xff)          );
							packetBuffer[writeOffset+ptr+2] = (byte) (( timecoordBytes[5]&0xff)          );
							packetBuffer[writeOffset+ptr+1] = (byte) (( timecoordBytes[4]&0xff)          );
							packetBuffer[writeOffset+ptr+0] = (byte) (( timecoordBytes[3]&0xff)          );

							ptr += 6;
							
							if (adjustment > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0,packetBuffer, writeOffset+ptr, adjustment);
								ptr+=adjustment;
							}

							ccototal = TS_PACKETLEN - ptr - lengthAvailable;
							if (ccototal > (payloadBlockSize - ccototalpes))
								ccototal = payloadBlockSize - ccototalpes;
							
							writePcr = false;
						} 
						else
						{
							if (ptr+ccototal+lengthAvailable < TS_PACKETLEN)
							{
								int adjustment = TS_PACKETLEN - (ptr+ccototal+lengthAvailable);
								packetBuffer[writeOffset+3] |= (1<<5);	// adaptation field present
								if (adjustment > 1)
								{
									adjustment--;
									packetBuffer[writeOffset+(ptr++)] = (byte) (0xff&(adjustment));
									packetBuffer[writeOffset+(ptr++)] = 0x00;	// no adaptation field flags
									adjustment--;
									if (adjustment>0)
										System.arraycopy(RTPMPEGTSFill.FILL, 0,packetBuffer, writeOffset+ptr, adjustment);
									ptr+=adjustment;
								}
								else
								{
									packetBuffer[writeOffset+(ptr++)] = 0x00;	// zero adaptation field length  
								}
							}
						}
						
						if (firstBlock)
						{
							packetBuffer[writeOffset+(ptr++)] = 0x00;	// PES start code prefix
							packetBuffer[writeOffset+(ptr++)] = 0x00;	// PES start code prefix
							packetBuffer[writeOffset+(ptr++)] = 0x01;	// PES start code prefix
							packetBuffer[writeOffset+(ptr++)] = videoStreamId;
							int pesHeaderDataLength = 5 + (hasDTS?5:0);
							int packetLength = payloadBlockSize + pesHeaderDataLength + 3;		// 3 is from marker to pesHeaderDataLength (no includes)
							if (packetLength>=65536)
							{
								System.out.println(Base64.subSequence("", 87 - 3)+packetLength);
							}
							BufferUtils.intToByteArray(packetLength, packetBuffer, writeOffset+ptr, 2);	ptr+=2;
							packetBuffer[writeOffset+(ptr++)] = (byte) (pesPacketCount > 1?0x80:0x84);		// data alignment indicator only on the first PES packet
							packetBuffer[writeOffset+(ptr++)] = (byte) (hasDTS?0xc0:0x80);	// PTS/DTS flags
							packetBuffer[writeOffset+(ptr++)] = (byte) pesHeaderDataLength;
		
							long dataValue = overrideTimecode;
							
							packetBuffer[writeOffset+ptr+4] = (byte) (((dataValue &  0x7f)<<1)+(1)                      );  dataValue = dataValue>>7;
							packetBuffer[writeOffset+ptr+3] = (byte) (( dataValue &  0xff)                              );  dataValue = dataValue>>8;
							packetBuffer[writeOffset+ptr+2] = (byte) (((dataValue &  0x7f)<<1)+(1)                      );  dataValue = dataValue>>7;
							packetBuffer[writeOffset+ptr+1] = (byte) (( dataValue &  0xff)                              );  dataValue = dataValue>>8;
							packetBuffer[writeOffset+ptr+0] = (byte) (((dataValue & 0x07)<<1)+(1)+(hasDTS?0x30:0x20)    );
							
							ptr+=5;

							if (hasDTS)
							{
								// The DTS is the tag timecode itself, while the PTS above includes
								// the composition offset.
								dataValue = timecode;
								packetBuffer[writeOffset+ptr+4] = (byte) (((dataValue &  0x7f)<<1)+(1)                         );   dataValue = dataValue>>7;
								packetBuffer[writeOffset+ptr+3] = (byte) (( dataValue &  0xff)                                 );   dataValue = dataValue>>8;
								packetBuffer[writeOffset+ptr+2] = (byte) (((dataValue &  0x7f)<<1)+(1)                         );   dataValue = dataValue>>7;
								packetBuffer[writeOffset+ptr+1] = (byte) (( dataValue &  0xff)                                 );   dataValue = dataValue>>8;
								packetBuffer[writeOffset+ptr+0] = (byte) (((dataValue & 0x07)<<1)+(1)+(hasDTS?0x10:0x20)       );

								ptr+=5;
							}
						}
		
						// Stops at the PES payload limit as well as at the packet end, so the next
						// PES begins in a new TS packet.
						do
						{
							int actuallen = ccototal;

							if (actuallen > (currentLength-currentOffset))
								actuallen = (currentLength-currentOffset);
								
							chunk.incDataSize(actuallen);
							System.arraycopy(currentBuffer, offset+currentOffset, packetBuffer, writeOffset+ptr, actuallen);
							currentOffset+=actuallen;
							ptr+=actuallen;
							totalLengthWritten+=actuallen;
							ccototal-=actuallen;
							ccototalpes+=actuallen;
							if (currentOffset >= currentLength)
							{
								currentOffset = 0;
								
								if (currentFragments.size()>0)
								{
									currentFragment = currentFragments.remove(0);
									offset = currentFragment.getOffset();
									currentLength = currentFragment.getLen();
									currentBuffer = currentFragment.getBuffer();
								}
							}
						} while (ptr < TS_PACKETLEN && ccototalpes < payloadBlockSize && totalLengthWritten < totalSize);
						firstBlock = false;
						videoRandomAccess = false;
					} while (ccototalpes < payloadBlockSize && totalLengthWritten < totalSize);
				} while (totalLengthWritten < totalSize);
			}
		}
		
		return 0;
	}

	/**
	 * Makes each chunk independently start its counters at 1 per PID and its PAT/PMT counter at 0.
	 */
	private final void resetCountersOnChunkStart(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (onChunkStartResetCounter)
		{
			videoContinuityCounter 	= -1;
			audioContinuityCounter 	= -1;
			id3ContinuityCounter 	= -1;
			patPmtCounter 			= 0;
		}		
	}

	/**
	 * Audio still queued is written as a short final group, and a warning with its byte count is
	 * logged. End ID3 frames are written only when at least one packet set a timecode. The partial
	 * TS block is then flushed and dropped, so the next chunk starts a new block.
	 */
	private final void endChunk(LiveStreamPacketizerCupertinoChunk chunk, int videoCodec, int audioCodec, long timecode, ID3Frames id3Frames_end)
	{
		if (!waitingAudio.isEmpty())
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.concat(119 - 50, "")+waitingAudio.size());
			
			audioStartTime = waitingAudio.firstTimecode;
			writeAudioPackets(chunk, waitingAudio, waitingAudio.lastTimecode, false);
			waitingAudio.clear();
		}
		
		if (enableDataEvents && timecode>=0 && !id3Frames_end.isEmpty())
		{
			writeId3Frames(chunk, timecode, id3Frames_end);
		}

		flushTsBlock(chunk, true);
		resetBuffer();
	}


	/**
	 * Counts audio frames, skipping codec-config packets, so group sizes match the frames that
	 * will actually be queued.
	 */
	private final int countAudioPackets(List<CupertinoPacketHolder> packets)
	{
		int count = 0;
		
		int len = packets.size();
		for(int i=0; i<len; i++)
		{
			AMFPacket packet = packets.get(i).getPacket();
			int type = packet.getType();
			if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				if (!FLVUtils.isAudioCodecConfig(packet))
					count++;	
			}
		}
		
		return count;
	}

	public byte[] getAudioID3TagHeader(long timecode)
	{
		// The header comes from a fixed hex string; the timecode, masked to 33 bits, is written
		// big-endian into its last 8 bytes.
		byte[] buffer = BufferUtils.decodeHexString(Base64.subSequence("", 102 - 73));
		BufferUtils.longToByteArray(timecode&0x1ffffffffl, buffer, buffer.length-8, 8);
		return buffer;
	}

	/**
	 * MP3-only and AAC-only streams (videoCodec −1) bypass the transport stream. They get optional
	 * start ID3 frames, then a timestamp header built from the first packet's timecode, then raw
	 * payload in 4096-byte blocks. All other combinations produce a transport stream. An empty
	 * packet list writes no header on the audio-only paths.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer requestLive, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem current, boolean resetIndex, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3Frames_start, ID3Frames id3Frames_end)
	{
		if (audioCodec == 2 && videoCodec==-1)
		{
			startDataBuffer(chunk);
			boolean firstBlock = true;
			
			int packetCounter = 0;
			int packetLen = packets.size();
			for(int i=0; i<packetLen; i++)
			{
				CupertinoPacketHolder curHolder = packets.get(i);
				
				if (firstBlock)
				{
					if (enableDataEvents && !id3Frames_start.isEmpty())
					{
						byte[] data = id3Frames_start.serialize(true, true, 0);
						chunk.addBlock(data, 0, data.length);
					}
					byte[] header = getAudioID3TagHeader(curHolder.getTimecode90());
					chunk.addBlock(header, 0, header.length);
					firstBlock = false;
				}
				writeDataPacket(requestLive, index, current, resetIndex, chunk, curHolder.getPacket(), curHolder.getTimecode90());
				packetCounter++;
			}
			flushDataBuffer(chunk);
			
			if (enableDataEvents && !id3Frames_end.isEmpty())
			{
				byte[] buf = id3Frames_end.serialize(true, true, 0);
				chunk.addBlock(buf, 0, buf.length);
			}
		}
		else if (audioCodec == 0x0a && videoCodec==-1)	// AAC
		{
			// Same layout as the MP3 path, but frames go through writeRawPacket, which adds AAC
			// frame headers and inline ID3 data.
			startAudioBuffer(chunk);
			
			boolean firstBlock = true;
			
			int packetCounter = 0;
			int packetLen = packets.size();
			for(int i=0; i<packetLen; i++)
			{
				CupertinoPacketHolder curHolder = packets.get(i);
				
				if (firstBlock)
				{
					if (enableDataEvents && !id3Frames_start.isEmpty())
					{
						byte[] data = id3Frames_start.serialize(true, true, 0);
						chunk.addBlock(data, 0, data.length);
					}
					byte[] header = getAudioID3TagHeader(curHolder.getTimecode90());
					chunk.addBlock(header, 0, header.length);
					firstBlock = false;
				}
				writeRawPacket(requestLive, index, current, resetIndex, chunk, curHolder.getPacket(), curHolder.getTimecode90());
				packetCounter++;
			}
			flushAudioBuffer(chunk);
			
			if (enableDataEvents && !id3Frames_end.isEmpty())
			{
				byte[] buf = id3Frames_end.serialize(true, true, 0);
				chunk.addBlock(buf, 0, buf.length);
			}
		}
		else
		{
			resetCountersOnChunkStart(chunk);
			
			int audioPacketCountTotal = countAudioPackets(packets);
			// Splits audio frames into groups of audioGroupCount, with the remainder added to the
			// last group. Example: 10 frames with a group count of 3 give groups of 3, 3 and 4, so
			// the final group is flushed on the last frame.
			int audioGroupCountDivisions = (audioPacketCountTotal / audioGroupCount);
			int audioGroupCountRemainder = (audioPacketCountTotal % audioGroupCount);
			boolean writePatPmt = true;
			int audioPacketCount = 0;
	
			int packetCounter = 0;
			int packetLen = packets.size();
			long timecode = -1;
			for(int i=0; i<packetLen; i++)
			{
	        	CupertinoPacketHolder curHolder = packets.get(i);
	        	AMFPacket amfPacket = curHolder.getPacket();
	        	
				int packetType = amfPacket.getType();
				
				// Uses the frames already handled to find which group this packet falls into; only
				// the last group gets the remainder.
				int audioGroupCountDivisionsAdjusted = (audioPacketCount / audioGroupCount)+1 < audioGroupCountDivisions ? audioGroupCount : audioGroupCount + audioGroupCountRemainder;
				
				if (audioGroupCountDivisions<=0)
					audioGroupCountDivisionsAdjusted = audioGroupCountRemainder;
	
				// PAT/PMT and the start ID3 frames are written once, ahead of the first packet and
				// at its timecode.
				if (writePatPmt)
				{
					// Send PAT
					writePatAndPmt(chunk, videoCodec, audioCodec);
					
					if (enableDataEvents && !id3Frames_start.isEmpty())
					{
						writeId3Frames(chunk, curHolder.getTimecode90(), id3Frames_start);
					}

					writePatPmt = false;
				}
				
				timecode = curHolder.getTimecode90();
				handleAMFPacket(requestLive, index, current, resetIndex, chunk, curHolder.getPacket(), curHolder.getTimecode90(), videoCodec, audioCodec, audioGroupCountDivisionsAdjusted);
				
				packetCounter++;
					
				if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					if (!FLVUtils.isAudioCodecConfig(amfPacket))
						audioPacketCount++;	
				}
			}

			endChunk(chunk, videoCodec, audioCodec, timecode, id3Frames_end);
		}
	}

	/**
	 * Writes serialized ID3 frames as PES packets with stream id 0xbd on the ID3 PID, with a PTS
	 * only and no PCR. Payloads over 32725 bytes are split into several PES packets. A null
	 * serialization writes nothing.
	 */
	private final void writeId3Frames(LiveStreamPacketizerCupertinoChunk chunk, long timecode, ID3Frames id3Frames_start)
	{
		byte[] streamPayload = id3Frames_start.serialize(true, false, 0);
		if (streamPayload == null)
			return;
		
		int writtenLength = 0, totalSize = streamPayload.length;
		boolean hasDTS = false;
		int lengthAvailable;
		int ccototal;
		int streamId = 0xbd;
		int maxPayloadDataSize = 32768 - 43;

		int pesPacketCount = 0;
		do 
		{
			boolean firstBlock = true;
			int ccototalpes = 0;
			int payloadBlockSize = (totalSize - writtenLength);
			if (payloadBlockSize > maxPayloadDataSize)
				payloadBlockSize = maxPayloadDataSize;
			pesPacketCount++;
			
			do {
				int ptr = 0;

				ensureBuffer(chunk);
				
				packetBuffer[writeOffset+(ptr++)] = TS_SYNCBYTE;
				packetBuffer[writeOffset+(ptr++)] = (byte) ( (firstBlock?(1<<6):0) + (0x1f&(id3Pid>>8))); 
				packetBuffer[writeOffset+(ptr++)] = (byte) (0xff&(id3Pid));		
				if (this.id3ContinuityCounter == -1)
					id3ContinuityCounter = 1;
				else
					id3ContinuityCounter++;
				packetBuffer[writeOffset+(ptr++)] = (byte) (16+(id3ContinuityCounter&0xf));

				lengthAvailable = 0;

				if (firstBlock)
				{
					// PES header size including PTS
					lengthAvailable = 9+(hasDTS?10:5);
				}
				
				ccototal = TS_PACKETLEN - ptr - lengthAvailable;
				if (ccototal > (payloadBlockSize - ccototalpes))
					ccototal = (payloadBlockSize - ccototalpes);
				
				// Fills the unused room with an adaptation field, using the same stuffing scheme
				// as the audio and video writers.
				if (ptr+ccototal+lengthAvailable < TS_PACKETLEN)
				{
					int adjustment = TS_PACKETLEN - (ptr+ccototal+lengthAvailable);
					packetBuffer[writeOffset+3] |= (1<<5);	// adaptation field present
					if (adjustment > 1)
					{
						adjustment--;
						packetBuffer[writeOffset+(ptr++)] = (byte) (0xff&(adjustment));
						packetBuffer[writeOffset+(ptr++)] = 0x00;	// no adaptation field flags
						adjustment--;
						if (adjustment>0)
							System.arraycopy(RTPMPEGTSFill.FILL, 0, packetBuffer, writeOffset+ptr, adjustment);
						ptr+=adjustment;
					}
					else
					{
						packetBuffer[writeOffset+(ptr++)] = 0x00;	// zero adaptation field length  
					}
				}

				if (firstBlock)
				{
					packetBuffer[writeOffset+(ptr++)] = 0x00;	// PES start code prefix
					packetBuffer[writeOffset+(ptr++)] = 0x00;	// PES start code prefix
					packetBuffer[writeOffset+(ptr++)] = 0x01;	// PES start code prefix
					packetBuffer[writeOffset+(ptr++)] = (byte) streamId;
					int pesHeaderDataLength = 5 + (hasDTS?5:0);
					int packetLength = payloadBlockSize + pesHeaderDataLength + 3;		// 3 is from marker to pesHeaderDataLength (no includes)
					if (packetLength>=65536)
					{
						System.out.println(FileChunk.concat(15 * 35, "")+packetLength);
					}
					BufferUtils.intToByteArray(packetLength, packetBuffer, writeOffset+ptr, 2);	ptr+=2;
					packetBuffer[writeOffset+(ptr++)] = (byte) (pesPacketCount > 1?0x80:0x84);		// data alignment indicator only on the first PES packet
					packetBuffer[writeOffset+(ptr++)] = (byte) (hasDTS?0xc0:0x80);	// PTS/DTS flags
					packetBuffer[writeOffset+(ptr++)] = (byte) pesHeaderDataLength;
	
					long dataValue = timecode;
					
					packetBuffer[writeOffset+ptr+4] = (byte) (((dataValue &  0x7f)<<1)+(1)                      );  dataValue = dataValue>>7;
					packetBuffer[writeOffset+ptr+3] = (byte) (( dataValue &  0xff)                              );  dataValue = dataValue>>8;
					packetBuffer[writeOffset+ptr+2] = (byte) (((dataValue &  0x7f)<<1)+(1)                      );  dataValue = dataValue>>7;
					packetBuffer[writeOffset+ptr+1] = (byte) (( dataValue &  0xff)                              );  dataValue = dataValue>>8;
					packetBuffer[writeOffset+ptr+0] = (byte) (((dataValue & 0x07)<<1)+(1)+(hasDTS?0x30:0x20)    );
					
					ptr+=5;
				}
							
				do
				{
					int actuallen = ccototal;
					if (actuallen > (totalSize - writtenLength))
						actuallen = (totalSize - writtenLength);
					
					chunk.incDataSize(actuallen);
					System.arraycopy(streamPayload, writtenLength, packetBuffer, writeOffset+ptr, actuallen);
					ptr+=actuallen;
					writtenLength+=actuallen;
					ccototal-=actuallen;
					ccototalpes+=actuallen;
				} while (ptr < TS_PACKETLEN && ccototalpes < payloadBlockSize && writtenLength < totalSize);
				
				firstBlock = false;
			} while (ccototalpes < payloadBlockSize && writtenLength < totalSize);
			
		} while (writtenLength < totalSize);
	}

	/**
	 * Buffer shared by the MP3-only and AAC-only paths; start*Buffer must run before any append,
	 * and flush*Buffer hands over the partial tail and releases it.
	 */
	private byte[] pendingDataBuffer 	= null;
	private int	pendingDataLength 		= 0;

	private final void startAudioBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		pendingDataBuffer = new byte[MP3BLOCKSIZE];
		pendingDataLength = 0;
	}

	private final void flushAudioBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (pendingDataLength > 0)
			chunk.addBlock(pendingDataBuffer, 0, pendingDataLength);
		
		pendingDataBuffer = null;
		pendingDataLength = 0;
	}

	/**
	 * Copies len bytes into the pending buffer and emits every full 4096-byte buffer. Example:
	 * 5000 bytes with 1000 already pending fill and emit one buffer with 3096 bytes, then leave
	 * 1904 pending.
	 */
	private final void appendPendingBytes(LiveStreamPacketizerCupertinoChunk chunk, byte[] buffer, int offset, int len)
	{
		int writtenLength = 0;
		
		do 
		{
			int actuallen = len-writtenLength;
			if (actuallen > pendingDataBuffer.length - pendingDataLength)
				actuallen=pendingDataBuffer.length - pendingDataLength;
			
			System.arraycopy(buffer, offset+writtenLength, pendingDataBuffer, pendingDataLength, actuallen);
			pendingDataLength += actuallen;
			
			writtenLength+=actuallen;
			
			if (pendingDataLength >= pendingDataBuffer.length)
			{
				chunk.addBlock(pendingDataBuffer, 0, pendingDataLength);
				pendingDataBuffer = new byte[MP3BLOCKSIZE];
				pendingDataLength = 0;
			}
		} while (writtenLength < len);
	}
	
	/**
	 * Appends the packet payload, without its first byte, to the pending buffer.
	 */
	private final void writeDataPacket(HTTPStreamerApplicationContextCupertinoStreamer requestLive, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem current, boolean resetIndex, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket amfPacket, long timecode)
	{
		if (amfPacket.getSize() < 2)
			return;
				
		// Skips only the first byte, the FLV tag header.
		appendPendingBytes(chunk, amfPacket.getData(), 1, amfPacket.getSize()-1);
	}

	private final void startDataBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		pendingDataBuffer = new byte[MP3BLOCKSIZE];
		pendingDataLength = 0;
	}

	private final void flushDataBuffer(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (pendingDataLength > 0)
			chunk.addBlock(pendingDataBuffer, 0, pendingDataLength);
		
		pendingDataBuffer = null;
		pendingDataLength = 0;
	}

	/**
	 * Same block splitting as appendPendingBytes, used by the AAC-only path.
	 */
	private final void appendPendingData(LiveStreamPacketizerCupertinoChunk chunk, byte[] buffer, int offset, int len)
	{
		int writtenLength = 0;
		
		do 
		{
			int actuallen = len-writtenLength;
			if (actuallen > pendingDataBuffer.length - pendingDataLength)
				actuallen=pendingDataBuffer.length - pendingDataLength;
			
			System.arraycopy(buffer, offset+writtenLength, pendingDataBuffer, pendingDataLength, actuallen);
			pendingDataLength += actuallen;
			
			writtenLength+=actuallen;
			
			if (pendingDataLength >= pendingDataBuffer.length)
			{
				chunk.addBlock(pendingDataBuffer, 0, pendingDataLength);
				pendingDataBuffer = new byte[MP3BLOCKSIZE];
				pendingDataLength = 0;
			}
		} while (writtenLength < len);
	}
	
	private final void writeRawPacket(HTTPStreamerApplicationContextCupertinoStreamer requestLive, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem current, boolean resetIndex, LiveStreamPacketizerCupertinoChunk chunk, AMFPacket amfPacket, long timecode)
	{
		if (amfPacket.getSize() < 2)
			return;

		int packetType = amfPacket.getType();
		
		int pktType = amfPacket.getFirstByte();
		int nalType = amfPacket.getSecondByte();
		
		// ID3 frames from data events are written inline into the raw audio stream, between AAC
		// frames.
		if (enableDataEvents && (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3))
		{
			ID3Frames id3Frames = new ID3Frames();
			requestLive.notifyVODListenerOnFillChunkDataPacket(index, current, chunk, resetIndex, amfPacket, id3Frames);
				
			if (id3Frames.getSize() > 0)
			{
				byte[] rdata = id3Frames.serialize(true, false, 0);
				if (rdata != null)
					appendPendingData(chunk, rdata, 0, rdata.length);
			}
		}

		if (packetType == IVHost.CONTENTTYPE_AUDIO)
		{
			byte[] buffer = amfPacket.getData();
			int len = amfPacket.getSize();
			int audioCodecCurrent = FLVUtils.getAudioCodec(pktType);
			
			if (audioCodecCurrent == 10 && nalType!=1)
			{
				if (nalType == 0)
				{
					aacConfig = AACUtils.decodeAACCodecConfig(buffer, 2);
				}
			}
			else if (audioCodecCurrent == 10 || audioCodecCurrent == 2)
			{
				if (audioCodecCurrent == 10 && aacConfig==null)
				{
					// no AAC codec config received yet
				}
				else
				{
					if (audioCodecCurrent == 10)
					{
						// As in the transport-stream path, each AAC payload is preceded by a
						// 7-byte header sized to header plus payload.
						aacConfig.setSize((len-2)+7);
						byte[] aacHeader = new byte[7];
						AACUtils.frameToDTSBuffer(aacConfig, aacHeader, 0);
						
						appendPendingData(chunk, aacHeader, 0, aacHeader.length);
						appendPendingData(chunk, buffer, 2, len-2);
					}
				}
			}
		}
	}

	public boolean isSendAudio()
	{
		return sendAudio;
	}

	/**
	 * Affects only the transport-stream path; handleAMFPacket drops audio when this is false.
	 */
	public void setSendAudio(boolean sendAudio)
	{
		this.sendAudio = sendAudio;
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	/**
	 * When set, every SPS written into the transport stream, from the packet or the stored config,
	 * is rewritten by forceBaselineSps.
	 */
	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public int getForceAACProfile()
	{
		return forceAACProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Controls ID3 output on all paths and whether the PMT lists the ID3 PID.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter() 
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) 
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
