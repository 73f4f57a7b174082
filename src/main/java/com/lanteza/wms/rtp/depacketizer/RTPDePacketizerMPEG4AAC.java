/*
 * Turns RTP packets carrying MPEG-4 AAC access units (AUs) into timed audio packets. Each packet
 * is checked against the current SSRC and stripped of padding and extensions. Its AU-header
 * section is then parsed bit by bit, using field widths read from the track info until a size or
 * index width is found. Each AU that fits in the packet is wrapped as its own RTPPacket, loses an
 * embedded 7-byte ADTS header when one matches, and is written only after the RTCP handler reports
 * time sync. A RolloverLong holds the extended RTP timestamp shared by packet handling and
 * getAdjTimecode, and startup registers the listener through which RTCP events reach
 * getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first time-synced AU whether or not the track had a codec config, so the
	 * config is written at most once.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Packet under assembly for one AU; set back to null once it is written or dropped for lack of
	 * time sync.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Stays false while neither the size nor the index field width in the track info is positive;
	 * until then the track info is re-read on every packet and no AUs are emitted.
	 */
	private boolean auHeaderInfoReady = false;
	private int auHeadersLengthBits = 0;
	/**
	 * Added to every frame offset; remains 0 when the track info gives no AU-headers length in
	 * bits.
	 */
	private int auHeadersLengthBytes = 0;
	private int constantSize = 0;
	/**
	 * Samples per AU, used to step the timecode between AUs; 0 falls back to the track's samples
	 * per frame.
	 */
	private int frameDuration = 0;

	private int auxSizeLength = 0;
	private int auxIndexLength = 0;
	
	private int sizeFieldLength = 0;
	private int indexFieldLength = 0;
	private int indexDeltaFieldLength = 0;
	private int ctsDeltaFieldLength = 0;
	private int dtsDeltaFieldLength = 0;
	private int rapFieldLength = 0;
	private int streamStateFieldLength = 0;

	/**
	 * Extended timestamp after the last handled packet; -1 until then, which makes getAdjTimecode
	 * return -1.
	 */
	private long lastTimecode = -1;
	
	/**
	 * Built with 32, the bit width of the RTP timestamp; set() takes raw header timestamps and
	 * setAbs() takes already-extended values.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);

	private boolean ignoreSizeMismatch = false;
	
	public RTPDePacketizerMPEG4AAC()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(43 * 21, ""));

		// Keeps the current value, false, when the property is absent.
		ignoreSizeMismatch = properties.getPropertyBoolean(FileChunk.concat(112 - 66, ""), ignoreSizeMismatch);
	}

    public boolean canHandle(RTPTrack track)
    {
        // Any audio track is accepted, whatever its codec.
        return track.isAudio();
    }

	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] p, int start, int len)
	{
		if (debugLog)
		{
			int printLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 48 - 31) + track.getTrackId() + "" + len + FileChunk.concat(59 * 9, "") + DebugUtils.formatBytesShort(p, start, printLen) + "");
		}
		
		if (!checkRTCPSSRC(remoteAddr, track, p, start, len))
		{
			// ignore packets from sources that don't match current SSRC
			return;
		}
		
		rtcpHandler.handleRTCPPacket(remoteAddr, track, p, start, len);
	}
	
	/**
	 * Returns defaultValue when the info is missing or does not parse as an int, for example "abc"
	 * gives 0 here since every caller passes 0.
	 */
	private final int getTrackIntInfo(RTPTrack track, String name, int defaultValue)
	{
		String value = track.getTrackInfo(name);
		if (value != null)
		{
			try
			{
				return Integer.parseInt(value);
			}
			catch(Exception e){}
		}
		return defaultValue;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] p, int start, int len)
	{
		if (this.debugLog)
		{
			int printLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(49 + 52, "") + track.getTrackId() + "" + len + FileChunk.concat(37 * 53, "") + DebugUtils.formatBytesShort(p, start, printLen) + "");
		}
		
		// Receiver-report accounting runs before the SSRC check, so it also sees packets that are
		// dropped just below.
		receiverReportHandler.handleRTPPacket(remoteAddr, track, p, start, len);
		
		if (!checkRTPSSRC(remoteAddr, track, p, start, len))
		{
			// ignore packets from sources that don't match current SSRC
			return;
		}

		// Padding is removed first so the sequence tracker and all later bounds checks use the
		// shortened length.
		len = removeRTPPadding(p, start, len);
		
		rtpSequence.handleRTPPacket(track, p, start, len);
		
		// Bytes 4 to 7 of the RTP header hold the big-endian 32-bit timestamp.
		long rtpTimestamp = BufferUtils.byteArrayToLong(p, start+4, 4);
			
		timecodeRollover.set(rtpTimestamp);
		
		setAudioCodecId(track, 10);
		
		try
		{
			// Marker bit is the top bit of the second header byte; it is only logged.
			boolean marker = ((p[start + 1] >> 7) & 1) == 1;
			
			// Whole packet length after padding removal; because payloadOffset is relative to
			// start, payloadLen - payloadOffset is the byte count after the header.
			int payloadLen = len;

			// payload offset relative to start, after the 12 byte RTP header and any extensions
			int payloadOffset = skipRTPExtensions(p, start, len, 12);
			
			if (!auHeaderInfoReady)
			{
				auHeadersLengthBits = getTrackIntInfo(track, Base64.subSequence("", 108 / 32), 0);
				constantSize = getTrackIntInfo(track, Base64.subSequence("", -51 - -20), 0);
				frameDuration = getTrackIntInfo(track, Base64.subSequence("", 31 - -46), 0);
				
				auxSizeLength = getTrackIntInfo(track, FileChunk.concat(313 / 63, ""), 0);
				auxIndexLength = getTrackIntInfo(track, FileChunk.concat(19 * 41, ""), 0);

				sizeFieldLength = getTrackIntInfo(track, FileChunk.concat(21 - 37, ""), 0);
				indexFieldLength = getTrackIntInfo(track, Base64.subSequence("", 57 * 53), 0);
				indexDeltaFieldLength = getTrackIntInfo(track, Base64.subSequence("", 565 / 89), 0);
				ctsDeltaFieldLength = getTrackIntInfo(track, FileChunk.concat(27 * 43, ""), 0);
				dtsDeltaFieldLength = getTrackIntInfo(track, FileChunk.concat(68 + 112, ""), 0);
				rapFieldLength = getTrackIntInfo(track, FileChunk.concat(123 + 36, ""), 0);
				streamStateFieldLength = getTrackIntInfo(track, FileChunk.concat(49 * 41, ""), 0);

				// compute length of AU headers in bytes
				if (auHeadersLengthBits > 0)
				{
					// Rounds the bit count up to whole bytes and adds 2, for example 13 bits gives
					// 1 + 1 + 2 = 4.
					auHeadersLengthBytes = (auHeadersLengthBits / 8) + (((auHeadersLengthBits % 8) > 0)? 1:0) + 2;
				}
				
				// Without a size or index field the AU headers cannot be parsed, so packets are
				// skipped but their timestamps are still tracked.
				if ((sizeFieldLength+indexFieldLength) > 0)
				{
					auHeaderInfoReady = true;
				}											
				
				if (auHeaderInfoReady)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(9 - 26, "")+auHeadersLengthBits);
				
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(1222 / 242, "")+constantSize);
	
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 930 / 230)+frameDuration);
	
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(51 * 31, "")+auxSizeLength);
	
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 1054 / 158)+auxIndexLength);					
	
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 86 + 94)+sizeFieldLength);
	
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -31 - -8)+sizeFieldLength);
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -26 - 36)+indexDeltaFieldLength);
		
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 41 - -54)+ctsDeltaFieldLength);
		
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 233 / 77)+dtsDeltaFieldLength);
		
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 101 + 44)+rapFieldLength);
		
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 19 + 104)+streamStateFieldLength);				
	
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(52 - -53, "")+auHeadersLengthBits);					
				}
			}
			
			if (auHeaderInfoReady)
			{
				// First two payload bytes give the AU-headers length in bits, big-endian. For
				// example 16 gives 2 + 0 + 2 = 4 bytes in total, 2 of them header bits.
				int auHeaderLenSize = ((p[start+payloadOffset]&0xFF)<<8) | (p[start+payloadOffset+1]&0xFF);
				int auHeaderBytes = (auHeaderLenSize / 8) + (((auHeaderLenSize % 8) > 0)? 1:0) + 2;
	
				BitReader auHeadersReader = null;
				// If the declared header section is longer than the payload, the reader stays null
				// and no AU of this packet is read.
				if (auHeaderBytes <= (payloadLen-payloadOffset))
				{
					byte[] auHeadersBuffer = new byte[auHeaderBytes-2];
					System.arraycopy(p, start+payloadOffset+2, auHeadersBuffer, 0, auHeaderBytes-2);
					auHeadersReader = new BitReader(auHeadersBuffer);
				}
				
				int auHeadersStart = 0;
				
				int timescale = track.getTimescale();
				
				boolean isFirst = true;
				
				int index = 0;
				int auIndex = 0;
				int auDataStart = 0;
				
				// Timestamp of this packet, used as the base that CTS deltas are added to.
				long rateControlTimecodeBase = this.timecodeRollover.get();
	
				// Reads one AU header per pass in this order: size, index or index delta, CTS
				// delta, DTS delta, RAP flag, stream state. Running out of bits for any field ends
				// the loop.
				while (auHeadersReader != null)
				{
					int size = 0;
					// Size comes from the size field, else from constantSize, else stays 0, in
					// which case the AU is counted but not emitted.
					if (sizeFieldLength > 0)
					{
						if (auHeadersReader.remaining() < sizeFieldLength)
							break;
	
						size = auHeadersReader.getInt(sizeFieldLength);
					}
					else if (constantSize > 0)
						size = constantSize;
	
					// Only the first header carries an absolute index; each later header adds a
					// delta to it.
					if (isFirst && indexFieldLength > 0)
					{
						if (auHeadersReader.remaining() < indexFieldLength)
							break;

						index = auHeadersReader.getInt(indexFieldLength);
					}
					else if (!isFirst && indexDeltaFieldLength > 0)
					{
						if (auHeadersReader.remaining() < indexDeltaFieldLength)
							break;

						index += auHeadersReader.getInt(indexDeltaFieldLength);
					}
	
					int ctsDeltaFlag = 0;
					int ctsDelta = 0;
					if (ctsDeltaFieldLength > 0)
					{
						// A one-bit flag comes before the delta, and the delta bits are present
						// only when the flag is 1.
						if (auHeadersReader.remaining() < 1)
							break;
						
						ctsDeltaFlag = auHeadersReader.getBit();
	
						if (ctsDeltaFlag > 0)
						{
							if (auHeadersReader.remaining() < ctsDeltaFieldLength)
								break;

							ctsDelta = auHeadersReader.getIntSigned(ctsDeltaFieldLength);
						}
					}
	
					int dtsDeltaFlag = 0;
					int dtsDelta = 0;
					if (dtsDeltaFieldLength > 0)
					{
						if (auHeadersReader.remaining() < 1)
							break;
						
						dtsDeltaFlag = auHeadersReader.getBit();
	
						if (dtsDeltaFlag > 0)
						{
							if (auHeadersReader.remaining() < dtsDeltaFieldLength)
								break;

							dtsDelta = auHeadersReader.getIntSigned(dtsDeltaFieldLength);
						}
					}
	
					int rapFlag = 0;
					if (rapFieldLength > 0)
					{
						if (auHeadersReader.remaining() < 1)
							break;

						rapFlag = auHeadersReader.getBit();
					}
	
					int streamState = 0;
					if (streamStateFieldLength > 0)
					{
						if (auHeadersReader.remaining() < streamStateFieldLength)
							break;

						streamState = auHeadersReader.getInt(streamStateFieldLength);
					}

					// The first AU keeps the packet timestamp. Each later one steps forward by
					// frameDuration or samples per frame, so with 1024 the second AU is at ts+1024
					// and the third at ts+2048. A set CTS flag instead gives the packet base plus
					// the delta.
					if (!isFirst)
					{
						long tc = this.timecodeRollover.get();

						if (ctsDeltaFlag == 0)
						{
							int samples = 0;
							if (frameDuration > 0)
								samples = frameDuration;
							else
								samples = track.getSamplesPerFrame();
							
							tc += samples;
						}
						else
						{
							tc = rateControlTimecodeBase + ctsDelta;
						}
						this.timecodeRollover.setAbs(tc);
					}

					// Applied after the CTS step and stored in the rollover, so the shift also
					// carries into later AUs of this packet.
					if (dtsDeltaFlag > 0)
					{
						long tc = this.timecodeRollover.get() + dtsDelta;
						this.timecodeRollover.setAbs(tc);
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(1350 / 246, "")+marker+Base64.subSequence("", 29 * 41)+this.timecodeRollover.get()+Base64.subSequence("", 743 / 189)+size+Base64.subSequence("", 7 + 99)+index+Base64.subSequence("", 100 - 55)+ctsDelta+FileChunk.concat(50 - 20, "")+dtsDelta+Base64.subSequence("", 1 - -35)+rapFlag+FileChunk.concat(656 / 110, "")+streamState);
					
					if (size > 0)
					{
						// AU data follows the 2-byte length, the header bytes,
						// auHeadersLengthBytes, and the sizes of all earlier AUs.
						int frameStart = start + payloadOffset + auHeaderBytes + auHeadersLengthBytes + auDataStart;
						// An AU that runs past the end of the packet is skipped, but its size
						// still advances auDataStart below.
						if (((start+len)-frameStart) >= size)
						{
							// Normally null here because each AU's packet is released below, so
							// each AU gets its own packet stamped with the current timecode.
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(IVHost.CONTENTTYPE_AUDIO);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(this.timecodeRollover.get());
							}
							
							PacketFragment packetFragment = new PacketFragment(p, frameStart, size);
							pendingPacket.addFragment(packetFragment);

							// fix AAC header (7 byte ADTS header)
							IPacketFragment fragment = pendingPacket.getFragments().get(0);
							// If the first fragment decodes as an ADTS frame whose declared size
							// equals the packet size, the 7-byte header is removed from both the
							// fragment and the packet size.
							if (fragment != null && fragment.getLen() >= 7)
							{
								AACFrame frameInfo = AACUtils.decodeFrame(fragment.getBuffer(), fragment.getOffset());
								if (frameInfo != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(FileChunk.concat(-40 - -55, "")+pendingPacket.getSize()+Base64.subSequence("", 828 / 165)+frameInfo.toString());
				                    
					                if (frameInfo.getSize() == pendingPacket.getSize())
					                {
					                	// A 2-byte codec config is derived from the ADTS header
					                	// only when the track has none yet.
					                	byte[] codecConfig = track.getCodecConfig();
					                	if (codecConfig == null)
					                	{
					                		codecConfig = new byte[2];
					                		AACUtils.encodeAACCodecConfig(frameInfo, codecConfig, 0);
					                		track.setCodecConfig(codecConfig);
					                	}

					                	// remove ADTS header
					                	fragment.setOffset(fragment.getOffset()+7);
					                	fragment.setLen(fragment.getLen()-7);
					                	pendingPacket.setSize(pendingPacket.getSize()-7);
					                }
								}
							}
							
							// AUs that arrive before RTCP time sync are dropped, and the
							// missing-RTCP warning check runs instead.
							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
							
							if (!isTimeSyncReady)
							{
								pendingPacket = null;

								if (!isTimeSyncReady)
									checkRTCPMissingWarning();								
							}
							else 
							{
								// Converts the extended RTP timestamp to the output timecode using
								// the track timescale.
								long timecode = rtcpHandler.convertTimeSyncTimecode(this.timecodeRollover.get(), timescale);

								// Codec config is written before the first emitted frame, at that
								// frame's timecode.
								if (codecConfigPending)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{
									    if (debugLog)
									    {
											WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 111 + 35)+DebugUtils.formatBytesShort(codecConfig));
											AACFrame frameInfo = AACUtils.decodeAACCodecConfig(codecConfig,0);
											if (frameInfo != null)
												WMSLoggerFactory.getLogger(null).info(FileChunk.concat(9 + 14, "")+frameInfo.toString());
									    }
							        	
										RTPUtils.writeCodecConfig(track, timecode, codecConfig);
									}
									codecConfigPending = false;
								}
								
								if (debugLog)
									pendingPacket.setDebugLog(true);
	
			                    pendingPacket.write(track, timecode);
			                    pendingPacket = null;
							}
						}
					}

					// Size is added even for skipped or zero-size AUs so that later AUs keep their
					// correct offsets.
					isFirst = false;
					auDataStart += size;
					
					auIndex++;
					// Stops once the bits read reach the declared length, for example 16 declared
					// bits with 16-bit headers yields one AU.
					if (auHeadersReader.count() >= auHeaderLenSize)
						break;
				}
			}

			// Holds the timestamp of the last AU, including any CTS or DTS adjustments.
			lastTimecode = this.timecodeRollover.get();
		}
		catch (Exception e)
		{
			// Any exception, such as an out-of-bounds read on a short packet, abandons the rest of
			// this packet, and lastTimecode is then not updated.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.concat(19 * 35, "")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// Lets RTCP events query this object through getAdjTimecode.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before the first packet, and also while time sync is not ready for the last
		// timestamp.
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
			}
		}
		return -1;
	}


}
