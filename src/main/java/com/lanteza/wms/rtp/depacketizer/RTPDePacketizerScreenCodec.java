/*
 * Collects the payloads of consecutive RTP packets into one video frame, starting at a packet
 * whose first payload byte has bit 0x40 set and writing the frame to the track when a packet has
 * bit 0x20 set. A sequence gap discards the partial frame and waits for the next start bit. A
 * completed frame is written only when RTCP time sync is ready for its timecode; otherwise it is
 * dropped. startup registers this object as the timecode provider with the RTCP handler, and
 * getAdjTimecode converts the timecode of the last written frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence 		 sequence 			= new RTPSequence();
	/**
	 * Timecode of the last written frame; -1 makes getAdjTimecode return -1.
	 */
	private long				 lastGoodTimecode	= -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong 		 timestamp			= new RolloverLong(32);
	private boolean 			 waitForFirstEnd 	= false;
	private RTPPacket 			 currentPacket 		= null;			/* The current video packet being processed */
	private long				 lastSequence		= -1;
	/**
	 * Starts true, so data is ignored until the first packet with the start bit.
	 */
	private boolean				 waitingForStart	= true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(11 * 57, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();

			// Matches video tracks whose lower-cased sample type begins with a fixed prefix.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.subSequence("", 73 - 58)))
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress localAddress, RTPTrack rtpTrack, byte[] packet, int pos, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 815 / 120) + rtpTrack.getTrackId() + "" + len + FileChunk.concat(100 + 100, "") + DebugUtils.formatBytesShort(packet, pos, logLen) + "");
		}

		if (!checkRTCPSSRC(localAddress, rtpTrack, packet, pos, len))
			return;
				
		rtcpHandler.handleRTCPPacket(localAddress, rtpTrack, packet, pos, len);		
	}
	
	private final void clearPacket()
	{
		currentPacket = null;
	}
	
	private final RTPPacket getOrCreatePacket(long timecode, int codec, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			// A codec field of 0 maps to 3, and any other value maps to 6.
			currentPacket.setCodec(codec==0 ? 3 : 6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress localAddress, RTPTrack rtpTrack, byte[] packet, int pos, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(254 / 63, "") + rtpTrack.getTrackId() + "" + len + FileChunk.concat(127 - 1, "") + DebugUtils.formatBytesShort(packet, pos, logLen) + "");
		}
		
		receiverReportHandler.handleRTPPacket(localAddress, rtpTrack, packet, pos, len);
		if (!checkRTPSSRC(localAddress, rtpTrack, packet, pos, len))
			return;

		int len2 = removeRTPPadding(packet, pos, len);		
		
		sequence.handleRTPPacket(rtpTrack, packet, pos, len2);		
		
		long timestampInt = BufferUtils.byteArrayToLong(packet, pos+4, 4);
		timestamp.set(timestampInt);
		
		int timescale = rtpTrack.getTimescale();
		
		try
		{			
			int ptr = skipRTPExtensions(packet, pos, len2, 12);
			
			// The two-byte payload header must be present.
			if ((ptr + 2) > len2)
				return;
			
			// first payload header byte: 0x40 starts a frame, 0x20 ends it,
			// bits 3-4 hold the frame type and bits 1-2 the codec
			int ppv = 0;
			boolean P = (((int)packet[pos + ptr + ppv] & 0x40) == 0x40);
			boolean M = (((int)packet[pos + ptr + ppv] & 0x20) == 0x20);
			int fType = ((int)packet[pos + ptr + ppv] >> 3) & 0x03;
			int codec = ((int)packet[pos + ptr + ppv] >> 1) & 0x03;
			// Example: header byte 0x5A gives P true, M false, fType 3 and codec 1 (id 6); the
			// second header byte is skipped.
			ppv += 2;
			
			setVideoCodecId(rtpTrack, codec == 0 ? 3 : 6);
			
			RTPPacket sendPacket = null;
			
			// A packet that both follows a gap and carries the start bit clears the wait in the
			// same call, so it begins a new frame.
			if (lastSequence == -1 || (lastSequence +1) != sequence.longValue())
				waitingForStart = true;
			if (waitingForStart && P)
				waitingForStart = false;
			
			if (waitingForStart)
				clearPacket();
			else
			{
				sendPacket = getOrCreatePacket(timestamp.get(), codec, fType);
				sendPacket.addFragment(new PacketFragment(packet, pos+ptr+ppv, len2-(ptr+ppv)));
			}
			
			if (sendPacket != null && M)
			{
				// A frame without time sync is discarded, not kept for later.
				boolean timeSync = rtcpHandler.isTimeSyncReady(rtpTrack, sendPacket.getTimecode());
				if (!timeSync)
					clearPacket();
				
				if (!timeSync)
					checkRTCPMissingWarning();
				else
				{
					long videoTimeAdj = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					
					if (debugLog)
						sendPacket.setDebugLog(true);
					sendPacket.write(rtpTrack, videoTimeAdj);
					// Feeds getAdjTimecode.
					lastGoodTimecode = sendPacket.getTimecode();
					clearPacket();
				}
			}
			
			// Not reached after an exception, so the next packet looks like a gap and waits for a
			// start bit.
			lastSequence = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.concat(1323 / 253, "") + e.toString());
		}				
	}
	
	
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeEventHandler);
	    setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastGoodTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastGoodTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastGoodTimecode, rtpTrack.getTimescale());
		return -1;
	}
	
}
