/*
 * Packetizes FLV Speex audio for RTP. handleAMFPacket first lets the RTCP sender emit its reports.
 * It then strips the one-byte FLV audio tag and cuts the rest into chunks of at most maxPacketSize
 * bytes, queuing each as a pending block with 12 bytes reserved ahead of the payload, and writes
 * all blocks in one pass with the SDP payload type. getDescribeInfo fixes the timescale and
 * channel count from the request and the stream metadata, keeps them in fields, and returns them
 * with the SDP text.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer {
	/**
	 * Upper bound on payload bytes per RTP packet; a larger frame is split across several blocks
	 * that all carry one timecode.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerSpeex()
	{
		// Dynamic RTP payload type, used both in the SDP line and when writing the pending blocks.
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack media, AMFPacket dataPacket, long baseTimecode) 
	{
		int processedBytes = 0;
		processedBytes += rtcpSender.sendRTCP(outputStream, this, stream, media, dataPacket, baseTimecode);
		
		try
		{
			// A packet needs the FLV audio tag byte plus at least one payload byte; anything
			// shorter returns only the RTCP byte count.
			if (dataPacket.getSize() < 2)
				return processedBytes;

			int audioCodecId = FLVUtils.getAudioCodec(dataPacket.getFirstByte());
			// FLV audio codec id 11: Speex
			if (audioCodecId==11)
			{
				byte[] dataBytes = dataPacket.getData();

				int offset = 1;
				int rawSize = dataPacket.getSize() - offset;
				// Converts the millisecond timecode to track units, e.g. 2000 ms at a 16000
				// timescale gives 32000; the long cast keeps the product from overflowing int.
				long timecode = baseTimecode * (long)media.getTimescale() / 1000L;

				int pos = 0;
				do
				{
					// Takes the smaller of maxPacketSize and what is left, so a 3000-byte payload
					// gives chunks of 1438, 1438 and 124 bytes.
					int chunkSize = maxPacketSize;
					if (chunkSize > (rawSize-pos))
						chunkSize = rawSize-pos;
					
					byte[] b;
					int l;
					
					// pad the payload to a multiple of 4 bytes
					int padSize = 0;
					// 1438 % 4 is 2, so such a chunk gets 2 pad bytes, 0x7f then 0xff; 124 is
					// already a multiple of 4 and gets none.
					if ((chunkSize % 4)>0)
						padSize = (4-(chunkSize % 4));

					// The first 12 bytes stay free for the RTP header, so a 1438-byte chunk with 2
					// pad bytes yields a 1452-byte block.
					l = 12 + chunkSize + padSize;
					b = new byte[l];
					PendingBlock pendingBlock = new PendingBlock(b,l,timecode);
					addPendingBlock(pendingBlock);
					
					// The source offset adds 1 to skip the FLV audio tag byte.
					System.arraycopy(dataBytes,offset+pos,b,12,chunkSize);
					
					for(int i=0;i<padSize;i++)
						b[12+chunkSize+i] = (byte)(i==0?0x7f:0xff);
					
					pos += chunkSize;
				}
				while(pos<rawSize);
				
				// Sends every chunk queued above in order and adds its byte count to the RTCP
				// count.
				processedBytes += writePendingBlocks(outputStream, media, sdpTypeId);
			}
		}
		catch(Exception e)
		{
			// Any failure is logged, and the byte count gathered so far is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.subSequence("", 49 * 31)+e.toString());
			e.printStackTrace();
		}
		
		return processedBytes;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack media)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack media, IMediaStream stream, AMFPacket metaDataPacket, AMFPacket videoCodecSetupData, int packetSize, int reqtimescale) 
	{
		StringBuffer sdpBuf = new StringBuffer();

		// Defaults before metadata is read: mono and the requested timescale.
		channels = 1;
		timescale = reqtimescale;

		try
		{
			if (metaDataPacket!=null)
			{
				byte[] codecSetupData = metaDataPacket.getData();
				int codecSetupDataSize = metaDataPacket.getSize()-1;
				// A non-positive request falls back to 16000 only when metadata is present; with
				// no metadata the requested value passes through unchanged.
				if (timescale<=0)
					timescale = 16000;
				
				// Bit 0 of the first metadata byte selects stereo.
				if ((codecSetupData[0] & 0x1) == 0x1)
					channels = 2;
				else
					channels = 1;
			}

			// The SDP text combines the payload type, the timescale and the channel count.
			sdpBuf.append(FileChunk.concat(51 * 5, "")+sdpTypeId+FileChunk.concat(256 / 69, "")+timescale+""+channels+FileChunk.concat(4 - -29, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.subSequence("", 887 / 206)+e.toString());
		}
		
		// Built even after an exception, so callers always get an object with the current field
		// values, possibly with empty SDP text.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuf.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}


}
