/*
 * Accepts video tracks whose sample type matches a fixed prefix and reads the header of each
 * incoming RTP packet. Each RTP packet first updates receiver-report statistics, then passes an
 * SSRC check, padding removal, sequence tracking and timestamp capture. After that the track is
 * tagged with video codec id 2 and the first payload bits are read. RTCP packets pass the same
 * SSRC check before reaching the shared rtcpHandler. startup registers this object as the timecode
 * provider for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	private RTPSequence				sequence					= new RTPSequence();
	private long					timecode					= -1;
	private RTCPEventHandlerGeneric	rtcpEventHandler			= new RTCPEventHandlerGeneric();
	/**
	 * Holds the RTP timestamp taken from header bytes 4 to 7 of each packet; it is built with a
	 * width of 32, which matches that 32-bit header field.
	 */
	private RolloverLong			timestamp					= new RolloverLong(32);
	/**
	 * Copied from the track in startup.
	 */
	private boolean					waitForFirstEnd				= false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(25 * 27,""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Only video tracks qualify, and the match is on the lowercased sample type, so it ignores
		// case; a null sample type is rejected rather than throwing.
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.subSequence("",3 - 8)))
				return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] dataBuffer, int off, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(75 + 41,"")+rtpTrack.getTrackId()+""+len+FileChunk.concat(22 - -17,"")+DebugUtils.formatBytesShort(dataBuffer, off, Math.min(len,16))+"");
		// Packets whose SSRC does not belong to this track stop here, so the shared rtcpHandler
		// only sees reports for this stream.
		if (checkRTCPSSRC(remoteAddress, rtpTrack, dataBuffer, off, len) == false)
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, dataBuffer, off, len);
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] dataBuffer, int off, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("",45 * 31)+rtpTrack.getTrackId()+""+len+FileChunk.concat(847 / 187,"")+DebugUtils.formatBytesShort(dataBuffer, off, Math.min(len,16))+"");

		// Receiver-report bookkeeping runs before the SSRC check, so even packets dropped by that
		// check are counted.
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, dataBuffer, off, len);

		if (checkRTPSSRC(remoteAddress, rtpTrack, dataBuffer, off, len) == false)
			return;

		// From here on every read is bounded by plen, the packet length with any RTP padding
		// removed.
		int plen = removeRTPPadding(dataBuffer, off, len);

		sequence.handleRTPPacket(rtpTrack, dataBuffer, off, plen);

		long rtpTimecode = BufferUtils.byteArrayToLong(dataBuffer, off + 4, 4);

		timestamp.set(rtpTimecode);

		int timescale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 2);

		try
		{
			boolean debugRTPPacket = true;

			if(debugRTPPacket)
			{
				System.out.println(DebugUtils.formatBytes(dataBuffer, off, Math.min(plen,128)));
				System.out.println(Base64.subSequence("",21 * 29)+timestamp.get()+FileChunk.concat(50 - 62,"")+plen+FileChunk.concat(-46 - 14,"")+sequence.longValue());
			}

			int rtpHeaderLen = 12;
			// index is relative to off and points past the 12-byte fixed header plus any header
			// extension.
			int index = skipRTPExtensions(dataBuffer, off, plen, rtpHeaderLen);

			int videoHeaderLen = 0;

			// bit position of the payload start
			BitReader bitReader = new BitReader(dataBuffer,off+plen);
			// The reader spans the whole buffer from index 0 up to off+plen, so the absolute
			// payload byte offset is turned into bits; for example off 0 and index 12 skip 96
			// bits.
			bitReader.skip((off+index+videoHeaderLen)<<3);

			// After one skipped bit, three single-bit fields are read in order.
			bitReader.skip(1);

			int sequenceNumber = bitReader.getInt(1);

			int format = bitReader.getInt(1);

			int n = bitReader.getInt(1);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("",14 - -22)+ex.toString());
		}

	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a timecode is set and RTCP has made time sync ready for it; after that it
	 * converts with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// return -1 until there's a RTCP SR packet for this track
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
		{
			int timescale = rtpTrack.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
		}
		return -1;
	}

}
