/*
 * Rebuilds whole audio packets from RTP packets. After the RTP extensions and one header byte,
 * each payload is added as a fragment to the packet being built, and a set marker bit sends that
 * packet on. Sequence numbers are checked against the last accepted one, and a forward gap puts
 * the class into a wait-for-sync state. In that state it discards packets, and any partial packet,
 * until a marker packet sets a new starting point. The RTP timestamp, extended across 32-bit
 * rollover, is kept as syncTimecode so getAdjTimecode can convert it through the RTCP handler.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    public static final int FLAGS_ISFIRST = 0x80;
    public static final int FLAGS_ISLAST = 0x40;
    public static final int FLAGS_ISKEY = 0x01;

    private RTPSequence sequence = new RTPSequence();
    
    private RTPPacket currentPacket = null;
    private byte[] fragmentBuffer = null;
    private byte[] headerBuffer = null;
    
	private Object lock = new Object();
	private long syncTimecode = -1;
	private long lastSequence = -1;
	private boolean waitingForSync = false;
	private int fragmentCount = 0;
	
	private boolean waitingForKey = false;
	private int lastKeyCount = 0;
	
	private byte[] payloadBuffer = null;
	
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestampRollover = new RolloverLong(32);
	
	private boolean sentFirst = false;
	
	private long lastSeenTimecode = -1;
	private long lastTimecode = -1;
	
	private RTPPacket lastPacket = null;
	private int gapCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -23 + 99));
	}
	
	/**
	 * Returns true only for audio tracks whose lowercased sample type starts with a fixed prefix;
	 * a null sample type gives false.
	 */
	public boolean canHandle(RTPTrack t)
	{
    	if (t.isAudio())
    	{
	        String sampleType = t.getSampleType();
	        if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.concat(510 / 140, "")))
	            return true;
    	}
        return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddress, RTPTrack t, byte[] buffer, int startOffset, int bufferLen)
	{
		if (debugLog)
		{
			int l = Math.min(bufferLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -33 - 52) + t.getTrackId() + "" + bufferLen + Base64.subSequence("", 91 - 43) + DebugUtils.formatBytesShort(buffer, startOffset, l) + "");
		}

		// RTCP packets that fail the SSRC check never reach the shared rtcpHandler, so they cannot
		// affect time sync.
		if (!checkRTCPSSRC(sockAddress, t, buffer, startOffset, bufferLen))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddress, t, buffer, startOffset, bufferLen);
	}
	
	/**
	 * The timecode is set only when the packet is created, so an assembled packet keeps the
	 * timestamp of its first fragment.
	 */
	private final void ensureCurrentPacket(long timecode)
	{
		if (currentPacket == null)
		{
            currentPacket = new RTPPacket();
            currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
            currentPacket.setCodec(9);
            currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or a fixed text when track is null, plus the
	 * current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String timePrefix = "";
		Date date = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.concat(23 + 17, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String streamName = track == null ? FileChunk.concat(43 - 51, "") : track.getStream().getStreamName();
		timePrefix = streamName + FileChunk.concat(35 * 17, "") + dateFormat.format(date) + Base64.subSequence("", -16 - 40);
		return timePrefix;
	}
	
	public void handleRTPPacket(SocketAddress sockAddress, RTPTrack t, byte[] buffer, int startOffset, int bufferLen)
	{
		if (debugLog)
		{
			int l = Math.min(bufferLen, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(1221 / 179, "") + t.getTrackId() + "" + bufferLen + Base64.subSequence("", 49 * 61) + DebugUtils.formatBytesShort(buffer, startOffset, l) + "");
		}
		
		// The receiver report handler sees every packet, including ones later rejected by the SSRC
		// check or dropped as late.
		receiverReportHandler.handleRTPPacket(sockAddress, t, buffer, startOffset, bufferLen);

		if (!checkRTPSSRC(sockAddress, t, buffer, startOffset, bufferLen))
			return;
		
		// Padding is stripped first, so bufferLen excludes it in every later length check.
		bufferLen = removeRTPPadding(buffer, startOffset, bufferLen);

		sequence.handleRTPPacket(t, buffer, startOffset, bufferLen);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp; the rollover keeps the value
		// rising past a wrap, which keeps syncTimecode monotonic.
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, startOffset+4, 4);
		timestampRollover.set(rtpTimecode);
		
		setVideoCodecId(t, 8);
		
		try
		{
			// skip RTP headers
			int offset = 12;
			offset = skipRTPExtensions(buffer, startOffset, bufferLen, offset);

	        // get marker flag
	        boolean marker = ((buffer[startOffset+1]>>7)&0x01)==1;
	        
			// A marker packet ends the wait and records its sequence, so the next packet is
			// gap-checked against it. Every waiting packet, marker or not, is itself discarded.
			if (waitingForSync)
			{
				if (marker)
				{
					syncTimecode = timestampRollover.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}
				fragmentCount++;

	            currentPacket = null;

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(t) + Base64.subSequence("", -61 - -39) + fragmentCount);
				}
				
			}
			else
			{
				long curSequence = sequence.longValue();

				int gapDiff = 1;
				
				// lastSequence of -1 means nothing accepted yet, so the first packet is never a
				// gap. Example: lastSequence 100 and curSequence 102 is a gap, and so is a late
				// 99.
				if (lastSequence != -1 && (lastSequence+gapDiff) != curSequence)
				{
					// there is a gap

					// increment count of gaps
					gapCount++;
					
					// gapCount is cleared only by an in-order packet, so late or duplicate packets
					// keep adding to it until the limit forces a resync.
					if (gapCount > 30)
					{
						// there are too many gaps...
						// probably a session reset or too many lost packets
						waitingForSync = true;
						fragmentCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(t) + Base64.subSequence("", 22 - -3) + curSequence + Base64.subSequence("", 120 + 10) + lastSequence + FileChunk.concat(32 - -42, "") + gapCount);
					}
					else
					{
						// packet at or before the last one: drop it
						if (curSequence <= lastSequence)
						{
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(t) + FileChunk.concat(-33 - 44, "") + curSequence + Base64.subSequence("", 63 * 29) + lastSequence + Base64.subSequence("", 15 * 15) + gapCount);
							}
							return;
						}
						
						// packets were lost: wait for the next marker
						waitingForSync = true;
						fragmentCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(t) + FileChunk.concat(54 - 53, "") + curSequence + Base64.subSequence("", 246 / 44) + lastSequence + Base64.subSequence("", 1211 / 251) + gapCount);
					}
					
					// Dropping the partial packet here keeps fragments from before the gap from
					// being joined with fragments after it.
					if (waitingForSync)
					{
						// cancel current packet
			            currentPacket = null;
				        lastSequence = curSequence;
						return;
					}
				}
				
				// An in-order packet refreshes the sync timecode used by getAdjTimecode and clears
				// the gap count.
				syncTimecode = timestampRollover.get();
				lastSequence = sequence.longValue();
				gapCount = 0;
				
				// offset and fragOffset are relative to startOffset. One payload byte is treated
				// as a fragment header and skipped, and a packet with nothing after it adds no
				// fragment.
				int fragOffset = offset;
				if (fragOffset < bufferLen)
				{                        	
					// get fragment header
					byte fragHeader = buffer[startOffset+fragOffset];
		            fragOffset++;		
		            
					if (fragOffset < bufferLen)
					{
						ensureCurrentPacket(timestampRollover.get());
						
						PacketFragment pf = new PacketFragment(buffer, startOffset+fragOffset, bufferLen-fragOffset);
						currentPacket.addFragment(pf);
				        // The marker completes the packet. Clearing currentPacket makes the next
				        // fragment start a new packet with its own timecode.
				        if (marker)
				        {
		                    if (currentPacket != null)
		                        sendPacket(t, currentPacket, false);
		                    currentPacket = null;
				        }
					}
				}
			} 
		}
		catch(Exception e)
		{
			// The packet is dropped, but state already changed before the exception, such as
			// lastSequence, stays changed.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence("", -9 - 12) + e.toString());
			e.printStackTrace();
		}

	}

	public void startup(RTPTrack t)
	{
		// When the track asks to wait for the first end, everything before the first marker packet
		// is discarded.
		this.waitingForSync = t.isWaitForFirstEnd();

		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, t);
	}

	public void shutdown(RTPTrack t)
	{
	}

	/**
	 * Returns -1 until a packet has set syncTimecode and the RTCP handler reports time sync ready
	 * for it. After that, the timecode is converted using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack t)
	{
		long adjTS = -1;
		
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(t, syncTimecode))
			{
				adjTS = rtcpHandler.convertTimeSyncTimecode(syncTimecode, t.getTimescale());
			}
		}
		
		return adjTS;
	}

	
}
