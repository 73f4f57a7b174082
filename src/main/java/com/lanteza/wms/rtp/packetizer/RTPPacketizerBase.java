/*
 * Holds the RTP packet assembly shared by the packetizers. A subclass fills PendingBlock buffers
 * with payload placed after a reserved 12-byte header and queues them with addPendingBlock. It
 * then calls writePendingBlocks, which stamps each header, sends the block through the track and
 * empties the queue. The sequence counter and the packet and byte counters carry over between
 * calls and feed getNextSequence and the RTCP octet count. init must run before packets are
 * handled, since it supplies the rtcpSender the subclasses call.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 20 + 8;	// IP + UDP
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = com.lanteza.io.FileChunk.concat(101 + 108, "$9="); 

	/**
	 * One queued RTP packet: data begins with RTPHEADERSIZE bytes left free for fillHeader, the
	 * first len bytes are sent, and timecode is written as the RTP timestamp.
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int len = 0;
		long timecode = 0;

		public PendingBlock(byte[] data, int len, long timecode)
		{
			super();
			this.data = data;
			this.len = len;
			this.timecode = timecode;
		}
	}
	
	protected int sdpTypeId = 0;
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket metaData, AMFPacket videoCodecConfig)
	{		
	}

	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}
	
	protected void fillHeader(byte[] data, boolean marker, long sequence, long ts, long ssrc, int sdpTypeId)
	{
		// -128 is the byte 0x80: RTP version 2 with padding, extension and CSRC count all zero.
		data[0] = -128;
		// The marker adds 128 to the payload type, so sdpTypeId must stay below 128 or it runs
		// into the marker bit.
		data[1] = (byte) (((marker ? 128 : 0) + sdpTypeId));
		BufferUtils.longToByteArray(sequence, data, 2, 2);
		BufferUtils.longToByteArray(ts, data, 4, 4);
		BufferUtils.longToByteArray(ssrc, data, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}
	
	public long getRTCPOctetCount()
	{
		// Counts payload octets only, since each packet's 12 header bytes are taken off; e.g. 10
		// packets totalling 5000 bytes give 4880.
		return byteCount.get() - packetCount.get() * RTPHEADERSIZE;
	}
	
	protected int writePendingBlocks(OutputStream outputStream, RTPTrack rtpTrack, int sdpTypeId)
	{
		int tagCount = pendingBlocks.size();
		int length = 0;
		
		long ssrc = rtpTrack.getSSRC();
		if (tagCount > 0)
		{
			for (int j = 0; j < tagCount; j++)
			{
				PendingBlock oPendingBlock = pendingBlocks.get(j);

				// Incremented before use, so the first packet after resetSequence carries 1, which
				// is what getNextSequence reports.
				sequence++;

				// Only the last block of the batch gets the marker, e.g. the final fragment of a
				// split frame.
				fillHeader(oPendingBlock.data, j == tagCount -1, sequence, oPendingBlock.timecode, ssrc, sdpTypeId);
				
				rtpTrack.sendRTPMessage(outputStream, oPendingBlock.data, 0, oPendingBlock.len);

				length += oPendingBlock.len;
				
				packetCount.incrementAndGet();
				byteCount.addAndGet(oPendingBlock.len);
			}
			pendingBlocks.clear();
		}
		return length;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
	
	public void resetSequence()
	{
		sequence = 0;
	}
	
	public int getNextSequence()
	{
		return (int) ((sequence + 1) & 0x0000FFFF);
	}
	
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
