/*
 * Reassembles VP8 frames from RTP. The payload of each packet, after the header, extensions and
 * one leading flags byte, is appended to a pending RTPPacket. A packet with the marker bit set
 * closes the frame, which goes to sendPacket in the video base class. Sequence continuity gates
 * assembly: on a forward gap the partial frame is dropped and packets are discarded until the next
 * marker packet, while an older or repeated number is skipped. keyTimecode follows accepted
 * packets and answers getAdjTimecode for RTCP events registered in startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	private RTPSequence sequence = new RTPSequence();
	/**
	 * The frame being assembled; it is null between frames and created by ensurePacket.
	 */
	private RTPPacket packet = null;
	private byte[] codecConfigBytes = null;
	private byte[] pendingBytes = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the latest accepted packet, or of the marker packet that ends waiting; -1
	 * until the first one.
	 */
	private long keyTimecode = -1;
	/**
	 * -1 means no packet has been seen yet, so the first packet is never treated as a gap.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * While true, packets are discarded until one with the marker bit set arrives.
	 */
	private boolean waitForFirstEnd = false;
	private int frameCount = 0;
	private boolean discardFrames = false;
	private int pendingCount = 0;
	private byte[] pendingData = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean initialized = false;
	private long lastTimecode = -1;
	private long lastTimestamp = -1;
	private RTPPacket lastPacket = null;
	/**
	 * Counts sequence gaps since the last in-order packet; more than 30 forces a resync.
	 */
	private int errorCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	/**
	 * Of these flags only FLAGS_ISKEY is tested here, against the first payload byte.
	 */
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("",422 / 96));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.subSequence("",41 * 43)))
				return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] dataBuffer, int off, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(658 / 145,"")+rtpTrack.getTrackId()+""+len+Base64.subSequence("",1169 / 197)+DebugUtils.formatBytesShort(dataBuffer, off, Math.min(len,16))+"");
		if (checkRTCPSSRC(remoteAddress, rtpTrack, dataBuffer, off, len) == false)
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, dataBuffer, off, len);
	}

	/**
	 * Only the first fragment of a frame creates the packet, so every fragment shares that first
	 * timecode, codec 8 and frame type 2 until a key flag changes it.
	 */
	private final void ensurePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(IVHost.CONTENTTYPE_VIDEO);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or from fixed text when the track is null,
	 * followed by the current time in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String streamName = "";
		Date now = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(FileChunk.concat(182 / 37,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		if (rtpTrack == null)
		{
			streamName = Base64.subSequence("",507 / 94);
		}
		else
		{
			streamName = rtpTrack.getStream().getStreamName();
		}
		String logMsg = streamName + Base64.subSequence("",-47 - -58) + formatter.format(now) +FileChunk.concat(61 + 31,"");
		return logMsg;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] dataBuffer, int off, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("",5 * 55)+rtpTrack.getTrackId()+""+len+Base64.subSequence("",-5 - -31)+DebugUtils.formatBytesShort(dataBuffer, off, Math.min(len,16))+"");

		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, dataBuffer, off, len);

		if (checkRTPSSRC(remoteAddress, rtpTrack, dataBuffer, off, len) == false)
			return;

		int plen = removeRTPPadding(dataBuffer, off, len);

		sequence.handleRTPPacket(rtpTrack, dataBuffer, off, plen);

		long rtpTimecode = BufferUtils.byteArrayToLong(dataBuffer, off + 4, 4);

		timestamp.set(rtpTimecode);

		setVideoCodecId(rtpTrack, 8);

		try
		{
			int index = skipRTPExtensions(dataBuffer, off, plen, 12);
			// The marker bit is the top bit of RTP header byte 1.
			int marker = (dataBuffer[off + 1] >> 7) & 1;

			if (waitForFirstEnd)
			{
				// The marker packet ends waiting and records its sequence number, so the gap check
				// resumes from there and the next packet starts a fresh frame.
				if (marker == 1)
				{
					keyTimecode = timestamp.get();
					lastSequenceNumber = sequence.longValue();
					waitForFirstEnd = false;
				}

				// Counts every packet discarded while waiting, not whole frames.
				frameCount++;

				packet = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.subSequence("",92 - 61)+frameCount);
			}
			else
			{
				// check max sequence gaps
				long sequenceNumber = sequence.longValue();
				// Example: last 100 and current 102 is a gap, so with errorCount 1 assembly waits
				// for the next marker; current 99 is skipped with lastSequenceNumber left at 100.
				// Once errorCount passes 30, even an older number forces a wait.
				if (lastSequenceNumber != -1 && lastSequenceNumber + 1 != sequenceNumber)
				{
					errorCount++;
					// too many sequence gaps
					if (errorCount > 30)
					{
						waitForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.subSequence("",852 / 174)+sequenceNumber+FileChunk.concat(24 - -59,"")+lastSequenceNumber+Base64.subSequence("",216 / 31)+errorCount);
					}
					else if (sequenceNumber <= lastSequenceNumber)
					{
						// skip this frame
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.concat(122 - 28,"")+sequenceNumber+FileChunk.concat(11 - -52,"")+lastSequenceNumber+FileChunk.concat(907 / 140,"")+errorCount);
						return;
					}
					else
					{
						waitForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.concat(-63 - 15,"")+sequenceNumber+Base64.subSequence("",114 + 80)+lastSequenceNumber+Base64.subSequence("",43 - -33)+errorCount);
					}

					if (waitForFirstEnd)
					{
						// The partial frame is dropped, and lastSequenceNumber moves to the
						// current packet so later packets are measured from it.
						packet = null;
						lastSequenceNumber = sequence.longValue();
						return;
					}
				}

				keyTimecode = timestamp.get();
				lastSequenceNumber = sequence.longValue();
				// An in-order packet clears the gap count.
				errorCount = 0;

				int pos = index;

				// A packet needs a flags byte and at least one payload byte to be assembled;
				// shorter packets are ignored, though sequence state was already updated.
				if (pos < plen)
				{
					// The flags byte is sign-extended, but only bit 0 is tested, so the sign does
					// not matter.
					int flags = dataBuffer[off + pos];
					boolean isKey = (flags & FLAGS_ISKEY) == FLAGS_ISKEY;

					pos++;
					if (pos < plen)
					{
						ensurePacket(timestamp.get());
						PacketFragment packetFragment = new PacketFragment(dataBuffer, off + pos, plen - pos);
						packet.addFragment(packetFragment);
	
						// The frame type comes from the flags byte of the marker packet: set to 1
						// when its key bit is on, otherwise left at 2.
						if (marker == 1)
						{
							if (packet != null)
							{
								if (isKey)
									packet.setFrameType(1);
								sendPacket(rtpTrack, packet, false);
							}
							packet = null;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.concat(-25 - -34,"")+ex.toString());
			ex.printStackTrace();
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
	 * Returns -1 until keyTimecode is set and RTCP has made time sync ready for it; after that it
	 * converts with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// return -1 until there's a RTCP SR packet for this track
		if (keyTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, keyTimecode))
		{
			int timescale = rtpTrack.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(keyTimecode, timescale);
		}
		return -1;
	}

}
