/*
 * Rebuilds H.264 video frames from RTP packets carrying RFC 3984 payloads and hands them to the
 * base class as frames of length-prefixed NAL units. handleRTPPacket groups packets by RTP
 * timestamp. When the timestamp changes, the frame held in currentPacket is sent, and each single
 * NAL unit, STAP-A unit or reassembled FU-A unit is then appended as a four-byte big-endian size
 * followed by the NAL bytes. A sequence gap sets waitingForKeyFrame, which drops packets until the
 * next timestamp change. sendPacket holds each frame back by one, so that a later frame with a
 * smaller timecode can rewrite the held frame's timecode and time offset.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Every accepted packet passes through this; its longValue() is compared with lastSequence to
	 * find gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
		
	private RTPPacket	 currentPacket			= null;			/* The current video packet being processed */
	private byte[]		 spsData				= null;
	private byte[]		 ppsData				= null;
	
	private Object 		 lock					= new Object();

	/**
	 * RTP timestamp of the last accepted packet, or -1 before any; getAdjTimecode returns -1 until
	 * it is set.
	 */
	private long 		 lastGoodTimestamp 		= -1;
	/**
	 * -1 means there is no previous packet, which turns the gap check off.
	 */
	private long		 lastSequence			= -1;
	/**
	 * While true, packets are dropped until the RTP timestamp changes; the NAL type is not looked
	 * at to end the wait.
	 */
	private boolean		 waitingForKeyFrame		= false;
	private int			 droppedCount			= 0;
	
	private boolean		 unusedFlag				= false;
	private int			 pendingFragmentSize	= 0;				/* The size of the NAL unit being reassembled from FU packets */
	/**
	 * Five bytes: the four size bytes are filled in by flushFragmentHeader after this array has
	 * been added to the packet, and the fifth is the rebuilt NAL header.
	 */
	private byte[]		 fragmentHeader 		= null;				/* The NAL size is written into its first four bytes */	
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp 				= new RolloverLong(32);
	/**
	 * Latches: once the track reports codec config, later calls keep returning true.
	 */
	private boolean codecConfigFound 		= false;

	/**
	 * Timecode of the last frame passed to super.sendPacket, used to average a replacement
	 * timecode.
	 */
	private long lastTimecode			= -1;
	/**
	 * Starts at -1 so the very first packet is not treated as the start of a new frame.
	 */
	private long lastFrameTimestamp		= -1;
	private RTPPacket previousPacket	= null;
	/**
	 * Counts consecutive out-of-sequence packets; reset to 0 by each in-order packet.
	 */
	private int outOfSequenceCount		= 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	/**
	 * When true, whole payloads are appended without NAL parsing and sendPacket converts start
	 * codes to lengths.
	 */
	private boolean splitNalUnits		= false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
	{
		super.init(rtpContext, rtpDepacketizerItem);
		// The property keeps the current value (false) as its default when it is absent.
		splitNalUnits = properties.getPropertyBoolean(FileChunk.concat(224 / 33, ""), splitNalUnits);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(53 - 34, ""));
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return rtpTrack.isVideo();
	}

	public void handleRTCPPacket(SocketAddress localAddress, RTPTrack rtpTrack, byte[] packet, int pos, final int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(752 / 207, "") + rtpTrack.getTrackId() + "" + len + FileChunk.concat(41 - 5, "") + DebugUtils.formatBytesShort(packet, pos, logLen) + "");
		}
		
		if (!checkRTCPSSRC(localAddress, rtpTrack, packet, pos, len))
			return;
		
		rtcpHandler.handleRTCPPacket(localAddress, rtpTrack, packet, pos, len);
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		if (!codecConfigFound)
			codecConfigFound = rtpTrack.isCodecConfig();
		return codecConfigFound;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	/**
	 * Ends the FU-A unit in progress by writing its accumulated size big-endian into the held
	 * header. Example: a start fragment with 1398 data bytes gives 1399 (plus the rebuilt header
	 * byte), and a second fragment adds 1398 for 2797, written as 00 00 0A ED. It runs before any
	 * new NAL unit is added and before a frame is sent, and resetting to null and 0 makes a second
	 * call harmless.
	 */
	private final void flushFragmentHeader()
	{
		if (fragmentHeader != null)
		{
			fragmentHeader[0]= (byte)((pendingFragmentSize >> 24) & 0xff);
			fragmentHeader[1]= (byte)((pendingFragmentSize >> 16) & 0xff);
			fragmentHeader[2]= (byte)((pendingFragmentSize >>  8) & 0xff);
			fragmentHeader[3]= (byte)((pendingFragmentSize >>  0) & 0xff);
		}
	
		fragmentHeader = null;
		pendingFragmentSize = 0;	
	}	
	
	/**
	 * Creates the frame only if none is open, so the first packet of a frame fixes its timecode
	 * and later calls do nothing.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int fType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(fType);
			currentPacket.setTimecode(timecode);
		}
	}	
	
	/**
	 * Builds a debug prefix from the stream name (or a fixed string when the track is null) and
	 * the current time.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String streamName = "";
		Date currentTime = new Date();

		FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.concat(123 - 121, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		if (rtpTrack == null)
			streamName = Base64.subSequence("", 17 * 45);
		else
			streamName = rtpTrack.getStream().getStreamName();

		return streamName + Base64.subSequence("", 365 / 90) + dateFormat.format(currentTime) + Base64.subSequence("", 1419 / 217);
	}	
	
	public void handleRTPPacket(SocketAddress localAddress, RTPTrack rtpTrack, byte[] packet, int pos, final int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 88 - 48) + rtpTrack.getTrackId() + "" + len + Base64.subSequence("", 15 + 101) + DebugUtils.formatBytesShort(packet, pos, logLen) + "");
		}
		
		// Receiver-report handling sees each packet before the SSRC filter can reject it.
		receiverReportHandler.handleRTPPacket(localAddress, rtpTrack, packet, pos, len);
		if (!checkRTPSSRC(localAddress, rtpTrack, packet, pos, len))
			return;

		// len2 excludes RTP padding, and every payload bound below uses it.
		int len2 = removeRTPPadding(packet, pos, len);		

		sequence.handleRTPPacket(rtpTrack, packet, pos, len2);
		
		// 
		// get the timecode
		// a new timecode sends the frame collected so far
		// add fragment data to the current packet
		//
		long timestampInt = BufferUtils.byteArrayToLong(packet, pos+4, 4);
		// Bytes 4-7 of the fixed RTP header hold the timestamp.
		timestamp.set(timestampInt);
		
		setVideoCodecId(rtpTrack, 7);

		try
		{
			int marker = (((int)packet[pos+1] >> 7) &0x01);
			boolean startOfFrame = false;		
			
			if (timestamp.get() != lastFrameTimestamp)
			{
				// The pending FU-A size must be written before the frame leaves, or its length
				// prefix would stay zero.
				if (currentPacket != null)
				{
					flushFragmentHeader();
					sendPacket(rtpTrack, currentPacket, false);
				}
								
				currentPacket = null;
				// With waitingForKeyFrame set at startup, the first packet is dropped because this
				// flag stays false; the wait ends at the next timestamp change.
				if (lastFrameTimestamp >= 0)
					startOfFrame = true;
				lastFrameTimestamp = timestamp.get();
			}
			
			// ptr is the payload offset relative to pos, counted from after the 12-byte fixed
			// header.
			int ptr = skipRTPExtensions(packet, pos, len2, 12);

			if (waitingForKeyFrame)
			{
				if (!startOfFrame)
				{
					droppedCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.concat(39 * 15, "") + droppedCount);
					return;
				}
				
				lastGoodTimestamp = timestamp.get();
				// Set one below the current sequence so the gap check below passes for this
				// resuming packet.
				lastSequence = sequence.longValue()-1;
				waitingForKeyFrame = false;
			}
			
			long tmpSequence = sequence.longValue();
			
			// Example: with lastSequence 100, packet 103 discards the open frame and waits, while
			// packet 99 is dropped alone. Once more than 30 gaps occur in a row, even older
			// packets force the wait.
			if (lastSequence != -1 && (lastSequence +1) != tmpSequence)
			{
				// we have an unexpected sequence. 
				
				outOfSequenceCount++;
				
				boolean missingSequence = false;
				
				if (outOfSequenceCount > 30)
				{
					// This stream is most likely going to stay out of sequence. So let's flush 
					// it out and start over
					missingSequence = true;
					waitingForKeyFrame = true;
					droppedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.concat(44 - -44, "") + tmpSequence + FileChunk.concat(63 * 59, "") + lastSequence + Base64.subSequence("", 26 + 38) + outOfSequenceCount);
				}
				else
				{
					// see if this packet is really old
					// if it is, we'll just drop it. 
					if (tmpSequence > lastSequence)
					{
						missingSequence = true;
						waitingForKeyFrame = true;
						droppedCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.concat(78 + 49, "") + tmpSequence + FileChunk.concat(-39 - -16, "") + lastSequence + FileChunk.concat(36 + 78, "") + outOfSequenceCount);
						
					}
					else
					{
						// Let's drop this out-of-order packet.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.subSequence("", 96 - 47) + tmpSequence + FileChunk.concat(27 * 53, "") + lastSequence + Base64.subSequence("", -30 - -59) + outOfSequenceCount);
						return;
					}
				}
				
				if (missingSequence)
				{
					// We've detected a missing packet sequence.
					// We're going to wait for a new frame fragment boundary before continuing which 
					// will get us back in sync
					//
					currentPacket = null;
					// waitingForKeyFrame is already set, so this value is replaced when the wait
					// ends.
					lastSequence = sequence.longValue();
					return;
				}
			}
						
			// Only packets that pass the gap check reach here, so only they move
			// lastGoodTimestamp.
			lastGoodTimestamp = timestamp.get();
			lastSequence = sequence.longValue();	
			outOfSequenceCount = 0;
					
			// 
			// we are going to catch the normal cases for the various NAL types that we know of.
			// unsupported types are logged or skipped
			//			            
			if (ptr < len2)
			{
				if (splitNalUnits)
				{
					startPacket(timestamp.get());

					PacketFragment pf = new PacketFragment(packet, pos + ptr, len2 - ptr);
					currentPacket.addFragment(pf);
				}
                else
                {
					
					// The low five bits of the first payload byte give the NAL unit type.
					int nal_unit_type = (packet[pos + ptr + 0] & 0x1F);

					if (nal_unit_type == 30)
					{
						ptr += 12;
						if (ptr >= len2)
							return;
						nal_unit_type = (packet[pos + ptr + 0] & 0x1F);
					}

					// A single NAL unit: the payload, including its NAL header byte, becomes one
					// length-prefixed unit.
					if (nal_unit_type >= 0 && nal_unit_type <= 23)
					{
						int fragSize = len2 - ptr;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 25 + 101) + timestamp.get() + FileChunk.concat(47 * 45, "") + fragSize);

						if (fragSize > 0)
						{
							// our frame size becomes a new fragment
							startPacket(timestamp.get());

							flushFragmentHeader();

							byte[] tmpfragHeader = new byte[4];
							tmpfragHeader[0] = (byte) ((fragSize >> 24) & 0xff); // write the size as four big-endian bytes
							tmpfragHeader[1] = (byte) ((fragSize >> 16) & 0xff);
							tmpfragHeader[2] = (byte) ((fragSize >> 8) & 0xff);
							tmpfragHeader[3] = (byte) (fragSize & 0xff);

							PacketFragment pheader = new PacketFragment(tmpfragHeader, 0, tmpfragHeader.length);
							currentPacket.addFragment(pheader);

							PacketFragment pf = new PacketFragment(packet, pos + ptr, len2 - ptr);
							currentPacket.addFragment(pf);
						}
					}
					else if (nal_unit_type == 24)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(347 / 55, "") + timestamp.get());

						// STAP-A: after the one-byte STAP header come units, each a two-byte
						// big-endian size and then that many NAL bytes. Example: 00 0A, 10 bytes,
						// 00 04, 4 bytes yields two units, prefixed 10 and 4.
						int off = 1; // skip the framing header when processing the packet
						int datalen = len2 - ptr - off;
						int offset = 0;
						// process packets from an STAP
						while ((datalen - offset) >= 2)
						{
							int bundlelen = BufferUtils.byteArrayToInt(packet, (pos + ptr + off + offset), 2);
							
							// A zero size stops the loop, and the remaining units are ignored.
							if (bundlelen == 0)
							{
								// empty packet, bad data
								break;
							}
							
							offset += 2;
							
							// A size larger than what remains adds no unit; the offset then passes
							// datalen and the loop ends.
							if (bundlelen > 0 && bundlelen <= (datalen - offset))
							{
								int type = (packet[pos + ptr + off + offset] & 0x1F);
								
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -27 - -8) + timestamp.get() + FileChunk.concat(33 * 57, "") + bundlelen);
								
								// Types 0, 14 and 24-31 inside a STAP are skipped without output.
								if (type >= 1 && type <= 23 && type != 14)
								{
									startPacket(timestamp.get());
									flushFragmentHeader();

									byte[] tmpfragHeader = new byte[4];
									tmpfragHeader[0] = (byte) ((bundlelen >> 24) & 0xff); // write the size as four big-endian bytes
									tmpfragHeader[1] = (byte) ((bundlelen >> 16) & 0xff);
									tmpfragHeader[2] = (byte) ((bundlelen >> 8) & 0xff);
									tmpfragHeader[3] = (byte) (bundlelen & 0xff);

									PacketFragment pheader = new PacketFragment(tmpfragHeader, 0, tmpfragHeader.length);
									currentPacket.addFragment(pheader);

									PacketFragment pf = new PacketFragment(packet, (pos + ptr + off + offset), bundlelen);
									currentPacket.addFragment(pf);
								}
							}
							
							offset += bundlelen;
						}
					}
					else if (nal_unit_type == 28)					
					{
						// processing an FU packet
						if ((ptr + 1) < len2 )
						{
							// S bit (the top bit of the FU header byte) marks the first fragment
							// of a NAL unit.
							boolean startFlag = ((packet[pos + ptr + 1] >> 7) & 0x01) == 1;

							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(3 * 13, "") + timestamp.get() + FileChunk.concat(16 + 8, "") + startFlag);
							
							startPacket(timestamp.get());
							
							if (startFlag)
							{
								flushFragmentHeader();
								
								int tmp_off = 0;
								
								int fu_header = ((int) packet[pos + ptr + tmp_off + 1]) & 0xFF;
								int fu_indicator = ((int) packet[pos + ptr + tmp_off + 0]) & 0xFF;
								
								// Rebuilds the NAL header from the F and NRI bits of the FU
								// indicator and the type bits of the FU header. Example: indicator
								// 0x7C and header 0x85 give 0x60 | 0x05 = 0x65.
								int newnaltype = (fu_indicator & 0xE0) | (fu_header & 0x1f);

								tmp_off = ptr + 2;

								fragmentHeader = new byte[4 + 1];

								// The +1 counts the rebuilt header byte that precedes the fragment
								// data.
								pendingFragmentSize = ((len2 - tmp_off) + 1);
								
								fragmentHeader[4] = (byte) (newnaltype & 0xff);
								
								PacketFragment pf = new PacketFragment(fragmentHeader, 0, fragmentHeader.length);
								currentPacket.addFragment(pf);		
							}
							else
							{
								int tmp_off = ptr + 2;
								pendingFragmentSize += (len2 - tmp_off);
							}							

							// The FU data follows the two bytes of the FU indicator and FU header.
							PacketFragment pf = new PacketFragment(packet, pos + ptr + 2, len2 - ptr - 2);
							currentPacket.addFragment(pf);
						}
					}
					else if (nal_unit_type == 25)
					{
						// STAP-B, MTAP16, MTAP24 and FU-B payloads are not parsed; they are only
						// reported through the throttled log and dropped.
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.concat(47 * 45, ""));
					}
					else if (nal_unit_type == 26)
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.concat(7 * 29, ""));
					}
					else if (nal_unit_type == 27)
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.concat(45 - 10, ""));
					}
					else if (nal_unit_type == 29)
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.subSequence("", 677 / 177));
					}
                }
			}					
		}
		catch (Exception ex)
		{
			// A parse error, such as an index past a truncated payload, drops only this packet;
			// the sequence and timestamp state already updated stays.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence("", 403 / 99) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// Decides whether the stream starts in the dropping state.
		waitingForKeyFrame = rtpTrack.isWaitForFirstEnd();
		
		timecodeEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeEventHandler);
		
	    setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);

	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}	
	
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been accepted and RTCP time sync is ready for its
		// timestamp.
		if (lastGoodTimestamp != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastGoodTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(lastGoodTimestamp, rtpTrack.getTimescale());
        return -1;
	}

	@Override
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean passThru)
	{
		if (splitNalUnits)
			packet.h264StartCodesToLengths();

		// packets are held back by one so that a decreasing timecode can be turned into a time offset
		RTPPacket sendPacket = null;
		// Example: held frame at 3000, new frame at 1500 and lastTimecode 0: the held frame is
		// sent with timecode 750 and offset ms(3000) - ms(750). With lastTimecode -1 it would get
		// 1500 instead.
		if (previousPacket != null)
		{
			sendPacket = previousPacket;

			long tc1 = sendPacket.getTimecode();
			long tc2 = packet.getTimecode();
			if (tc2 < tc1)
			{
				long newTc1 = tc2;
				long newTc2 = tc1;
				if (lastTimecode != -1)
				{
					newTc1 = (lastTimecode + tc2) / 2;
				}

				int timescale = rtpTrack.getTimescale();

				long ms1 = rtcpHandler.convertTimeSyncTimecode(newTc1, timescale);
				long ms2 = rtcpHandler.convertTimeSyncTimecode(newTc2, timescale);

				sendPacket.setTimecode(newTc1);
				sendPacket.setTimeoffset(ms2 - ms1);
			}
		}
		// The newest frame stays here until the next call sends it.
		previousPacket = packet;

		if (sendPacket != null)
		{
			lastTimecode = sendPacket.getTimecode();
			super.sendPacket(rtpTrack, sendPacket, passThru);
		}
	}

}
