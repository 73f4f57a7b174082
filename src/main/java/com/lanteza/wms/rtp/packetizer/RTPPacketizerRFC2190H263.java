/*
 * Converts FLV video packets with codec id 2 into a queue of RTP packets and writes them out. The
 * Sorenson Spark picture header is decoded and rewritten as an H.263 header through H263Utils, and
 * the remaining bits are copied after it. The result is then cut into chunks, each carried in a
 * packet with room for a 12-byte RTP header and a 2-byte payload header. getDescribeInfo
 * separately builds the SDP entry from the payload type and a clock rate.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Limits the payload header plus data only; the 12-byte RTP header comes on top, so a full
	 * packet is 12 + 2 + 1436 = 1450 bytes.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		// Dynamic payload type number (dynamic types commonly start at 96)
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack audioTrack, AMFPacket amfPacket, long amfTimecode)
    {
		int totalSize = 0;
		
		totalSize += rtcpSender.sendRTCP(outStream, this, stream, audioTrack, amfPacket, amfTimecode);
		
		
		try
		{
			if (amfPacket.getSize() < 2)
			{
				return totalSize;
			}
			
			byte[] flvbytes = amfPacket.getData();
			int b0 = amfPacket.getFirstByte();
			int b1 = amfPacket.getSecondByte();

			int videoCodec = FLVUtils.getVideoCodec(b0);

			// reject non H263
			if (videoCodec != 2)
			{
				return totalSize;
			}

			// reject frames of type 3
			if (FLVUtils.getFrameType(b0) == 3)
			{
				return totalSize;
			}

			int flvDataOffset = 1;
			int flvDataSize = amfPacket.getSize() - flvDataOffset;

			// The reader spans the whole packet, and skip(8) then steps over the one-byte FLV
			// video tag header.
			BitReader reader = new BitReader(flvbytes, flvDataOffset + flvDataSize);
			// The 20 spare bytes give the rewritten H.263 header room to be longer than the Spark
			// header it replaces.
			byte[] frameData = new byte[flvDataSize + 20];
			BitWriter writer = new BitWriter(frameData);

			reader.skip(8);

			H263Utils.encodeH263Header(writer, H263Utils.decodeSorensonSparkHeader(reader));
			
			// Copies the rest 32 bits at a time, with a shorter final read when fewer bits remain.
			while (reader.remaining() > 0)
			{
				int len = 4 * 8;
				if (len > reader.remaining())
				{
					len = reader.remaining();
				}
				writer.putInt(len, reader.getInt(len));
			}

			int timescale = audioTrack.getTimescale();

			// Rounds the bit count up to whole bytes; 8001 bits gives 1000 + 1 = 1001 bytes.
			int dataLeft = writer.count() / 8 + (writer.count() % 8 > 0 ? 1 : 0);
			int dataOffset = 0;

			// every packet carries a 2-byte payload header after the 12-byte RTP header
			int dest_offset = 2;

			// A do-while always emits at least one packet, even when no frame bytes are left.
			do
			{
				byte[] payload;
				int chunk = maxPacketSize - dest_offset;

				if (chunk > dataLeft - dataOffset)
				{
					chunk = dataLeft - dataOffset;
				}

				int datalen = 12 + dest_offset + chunk;
				payload = new byte[datalen];

				// The block is queued before its array is filled; the later writes still reach it
				// through the shared array. The millisecond timecode is scaled to the track clock:
				// 2000 ms at 90000 gives 180000.
				addPendingBlock(new PendingBlock(payload, datalen, (amfTimecode * timescale / 1000L)));

				// Sets the 0x04 bit of the first payload-header byte only on the packet that
				// starts the frame; continuation packets get 0.
				payload[12] = (byte) ((dataOffset == 0 ? 1 : 0) << 2);

				System.out.println(FileChunk.concat(-55 - -16, "") + dataOffset + "" + chunk + "" + dataLeft + "" + frameData.length);
				System.arraycopy(frameData, dataOffset, payload, 12 + dest_offset, chunk);

				dataOffset += chunk;
			} while (dataOffset < dataLeft);

			totalSize += writePendingBlocks(outStream, audioTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.subSequence("", 27 * 3) + e.toString());
			e.printStackTrace();
		}

		return totalSize;
    }
	
	/**
	 * Nothing is buffered between calls, so there is nothing to flush.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack audioTrack)
	{
		int totalSize = 0;
		return totalSize;
	}

    public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket audioConfigPacket, AMFPacket audioConfigPacket1, int width, int height)
    {
    	StringBuffer sdp = new StringBuffer();

    	int sdpTypeId = this.sdpTypeId;
    	// The last int parameter is used as the clock rate, with 90000 when it is zero or
    	// negative.
    	int timescale = height;
    	if(timescale<=0)
    		timescale = 90000;
    	
		try
		{
	    	sdp.append(FileChunk.concat(63 - 61, "") + sdpTypeId + FileChunk.concat(450 / 66, "") + timescale + Base64.subSequence("", 1128 / 233));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.subSequence("", 311 / 102) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;
    }

}
