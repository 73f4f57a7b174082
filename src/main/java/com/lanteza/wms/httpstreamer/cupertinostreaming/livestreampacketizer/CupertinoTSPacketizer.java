/*
 * Turns FLV-style AMF audio, video and ID3 data packets into 188-byte MPEG-2 transport stream
 * packets, and also into raw AAC (ADTS) or MP3 byte runs. Codec configuration arrives first,
 * through the two ingest methods or through AAC config packets seen in the audio lists: the AAC
 * config sets aacFrame, and the H.264 sequence header sets configParts and configInfo. Later calls
 * rely on that state to build ADTS headers, size NAL length prefixes and re-insert SPS/PPS before
 * key frames. getTSHeader emits the PAT/PMT pair that names the PIDs used by the writers. Each
 * writer counts its packets first, allocates an exact buffer and fills it packet by packet.
 * Continuity counters live in fields, so they carry over between calls until resetCounters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-stream continuity state and codec configuration, so one instance should serve one
 * stream, and calls for it should come in stream order.
 */
public class CupertinoTSPacketizer
{
	/**
	 * Every output packet is exactly this long: a 4-byte header plus 184 bytes of adaptation field
	 * and payload.
	 */
	public static final int TS_PACKETLEN     		= 188;
	/**
	 * A full chunk fills its packets exactly: 157 + 177 * 184 = 32725, so one chunk always takes
	 * TS_MAXLEN_PACKETS (178) packets, and its PES length field (32725 + 13) fits in 16 bits.
	 */
	public static final int TS_MAXLEN     			= 32725;
	public static final int TS_MAXLEN_PACKETS		= 178;
	/**
	 * 157 = 184 - 8 (adaptation field carrying the PCR) - 19 (PES header with both PTS and DTS),
	 * which is the layout of the first packet of every video chunk.
	 */
	public static final int TS_VIDEO_LEN_1ST 		= 157;
	public static final int TS_VIDEO_LEN     		= 184;
	/**
	 * 170 = 184 - 14, because an audio PES header carries only a PTS (9 + 5 bytes) and audio
	 * packets never carry a PCR here.
	 */
	public static final int TS_AUDIO_LEN_1ST 		= 170;
	public static final int TS_AUDIO_LEN     		= 184;
	/**
	 * Same layout as audio: the data PES header carries a PTS only, so 184 - 14 = 170.
	 */
	public static final int TS_DATA_LEN_1ST 		= 170;
	public static final int TS_DATA_LEN     		= 184;

    /**
     * These PIDs go into both the packet headers and the PMT, so a change here changes both.
     */
    private int videoPid = 0x100;
    private int audioPid = 0x101;
    private int dataPid = 0x102;
    /**
     * PES stream ids written after the 00 00 01 start code; data PES use 0xBD instead.
     */
    private byte videoStreamId = (byte) 0xE0;
    private byte audioStreamId = (byte) 0xC0;
    
    /**
     * -1 means no packet has been written yet: the first packet then gets 1, and each later packet
     * adds one. Only the low 4 bits reach the header, so 17 is written as 1.
     */
    private long videoContinuity = -1L;
    private long audioContinuity = -1L;
    private long dataContinuity = -1L;
    /**
     * Continuity value for the PAT and PMT packets. getTSHeader raises it by one after each pair,
     * so successive headers count 0, 1, 2 and so on.
     */
    private long psiCounter = 0L;
    
    /**
     * Filled by videoCodecConfigIngest from an AVC sequence header. The SPS and PPS are
     * re-inserted from here into key frames that lack them, and configInfo supplies the NAL
     * length-prefix size.
     */
    private H264CodecConfigParts configParts = null;
    private H264CodecConfigInfo configInfo = null;
    /**
     * When set, every SPS written out is a rewritten copy from baselineBlock.
     */
    private boolean forceH264BaselineProfile = false;
    /**
     * Below zero means no override; otherwise this profile is stamped into aacFrame before each
     * ADTS header is built.
     */
    private int forceAACProfile = -1;
    /**
     * Last decoded AAC config. AAC raw frames that arrive while it is null are dropped by both AAC
     * writers.
     */
    private AACFrame aacFrame = null;
    /**
     * Decides only whether getTSHeader lists the data PID in the PMT; dataPacketsToTS writes data
     * packets either way.
     */
    private boolean enableDataEvents = true;
    
    public CupertinoTSPacketizer()
    {
    }

    /**
     * After this, the next packets of each stream start again at continuity 1, and the next
     * PAT/PMT pair at 0.
     */
    public void resetCounters()
    {
        videoContinuity = -1L;
        audioContinuity = -1L;
        dataContinuity = -1L;
        psiCounter = 0;
    }
	
	/**
	 * Returns an SPS with byte 1 (profile_idc) set to 0x42, which is 66 (Baseline), and byte 3
	 * (level_idc) capped at 30 (level 3.0). For example, level 40 becomes 30.
	 */
	private final LiveStreamingCupertinoBlock baselineBlock(byte[] bytes,int offset,int bytesLen)
	{
		// Works on a copy, so the caller's packet buffer or the stored configParts SPS is never
		// altered.
		byte[] b = new byte[bytesLen];
		System.arraycopy(bytes, offset, b, 0, bytesLen);

		// baseline profile
		if (b.length > 1)
			b[1] = 0x42;
		
		// level 3
		if (b.length > 3 && b[3] > 30)
			b[3] = 30;

		// The length is unchanged, so callers can keep counting the original SPS length in
		// originalLen.
		return new LiveStreamingCupertinoBlock(b,0,bytesLen);
	}

	// count the number of TS packets required for an audio block
	private final int audioPacketCount(int totalLen)
	{
		// Example: 500 bytes take 1 packet for the first 170 bytes, then ceil(330 / 184) = 2 more
		// (184 + 146), which makes 3. Zero or negative input gives 0.
		int packetCount = 0;
		
		int remainderLen = totalLen;
		if (remainderLen > 0)
		{
			packetCount++;		// first packet with header
			remainderLen -= TS_AUDIO_LEN_1ST;
			if (remainderLen > 0)
			{
				// Integer ceiling division: one extra packet for any partial remainder.
				int numPackets = (remainderLen / TS_AUDIO_LEN) + ((remainderLen % TS_AUDIO_LEN) > 0 ? 1 : 0);
				packetCount += numPackets;
			}
		}
		return packetCount;
	}

	// count the number of TS packets required for a video block
	private final int videoPacketCount(int totalLen)
	{
		// each full chunk of TS_MAXLEN bytes takes TS_MAXLEN_PACKETS packets
		int packetCount = (totalLen / TS_MAXLEN) * TS_MAXLEN_PACKETS;
		
		// Only the bytes after the last full TS_MAXLEN chunk need the first-packet-plus-rest
		// count. Example: 40000 bytes give 178 for the full chunk, and the 7275 left take 1 +
		// ceil(7118 / 184) = 1 + 39, so 218 in all.
		int remainderLen = totalLen % TS_MAXLEN;
		if (remainderLen > 0)
		{
			packetCount++;		// first packet with header
			remainderLen -= TS_VIDEO_LEN_1ST;
			if (remainderLen > 0)
			{
				int numPackets = (remainderLen / TS_VIDEO_LEN) + ((remainderLen % TS_VIDEO_LEN) > 0 ? 1 : 0);
				packetCount += numPackets;
			}
		}
		return packetCount;
	}

	// count the number of TS packets required for a data block
	private final int dataPacketCount(int totalLen)
	{
		// Mirrors audioPacketCount with the data sizes: there is no TS_MAXLEN chunking in this
		// count.
		int packetCount = 0;
		
		int remainderLen = totalLen;
		if (remainderLen > 0)
		{
			packetCount++;		// first packet with header
			remainderLen -= TS_DATA_LEN_1ST;
			if (remainderLen > 0)
			{
				int numPackets = (remainderLen / TS_DATA_LEN) + ((remainderLen % TS_DATA_LEN) > 0 ? 1 : 0);
				packetCount += numPackets;
			}
		}
		return packetCount;
	}

    /**
     * Returns a fresh copy of a fixed hex template with the timecode written into its last 8
     * bytes. The timecode is masked to 33 bits (0x1ffffffff), so 2^33 + 5 is written as 5.
     */
    public byte[] getAudioID3TagHeader(long timecode)
    {
    	byte[] b = BufferUtils.decodeHexString(Base64.subSequence("", 1336 / 238));
    	
    	// timecode goes into the last 8 bytes of the tag
    	BufferUtils.longToByteArray(timecode & 0x1ffffffffl, b, b.length - 8, 8);
    	return b;
    }

    /**
     * Builds one PAT packet followed by one PMT packet. The PMT gives the stream types mapped from
     * the codec ids, the video and audio PIDs, and the data PID when data events are enabled.
     */
    public byte[] getTSHeader(int videoCodec, int audioCodec)
    {
        byte[] bytes = null;

        try
        {
            // PAT in the first 188 bytes, PMT in the next 188.
            int PACKETS = 2;

            int offset = 0;
            bytes = new byte[TS_PACKETLEN * PACKETS];
            TransportStreamUtils.fillPAT(bytes, offset, psiCounter);

            int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
            int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
            offset += TS_PACKETLEN;
            // Passing -1 for the data PID is how the PMT is told that no data stream exists.
            TransportStreamUtils.fillPMT(bytes,offset, psiCounter, this.videoPid, this.audioPid, this.enableDataEvents?this.dataPid:-1, videoStreamType, audioStreamType);

            // Increments only after both tables were written, so a failing fill leaves the counter
            // unchanged.
            psiCounter++;
        }
        catch (Exception e)
        {
            // Failures are logged, and the buffer allocated before the failure is still returned.
            WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.subSequence("", -29 - 27) + e.toString());
        }

        return bytes;
    }
    
    /**
     * Serializes the ID3 frames alone; returns null for null or empty frames, or when
     * serialization throws.
     */
    public byte[] dataPacketsToMP3(ID3Frames id3Frames)
    {
        byte[] b = null;

        try
        {
    		if (id3Frames != null && id3Frames.getSize() > 0)
    		{
    			b = id3Frames.serialize(true, false, 0);
    		}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.subSequence("", 55 - 20) + e.toString());
        }
        return b;
    }

    /**
     * Concatenates every packet's payload after its first byte, the FLV audio tag header. Example:
     * packets of sizes 418 and 419 give 417 + 418 = 835 bytes.
     */
    public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> packets)
    {
        byte[] b = null;

        try
        {
	    	int totalSize = 0;
	    	for (CupertinoPacketHolder packet : packets)
	    	{
	    		// The first pass sizes the output so the second pass can copy into one exact
	    		// array.
	    		totalSize += packet.getPacket().getSize() - 1;
	    	}
	    	if (totalSize > 0)
	    	{
	    		b = new byte[totalSize];
	    		
	    		int pos = 0;
		    	for (CupertinoPacketHolder packetHolder : packets)
		    	{
		    		AMFPacket audioPacket = packetHolder.getPacket();

		    		int bufferSize = audioPacket.getSize();

					byte[] bSrc = audioPacket.getData();

					// Reading from index 1 skips the one-byte audio tag header, matching the size
					// counted above.
					System.arraycopy(bSrc, 1, b, pos, bufferSize-1);
					pos +=(bufferSize - 1);
		    	}
	    	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(FileChunk.concat(51 * 21, "") + e.toString());
        }
        return b;
    }

    /**
     * Produces the same bytes as dataPacketsToMP3.
     */
    public byte[] dataPacketsToAAC(ID3Frames id3Frames)
    {
        byte[] b = null;

        try
        {
    		if (id3Frames != null && id3Frames.getSize() > 0)
    		{
    			b = id3Frames.serialize(true, false, 0);
    		}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.subSequence("", 8 - -19) + e.toString());
        }
        return b;
    }

    /**
     * Builds a raw ADTS stream: each AAC raw frame gets a 7-byte ADTS header built from aacFrame,
     * followed by the frame body. Config packets met in the list update aacFrame along the way,
     * and packets of other codecs are ignored.
     */
    public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> packets)
    {
        byte[] b = null;

        try
        {
        	WaitingAudio wa = new WaitingAudio();

	    	for (CupertinoPacketHolder packetHolder : packets)
	    	{
	    		AMFPacket audioPacket = packetHolder.getPacket();
	    		long timecode90 = packetHolder.getTimecode90();
	
	    		int firstByte = audioPacket.getFirstByte();
	    		int secondByte = audioPacket.getSecondByte();
	    		byte[] data = audioPacket.getData();
	    		int dataLen = audioPacket.getSize();
	
	    		int audioCodec = FLVUtils.getAudioCodec(firstByte);
	    		// 10 is the FLV sound format for AAC; byte 2 of the packet is then the AAC packet
	    		// type, 0 for config and 1 for raw data.
	    		if (audioCodec == 10)		// AAC
	    		{
	    			if (secondByte != 1)		// not AAC data
	    			{
	    				if (secondByte == 0)		// AAC codec config
	    					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
	    			}
	    			else if (aacFrame != null)
	    			{
	    				// The ADTS frame length covers the header too. Example: a 300-byte packet
	    				// holds 298 bytes of AAC after the 2 tag bytes, so the size is 305.
	    				aacFrame.setSize(dataLen - 2 + 7);
	    				
	    				//Get the adts header
	    		        byte[] adtsHeader = new byte[7];
	    		        
						// This overwrites the profile in the shared aacFrame, so it persists for
						// every later frame.
						if(forceAACProfile>=0)
							aacFrame.setProfileObjectType(forceAACProfile);
						
	    		        AACUtils.frameToDTSBuffer(aacFrame, adtsHeader, 0);
	
	    		        // A new header array per frame is needed because fragments are only
	    		        // referenced here and copied after the loop ends.
	    		        wa.fragments.add(new PacketFragment(adtsHeader,0,adtsHeader.length));
	    		        wa.totalSize += adtsHeader.length ;
	    		        
	    		        // The body starts after the two tag bytes: sound format and AAC packet
	    		        // type.
	    		        wa.fragments.add(new PacketFragment(data,2,dataLen-2));
	    		        wa.totalSize += dataLen-2;
	    		        
	    				wa.codec = audioCodec;
	    				wa.packetCount++;
	    				if (wa.firstTimecode90 == -1)
	    					wa.firstTimecode90 = timecode90;
	    				wa.lastTimecode90 = timecode90;
	
	    			}
	    		}
	    	}

	    	// When no frame was collected, for example because no config had arrived yet, the
	    	// result stays null.
	    	if (wa.totalSize > 0)
	    	{
	    		b = new byte[wa.totalSize];
	    		
	    		int pos = 0;
		    	for (PacketFragment frag:wa.fragments)
				{
					System.arraycopy(frag.getBuffer(), frag.getOffset(), b, pos, frag.getLen());
					pos +=frag.getLen();
				}
	    	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.subSequence("", 23 * 41) + e.toString());
        }
        return b;
    }
    
    /**
     * Writes the serialized ID3 frames as PES packets on the data PID, with stream id 0xBD and a
     * PTS of firstTimecode90. Payloads longer than TS_MAXLEN are split into several PES packets,
     * each carrying the same PTS.
     */
    public byte[] dataPacketsToTS(ID3Frames id3Frames,long firstTimecode90)
    {
        byte[] bytes = null;

        try
        {
    		if (id3Frames != null && id3Frames.getSize() > 0)
    		{
    			byte[] id3Buffer = id3Frames.serialize(true, false, 0);
    			if (id3Buffer != null)
    			{
	    			int sourcePos = 0;
	        		int originalLen = id3Buffer.length;
	
	        		// The buffer is sized exactly, and every packet below is filled to 188 bytes,
	        		// so destPos ends at the array length.
	        		bytes = new byte[dataPacketCount(originalLen)*TS_PACKETLEN];
	
	    			boolean hasDTS = false;
	    	    	// 0xBD is private_stream_1 in the MPEG-2 PES stream id table.
	    	    	int streamId = 0xBD;
	    	    	int packetNum = 0;
	    	    	int destPos = 0;
	    			
	    			do
	    			{
	    				boolean isStartFrame = true;
	    				int payloadLen = 0;
	    				// Each pass of this outer loop opens one PES packet holding at most
	    				// TS_MAXLEN bytes.
	    				int chunkLen = originalLen - sourcePos;
	    				if (chunkLen > TS_MAXLEN)
	    					chunkLen = TS_MAXLEN;
	    				packetNum++;
	
	    				do
	    				{
	        				int destLength1 = 0;
	
	        				bytes[destPos + destLength1++] = 0x47;
	        				// 0x40 is the payload-unit-start bit, set only on the packet that
	        				// opens a PES; the low 5 bits carry the PID's high bits. For PID 0x102
	        				// this byte is 0x41 on a start packet and 0x01 otherwise.
	        				bytes[destPos + destLength1++] = (byte) ((isStartFrame ? 0x40 : 0) + (0x1F & dataPid >> 8));
	        				bytes[destPos + destLength1++] = (byte) (dataPid & 0xff);
	        			
	        				if (dataContinuity == -1)
	        					dataContinuity = 1;
	        				else
	        					dataContinuity++;
	
	        				// 0x10 flags payload-only; the adaptation bit 0x20 is ORed in later
	        				// when stuffing is needed.
	        				bytes[destPos + destLength1++] = (byte) (0x10 + (dataContinuity & 0x0F));
	
	        				int pesHeaderLen = 0;
	        				// The start packet reserves 14 bytes: 9 fixed PES bytes plus 5 for the
	        				// PTS.
	        				if (isStartFrame)
	        					pesHeaderLen = 9 + (hasDTS ? 10 : 5);
	
	        				// The payload for this packet is capped by what is left of the chunk,
	        				// so the last packet may come up short and need stuffing.
	        				int remainingPacketLen = TS_PACKETLEN - destLength1 - pesHeaderLen;
	        				if (remainingPacketLen > chunkLen - payloadLen)
	        					remainingPacketLen = chunkLen - payloadLen;
	
	        				// Short packets are padded with an adaptation field. Example: with 100
	        				// bytes left and no PES header, the gap is 188 - 104 = 84, written as
	        				// a length byte of 83, a flags byte of 0 and 82 fill bytes.
	        				if (destLength1 + remainingPacketLen + pesHeaderLen < TS_PACKETLEN)
	        				{
	        					// set adaptation flag
	        					int adaptLen2 = TS_PACKETLEN - (destLength1 + remainingPacketLen + pesHeaderLen);
	        					bytes[destPos + 3] |= 0x20;
	        					if (adaptLen2 > 1)
	        					{
	        						adaptLen2--;
	        						bytes[destPos + destLength1++] = (byte) (adaptLen2 & 0xff);
	        						bytes[destPos + destLength1++] = 0;
	        						adaptLen2--;
	        						if (adaptLen2 > 0)
	        							System.arraycopy(RTPMPEGTSFill.FILL, 0, bytes, destPos + destLength1, adaptLen2);
	        						destLength1 += adaptLen2;
	        					}
	        					else
	        					{
	        						// A gap of exactly one byte is filled by a zero-length
	        						// adaptation field, which is just its length byte.
	        						bytes[destPos + destLength1++] = 0;
	        					}
	        				}
	
	        				if (isStartFrame)
	        				{
	        					// write PES start header 00 00 01
	        					bytes[destPos + destLength1++] = 0x00;
	        					bytes[destPos + destLength1++] = 0x00;
	        					bytes[destPos + destLength1++] = 0x01;
	        					// write stream id
	        					bytes[destPos + destLength1++] = (byte) streamId;
	        					int ptsDtsLen = hasDTS ? 10 : 5;
	        					// PES packet bytes remaining
	        					int bytesRemaining = chunkLen + ptsDtsLen + 3;
	        					if (bytesRemaining >= 65536)
	        						System.out.println(FileChunk.concat(778 / 243, "") + bytesRemaining);
	        					// The PES length counts the 3 bytes of flags and header length,
	        					// the PTS/DTS bytes, and the payload; for example 1000 + 5 + 3 =
	        					// 1008.
	        					BufferUtils.intToByteArray(bytesRemaining, bytes, destPos + destLength1, 2);
	        					destLength1 += 2;
	        					// flags
	        					bytes[destPos + destLength1++] = (byte) (packetNum > 1 ? 0x80 : 0x84); // 84:data alignment
	        					// PTS and DTS flags
	        					bytes[destPos + destLength1++] = (byte) (hasDTS ? 0xC0 : 0x80);
	        					// header data length
	        					bytes[destPos + destLength1++] = (byte) ptsDtsLen;
	
	        					// PTS
	        					long pts = firstTimecode90;
	        					// A 33-bit PTS is packed into 5 bytes with marker bits. Example:
	        					// 90000 (one second) gives 0x21, 0xBF, 0x05, 0x00 for bytes 4 down
	        					// to 1; byte 0 holds bits 32 to 30, a marker bit, and the '0010'
	        					// (PTS only) or '0011' (PTS and DTS) prefix.
	        					bytes[destPos + destLength1 + 4] = (byte) (((pts & 0x7F) << 1) + 1);
	        					pts = pts >> 7;
	        					bytes[destPos + destLength1 + 3] = (byte) (pts & 0xFF);
	        					pts = pts >> 8;
	        					bytes[destPos + destLength1 + 2] = (byte) (((pts & 0x7F) << 1) + 1);
	        					pts = pts >> 7;
	        					bytes[destPos + destLength1 + 1] = (byte) (pts & 0xFF);
	        					bytes[destPos + destLength1 + 0] = (byte) ((((pts >> 8) & 0x7) << 1) + 1 + (hasDTS ? 0x30 : 0x20));
	        					destLength1 += 5;
	        				}
	
	                        // Copies as much of the ID3 buffer as the packet's remaining room
	                        // allows. Since room was capped at the chunk size, one pass normally
	                        // fills the packet exactly.
	                        do
	                        {
	                        	int copyLen = remainingPacketLen;
	                            if (copyLen > originalLen - sourcePos)
	                            	copyLen = originalLen - sourcePos;
	
	                            System.arraycopy(id3Buffer, sourcePos, bytes, destPos + destLength1, copyLen);
	
	                            destLength1 += copyLen;
	                            sourcePos += copyLen;
	                            remainingPacketLen -= copyLen;
	                            payloadLen += copyLen;
	                        }
	                        while (destLength1 < TS_PACKETLEN && payloadLen < chunkLen && sourcePos < originalLen);
	                    
	                    	// Only the first packet of each PES gets the start bit and the header;
	                    	// the next chunk resets this at the top of the outer loop.
	                    	isStartFrame = false;
	                    
	                        destPos += TS_PACKETLEN;
	                    }
	    				while (payloadLen < chunkLen && sourcePos < originalLen);
	    			}
	    			while (sourcePos < originalLen);
    			}
    		}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(FileChunk.concat(379 / 85, "") + e.toString());
        }
        return bytes;
    }

    /**
     * Collects every AAC raw frame (with an ADTS header added) and every MP3 frame (minus its tag
     * byte) in list order, then writes them all as one audio PES packet with a PTS equal to the
     * first frame's 90 kHz timecode. Returns null when nothing was collected.
     */
    public byte[] audioPacketsToTS(List<CupertinoPacketHolder> packets)
    {
        byte[] bytes = null;

        try
        {
        	WaitingAudio wa = new WaitingAudio();

	    	for (CupertinoPacketHolder packetHolder : packets)
	    	{
	    		AMFPacket audioPacket = packetHolder.getPacket();
	    		long timecode90 = packetHolder.getTimecode90();
	
	    		int firstByte = audioPacket.getFirstByte();
	    		int secondByte = audioPacket.getSecondByte();
	    		byte[] data = audioPacket.getData();
	    		int dataLen = audioPacket.getSize();
	
	    		int audioCodec = FLVUtils.getAudioCodec(firstByte);
	    		// AAC handling here matches audioPacketsToAAC, including the aacFrame update from
	    		// config packets.
	    		if (audioCodec == 10)		// AAC
	    		{
	    			if (secondByte != 1)		// not AAC data
	    			{
	    				if (secondByte == 0)		// AAC codec config
	    					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
	    			}
	    			else if (aacFrame != null)
	    			{
	    				aacFrame.setSize(dataLen - 2 + 7);
	    				
	    				//Get the adts header
	    		        byte[] adtsHeader = new byte[7];
	    		        
						if(forceAACProfile>=0)
							aacFrame.setProfileObjectType(forceAACProfile);
						
	    		        AACUtils.frameToDTSBuffer(aacFrame, adtsHeader, 0);
	
	    		        wa.fragments.add(new PacketFragment(adtsHeader,0,adtsHeader.length));
	    		        wa.totalSize += adtsHeader.length ;
	    		        
	    		        wa.fragments.add(new PacketFragment(data,2,dataLen-2));
	    		        wa.totalSize += dataLen-2;
	    		        
	    				wa.codec = audioCodec;
	    				wa.packetCount++;
	    				if (wa.firstTimecode90 == -1)
	    					wa.firstTimecode90 = timecode90;
	    				wa.lastTimecode90 = timecode90;
	
	    			}
	    		}
	    		else if (audioCodec == 2)		// MP3
	    		{
	    			// 2 is the FLV sound format for MP3: only the one-byte tag header is dropped,
	    			// and no framing header is added.
	    			int headerSkipSize = 1;

	    			wa.fragments.add(new PacketFragment(data,headerSkipSize,dataLen-headerSkipSize));
	    	        wa.totalSize += dataLen-headerSkipSize;
	    			
	    			wa.codec = audioCodec;
	    			wa.packetCount++;
	    			if (wa.firstTimecode90 == -1)
	    				wa.firstTimecode90 = timecode90;
	    			wa.lastTimecode90 = timecode90;
	
	    		}
	    	}

			if (wa.totalSize > 0)
	    	{
		    	// Only the first collected timecode is used; lastTimecode90 and packetCount are
		    	// tracked but not written.
		    	long basetime90 = wa.firstTimecode90;
		    	long pts90 = basetime90;
				boolean hasDTS = false;
		    	boolean needsPCR = false;
		    	boolean isDiscontinuity = false;

	    		int originalLen = wa.totalSize;
		    	
		    	// The whole batch goes into one PES, so the count uses the single-PES audio
		    	// layout. For example, 500 bytes need 3 packets.
		    	bytes = new byte[audioPacketCount(originalLen)*TS_PACKETLEN];
	
	    		int dataSourcePos = 0;
		    	
	    		// Fragments are consumed from the front of the list, which empties wa.fragments as
	    		// the output is written.
	    		PacketFragment currentFrag = wa.fragments.remove(0);
	    		int fragPos = 0;
				int sourceOffset = currentFrag.getOffset();
				int sourceLen = currentFrag.getLen();
				byte[] sourceBuffer = currentFrag.getBuffer();

	    		boolean isStartFrame = true;
	    		int destPos = 0;
	    		do
	    		{
	    			int destLength1 = 0;

		        	bytes[destPos+destLength1++] = 0x47;
		        	// The start bit is set on the first packet only, since the batch is a single
		        	// PES.
		        	bytes[destPos+destLength1++] = (byte) ((isStartFrame?0x40:0) + (0x1F & audioPid >> 8));
		        	bytes[destPos+destLength1++] = (byte) (audioPid & 0xff);
		        	if (audioContinuity == -1)
		        		audioContinuity = 1;
		        	else
		        		audioContinuity++;
		
		        	bytes[destPos+destLength1++] = (byte) (0x10 + (audioContinuity & 0x0F));
	
	        		int pesHeaderLen = 0;
	            	if (isStartFrame)
	           			pesHeaderLen = 9 + (hasDTS ? 10 : 5);
	        	    		
	            	// The first packet has room for 170 payload bytes, the others 184, in each
	            	// case capped by the bytes left.
	            	int remainingPacketLen = TS_PACKETLEN - destLength1 - pesHeaderLen;
	            	if (remainingPacketLen > originalLen - dataSourcePos)
	            		remainingPacketLen = originalLen - dataSourcePos;
	
	            	if (needsPCR)
	        		{
	        			bytes[destPos + 3] |= 0x20;
	        			int pcrLen = 8;
	        			int pcrPayloadLen = TS_PACKETLEN - destLength1 - pesHeaderLen - pcrLen;
	        			if (pcrPayloadLen > originalLen - dataSourcePos)
	        				pcrPayloadLen = originalLen - dataSourcePos;
	        		
	        			int fillLen = TS_PACKETLEN - (destLength1 + pcrPayloadLen + pesHeaderLen + pcrLen);
	        			if (fillLen < 0)
	        				fillLen = 0;
	        		
	        			// adaptation field header
	        			bytes[destPos + destLength1++] = (byte) ((pcrLen - 1 + fillLen) & 0xff);	        			// field length
	        			bytes[destPos + destLength1++] = (byte) (isDiscontinuity ? 0x90 : 0x10);	// adaptation field flags
	        
	        			// add pcr
	        	        byte[] pcrBuffer = BufferUtils.longToByteArray(basetime90 <<7); 
	        	        
	        	        bytes[destPos + destLength1 + 4] = (byte)(0x7E + ((byte)(pcrBuffer[7] & 0x80)));
	        	        bytes[destPos + destLength1 + 3] = (byte)(pcrBuffer[6] & 0xff);
	        	        bytes[destPos + destLength1 + 2] = (byte)(pcrBuffer[5] & 0xff);
	        	        bytes[destPos + destLength1 + 1] = (byte)(pcrBuffer[4] & 0xff);
	        	        bytes[destPos + destLength1 + 0] = (byte)(pcrBuffer[3] & 0xff);
	        	        
	        			destLength1 += 6;
	
	        			// write fill data
	        			if (fillLen > 0)
	        			{
	        				System.arraycopy(RTPMPEGTSFill.FILL, 0, bytes, destPos + destLength1, fillLen);
	        				destLength1 += fillLen;
	        			}
	
	        			remainingPacketLen = TS_PACKETLEN - destLength1 - pesHeaderLen;
	        			if (remainingPacketLen > originalLen - dataSourcePos)
	        				remainingPacketLen = originalLen - dataSourcePos;
	        		}
	        		else if (destLength1 + remainingPacketLen + pesHeaderLen < TS_PACKETLEN)
		        	{
		        		// set adaptation flag
	        			int adaptLen2 = TS_PACKETLEN - (destLength1 + remainingPacketLen + pesHeaderLen);
			        	// Same stuffing scheme as dataPacketsToTS: a length byte, a zero flags
			        	// byte, then fill bytes up to the gap.
			        	bytes[destPos+3] |= 0x20;
			        	if (adaptLen2 > 1)
		        		{
		        			adaptLen2--;
			        		bytes[destPos+destLength1++] = (byte) (adaptLen2 & 0xff);	// fill length
		        			bytes[destPos+destLength1++] = 0;							// no adaption field data
		        			adaptLen2--;
		        			if (adaptLen2 > 0)
		        				System.arraycopy(RTPMPEGTSFill.FILL, 0, bytes, destPos+destLength1, adaptLen2);
		        			destLength1 += adaptLen2;
		        		}
			        	else
			        		bytes[destPos+destLength1++] = 0;					// no adaption field data
		        	}
	
	        		if (isStartFrame)
	        		{
	        	        // write PES start header
	        	        bytes[destPos+destLength1++] = 0;
	        	        bytes[destPos+destLength1++] = 0;
	        	        bytes[destPos+destLength1++] = 1;
	        			
	        	        // write stream id
	        			bytes[destPos+destLength1++] = audioStreamId;
			        
	        			int ptsDtsLen = hasDTS ? 10 : 5;
	        			// The PES length is the payload plus 8 (2 flag bytes, 1 header-length
	        			// byte, 5 PTS bytes); 500 bytes of audio give 508.
	        			BufferUtils.intToByteArray(originalLen + ptsDtsLen + 3, bytes, destPos + destLength1, 2);
	        			destLength1 += 2;
	
	        			// 0x80 sets the '10' marker bits without the data-alignment flag; 0x80 in
	        			// the next byte means PTS only.
	        			bytes[destPos+destLength1++] = (byte) 0x80;
	        	        bytes[destPos+destLength1++] = (byte)(hasDTS?0xC0:0x80);
	        	        bytes[destPos+destLength1++] = (byte)ptsDtsLen;						// packet length (header)

	                    // PTS
                    	long pts = pts90;
                        // Same 33-bit PTS packing as in dataPacketsToTS.
                        bytes[destPos + destLength1 + 4] = (byte) (((pts & 0x7F) << 1) + 1);
                        pts = pts >> 7;
                        bytes[destPos + destLength1 + 3] = (byte) (pts & 0xFF);
                        pts = pts >> 8;
                        bytes[destPos + destLength1 + 2] = (byte) (((pts & 0x7F) << 1) + 1);
                        pts = pts >> 7;
                        bytes[destPos + destLength1 + 1] = (byte) (pts & 0xFF);
                        bytes[destPos + destLength1 + 0] = (byte) ((((pts >> 8) & 0x7) << 1) + 1 + (hasDTS ? 0x30 : 0x20));
                    	destLength1 += 5;

	                    // DTS
	                    if (hasDTS)
	                    {
	                    	long dts = basetime90;
	                        bytes[destPos + destLength1 + 4] = (byte) (((dts & 0x7F) << 1) + 1);
	                        dts = dts >> 7;
	                        bytes[destPos + destLength1 + 3] = (byte) (dts & 0xFF);
	                        dts = dts >> 8;
	                        bytes[destPos + destLength1 + 2] = (byte) (((dts & 0x7F) << 1) + 1);
	                        dts = dts >> 7;
	                        bytes[destPos + destLength1 + 1] = (byte) (dts & 0xFF);
	                        bytes[destPos + destLength1 + 0] = (byte) ((((dts >> 8) & 0x7) << 1) + 1 + (hasDTS ? 0x10 : 0x20));
	                    	destLength1 += 5;
	                    }
	        		}

	        		// The copy may cross fragment boundaries, so one TS packet can hold the end of
	        		// one frame and the start of the next.
	        		do
	        		{
	        			int copyLen = remainingPacketLen;
	        			if (copyLen > sourceLen - fragPos)
	        				copyLen = sourceLen - fragPos;

	        			System.arraycopy(sourceBuffer, sourceOffset + fragPos, bytes, destPos + destLength1, copyLen);
	        			fragPos += copyLen;
	        			destLength1 += copyLen;
	        			dataSourcePos += copyLen;
	        			remainingPacketLen -= copyLen;
		
	        			// When a fragment is exhausted the next one is loaded. After the last one,
	        			// copyLen becomes 0, and the loop ends because dataSourcePos has reached
	        			// originalLen.
	        			if (fragPos >= sourceLen)
	        			{
	        				fragPos = 0;
	        				if (wa.fragments.size()>0)
	        				{
	        					currentFrag = wa.fragments.remove(0);
	
	        					sourceOffset = currentFrag.getOffset();
	        					sourceLen = currentFrag.getLen();
	        					sourceBuffer = currentFrag.getBuffer();
	        				}
	        			}
	        		}
	        		while (destLength1 < TS_PACKETLEN && dataSourcePos < originalLen);
	        		
	        		// Later packets carry no PES header, so each gets 184 payload bytes.
	        		isStartFrame = false;
	        		isDiscontinuity = false;
	        		destPos += TS_PACKETLEN;
	        	}
	        	while (dataSourcePos < originalLen);
	    	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(FileChunk.concat(51 * 45, "") + e.toString());
        }
        return bytes;
    }
    
    /**
     * Converts one H.264 frame packet into TS packets on the video PID, rewriting length-prefixed
     * NAL units into 00 00 00 01 start-code form. An AUD is added when the frame has none, and
     * SPS/PPS are added on key frames that lack them. Config packets, packets under 2 bytes and
     * non-H.264 codecs give null.
     */
    public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
    {
    	byte[] bytes = null;

        try
        {
    		AMFPacket videoPacket = packetHolder.getPacket();
    		long timecode90 = packetHolder.getTimecode90();

    		if (videoPacket.getSize() >= 2)
    		{
    			int firstByte = videoPacket.getFirstByte();
    			int secondByte = videoPacket.getSecondByte();
    			int videoCodec = FLVUtils.getVideoCodec(firstByte);
    			byte[] data = videoPacket.getData();
    			int dataLen = videoPacket.getSize();
            
    			if (videoCodec != 7 || secondByte == 1)		// 7: H.264, 1: NAL units
    			{
    				if (videoCodec == 7)
    				{
    					// The FLV composition offset is in milliseconds, and the 90 kHz PTS adds
    					// 90 ticks per ms. An offset of 40 ms puts the PTS 3600 above the DTS.
    					int timecodeOffset = FLVUtils.getVideoTimecodeOffset(data);

						long dts90 = timecode90;
    					long pts90 = timecode90 + timecodeOffset*90;
    		
						// Video always writes both PTS and DTS, which is what the 157-byte
						// first-packet size assumes.
						boolean hasDTS = true;
			            
		    	    	boolean hasAud = false;
	    	    		boolean hasSPS = false;
	    	    		boolean hasPPS = false;
		    	        
		    	    	List<PacketFragment> nalList = new ArrayList<PacketFragment>();

		    	    	// One shared 00 00 00 01 start code is referenced before every NAL; it is
		    	    	// only read, so sharing is fine.
		    	    	byte[] startBuffer = new byte[4];
		    	        startBuffer[3] = 1;
			            
			    	    // The NAL length prefix is 4 bytes unless the decoded AVCC config says
			    	    // otherwise.
			    	    int nalStartBufferLen = 4;
			            if (configInfo != null)
			            	nalStartBufferLen = configInfo.nalUnitLen;
		    	    	
		    	    	// collect all NALs
		    	    	int numFrags = 0;
			            int originalLen = 0;
		    	    	// NAL units start after 5 tag bytes: frame/codec, AVC packet type and the
		    	    	// 3-byte composition offset.
		    	    	int spos = 5;
		    	    	while (spos + nalStartBufferLen <= dataLen)
		    	    	{
	    	    			// Reads the big-endian NAL length from the prefix.
	    	    			int nalLen = BufferUtils.byteArrayToInt(data, spos, nalStartBufferLen);
	    	    	    	int epos = spos + nalStartBufferLen;
	    		    		// Stops at a zero length or one that would run past the packet; the
	    		    		// NALs gathered so far are still written.
	    		    		if (nalLen <= 0 || (epos + nalLen > dataLen))
	    		    			break;
	    	    			// The low 5 bits of the NAL header byte are nal_unit_type.
	    	    			int nalType = (int) data[epos] & 0x1F;
	    	    			if (nalType == 7)		// SPS
	    	    				hasSPS = true;
	    	    			else if (nalType == 8)		// PPS
	    	    				hasPPS = true;
	    	    			else if (nalType == 9)		// access unit delimiter
	    	    				hasAud = true;
		    	    		
	    	    			nalList.add(new PacketFragment(startBuffer,0,startBuffer.length));
		    	    		
	    	    			byte[] nalData = data;
		    				int nalOffset = epos;
		    				int nalLength = nalLen;
		    				
	    	    			// Only in-stream SPS units are rewritten; other NAL types are
	    	    			// referenced directly from the packet buffer.
	    	    			if (nalType == 7 && forceH264BaselineProfile)
	    	    			{
	    	    				LiveStreamingCupertinoBlock mod = baselineBlock(nalData, nalOffset, nalLength);
	    	    				
	    	    				nalData = mod.buffer;
	    	    				nalOffset = mod.offset;
	    	    				nalLength = mod.len;
	    	    			}
		    	    		
		    	    		nalList.add(new PacketFragment(nalData,nalOffset,nalLength));
		    	    		
		    	    	    // Counts the original NAL length, which equals the rewritten one
		    	    	    // because baselineBlock keeps the size.
		    	    	    originalLen += nalLen + startBuffer.length;
		    	    	    numFrags++;
	    	    			
		    	    		spos = epos + nalLen;
		    	    		
		    	    		if (spos >= dataLen)
		    	    			break;
		    	    	}
	
		    	    	// 1 is a key frame and 3 a disposable inter frame in the FLV frame-type
		    	    	// field.
		    	    	int frameType = FLVUtils.getFrameType(firstByte);

		    	    	int nalPos = 0;
		    			// nalPos marks where inserted NALs go, so AUD, SPS and PPS end up in front
		    			// of the frame's own NALs.
		    			if (!hasAud)
		    	    	{
		    	    		if (!hasAud)
		    	    		{
			    	    		byte[] b = {
		    	    				(byte) 0,(byte) 0,(byte) 0,(byte) 1,				// NAL header
		    	    				(byte) 9,(byte) 0x30,								// AUD NAL (9)
		    	    			};

		    	    			if (frameType == 1)		// key frame
		    	    				b[5] = 0x10;
		    	    			else if (frameType == 3)		// disposable inter frame
		    	    				b[5] = 0x50;

		    	    			// Inserted at the front; nalPos then points after it, so any
		    	    			// SPS/PPS follow the AUD.
		    	    			nalList.add(nalPos++, new PacketFragment(b,0,b.length));
		    	    			originalLen += b.length;
		    	    			numFrags++;
		    	    			hasAud = true;
		    	    		}
		    	    	}
		    			else
		    			{
		    				// keep the stream's own AUD (start code + NAL) first
		    				nalPos = 2;
		    			}
		    			
		    			// Key frames get the stored SPS and PPS when missing, so playback can
		    			// start there. This needs videoCodecConfigIngest to have run first;
		    			// otherwise nothing is added.
		    			if (frameType == 1 && (!hasPPS || !hasSPS))
		    			{
		    	    		if (!hasSPS && configParts!=null && configParts.sps != null)
		    	    		{
		    	    			byte[] spsBuffer = new byte[] {(byte) 0,(byte) 0,(byte) 0,(byte) 1};
		   	    				nalList.add(nalPos++, new PacketFragment(spsBuffer, 0, spsBuffer.length));
		    	    			
		    	    			byte[] b = configParts.sps;
		    	    			int offset=0;
		    	    			int len=configParts.sps.length;
		    	    			
		   	    				if (forceH264BaselineProfile)
		   	    				{
		   	    					LiveStreamingCupertinoBlock mod = baselineBlock(b, offset, len);
			    	    				
		   	    					b = mod.buffer;
			            			offset = mod.offset;
			            			len = mod.len;
			            		}
		    	    			
		   	    				nalList.add(nalPos++, new PacketFragment(b,offset,len));
		    	    			// Counts the stored SPS length, which matches a baseline-rewritten
		    	    			// copy since the size is unchanged.
		    	    			originalLen += configParts.sps.length + spsBuffer.length;
		    	    			numFrags++;
		    	    			hasSPS = true;
		    	    		}
		    	    		
		    	    		if (!hasPPS && configParts!=null && configParts.ppss != null)
		    	    		{
		    	    			// Every stored PPS is inserted, each after its own start code,
		    	    			// keeping their order.
		    	    			for(byte[] pps:configParts.ppss)
		    	    			{
		    	    				byte[] spsBuffer = new byte[] {(byte) 0,(byte) 0,(byte) 0,(byte) 1};
		   	    					nalList.add(nalPos++, new PacketFragment(spsBuffer, 0, spsBuffer.length));

		    	    				nalList.add(nalPos++, new PacketFragment(pps, 0, pps.length));
		    	    				originalLen += pps.length + spsBuffer.length;
		    	    				numFrags++;
		    	    				hasPPS = true;
		    	    			}
		    	    		}

		    			}
		    			
		        		// numFrags is zero when no NAL parsed; bytes then stays null.
		        		if (numFrags > 0)
		        		{
		        	    	// Example: 40000 bytes of Annex B data take 178 + 40 = 218 packets.
		        	    	bytes = new byte[videoPacketCount(originalLen)*TS_PACKETLEN];
		        			
		        	    	int sourcePos = 0;

		        	    	PacketFragment currentFrag = nalList.remove(0);
		        	    	int fragPos = 0;
		        	    	int offset = currentFrag.getOffset();
		        	    	int len = currentFrag.getLen();
		        			byte[] nalBuffer = currentFrag.getBuffer();
		        			
		        	    	// The PCR uses the DTS of this frame.
		        	    	long basetime90 = dts90;
		        		
		        	    	int destPos = 0;
		        	    	boolean isDiscontinuity = false;
		        	    	int packetNum = 0;
		        	    	
		        	    	do
		        	    	{
		        	    		boolean isStartFrame = true;
		        	    		// Declared per chunk, so the first packet of every PES chunk
		        	    		// carries a PCR; that is what the 157-byte first-packet size
		        	    		// counts on.
		        	    		boolean needsPCR = true;
		        	    		int payloadLen = 0;
		        	    		int chunkLen = originalLen - sourcePos;
		        	    		if (chunkLen > TS_MAXLEN)
		        	    			chunkLen = TS_MAXLEN;
		        	    		packetNum++;

		        	    		do
		        	    		{
		        	    			int destLength1 = 0;

		        	    			bytes[destPos + destLength1++] = 0x47;
		        	    			// For PID 0x100 the start packet gets 0x41 and later packets
		        	    			// get 0x01.
		        	    			bytes[destPos + destLength1++] = (byte) ((isStartFrame ? 0x40 : 0) + (0x1F & videoPid >> 8));
		        	    			bytes[destPos + destLength1++] = (byte) (videoPid & 0xff);
		        	        	
		        	    			if (videoContinuity == -1)
		        	    				videoContinuity = 1;
		        	    			else
		        	    				videoContinuity++;
		        				
		        	    			bytes[destPos + destLength1++] = (byte) (0x10 + (videoContinuity & 0x0F));

		        	    			int pesHeaderLen = 0;
		        	    			if (isStartFrame)
		        	    				pesHeaderLen = 9 + (hasDTS ? 10 : 5);

		        	    			int remainingPacketLen = TS_PACKETLEN - destLength1 - pesHeaderLen;
		        	    			if (remainingPacketLen > chunkLen - payloadLen)
		        	    				remainingPacketLen = chunkLen - payloadLen;
		        	        	
		        	    			if (needsPCR)
		        	    			{
		        	    				bytes[destPos + 3] |= 0x20;
		        	    				int pcrLen = 8;
		        	    				int pcrPayloadLen = TS_PACKETLEN - destLength1 - pesHeaderLen - pcrLen;
		        	    				if (pcrPayloadLen > chunkLen - payloadLen)
		        	    					pcrPayloadLen = chunkLen - payloadLen;

		        	    				int fillLen = 0;
		        	    				// Fill is added only when the payload left cannot fill the
		        	    				// packet. Example: 50 bytes leave 188 - (4 + 50 + 19 + 8)
		        	    				// = 107 fill bytes, so the adaptation length byte is 7 +
		        	    				// 107 = 114.
		        	    				if (destLength1 + pcrPayloadLen + pesHeaderLen + pcrLen < TS_PACKETLEN)
		        	    					fillLen = TS_PACKETLEN - (destLength1 + pcrPayloadLen + pesHeaderLen + pcrLen);
		        					
		        	    				// adaptation field header
		        	    				bytes[destPos + destLength1++] = (byte) ((pcrLen - 1 + fillLen) & 0xff);			// adaption field length
		        	    				// 0x10 is the PCR flag, 0x40 random-access on key frames,
		        	    				// and 0x80 discontinuity.
		        	    				bytes[destPos + destLength1++] = (byte) ((isDiscontinuity ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0));	// adaption field flags

		        	    				// Shifting the 90 kHz base left by 7 lines its 33 bits up
		        	    				// across bytes 3 to 7 of the long, with bit 0 at the top
		        	    				// of byte 7.
		        	    				byte[] pcrBuffer = BufferUtils.longToByteArray(basetime90 <<7); 

		        	    				// The fifth PCR byte holds the last base bit plus six
		        	    				// reserved 1 bits (0x7E). The sixth byte, the extension,
		        	    				// is left at the array's initial zero, and destLength1
		        	    				// still steps past all 6.
		        	    				bytes[destPos + destLength1 + 4] = (byte)(0x7E + ((byte)(pcrBuffer[7] & 0x80)));
		        	    				bytes[destPos + destLength1 + 3] = (byte)(pcrBuffer[6] & 0xff);
		        	    				bytes[destPos + destLength1 + 2] = (byte)(pcrBuffer[5] & 0xff);
		        	    				bytes[destPos + destLength1 + 1] = (byte)(pcrBuffer[4] & 0xff);
		        	    				bytes[destPos + destLength1 + 0] = (byte)(pcrBuffer[3] & 0xff);
		        	    				destLength1 += 6;

		        	    				// write fill data
		        	    				if (fillLen > 0)
		        	    				{
		        	    					System.arraycopy(RTPMPEGTSFill.FILL, 0, bytes, destPos + destLength1, fillLen);
		        	    					destLength1 += fillLen;
		        	    				}

		        	    				remainingPacketLen = TS_PACKETLEN - destLength1 - pesHeaderLen;
		        	    				if (remainingPacketLen > chunkLen - payloadLen)
		        	    					remainingPacketLen = chunkLen - payloadLen;

		        	    				needsPCR = false;
		        	    			}
		        	    			else if (destLength1 + remainingPacketLen + pesHeaderLen < TS_PACKETLEN)
		        	    			{
		        	    				// set adaptation flag
		        	    				int adaptLen2 = TS_PACKETLEN - (destLength1 + remainingPacketLen + pesHeaderLen);
		        	    				bytes[destPos + 3] |= 0x20;
		        	    				if (adaptLen2 > 1)
		        	    				{
		        	    					adaptLen2--;
		        	    					bytes[destPos + destLength1++] = (byte) (adaptLen2 & 0xff);
		        	    					bytes[destPos + destLength1++] = 0;
		        	    					adaptLen2--;
		        	    					if (adaptLen2 > 0)
		        	    						System.arraycopy(RTPMPEGTSFill.FILL, 0, bytes, destPos + destLength1, adaptLen2);
		        	    					destLength1 += adaptLen2;
		        	    				}
		        	    				else
		        	    					bytes[destPos + destLength1++] = 0;
		        	    			}

		        	    			if (isStartFrame)
		        	    			{
		        	    				// write PES start header 00 00 01
		        	    				bytes[destPos + destLength1++] = 0x00;
		        	    				bytes[destPos + destLength1++] = 0x00;
		        	    				bytes[destPos + destLength1++] = 0x01;
		        	    				// write stream id
		        	    				bytes[destPos + destLength1++] = videoStreamId;
		        	    				int ptsDtsLen = hasDTS ? 10 : 5;
		        	    				// PES packet bytes remaining
		        	    				int bytesRemaining = chunkLen + ptsDtsLen + 3;
		        	    				if (bytesRemaining >= 65536)
		        	    					System.out.println(Base64.subSequence("", 33 - -15) + bytesRemaining);
		        	    				// Written as 2 bytes, for example 32725 + 10 + 3 = 32738
		        	    				// for a full chunk.
		        	    				BufferUtils.intToByteArray(bytesRemaining, bytes, destPos + destLength1, 2);
		        	    				destLength1 += 2;
		        	    				// flags
		        	    				bytes[destPos + destLength1++] = (byte) (packetNum > 1 ? 0x80 : 0x84);		// 84:data alignment
		        	    				// PTS and DTS flags
		        	    				bytes[destPos + destLength1++] = (byte) (hasDTS ? 0xC0 : 0x80);
		        	    				// header data length
		        	    				bytes[destPos + destLength1++] = (byte) ptsDtsLen;

		        	    				// PTS
		        	    				long pts = pts90;
		        	    				bytes[destPos + destLength1 + 4] = (byte) (((pts & 0x7F) << 1) + 1);
		        	    				pts = pts >> 7;
		        	    				bytes[destPos + destLength1 + 3] = (byte) (pts & 0xFF);
		        	    				pts = pts >> 8;
		        	    				bytes[destPos + destLength1 + 2] = (byte) (((pts & 0x7F) << 1) + 1);
		        	    				pts = pts >> 7;
		        	    				bytes[destPos + destLength1 + 1] = (byte) (pts & 0xFF);
		        	    				bytes[destPos + destLength1 + 0] = (byte) ((((pts >> 8) & 0x7) << 1) + 1 + (hasDTS ? 0x30 : 0x20));
		        	    				destLength1 += 5;

		        	    				// DTS
		        	    				if (hasDTS)
		        	    				{
		        	    					// Same 5-byte packing as the PTS, with prefix '0001';
		        	    					// the PTS was written with prefix '0011' because a DTS
		        	    					// follows.
		        	    					long dts = dts90;
		        	    					bytes[destPos + destLength1 + 4] = (byte) (((dts & 0x7F) << 1) + 1);
		        	    					dts = dts >> 7;
		        	    					bytes[destPos + destLength1 + 3] = (byte) (dts & 0xFF);
		        	    					dts = dts >> 8;
		        	    					bytes[destPos + destLength1 + 2] = (byte) (((dts & 0x7F) << 1) + 1);
		        	    					dts = dts >> 7;
		        	    					bytes[destPos + destLength1 + 1] = (byte) (dts & 0xFF);
		        	    					bytes[destPos + destLength1 + 0] = (byte) ((((dts >> 8) & 0x7) << 1) + 1 + (hasDTS ? 0x10 : 0x20));
		        	    					destLength1 += 5;
		        	    				}
		        	    			}

		        	    			// The copy loop walks nalList fragments and stops at the
		        	    			// packet's end, the chunk's end or the source's end, so a new
		        	    			// chunk resumes mid-fragment where the last one stopped.
		        	    			do
		        	    			{
		        	    				int copyLen = remainingPacketLen;
		        	    				if (copyLen > len - fragPos)
		        	    					copyLen = len - fragPos;
		        		
		        	    				System.arraycopy(nalBuffer, offset + fragPos, bytes, destPos + destLength1, copyLen);
		        		
		        	    				fragPos += copyLen;
		        	    				destLength1 += copyLen;
		        	    				sourcePos += copyLen;
		        	    				remainingPacketLen -= copyLen;
		        	    				payloadLen += copyLen;
		        	                
		        	    				if (fragPos >= len)
		        	    				{
		        	    					fragPos = 0;
		        	    					if (nalList.size()>0)
		        	    					{
		        	    						currentFrag = nalList.remove(0);
		        	
		        	    						offset = currentFrag.getOffset();
		        	    						len = currentFrag.getLen();
		        	    						nalBuffer = currentFrag.getBuffer();
		        	    					}
		        	    				}
		        	    			}
		        	    			while (destLength1 < TS_PACKETLEN && payloadLen < chunkLen && sourcePos < originalLen);
		        	            
		        	    			// Clearing these makes only the first packet of a chunk carry
		        	    			// the start bit and PES header.
		        	    			isStartFrame = false;
		        	    			isDiscontinuity = false;
		        	    			destPos += TS_PACKETLEN;
		        	    		}
		        	    		while (payloadLen < chunkLen && sourcePos < originalLen);
		        	    	}
		        	    	while (sourcePos < originalLen);
		        		}
	    			}
    			}
    		}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.subSequence("", 5 - -54) + e.toString());
        }
    	
    	return bytes;
    }
    
    /**
     * Decodes an AAC config packet (packet type 0) into aacFrame; every other packet leaves it
     * unchanged.
     */
    public void audioCodecConfigIngest(AMFPacket audioPacket)
    {
        try
        {
    		if (audioPacket.getSize() >= 2)
    		{
    			int firstByte = audioPacket.getFirstByte();
    			int secondByte = audioPacket.getSecondByte();
    			int audioCodec = FLVUtils.getAudioCodec(firstByte);
    			byte[] data = audioPacket.getData();
    			
	    		if (audioCodec == 10)		// AAC
	    		{
	    			if (secondByte != 1)		// not AAC data
	    			{
	    				if (secondByte == 0)		// AAC codec config
	    					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
		    		}
	    		}
	        }
    		
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.subSequence("", -47 - 24) + e.toString());
        }
    }
    
    /**
     * Stores the split SPS/PPS and decoded AVCC settings from an AVC sequence header (packet type
     * 0). Both fields are replaced together, and the AVCC data starts after the 5 tag bytes.
     */
    public void videoCodecConfigIngest(AMFPacket videoPacket)
    {
        try
        {
    		if (videoPacket.getSize() >= 2)
    		{
    			int firstByte = videoPacket.getFirstByte();
    			int secondByte = videoPacket.getSecondByte();
    			int videoCodec = FLVUtils.getVideoCodec(firstByte);
    			byte[] data = videoPacket.getData();
    			int dataLen = videoPacket.getSize();
            
    			if (videoCodec == 7)		// H.264
    			{
    				if (secondByte != 1)		// not NAL units
    				{
    					if (secondByte == 0)		// AVC sequence header
    					{
    						configParts = H264Utils.breakApartAVCC(data, 5, dataLen - 5);
	
    						configInfo = H264Utils.decodeAVCC(data, 5);
    					}	
		    		}
    			}
    		}
    		
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.subSequence("", 518 / 75) + e.toString());
		e.printStackTrace();
        }
    }
    
	/**
	 * Read by videoPacketToTS on every SPS it writes.
	 */
	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	/**
	 * Takes effect from the next frame; it does not touch SPS already written.
	 */
	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}
	
	public int getForceAACProfile()
	{
		return forceAACProfile;
	}

	/**
	 * A value below zero turns the override off for later frames, but a profile already stamped
	 * into aacFrame stays there until a new config is decoded.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
    }

	public boolean isEnableDataEvents() 
	{
		return enableDataEvents;
	}

	/**
	 * Only affects PMT output from the next getTSHeader call.
	 */
	public void setEnableDataEvents(boolean enableDataEvents) 
	{
		this.enableDataEvents = enableDataEvents;
	}

    /**
     * Accumulates one call's audio frames: fragments in output order, their total byte size and
     * the first and last timecodes.
     */
    class WaitingAudio
    {
    	/**
    	 * -1 marks that no frame has been added yet, so the first added frame sets it.
    	 */
    	long firstTimecode90 = -1;
    	long lastTimecode90 = -1;
    	int packetCount = 0;
    	int totalSize = 0;
    	int codec = 0;
    	/**
    	 * Fragments reference the packet buffers rather than copying them, so those buffers must
    	 * stay unchanged until the output is built.
    	 */
    	List<PacketFragment> fragments = new ArrayList<PacketFragment>();
    	
    	public WaitingAudio()
    	{
       	}
    	
        /**
         * Resets everything except codec.
         */
        public void clear()
        {
    		firstTimecode90 = -1;
    		lastTimecode90 = -1;
    		packetCount = 0;
    		totalSize = 0;
    		fragments.clear();
        }
    	
    	/**
    	 * Empty means no bytes were collected, even if packets were seen.
    	 */
    	public boolean isEmpty()
    	{
    		return totalSize == 0; 
    	}
    	
    	public int size()
    	{
    		return size();
    	}
    }
}
