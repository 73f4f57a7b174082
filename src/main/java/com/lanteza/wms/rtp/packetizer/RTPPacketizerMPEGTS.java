/*
 * Turns FLV-style audio and video AMF packets into 188-byte MPEG transport stream packets and
 * sends them on the stream's transport track in blocks, each optionally led by a 12-byte RTP
 * header. handleAMFPacket is the entry point. On its first call it loads settings from the stream
 * properties, and it re-sends PAT/PMT on a wall-clock interval. Audio frames are buffered in
 * waitingAAC until a group count is reached and then muxed as one PES packet. Video NAL units are
 * rewritten with start codes, with AUD/SPS/PPS added as needed, and split into PES packets. Codec
 * ids from extractStreamInfo decide the PMT stream types and whether audio carries the PCR.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Packetizer that packs several TS packets into one send buffer; the block state persists across
 * handleAMFPacket calls, so a block can hold packets from different media packets.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of the RTP header reserved at the front of each block when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
    public static final int PCRINTERVAL = 36;
    /**
     * Milliseconds of wall-clock time between PAT/PMT repetitions, compared against
     * System.currentTimeMillis() deltas.
     */
    public static final int PATINTERVAL = 1000;
    /**
     * Default TS packets per block: 7 * 188 = 1316 bytes, or 1328 with the RTP header.
     */
    public static final int TS_PACKETPERBLOCK = 7;
    /**
     * Default number of audio frames collected into a single PES packet before muxing.
     */
    public static final int TS_AUDIOGROUPCOUNT = 3;
    
	/**
	 * Track that blocks are sent on, looked up lazily from the RTP stream on the first packet that
	 * needs it.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock milliseconds of the last PAT/PMT; -1 forces one on the first packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	/**
	 * Current send buffer; null until the first slot is reserved and again after flushBlock.
	 */
	protected byte[] block = null;
	/**
	 * Number of TS slots used in block (1..mpegtsPacketsPerBlock); sendBlock derives the sent
	 * length from it.
	 */
	protected int pcount = 0;
	/**
	 * Byte offset of the current 188-byte slot inside block, where the caller writes the next TS
	 * packet.
	 */
	protected int pptr = 0;

	/**
	 * Video elementary PID and the FLV codec id set by extractStreamInfo (-1 when unknown, which
	 * also makes audio carry the PCR).
	 */
	protected int videoPID = 0x100, videoCodec = -1;
	/**
	 * PES stream id written in each video PES header; the property override is masked to one byte.
	 */
	protected byte videoStreamID = (byte) 0xe0;
	protected int audioPID = 0x101, audioCodec = -1, audioObjectType = -1;
	protected byte audioStreamID = (byte) 0xc0;
	protected int dataPID = 0x102;
	/**
	 * Continuity counter shared by PAT and PMT; incremented once per pair.
	 */
	protected long patCCounter = 0;
	/**
	 * Per-PID continuity counters; -1 means nothing sent yet, so the first packet uses 1 and only
	 * the low 4 bits reach the header.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	
	/**
	 * Decoded AAC config used as the template for each frame's 7-byte header; raw AAC frames are
	 * ignored until it is set.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * SPS and PPS split from the AVC config, injected before key frames that lack them.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null; 
	/**
	 * Decoded AVC config; its nalUnitLen tells how many bytes prefix each NAL unit in video
	 * packets.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null; 
	/**
	 * Millisecond timecodes of the latest audio group and video packet, inputs to
	 * computePcrTimecode.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	/**
	 * Last PCR returned by computePcrTimecode, in milliseconds after the pcrBufferTime offset.
	 */
	protected long lastPCRTimecode = -1;
	/**
	 * First TS packet carrying a PCR for each media type sets the 0x80 adaptation flag
	 * (discontinuity indicator); cleared afterwards.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	/**
	 * Accumulator of audio frames waiting to be muxed together; its fragments hold headers and
	 * payloads in send order.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		/**
		 * PTS values in 90 kHz units for the first and latest buffered frame; the first one
		 * becomes the group's PTS.
		 */
		long firstPcrTimecode = -1;
		long lastTimecode = -1;
		long lastPcrTimecode = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		/**
		 * Resets the group after muxing; firstPcrTimecode is not reset, but it is overwritten by
		 * the next frame because firstTimecode returns to -1.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}
	protected WaitingAAC waitingAAC = new WaitingAAC();

	protected boolean inited = false;
	/**
	 * Milliseconds subtracted from the PCR so it trails the PTS values, giving receivers a buffer.
	 */
	protected int pcrBufferTime = 750;
	/**
	 * When true, the partially filled block is sent after each packet that produced output instead
	 * of waiting for a full block.
	 */
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When true, every PES header carries length 0 and video PES packets are no longer capped in
	 * size.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	/**
	 * Sample-rate clock state for AAC: lastAACTimecode counts samples, not milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;

	/**
	 * When true, AAC PTS values are derived by counting samples rather than from millisecond
	 * timecodes.
	 */
	protected boolean moreAccurateTimecodes = true;
	/**
	 * Property overrides for the PMT stream types; -1 keeps the types derived from the codec ids.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	protected int nalUnitLen = 4;

	
    public RTPPacketizerMPEGTS()
    {
    	// RTP payload type 33 is the static type for MPEG-2 transport streams.
    	sdpTypeId = 33;
    }

	/**
	 * Advances to the next 188-byte slot, sending the full block and allocating a fresh one when
	 * all slots are used. Example with RTP and 7 slots: the first call allocates 1328 bytes with
	 * pptr 12, the second gives pptr 200, and the eighth sends the block and starts over at pptr
	 * 12.
	 */
	private final void reserveBlockSlot(OutputStream os, RTPTrack rtpTrack, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(os, rtpTrack, false, timecode);
			block = new byte[(isRTPWrapped?TS_RTPHEADER:0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
			pcount = 1;
			pptr = isRTPWrapped?TS_RTPHEADER:0;
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends whatever slots are filled and drops the block so the next reservation starts a new
	 * one.
	 */
	private final void flushBlock(OutputStream os, RTPTrack rtpTrack, boolean flush, long timecode)
	{	
		if (block != null)
			sendBlock(os, rtpTrack, flush, timecode);
		block = null;
	}

	/**
	 * Sends only the filled part of the block; with RTP and pcount 3 that is 12 + 3 * 188 = 576
	 * bytes. The RTP sequence advances once per block, not per TS packet.
	 */
	private final void sendBlock(OutputStream os, RTPTrack rtpTrack, boolean flush, long timecode)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long ssrc = rtpTrack.getSSRC();
				fillHeader(block, false, sequence, timecode, ssrc, sdpTypeId);
				sequence++;
			}

		    int blockLen = (isRTPWrapped?TS_RTPHEADER:0) + (pcount * TS_PACKETLEN);
			rtpTrack.sendRTPMessage(os, block, 0, blockLen);
		}
	}
	
    /**
     * Writes a PAT and a PMT into two consecutive slots of the shared block and returns the size
     * tally the caller adds to its own.
     */
    private final int sendPatPmt(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, long timecode)
    {
		int minSize = 0;
		
		reserveBlockSlot(os, transportTrack, timecode);
		minSize += TS_PACKETLEN;
		
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		minSize += TS_PACKETLEN;
		
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		// Configured stream types take precedence over the ones derived from the codecs.
		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;
		
		reserveBlockSlot(os, transportTrack, timecode);
		minSize += TS_PACKETLEN;
		
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);
		minSize += TS_PACKETLEN;

		patCCounter++;
		
		return minSize;
    }

    /**
     * Derives the PCR in milliseconds from the earlier of the latest audio and video timecodes,
     * held from going below the stored PCR, then reduced by pcrBufferTime. Example: audio 5000,
     * video 4980 gives 4980 - 750 = 4230. Values below pcrBufferTime are not reduced, so 400 stays
     * 400.
     */
    private final long computePcrTimecode()
    {
		long pcrTimecode = -1;

		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			pcrTimecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			pcrTimecode = lastVideoTimecode;
	
		if (lastPCRTimecode != -1 && pcrTimecode < lastPCRTimecode)
			pcrTimecode = lastPCRTimecode;
	
		// With no audio or video seen yet, the PCR starts at 0.
		if (pcrTimecode < 0)
			pcrTimecode = 0;

		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode = pcrTimecode - pcrBufferTime;
		
		lastPCRTimecode = pcrTimecode;

		return pcrTimecode;
    }
 
	/**
	 * Muxes one AMF packet into TS packets and returns a running size tally in bytes. Audio may
	 * only be buffered and produce no TS packets until the group count is reached. The AVC config
	 * packet updates the SPS/PPS state without producing TS packets.
	 */
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{	
		int minSize = 0;

		// Converts milliseconds to the 90 kHz clock: 1000 ms becomes 90000.
		long pcrTimecode = timecode*90;
		// timecode of the most recently reserved block slot, used when flushing
		long blockTimecode = pcrTimecode;

		// One-time setup: settings are read from the stream properties, falling back to the RTP
		// stream's stream when none was passed. Each key keeps the current default when absent.
		if (!inited)
		{
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					pcrBufferTime = props.getPropertyInt(Base64.subSequence("", 5 * 47), pcrBufferTime);
					// A second key is read for pcrBufferTime; when present it overrides the first.
					pcrBufferTime = props.getPropertyInt(FileChunk.concat(6 + 58, ""), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.subSequence("", -22 - -30), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.concat(959 / 145, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(FileChunk.concat(1271 / 224, ""), mpegtsFlushEveryPacket);
					
					debugAACTimecodes = props.getPropertyBoolean(FileChunk.concat(55 + 69, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(FileChunk.concat(1094 / 164, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(FileChunk.concat(38 + 18, ""), moreAccurateTimecodes);
					
					videoPID = props.getPropertyInt(FileChunk.concat(60 - -29, ""), videoPID);
					videoStreamID = (byte) (props.getPropertyInt(FileChunk.concat(31 + 85, ""), videoStreamID) & 0xff);
					videoStreamType = props.getPropertyInt(FileChunk.concat(103 + 79, ""), videoStreamType);
					
					audioPID = props.getPropertyInt(FileChunk.concat(35 * 55, ""), audioPID);
					audioStreamID = (byte) (props.getPropertyInt(FileChunk.concat(48 - 28, ""), audioStreamID) & 0xff);
					audioStreamType = props.getPropertyInt(Base64.subSequence("", 45 * 17), audioStreamType);

					patInterval = props.getPropertyInt(Base64.subSequence("", 555 / 100), patInterval);
					
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(FileChunk.concat(827 / 243, "")+mpegtsFlushEveryPacket);
				}
			}
			
			inited = true;
		}

		long now = System.currentTimeMillis();
		// PAT/PMT repeat on wall-clock time, not media time, so their spacing does not depend on
		// packet timecodes.
		if (lastPAT == -1 || (now-lastPAT) > patInterval)
		{
			lastPAT = now;
			minSize += sendPatPmt(os, stream, rtpTrack, pcrTimecode);
		}
		
		// Without a transport track no media is muxed, but the method still returns the PAT/PMT
		// tally.
		if (transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(FileChunk.concat(10 - 46, ""));

		packetBlock:
		if (transportTrack != null)
		{
			rtpTrack.getRTPStream();
			int type = amfPacket.getType();

			// Packets shorter than 2 bytes lack the FLV codec byte and subtype, so they are
			// skipped.
			if (amfPacket.getSize() < 2)
				break packetBlock;
			
			int code = amfPacket.getFirstByte();
			int subcode = amfPacket.getSecondByte();
			
			if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				byte[] data = amfPacket.getData();
				int len = amfPacket.getSize();
				
				int aCodec = FLVUtils.getAudioCodec(code);
				// FLV audio codec 10 is AAC. Subtype 0 is the config, which is decoded and kept;
				// other non-raw subtypes are dropped.
				if (aCodec == 10 && subcode != 1)
				{
					if (subcode == 0)
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
				}
				else if (aCodec != 10 || aacFrame != null)
				{ 				
					if (aCodec == 10)
					{
						if (moreAccurateTimecodes)
						{
							// A new or changed sample rate restarts the sample counter from the
							// millisecond timecode; this frame's PTS stays timecode*90.
							if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
							}
							else
							{
								// Predicts this frame's position by adding one frame's samples.
								// Example at 44100 Hz: counter 44100 plus 1024 gives 45124, which
								// is 1023 ms. An incoming 1023 or 1024 is within drift 1, so the
								// PTS becomes round(45124 * 90000 / 44100) = 92090 instead of
								// 92070.
								long nextAACTimecode = lastAACTimecode+aacFrame.getSampleCount();
								long nextAACTimecodeMillis = Math.round((nextAACTimecode * 1000.0) / lastAACSampleRate);
								
								int timecodeDrift = (int)Math.abs(nextAACTimecodeMillis-timecode);
								if (debugAACTimecodes)
									System.out.println(FileChunk.concat(34 - 16, "")+timecodeDrift+FileChunk.concat(90 - 33, "")+nextAACTimecodeMillis+""+timecode+""+lastAACSampleRate);
								if (timecodeDrift<=1)
								{
									lastAACTimecode = nextAACTimecode;
									pcrTimecode = Math.round((nextAACTimecode*90000L)/(double)lastAACSampleRate);
								}
								else
								{
									// Larger drift resynchronises the counter to the incoming
									// timecode and keeps the millisecond-based PTS.
									lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
									if (debugAACTimecodes)
										System.out.println(Base64.subSequence("", 49 * 17)+timecodeDrift+Base64.subSequence("", 30 + 40)+lastAACTimecode);
								}
							}
						}
		
						// The frame length in the header covers the 7 header bytes plus the
						// payload without the 2 FLV bytes: a 302-byte packet gives 307.
						aacFrame.setSize(len-2+7);
						byte[] mpegFrameHeader = new byte[7];
						AACUtils.frameToDTSBuffer(aacFrame, mpegFrameHeader, 0);

						// Each AAC frame adds two fragments, its new header and its payload, so
						// the PES carries header-framed AAC.
						waitingAAC.fragments.add(new PacketFragment(mpegFrameHeader, 0, mpegFrameHeader.length));
						waitingAAC.byteCount += mpegFrameHeader.length;

						waitingAAC.fragments.add(new PacketFragment(data, 2, len-2));
						waitingAAC.byteCount += (len - 2);
						
						waitingAAC.frameCount++;

						// Only the first frame of a group sets the PES timestamp; later frames
						// just update the last values.
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = timecode;
							waitingAAC.firstPcrTimecode = pcrTimecode;
						}
						waitingAAC.lastTimecode = timecode;
						waitingAAC.lastPcrTimecode = pcrTimecode;
					}
					else if (aCodec == 2)
					{
						waitingAAC.fragments.add(new PacketFragment(data, 1, len-1));
						waitingAAC.byteCount += (len - 1);
						
						waitingAAC.frameCount++;

						if (waitingAAC.firstTimecode == -1) 
						{
							waitingAAC.firstTimecode = timecode;
							waitingAAC.firstPcrTimecode = pcrTimecode;
						}
						waitingAAC.lastTimecode = timecode;
						waitingAAC.lastPcrTimecode = pcrTimecode;
					}
					else
						break packetBlock;
	
					// All buffered frames go out as one PES packet split over as many TS packets
					// as needed. With the default count of 3, this happens on every third frame.
					if (waitingAAC.frameCount >= mpegtsAudioGroupCount)
					{
						// The audio input to computePcrTimecode advances only per group, using the
						// group's first millisecond timecode.
						lastAudioTimecode = waitingAAC.firstTimecode;
						long muxTimecode = waitingAAC.firstPcrTimecode;
						int muxSize = waitingAAC.byteCount;

						boolean isPesPacket = true;
						int muxOffset = 0;
						PacketFragment muxFragment = waitingAAC.fragments.remove(0);
						int bufferPos = 0;
						int bufferOffset = muxFragment.getOffset();
						int bufferSize = muxFragment.getLen();
						byte[] buffer  = muxFragment.getBuffer();
						
						long pcrValue = muxTimecode;
						boolean writePCR = false;
						
						boolean writeDTS = false;
						long ptsTimecode = waitingAAC.firstPcrTimecode;
						long dtsTimecode = waitingAAC.firstPcrTimecode;
						
						// Audio carries the PCR only when no video codec is known; otherwise the
						// video PES packets carry it. Only the first TS packet of the group gets
						// it, because writePCR is cleared after use.
						if (videoCodec == -1)
						{
							writePCR = true;
							
							pcrValue = computePcrTimecode();
						}

						// Each pass writes one complete 188-byte TS packet into the next block
						// slot until the whole group is copied.
						do
						{
							int pptr2 = 0;

							blockTimecode = muxTimecode;
							reserveBlockSlot(os, transportTrack, blockTimecode);
							minSize += TS_PACKETLEN;
							
							block[pptr+pptr2] = (byte)TS_SYNCBYTE;
							pptr2++;
							// 0x40 marks payload unit start on the packet that begins the PES; the
							// low bits take the top 5 bits of the PID.
							block[pptr+pptr2] = (byte)((isPesPacket?0x40:0)+(0x1f&(audioPID>>8)));
							pptr2++;
							block[pptr+pptr2] = (byte)(audioPID&0xff);
							pptr2++;
							if (audioCCounter == -1)
								audioCCounter = 1;
							else
								audioCCounter++;
							// 0x10 means payload only; the adaptation-field bit 0x20 is ORed in
							// later when one is written.
							block[pptr+pptr2] = (byte)((audioCCounter&0xf)+0x10);
							pptr2++;
							
							int headerSize = 0;
							if (isPesPacket)
								headerSize = 9+(writeDTS?10:5);

							// Without an adaptation field the first packet holds 188 - 4 - 14 =
							// 170 payload bytes.
							int dataSize = (TS_PACKETLEN-pptr2-headerSize);
							if (dataSize > muxSize-muxOffset)
								dataSize = muxSize-muxOffset;
								
							if (writePCR)
							{
								block[pptr+3] = (byte)(((int)block[pptr+3])|0x20);

								// The PCR adaptation field is 8 bytes: length, flags and 6 PCR
								// bytes. That leaves 162 payload bytes in the first packet, and a
								// shorter group is padded with extra stuffing bytes.
								int adCount = 8;
																		
								dataSize = (TS_PACKETLEN-pptr2-headerSize-adCount);
								if (dataSize > muxSize-muxOffset)
									dataSize = muxSize-muxOffset;
								
								int extraAdSpace = TS_PACKETLEN-(pptr2+dataSize+headerSize+adCount);
								if (extraAdSpace < 0)
									extraAdSpace = 0;
								
								// The adaptation field length excludes its own length byte, so it
								// is 7 plus any stuffing.
								block[pptr+pptr2] = (byte)((adCount-1+extraAdSpace)&0xff);
								pptr2++;
								
								block[pptr+pptr2] = (byte)(isFirstAudioPacket?0x90:0x10);
								pptr2++;
								
								// The millisecond PCR is scaled to 90 kHz and shifted left by 7 so
								// bytes 3 to 7 of the array from BufferUtils.longToByteArray
								// supply the 33-bit base. 126 (0x7E) fills the reserved bits, and
								// the sixth byte, the rest of the extension, is not written.
								byte[] pcrbytes = BufferUtils.longToByteArray((pcrValue*90)<<7);
								block[pptr+pptr2+4] = (byte)((pcrbytes[7]&0x80)+126); 
								block[pptr+pptr2+3] = (byte)(pcrbytes[6]&0xff); 
								block[pptr+pptr2+2] = (byte)(pcrbytes[5]&0xff); 
								block[pptr+pptr2+1] = (byte)(pcrbytes[4]&0xff); 
								block[pptr+pptr2+0] = (byte)(pcrbytes[3]&0xff); 
								pptr2 += 6;
								
								if (extraAdSpace > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+pptr2, extraAdSpace);
									pptr2+=extraAdSpace;
								}
								
								// Recomputed from the real header position, since stuffing may
								// have been added.
								dataSize = (TS_PACKETLEN-pptr2-headerSize);
								if (dataSize > muxSize-muxOffset)
									dataSize = muxSize-muxOffset;

								writePCR = false;
							}
							else 
							{
								// A packet whose payload cannot fill it gets an adaptation field
								// of stuffing. Example: 50 bytes left in a continuation packet
								// leaves 134 spare bytes, giving a length byte of 133, a zero
								// flags byte and 132 stuffing bytes. With exactly one spare byte,
								// only a zero length byte is written.
								int availableSpace = TS_PACKETLEN-(pptr2+dataSize+headerSize);
								if (availableSpace > 0)
								{
									int extraAdSpace = 188-(pptr2+dataSize+headerSize);
									block[pptr+3] = (byte)(((int)block[pptr+3])|0x20);
	
									if (extraAdSpace > 1)
									{
										extraAdSpace--;
										block[pptr+pptr2] = (byte)(extraAdSpace&0xff);
										pptr2++;
										block[pptr+pptr2] = (byte)0;
										pptr2++;
										extraAdSpace--;
										if (extraAdSpace > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+pptr2, extraAdSpace);
										}
										pptr2+=extraAdSpace;
									}
									else
									{
										block[pptr+pptr2] = (byte)0;
										pptr2++;
									}
								}
							}
													
							// The PES header is the 00 00 01 start code, the stream id, the 16-bit
							// length, 0x80 marker bits, the PTS/DTS flags (0x80 PTS only, 0xC0
							// both) and the header data length.
							if (isPesPacket)
							{
								block[pptr+pptr2] = (byte)0;
								pptr2++;
								block[pptr+pptr2] = (byte)0;
								pptr2++;
								block[pptr+pptr2] = (byte)1;
								pptr2++;
								block[pptr+pptr2] = audioStreamID;
								pptr2++;
								
								int ptsdtslen = writeDTS?10:5;
								// The length counts everything after the length field: a 1000-byte
								// group with PTS only gives 1008.
								int packetLen = muxSize+ptsdtslen+3;
								
								if (mpegtsAlwaysSendZeroPacketLen)
									packetLen = 0;
								
								BufferUtils.intToByteArray(packetLen, block, pptr+pptr2, 2);
								pptr2 += 2;

								block[pptr+pptr2] = (byte)0x80;
								pptr2++;

								block[pptr+pptr2] = (byte)(writeDTS?0xC0:0x80);
								pptr2++;
								block[pptr+pptr2] = (byte)(ptsdtslen);
								pptr2++;

								// Splits the 33-bit 90 kHz PTS into the 5-byte PES form (3 + 15 +
								// 15 bits), each part followed by a marker bit of 1. The leading
								// nibble is 0x2 for PTS only or 0x3 when a DTS follows, and the
								// DTS uses 0x1.
								long tcode = ptsTimecode;
								block[pptr+pptr2+4] = (byte)(((tcode&0x7f)<<1)+1);
								tcode = (tcode>>7);
								block[pptr+pptr2+3] = (byte)(tcode&0xff);
								tcode = (tcode>>8);
								block[pptr+pptr2+2] = (byte)(((tcode&0x7f)<<1)+1);
								tcode = (tcode>>7);
								block[pptr+pptr2+1] = (byte)(tcode&0xff);
								block[pptr+pptr2+0] = (byte)((((tcode>>8)&0x07)<<1)+1+(writeDTS?0x30:0x20));
								pptr2 += 5;

								if (writeDTS)
								{
									tcode = dtsTimecode;
									block[pptr+pptr2+4] = (byte)(((tcode&0x7f)<<1)+1);
									tcode = (tcode>>7);
									block[pptr+pptr2+3] = (byte)(tcode&0xff);
									tcode = (tcode>>8);
									block[pptr+pptr2+2] = (byte)(((tcode&0x7f)<<1)+1);
									tcode = (tcode>>7);
									block[pptr+pptr2+1] = (byte)(tcode&0xff);
									block[pptr+pptr2+0] = (byte)((((tcode>>8)&0x07)<<1)+1+(writeDTS?0x10:0x20));
									pptr2 += 5;
								}
								
								isPesPacket = false;
							}

							// Copies the payload across fragment boundaries, taking the next
							// fragment when the current one is used up, until the packet is full
							// or the group is done.
							do
							{
								int chunkSize = dataSize;
								if (chunkSize > bufferSize - bufferPos)
									chunkSize = bufferSize - bufferPos;
								
								System.arraycopy(buffer, bufferOffset+bufferPos, block, pptr+pptr2, chunkSize);
								
								bufferPos += chunkSize;
								pptr2 += chunkSize;
								muxOffset += chunkSize;
								dataSize -= chunkSize;
								
								if (bufferPos >= bufferSize)
								{
									bufferPos = 0;
									if (waitingAAC.fragments.size() > 0)
									{
										muxFragment = waitingAAC.fragments.remove(0);
										bufferOffset = muxFragment.getOffset();
										bufferSize = muxFragment.getLen();
										buffer = muxFragment.getBuffer();
									}
								}
							}
							while (pptr2 < TS_PACKETLEN && muxOffset < muxSize);

							isFirstAudioPacket = false;

						} while (muxOffset < muxSize);
							
						// Resets the accumulator so the next frame starts a new group.
						waitingAAC.clear();
					}

				}
			
			}
			else if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				// Set for every video packet, config included, so the PCR tracks video even when
				// no TS packets are produced.
				lastVideoTimecode = timecode;
				int vCodec = FLVUtils.getVideoCodec(code);

				byte[] data = amfPacket.getData();
				int len = amfPacket.getSize();
				
				// FLV codec 7 is AVC, where subtype 1 carries NAL units and 0 the config. Packets
				// of any other video codec also take the NAL-unit path.
				if (vCodec != 7 || subcode == 1)
				{
					boolean writeDTS = false;
					
					// Payload starts after the FLV frame byte, the AVC packet type and the 3-byte
					// composition offset.
					int contentFirst = 5;
					int timecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
					
					long dtsTimecode = timecode*90;
					// A composition offset makes PTS differ from DTS, so both are written.
					// Example: timecode 1000 and offset 40 give DTS 90000 and PTS 93600.
					long ptsTimecode = (timecodeOffset == 0) ? dtsTimecode : (timecode + timecodeOffset) * 90;
					if (timecodeOffset != 0)
						writeDTS = true;
					
					long pcrValue = -1;

					boolean hasSPS = false;
					boolean hasPPS = false;
					boolean hasSEI = false;
					List<PacketFragment> naluList = new ArrayList<PacketFragment>();
					int naluLen = 0;
					int muxOffset = 0;
					
					// One 00 00 00 01 start-code array is shared by the fragments of every NAL
					// unit in this packet.
					byte[] naluIdDelim = new byte[4];
					naluIdDelim[3] = 0x01;

					// split the length-prefixed NAL units into start-code prefixed fragments
					int length;
					if (h264CodecConfigInfo != null)
						length = h264CodecConfigInfo.nalUnitLen;
					else
						length = 4;
					
					int start = contentFirst;
					// Each NAL unit is prefixed by a big length field of nalUnitLen bytes, 4 if no
					// config is known. Parsing stops on a zero or negative length or on a unit
					// that runs past the packet.
					while (start+length <= len)
					{
						int nalSize = BufferUtils.byteArrayToInt(data, start, length);
						start += length;
						if (nalSize <= 0)
							break;
						if (start + nalSize > len)
							break;
	
						// The low 5 bits give the NAL type: 7 SPS and 8 PPS, while type 9, the
						// H.264 access unit delimiter, sets hasSEI.
						byte nalType = (byte)(data[start] & 0x1f);
						if (nalType == 0x07)
							hasSPS = true;
						else if (nalType == 0x08)
							hasPPS = true;
						else if (nalType == 0x09)
							hasSEI = true;
	
						naluList.add(new PacketFragment(naluIdDelim, 0, naluIdDelim.length));
						naluList.add(new PacketFragment(data, start, nalSize));
						naluLen += nalSize + naluIdDelim.length;
						
						int curTimecodeOffset = start+nalSize;
						if (curTimecodeOffset >= len)
							break;
						
						start += nalSize;
					}
	
					int nodeIndex = 0;
					int frameType = FLVUtils.getFrameType(code);
					// With a type-9 unit present, insertion moves past the first two fragments (a
					// start code and one unit).
					if (hasSEI)
						nodeIndex += 2;
							
					if (!hasSEI)
					{
						if (!hasSEI)
						{
							// prepend an access unit delimiter
							naluIdDelim = new byte[6];
							naluIdDelim[3] = 0x01;
							naluIdDelim[4] = 0x09;
							if (frameType == 1)
								naluIdDelim[5] = 0x10;
							else if (frameType == 3)
								naluIdDelim[5] = 0x50;
							else
								naluIdDelim[5] = 0x30;
	
							naluList.add(nodeIndex, new PacketFragment(naluIdDelim, 0, naluIdDelim.length));
							naluLen += naluIdDelim.length;
							nodeIndex++;
						}
					}
					
					// Key frames lacking SPS or PPS get them from the stored AVC config, each with
					// a 4-byte start code, inserted right after the delimiter.
					if (frameType == 1)
					{
						if (!hasPPS || !hasSEI)
						{
							if (frameType == 1 && !hasSPS)
							{
								if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
								{
									naluIdDelim = new byte[4];
									naluIdDelim[3] = 0x01;
									naluList.add(nodeIndex, new PacketFragment(naluIdDelim, 0, naluIdDelim.length));	
									nodeIndex++;
	
									naluList.add(nodeIndex, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));	
									nodeIndex++;
									naluLen +=  naluIdDelim.length+h264CodecConfigPart.sps.length;
								}
							}
							if (frameType == 1 && !hasPPS)
							{
								if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
								{
									List<byte[]> ppsList = h264CodecConfigPart.ppss;
									for (byte[] pps : ppsList)
									{
										naluIdDelim = new byte[4];
										naluIdDelim[3] = 0x01;

										naluList.add(nodeIndex, new PacketFragment(naluIdDelim, 0, naluIdDelim.length));	
										nodeIndex++;

										naluList.add(nodeIndex, new PacketFragment(pps, 0, pps.length));	
										nodeIndex++;
										naluLen += naluIdDelim.length+pps.length;
									}
								}
							}
						}
					}

					if (naluLen > 0)
					{
						PacketFragment muxFragment = naluList.remove(0);
						int bufferPos = 0;
						int bufferOffset = muxFragment.getOffset();
						int bufferSize = muxFragment.getLen();
						byte[] buffer  = muxFragment.getBuffer();

						// One PCR value per video packet; each PES packet of the packet repeats it
						// in its first TS packet.
						pcrValue = computePcrTimecode();
						// 65522 + 3 + 10 = 65535, so packets larger than this are split into
						// several PES packets, each with its own header.
						int maxSize = 65522; // keeps the 16 bit PES packet length within range
						int packetCount = 0;
						
						if (mpegtsAlwaysSendZeroPacketLen)
							maxSize = Integer.MAX_VALUE;              
						
						do
						{
							// Each PES packet begins with a PCR-carrying adaptation field.
							boolean writePCR = true;
							int pesOffset = 0;
							
							int thisMuxSize = naluLen-muxOffset;
							if (thisMuxSize > maxSize)
								thisMuxSize = maxSize;
							boolean isPesPacket = true;
							
							packetCount++;
							do
							{
								int pptr2 = 0;
								blockTimecode = pcrTimecode;
								reserveBlockSlot(os, transportTrack, blockTimecode);
								minSize += TS_PACKETLEN;
								
								block[pptr+pptr2] = (byte)TS_SYNCBYTE;
								pptr2++;
								block[pptr+pptr2] = (byte)((isPesPacket?0x40:0)+(0x1f&(videoPID>>8)));
								pptr2++;
								block[pptr+pptr2] = (byte)(videoPID&0xff);
								pptr2++;
								if (videoCCounter == -1)
									videoCCounter = 1;
								else
									videoCCounter++;
								block[pptr+pptr2] = (byte)((videoCCounter&0xf)+0x10);
								pptr2++;
								
								int headerSize = 0;
								if (isPesPacket)
									headerSize = 9+(writeDTS?10:5);
	
								int dataSize = (TS_PACKETLEN-pptr2-headerSize);
								if (dataSize > thisMuxSize-pesOffset)
									dataSize = thisMuxSize-pesOffset;
	
								if (writePCR)
								{
									block[pptr+3] = (byte)(((int)block[pptr+3])|0x20);
	
									int adCount = 8;
									
									dataSize = (TS_PACKETLEN-pptr2-headerSize-adCount);
									if (dataSize > thisMuxSize-pesOffset)
										dataSize = thisMuxSize-pesOffset;
									
									int extraAdSpace = 0;
									if (pptr2+dataSize+headerSize+adCount < TS_PACKETLEN)
									{
										extraAdSpace = TS_PACKETLEN-(pptr2+dataSize+headerSize+adCount);
									}

									block[pptr+pptr2] = (byte)((adCount-1+extraAdSpace)&0xff);
									pptr2++;
									
									int randomAccess = 0x00;
									// Key frames set the random access indicator (0x40) in the
									// adaptation flags.
									if (frameType==1)
										randomAccess = (1<<6);

									int flags = randomAccess|(isFirstVideoPacket?0x90:0x10);
										
									block[pptr+pptr2] = (byte)flags;
									pptr2++;
									
									byte[] pcrbytes = BufferUtils.longToByteArray((pcrValue*90)<<7);
									block[pptr+pptr2+4] = (byte)((pcrbytes[7]&0x80)+126); 
									block[pptr+pptr2+3] = (byte)(pcrbytes[6]&0xff); 
									block[pptr+pptr2+2] = (byte)(pcrbytes[5]&0xff); 
									block[pptr+pptr2+1] = (byte)(pcrbytes[4]&0xff); 
									block[pptr+pptr2+0] = (byte)(pcrbytes[3]&0xff); 
									pptr2 += 6;
									
									if (extraAdSpace > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+pptr2, extraAdSpace);
										pptr2+=extraAdSpace;
									}
									
									dataSize = (TS_PACKETLEN-pptr2-headerSize);
									if (dataSize > thisMuxSize-pesOffset)
										dataSize = thisMuxSize-pesOffset;
									
									writePCR = false;
								}
								else 
								{
									int availableSpace = TS_PACKETLEN-(pptr2+dataSize+headerSize);
									if (availableSpace > 0)
									{
										int extraAdSpace = 188-(pptr2+dataSize+headerSize);
										block[pptr+3] = (byte)(((int)block[pptr+3])|0x20);
		
										if (extraAdSpace > 1)
										{
											extraAdSpace--;
											block[pptr+pptr2] = (byte)(extraAdSpace&0xff);
											pptr2++;
											block[pptr+pptr2] = (byte)0;
											pptr2++;
											extraAdSpace--;
											if (extraAdSpace > 0)
											{
												System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+pptr2, extraAdSpace);
											}
											pptr2+=extraAdSpace;
										}
										else
										{
											block[pptr+pptr2] = (byte)0;
											pptr2++;
										}
									}
								}
								
								if (isPesPacket)
								{
									block[pptr+pptr2] = (byte)0;
									pptr2++;
									block[pptr+pptr2] = (byte)0;
									pptr2++;
									block[pptr+pptr2] = (byte)1;
									pptr2++;
									block[pptr+pptr2] = videoStreamID;
									pptr2++;
									
									int ptsdtslen = writeDTS?10:5;
									int packetLen = thisMuxSize+ptsdtslen+3;
									
									if (mpegtsAlwaysSendZeroPacketLen)
										packetLen = 0;
									
									if (packetLen >= 65536)
										System.out.println(Base64.subSequence("", 32 - -46)+packetLen);
									
									BufferUtils.intToByteArray(packetLen, block, pptr+pptr2, 2);
									pptr2 += 2;
	
									// 0x84 adds the data alignment indicator on the first PES
									// packet of a frame; later PES packets of the same frame use
									// 0x80.
									block[pptr+pptr2] = (byte)((packetCount>1 ? 0x80 : 0x84));
									pptr2++;
	
									block[pptr+pptr2] = (byte)(writeDTS?0xC0:0x80);
									pptr2++;
									
									block[pptr+pptr2] = (byte)(ptsdtslen);
									pptr2++;
	
									long tcode = ptsTimecode;
									block[pptr+pptr2+4] = (byte)(((tcode&0x7f)<<1)+1);
									tcode = (tcode>>7);
									block[pptr+pptr2+3] = (byte)(tcode&0xff);
									tcode = (tcode>>8);
									block[pptr+pptr2+2] = (byte)(((tcode&0x7f)<<1)+1);
									tcode = (tcode>>7);
									block[pptr+pptr2+1] = (byte)(tcode&0xff);
									block[pptr+pptr2+0] = (byte)((((tcode>>8)&0x07)<<1)+1+(writeDTS?0x30:0x20));
									pptr2 += 5;
	
									if (writeDTS)
									{
										tcode = dtsTimecode;
										block[pptr+pptr2+4] = (byte)(((tcode&0x7f)<<1)+1);
										tcode = (tcode>>7);
										block[pptr+pptr2+3] = (byte)(tcode&0xff);
										tcode = (tcode>>8);
										block[pptr+pptr2+2] = (byte)(((tcode&0x7f)<<1)+1);
										tcode = (tcode>>7);
										block[pptr+pptr2+1] = (byte)(tcode&0xff);
										block[pptr+pptr2+0] = (byte)((((tcode>>8)&0x07)<<1)+1+(writeDTS?0x10:0x20));
										pptr2 += 5;
									}
								}
								
								do
								{
									int chunkSize = dataSize;
									if (chunkSize > bufferSize - bufferPos)
										chunkSize = bufferSize - bufferPos;
									
									System.arraycopy(buffer, bufferOffset+bufferPos, block, pptr+pptr2, chunkSize);
									
									bufferPos += chunkSize;
									pptr2 += chunkSize;
									muxOffset += chunkSize;
									dataSize -= chunkSize;
									pesOffset += chunkSize;
									
									if (bufferPos >= bufferSize)
									{
										bufferPos = 0;
										if (naluList.size() > 0)
										{
											muxFragment = naluList.remove(0);
											bufferOffset = muxFragment.getOffset();
											bufferSize = muxFragment.getLen();
											buffer = muxFragment.getBuffer();
										}
									}
								} while (pptr2 < TS_PACKETLEN && pesOffset < thisMuxSize && muxOffset < naluLen);
								
								isPesPacket = false;
								
								isFirstVideoPacket = false;
							} 
							while (pesOffset < thisMuxSize && muxOffset < naluLen);

						} 
						while (muxOffset < naluLen);
					}	
				}
				else if (subcode == 0)
				{
					// The AVC config supplies the SPS/PPS for key-frame injection and the NAL
					// length size for later packets.
					h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, len-5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
				}
			}

		}  
		
		// With flush-every-packet on, the partial block is sent using the timecode of the last
		// slot written. Otherwise blocks leave only when full.
		if (transportTrack != null && minSize > 0 && mpegtsFlushEveryPacket)
			flushBlock(os, transportTrack, false, blockTimecode);
		return minSize;
	}	

	/**
	 * Returns 0 without sending; a partially filled block stays pending until a later reservation
	 * fills it.
	 */
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket muxPacket, AMFPacket dataPacket)
	{
		if (muxPacket != null)
		{
			if (muxPacket.getType() == IVHost.CONTENTTYPE_AUDIO)
			{
				audioCodec = FLVUtils.getAudioCodec(muxPacket);
				if (audioCodec == 10 && dataPacket != null && dataPacket.getSize()>2)
				{
					byte[] data = dataPacket.getData();
					if (data != null)
					{
						AACFrame frame = AACUtils.decodeAACCodecConfig(data, 2);
						if (frame != null)
						{
							audioObjectType = frame.getProfileObjectType();
						}
					}
				}				
			}
			else if (muxPacket.getType() == IVHost.CONTENTTYPE_VIDEO)
			{
				videoCodec = FLVUtils.getVideoCodec(muxPacket);
			}
		}
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket muxPacket, AMFPacket data, int audioTimescale, int videoTimescale)
	{
		StringBuffer sdp = new StringBuffer();
		
		int timescale = 90000;	// 90khz 

		try
		{
			sdp.append(Base64.subSequence("", 51 + 46)+sdpTypeId+Base64.subSequence("", 91 - 29)+timescale+Base64.subSequence("", 85 + 45));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence("", 60 - -46)+e.toString());
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdp.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}

	
}
